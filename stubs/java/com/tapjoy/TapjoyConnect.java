// Stand-in for the Tapjoy SDK's connection to the Tapjoy server. There is no Tapjoy server here:
// the connection itself keeps the player's point balance in memory, starting at 0 when the game
// connects, and answers each request on the main thread, after the caller has returned, as a
// network answer would. The balance grows only through awardTapPoints (points earned elsewhere,
// e.g. in the offer wall); a spend larger than the balance fails. A display ad is a plain 320x50 dp
// banner view; no app is ever featured, so getFeaturedApp fails.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class TapjoyConnect
{
    private static final String TAG = "TapjoyConnect";

    /**
     * The currency name of an app that has not set its own.
     */
    private static final String CURRENCY_NAME = "Tap Points";

    private static final int BANNER_WIDTH_DP = 320;
    private static final int BANNER_HEIGHT_DP = 50;

    private static TapjoyConnect instance = null;

    private final Context context;
    private final String appId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> completedActions = new ArrayList<String>();
    private int tapPoints = 0;

    private TapjoyConnect(Context context, String appId)
    {
        this.context = context;
        this.appId = appId;
    }

    /**
     * Connects the game to Tapjoy, replacing any earlier connection; the new connection's balance
     * starts at 0.
     */
    public static void requestTapjoyConnect(Context context, String appId, String secretKey)
    {
        if (appId == null || appId.length() == 0 || secretKey == null || secretKey.length() == 0)
        {
            Log.w(TAG, "Connecting with a missing app id or secret key");
        }
        synchronized (TapjoyConnect.class)
        {
            instance = new TapjoyConnect(context, appId);
        }
        Log.i(TAG, "Connected app " + appId);
    }

    /**
     * The connection made by requestTapjoyConnect, or null before that.
     */
    public static synchronized TapjoyConnect getTapjoyConnectInstance()
    {
        return instance;
    }

    /**
     * Credits points to the current connection's balance, as the server does when the player
     * earns them. For tests; needs a connection and a positive amount.
     */
    public static void awardTapPoints(int points)
    {
        TapjoyConnect connection = getTapjoyConnectInstance();
        if (connection == null)
        {
            throw new IllegalStateException("Not connected to Tapjoy");
        }
        if (points <= 0)
        {
            throw new IllegalArgumentException("Points to award must be positive: " + points);
        }
        synchronized (connection)
        {
            connection.tapPoints += points;
        }
    }

    /**
     * Answers with the current balance.
     */
    public void getTapPoints(final TapjoyNotifier notifier)
    {
        final int total;
        synchronized (this)
        {
            total = tapPoints;
        }
        // This always answers with the balance and never calls getUpdatePointsFailed, unlike
        // Tapjoy, which fails when its server cannot be reached.
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                notifier.getUpdatePoints(CURRENCY_NAME, total);
            }
        });
    }

    /**
     * Takes the points from the balance and answers with what is left, or fails, leaving the
     * balance alone, when the amount is not positive or the balance is short.
     */
    public void spendTapPoints(int amount, final TapjoySpendPointsNotifier notifier)
    {
        final String error;
        final int total;
        synchronized (this)
        {
            if (amount <= 0)
            {
                error = "Points to spend must be positive: " + amount;
            }
            else if (amount > tapPoints)
            {
                error = "Balance too low: " + tapPoints + " " + CURRENCY_NAME + ", " + amount + " needed";
            }
            else
            {
                tapPoints -= amount;
                error = null;
            }
            total = tapPoints;
        }
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (error != null)
                {
                    notifier.getSpendPointsResponseFailed(error);
                }
                else
                {
                    notifier.getSpendPointsResponse(CURRENCY_NAME, total);
                }
            }
        });
    }

    /**
     * Answers with a new banner view, sized 320x50 dp through its layout parameters.
     */
    public void getDisplayAd(final TapjoyDisplayAdNotifier notifier)
    {
        // This never calls getDisplayAdResponseFailed, unlike Tapjoy, which does when no ad can be
        // fetched.
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                float density = context.getResources().getDisplayMetrics().density;
                View banner = new View(context);
                banner.setLayoutParams(new ViewGroup.LayoutParams(Math.round(BANNER_WIDTH_DP * density),
                        Math.round(BANNER_HEIGHT_DP * density)));
                notifier.getDisplayAdResponse(banner);
            }
        });
    }

    /**
     * Fails: the stand-in server has no app to feature.
     */
    public void getFeaturedApp(final TapjoyFeaturedAppNotifier notifier)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                notifier.getFeaturedAppResponseFailed("No featured app for app " + appId);
            }
        });
    }

    /**
     * The offer wall is a Tapjoy web page, which cannot be shown here; this only logs the request.
     */
    public void showOffers()
    {
        Log.i(TAG, "Offer wall requested for app " + appId + "; no offers available");
    }

    /**
     * Nothing is featured, so there is no full-screen ad to show; this only logs the request.
     */
    public void showFeaturedAppFullScreenAd()
    {
        Log.i(TAG, "Featured app full-screen ad requested for app " + appId + "; no featured app");
    }

    /**
     * Records that the player completed the pay-per-action action.
     */
    public void actionComplete(String actionId)
    {
        // The action is kept only in memory, unlike Tapjoy, which reports a completed action to
        // its server.
        synchronized (this)
        {
            completedActions.add(actionId);
        }
        Log.i(TAG, "Action complete: " + actionId);
    }
}
