// Stand-in for the PlayHaven SDK's content unit: what a content request fetched for its placement,
// and the border colour and close button images it is shown with.
package com.playhaven.src.publishersdk.content;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONObject;

public class PHContent
{
    private final JSONObject data;

    int borderColor = Color.TRANSPARENT;
    Bitmap closeButtonUp = null;
    Bitmap closeButtonDown = null;

    PHContent(JSONObject data)
    {
        this.data = data;
    }

    @Override
    public String toString()
    {
        return "PHContent" + data;
    }
}
