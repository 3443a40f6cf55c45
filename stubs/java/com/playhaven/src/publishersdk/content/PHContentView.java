// Stand-in for the PlayHaven SDK's content view: only the types the game uses from it, the view's
// delegate and the close button's states. PHPublisherContentRequest shows content units itself
// here, so no content view is ever built.
package com.playhaven.src.publishersdk.content;

import org.json.JSONObject;

public class PHContentView
{
    /**
     * States of the close button, each of which may have its own image.
     */
    public enum PHButtonState
    {
        Up,
        Down
    }

    /**
     * Hears what happens to a content view.
     */
    public interface PHContentViewDelegate
    {
        void didLoad(PHContentView view);

        void didShow(PHContentView view);

        void didDismiss(PHContentView view, PHPublisherContentRequest.PHDismissType type);

        void didSendSubrequest(JSONObject response, String subrequest, PHContentView view);

        void didMakePurchase(PHContentView view, PHPurchase purchase);

        void didUnlockReward(PHContentView view, PHReward reward);

        void didFail(PHContentView view, String error);
    }

    private PHContentView()
    {
    }
}
