// Stand-in for the Google Play licensing library: the callback a licence check answers through.
package com.android.vending.licensing;

public interface LicenseCheckerCallback
{
    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);

    /**
     * Errors in how the application asked. The stand-in's server always answers, so it never
     * reports one and no codes are needed.
     */
    enum ApplicationErrorCode
    {
    }
}
