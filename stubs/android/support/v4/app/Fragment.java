// Stand-in for the support library's android.support.v4.app.Fragment. It is no framework fragment (the framework's
// getActivity() and getChildFragmentManager() are final and return framework types): it owns a framework host
// fragment, which the framework FragmentManager adds, restores and calls back. Each callback goes to the owner,
// whose default body runs the framework's own (superOnX), so overrides run where they would in the library.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    /**
     * The framework fragment behind a support fragment.
     */
    public interface FragmentHost {
        Fragment getOwner();

        void setOwner(Fragment owner);

        void superOnCreate(Bundle savedInstanceState);

        View superOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

        void superOnActivityCreated(Bundle savedInstanceState);

        void superOnStart();

        void superOnResume();

        void superOnPause();

        void superOnStop();

        void superOnDestroyView();

        void superOnDestroy();

        void superOnConfigurationChanged(Configuration newConfig);
    }

    // The host's own arguments name the owner's class, so a host the framework restores gets a new owner.
    private static final String OWNER_CLASS = "android.support.v4.app.Fragment.owner";
    private static final String OWNER_ARGUMENTS = "android.support.v4.app.Fragment.arguments";

    private FragmentHost mHost;
    private FragmentManager mChildFragmentManager;

    public Fragment() {
        this(new Host());
    }

    protected Fragment(FragmentHost host) {
        mHost = host;
        host.setOwner(this);
        Bundle hostArguments = new Bundle();
        hostArguments.putString(OWNER_CLASS, getClass().getName());
        host().setArguments(hostArguments);
    }

    /**
     * Makes the owner of a host that the framework re-created after a state restore.
     */
    protected static void restoreOwner(FragmentHost host, Context context) {
        String ownerClass = ((android.app.Fragment) host).getArguments().getString(OWNER_CLASS);
        try {
            Fragment owner = (Fragment) context.getClassLoader().loadClass(ownerClass).getConstructor().newInstance();
            owner.mHost = host;
            host.setOwner(owner);
        } catch (ReflectiveOperationException e) {
            // Unlike the library, whose Fragment.instantiate throws
            // Fragment.InstantiationException when the class can't be made, this throws
            // IllegalStateException. Either way the owner class needs a public no-argument
            // constructor.
            throw new IllegalStateException("Unable to restore fragment " + ownerClass, e);
        }
    }

    android.app.Fragment host() {
        return (android.app.Fragment) mHost;
    }

    public final FragmentActivity getActivity() {
        return (FragmentActivity) host().getActivity();
    }

    public Context getContext() {
        return host().getContext();
    }

    public final Resources getResources() {
        return host().getResources();
    }

    public final Bundle getArguments() {
        return host().getArguments().getBundle(OWNER_ARGUMENTS);
    }

    public void setArguments(Bundle args) {
        // No state check here: the library's setArguments can throw IllegalStateException once the
        // fragment is active. This always writes into the host's arguments.
        host().getArguments().putBundle(OWNER_ARGUMENTS, args);
    }

    public void startActivity(Intent intent) {
        host().startActivity(intent);
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(host().getChildFragmentManager());
        }
        return mChildFragmentManager;
    }

    public void onCreate(Bundle savedInstanceState) {
        mHost.superOnCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mHost.superOnCreateView(inflater, container, savedInstanceState);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        mHost.superOnActivityCreated(savedInstanceState);
    }

    public void onStart() {
        mHost.superOnStart();
    }

    public void onResume() {
        mHost.superOnResume();
    }

    public void onPause() {
        mHost.superOnPause();
    }

    public void onStop() {
        mHost.superOnStop();
    }

    public void onDestroyView() {
        mHost.superOnDestroyView();
    }

    public void onDestroy() {
        mHost.superOnDestroy();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mHost.superOnConfigurationChanged(newConfig);
    }

    public static class Host extends android.app.Fragment implements FragmentHost {
        private Fragment mOwner;

        @Override public Fragment getOwner() { return mOwner; }
        @Override public void setOwner(Fragment owner) { mOwner = owner; }

        @Override
        public void onAttach(Context context) {
            if (mOwner == null) {
                restoreOwner(this, context);
            }
            super.onAttach(context);
        }

        @Override public void onCreate(Bundle b) { mOwner.onCreate(b); }
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) { return mOwner.onCreateView(i, c, b); }
        @Override public void onActivityCreated(Bundle b) { mOwner.onActivityCreated(b); }
        @Override public void onStart() { mOwner.onStart(); }
        @Override public void onResume() { mOwner.onResume(); }
        @Override public void onPause() { mOwner.onPause(); }
        @Override public void onStop() { mOwner.onStop(); }
        @Override public void onDestroyView() { mOwner.onDestroyView(); }
        @Override public void onDestroy() { mOwner.onDestroy(); }
        @Override public void onConfigurationChanged(Configuration c) { mOwner.onConfigurationChanged(c); }

        @Override public void superOnCreate(Bundle b) { super.onCreate(b); }
        @Override public View superOnCreateView(LayoutInflater i, ViewGroup c, Bundle b) { return super.onCreateView(i, c, b); }
        @Override public void superOnActivityCreated(Bundle b) { super.onActivityCreated(b); }
        @Override public void superOnStart() { super.onStart(); }
        @Override public void superOnResume() { super.onResume(); }
        @Override public void superOnPause() { super.onPause(); }
        @Override public void superOnStop() { super.onStop(); }
        @Override public void superOnDestroyView() { super.onDestroyView(); }
        @Override public void superOnDestroy() { super.onDestroy(); }
        @Override public void superOnConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); }
    }
}
