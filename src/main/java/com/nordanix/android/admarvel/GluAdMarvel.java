/*
 * Wraps an AdMarvel banner view for one activity and drives it through a small state machine held
 * entirely in static fields shared by all instances. The constructor gathers targeting data, then
 * posts view creation to the UI thread and polls until createAdMarvelView reports it has finished.
 * After that, callers steer the banner with showAd, hideAd and a periodic tick. The SDK feeds
 * results back through onReceiveAd and onFailedToReceiveAd. Every path funnels into
 * updateBannerState, which sets the refresh delay, requests a new ad when the timer has run out,
 * and posts show or hide work to the UI thread.
 */
package com.nordanix.android.admarvel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.Utils;
import com.nordanix.platform.android.GluDebug;

import java.util.HashMap;

/**
 * Registered as the view's listener in createAdMarvelView, so the SDK's callbacks below arrive on
 * this object.
 */
public class GluAdMarvel implements AdMarvelView.AdMarvelViewListener
{
    private static final String                     TAG                                                    = "GluAdMarvel";

    static public final int                         MINIMUM_REASONABLE_WVGA_DIMENSION                      = 480;
    /**
     * createAdMarvelView treats a screen whose smaller side is at least this many pixels as tablet
     * size, and that selects the large banner ID.
     */
    static public final int                         MINIMUM_REASONABLE_DVGA_DIMENSION                      = 600;
    static public final int                         MINIMUM_REASONABLE_QXGA_DIMENSION                      = 1280;

    // Whether the view has been fully initialized, or not
    private static boolean                          isInitialized                                          = false;


    /**
     * Created on the UI thread by createAdMarvelView; the show, hide, prefetch and isVisible paths
     * dereference it, so they need creation to have succeeded.
     */
    private static AdMarvelView                     m_view                                                 = null;
    /**
     * Full-size container around m_view; its gravity and padding decide where the banner sits.
     */
    private static LinearLayout                     m_linearLayout                                         = null;
    private static Activity                         m_activity                                             = null;
    /**
     * Kept as decimal text, the form passed to requestNewAd in prefetchBanner.
     */
    private static String                           m_smallBannerID                                        = null;
    private static String                           m_largeBannerID                                        = null;
    /**
     * Chooses between the large and small banner ID on each request.
     */
    private static boolean                          m_isTabletSize                                         = false;
    /**
     * Set by showAd and cleared by hideAd; updateBannerState reads it to decide between showing
     * and hiding and whether a loaded ad starts the refresh cycle.
     */
    private static boolean                          m_showBanner                                           = false;
    /**
     * Holds one of the ADMARVEL_STATE_* values; tick only counts down while this is WAIT_REFRESH.
     */
    private static int                              m_bannerState                                          = GluAdMarvel.ADMARVEL_STATE_WAIT_REFRESH;
    /**
     * Milliseconds left before the next request; tick lowers it and a negative value means a
     * request is due.
     */
    private static int                              m_refreshTimer                                         = 15000;
    /**
     * Pixel offsets of the banner's top-left corner; when both this and m_bannerY are -1,
     * m_bannerPos picks a named position instead.
     */
    private static int                              m_bannerX                                              = 0;
    private static int                              m_bannerY                                              = 0;
    private static int                              m_bannerPos                                            = 0;

    // Banner states
    private final static int                        ADMARVEL_STATE_UNKNOWN                                 = 0;
    /**
     * LOADED is set by onReceiveAd, FAILED by onFailedToReceiveAd, WAIT_REFRESH while the timer
     * runs, and UNKNOWN while a request is outstanding.
     */
    private final static int                        ADMARVEL_STATE_LOADED                                  = 1;
    private final static int                        ADMARVEL_STATE_FAILED                                  = 2;
    private final static int                        ADMARVEL_STATE_WAIT_REFRESH                            = 3;

    // Refresh timer frequencies
    private final static int                        ADMARVEL_REFRESH_TIMER_FREQ                            = 15000;
    /**
     * Used when neither Wi-Fi nor WiMAX is connected or the connectivity query throws.
     */
    private final static int                        ADMARVEL_REFRESH_TIMER_RARE                            = 30000;

