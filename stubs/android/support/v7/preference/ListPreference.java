// Stand-in for the support library's android.support.v7.preference.ListPreference: wraps a framework ListPreference.
package android.support.v7.preference;

/**
 * Offers only value and entry access, not setEntries or setEntryValues.
 */
public class ListPreference extends Preference {

    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    public void setValue(String value) {
        ((android.preference.ListPreference) mPreference).setValue(value);
    }

    public String getValue() {
        return ((android.preference.ListPreference) mPreference).getValue();
    }

    public CharSequence getEntry() {
        return ((android.preference.ListPreference) mPreference).getEntry();
    }
}
