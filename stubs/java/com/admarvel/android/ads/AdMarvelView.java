// Stand-in for the AdMarvel SDK's banner view. There is no AdMarvel ad server here: requestNewAd
// answers the listener on the main thread, after the caller has returned, first with onRequestAd,
// then with onReceiveAd once the view shows a plain 320x50 dp text banner in the text colours set
// on it. The request fails instead (onFailedToReceiveAd) when the device has no network
// connection (NO_NETWORK) or the partner or site id is missing (INVALID_REQUEST).
package com.admarvel.android.ads;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

public class AdMarvelView extends LinearLayout
{
    /**
     * Hears about ad requests and what the user does with the ad.
     */
    public interface AdMarvelViewListener
    {
        void onClickAd(AdMarvelView adMarvelView, String clickUrl);

        void onClose();

        void onExpand();

        void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, Utils.ErrorReason errorReason);

        void onReceiveAd(AdMarvelView adMarvelView);

        void onRequestAd(AdMarvelView adMarvelView);
    }

    private static final int BANNER_WIDTH_DP = 320;
    private static final int BANNER_HEIGHT_DP = 50;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AdMarvelViewListener listener = null;
    private int textBackgroundColor = 0;
    private int textBorderColor = 0;
    private int textFontColor = 0;
    private TextView banner = null;

    public AdMarvelView(Context context)
    {
        super(context);
    }

    public void setAdMarvelBackgroundColor(int color)
    {
        setBackgroundColor(color);
    }

    public void setTextBackgroundColor(int color)
    {
        textBackgroundColor = color;
    }

    public void setTextBorderColor(int color)
    {
        textBorderColor = color;
    }

    public void setTextFontColor(int color)
    {
        textFontColor = color;
    }

    public void setListener(AdMarvelViewListener listener)
    {
        this.listener = listener;
    }

    /**
     * Asks for a new ad for the partner's site. May be called from any thread; the answer comes on
     * the main thread. With no ad server, the targeting parameters have nothing to select.
     */
    public void requestNewAd(Map<String, String> targetParams, String partnerId, String siteId)
    {
        final boolean validRequest = partnerId != null && partnerId.length() > 0 && siteId != null && siteId.length() > 0;
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (listener != null)
                {
                    listener.onRequestAd(AdMarvelView.this);
                }
                Utils.ErrorReason failure = null;
                if (!validRequest)
                {
                    failure = Utils.ErrorReason.INVALID_REQUEST;
                }
                else if (!networkConnected())
                {
                    failure = Utils.ErrorReason.NO_NETWORK;
                }
                if (failure != null)
                {
                    if (listener != null)
                    {
                        listener.onFailedToReceiveAd(AdMarvelView.this, failure.code(), failure);
                    }
                    return;
                }
                showBanner();
                if (listener != null)
                {
                    listener.onReceiveAd(AdMarvelView.this);
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    private boolean networkConnected()
    {
        ConnectivityManager connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null)
        {
            return false;
        }
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Replaces the shown banner with a new one in the current text colours.
     */
    private void showBanner()
    {
        float density = getResources().getDisplayMetrics().density;
        if (banner != null)
        {
            removeView(banner);
        }
        banner = new TextView(getContext());
        banner.setTextColor(textFontColor);
        GradientDrawable background = new GradientDrawable();
        background.setColor(textBackgroundColor);
        background.setStroke(Math.max(1, Math.round(density)), textBorderColor);
        banner.setBackground(background);
        addView(banner, new LinearLayout.LayoutParams(Math.round(BANNER_WIDTH_DP * density), Math.round(BANNER_HEIGHT_DP * density)));
    }
}
