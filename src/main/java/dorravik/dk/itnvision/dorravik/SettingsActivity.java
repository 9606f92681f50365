package dorravik.dk.itnvision.dorravik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.Locale;

/**
 * An activity that presents the application settings in a single list.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language must be applied before super.onCreate for the preference screen to use the
        // stored locale.
        Utils.UpdateAppLanguage(SettingsActivity.this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new SettingsActivity.GeneralPreferenceFragment())
                .commit();
    }
    @Override
    protected void onResume() {
        super.onResume();

    }
    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceToValue(Context context, SharedPreferences sharedPreferences, Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        if (preference instanceof CheckBoxPreference) {
            // Checkbox values read false when nothing is stored yet.
            boolean checked = sharedPreferences.getBoolean(preference.getKey(), false);
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, checked);
        }
        else if (preference instanceof ListPreference) {
            // The language list falls back to the current configuration language, the same default
            // Utils.UpdateAppLanguage uses.
            String lang = context.getResources().getConfiguration().locale.getLanguage();
            String preferenceString = sharedPreferences.getString(preference.getKey(), lang);
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, preferenceString);

        }
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            // Values are written to "user_preferences", the file the rest of the app reads.
            // Returning true at the end also lets the framework store the value in its own
            // preference file.
            SharedPreferences.Editor editor = preference.getContext().getSharedPreferences("user_preferences",
                    Context.MODE_PRIVATE).edit();
            if(preference instanceof CheckBoxPreference){
                boolean checked = (Boolean) value;
                editor.putBoolean(preference.getKey(), checked);
                editor.apply();
            }
            else if (preference instanceof ListPreference) {

                String stringValue = value.toString();
                ListPreference listPreference = (ListPreference) preference;
                ////check if language just changed
                String language = listPreference.getValue() == null ? preference.getContext().getResources().getConfiguration().locale.getLanguage() : listPreference.getValue();
                boolean valueChanged = !(language).equals(stringValue) ;
                int  prefIndex = listPreference.findIndexOfValue(stringValue);
                // findIndexOfValue returns -1 for a value not among the entries, and the summary
                // is then cleared.
                if (prefIndex >= 0) {
                    preference.setSummary(listPreference.getEntries()[prefIndex]);
                } else {
                    preference.setSummary(null);
                }

                editor.putString(preference.getKey(), stringValue);
                editor.apply();
                // Applies the new locale to the application context at once, so later screens
                // inflate in it.
                Utils.UpdateAppLanguage(preference.getContext().getApplicationContext());

                //if language changed, restart from the login screen
                if(valueChanged){
                    Intent restart = new Intent(preference.getContext(), LoginActivity.class);
                    preference.getContext().startActivity(restart);
                }
            }


            return true;
        }
    };
    /**
     * This fragment shows general preferences only.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        SharedPreferences settings;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            settings = getActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
            bindPreferenceToValue(getActivity(), settings, findPreference("prefBatchType"));
            bindPreferenceToValue(getActivity(), settings, findPreference("selected_lang"));
            bindPreferenceToValue(getActivity(), settings, findPreference("prefKeepBatch"));

            //modt preference item
            if(!settings.getBoolean("user_modtag", false)){
                Preference modtPcat = this.findPreference("modt_pref_category");
                modtPcat.setEnabled(false);
            }
        }

    }
}
