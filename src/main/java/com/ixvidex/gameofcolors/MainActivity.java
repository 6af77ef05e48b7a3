/*
 * Hosts the game by building the rendering view and the Core that owns the game stages, then
 * forwarding lifecycle, touch, back-button and renderer events to them. Ads, Google Play sign-in
 * and billing are created only when their public methods are called, so each lifecycle hook checks
 * them for null first. Sign-in and billing callbacks tell Core of a change by posting a command
 * with no payload, and Core reads the shared state or GetBilling itself. The renderer listener
 * adds the stages once and re-initialises them on each new GL context.
 */
package com.ixvidex.gameofcolors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.BT2DRenderer;
import com.ixvidex.engine2d.BT2DView;
import com.ixvidex.gameofcolors.screens.Common;
import com.ixvidex.gameofcolors.screens.Core;
import com.ixvidex.gameofcolors.screens.CoreCommands;
import com.ixvidex.gameofcolors.screens.Game;
import com.ixvidex.gameofcolors.screens.GameCheatList;
import com.ixvidex.gameofcolors.screens.GameOver;
import com.ixvidex.gameofcolors.screens.Loader;
import com.ixvidex.gameofcolors.screens.Rules;
import com.ixvidex.gameofcolors.screens.Title;
import com.ixvidex.libs.BTLog;
import com.ixvidex.libs.PreferencesHelper;
import com.ixvidex.libs.ads.AdMobController;
import com.ixvidex.libs.ads.AdsControllerBase;
import com.ixvidex.libs.billing.BillingHelper;
import com.ixvidex.libs.google.GooglePlay;
import com.google.android.gms.ads.AdListener;

public class MainActivity extends Activity {
	
	private BT2DView			pView				= null;
	
	private Core				pGameCore			= null;
	
	private AdsControllerBase	ads					= null;
	
	private BillingHelper		pBilling			= null;
	private GooglePlay			pGooglePlay			= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Stored settings are loaded first, before the view or any stage exists.
		PreferencesHelper.loadSettings( this );
		
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		// Android requires window features to be requested before content is set, so this call has
		// to stay ahead of setContentView.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.activity_main );

		// Fixes an 800 by 1280 design size on the engine before the core and the view with its
		// renderer are made.
		BT2DEngine.SetDesignSize(800f, 1280f);
		pGameCore = new Core();
		
		// The listener is the EListener below, which feeds renderer events into pGameCore, so the
		// core must exist before this line.
		pView = new BT2DView( this, new EListener() );
		LinearLayout ll = findViewById(R.id.mainContent);
		ll.addView( pView );
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		if( ads != null )
			ads.onStart();
		if( pGooglePlay != null )
			pGooglePlay.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if( ads != null )
			ads.onPause();
		if( pView != null )
			pView.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

		if( pView != null )
			pView.onResume();
		if( ads != null )
			ads.onResume();

	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if( pGooglePlay != null )
			pGooglePlay.onStop();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if( ads != null )
			ads.onDestroy();

		if( pBilling != null )
			pBilling.Destroy();

		// A new activity in this process (after a configuration change) starts a clean engine;
		// the old one's sprites would clash with the new ones' ids.
		BT2DEngine.Destroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only the action code and coordinates are passed on, and returning false reports the
		// event as not consumed.
		pGameCore.onTouch( event.getAction(), event.getX(), event.getY() );
		
