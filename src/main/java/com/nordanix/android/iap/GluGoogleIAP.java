/*
 * Connects native game code to the Android Market in-app billing service and reports each purchase
 * outcome back through IAPJava callback events. Every Market call is a BillingRequest subclass: it
 * runs at once when the service binder is connected, and otherwise it is queued after a bind
 * attempt and run later from tick. Broadcasts that reach the Service through onStart are routed by
 * handleCommand. Verified purchase and refund notifications reach GluPurchaseObserver, which
 * records them in two persistent GIAPSaveFile logs and sets m_purchasingState. The caller drives
 * tick with elapsed milliseconds, and tick turns that state and the logs into awards, removals,
 * failures and timeouts under ITEM_MANAGEMENT_LOCK.
 */
package com.nordanix.android.iap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.nordanix.googleiap.Consts;
import com.nordanix.googleiap.Consts.PurchaseState;
import com.nordanix.googleiap.Consts.ResponseCode;
import com.nordanix.googleiap.PurchaseObserver;
import com.nordanix.googleiap.ResponseHandler;
import com.nordanix.googleiap.Security;
import com.nordanix.googleiap.Security.VerifiedPurchase;
import com.nordanix.platform.android.resdl.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Serves both as the Android Service that receives billing commands and as the IAP backend object;
 * all state is static, so a system-created instance and the intentionally created one share it.
 */
public class GluGoogleIAP extends Service implements ServiceConnection, IAP.IAPObject
{
	/**
	 * Binder proxy set in onServiceConnected and cleared on disconnect or after a RemoteException;
	 * while it is null, runRequest has to bind and queue instead of sending.
	 */
	private static IMarketBillingService m_billingService = null;
	/**
	 * Requests waiting for the binder, run in FIFO order by runPendingRequests.
	 */
	private static LinkedList<BillingRequest> m_pendingRequests = null;
	/**
	 * Requests that received a non-negative request id, keyed by that id so checkResponseCode can
	 * match the later RESPONSE_CODE broadcast; an entry is removed once answered.
	 */
	private static HashMap<Long, BillingRequest> m_sentRequests = null;
	private static Handler m_handler = null;
	private static GluPurchaseObserver m_purchaseObserver = null;
	private static GIAPSaveFile m_purchasedItemLog;
	private static GIAPSaveFile m_refundedItemLog;
	/**
	 * Non-null while a delayed purchase thread is alive; buyProduct refuses to start another
	 * purchase during that time.
	 */
	private static Thread m_buyProductThread;
	/**
	 * Lowercased real id of the purchase in flight; onPurchaseStateChange compares against it, and
	 * every purchase outcome method clears it.
	 */
	private static String m_savedProductId;
	private static boolean m_billingVerified;
	private static boolean m_billingSupported;
	private static boolean m_subscriptionSupported;
	/**
	 * These timers count down by tick's delta, in milliseconds judging by the one-minute and
	 * ten-second comments; 16435934 marks a timer as stopped, and tick skips any timer holding it.
	 */
	private static int m_initRetryTimer;
	private static int m_purchaseTimeoutTimer;
	private static int m_asynchronousItemGiveTimer;
	private static int m_asynchronousItemRemoveTimer;
	/**
	 * 0 means no outcome yet; callbacks set 1, 2 or 3, and tick then calls giveUserCurrentItem,
	 * currentItemFailed or cancelCurrentItem respectively.
	 */
	private static int m_purchasingState;
	private static boolean m_restoredTransactions;
	private static boolean m_restoreTransactionsInProgress;
	private static boolean m_initialized;

	/**
	 * Guards m_purchasingState, the timers and the item logs between tick and the billing
	 * callbacks, which can run on other threads.
	 */
	private final static Object ITEM_MANAGEMENT_LOCK = new Object();

	/**
	 * SharedPreferences key written only after a successful restore; once it is true,
	 * managedCallRestoreTransactions skips the restore request.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	private final static String DEFAULT_LANGUAGE = "en";
	private final static String GOOGLE_IAP_FAILED_STRING = "~";

	public static GluGoogleIAP instance = null;

	/**
	 * The system uses this constructor when it creates the Service; it leaves the statics
	 * untouched so the running state built by the other constructor survives.
	 */
	public GluGoogleIAP()
	{
		Debug.log("ggiap instantiated by system. (don't initialize anything)");
	}

	/**
	 * Needs IAPJava.m_activity to be set already: attachBaseContext gives this object the
	 * activity's context so bindService works even though the system never started it as a
	 * Service.
	 */
	public GluGoogleIAP( IAP iap )
	{
		initStatics();
		Debug.log("ggiap instantiated intentionally");

		IAP.instance = this;
		instance = this;

		attachBaseContext(IAPJava.m_activity);
	}

	/**
	 * A persisted list of records, each holding a product id, a nonce and a consumed flag.
	 * Consumed records stay in the file but are skipped, the list loads lazily on first use, and
	 * every change rewrites the whole file.
	 */
	private final static class GIAPSaveFile
	{
		private final class GIAPSingleItem
		{
			private String productId = null;
			private boolean consumed = false;
			private long longId = 0;
			/**
			 * Written after each record and read back, so every record has the same trailing 32
			 * bytes.
			 */
			private byte reserved[] = new byte[32];

			public GIAPSingleItem()
			{
				for( int i = 0; i < reserved.length; ++i )
					reserved[i] = 0;
			}
		}

		private String m_filename = null;
		private Vector<GIAPSingleItem> m_items = new Vector<GIAPSingleItem>();
		private boolean m_loaded = false;
		/**
		 * Set when the last save threw; isValid then reports false, and purchaseStateChanged holds
		 * back confirmation of notifications.
		 */
		private boolean m_exceptionOnSave = false;

		public GIAPSaveFile(String filename)
		{
			m_filename = filename;
		}

