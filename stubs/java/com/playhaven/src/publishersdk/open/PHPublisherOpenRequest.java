// Stand-in for the PlayHaven SDK's open request, sent when the game starts a session. send()
// answers the delegate on the main thread: requestSucceeded with the session (token and device
// details) once the keys are set, requestFailed otherwise.
package com.playhaven.src.publishersdk.open;

import com.playhaven.src.common.PHAPIRequest;

import org.json.JSONObject;

public class PHPublisherOpenRequest extends PHAPIRequest
{
    private final PHAPIRequestDelegate delegate;

    public PHPublisherOpenRequest(PHAPIRequestDelegate delegate)
    {
        this.delegate = delegate;
    }

    public void send()
    {
        final Exception error = checkKeys();
        final JSONObject response = (error == null) ? session() : null;
        answer(new Runnable()
        {
            public void run()
            {
                if (delegate == null)
                {
                    return;
                }
                if (error != null)
                {
                    delegate.requestFailed(PHPublisherOpenRequest.this, error);
                }
                else
                {
                    delegate.requestSucceeded(PHPublisherOpenRequest.this, response);
                }
            }
        });
    }
}
