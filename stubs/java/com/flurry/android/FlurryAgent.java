// Stand-in for the Flurry analytics library: logged events are kept in memory, in the order they
// were logged, instead of being sent to the analytics server.
package com.flurry.android;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent
{
    private static final List<Map.Entry<String, Map<String, String>>> events = new ArrayList<Map.Entry<String, Map<String, String>>>();

    private FlurryAgent()
    {
    }

    public static void logEvent(String eventId, Map<String, String> parameters)
    {
        Map<String, String> copy = parameters == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(parameters));
        synchronized (events)
        {
            events.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, String>>(eventId, copy));
        }
    }
}
