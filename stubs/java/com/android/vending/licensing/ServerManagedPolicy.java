// Stand-in for the Google Play licensing library: the policy that takes the licence server's
// answers. Every answer's extra data (name/value pairs, empty when the server sent none) goes to
// the listener set with setResponseDataListener.
package com.android.vending.licensing;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServerManagedPolicy
{
    public interface LicensingResponseDataListener
    {
        void onExtraDataKnown(Map<String, String> extra);
    }

    static final int LICENSED = 1;
    static final int NOT_LICENSED = 2;

    private static volatile LicensingResponseDataListener responseDataListener;

    private final Context context;
    private final AESObfuscator obfuscator;
    private int lastResponse = NOT_LICENSED;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
    {
        this.context = context;
        this.obfuscator = obfuscator;
    }

    public static void setResponseDataListener(LicensingResponseDataListener listener)
    {
        responseDataListener = listener;
    }

    /** Takes one server answer; returns whether it allows access. */
    synchronized boolean processServerResponse(int response, Map<String, String> extras)
    {
        // Unlike the library, nothing is saved and no validity or retry limits apply.
        lastResponse = response;
        LicensingResponseDataListener listener = responseDataListener;
        if (listener != null)
        {
            listener.onExtraDataKnown(Collections.unmodifiableMap(new HashMap<String, String>(extras)));
        }
        return lastResponse == LICENSED;
    }
}
