/*
 * Shows the settings screen built from the preferences XML resource, whose widgets store the
 * user's choices in the app's default shared preferences.
 */
package de.telvizo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen; AnchorGuardService reads the chosen values in ReadOptions.
 */
public class Preferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
