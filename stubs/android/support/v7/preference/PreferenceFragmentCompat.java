// Stand-in for the support library's android.support.v7.preference.PreferenceFragmentCompat: a support Fragment
// whose host is the framework PreferenceFragment, which inflates the preference XML (framework tag names), shows
// it and persists the values in the default SharedPreferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Differs from the library in how findPreference works: it returns a wrapper made on first request
 * and reused afterwards. Only ListPreference gets its own wrapper type, and every other kind comes
 * back as a plain Preference.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    // Set by Host.setOwner, which runs inside the Fragment constructor (so no initializer here) and on a restore.
    private Host mPreferenceHost;
    private final Map<android.preference.Preference, Preference> mPreferences = new HashMap<>();

    public PreferenceFragmentCompat() {
        super(new Host());
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootKey is always null here, while the library passes the fragment's preference-root
        // argument, so opening a sub-screen by key is not supported.
        onCreatePreferences(savedInstanceState, null);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        mPreferenceHost.addPreferencesFromResource(preferencesResId);
    }

    public Preference findPreference(CharSequence key) {
        android.preference.Preference preference = mPreferenceHost.findPreference(key);
        if (preference == null) {
            return null;
        }
        Preference wrapper = mPreferences.get(preference);
        if (wrapper == null) {
            wrapper = preference instanceof android.preference.ListPreference
                    ? new ListPreference((android.preference.ListPreference) preference) : new Preference(preference);
            mPreferences.put(preference, wrapper);
        }
        return wrapper;
    }

    public static class Host extends android.preference.PreferenceFragment implements FragmentHost {
        private PreferenceFragmentCompat mOwner;

        @Override public Fragment getOwner() { return mOwner; }

        @Override
        public void setOwner(Fragment owner) {
            mOwner = (PreferenceFragmentCompat) owner;
            mOwner.mPreferenceHost = this;
        }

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
