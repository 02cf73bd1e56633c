/*
 * Loads the preference screen from the preferences_compat XML and keeps the automatic-delete
 * list's title in step with its chosen entry. onCreatePreferences has already run when
 * onCreateView finds that preference by key. The change listener stores the new value first and
 * then rebuilds the title as the base title plus the entry in parentheses.
 */
package com.brisanor.android.lcmn.ui;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisanor.android.lcmn.R;

/**
 * PreferenceFragmentCompat that is used for App settings manipulations.
 */
public class SettingsFragmentCompat extends PreferenceFragmentCompat {
    /**
     * {@inheritDoc}
     *
     * @param savedInstanceState savedInstanceState
     * @param rootKey            rootKey
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        addPreferencesFromResource(R.xml.preferences_compat);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        final String automaticDeleteListTitleFormat = "%s\n" +
                rootView.getResources().getString(R.string.AppSettings_AutomaticDelete_Footer);

        final String automaticDeleteListTitle = rootView.getResources().getString(R.string.AppSettings_AutomaticDelete_Title);

        // The key comes from a string resource. If no preference has that key, no listener is set
        // and the title stays as declared.
        final ListPreference automaticDeleteListPreference = (ListPreference) findPreference(
                rootView.getResources().getString(R.string.automatic_delete_key));

        if (automaticDeleteListPreference != null) {
            automaticDeleteListPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            // The value is set before getEntry so that the entry matches the new
                            // choice; returning true also lets the preference accept the change.
                            automaticDeleteListPreference.setValue(newValue.toString());

                            // The title is rebuilt from the fixed base each time so parentheses do
                            // not pile up: base title T with entry E always gives "T (E)".
                            String title = automaticDeleteListTitle;
                            title += (" (" + automaticDeleteListPreference.getEntry() + ")");
                            automaticDeleteListPreference.setTitle(title);
                            return true;
                        }
                    });

            // Fired once at creation with the stored value so the title shows the current entry.
            automaticDeleteListPreference.callChangeListener(automaticDeleteListPreference.getValue());
        }


        return rootView;
    }
}
