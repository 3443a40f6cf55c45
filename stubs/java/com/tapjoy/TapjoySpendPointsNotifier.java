// Stand-in for the Tapjoy SDK's spend notifier: hears the answer to TapjoyConnect.spendTapPoints.
package com.tapjoy;

public interface TapjoySpendPointsNotifier
{
    void getSpendPointsResponse(String currencyName, int pointTotal);

    void getSpendPointsResponseFailed(String error);
}
