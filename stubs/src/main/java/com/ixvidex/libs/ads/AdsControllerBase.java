// Stand-in for the maker's ads controller base (com.ixvidex.libs, which no registry serves).
package com.ixvidex.libs.ads;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;

public abstract class AdsControllerBase {

	public abstract void show( RelativeLayout layout, AdListener listener );

	public abstract void hide();

	public void onStart() { }

	public void onPause() { }

	public void onResume() { }

	public void onDestroy() {
		hide();
	}
}
