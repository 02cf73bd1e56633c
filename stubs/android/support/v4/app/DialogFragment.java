// Stand-in for the support library's android.support.v4.app.DialogFragment: a support Fragment whose host is a
// framework DialogFragment, so it shows as a dialog (show) or as a fragment in a container (a transaction).
package android.support.v4.app;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DialogFragment extends Fragment {

    public DialogFragment() {
        super(new DialogHost());
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialogHost().superOnCreateDialog(savedInstanceState);
    }

    /**
     * Null when the fragment was added to a container instead of shown as a dialog. As in the library, a dismissed
     * dialog stays until the view is destroyed (the framework drops it on dismissal).
     */
    public Dialog getDialog() {
        return dialogHost().mDialog;
    }

    public void show(FragmentManager manager, String tag) {
        dialogHost().show(manager.mManager, tag);
    }

    private DialogHost dialogHost() {
        return (DialogHost) host();
    }

    public static class DialogHost extends android.app.DialogFragment implements FragmentHost {
        private DialogFragment mOwner;
        Dialog mDialog;

        @Override public Fragment getOwner() { return mOwner; }
        @Override public void setOwner(Fragment owner) { mOwner = (DialogFragment) owner; }

        @Override
        public void onAttach(Context context) {
            if (mOwner == null) {
                restoreOwner(this, context);
            }
            super.onAttach(context);
        }

        @Override public Dialog onCreateDialog(Bundle b) { return mDialog = mOwner.onCreateDialog(b); }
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

        Dialog superOnCreateDialog(Bundle b) { return super.onCreateDialog(b); }
        @Override public void superOnCreate(Bundle b) { super.onCreate(b); }
        @Override public View superOnCreateView(LayoutInflater i, ViewGroup c, Bundle b) { return super.onCreateView(i, c, b); }
        @Override public void superOnActivityCreated(Bundle b) { super.onActivityCreated(b); }
        @Override public void superOnStart() { super.onStart(); }
        @Override public void superOnResume() { super.onResume(); }
        @Override public void superOnPause() { super.onPause(); }
        @Override public void superOnStop() { super.onStop(); }
        @Override public void superOnDestroyView() { super.onDestroyView(); mDialog = null; }
        @Override public void superOnDestroy() { super.onDestroy(); }
        @Override public void superOnConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); }
    }
}
