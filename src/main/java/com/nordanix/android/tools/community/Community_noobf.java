/*
 * Exposes static entry points that forward achievement, leaderboard and community-event calls to
 * GluOpenFeint. Each entry point first calls initIfNeeded, so GluOpenFeint.instance exists before
 * communityEvent dereferences it. The destroy event drops that singleton without forwarding, and
 * the next call builds a new one.
 */
package com.nordanix.android.tools.community;

import android.app.Activity;

public class Community_noobf extends Activity 
{
	public static final int COMMUNITY_EVENT_SHOW_DASH = 1;
    public static final int COMMUNITY_EVENT_DISPLAY_ACHIEVEMENTS = 2;
    public static final int COMMUNITY_EVENT_DISPLAY_LEADERBOARDS = 3;
    public static final int COMMUNITY_EVENT_IS_SUPPORTED = 4;
    public static final int COMMUNITY_EVENT_GET_ACHIEVEMENT_USERNAME = 5;
    public static final int COMMUNITY_EVENT_GET_LEADERBOARD_USERNAME = 6;
    public static final int COMMUNITY_EVENT_INITIALIZE = 7;
    public static final int COMMUNITY_EVENT_DESTROY = 8;
    public static final int COMMUNITY_EVENT_IS_INIT = 9;
    public static final int COMMUNITY_EVENT_QUEUE_GAME_NAME = 10;
    public static final int COMMUNITY_EVENT_QUEUE_KEY = 11;
    public static final int COMMUNITY_EVENT_QUEUE_SECRET = 12;
    public static final int COMMUNITY_EVENT_QUEUE_ID = 13;
    public static final int COMMUNITY_EVENT_IS_USER_LOGGED_IN = 14;
    public static final int COMMUNITY_EVENT_SHOW_LEADERBOARDS = 15;
    
    
    
	/**
	 * Returned as-is for the destroy event; nothing in this class writes to it.
	 */
	public static char DUMMY_CA_RETURN[] = new char[1];
	
	
	
    /**
     * The GluOpenFeint constructor stores itself in instance, so the new object needs no
     * assignment here.
     */
    private static void initIfNeeded()
    {
    	if (GluOpenFeint.instance == null)
        	new GluOpenFeint();    
    }
    
    /**
     * GluOpenFeint's static m_initialized flag stays set, so a rebuilt instance skips the setup in
     * initialize.
     */
    private static void onNativeShutdown()
    {
    	GluOpenFeint.instance = null;
    }
    
	public static int achievementCharEvent(String achievementName, int unlocked, int currentValue, int goalValue)
	{
		initIfNeeded();
		return GluOpenFeint.achievementCharEvent(achievementName, unlocked, currentValue, goalValue);
	}
	
	public static int leaderboardEvent(int id, long lScore, float fScore)
	{
		initIfNeeded();
		return GluOpenFeint.leaderboardEvent(id, lScore, fScore);
	}
	
	public static int achievementEvent(int id, int unlocked, int currentValue, int goalValue)
	{
		initIfNeeded();
		return GluOpenFeint.achievementEvent(id, unlocked, currentValue, goalValue);
	}
	
	public static char[] communityEvent(int option, int param1, String param2)
	{
		initIfNeeded();
		    	
    	if (option == COMMUNITY_EVENT_DESTROY)
    	{
    		GluOpenFeint.instance = null;
    		return DUMMY_CA_RETURN;
    	}
    	// param1 is not forwarded. The result is the instance's reused one-element array holding
    	// the response code, or a new null-terminated array for username requests.
    	return GluOpenFeint.instance.communityEvent(option, param2);
	}
	
}
