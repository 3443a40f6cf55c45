package com.nordanix.android.tools.community;

import com.nordanix.platform.android.GluPlatformActivity;
import com.nordanix.platform.android.resdl.Debug;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;
import com.openfeint.internal.OpenFeintInternal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GluOpenFeint extends OpenFeintDelegate
{
	//current openfeint instance of this class
    public static GluOpenFeint instance = null;
   
    
	//keys that are required to initialize openfeint
	public String OF_GAME_NAME = null;
	public String OF_KEY = null;
	public String OF_SECRET = null;
	public String OF_ID = null;
    
    
	// Keep track of whether we've initialized the openfeint config or not. We can only do this once.
	private static boolean m_initialized = false;
	  	
	
	//cached achievements from openfeint 
	private static List<Achievement> achievements = null;
	
	//map of achievements for quick retrieval
	private static Map<String,Achievement> achievementsMap = new HashMap<String,Achievement>();

	//cached leaderboard from openfeint 
	public static List<Leaderboard> leaderboards = null;
	
	//reusable ca return
	public char DUMMY_CA_RETURN[] = new char[1];

	public GluOpenFeint()
	{
		instance = this;
	}

	/******************************************************************************
	 Helper funcitons
	 ******************************************************************************/
	private static char [] GluUtil_stringToNativeCharArray(final String str)
    {
		char[] charsTemp = str.toCharArray();
		char[] chars = new char[charsTemp.length + 1];
		for (int i = 0; i < charsTemp.length; ++i)
		{
			chars[i] = charsTemp[i];
		}
		chars[charsTemp.length] = '\u0000';
		return chars;
    }

		public static int achievementCharEvent(String achievementName, int unlocked, int currentValue, int goalValue)
		{
			Achievement achievement = null;
			
			if (achievementsMap.containsKey(achievementName))
				achievement = achievementsMap.get(achievementName);
			else
				Debug.log("openfeint, Error! Achievement doesn't exist");
			
			if(m_initialized && OpenFeintInternal.getInstance().isUserLoggedIn() && achievement != null)
			{
				Debug.log("openfeint, Achievement event: " + achievementName + " unlocked=" + unlocked + " currentValue=" + currentValue + " goalValue=" + goalValue);

				if(currentValue != 0)
				{
					float percentage = (goalValue == 0) ? (float)currentValue : ((float)currentValue / goalValue) * 100;

					if( !(percentage > 100.0f) && percentage > 0)
					{
						achievement.updateProgression(percentage);
						if(percentage == 100.0f)
						{
							unlocked = 1;
						}
					}
				}
				if(unlocked != 0)
				{
					achievement.unlock();
				}

				return 1;
			}
			return 0;
		}
 

 

	public static int achievementEvent(int id, int unlocked, int currentValue, int goalValue)
	{
		int retVal = 0;

		String achievementID = Integer.toString(id);
		if(m_initialized && OpenFeintInternal.getInstance().isUserLoggedIn())
		{
			Debug.log("openfeint, Achievement event: " + achievementID + " unlocked=" + unlocked + " currentValue=" + currentValue + " goalValue=" + goalValue);
			Achievement achievement = new Achievement(achievementID);

			if(currentValue != 0)
			{
				float percentage = (goalValue == 0) ? (float)currentValue : ((float)currentValue / goalValue) * 100;

				if( !(percentage > 100.0f) && percentage > 0)
				{
					achievement.updateProgression(percentage);
					if(percentage == 100.0f)
					{
						unlocked = 1;
					}
				}
			}
			if(unlocked != 0)
			{
				achievement.unlock();
			}

			retVal = 1;

		}
		return retVal;
	}

	public static int leaderboardEvent(int id, long lScore, float fScore)
	{
		String leaderboardID = Integer.toString(id);
		int retVal = 0;
		if(m_initialized && OpenFeintInternal.getInstance().isUserLoggedIn())
		{
			retVal = 1;
			Debug.log("Leaderboard event: " + leaderboardID + " lScore=" + lScore + " fScore=" + fScore);
			long score = (fScore != 0) ? (long)fScore : lScore;
			if(score != 0)
			{
				if (leaderboardID.equals("976636") || leaderboardID.equals("966966")) // These leaderboards show their scores as percentages.
					new Score(score, new Long(score).toString() + "%").submitTo(new Leaderboard(leaderboardID));
				else
					new Score(score).submitTo(new Leaderboard(leaderboardID));
			}
		}
		return retVal;
	}

	/******************************************************************************
	 Communication event handler
	 ******************************************************************************/

	public char [] communityEvent(int option, String param2)
	{
		//default response
		int response = 1;		
		
		if(option == Community_noobf.COMMUNITY_EVENT_INITIALIZE)
	      {
	    	  //initialize handles async requests....
	    	  GluPlatformActivity.instance.m_Terminator.sendEmptyMessage(2);
	    						  
	    	  response = 0;
	      } 
	      else if(option == Community_noobf.COMMUNITY_EVENT_QUEUE_GAME_NAME)
	      {
	    	  //just grab the of game name from here if we need to later....
	    	  OF_GAME_NAME = new String(param2);
	    	  response = 0;
	      } 
	      else if(option == Community_noobf.COMMUNITY_EVENT_QUEUE_KEY)
	      {
	    	  //just grab the of key from here if we need to later....
	    	  OF_KEY = new String(param2);
	    	  response = 0;
	      } 
	      else if(option == Community_noobf.COMMUNITY_EVENT_QUEUE_SECRET)
	      {
	    	  //just grab the of secret from here if we need to later....
	    	  OF_SECRET = new String(param2);
	    	  response = 0;
	      } 
	      else if(option == Community_noobf.COMMUNITY_EVENT_QUEUE_ID)
	      {
	    	  //just grab the of ID from here if we need to later....
	    	  OF_ID = new String(param2);
	    	  response = 0;
	      }
		//wait for initialization of OF for all other OF calls besides queueing up ids
		else if(GluOpenFeint.m_initialized)
		{

			switch (option) 
			{
			case Community_noobf.COMMUNITY_EVENT_SHOW_DASH:
				Dashboard.open();
				response = 0;
				break;
			case Community_noobf.COMMUNITY_EVENT_DISPLAY_ACHIEVEMENTS:
				Dashboard.openAchievements();
				response = 0;
				break;
				
			case Community_noobf.COMMUNITY_EVENT_SHOW_LEADERBOARDS:
				Dashboard.openLeaderboards();
				response = 0;
				break;
				
			case Community_noobf.COMMUNITY_EVENT_DISPLAY_LEADERBOARDS:
				// plaintag leaderboard.
				Dashboard.openLeaderboard(new String(param2));		
				response = 0;
				break;
			case Community_noobf.COMMUNITY_EVENT_IS_SUPPORTED:
			case Community_noobf.COMMUNITY_EVENT_IS_INIT:
				response = (GluOpenFeint.m_initialized) ? 1 : 0;
				break;
			case Community_noobf.COMMUNITY_EVENT_GET_ACHIEVEMENT_USERNAME:
			case Community_noobf.COMMUNITY_EVENT_GET_LEADERBOARD_USERNAME:
				if(OpenFeintInternal.getInstance().isUserLoggedIn())
				{
					return GluUtil_stringToNativeCharArray(OpenFeintInternal.getInstance().getCurrentUser().name);	
				}
				Debug.log("WARNING: Requested username when they're not logged in. Using default.");
				return GluUtil_stringToNativeCharArray("Player");
			case Community_noobf.COMMUNITY_EVENT_IS_USER_LOGGED_IN:
				if(GluOpenFeint.m_initialized && OpenFeintInternal.getInstance().isUserLoggedIn())
				{
					response = 1;
				}
				else
				{
					response = 0;
				}
			    break;
			default:
				response = 0;
			}
		}
		else
		{
			//shouldnt' get here..
			System.out.println("WARNING: Making a community call without initializing OF.");
			response = 0;
		}
		
		DUMMY_CA_RETURN[0] = (char) response;
		return DUMMY_CA_RETURN;
	}

	public void initialize()
    {
		if (!m_initialized) {
			if(OF_GAME_NAME==null||OF_KEY==null||OF_SECRET==null||OF_ID==null)
			{
				throw new RuntimeException("Insufficient info to initialize openfeint.");
			}
			
			OpenFeintSettings settings = new OpenFeintSettings(OF_GAME_NAME, OF_KEY, OF_SECRET, OF_ID);
			
			
			OpenFeintInternal.initializeWithoutLoggingIn(
					GluPlatformActivity.instance,
					settings, this);

			OpenFeintInternal of = OpenFeintInternal.getInstance();
			
			if (of != null) {
				of.login(false);
			}
			Achievement.list(new Achievement.ListCB()
            {
                public final void onSuccess(List<Achievement> theAchievements)
                {
                	Debug.log("openfeint, successfully got all achievements");
                	achievements = theAchievements;

                	for(Achievement achievement: achievements)
                	{
                		Debug.log("openfeint, mapping achievement" + achievement.title);
                		achievementsMap.put(achievement.title,achievement);
                	}
                }
            });
			
			m_initialized = true;
		}
    }
	
	
	 @Override
    public void onDashboardDisappear() {
        Debug.log("dashboard dismissed");
        
    }
	 
	 @Override
	 public void userLoggedIn() {
	 Debug.log("OF: User logged in...");

	 }
	 
	 @Override
	 public void userLoggedOut() {
		 Debug.log("OF: User logged out...");
	
	}
}