    // Amount of time to wait before retrying to fetch a new ad
    private final static int                        ADMARVEL_RETRY_TIMER                                   = 15000;

    /**
     * Sent with every ad request in prefetchBanner.
     */
    private final static String                     ADMARVEL_PARTNER_ID                                    = "YOUR_ADMARVEL_PARTNER_ID";

    /**
     * Values callers pass as pos to showAd; displayBanner maps each one to a layout gravity.
     */
    private final static int                        ADMARVEL_POSITION_TOPLEFT                              = 0;
    private final static int                        ADMARVEL_POSITION_TOP                                  = 1;
    private final static int                        ADMARVEL_POSITION_TOPRIGHT                             = 2;

    private final static int                        ADMARVEL_POSITION_MIDDLELEFT                           = 3;
    private final static int                        ADMARVEL_POSITION_MIDDLE                               = 4;
    private final static int                        ADMARVEL_POSITION_MIDDLERIGHT                          = 5;

    private final static int                        ADMARVEL_POSITION_BOTTOMLEFT                           = 6;
    private final static int                        ADMARVEL_POSITION_BOTTOM                               = 7;
    private final static int                        ADMARVEL_POSITION_BOTTOMRIGHT                          = 8;

    private final static int                        ADMARVEL_POSITION_FULLSCREEN                           = 9;

    /**
     * The four style colours are applied to the view once, in createAdMarvelView.
     */
    private final static int                        ADMARVEL_BACKGROUND_COLOR                              = Color.TRANSPARENT;
    private final static int                        ADMARVEL_TEXT_FONT_COLOR                               = Color.TRANSPARENT;
    private final static int                        ADMARVEL_TEXT_BACKGROUND_COLOR                         = 0x726D6D;
    private final static int                        ADMARVEL_TEXT_BORDER_COLOR                             = Color.TRANSPARENT;

    /**
     * Targeting parameters sent with every request; they hold IMEI_ID only when a device
     * identifier was found.
     */
    private static HashMap<String, String>          m_targetParams                                         = null;

