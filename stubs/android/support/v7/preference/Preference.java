// Stand-in for the support library's android.support.v7.preference.Preference: wraps a framework Preference.
package android.support.v7.preference;

/**
 * Covers only the change listener and the title; getKey, setSummary and setEnabled, which the
 * library Preference offers, are absent.
 */
public class Preference {

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    final android.preference.Preference mPreference;
    private OnPreferenceChangeListener mOnChangeListener;

    Preference(android.preference.Preference preference) {
        mPreference = preference;
    }

    public void setOnPreferenceChangeListener(final OnPreferenceChangeListener listener) {
        mOnChangeListener = listener;
        mPreference.setOnPreferenceChangeListener(listener == null ? null
                : new android.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
                        return listener.onPreferenceChange(Preference.this, newValue);
                    }
                });
    }

    public boolean callChangeListener(Object newValue) {
        return mOnChangeListener == null || mOnChangeListener.onPreferenceChange(this, newValue);
    }

    public void setTitle(CharSequence title) {
        mPreference.setTitle(title);
    }
}
