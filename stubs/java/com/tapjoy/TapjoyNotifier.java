// Stand-in for the Tapjoy SDK's point balance notifier: hears the answer to
// TapjoyConnect.getTapPoints.
package com.tapjoy;

public interface TapjoyNotifier
{
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
