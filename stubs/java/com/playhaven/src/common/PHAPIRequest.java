// Stand-in for the PlayHaven SDK's base API request. There is no PlayHaven server here: a request
// is answered by this process, on the main thread as a network answer would be. A request fails
// when the publisher token and secret have not been set through PHConstants.setKeys.
package com.playhaven.src.common;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class PHAPIRequest
{
    /**
     * Hears whether a request succeeded, with the server's answer, or failed.
     */
    public interface PHAPIRequestDelegate
    {
        void requestSucceeded(PHAPIRequest request, JSONObject response);

        void requestFailed(PHAPIRequest request, Exception error);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected PHAPIRequest()
    {
    }

    /**
     * Runs an answer on the main thread, after the caller has returned.
     */
    protected final void answer(Runnable answer)
    {
        mainHandler.post(answer);
    }

    /**
     * Why the request cannot be made, or null when it can.
     */
    protected final Exception checkKeys()
    {
        if (!PHConstants.hasKeys())
        {
            return new IllegalStateException("PlayHaven token and secret are not set");
        }
        return null;
    }

    /**
     * The request's session as the server records it: the publisher token and the device details
     * found by PHConstants.findDeviceInfo, with the given extra fields.
     */
    protected final JSONObject session(String... extraNamesAndValues)
    {
        JSONObject session = new JSONObject();
        try
        {
            session.put("token", PHConstants.token());
            session.putOpt("device", PHConstants.device());
            session.putOpt("os", PHConstants.os());
            session.put("width", PHConstants.screenWidth());
            session.put("height", PHConstants.screenHeight());
            for (int i = 0; i + 1 < extraNamesAndValues.length; i += 2)
            {
                session.putOpt(extraNamesAndValues[i], extraNamesAndValues[i + 1]);
            }
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        return session;
    }
}
