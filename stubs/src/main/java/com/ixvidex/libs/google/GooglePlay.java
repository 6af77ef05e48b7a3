// Stand-in for the maker's Google Play games helper (com.ixvidex.libs, which no registry serves):
// no sign-in service is reached. A local player signs in at once; scores and achievements are
// kept in this device's preferences and shown in a plain dialog.
package com.ixvidex.libs.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class GooglePlay {

	public interface GPListener {
		void onSignedIn();
		void onSignedError();
		void onSignedOut();
	}

	public static final String PREF_NAME = "google_play_local_player";
	private static final String LEADERBOARD = "leaderboard:";
	private static final String STEPS = "steps:";
	private static final String UNLOCKED = "unlocked:";

	/**
	 * The activity of the signed-in player, or null while signed out.
	 */
	private static Activity pSignedIn = null;

	private Activity pActivity = null;
	private GPListener pListener = null;

	/**
	 * failMessageResId is shown when a sign-in fails; the local player never fails to sign in.
	 */
	public GooglePlay( Activity activity, int failMessageResId ) {
		pActivity = activity;
	}

	public void SetListener( GPListener listener ) {
		pListener = listener;
	}

	public void InitAndStart() {
		pSignedIn = pActivity;
		if( pListener != null )
			pListener.onSignedIn();
	}

	public void Disconnect() {
		pSignedIn = null;
		if( pListener != null )
			pListener.onSignedOut();
	}

	public void onStart() { }

	public void onStop() {
		// A stopped client posts no more results.
		pListener = null;
	}

	public boolean handleActivityResult( int requestCode, int resultCode, Intent data ) {
		return false;
	}

	private static SharedPreferences GetPlayer() {
		return pSignedIn == null ? null : pSignedIn.getSharedPreferences( PREF_NAME, Context.MODE_PRIVATE );
	}

	public static void SubmitScore( String leaderboardId, long score ) {
		SharedPreferences player = GetPlayer();
		if( player != null && score > player.getLong( LEADERBOARD + leaderboardId, 0 ) )
			player.edit().putLong( LEADERBOARD + leaderboardId, score ).apply();
	}

	public static void IncrementAchievements( String achievementId, int steps ) {
		SharedPreferences player = GetPlayer();
		if( player != null )
			player.edit().putInt( STEPS + achievementId, player.getInt( STEPS + achievementId, 0 ) + steps ).apply();
	}

	public static void UnlockAchievements( String achievementId ) {
		SharedPreferences player = GetPlayer();
		if( player != null )
			player.edit().putBoolean( UNLOCKED + achievementId, true ).apply();
	}

	public static void ShowLeaderboards( String leaderboardId ) {
		ShowList( "Leaderboards", LEADERBOARD, "No scores yet" );
	}

	public static void ShowAchievements() {
		ShowList( "Achievements", null, "No achievements yet" );
	}

	/**
	 * Lists the kept entries whose key starts with the prefix; a null prefix lists achievements.
	 */
	private static void ShowList( String title, String prefix, String empty ) {
		SharedPreferences player = GetPlayer();
		if( player == null )
			return;
		ArrayList<String> lines = new ArrayList<>();
		for( Map.Entry<String, ?> entry : new TreeMap<>( player.getAll() ).entrySet() ) {
			String key = entry.getKey();
			if( prefix != null && key.startsWith( prefix ) )
				lines.add( key.substring( prefix.length() ) + ": " + entry.getValue() );
			else if( prefix == null && key.startsWith( STEPS ) )
				lines.add( key.substring( STEPS.length() ) + ": " + entry.getValue() + " steps" );
			else if( prefix == null && key.startsWith( UNLOCKED ) )
				lines.add( key.substring( UNLOCKED.length() ) + ": unlocked" );
		}
		AlertDialog.Builder builder = new AlertDialog.Builder( pSignedIn ).setTitle( title );
		if( lines.isEmpty() )
			builder.setMessage( empty );
		else
			builder.setItems( lines.toArray( new String[0] ), null );
		builder.setPositiveButton( android.R.string.ok, null ).show();
	}
}
