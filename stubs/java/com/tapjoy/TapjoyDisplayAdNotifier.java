// Stand-in for the Tapjoy SDK's banner ad notifier: hears the answer to TapjoyConnect.getDisplayAd.
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier
{
    void getDisplayAdResponse(View view);

    void getDisplayAdResponseFailed(String error);
}
