// Stand-in for the game maker's wallet service client (GWallet): subscriptions handed to it are
// kept in memory, in order, instead of being sent to the wallet server.
package com.nordanix.platform.gwallet;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GWallet
{
    private static final GWallet INSTANCE = new GWallet();

    private final List<Map.Entry<Object, String>> subscriptions = new ArrayList<Map.Entry<Object, String>>();

    private GWallet()
    {
    }

    public static GWallet getInstance()
    {
        return INSTANCE;
    }

    /** The only caller passes null for the first argument, so its type is left open. */
    public synchronized void doSubscribe(Object account, String receipt)
    {
        subscriptions.add(new AbstractMap.SimpleImmutableEntry<Object, String>(account, receipt));
    }
}
