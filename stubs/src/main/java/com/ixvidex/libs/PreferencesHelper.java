// Stand-in for the maker's settings helper (com.ixvidex.libs, which no registry serves): it keeps
// the app's settings from SharedPreferences in memory. Nothing in the app stores the no-ads flag
// while billing answers unpaid.
package com.ixvidex.libs;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {

	public static final String PREF_NAME = "settings";
	public static final String KEY_ADS_DISABLED = "ads_disabled";

	private static boolean bAdsDisabled = false;

	public static void loadSettings( Context context ) {
		SharedPreferences prefs = context.getSharedPreferences( PREF_NAME, Context.MODE_PRIVATE );
		bAdsDisabled = prefs.getBoolean( KEY_ADS_DISABLED, false );
	}

	public static boolean isAdsDisabled() {
		return bAdsDisabled;
	}
}
