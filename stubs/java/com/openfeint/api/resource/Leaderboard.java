// Stand-in for the OpenFeint SDK's leaderboard resource: a leaderboard named by its id, whose
// submitted scores are kept in memory for this process instead of on the OpenFeint server.
package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboard
{
    /**
     * One submitted score.
     */
    private static final class Entry
    {
        final String user;
        final long score;
        final String displayText;

        Entry(String user, long score, String displayText)
        {
            this.user = user;
            this.score = score;
            this.displayText = displayText;
        }
    }

    /**
     * Leaderboard id to its scores, in the order they were submitted.
     */
    private static final Map<String, List<Entry>> stored = new HashMap<String, List<Entry>>();

    private final String resourceID;

    public Leaderboard(String resourceID)
    {
        this.resourceID = resourceID;
    }

    /**
     * Stores a score on this leaderboard. Called by Score when it is submitted.
     */
    void record(String user, long score, String displayText)
    {
        synchronized (stored)
        {
            List<Entry> entries = stored.get(resourceID);
            if (entries == null)
            {
                entries = new ArrayList<Entry>();
                stored.put(resourceID, entries);
            }
            entries.add(new Entry(user, score, displayText));
        }
    }

    /**
     * The leaderboard's id and its stored scores, in submission order.
     */
    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder("Leaderboard " + resourceID + ":");
        synchronized (stored)
        {
            List<Entry> entries = stored.get(resourceID);
            if (entries == null || entries.isEmpty())
            {
                text.append(" no scores");
            }
            else
            {
                for (Entry entry : entries)
                {
                    text.append(" [").append(entry.user).append(' ').append(entry.score);
                    if (entry.displayText != null)
                    {
                        text.append(" \"").append(entry.displayText).append('"');
                    }
                    text.append(']');
                }
            }
        }
        return text.toString();
    }
}