		final public boolean isValid()
		{
			return !m_exceptionOnSave;
		}

		/**
		 * Writes each record in order as the string product id, the long nonce, one byte that is 1
		 * or 0 for consumed, and the 32 reserved bytes, into GluUtil's temporary secure file; it
		 * then calls GluUtil.saveSecureFile for the target.
		 */
		private void saveFile()
		{
			Debug.log("Saving " + m_filename);
			try
			{
				File file = new File(GluUtil.getSecureSaveDirectory() + m_filename);
				File tmpFile = GluUtil.getTmpSecureFile();

				FileOutputStream outStream = new FileOutputStream(tmpFile, false);
				for( int i = 0; i < m_items.size(); ++i )
				{
					GluUtil.writeString(outStream, m_items.elementAt(i).productId);
					GluUtil.writeLong(outStream, m_items.elementAt(i).longId);
					outStream.write(m_items.elementAt(i).consumed ? 1 : 0);
					outStream.write(m_items.elementAt(i).reserved);
					Debug.log("Saving " + m_items.elementAt(i).productId + " " + m_items.elementAt(i).longId + " " + m_items.elementAt(i).consumed);
				}
				outStream.close();

				GluUtil.saveSecureFile(file);
				// Cleared on success, so one failed save does not leave the log invalid after a
				// later save works.
				m_exceptionOnSave = false;
			}
			catch( Exception e )
			{
				Debug.log("Exception saving file " + m_filename + ". Come on, you can be cleaner than that.", e);
				m_exceptionOnSave = true;
			}
		}

		private void loadFile()
		{
			// The file is read at most once per object; afterwards the in-memory list is
			// authoritative, and every change updates it before saving.
			if( m_loaded )
				return;

			// Set before reading, so a load that throws is not attempted again.
			m_loaded = true;
			Debug.log("Loading " + m_filename);

			try
			{
				File file = new File(GluUtil.getSecureSaveDirectory() + m_filename);
				if( file.exists() )
				{
					FileInputStream inStream = new FileInputStream(file);
					inStream.skip(8); // skip the 8-byte file header
					boolean hasExtra = false;

					// Reads records until the stream is exhausted, in the same field order
					// saveFile writes them.
					while( inStream.available() > 0 )
					{
						GIAPSingleItem item = new GIAPSingleItem();
						item.productId = GluUtil.readString(inStream);
						item.longId = GluUtil.readLong(inStream);
						item.consumed = (inStream.read() == 1) ? true : false;
						inStream.read(item.reserved);
						m_items.add(item);
						Debug.log("Loading " + item.productId + " " + item.longId + " " + item.consumed);
						hasExtra = true;
					}
					inStream.close();

					// The integrity check runs only when at least one record was read; if it
					// fails, the file is deleted and every loaded record is dropped, unconsumed
					// ones included.
					if( hasExtra )
					{
						if( !GluUtil.verifySecureFile(file) )
						{
							Debug.log("File " + m_filename + " integrity failed.");
							file.delete();
							m_items.removeAllElements();
						}
					} // if( hasExtra )
				}
			}
			catch( Exception e )
			{
				Debug.log("Exception loading file " + m_filename + ". Come on, you can be cleaner than that.", e);
			}
		}
	
		/**
		 * True when any record is unconsumed; this also triggers the lazy load that the other
		 * public methods rely on.
		 */
		final public boolean hasUnhandledItems()
		{
			loadFile();
	
			boolean hasItems = false;
			for( int i = 0; i < m_items.size(); ++i )
			{
				if( !m_items.elementAt(i).consumed )
					hasItems = true;
			}
			return hasItems;
		}

		/**
		 * Adds at most one record per nonce, consumed or not: calling addItem("coins", 42) twice
		 * leaves a single record, so a repeated notification is not logged twice.
		 */
		final public void addItem(String productId, long nonce)
		{
			loadFile();

			// don't bother adding if already exists
			for( int i = 0; i < m_items.size(); ++i )
			{
				if( m_items.elementAt(i).longId == nonce )
					return;
			}

			GIAPSingleItem item = new GIAPSingleItem();
			item.productId = productId;
			item.longId = nonce;
			item.consumed = false;
			m_items.add(item);
			saveFile();
		}

		/**
		 * Returns the oldest unconsumed record in insertion order; callers check hasUnhandledItems
		 * first.
		 */
		private GIAPSingleItem getTopItem()
		{
			for( int i = 0; i < m_items.size(); ++i )
			{
				if( m_items.elementAt(i).consumed == false )
					return m_items.elementAt(i);
			}
	
			Debug.log("No top item. Crashing now."); // can't call getTopItem if there isn't one
			return null;
		}

		private void removeTopItem()
		{
			getTopItem().consumed = true;
			saveFile();
		}
	
		/**
		 * Offers the oldest unconsumed item to native code and marks it consumed only when
		 * asynchronousGiveUserItem reports it was handled; forceGive is passed on as the delayed
		 * flag.
		 */
		final public boolean tryGivingOneItem(boolean forceGive)
		{
			boolean givenItem = false;
			if( !hasUnhandledItems() )
			{
				Debug.log("No items to give...yeah wtf? o.o");
			}
			else
			{
				if( instance.asynchronousGiveUserItem(getTopItem().productId, forceGive) )
				{
					removeTopItem();
					givenItem = true;
				}
			}
			return givenItem;
		}
	
