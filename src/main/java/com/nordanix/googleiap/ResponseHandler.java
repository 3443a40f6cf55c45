package com.nordanix.googleiap;

import android.app.PendingIntent;
import android.content.Intent;

import com.nordanix.android.iap.GluGoogleIAP;

/**
 * Forwards billing results to the registered PurchaseObserver. If no observer
 * is registered, the results are ignored.
 */
public class ResponseHandler {
    /**
     * At most one observer; registering again replaces the previous one.
     */
    private static PurchaseObserver sPurchaseObserver;

	/**
	 * Registers an observer that tracks the state of purchases for the
	 * application. If a purchase event occurs when there is no observer
	 * registered, the purchase event is ignored.
	 */
	public static synchronized void register(PurchaseObserver observer)
	{
		sPurchaseObserver = observer;
	}

	/**
	 * Unregisters the observer.
	 */
	public static synchronized void unregister() {
		sPurchaseObserver = null;
	}

	/**
	 * Notifies the registered observer of a purchase state change.
	 */
	public static void purchaseResponse(final Consts.PurchaseState purchaseState,
			final String itemId, final long purchaseTime) {
		// Locked so the observer cannot be unregistered between the null check and the call.
		synchronized (ResponseHandler.class) {
			if (sPurchaseObserver != null) {
				sPurchaseObserver.postPurchaseStateChange(purchaseState,
						itemId, purchaseTime);
			}
		}
	}

	/**
	 * Unlike purchaseResponse, these callbacks read the observer without the lock, so an
	 * unregister from another thread can race the check.
	 */
	public static void buyPageIntentResponse(final PendingIntent pendingIntent,
			Intent intent) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	public static void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported);
		}
	}

	public static void checkSubscriptionSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onSubscriptionSupported(supported);
		}
	}

	/**
	 * Forwards the result of a single purchase request together with that request.
	 */
	public static void responseCodeReceived(GluGoogleIAP.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	/**
	 * Forwards the result of a restore-transactions request; dropped when no observer is
	 * registered.
	 */
	public static void responseCodeReceived(Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(responseCode);
		}
	}
}
