// Stand-in for the AdMarvel SDK's utilities: only the reasons an ad request can fail, which
// AdMarvelView hands to its listener's onFailedToReceiveAd along with the reason's error code.
package com.admarvel.android.ads;

public final class Utils
{
    /**
     * Why no ad was received.
     */
    public enum ErrorReason
    {
        /**
         * The partner id or the site id was missing.
         */
        INVALID_REQUEST(201),

        /**
         * The device has no network connection.
         */
        NO_NETWORK(202);

        private final int code;

        ErrorReason(int code)
        {
            this.code = code;
        }

        int code()
        {
            return code;
        }
    }

    private Utils()
    {
    }
}
