// Stand-in for the maker's billing helper (com.ixvidex.libs, which no registry serves): no store
// is reached. The store answers unpaid: nothing is owned and no purchase is granted, so no-ads is
// never marked as bought.
package com.ixvidex.libs.billing;

import android.app.Activity;
import android.content.Intent;

public class BillingHelper {

	public interface BillingHelperListener {
		void onSetupFail();
		void onPurchaseFinished();
		void onCheckBillingDataFinished();
	}

	private BillingHelperListener pListener = null;

	public BillingHelper( Activity activity ) { }

	public void SetListener( BillingHelperListener listener ) {
		pListener = listener;
	}

	public void InitAndStart() {
		// The purchases are checked: none are owned.
		if( pListener != null )
			pListener.onCheckBillingDataFinished();
	}

	public void BuyNoAds() {
		// The store answers unpaid: nothing is granted.
		if( pListener != null )
			pListener.onPurchaseFinished();
	}

	public boolean handleActivityResult( int requestCode, int resultCode, Intent data ) {
		// This stand-in starts no activity, so no result is its own.
		return false;
	}

	public void Destroy() {
		pListener = null;
	}
}
