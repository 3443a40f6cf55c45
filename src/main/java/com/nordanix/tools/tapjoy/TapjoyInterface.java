package com.nordanix.tools.tapjoy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.nordanix.platform.android.GluPlatformActivity;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

// Sending user to add TapPoints to their account is implemented by showing the
// Tapjoy offers view.

// Getting current point count is implemented via TapjoyNotifier:
// getUpdatePoints() is the callback that receives the point total.

// -----------------------------------------------------------------------------
public final class TapjoyInterface 
	implements TapjoyNotifier, TapjoySpendPointsNotifier, TapjoyDisplayAdNotifier, TapjoyFeaturedAppNotifier
{
	private static final String TAPJOY_INTERFACE = "TapjoyInterface";

	/**
	 * This single instance is passed as the notifier for every server request, so all callbacks
	 * arrive on it.
	 */
	private static TapjoyInterface THIS = new TapjoyInterface();

	private static GluPlatformActivity usedActivity = null;
	
	private static boolean	featuredAppQueryInProgress = false;
	private static TapjoyFeaturedAppObject featuredAppInfo = null;
	private static boolean showFeaturedAppView = false;

	private static int POINTS_EXCHANGE_RATE = 1;

	private static int remainingPointTotal = 0;		// what we have for current user
	private static int lastTapjoyPointTotal = 0;	// what we think Tapjoy has for current user
	private static int previousConsumedThisSession = 0;
	
	private static boolean isTransactionActive = false;
	private static SynchronizedObject soTransactionActive = new SynchronizedObject();
	
	// To speed up communication with server, avoid a flood of requests on points updates.
	private static int SKIP_UPDATE_POINTS_TIMES = 1;
	/**
	 * The counter uses three states. 0 means the backoff has run out, -1 means cleared after a
	 * spend, and a positive value means that many refreshes are still skipped.
	 */
	private static int nUpdatePointsSkipped = -1;	// -1 means that transaction can start immediately 
	
	// -----------------------------------------------------------------------------
	// Ad banner support. The banner is requested from server by showAd() and
	// displayed once the server responds. hideAd() hides it.
	private static boolean isBannerRequested = false;
	private static boolean isBannerBeingShown = false;
    private static int displayAdRetriesLeft = 0;
    private static int bannerPos = 0;
    private static int bannerX = 0;
    private static int bannerY = 0;
	// A received banner ad, waiting to be shown:
    private static View bannerView = null;
    // A view, created on such ad, to be shown on screen:
    private static LinearLayout bannerLayout = null;
	
	// -----------------------------------------------------------------------------
	public static synchronized void closeTapjoyInterface()
	{
	}

	// -----------------------------------------------------------------------------
	public static synchronized boolean consumeTapjoyPoints(int amountToSpend)
	{
		return tryToSpendPoints(amountToSpend);
	}

	public static synchronized int convertPointsToGameCurrency(int tapPoints)
	{
		// Points are multiplied by the rate. For example, 25 points at rate 1 give 25.
		return tapPoints * POINTS_EXCHANGE_RATE;
	}

	public static synchronized void debugGivePoints(int points)
	{
		remainingPointTotal += points;
	}

	public static synchronized void destroy()
	{
	}

	// -----------------------------------------------------------------------------
	public static synchronized int getExchangeRate()
	{
		return POINTS_EXCHANGE_RATE;
	}

	public static synchronized TapjoyFeaturedAppObject getFeaturedApp()
	{
		TapjoyFeaturedAppObject appInfo = null;
		
		if (featuredAppInfo != null)
		{
			TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
			if (tapjoy != null)
			{ // check not null, just in case
				if (showFeaturedAppView)
				{
					showFeaturedAppView = false;
					tapjoy.showFeaturedAppFullScreenAd();
				}
			}
			appInfo = featuredAppInfo;
		}
		
		return appInfo;
	}

	public static synchronized boolean getFeaturedAppQueryState()
	{
		return featuredAppQueryInProgress;
	}

	// -----------------------------------------------------------------------------
	public static synchronized int getLastTapjoyPointTotal()
	{
		tryToUpdatePoints();
		return lastTapjoyPointTotal;
	}

	public static synchronized int getPreviousConsumedThisSession()
	{
		return previousConsumedThisSession;
	}

	/**
	 * Retrieves the locally tracked currency total and triggers an
	 * asynchronous refresh from the server, so the returned value may lag
	 * behind the actual balance.
	 * 
	 * @return number of currency points that the user is theoretically able to
	 *         spend.
	 */
	public static synchronized int getRemainingTapjoyPoints()
	{
		tryToUpdatePoints();
		return remainingPointTotal;
	}

	// -----------------------------------------------------------------------------
	public static synchronized void hideAd()
	{
		isBannerRequested = false;			// no more banners wanted
		if (isBannerBeingShown)
		{
			isBannerBeingShown = false;		// hide
			bannerView = null;

			// Tell the UI thread to hide the banner:
			usedActivity.getHandler().post
			(
				new Runnable()
				{
					public final void run()
					{
						TryToHideBanner();
					}
				}
			);
		}
	}

	// -----------------------------------------------------------------------------
	public static synchronized void initialize(Context context, String appID, String secretKey)
	{
		// The context must be a GluPlatformActivity, or the cast throws. Its handler and window
		// are used for all banner work.
		usedActivity = (GluPlatformActivity)context;
		
		TapjoyConnect.requestTapjoyConnect(context, appID, secretKey);
	}

	public static synchronized boolean interfaceIsOpen()
	{
		return false;
	}

	/**
	 * The transaction flag is read and changed only under soTransactionActive, as well as under
	 * the method's own lock.
	 */
	private static synchronized boolean isTransaction()
	{
		synchronized (soTransactionActive)
		{
			return isTransactionActive;
		}
	}

	// -----------------------------------------------------------------------------
	public static synchronized boolean isVisible()
	{
		return isBannerBeingShown;
	}

	// -----------------------------------------------------------------------------
	public static synchronized void onresume()
	{
		tryToUpdatePoints();
	}

	// -----------------------------------------------------------------------------
	public static synchronized void openTapjoyInterface()
	{
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		if (tapjoy != null) // check not null, just in case
		{
			tapjoy.showOffers();
		}
	}

	// -----------------------------------------------------------------------------
	public static synchronized void queryFeaturedApp()
	{
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		if (tapjoy != null) // check not null, just in case
		{
			tapjoy.getFeaturedApp(THIS);
			
			// The flag is set only when a query was actually sent. Either featured-app callback
			// clears it.
			featuredAppQueryInProgress = true;
		}
	}

	public static synchronized void resetFeaturedApp()
	{
		featuredAppInfo = null;
		featuredAppQueryInProgress = false;
	}

	// -----------------------------------------------------------------------------
	public static synchronized int sendSubscribeComplete(String eventName)
	{
		TapjoyLog.d(TAPJOY_INTERFACE, "sendSubscribeComplete, actionID: " + eventName);
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		// There is no null check here, unlike the other calls to the connection instance.
		tapjoy.actionComplete(eventName);

		return 1;
	}

	// -----------------------------------------------------------------------------
	// Request an ad banner at the given position. If a request is already
	// pending, only the position is updated.
	public static synchronized void showAd(int pos, int x, int y)
	{
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		if (tapjoy != null)
		{
        	// Store the requested position:
        	bannerPos = pos;
        	bannerX = x;
        	bannerY = y;
        	// Every showAd refreshes the position and retry budget, even when a request is already
        	// pending.
        	displayAdRetriesLeft = 1;
        	
			if (!isBannerRequested)
			{
				// No request pending: ask the server
				isBannerRequested = true;
				tapjoy.getDisplayAd(THIS);
	        	TapjoyLog.d(TAPJOY_INTERFACE, "showAd requested to display ad");
	        	// If no banner is being shown, restore the previous one on the UI thread:
	        	if (!isBannerBeingShown)
	        	{
					usedActivity.getHandler().post
					(
						new Runnable()
						{
							public final void run()
							{
								TryToRestoreShownBanner();
							}
						}
					);
	        	}
			}
		}
	}

	private static synchronized boolean startTransaction()
	{
		synchronized (soTransactionActive)
		{
			if (!isTransactionActive)
			{
				isTransactionActive = true;
				return true;
			}
			return false;
		}
	}

	private static synchronized void stopTransaction()
	{
		synchronized (soTransactionActive)
		{
			isTransactionActive = false;
		}
	}

	public synchronized static void tick(int dt)
	{
	}

	// -----------------------------------------------------------------------------
	// Check if possible, and if yes, request asynchronously.
	private static synchronized boolean tryToSpendPoints(int amountToSpend)
	{
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		// Spends need a connection instance, a positive amount and enough local balance. Zero,
		// negative or oversized amounts return false without touching any state.
		if (tapjoy != null && amountToSpend > 0 && remainingPointTotal >= amountToSpend)
		{
			if (startTransaction())
			{
				// Points are taken from the local balance as soon as the request starts, before
				// the server answers. A second spend therefore cannot count on the same points.
				remainingPointTotal -= amountToSpend;
				tapjoy.spendTapPoints(amountToSpend, THIS);
				previousConsumedThisSession = amountToSpend;
				
				// After a spend starts, the skip counter is cleared so the next refresh may query
				// the server as soon as this transaction ends.
				nUpdatePointsSkipped = -1;
				
				return true;
			}
			else
			{
				// Backoff for point refreshes. A spend refused because another request is in
				// flight sets how many refresh calls are skipped. If the counter had already run
				// down to 0, the skip amount doubles first, and it stops doubling once it reaches
				// 16384. For example, starting at 1 with the counter at -1, a refused spend sets
				// it to 1. Once that runs out, the next refused spend sets it to 2, then 4, and so
				// on.
				if (nUpdatePointsSkipped == 0 && SKIP_UPDATE_POINTS_TIMES < (1 << 14))
					nUpdatePointsSkipped = (SKIP_UPDATE_POINTS_TIMES *= 2);
				else
					nUpdatePointsSkipped = SKIP_UPDATE_POINTS_TIMES;
			}
		}
		return false;
	}

	// -----------------------------------------------------------------------------
	// Check if possible, and if yes, request asynchronously.
	private static synchronized void tryToUpdatePoints()
	{
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		if (tapjoy != null)
		{
			// While skips remain, a call only counts down, and only when no request is in flight.
			// At 0 or -1, a new server request starts if the transaction flag can be taken.
			if (nUpdatePointsSkipped > 0)
			{
				if (!isTransaction())
					--nUpdatePointsSkipped;
			}
			else if (startTransaction())
			{
				tapjoy.getTapPoints(THIS);
			}
		}
	}

	// Runs on the UI thread: show the banner.
	private final static synchronized void TryToShowBanner()
	{
		if (isBannerBeingShown && bannerView != null)
		{
			TapjoyLog.d(TAPJOY_INTERFACE, "Display banner");
			int bannerWidth = bannerView.getLayoutParams().width;
			int bannerHeight = bannerView.getLayoutParams().height;
			TapjoyLog.d(TAPJOY_INTERFACE, "Banner dimensions: " + bannerWidth + " x " + bannerHeight);
			
			WindowManager wm = (WindowManager)usedActivity.getSystemService(Context.WINDOW_SERVICE);
			int screenWidth = wm.getDefaultDisplay().getWidth();
			int screenHeight = wm.getDefaultDisplay().getHeight();
			TapjoyLog.d(TAPJOY_INTERFACE, "Screen dimensions: " + screenWidth + " x " + screenHeight);
			
			// Make sure the banner fits on screen:
			if (screenWidth < 1024)
			{
				// Use a fixed 480x75 banner on smaller screens:
				bannerWidth = 480;
				bannerHeight = 75;
			}
			// Scaling keeps the aspect ratio. For example, 480x75 on a 320-wide screen becomes
			// 320x50 (75*320/480). Integer division rounds down.
			if (bannerWidth > screenWidth) { bannerHeight = bannerHeight * screenWidth / bannerWidth; bannerWidth = screenWidth; }
			if (bannerHeight > screenHeight) { bannerWidth = bannerWidth * screenHeight / bannerHeight; bannerHeight = screenHeight; }
			bannerView.setLayoutParams(new ViewGroup.LayoutParams(bannerWidth, bannerHeight));

			// Create a layout that will contain the banner:
			LinearLayout bannerContainer = new LinearLayout(usedActivity);
			bannerContainer.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));

			// Precalculate the banner origin, 0-0 for top-left corner:
			TapjoyLog.d(TAPJOY_INTERFACE, "bannerPos: " + bannerPos);
			boolean anywhere = bannerPos == 0;
			// Bit 0x1 aligns vertically: top when 0x2 is clear, bottom when 0x2 is set. Bit 0x8
			// aligns horizontally: right when 0x4 is clear, left when 0x4 is set. Any of these, or
			// pos 0, first centres the banner, and the set axis is then overridden.
			boolean alignTop = (bannerPos & 0x0001) > 0 && (bannerPos & 0x0002) == 0;
			boolean alignBottom = (bannerPos & 0x0001) > 0 && (bannerPos & 0x0002) > 0;
			boolean alignRight = (bannerPos & 0x0008) > 0 && (bannerPos & 0x0004) == 0;
			boolean alignLeft = (bannerPos & 0x0008) > 0 && (bannerPos & 0x0004) > 0;
			// Only true when 0x10 is set and none of the low four bits are.
			boolean pinTopLeft = (bannerPos & 0x0010) > 0 && (bannerPos & 0x000F) == 0;
			int originX = bannerX;
			int originY = bannerY;						
			if (anywhere || alignTop || alignBottom || alignRight || alignLeft)
			{
				originX = (screenWidth - bannerWidth) / 2;
				originY = (screenHeight - bannerHeight) / 2;
			}
			if (alignTop && !alignBottom)
				originY = 0;
			if (alignBottom && !alignTop)
				originY = screenHeight - bannerHeight;
			if (alignRight && !alignLeft)
				originX = screenWidth - bannerWidth;
			if (alignLeft && !alignRight)
				originX = 0;

			// Position 0x10 alone pins the banner to the top-left corner
			int paddingX = 0;
			// This branch ignores the stored x and y, so the banner lands at the top-left corner.
			if (pinTopLeft)
			{
				originY = 0;
			}
			else
			{
				paddingX = originX;
			}
			bannerContainer.setPadding(paddingX, originY, 0, 0);	// banner will be located here

			bannerContainer.addView(bannerView);

			// Display the banner view:
			if (bannerLayout != null)
			{
				// The previous container is hidden and taken off the window before being replaced,
				// so that two banners never stay visible at once and old ones do not pile up.
				bannerLayout.setVisibility(View.GONE);
				if (bannerLayout.getParent() instanceof ViewGroup)
					((ViewGroup)bannerLayout.getParent()).removeView(bannerLayout);
				bannerLayout = null;
			}
			bannerLayout = bannerContainer;
			try
			{
				// A failure to attach is only logged. The container is still made visible and kept
				// as bannerLayout.
				usedActivity.getWindow().addContentView(bannerLayout, new ViewGroup.LayoutParams(screenWidth, screenHeight));
			}
			catch(Exception e)
			{
	        	TapjoyLog.d(TAPJOY_INTERFACE, "Cannot display banner, error: " + e.getMessage());
			}
			finally
			{
			}
			bannerLayout.setVisibility(View.VISIBLE);
			
        	TapjoyLog.d(TAPJOY_INTERFACE, "Banner has been shown");
		}
	}

	// Runs on the UI thread: restore the shown banner, only if we're not gone already.
	private final static synchronized void TryToRestoreShownBanner()
	{
		// Restoring needs a request still pending and an existing layout, and skips when a banner
		// is already flagged as shown.
		if (isBannerRequested && bannerLayout != null && !isBannerBeingShown)
		{
			bannerLayout.setVisibility(View.VISIBLE);
			isBannerBeingShown = true;
			TapjoyLog.d(TAPJOY_INTERFACE, "Banner has been shown (or rather, restored)");
		}
	}

	// Runs on the UI thread: hide the banner.
	private final static synchronized void TryToHideBanner()
	{
		// The layout is only made invisible and is kept, so TryToRestoreShownBanner can show it
		// again.
		if (bannerLayout != null)
		{
			bannerLayout.setVisibility(View.INVISIBLE);
        	TapjoyLog.d(TAPJOY_INTERFACE, "Banner has been hidden");
		}
	}

	///////////////////////////////// RESPONSE FUNCTIONS /////////////////////////////////

	// -----------------------------------------------------------------------------
	/**
	 * Callback: points were spent on the server.
	 */
	public synchronized void getSpendPointsResponse(String currencyName, int pointTotal)
	{
		TapjoyLog.d(TAPJOY_INTERFACE, "spendTapPoints succeeded, currencyName: " + currencyName + ", pointTotal: " + pointTotal);

		// The server total after a spend becomes the new baseline. Without it, a later refresh
		// would see the spent points as a rise and credit them back.
		lastTapjoyPointTotal = pointTotal;
		
		// Every server callback clears the transaction flag, on success or failure, so the next
		// spend or refresh can start.
		stopTransaction();
	}

	// -----------------------------------------------------------------------------
	/**
	 * Callback: spending points on the server failed.
	 */
	public synchronized void getSpendPointsResponseFailed(String error)
	{
		TapjoyLog.d(TAPJOY_INTERFACE, "spendTapPoints failed, error: " + error);

		// The points taken locally when the spend started go back to the local balance.
		remainingPointTotal += previousConsumedThisSession;
		stopTransaction();
	}

	// -----------------------------------------------------------------------------
	/**
	 * Callback with the current point total, requested by tryToUpdatePoints().
	 * Any increase over the last known total is added to the local balance.
	 */
	public synchronized void getUpdatePoints(String currencyName, int pointTotal)
	{
		TapjoyLog.d(TAPJOY_INTERFACE, "getTapPoints succeeded, currencyName: " + currencyName + ", pointTotal: " + pointTotal);

		// Only a rise in the server total is credited, because spends are already subtracted
		// locally. For example, last known 100 and server 130 adds 30 to the local balance. A
		// lower server total leaves the local balance unchanged.
		if (pointTotal > lastTapjoyPointTotal)
		{
			remainingPointTotal += (pointTotal - lastTapjoyPointTotal);
			
			lastTapjoyPointTotal = pointTotal;
		}
		
		stopTransaction();
	}

	// -----------------------------------------------------------------------------
	public synchronized void getUpdatePointsFailed(String error)
	{
		TapjoyLog.d(TAPJOY_INTERFACE, "getTapPoints failed, error: " + error);

		stopTransaction();
	}

	// -----------------------------------------------------------------------------
	// A banner is available, we can show it:
	@Override
	public synchronized void getDisplayAdResponse(View adView)
	{
		TapjoyLog.d(TAPJOY_INTERFACE, "getDisplayAd succeeded");
		// A response arriving after hideAd finds the request cleared and is dropped.
		if (isBannerRequested)
		{
			bannerView = adView;
			// Shown is set before posting. A hideAd call that runs before the UI thread clears it
			// and bannerView, and TryToShowBanner then does nothing.
			isBannerBeingShown = true;
			isBannerRequested = false;
			// Tell the UI thread to show this banner:
			usedActivity.getHandler().post
			(
				new Runnable()
				{
					public final void run()
					{
						TryToShowBanner();
					}
				}
			);
		}
	}

	// -----------------------------------------------------------------------------
	// Banner server response is bad:
	@Override
	public synchronized void getDisplayAdResponseFailed(String error)
	{
		TapjoyLog.d(TAPJOY_INTERFACE, "getDisplayAd failed, error: " + error);
		if (isBannerRequested)
		{
			// showAd resets this to 1, so each request gets one extra attempt after a failure.
			if (displayAdRetriesLeft > 0)
			{
            	TapjoyLog.d(TAPJOY_INTERFACE, "getDisplayAd will be retried up to " + displayAdRetriesLeft + " times.");
            	displayAdRetriesLeft--;

                TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(this);
			}
			else
			{
				// Game requested a banner - or re-requested one, but eventually failed. No more banners for now.
				isBannerRequested = false;
			}
		}
	}

	// -----------------------------------------------------------------------------
	@Override
	public synchronized void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredApp)
	{
		TapjoyLog.d(TAPJOY_INTERFACE, "getFeaturedAppResponse succeeded");
		featuredAppInfo = featuredApp;
		featuredAppQueryInProgress = false;
		// The next getFeaturedApp call uses this flag once, then clears it.
		showFeaturedAppView = true;
	}

	// -----------------------------------------------------------------------------
	@Override
	public synchronized void getFeaturedAppResponseFailed(String error)
	{
		TapjoyLog.d(TAPJOY_INTERFACE, "getFeaturedAppResponse failed, error " + error);
		featuredAppInfo = null;
		featuredAppQueryInProgress = false;
	}
}
