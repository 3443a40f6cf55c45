// Stand-in for the Tapjoy SDK's featured app notifier: hears the answer to
// TapjoyConnect.getFeaturedApp.
package com.tapjoy;

public interface TapjoyFeaturedAppNotifier
{
    void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredApp);

    void getFeaturedAppResponseFailed(String error);
}
