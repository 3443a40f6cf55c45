// Stand-in for the Google Play licensing library: the licence check. The stand-in's licence
// server always refuses: on a background thread, as a network answer would arrive, the server
// answers "not licensed" with no extra data, the policy takes it and the callback's dontAllow runs.
package com.android.vending.licensing;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

public class LicenseChecker
{
    private final Context context;
    private final ServerManagedPolicy policy;
    private final String publicKey;

    /**
     * Unlike the Play library, an invalid public key is not rejected here.
     */
    public LicenseChecker(Context context, ServerManagedPolicy policy, String publicKey)
    {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    public void checkAccess(final LicenseCheckerCallback callback)
    {
        final String packageName = context.getPackageName();
        new Thread("LicenseChecker " + packageName)
        {
            @Override
            public void run()
            {
                Map<String, String> extras = Collections.emptyMap();
                if (policy.processServerResponse(askServer(packageName), extras))
                {
                    callback.allow();
                }
                else
                {
                    callback.dontAllow();
                }
            }
        }.start();
    }

    /** The stand-in licence server: it knows no licensed buyers. */
    private static int askServer(String packageName)
    {
        return ServerManagedPolicy.NOT_LICENSED;
    }
}
