// Stand-in for the OpenFeint SDK's settings: the game's name, key, secret and id handed to
// OpenFeintInternal.initializeWithoutLoggingIn.
package com.openfeint.api;

public class OpenFeintSettings
{
    private final String name;
    private final String key;
    private final String secret;
    private final String id;

    public OpenFeintSettings(String name, String key, String secret, String id)
    {
        this.name = name;
        this.key = key;
        this.secret = secret;
        this.id = id;
    }

    @Override
    public String toString()
    {
        // The secret is never printed.
        return "OpenFeintSettings[name=" + name + ", key=" + key + ", id=" + id
                + ", secret " + ((secret == null) ? "missing" : "set") + "]";
    }
}
