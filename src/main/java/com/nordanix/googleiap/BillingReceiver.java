package com.nordanix.googleiap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.iap.GluGoogleIAP;

/**
 * Hands the store's billing broadcasts to the GluGoogleIAP service, extras kept. The store's
 * IN_APP_NOTIFY becomes a GET_PURCHASE_INFORMATION request for its notification id.
 */
public class BillingReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The copy keeps the broadcast's action and extras. Only the target class changes, plus
        // the action for IN_APP_NOTIFY.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, GluGoogleIAP.class);
        if ("com.android.vending.billing.IN_APP_NOTIFY".equals(intent.getAction()))
        {
            serviceIntent.setAction("com.nordanix.googleiap.GET_PURCHASE_INFORMATION");
        }
        // Every billing broadcast starts the service, whatever its action.
        context.startService(serviceIntent);
    }
}
