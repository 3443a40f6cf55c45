/*
 * Abstract receiver of billing results: subclasses implement the five callbacks, and the two
 * concrete helpers use the activity and handler given at construction. startBuyPageActivity opens
 * the store's page from that activity, and postPurchaseStateChange routes purchase state changes
 * through that handler.
 */
package com.nordanix.googleiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.nordanix.android.iap.GluGoogleIAP;
import com.nordanix.googleiap.Consts.PurchaseState;
import com.nordanix.googleiap.Consts.ResponseCode;
import com.nordanix.platform.android.resdl.Debug;

/**
 * Receives the billing results that ResponseHandler forwards. Purchase state changes are
 * delivered on the observer's handler, or at once when it has none.
 */
public abstract class PurchaseObserver {
	private final Activity mActivity;
	/**
	 * May be null; postPurchaseStateChange then runs the callback on the calling thread instead of
	 * posting it.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onSubscriptionSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState,
			String itemId, long nonce);

	public abstract void onRequestPurchaseResponse(GluGoogleIAP.RequestPurchase request,
			ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(ResponseCode responseCode);

	/**
	 * Starts the store's buy page from the activity.
	 */
	public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// Request code, flag mask and flag values are all zero, so the intent is sent as
			// given; a send failure is only logged, and the caller gets no signal of it.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Debug.log("Error starting the buy page.", e);
		}
	}

	public void postPurchaseStateChange(final PurchaseState purchaseState,
			final String itemId, final long nonce) {
		// The arguments are final so the runnable can capture them; with a handler, delivery
		// happens on the handler's thread after this method has returned.
		Runnable delivery = new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, nonce);
			}
		};
		if (mHandler != null) {
			mHandler.post(delivery);
		} else {
			delivery.run();
		}
	}
}