    /**
     * Blocks the calling thread until the banner view has been built on the UI thread; interrupts
     * during the wait are caught and re-asserted rather than thrown.
     */
    public GluAdMarvel(Activity _activity, int smallBannerID, int largeBannerID)
        throws InterruptedException
    {
        GluDebug.DDD();

        // DEFAULT FINAL VALUES
        m_activity = _activity;
        m_smallBannerID = Integer.toString(smallBannerID);
        m_largeBannerID = Integer.toString(largeBannerID);
        m_showBanner = false;
        m_bannerState = ADMARVEL_STATE_WAIT_REFRESH;
        // A negative start means the first tick finds the state WAIT_REFRESH with the timer
        // already expired, which triggers the first request.
        m_refreshTimer = -100;

        // Replaces the shared static map, so targeting from an earlier instance is discarded.
        m_targetParams = new HashMap<String, String>();
        GluDebug.DDD();

        TelephonyManager telephonyMgr = (TelephonyManager)m_activity.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        if (null != telephonyMgr)
        {
            deviceId = telephonyMgr.getDeviceId();
        }

        // Fall back to the build serial when no device id is available
        if (deviceId == null)
        {
            GluDebug.DDD();
            deviceId = null;
            try
            {
                // Reads Build.SERIAL by reflection; any Throwable leaves deviceId null, so no
                // IMEI_ID entry is added.
                Class buildClass = Class.forName("android.os.Build");
                deviceId = (String)buildClass.getField("SERIAL").get(null);

            }
            catch (Throwable t)
            {
            }
        }

        if (deviceId != null)
        {
            GluDebug.DDD();
            // Stored lower-cased, so identifiers that differ only in letter case send the same
            // value.
            m_targetParams.put("IMEI_ID", deviceId.toLowerCase());
        }
        else
        {
            GluDebug.DDD();
        }

        // With offsets 0,0 displayBanner uses padding mode, which places the banner at the
        // top-left until showAd supplies real values.
        m_bannerX = 0;
        m_bannerY = 0;
        m_bannerPos = ADMARVEL_POSITION_TOPLEFT;

        // DEAL WITH THREADS
        // Create the view on the UI thread and wait until it is ready
        synchronized (this)
        {
            // Cleared before posting so the poll below waits for this construction's view rather
            // than an earlier one.
            isInitialized = false;
        }

        Runnable startup = new Runnable()
        {
            public final void run()
            {
                createAdMarvelView();
            }
        };
        m_activity.runOnUiThread(startup);

        boolean done = false;
        boolean interrupted = false;
        // Polls every 10 ms; createAdMarvelView sets the flag in both its success and exception
        // paths, so the loop ends once the posted runnable has run.
        while (!done)
        {
            try
            {
                synchronized (this)
                {
                    done = isInitialized;
                }

                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // An interrupt does not end the wait; it is only remembered.
                interrupted = true;
                GluDebug.DDD();
            }
        }

        // Restore the interrupt status once waiting is over
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }

    }

    /**
     * Does nothing unless m_showBanner is set; the layout work is posted to the UI thread and
     * reads the position fields when it runs there.
     */
    private void displayBanner()
    {
        if (m_showBanner)
        {
            Runnable run = new Runnable()
            {
                public final void run()
                {
                    // Example: showAd(7, -1, -1) gives bottom-centre gravity with no padding,
                    // while showAd(0, 20, 50) pins the banner 20 px from the left and 50 px from
                    // the top, ignoring pos.
                    if ((m_bannerX == -1) && (m_bannerY == -1))
                    {
                        // A pos outside 0 to 9 matches no case and leaves the gravity as it was.
                        switch (m_bannerPos)
                        {
                            case ADMARVEL_POSITION_TOPLEFT:
                                m_linearLayout.setGravity(Gravity.LEFT | Gravity.TOP);
                                break;
                            case ADMARVEL_POSITION_TOP:
                                m_linearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                                break;
                            case ADMARVEL_POSITION_TOPRIGHT:
                                m_linearLayout.setGravity(Gravity.RIGHT | Gravity.TOP);
                                break;
                            case ADMARVEL_POSITION_MIDDLELEFT:
                                m_linearLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                break;
                            case ADMARVEL_POSITION_MIDDLE:
                                m_linearLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                                break;
                            case ADMARVEL_POSITION_MIDDLERIGHT:
                                m_linearLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                break;
                            case ADMARVEL_POSITION_BOTTOMLEFT:
                                m_linearLayout.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                                break;
                            case ADMARVEL_POSITION_BOTTOM:
                                m_linearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                                break;
                            case ADMARVEL_POSITION_BOTTOMRIGHT:
                                m_linearLayout.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                                break;
                            case ADMARVEL_POSITION_FULLSCREEN:
                                m_linearLayout.setGravity(Gravity.FILL);
                                break;
                        }
                        // Clears any offset padding left over from an earlier showAd that used
                        // coordinates.
                        m_linearLayout.setPadding(0, 0, 0, 0);
                    }
                    else
                    {
                        m_linearLayout.setGravity(Gravity.LEFT | Gravity.TOP);
                        m_linearLayout.setPadding(m_bannerX, m_bannerY, 0, 0);
                    }
                    GluDebug.DDD();
                    // Both views start invisible, so both must be made visible.
                    m_view.setVisibility(View.VISIBLE);
                    m_linearLayout.setVisibility(View.VISIBLE);
                }
            };
            m_activity.runOnUiThread(run);
        }
    }

    /**
     * Always posts the hide to the UI thread, whatever the current state; hiding does not cancel a
     * pending request or the timer.
     */
    private void hideBanner()
    {
        GluDebug.DDD();

        Runnable run = new Runnable()
        {
            public final void run()
            {
                m_view.setVisibility(View.INVISIBLE);
                m_linearLayout.setVisibility(View.INVISIBLE);
            }
        };
        m_activity.runOnUiThread(run);
    }

    /**
     * The result arrives later through onReceiveAd or onFailedToReceiveAd.
     */
    private void prefetchBanner()
    {
        GluDebug.DDD();

        m_view.requestNewAd(m_targetParams, ADMARVEL_PARTNER_ID, (m_isTabletSize) ? m_largeBannerID : m_smallBannerID);
    }

    @SuppressWarnings("deprecation")
    private void updateBannerState()
    {
        GluDebug.DDD();

        // reset the state stuff to wait as it changes
        if ((m_bannerState == ADMARVEL_STATE_LOADED) && (m_showBanner == true))
        {
            m_bannerState = ADMARVEL_STATE_WAIT_REFRESH;

            // Any failure while querying the network is treated as no Wi-Fi
            try
            {
                // try to determine if we are on a real network (ie WiFi or WiMAX not EDGE) and update the refresh frequency as appropriate
                ConnectivityManager connectivity = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivity != null)
                {
                    NetworkInfo wifiNetwork = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // A connected Wi-Fi or WiMAX network gives the 15 s refresh; anything else
                    // falls to 30 s.
                    if ((wifiNetwork.isConnected() == true) || (connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected() == true))
                    {
                        GluDebug.DDD();
                        m_refreshTimer = ADMARVEL_REFRESH_TIMER_FREQ;
                    }
                    else
                    {
                        GluDebug.DDD();
                        m_refreshTimer = ADMARVEL_REFRESH_TIMER_RARE;
                    }
                }
                else
                {
                    GluDebug.DDD();
                    m_refreshTimer = ADMARVEL_REFRESH_TIMER_RARE;
                }
            }
            catch (Exception e)
            {
                GluDebug.DDD();
                m_refreshTimer = ADMARVEL_REFRESH_TIMER_RARE;
            }
        }

        // if failed try again in a reasonable period
        if (m_bannerState == ADMARVEL_STATE_FAILED)
        {
            // The FAILED state never persists past this call; it always becomes a timed retry.
            m_bannerState = ADMARVEL_STATE_WAIT_REFRESH;
            m_refreshTimer = ADMARVEL_RETRY_TIMER;
        }

        // wait for timer refresh time
        if ((m_bannerState == ADMARVEL_STATE_WAIT_REFRESH) && (m_refreshTimer < 0))
        {
            // UNKNOWN makes tick ignore the timer until a callback reports the outcome, so only
            // one request is outstanding at a time.
            prefetchBanner();
            m_bannerState = ADMARVEL_STATE_UNKNOWN;
        }

        // hide or show as appropriate
        if (m_showBanner == false)
        {
            // Visibility is re-applied on every call, even when nothing changed.
            hideBanner();
        }
        else
        {
            displayBanner();
        }
    }

    /**
     * Runs on the UI thread, posted by the constructor. It measures the usable area, decides
     * tablet size, builds the styled view inside a full-size layout and adds that layout to the
     * window.
     */
    public void createAdMarvelView()
    {
        GluDebug.DDD();

        try
        {
            WindowManager wm = (WindowManager)m_activity.getSystemService(Context.WINDOW_SERVICE);
            // Display size in pixels; this is the fallback when no view has focus.
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            GluDebug.DDD();

            // Prefer the size of the focused view when there is one, as it
            // reflects the usable display area. Without a focus view the
            // display size is used.
            View currentViewInFocus = m_activity.getCurrentFocus();
            if (null != currentViewInFocus)
            {
                int focusWidth = currentViewInFocus.getWidth();
                int focusHeight = currentViewInFocus.getHeight();

                GluDebug.DDD();

                // If the display is wider than tall, the focused view's longer side is stored as
                // width. Otherwise its shorter side is. For example, a 1024x600
                // landscape display with a 600x1000 focus view gives width 1000 and height
                // 600.
                if (width > height)
                {
                    // Landscape: the larger focus view side becomes the width
                    width = (focusWidth > focusHeight) ? focusWidth : focusHeight;
                    height = (focusWidth > focusHeight) ? focusHeight : focusWidth;
                }
                else
                {
                    // Portrait: the shorter side of the focused view becomes the width, so a
                    // 600x1024 display with a 1000x600 focus view gives width 600 and height 1000.
                    width = (focusWidth > focusHeight) ? focusHeight : focusWidth;
                    height = (focusWidth > focusHeight) ? focusWidth : focusHeight;
                }
            }

            final int REASONABLE_SMALL_SIDE_TABLET_SIZE = MINIMUM_REASONABLE_DVGA_DIMENSION;
            // Example: 1024x600 has a smaller side of 600, so it counts as tablet; 800x480 has
            // 480, so it does not.
            m_isTabletSize = (Math.min(width, height) >= REASONABLE_SMALL_SIDE_TABLET_SIZE);
            GluDebug.DDD();

            // Create the view for the advertisement
            m_view = new AdMarvelView(m_activity);
            GluDebug.DDD();

            // Banner styles
            m_view.setAdMarvelBackgroundColor(ADMARVEL_BACKGROUND_COLOR);
            m_view.setTextBackgroundColor(ADMARVEL_TEXT_BACKGROUND_COLOR);
            m_view.setTextBorderColor(ADMARVEL_TEXT_BORDER_COLOR);
            m_view.setTextFontColor(ADMARVEL_TEXT_FONT_COLOR);

            m_view.setListener(this);
            // Stays hidden until displayBanner runs, so nothing shows before showAd and a loaded
            // ad.
            m_view.setVisibility(View.INVISIBLE);

            // Center the banner view by default
            m_linearLayout = new LinearLayout(m_activity);
            // The layout spans the measured area, so its gravity positions the banner within that
            // whole area.
            m_linearLayout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            m_linearLayout.setVisibility(View.INVISIBLE);
            m_linearLayout.setGravity(Gravity.CENTER);
            m_linearLayout.setPadding(0, 0, 0, 0);
            m_linearLayout.addView(m_view);

            // Add the view to screen
            m_activity.getWindow().addContentView(m_linearLayout, new ViewGroup.LayoutParams(width, height));

            synchronized (this)
            {
                isInitialized = true;
            }
        }
        catch (Exception e)
        {
            // The flag is still set on failure so the constructor stops waiting; m_view and
            // m_linearLayout may then be null or not on screen.
            GluDebug.DDD();

            synchronized (this)
            {
                isInitialized = true;
            }
        }
    }

    /**
     * Only clears the show flag; a loaded ad stays LOADED and the refresh cycle pauses until
     * showAd.
     */
    public void hideAd()
    {
        m_showBanner = false;
        updateBannerState();
    }

    /**
     * isShown is true only while the view and all its ancestors are visible and attached to a
     * window.
     */
    public boolean isVisible()
    {
        return m_view.isShown();
    }

    /**
     * Clicks, closes, expands and request starts are only logged; they do not affect the state.
     */
    public void onClickAd(AdMarvelView bannerView, String clickUrl)
    {
        GluDebug.DDD();
    }

    public void onClose()
    {
        GluDebug.DDD();
    }

    public void onExpand()
    {
        GluDebug.DDD();
    }

    /**
     * The error code and reason are ignored; updateBannerState turns FAILED into a 15 s retry
     * wait.
     */
    public void onFailedToReceiveAd(AdMarvelView bannerView, int errorCode, Utils.ErrorReason errorReason)
    {
        GluDebug.DDD();

        m_bannerState = ADMARVEL_STATE_FAILED;
        updateBannerState();
    }

    /**
     * If the banner is meant to be shown, updateBannerState at once starts the refresh wait and
     * displays it; otherwise the state stays LOADED.
     */
    public void onReceiveAd(AdMarvelView bannerView)
    {
        GluDebug.DDD();

        m_bannerState = ADMARVEL_STATE_LOADED;
        updateBannerState();
    }

    public void onRequestAd(AdMarvelView bannerView)
    {
        GluDebug.DDD();
    }

    /**
     * pos is one of the ADMARVEL_POSITION_* values; x and y are pixel offsets, or both -1 to use
     * pos.
     */
    public void showAd(int pos, int x, int y)
    {
        GluDebug.DDD();
        m_bannerX = x;
        m_bannerY = y;
        m_bannerPos = pos;
        m_showBanner = true;
        updateBannerState();
    }

    /**
     * timeLapse must be in milliseconds like the timers; counting happens only in WAIT_REFRESH, so
     * the timer is frozen while a request is outstanding or an ad is loaded and hidden.
     */
    public void tick(int timeLapse)
    {
        if (m_bannerState == ADMARVEL_STATE_WAIT_REFRESH)
        {
            // wait for timer to time out
            if (m_refreshTimer >= 0)
            {
                // Decrements only while the value is non-negative, so the timer stops just below
                // zero instead of running down further.
                m_refreshTimer -= timeLapse;
            }
            if (m_refreshTimer < 0)
            {
                updateBannerState();
            }
        }
    }

}
