// Stand-in for the Android Market app's billing service (bound with the action
// com.android.vending.billing.MarketBillingService.BIND). It answers requests as the store would
// for a buyer who never pays: billing (in-app and subscriptions) is supported, restores and
// confirmations succeed, and a purchase's buy page ends with the buyer cancelling. Asynchronous
// results go to the app's package as com.android.vending.billing.RESPONSE_CODE broadcasts with
// extras "request_id" (long) and "response_code" (int). The store holds no paid orders, so it
// never sends PURCHASE_STATE_CHANGED.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicLong;

public class MarketBillingService extends Service
{
    private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    private static final String EXTRA_REQUEST_ID = "request_id";
    private static final String EXTRA_RESPONSE_CODE = "response_code";

    // Response codes, in the order of the billing protocol.
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private static final AtomicLong nextRequestId = new AtomicLong(1);
    private static volatile int purchaseResult = RESULT_USER_CANCELED;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub()
    {
        @Override
        public Bundle sendBillingRequest(Bundle request)
        {
            return answer(request);
        }
    };

    /**
     * For tests only: the response code a purchase's buy page ends with from now on (default
     * RESULT_USER_CANCELED). No code makes a paid order.
     */
    public static void setPurchaseResult(int responseCode)
    {
        purchaseResult = responseCode;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    private Bundle answer(Bundle request)
    {
        Bundle response = new Bundle();
        String method = request.getString("BILLING_REQUEST");
        int apiVersion = request.getInt("API_VERSION", 1);
        String itemType = request.getString("ITEM_TYPE", "inapp");
        if (!getPackageName().equals(request.getString("PACKAGE_NAME")) || method == null)
        {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return response;
        }
        long requestId = nextRequestId.getAndIncrement();
        switch (method)
        {
            case "CHECK_BILLING_SUPPORTED":
                boolean supported = "inapp".equals(itemType) || ("subs".equals(itemType) && apiVersion >= 2);
                response.putInt("RESPONSE_CODE", supported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
                break;
            case "REQUEST_PURCHASE":
                String itemId = request.getString("ITEM_ID");
                if (itemId == null || itemId.isEmpty() || ("subs".equals(itemType) && apiVersion < 2))
                {
                    response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                    return response;
                }
                response.putInt("RESPONSE_CODE", RESULT_OK);
                response.putParcelable("PURCHASE_INTENT", buyPage(requestId));
                break;
            case "GET_PURCHASE_INFORMATION":
            case "RESTORE_TRANSACTIONS":
            case "CONFIRM_NOTIFICATIONS":
                boolean needsNonce = !method.equals("CONFIRM_NOTIFICATIONS");
                boolean needsIds = !method.equals("RESTORE_TRANSACTIONS");
                if ((needsNonce && !request.containsKey("NONCE"))
                        || (needsIds && request.getStringArray("NOTIFY_IDS") == null))
                {
                    response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                    return response;
                }
                response.putInt("RESPONSE_CODE", RESULT_OK);
                sendResponseLater(requestId, RESULT_OK);
                break;
            default:
                response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return response;
        }
        response.putLong("REQUEST_ID", requestId);
        return response;
    }

    /**
     * The buy page for one purchase. The buyer never pays, so starting the page ends the purchase
     * with the RESPONSE_CODE broadcast for its request id (RESULT_USER_CANCELED unless a test set
     * another code).
     */
    private PendingIntent buyPage(long requestId)
    {
        return PendingIntent.getBroadcast(this, (int) requestId, responseIntent(requestId, purchaseResult),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Sends the result after the request has returned, as the store's answer arrives later. */
    private void sendResponseLater(final long requestId, final int responseCode)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                sendBroadcast(responseIntent(requestId, responseCode));
            }
        });
    }

    private Intent responseIntent(long requestId, int responseCode)
    {
        return new Intent(ACTION_RESPONSE_CODE)
                .setPackage(getPackageName())
                .putExtra(EXTRA_REQUEST_ID, requestId)
                .putExtra(EXTRA_RESPONSE_CODE, responseCode);
    }
}
