// Stand-in for the maker's logging helper (com.ixvidex.libs, which no registry serves): it
// writes to android.util.Log.
package com.ixvidex.libs;

import android.util.Log;

public class BTLog {

	public static final String TAG = "BTLog";

	public static void d( String msg ) {
		d( TAG, msg );
	}

	public static void d( String tag, String msg ) {
		Log.d( tag, msg );
	}

	public static void e( String msg ) {
		e( TAG, msg );
	}

	public static void e( String tag, String msg ) {
		Log.e( tag, msg );
	}
}
