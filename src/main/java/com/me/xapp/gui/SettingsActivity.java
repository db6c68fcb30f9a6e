/*
 * Builds the preference screen in code rather than from XML, with a single text preference.
 */
package com.me.xapp.gui;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.me.xapp.constants.PrefKeys;
import com.me.xapp.prefs.ServerPrefKeys;
import com.me.xapp.product.xface.R;

/** The settings screen: the XMPP server IP that sign-in uses in place of the stack's setting. */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This makes the preference save into the same file that AppState.getPrefs reads. Without
		// it the value would land in the default preferences, and sign-in would not see it.
		getPreferenceManager().setSharedPreferencesName(PrefKeys.PREFS_NAME);

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		EditTextPreference serverIp = new EditTextPreference(this);
		serverIp.setKey(ServerPrefKeys.KEY_XMPP_SERVER_IP);
		serverIp.setTitle(R.string.pref_xmpp_server_ip);
		serverIp.setDialogTitle(R.string.pref_xmpp_server_ip);
		screen.addPreference(serverIp);
		setPreferenceScreen(screen);
	}
}
