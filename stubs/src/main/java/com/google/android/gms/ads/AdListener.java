// Stand-in for the ads SDK's listener (not on Maven Central): the callbacks that
// MainActivity.AdsListener overrides, all empty.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() { }

	public void onAdFailedToLoad( int errorCode ) { }

	public void onAdOpened() { }

	public void onAdClosed() { }

	public void onAdLeftApplication() { }
}
