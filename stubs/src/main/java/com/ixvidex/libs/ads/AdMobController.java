// Stand-in for the maker's banner controller (com.ixvidex.libs, which no registry serves): no ad
// network is reached; it shows a plain 50 dp banner with the word "Ad" across the bottom.
package com.ixvidex.libs.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

public class AdMobController extends AdsControllerBase {

	public static final int BANNER_HEIGHT_DP = 50;

	private Activity		pActivity	= null;
	private String			sAdUnitId	= null;
	private RelativeLayout	pLayout		= null;
	private TextView		pBanner		= null;
	/**
	 * A network banner stops loading while paused; this one only keeps the state.
	 */
	private boolean			bPaused		= false;

	public AdMobController( Activity activity, int adUnitResId ) {
		pActivity = activity;
		sAdUnitId = activity.getString( adUnitResId );
	}

	@Override
	public void show( RelativeLayout layout, AdListener listener ) {
		int height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, BANNER_HEIGHT_DP,
				pActivity.getResources().getDisplayMetrics() );
		pBanner = new TextView( pActivity );
		pBanner.setText( "Ad" );
		pBanner.setContentDescription( sAdUnitId );
		pBanner.setGravity( Gravity.CENTER );
		pBanner.setTextColor( Color.BLACK );
		pBanner.setBackgroundColor( Color.rgb( 255, 214, 64 ) );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, height );
		params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		pLayout = layout;
		pLayout.addView( pBanner, params );
		if( listener != null )
			listener.onAdLoaded();
	}

	@Override
	public void onPause() {
		bPaused = true;
	}

	@Override
	public void onResume() {
		bPaused = false;
	}

	@Override
	public void hide() {
		if( pLayout != null && pBanner != null )
			pLayout.removeView( pBanner );
		pLayout = null;
		pBanner = null;
	}
}