		/**
		 * Finds the first unconsumed record with this product id, reports it through callback
		 * event 2 using its native id, then marks it consumed and saves. Returns true when the log
		 * held any unconsumed item.
		 */
		final public boolean immediatelyGiveSpecificItem(String productId)
		{
			boolean giveItem = hasUnhandledItems();
			if( giveItem )
			{
				GIAPSingleItem item = null;
				for( int i = 0; i < m_items.size(); ++i )
				{
					if( m_items.elementAt(i).productId.equals(productId) && m_items.elementAt(i).consumed == false )
					{
						item = m_items.elementAt(i);
						break;
					}
				}
				if( item == null )
					Debug.log("No remaining of specific requested item. Crashing now.");
				Debug.log("immediatelyGiveSpecificItem " + productId);
				IAPJava.iapCallbackEventS(2, 0, IAP.m_realToNativeProductIdHash.get(item.productId));
				item.consumed = true;
				saveFile();
			}
			else
				Debug.log("No items unhandled...bad call...");
			return giveItem;
		}

		/**
		 * Same flow as tryGivingOneItem, but the oldest unconsumed refund is offered through
		 * asynchronousRemoveUserItem.
		 */
		final public boolean tryRefundingOneItem()
		{
			boolean removedItem = false;
			if( !hasUnhandledItems() )
				Debug.log("No items to remove...fix your code.");
			else
			{
				if( instance.asynchronousRemoveUserItem(getTopItem().productId) )
				{
					removeTopItem();
					removedItem = true;
				}
			}
			return removedItem;
		}
	} // end class GIAPSaveFile

	/**
	 * Looks up the native id in IAP.m_realToNativeProductIdHash and falls back to the real id when
	 * none is mapped; callers treat a nonzero reply from native code as the item being handled.
	 */
	private boolean asynchronousGiveUserItem(String productId, boolean wasDelayed)
	{
		if( IAP.m_realToNativeProductIdHash.get(productId) == null )
		{
			if (IAPJava.iapCallbackEventS(5, wasDelayed? 1 : 0, productId) != 0)
			{
				return true;
			}
		} else
		{
			if (IAPJava.iapCallbackEventS(5, wasDelayed? 1 : 0, IAP.m_realToNativeProductIdHash.get(productId)) != 0)
			{
				return true;
			}
		}

		return false;
	}

	private boolean asynchronousRemoveUserItem(String productId)
	{
		// Like the award, falls back to the real product id when no native id is mapped for it.
		String nativeId = IAP.m_realToNativeProductIdHash.get(productId);
		if (IAPJava.iapCallbackEventS(6, 0, nativeId != null ? nativeId : productId) != 0)
			return true;
		return false;
	}

	/**
	 * Drains the purchased log and requires native code to accept every item, throwing on the
	 * first refusal; event 9 is sent once if at least one item was given. buyProduct calls this
	 * first, so pending awards are delivered instead of a new purchase starting.
	 */
	public final boolean forceAsynchronousPurchaseAward()
	{
		boolean purchased = false;
		while( m_purchasedItemLog.hasUnhandledItems() )
		{
			if( m_purchasedItemLog.tryGivingOneItem(true) )
				purchased = true;
			else throw new RuntimeException("this MUST succeed. fix your native code.");
		}
		if( purchased )
			IAPJava.iapCallbackEvent(9, 0, null);
		return purchased;
	}

	public final static class RequestPurchase extends BillingRequest
	{
		public final String m_productId;
		public final String m_developerPayload;

		public RequestPurchase(String itemId)
		{
			this(itemId, null);
		}

		public RequestPurchase( String itemId, String payload )
		{
			// A start id of -1 never reaches stopSelf, because runPendingRequests only stops the
			// service for start ids of zero or more.
			super(-1);
			m_productId = itemId;
			m_developerPayload = payload;
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode)
		{
			ResponseHandler.responseCodeReceived(this, responseCode);
		}

		@Override
		protected long run() throws RemoteException
		{
			Bundle request;
			// Ids ending in "monthly" use API version 2, and others use version 1; for example
			// "x.gold.monthly" also gets ITEM_TYPE "subs", while "x.bronze.monthly" gets version 2
			// without it.
			if (m_productId.endsWith("monthly"))
			{
				request = makeRequestBundle("REQUEST_PURCHASE", 2);
			}
			else
			{
				request = makeRequestBundle("REQUEST_PURCHASE", 1);
			}
			request.putString("ITEM_ID", m_productId);
			Debug.log("run.m_productId - " + m_productId);
			if (m_productId.endsWith("gold.monthly") || m_productId.endsWith("silver.monthly"))
				request.putString("ITEM_TYPE", "subs");

			// Note that the developer payload is optional.
			if (m_developerPayload != null)
			{
				request.putString("DEVELOPER_PAYLOAD", m_developerPayload);
				Debug.log("run.m_developerPayload - ", m_developerPayload);
			}
			final Bundle response = instance.m_billingService.sendBillingRequest(request);
			final PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
			// Without a PURCHASE_INTENT the purchase cannot proceed, so failure is reported
			// directly from this thread instead of through m_purchasingState.
			if (pendingIntent == null)
			{
				Debug.log("Error with requestPurchase");
				instance.currentItemFailed();
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}

			Intent intent = new Intent();
			Debug.log("Starting RequestPurchase");
			// The checkout step goes to ResponseHandler.buyPageIntentResponse with an empty
			// Intent; the REQUEST_ID read afterwards is what runIfConnected stores to match the
			// later RESPONSE_CODE broadcast.
			ResponseHandler.buyPageIntentResponse(pendingIntent, intent);
			long requestId = response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			Debug.log("Done with RequestPurchase, requestId(this still valid?) = " + requestId);
			return requestId;
		}
	}

	/**
	 * The support check is answered inside the returned Bundle, so it returns the invalid request
	 * id; the result is passed on as true only for RESULT_OK.
	 */
	public final static class CheckBillingSupported extends BillingRequest
	{
		public CheckBillingSupported()
		{
			super(-1);
			Debug.log("~~ CheckBillingSupported");
		}