		return false;
	}

	@Override
	public void onBackPressed() {
		// handle back button
		if( !pGameCore.onBackClick() ) {
			// When Core does not handle back, the process is ended outright instead of the
			// activity being finished.
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
		}
	}

	public void ShowAds(){
		RelativeLayout layout = findViewById(R.id.mainLayout);
		// A banner already shown is kept: a second one would stay behind when HideAds runs.
		if( layout != null && ads == null && !PreferencesHelper.isAdsDisabled() ) {
			ads = new AdMobController(this, R.string.banner_ad_unit_id);
			ads.show(layout, new AdsListener() );
		}
	}
	
	public void HideAds(){
		// Nulling ads lets a later ShowAds build a new banner and stops the lifecycle hooks from
		// reaching the hidden one.
		if( ads != null ) {
			ads.hide();
			ads = null;
		}
	}

	public void ConnectToGooglePlay(){
		// An existing connection is stopped and dropped first, so only one GooglePlay instance
		// gets activity results and lifecycle calls.
		if( pGooglePlay != null ) {
			pGooglePlay.onStop();
			pGooglePlay = null;
		}
		pGooglePlay = new GooglePlay(this,
				R.string.google_play_connection_failed);
		pGooglePlay.SetListener(new GooglePlay.GPListener() {
			@Override
			public void onSignedIn() {
				BTLog.d("onSignedIn");
				// All three sign-in outcomes post the same GooglePlayStateChanged. The receiver must
				// read bGooglePlaySigned to tell them apart.
				Core.pData.bGooglePlaySigned = true;
				pGameCore.PostGL(CoreCommands.GooglePlayStateChanged, null);
			}

			@Override
			public void onSignedError() {
				BTLog.d("onSignedError");
				Core.pData.bGooglePlaySigned = false;
				pGameCore.PostGL(CoreCommands.GooglePlayStateChanged, null);
			}

			@Override
			public void onSignedOut() {
				BTLog.d("onSignedOut");
				Core.pData.bGooglePlaySigned = false;
				pGameCore.PostGL(CoreCommands.GooglePlayStateChanged, null);
			}
		});

		pGooglePlay.InitAndStart();

	}
	
	public void DisconectFromGooglePlay(){
		// Afterwards onStart, onStop and onActivityResult skip Google Play until
		// ConnectToGooglePlay runs again.
		if( pGooglePlay != null ) {
			pGooglePlay.Disconnect();
			pGooglePlay = null;
		}

	}

	public void InitBilling() {
		// The helper is kept in pBilling, where onActivityResult, onDestroy and GetBilling reach
		// it.
		pBilling = new BillingHelper(this);
		// All billing outcomes post BillingStateChanged alike. The receiver has to query
		// GetBilling for the actual state.
		pBilling.SetListener(new BillingHelper.BillingHelperListener(){
			@Override
			public void onSetupFail() {
				BTLog.d("onSetupFail");
				pGameCore.PostGL(CoreCommands.BillingStateChanged, null);
			}

			@Override
			public void onPurchaseFinished() {
				BTLog.d("onPurchaseFinished");
				pGameCore.PostGL(CoreCommands.BillingStateChanged, null);
			}

			@Override
			public void onCheckBillingDataFinished() {
				BTLog.d("onCheckBillingDataFinished");
				pGameCore.PostGL(CoreCommands.BillingStateChanged, null);
			}
		});
		pBilling.InitAndStart();
	}

	public BillingHelper GetBilling(){
		return pBilling;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing gets the first chance at a result, then Google Play, and only a result neither
		// claims reaches the base class.
		if( pBilling != null && pBilling.handleActivityResult(requestCode, resultCode, data) ) {
			BTLog.d("onActivityResult handled by IABUtil.");
		} else if( pGooglePlay != null && pGooglePlay.handleActivityResult(requestCode, resultCode, data) ){
			BTLog.d("onActivityResult handled by GooglePlay.");
		} else {
			// one might be handled by the activity too...
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Every callback is empty, so ad events have no effect on the game.
	 */
	public class AdsListener extends AdListener {
		@Override
		public void onAdLoaded() { }
		
		@Override
		public void onAdFailedToLoad(int errorCode) { }
		
		@Override
		public void onAdOpened() { }
		
		@Override
		public void onAdClosed(){ }
		
		@Override
		public void onAdLeftApplication(){ }
	};
	
	// BT2DView listener
	public class EListener implements BT2DRenderer.BT2DListener {

		/**
		 * Set on the first call and never cleared, so the stages are added to Core only once per
		 * listener.
		 */
		private boolean bStagesAdded = false;

		@Override
		public void onRendererInited() {
			
			// A new GL context calls this again: the stages are kept and only initialised anew.
			if( bStagesAdded ) {
				pGameCore.onGLInit();
				return;
			}
			bStagesAdded = true;
			pGameCore.AddStage( new Common() );
			pGameCore.AddStage( new Loader() );
			pGameCore.AddStage( new Title() );
			pGameCore.AddStage( new Rules() );
			pGameCore.AddStage( new Game() );
			pGameCore.AddStage( new GameOver() );
			pGameCore.AddStage( new GameCheatList() );
			
			pGameCore.onGLInit();

		}
		
		@Override
		public void onViewChanged() {
			
			// View size changes reach Core as a resize.
			pGameCore.onGLResize();
			
		}
		
		@Override
		public void onBeforeDraw(long lTime, long lTimeDelta) {
			
			// Both draw hooks pass the renderer's frame time and delta unchanged to Core, one
			// before the frame is drawn and one after.
			pGameCore.onGLBeforeDraw(lTime, lTimeDelta);
			
		}
		
		@Override
		public void onAfterDraw(long lTime, long lTimeDelta) {
			
			pGameCore.onGLAfterDraw(lTime, lTimeDelta);
			
		}

	};

}
