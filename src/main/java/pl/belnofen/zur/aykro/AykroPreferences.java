/*
 * Shows the preference screen from R.xml.preferences and keeps three checkboxes in step with the
 * private "aykroPrefs" file, which Logger reads at startup. onCreate sets each checkbox from that
 * file, with unchecked as the default. onStop writes all three states back, so a change reaches
 * that file only once the screen stops.
 */
package pl.belnofen.zur.aykro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

public class AykroPreferences extends PreferenceActivity {
	
	CheckBoxPreference autostartGpsCheckbox;
	CheckBoxPreference autostartLogCheckbox;
	CheckBoxPreference noGpsLogCheckbox;
	private SharedPreferences preferences;

	public static final String AYKRO_PREFS = "aykroPrefs";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		addPreferencesFromResource(R.xml.preferences);
		
        // Must run before the findPreference calls below, because each checkbox state is read from
        // this file. The keys autostartGps and autostartLog must match the ones Logger.onCreate
        // reads.
        preferences = getSharedPreferences(AYKRO_PREFS, Activity.MODE_PRIVATE);
        
		autostartGpsCheckbox = (CheckBoxPreference) findPreference("autostartGps");
		autostartGpsCheckbox.setChecked(preferences.getBoolean("autostartGps", false));
		autostartLogCheckbox = (CheckBoxPreference) findPreference("autostartLog");
		autostartLogCheckbox.setChecked(preferences.getBoolean("autostartLog", false));
		noGpsLogCheckbox = (CheckBoxPreference) findPreference("noGpsLog");
		noGpsLogCheckbox.setChecked(preferences.getBoolean("noGpsLog", false));
	}
	
	@Override
	protected void onStop() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("autostartGps", autostartGpsCheckbox.isChecked());
		editor.putBoolean("autostartLog", autostartLogCheckbox.isChecked());
		editor.putBoolean("noGpsLog", noGpsLogCheckbox.isChecked());
		editor.commit();
		super.onStop();
	}
}