		@Override
		protected long run() throws RemoteException
		{
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED", 1);
			Bundle response = instance.m_billingService.sendBillingRequest(request);
			int responseCode = response.getInt("RESPONSE_CODE");
			Debug.log("CheckBillingSupported response code: " + ResponseCode.valueOf(responseCode) + "  packageID=" + IAPJava.m_activity.getPackageName());
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK.ordinal());
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	/**
	 * Same synchronous check as CheckBillingSupported, but API version 2 with ITEM_TYPE "subs"
	 * asks about subscriptions.
	 */
	public final static class CheckSubscriptionSupported extends BillingRequest
	{
		public CheckSubscriptionSupported()
		{
			super(-1);
			Debug.log("~~ CheckSubscriptionSupported");
		}

		@Override
		protected long run() throws RemoteException
		{
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED", 2);
			request.putString("ITEM_TYPE","subs");
			Bundle response = instance.m_billingService.sendBillingRequest(request);
			int responseCode = response.getInt("RESPONSE_CODE");
			Debug.log("CheckSubscriptionSupported response code: " + ResponseCode.valueOf(responseCode) + "  packageID=" + IAPJava.m_activity.getPackageName());
			ResponseHandler.checkSubscriptionSupportedResponse(responseCode == ResponseCode.RESULT_OK.ordinal());
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	/**
	 * Sends the given notification ids back with CONFIRM_NOTIFICATIONS; the service start id
	 * travels with the request so runPendingRequests can stop the service once it has run.
	 */
	public final static class ConfirmNotifications extends BillingRequest
	{
		final String[] m_notifyIds;

		public ConfirmNotifications(int startId, String[] notifyIds)
		{
			super(startId);
			m_notifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException
		{
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS", 1);
			request.putStringArray("NOTIFY_IDS", m_notifyIds);
			Bundle response = instance.m_billingService.sendBillingRequest(request);
			logResponseCode("confirmNotifications", response);
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/**
	 * Asks for the signed purchase data behind notification ids, attaching a fresh nonce; the
	 * nonce is passed to Security.removeNonce if the remote call fails.
	 */
	public final static class GetPurchaseInformation extends BillingRequest
	{
		long m_cryptographicNonce;
		final String[] m_notifyIds;
	
		public GetPurchaseInformation(int startId, String[] notifyIds)
		{
			super(startId);
			m_notifyIds = notifyIds;
		}

		@Override
		protected void onRemoteException(RemoteException e)
		{
			super.onRemoteException(e);
			Security.removeNonce(m_cryptographicNonce);
		}
	
		@Override
		protected long run() throws RemoteException
		{
			// Kept in a field so onRemoteException discards the same value this run generated.
			m_cryptographicNonce = Security.generateNonce();
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION", 1);
			request.putLong("NONCE", m_cryptographicNonce);
			request.putStringArray("NOTIFY_IDS", m_notifyIds);
			Bundle response = instance.m_billingService.sendBillingRequest(request);
			logResponseCode("getPurchaseInformation", response);
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/**
	 * Asks the Market to resend all past transactions with a fresh nonce; the response code is
	 * forwarded to the general ResponseHandler.responseCodeReceived.
	 */
	public final static class RestoreTransactions extends BillingRequest
	{
		long m_cryptographicNonce;

		public RestoreTransactions()
		{
			super(-1);
		}

		@Override
		protected void onRemoteException(RemoteException e)
		{
			super.onRemoteException(e);
			Security.removeNonce(m_cryptographicNonce);
		}

		@Override
		protected void responseCodeReceived(ResponseCode response)
		{
			ResponseHandler.responseCodeReceived(response);
		}
	
		@Override
		protected long run() throws RemoteException
		{
			m_cryptographicNonce = Security.generateNonce();
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS", 1);
			request.putLong("NONCE", m_cryptographicNonce);
			Bundle response = instance.m_billingService.sendBillingRequest(request);
			logResponseCode("restoreTransactions", response);
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/**
	 * Base for every Market call: run builds and sends one request and returns its request id,
	 * while runRequest and runIfConnected choose between sending now and queueing.
	 */
	public abstract static class BillingRequest
	{
		protected long m_requestId;
		private final int m_startId;

		public BillingRequest(int startId)
		{
			Debug.log("BillingRequest ctor");
			m_startId = startId;
		}

		protected static void logResponseCode(String request, Bundle response)
		{
			String responseCodeString = ResponseCode.valueOf(response.getInt("RESPONSE_CODE")).toString();
			Debug.log(String.format("%s received %s", request, responseCodeString));
		}

		/**
		 * Clearing the binder makes the next runRequest bind again and queue, instead of calling a
		 * dead service.
		 */
		protected void onRemoteException(RemoteException e)
		{
			Debug.log("remote billing service crashed", e);
			instance.m_billingService = null;
		}

		protected void responseCodeReceived(ResponseCode responseCode)
		{
		}

		/**
		 * Every request carries the method name, the API version and the activity's package name.
		 */
		protected static Bundle makeRequestBundle(String method, int apiVersion)
		{
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			Debug.log("makeRequestBundle.method - " + method);
			request.putInt("API_VERSION", apiVersion);
			request.putString("PACKAGE_NAME", IAPJava.m_activity.getPackageName());
			Debug.log("makeRequestBundle.package - " + IAPJava.m_activity.getPackageName());
			return request;
		}

		protected abstract long run() throws RemoteException;

		public final int getStartId()
		{
			return m_startId;
		}

		/**
		 * Returns false only when no binder is set or run threw RemoteException; a request that
		 * returned a negative id still counts as sent but is not recorded for response matching.
		 */
		public final boolean runIfConnected()
		{
			Debug.log(this.getClass().getSimpleName());
			if (instance.m_billingService != null)
			{
				try
				{
					m_requestId = run();
					Debug.log("request id: " + m_requestId);
					if (m_requestId >= 0) {
						instance.m_sentRequests.put(m_requestId, this);
					}
					return true;
				}
				catch( RemoteException e )
				{
					onRemoteException(e);
				}
			}
			return false;
		}

		/**
		 * On failure to send, it starts a bind and queues this request for tick to run after
		 * onServiceConnected sets the binder; false means binding could not even start.
		 */
		public final boolean runRequest()
		{
			if (runIfConnected()) {
				return true;
			}

			if( instance.bindToMarketBillingService() )
			{
				Debug.log("Adding pending request...");
				instance.m_pendingRequests.add(this);
				return true;
			}
			return false;
		}
	}

	public final void onInventoryReceived(Hashtable<String, IAP.Inventory> inventory)
	{
		// intentionally left blank
	}

	public final void onInventoryFailure()
	{
		// intentionally left blank
	}

	// *** BEGIN GLU IAP OBJECT CALLBACK METHODS ***
	public boolean isIAPSupported()
	{
		// Reports no support below API level DONUT regardless of what the Market said.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
			return false;
		}
		else {
			return instance.m_billingSupported;
		}
	}

	public final boolean hasInventoryLoaded()
	{
		return true;
	}

	public boolean isIAPConnected()
	{
		return true;
	}
	
	public final int getIAPId()
	{
		return 1;
	}

	/**
	 * Always true; the lookup result is ignored.
	 */
	public boolean isProductValid(String productId)
	{
		getRealProductId(productId);
		Debug.log("or is this getting called? still hope not...");
		return true;
	}

	public int getProductType(String productId)
	{
		getRealProductId(productId);
		Debug.log("this getting called? hope not...");
		return 1;
	}

	public final boolean isItemAvailable( String item )
	{
		return true;
	}
	
	public String getAttribute(int arg1, String arg2)
	{
		return GOOGLE_IAP_FAILED_STRING;
	}

	public boolean isSubscriptionSupported()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
			return false;
		}
		else {
			return instance.m_subscriptionSupported;
		}
	}

	/**
	 * Checks run in order: a purchase thread already running, billing unsupported (event 4),
	 * pending awards delivered instead, and the product id "fake", which does nothing. Otherwise
	 * it saves the real id, starts the one-minute timeout and sends the request from a new thread.
	 */
	public void buyProduct(String productId)
	{
		String realProductId = getRealProductId(productId);
		IAP.initSingleProduct(productId);
		if( m_buyProductThread != null )
			Debug.log("Attempted to buy product while purchase in progress.");
		else if( !m_billingSupported )
			IAPJava.iapCallbackEventS(4, 0, productId);
		else if( !forceAsynchronousPurchaseAward() && !productId.equals("fake") )
		{
			m_savedProductId = realProductId;
			// Setting this timer also marks a transaction as in progress, because
			// transactionInProgress only checks that it is not 16435934.
			m_purchaseTimeoutTimer = 1 * 60 * 1000; // 1 minute purchase timeout
			m_purchasingState = 0;

			m_buyProductThread = new Thread()
			{
				public final void run()
				{
					// short delay before the purchase request is sent
					int sleep = 1000;
					try
					{
						sleep(sleep);
					}
					catch( Exception e )
					{
						Debug.log("Sleep for " + sleep + " ms interrupted...somehow.", e);
					}
					doBuyProduct(m_savedProductId);
					// Cleared after the request attempt, which allows the next buyProduct.
					m_buyProductThread = null;
				}
			};
			m_buyProductThread.start();
		}
	}
	
	/**
	 * runRequest fails only when binding could not start; state 2 makes the next tick report the
	 * failure.
	 */
	private void doBuyProduct(String itemId)
	{
		Debug.log("Requesting purchase for " + itemId);
		if( !requestPurchase(itemId) )
		{
			Debug.log("Request purchase failed for some reason. (probably bad connection)");
			m_purchasingState = 2;
		}
	}

	/**
	 * Drains queued requests first; only when the queue is empty, billing is verified and
	 * transactions are not yet restored does it start the restore. The purchase outcome, award and
	 * refund timers are then handled under the lock.
	 */
	public final void tick(int delta)
	{
		if( m_pendingRequests.peek() != null )
			runPendingRequests();
		else
		{
			if (m_restoredTransactions == false)
			{
				if( m_billingSupported && m_billingVerified )
				{
					managedCallRestoreTransactions();
				}
			}
		}

		synchronized( ITEM_MANAGEMENT_LOCK )
		{
			// A state set by a callback wins over the timeout. Each outcome method parks the timer
			// and resets the state to 0, which ends the transaction. For example, with the timer
			// at 60000, no callback and delta 16, the 3750th call reaches 0 and calls
			// currentItemTimeout.
			if( m_purchaseTimeoutTimer != 16435934 )
			{
				m_purchaseTimeoutTimer -= delta;
			
				if( m_purchasingState == 1 )
					giveUserCurrentItem();
				else if( m_purchasingState == 2 )
					currentItemFailed();
				else if( m_purchasingState == 3 )
					cancelCurrentItem();
				else if( m_purchaseTimeoutTimer <= 0 )
					currentItemTimeout();
			}
		
			// Once a minute, gives items while native code accepts them and stops at the first
			// refusal; the timer is always re-armed for a minute, so this polling keeps running
			// once started, and event 9 follows any item given.
			if( m_asynchronousItemGiveTimer != 16435934 )
			{
				m_asynchronousItemGiveTimer -= delta;
				if( m_asynchronousItemGiveTimer <= 0 )
				{
					boolean callAgain = false;
					while( m_purchasedItemLog.hasUnhandledItems() && m_purchasedItemLog.tryGivingOneItem(false) )
						callAgain = true;
					m_asynchronousItemGiveTimer = 1 * 60 * 1000; // 1 minute polling
					if( callAgain )
						IAPJava.iapCallbackEvent(9, 0, null);
				}
			}
		
			// Refunds items until native code refuses one, then retries a minute later; if every
			// refund succeeds, the timer stays at or below 0 and is parked just below.
			if( m_asynchronousItemRemoveTimer != 16435934 )
			{
				m_asynchronousItemRemoveTimer -= delta;
				if( m_asynchronousItemRemoveTimer <= 0 )
				{
					boolean refundStuck = false;
					while( m_refundedItemLog.hasUnhandledItems() )
					{
						if( !m_refundedItemLog.tryRefundingOneItem() )
						{
							refundStuck = true;
							break;
						}
					}
					if( refundStuck )
						m_asynchronousItemRemoveTimer = 1 * 60 * 1000; // 1 minute polling
				}

				// all refunds handled: stop polling
				if( m_asynchronousItemRemoveTimer <= 0 )
					m_asynchronousItemRemoveTimer = 16435934;
			}
		} // end synchronized( ITEM_MANAGEMENT_LOCK )
	}
	
	/**
	 * Runs queued requests in FIFO order. The first one that cannot run stays at the head, a new
	 * bind is started, and the method returns. Once the queue is empty, stopSelf receives the
	 * largest start id among the requests that ran.
	 */
	private void runPendingRequests()
	{
		Debug.log("runPendingRequests()");
		int maxStartId = -1;
		for( ;; )
		{
			BillingRequest req = m_pendingRequests.peek();
			if( req == null )
				break;
			if( req.runIfConnected() )
			{
				m_pendingRequests.remove();
				if( maxStartId < req.getStartId() )
					maxStartId = req.getStartId();
			}
			else
			{
				Debug.log("short circuited out");
				bindToMarketBillingService();
				return;
			}
		}
		if( maxStartId >= 0 )
		{
			Debug.log("stopping service, startId: " + maxStartId);
			// stopSelf(int) stops the Service only if that start id is its most recent one, so a
			// command started in the meantime keeps it alive.
			stopSelf(maxStartId);
		}
		Debug.log("end runPendingRequests()");
	}

	/**
	 * The observer only exists after init, so registration waits for m_initialized.
	 */
	public final void onAppStart()
	{
		if( m_initialized )
			ResponseHandler.register(m_purchaseObserver);
	}

	public final void onAppStop()
	{
		if( m_initialized )
			ResponseHandler.unregister();
	}
	
	public void onIAPDestroy()
	{
		ResponseHandler.unregister();
		unbind();
	}
	
	public void restoreUnclaimedItems()
	{
		// intentionally left blank
	}
	
	public void setButtonCenterXY( int centerXY ){}
	
	public void setButtonVisible( int enable ){}

	/**
	 * The first call creates and registers the observer and arms the award and refund timers when
	 * their logs hold unconsumed items; every call sends the billing and subscription support
	 * checks again.
	 */
	public void init()
	{
		Debug.log("init (google)");

		if( !m_initialized )
		{
			m_purchaseObserver = new GluPurchaseObserver(m_handler);
			ResponseHandler.register(m_purchaseObserver);
			if( m_purchasedItemLog.hasUnhandledItems() )
				m_asynchronousItemGiveTimer = 1 * 60 * 1000;
			if( m_refundedItemLog.hasUnhandledItems() )
				m_asynchronousItemRemoveTimer = 1 * 60 * 1000;
		}

		// False here only means binding could not start; a real answer arrives later through
		// onBillingSupported.
		if( !checkBillingSupported() )
		{
			m_billingSupported = false;
			m_initRetryTimer = 10 * 1000; // 10 second retry
		}
		
		if( !checkSubscriptionSupported() )
		{
			m_subscriptionSupported = false;
			m_initRetryTimer = 10 * 1000; // 10 second retry
		}
		
		m_initialized = true;
	}
	
	/**
	 * Real ids are the lowercase form of native ids, so "Gold.Pack" becomes "gold.pack";
	 * IAP.m_realToNativeProductIdHash maps them back when reporting.
	 */
	public String getRealProductId( String id )
	{
		return id.toLowerCase();
	}
	
	/**
	 * Starts a purchase rather than a price query; the lowercased id is not used.
	 */
	public void querySingleProduct(String productId)
	{
		getRealProductId(productId);
		buyProduct(productId);
	}
	
	public String getCurrencySymbol()
	{
		return IAP.getCurrencySymbol();
	}

	public boolean isGoogleServiceConnected()
	{
		return m_billingSupported;
	}
// *** END GLU IAP OBJECT METHODS ***
		
	private void cancelCurrentItem()
	{
		// Each outcome method reports the saved product by its native id, then ends the
		// transaction by clearing the id, parking the timeout and resetting the state to 0.
		IAPJava.iapCallbackEventS(1, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId));
		m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}

	private void currentItemFailed()
	{
		IAPJava.iapCallbackEventS(4, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId));
		m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}
	
	private void currentItemTimeout()
	{
		IAPJava.iapCallbackEventS(8, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId));
		m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}
	
	private void giveUserCurrentItem()
	{
		// Awards through the purchased log so the record is marked consumed and the periodic award
		// loop does not give it again.
		m_purchasedItemLog.immediatelyGiveSpecificItem(m_savedProductId);
		m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}
	
	/**
	 * Binds to the Market package by explicit package name; false before the activity exists, when
	 * the bind is refused, or on SecurityException. The binder itself arrives later in
	 * onServiceConnected.
	 */
	private boolean bindToMarketBillingService()
	{
		if( IAPJava.m_activity == null )
		{
			Debug.log("bindToMarketBillingService() before activity instantiated.");
			return false;
		}
		try
		{
			Debug.log("binding to Market billing service");
			boolean success = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
			if( !success )
			{
				Debug.log("Could not bind to service.");
				return false;
			}
			else
				return true;
		}
		catch(SecurityException e)
		{
			Debug.log("Security exception: " + e);
			return false;
		}
	}

	/**
	 * unbindService throws IllegalArgumentException when nothing is bound; catching it lets
	 * onIAPDestroy call this whether or not a bind happened.
	 */
	public void unbind()
	{
		try
		{
			unbindService(this);
		}
		catch (IllegalArgumentException e)
		{
			// not bound; nothing to release
		}
	}

	/**
	 * The restore is requested only while the preference flag is false; m_restoredTransactions
	 * records whether it was sent or queued, and once it is true tick stops calling this.
	 */
	private void managedCallRestoreTransactions()
	{
		if( m_restoreTransactionsInProgress == false )
		{
			Debug.log("managedCallRestoreTransactions() [FIXME: this is not complete]");
			m_restoreTransactionsInProgress = true;

			// get a preference manager
			SharedPreferences prefs = IAPJava.m_activity.getPreferences(Context.MODE_PRIVATE);
			boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);

			// first store the inventory in the db if not yet initialized
			if (initialized == false)
			{
				// db_initialized is set once the restore response arrives
				m_restoredTransactions = restoreTransactions();
			}
			else
			{
				instance.m_restoredTransactions = true;
				m_restoreTransactionsInProgress = false;
			}
		}
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Debug.log("GluGoogleIAP - on service connected");
		// Only stores the binder; queued requests run on the next tick, not here.
		m_billingService = IMarketBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		Debug.log("on service disconnected");
		m_billingService = null;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		Debug.log("on service bind");
		// Returning null means nothing can bind to this Service; it only handles started commands.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		Debug.log("ggi ~~ onstart");
		// A started command is handled only when the intentional instance exists and the activity
		// is set; otherwise the intent is dropped.
		if( instance == null || IAPJava.m_activity == null )
		{
			if( IAPJava.m_activity != null )
				Debug.log("Unauthorized GluGoogleIAP service creation blocked.");
		}
		else
			handleCommand(intent, startId);
	}

	/**
	 * Four actions are handled and any other is ignored: confirm notification, get purchase
	 * information, purchase state change and response code.
	 */
	private void handleCommand(Intent intent, int startId)
	{
		if (intent == null)
		{
			if( IAPJava.m_activity != null )
				Debug.log("Why the hell are we getting null intents here? GAH...");
			return;
		}

		String action = intent.getAction();
		Debug.log("handleCommand() action: " + action);
		if ("com.nordanix.googleiap.CONFIRM_NOTIFICATION".equals(action))
		{
			final String[] notifyIds = intent.getStringArrayExtra("notification_id");
			confirmNotifications(startId, notifyIds);
		}
		else
		if ("com.nordanix.googleiap.GET_PURCHASE_INFORMATION".equals(action))
		{
			final String notifyId = intent.getStringExtra("notification_id");
			getPurchaseInformation(startId, notifyId);
		}
		else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
		{
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			purchaseStateChanged(startId, signedData, signature);
		}
		else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
		{
			// Missing extras default to request id -1 and RESULT_ERROR.
			long requestId = intent.getLongExtra("request_id", -1);
			ResponseCode responseCode = ResponseCode
					.valueOf(intent.getIntExtra("response_code",
							ResponseCode.RESULT_ERROR.ordinal()));
			checkResponseCode(requestId, responseCode);
		}
	}

	private boolean checkBillingSupported()
	{
		Debug.log("Checkkkkk billing supported");
		return new CheckBillingSupported().runRequest();
	}
	
	private boolean checkSubscriptionSupported()
	{
		Debug.log("Checkkkkk subscription supported");
		return new CheckSubscriptionSupported().runRequest();
	}

	private boolean requestPurchase( String productId )
	{
		return new RequestPurchase(productId).runRequest();
	}
	
	private boolean requestPurchase( String productId, String payload )
	{
		return new RequestPurchase(productId, payload).runRequest();
	}

	private boolean confirmNotifications(int startId, String[] notifyIds)
	{
		return new ConfirmNotifications(startId, notifyIds).runRequest();
	}

	/**
	 * The Market request takes an array, so the single id is wrapped.
	 */
	private boolean getPurchaseInformation(int startId, String notifyId)
	{
		final String[] notifyIds = new String[]{ notifyId };
		return new GetPurchaseInformation(startId, notifyIds).runRequest();
	}

	private boolean restoreTransactions()
	{
		return new RestoreTransactions().runRequest();
	}

	/**
	 * Broadcasts with unknown request ids are ignored. For a purchase, a user cancel sets state 3
	 * and any other non-OK code sets 2, both picked up by tick. The request's own handler then
	 * runs and its entry is removed.
	 */
	private void checkResponseCode(long requestId, ResponseCode responseCode)
	{
		Debug.log("received response for request " + requestId + ": " + responseCode);
		BillingRequest request = m_sentRequests.get(requestId);
		if( request != null )
		{
			synchronized( ITEM_MANAGEMENT_LOCK )
			{
				if( request instanceof RequestPurchase && responseCode != ResponseCode.RESULT_OK )
				{
					if( responseCode == ResponseCode.RESULT_USER_CANCELED )
						m_purchasingState = 3; // cancelled
					else
						m_purchasingState = 2; // purchase failed
				}
			}
			request.responseCodeReceived(responseCode);
			m_sentRequests.remove(requestId);
		}
	}

	/**
	 * Only data that Security.verifyPurchase accepts is processed; on a null result nothing is
	 * forwarded or confirmed. Each verified purchase goes to ResponseHandler.purchaseResponse, and
	 * the collected notification ids are confirmed afterwards.
	 */
	private void purchaseStateChanged(int startId, String signedData, String signature)
	{
		Debug.log("purchaseStateChanged(" + startId + ", " + signedData + ", " + signature + ")");
		ArrayList<VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
		if( purchases != null )
		{
			Debug.log("purchaseStateChanged.purchases___");
			ArrayList<String> notifyList = new ArrayList<String>();
			for (VerifiedPurchase vp : purchases)
			{
				Debug.log("purchaseStateChanged.purchases " + vp.productId);

				if (vp.notificationId != null)
				{
					notifyList.add(vp.notificationId);
				}
				ResponseHandler.purchaseResponse(vp.purchaseState, vp.productId, vp.purchaseTime);
			}

			if (!notifyList.isEmpty())
			{
				String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
				Debug.log("notifying purchases, count=" + notifyIds.length);
				for (int i = 0; i < notifyIds.length; i++) {
					Debug.log(i + "=" + notifyIds[i]);
				}
				// Confirmation is skipped when the last save of the purchased log failed.
				if (instance.m_purchasedItemLog.isValid())
					confirmNotifications(startId, notifyIds);
			}
		}
	}
	/**
	 * Turns ResponseHandler callbacks into the static state above; purchase and refund outcomes
	 * are recorded under ITEM_MANAGEMENT_LOCK so tick sees the state and the logs together.
	 */
	private final static class GluPurchaseObserver extends PurchaseObserver
	{
		public GluPurchaseObserver(Handler handler) { super(IAPJava.m_activity, handler); }
		
		public final void onBillingSupported(boolean supported)
		{
			Debug.log("supported: " + supported);
			instance.m_billingSupported = supported;
			// Either support answer marks billing as verified, which tick requires before it
			// starts restoring transactions.
			instance.m_billingVerified = true;
		}

		public final void onSubscriptionSupported(boolean supported)
		{
			Debug.log("supported: " + supported);
			instance.m_subscriptionSupported = supported;
			instance.m_billingVerified = true;
		}

		// this is how we know we're actually supposed to hand out a purchased item
		public final void onPurchaseStateChange(PurchaseState purchaseState, String itemId, long nonce)
		{
			synchronized( ITEM_MANAGEMENT_LOCK )
			{
				if( purchaseState == PurchaseState.PURCHASED )
				{
					// A purchase of the item in flight sets state 1 so tick awards it at once;
					// otherwise an async success message is shown and the award loop delivers it
					// later. Either way the record goes into the purchased log first.
					if( instance.transactionInProgress() && itemId.equals(instance.m_savedProductId) )
						instance.m_purchasingState = 1; // purchase passed
					else
						IAP.displayAsyncSuccessMessage();
					instance.storeItemToAdd(itemId, nonce);
				}
				else if( purchaseState == PurchaseState.REFUNDED )
					instance.storeItemToRemove(itemId, nonce);
				else if( purchaseState == PurchaseState.CANCELED )
				{
					Debug.log("Purchase failed to be processed.");
					if( instance.transactionInProgress() )
						instance.m_purchasingState = 2;
					else
						IAP.displayAsyncFailureMessage();
				}
			}
		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode)
		{
			Debug.log(request.m_productId + ": " + responseCode);
			if( responseCode == ResponseCode.RESULT_OK )
				Debug.log("Purchase successfully sent to server.");
			else if( responseCode == ResponseCode.RESULT_USER_CANCELED )
			{
				Debug.log("User cancelled.");
				// Sets the state directly, the same values checkResponseCode uses, for tick to act
				// on.
				instance.m_purchasingState = 3;
			}
			else
			{
				Debug.log("Purchase failed.");
				instance.m_purchasingState = 2;
			}
		}

		@Override
		public void onRestoreTransactionsResponse(ResponseCode responseCode)
		{
			Debug.log("completed RestoreTransactions request = " + responseCode);
			// Only a successful restore sets the flag; after a failure, the next launch requests a
			// restore again.
			if (responseCode == ResponseCode.RESULT_OK)
			{
				// get a preference manager
				SharedPreferences prefs = IAPJava.m_activity.getPreferences(Context.MODE_PRIVATE);

				// set db_initialized to true
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			}
		}
	}

	private void storeItemToAdd(String itemId, long nonce)
	{
		m_purchasedItemLog.addItem(itemId, nonce);
	}

	private void storeItemToRemove(String itemId, long nonce)
	{
		m_refundedItemLog.addItem(itemId, nonce);
	}

	/**
	 * A transaction counts as in progress exactly while the purchase timeout timer is not parked
	 * at 16435934.
	 */
	private boolean transactionInProgress()
	{
		return ( m_purchaseTimeoutTimer != 16435934 );
	}

	/**
	 * Billing and subscriptions start as supported until a check says otherwise. The award timer
	 * starts at 60000, so the first award poll runs about a minute after tick starts. The two logs
	 * are giapa.dat for purchases and giapr.dat for refunds.
	 */
	private void initStatics()
	{
		Debug.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n" +
				"initializing statics\n" +
				"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		m_billingService = null;
		m_pendingRequests = new LinkedList<BillingRequest>();
		m_sentRequests = new HashMap<Long, BillingRequest>();
		m_handler = null;
		m_purchaseObserver = null;
		m_billingVerified = false;
		m_billingSupported = true;
		m_subscriptionSupported = true;
		m_initRetryTimer = 16435934;
		m_purchaseTimeoutTimer = 16435934;
		m_asynchronousItemGiveTimer = 60000;
		m_asynchronousItemRemoveTimer = 16435934;
		m_purchasingState = 0;
		m_restoredTransactions = false;
		m_restoreTransactionsInProgress = false;
		m_savedProductId = null;
		m_initialized = false;
		m_buyProductThread = null;
		m_purchasedItemLog = new GIAPSaveFile("giapa.dat");
		m_refundedItemLog = new GIAPSaveFile("giapr.dat");
	}
}
