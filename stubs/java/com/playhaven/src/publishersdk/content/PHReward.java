// Stand-in for the PlayHaven SDK's reward: the name and quantity of something a content unit gives
// the player. Content units here give none; a reward exists only when a test builds one.
package com.playhaven.src.publishersdk.content;

public class PHReward
{
    public String name;

    /**
     * The quantity as the server sends it, as text.
     */
    public String quantity;
}
