// Stand-in for the PlayHaven SDK's content request: asks for the content unit of a placement and
// shows it. There is no PlayHaven server here. send() answers on the main thread, one step per
// turn of the main looper, as a unit that is fetched, shown and then closes by itself:
// willGetContent, requestSucceeded (with the content's data), the customize delegate's border
// colour and close button images, willDisplayContent, didDisplayContent, then didDismissContent
// with ContentUnitTriggered. Without keys (PHConstants.setKeys) the request fails: requestFailed,
// then the failure delegate's didFail. If the activity is finishing when the unit would be shown,
// the failure delegate's contentDidFail is called instead. No rewards are given.
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.graphics.Bitmap;

import com.playhaven.src.common.PHAPIRequest;

public class PHPublisherContentRequest extends PHAPIRequest
{
    /**
     * Why a content unit was dismissed.
     */
    public enum PHDismissType
    {
        /**
         * The content unit closed itself.
         */
        ContentUnitTriggered
    }

    /**
     * Hears the content unit being fetched, shown and dismissed.
     */
    public interface PHPublisherContentRequestDelegate extends PHAPIRequest.PHAPIRequestDelegate
    {
        void willGetContent(PHPublisherContentRequest request);

        void willDisplayContent(PHPublisherContentRequest request, PHContent content);

        void didDisplayContent(PHPublisherContentRequest request, PHContent content);

        void didDismissContent(PHPublisherContentRequest request, PHDismissType type);
    }

    /**
     * Hears rewards the content unit gives.
     */
    public interface PHRewardDelegate
    {
        void unlockedReward(PHPublisherContentRequest request, PHReward reward);
    }

    /**
     * Chooses how the content unit looks.
     */
    public interface PHCustomizeDelegate
    {
        int borderColor(PHPublisherContentRequest request, PHContent content);

        Bitmap closeButton(PHPublisherContentRequest request, PHContentView.PHButtonState state);
    }

    /**
     * Hears a failure to fetch or to show the content unit.
     */
    public interface PHFailureDelegate
    {
        void didFail(PHPublisherContentRequest request, String error);

        void contentDidFail(PHPublisherContentRequest request, Exception error);
    }

    public String placement;

    private final PHPublisherContentRequestDelegate delegate;
    private final Activity activity;

    public PHPublisherContentRequest(PHPublisherContentRequestDelegate delegate, Activity activity)
    {
        this(delegate, activity, null);
    }

    public PHPublisherContentRequest(PHPublisherContentRequestDelegate delegate, Activity activity, String placement)
    {
        this.delegate = delegate;
        this.activity = activity;
        this.placement = placement;
    }

    public void send()
    {
        final Exception error = checkKeys();
        if (error != null)
        {
            answer(new Runnable()
            {
                public void run()
                {
                    fail(error);
                }
            });
            return;
        }
        answer(new Runnable()
        {
            public void run()
            {
                getContent();
            }
        });
    }

    private void fail(Exception error)
    {
        if (delegate != null)
        {
            delegate.requestFailed(this, error);
        }
        if (delegate instanceof PHFailureDelegate)
        {
            ((PHFailureDelegate) delegate).didFail(this, error.getMessage());
        }
    }

    private void getContent()
    {
        if (delegate != null)
        {
            delegate.willGetContent(this);
        }
        answer(new Runnable()
        {
            public void run()
            {
                PHContent content = new PHContent(session("placement", placement));
                if (delegate != null)
                {
                    delegate.requestSucceeded(PHPublisherContentRequest.this, session("placement", placement));
                }
                display(content);
            }
        });
    }

    private void display(final PHContent content)
    {
        if (activity == null || activity.isFinishing())
        {
            if (delegate instanceof PHFailureDelegate)
            {
                ((PHFailureDelegate) delegate).contentDidFail(this, new IllegalStateException("No activity to show the content in"));
            }
            return;
        }
        if (delegate instanceof PHCustomizeDelegate)
        {
            PHCustomizeDelegate customize = (PHCustomizeDelegate) delegate;
            content.borderColor = customize.borderColor(this, content);
            content.closeButtonUp = customize.closeButton(this, PHContentView.PHButtonState.Up);
            content.closeButtonDown = customize.closeButton(this, PHContentView.PHButtonState.Down);
        }
        if (delegate != null)
        {
            delegate.willDisplayContent(this, content);
        }
        answer(new Runnable()
        {
            public void run()
            {
                if (delegate != null)
                {
                    delegate.didDisplayContent(PHPublisherContentRequest.this, content);
                }
                answer(new Runnable()
                {
                    public void run()
                    {
                        if (delegate != null)
                        {
                            delegate.didDismissContent(PHPublisherContentRequest.this, PHDismissType.ContentUnitTriggered);
                        }
                    }
                });
            }
        });
    }
}
