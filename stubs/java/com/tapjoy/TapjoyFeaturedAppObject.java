// Stand-in for the Tapjoy SDK's featured app record: an app Tapjoy promotes, handed to
// TapjoyFeaturedAppNotifier.getFeaturedAppResponse. The game reads none of its details, so it
// carries none; the stand-in server has no app to feature, so one exists only when a test builds
// it.
package com.tapjoy;

public class TapjoyFeaturedAppObject
{
}
