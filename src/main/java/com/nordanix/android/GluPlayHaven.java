/*
 * Bridges native code and the PlayHaven publisher SDK in both directions. Native code calls
 * playHavenEvent with an event code, an int argument and a zero-terminated byte buffer; the buffer
 * becomes a String and the event is dispatched to the single registered instance that init
 * creates. The token event must come before the secret event, and both must come before open or
 * content requests so the SDK has its keys. SDK delegate callbacks go back out through
 * callbackEventI, which calls the native callbackEvent with a callback code, an int and a
 * zero-terminated string. m_pendingRequests counts unfinished content requests per placement so
 * that native code can poll whether a placement is still active.
 */
package com.nordanix.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.common.PHConstants;
import com.playhaven.src.publishersdk.content.PHContent;
import com.playhaven.src.publishersdk.content.PHContentView;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.content.PHPurchase;
import com.playhaven.src.publishersdk.content.PHReward;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;

import java.util.HashMap;

import org.json.JSONObject;

public class GluPlayHaven
{
   /**
    * Event codes that native code passes as the what argument of playHavenEvent.
    */
   public static final int PLAYHAVEN_EVENT_INIT_STEP_1_TOKEN = 1;
   public static final int PLAYHAVEN_EVENT_INIT_STEP_2_SECRET = 2;
   public static final int PLAYHAVEN_EVENT_DESTROY = 3;
   public static final int PLAYHAVEN_EVENT_START_PUBLISHER_OPEN_REQUEST = 4;
   public static final int PLAYHAVEN_EVENT_START_PUBLISHER_CONTENT_REQUEST = 5;
   public static final int PLAYHAVEN_EVENT_IS_PUBLISHER_CONTENT_REQUEST_ACTIVE = 6;
   public static final int PLAYHAVEN_EVENT_SHOW_NOTIFICATION_VIEW = 7;
   public static final int PLAYHAVEN_EVENT_HIDE_NOTIFICATION_VIEW = 8;

   private static final int HANDLER_START_PUBLISHER_CONTENT_REQUEST = 1;


   //callbacks from playhaven on content view
   private final class ContentRequest implements PHAPIRequest.PHAPIRequestDelegate, PHContentView.PHContentViewDelegate
   {
      /**
       * Of the callbacks in this class, only the subrequest, purchase and reward ones do anything,
       * and they only log.
       */
      public void requestSucceeded (PHAPIRequest request, JSONObject response)
      {
      }

      public void requestFailed (PHAPIRequest request, Exception error)
      {
      }

      public void didLoad (PHContentView content)
      {
      }

      public void didShow (PHContentView content)
      {
      }

      public void didDismiss (PHContentView content, PHPublisherContentRequest.PHDismissType type)
      {
      }

      public void didSendSubrequest (JSONObject response, String subrequest, PHContentView content)
      {
         log ("did send subrequest... " + response + "    " + subrequest);
      }

      public void didMakePurchase (PHContentView content, PHPurchase purchase)
      {
         log ("didMakePurchase");
      }

      public void didUnlockReward (PHContentView content, PHReward reward)
      {
         log ("didUnlockReward");
      }

      public void didFail (PHContentView content, String error)
      {
      }
   };


   /**
    * Passed as the delegate of every content request built in startPublisherContentRequest; it
    * forwards each lifecycle step to native code as a callback code, and its dismiss and failure
    * paths also lower the placement's pending count.
    */
   @SuppressWarnings("unchecked")
   public final class PublisherContentRequest implements PHPublisherContentRequest.PHPublisherContentRequestDelegate,
                                                         PHPublisherContentRequest.PHRewardDelegate,
                                                         PHPublisherContentRequest.PHCustomizeDelegate,
                                                         PHPublisherContentRequest.PHFailureDelegate
   {
      public final int borderColor (PHPublisherContentRequest request, PHContent content)
      {
         return Color.BLACK;
      }

      /**
       * No custom close-button bitmap is supplied for any button state.
       */
      public final Bitmap closeButton (PHPublisherContentRequest request, PHContentView.PHButtonState state)
      {
         return null;
      }

      public final void unlockedReward (PHPublisherContentRequest request, PHReward reward)
      {
         log ("Unlocked reward. Warning: This may not be implemented in native: " + reward.name);
         // Quantity falls back to 1 when reward.quantity does not parse: "5" gives 5, while "abc"
         // or null makes parseInt throw and leaves 1.
         int quantity = 1;
         try
         {
            quantity = Integer.parseInt (reward.quantity);
         }
         catch (Exception e)
         {
         }
         // The reward name goes to native code as zero-terminated bytes; a null name sends null
         // data.
         callbackEventI (PLAYHAVEN_CALLBACK_ON_REWARD_RECEIVED, quantity,
                         ((reward.name == null) ? null : stringToNativeByteArray (reward.name)));
      }

      public final void requestSucceeded (PHAPIRequest request, JSONObject response)
      {
         log ("Request succeeded. This even used?");
      }

      public final void requestFailed (PHAPIRequest request, Exception error)
      {
         log ("Request failed. This even used?");
      }

      public final void didDismissContent (PHPublisherContentRequest request, PHPublisherContentRequest.PHDismissType type)
      {
         log ("Did dismiss content...");
         // The pending count is lowered before native code is told, so a check made in reaction to
         // this callback no longer counts this request.
         onContentRequestFinished (request.placement);
         callbackEventI (PLAYHAVEN_CALLBACK_CONTENT_DISMISSED, 0, null);
      }

      public final void contentDidFail (PHPublisherContentRequest request, Exception error)
      {
         log ("Content did fail...");
         onContentRequestFinished (request.placement);
         // Failures report the exception's toString text, or null data when no exception was
         // given.
         callbackEventI (PLAYHAVEN_CALLBACK_CONTENT_DISPLAY_ERROR, 0, ((error == null) ? null : stringToNativeByteArray (error.toString ())));
      }

      public final void willGetContent (PHPublisherContentRequest request)
      {
         log ("Will get content...");
         callbackEventI (PLAYHAVEN_CALLBACK_WILL_GET_CONTENT, 0, null);
      }

      public final void willDisplayContent(PHPublisherContentRequest request, PHContent content)
      {
         log ("Will display content...");
         callbackEventI (PLAYHAVEN_CALLBACK_WILL_DISPLAY_CONTENT, 0, null);
      }

      public final void didDisplayContent (PHPublisherContentRequest request, PHContent content)
      {
         log ("Did display content...");
         callbackEventI (PLAYHAVEN_CALLBACK_CONTENT_DISPLAYED, 0, null);
      }

      public final void didFail(PHPublisherContentRequest request, String error)
      {
         log ("Did fail...");
         onContentRequestFinished (request.placement);
         callbackEventI (PLAYHAVEN_CALLBACK_CONTENT_DISPLAY_ERROR, 0, ((error == null) ? null : stringToNativeByteArray (error)));
      }
   };

   /**
    * Callback codes passed as the what argument of the native callbackEvent.
    */
   private static int PLAYHAVEN_CALLBACK_OPEN_SUCCEEDED               = 1;
   private static int PLAYHAVEN_CALLBACK_OPEN_FAILED                  = 2;
   private static int PLAYHAVEN_CALLBACK_CONTENT_REQUEST_SUCCEEDED    = 3;
   private static int PLAYHAVEN_CALLBACK_CONTENT_REQUEST_FAILED       = 4;
   private static int PLAYHAVEN_CALLBACK_WILL_GET_CONTENT             = 5;
   private static int PLAYHAVEN_CALLBACK_WILL_DISPLAY_CONTENT         = 6;
   private static int PLAYHAVEN_CALLBACK_CONTENT_DISPLAYED            = 7;
   private static int PLAYHAVEN_CALLBACK_CONTENT_DISMISSED            = 8;
   private static int PLAYHAVEN_CALLBACK_CONTENT_DISPLAY_ERROR        = 9;
   private static int PLAYHAVEN_CALLBACK_ON_REWARD_RECEIVED           = 10;

   private final class PublisherOpenRequest implements PHAPIRequest.PHAPIRequestDelegate
   {
      public final void requestSucceeded (PHAPIRequest request, JSONObject response)
      {
         log ("Open request succeeded with: " + response);
         callbackEventI (PLAYHAVEN_CALLBACK_OPEN_SUCCEEDED, 0, null);
      }

      public final void requestFailed (PHAPIRequest request, Exception error)
      {
         log ("Open request failed.", error);
         // The error text is sent as a zero-terminated byte array.
         callbackEventI (PLAYHAVEN_CALLBACK_OPEN_FAILED, 0, stringToNativeByteArray (error.toString ()));
      }
   };

   /**
    * Set once in the static block; it gates every log call in this class.
    */
   public static final boolean DEBUG;

   /**
    * Most recently constructed object; playHavenEvent and setATLibrary act on it, and onDestroy
    * sets it to null, after which events are ignored.
    */
   protected static GluPlayHaven instance    = null;

   private Activity m_activity = null;
   private String m_token = null;
   private String m_secret = null;
   /**
    * Becomes true only once a library name was available, so loading is retried on later callbacks
    * until setATLibrary has run.
    */
   private boolean m_loadedATLibrary = false;
   private String m_atLibrary = null;
   /**
    * Placement to count of unfinished content requests; a null placement is stored under the null
    * key, which HashMap allows.
    */
   private HashMap<String, Integer> m_pendingRequests = new HashMap<String, Integer> ();

   /**
    * Holds the placement from the last show-notification event.
    */
   protected String m_activityNotificationParam = null;

   private PublisherOpenRequest m_publisherOpenRequest       = new PublisherOpenRequest ();
   private ContentRequest m_contentRequest                   = new ContentRequest ();
   private PublisherContentRequest m_publisherContentRequest = new PublisherContentRequest ();

   static
   {
      try
      {
         // A failed load is ignored here; the native callbackEvent then has to come from a library
         // loaded later in callbackEventI.
         System.loadLibrary ("gluph");
      }
      catch (Throwable t)
      {
      }

      // DEBUG is true if either class exposes a public static boolean field set to true; a missing
      // class or field counts as false.
      DEBUG = getBooleanField ("com.nordanix.android.Debug", "DEBUG") ||
              getBooleanField ("com.nordanix.platform.android.AppGlu", "DEBUG_LOG_TO_CONSOLE");
   }


   public static native void callbackEvent(int what, int arg, byte[] data);

   public static final byte[] stringToByteArray (String str)
   {
      return charArrayToByteArray (str.toCharArray (), false);
   }

   public static final byte[] stringToNativeByteArray (String str)
   {
      return charArrayToByteArray (str.toCharArray (), true);
   }

   public static final byte[] charArrayToByteArray (char [] chars)
   {
      return charArrayToByteArray (chars, false);
   }

   /**
    * Each char is narrowed to its low 8 bits; for example "ab" with trailingZero gives {97, 98,
    * 0}, length 3.
    */
   public static final byte[] charArrayToByteArray (char [] chars, boolean trailingZero)
   {
      byte [] bytes = new byte [chars.length + (trailingZero ? 1 : 0)];

      for (int i = 0; i < chars.length; i++)
      {
         bytes [i] = (byte)chars[i];
      }

      if (trailingZero)
      {
         bytes[chars.length] = 0;
      }

      return bytes;
   }

   public static final char [] stringToNativeCharArray(String str)
   {
      char [] strChars = str.toCharArray ();
      // One extra slot holds the terminating zero char.
      char [] chars = new char[strChars.length+1];

      for (int i = 0; i < strChars.length; i++)
      {
         chars [i] = strChars[i];
      }

      chars [strChars.length] = 0;

      return chars;
   }

   public static final char [] stringToTruncatedNativeCharArray (String str, int maxLength)
   {
      char [] strChars = str.toCharArray ();
      // Copies at most maxLength chars and then a zero: "hello" with maxLength 3 gives h, e, l, 0,
      // and "hi" with maxLength 3 gives h, i, 0.
      char [] chars = new char [Math.min (strChars.length, maxLength)+1];

      for (int i = 0; i < (chars.length-1); i++)
      {
         chars [i] = strChars [i];
      }

      chars [chars.length-1] = 0;

      return chars;
   }

   public static final boolean getBooleanField (String className, String fieldName)
   {
      boolean value = false;

      try
      {
         // Passing null to getBoolean reads a static field; any failure, such as an unknown class,
         // a missing field or a non-boolean type, leaves false.
         value = (Class.forName (className).getField (fieldName).getBoolean (null));
      }
      catch (Throwable t)
      {
         Log.d ("Oh?", "Nope: " + fieldName);
      }

      return value;
   }

   private static void log (String msg, Throwable t)
   {
      // A stack trace is printed only when a throwable was given.
      if (DEBUG)
      {
         Log.d ("GluGame/PlayHaven", msg);
         if (t != null)
         {
            t.printStackTrace ();
         }
      }
   }

   private static void log (String msg)
   {
      if (DEBUG)
      {
         log (msg, null);
      }
   }

   public GluPlayHaven (Activity activity)
   {
      m_activity = activity;
      // Registers the new object as the one static instance; an earlier instance is no longer
      // reachable through the static API.
      instance = this;
   }

   private void callbackEventI (int what, int arg, byte [] data)
   {
      //load this the first time we need and have it
      if (! m_loadedATLibrary)
      {
         // Without a name from setATLibrary nothing is loaded and the flag stays false.
         if (m_atLibrary != null)
         {
            try
            {
               System.loadLibrary (m_atLibrary);
            }
            catch (Throwable t)
            {
            }

            try
            {
               // "gamelib" is also loaded, and failures of either load are ignored.
               System.loadLibrary ("gamelib");
            }
            catch (Throwable t)
            {
            }

            m_loadedATLibrary = true;
         }
      }
      // Called on every callback, whether or not the loads above succeeded.
      callbackEvent (what, arg, data);
   }

   private void initToken (String token)
   {
      log ("Initting token: " + token);

      m_token = token;
   }

   private void initSecret (String secret)
   {
      log ("Initting secret.");

      m_secret = secret;

      // The secret event must follow the token event; the RuntimeException thrown here propagates
      // out of playHavenEvent to the native caller.
      if (m_token == null)
      {
         System.out.println ("PH ASSERTION FAILED: Secret before token.");
         throw new RuntimeException ();
      }

      if (m_secret == null)
      {
         System.out.println ("PH ASSERTION FAILED: Secret is null.");
         throw new RuntimeException ();
      }

      // The keys are stored in the SDK for all later open and content requests.
      PHConstants.setKeys (m_token, m_secret);
   }

   private void onDestroy ()
   {
      log ("Destroying.");
      // The pending request counts are left as they are.
      instance = null;
   }

   private void startPublisherOpenRequest ()
   {
      log ("Starting open request.");

      // Device info is gathered again before each request is built.
      PHConstants.findDeviceInfo (m_activity);

      PHPublisherOpenRequest publisherOpenRequest = new PHPublisherOpenRequest (m_publisherOpenRequest);
      publisherOpenRequest.send ();
   }

   /**
    * Called from the dismiss and failure callbacks. The placement's count goes down by one, and
    * its entry is removed with the last outstanding request.
    */
   private void onContentRequestFinished (String placement)
   {
      // For example, a count of 2 is removed and put back as 1, while a count of 1 is removed, so
      // isPublisherContentRequestActive then returns false.
      if (m_pendingRequests.containsKey (placement))
      {
         int requests = m_pendingRequests.remove (placement);
         if (requests > 1)
         {
            m_pendingRequests.put (placement, requests-1);
         }
      }
      else
      {
         log ("Odd, unaccounted for content request finished: " + placement);
      }
   }

   private void startPublisherContentRequest (String placement, boolean animated, boolean showPreload)
   {
      log ("Starting content request: " + placement);

      PHConstants.findDeviceInfo (m_activity);

      PHPublisherContentRequest publisherContentRequest;
      // A null placement uses the constructor without a placement, but the request is still
      // counted under the null key.
      if (placement == null)
      {
         publisherContentRequest = new PHPublisherContentRequest (m_publisherContentRequest, m_activity);
      }
      else
      {
         publisherContentRequest = new PHPublisherContentRequest (m_publisherContentRequest, m_activity, placement);
      }

      // For example, two starts for the same placement with no finish in between leave a count of
      // 2.
      if (m_pendingRequests.containsKey (placement))
      {
         int requests = m_pendingRequests.get (placement);
         m_pendingRequests.put (placement, requests+1);
      }
      else
      {
         m_pendingRequests.put (placement, 1);
      }

      // The count is raised before send, so a callback that arrives during send finds the
      // placement's entry.
      publisherContentRequest.send ();
   }

   //"placement" can be null
   private boolean isPublisherContentRequestActive (String placement)
   {
      // True while at least one request for the placement has neither been dismissed nor failed.
      return (m_pendingRequests.containsKey (placement));
   }

   private void showNotificationView (String placement, int marginX, int marginY)
   {
      log ("Showing notification view: " + placement);
      log ("x/y: (" + marginX + "," + marginY + ")");

      // The margins are only logged.
      m_activityNotificationParam = placement;
   }

   private void hideNotificationView (String placement)
   {
      log ("Hiding notification view: " + placement);
      log ("If the notification view were displayed on Android, this could never get called...");
   }


   /**
    * Returns 1 only for an active-request query whose placement is pending, and 0 in every other
    * case, including when there is no instance.
    */
   public static int playHavenEvent (int what, int arg, byte [] data)
   {
      int result = 0;
      String str = null;

      if (data != null)
      {
         int len = 0;

         // The string ends at the first zero byte or at the array's end: {'a', 'b', 0, 'c'} gives
         // "ab", and a buffer with no zero is used whole.
         for (int i = 0; i < data.length; i++)
         {
            if (data[i] == 0)
            {
               break;
            }

            len++;
         }

         // Bytes are decoded with the platform's default charset.
         str = new String (data, 0, len);
      }

      if (instance != null)
      {
         if (what == PLAYHAVEN_EVENT_INIT_STEP_1_TOKEN)
         {
            instance.initToken (str);
         }
         else if (what == PLAYHAVEN_EVENT_INIT_STEP_2_SECRET)
         {
            instance.initSecret (str);
         }
         else if (what == PLAYHAVEN_EVENT_DESTROY)
         {
            instance.onDestroy ();
         }
         else if (what == PLAYHAVEN_EVENT_START_PUBLISHER_OPEN_REQUEST)
         {
            instance.startPublisherOpenRequest ();
         }
         else if (what == PLAYHAVEN_EVENT_START_PUBLISHER_CONTENT_REQUEST)
         {
            // Bit 1 of arg selects animated and bit 0 selects showPreload: arg 3 sets both, and
            // arg 2 sets animated only.
            instance.startPublisherContentRequest (str, ((arg & 2) != 0), ((arg & 1) != 0));
         }
         else if (what == PLAYHAVEN_EVENT_IS_PUBLISHER_CONTENT_REQUEST_ACTIVE)
         {
            if (instance.isPublisherContentRequestActive (str))
            {
               result = 1;
            }
         }
         else if (what == PLAYHAVEN_EVENT_SHOW_NOTIFICATION_VIEW)
         {
            // The high 16 bits hold the X margin and the low 16 bits the Y margin: arg 0x00100020
            // gives X 16 and Y 32.
            int marginX = ((arg >> 16) & 0xffff);
            int marginY = (arg & 0xffff);
            instance.showNotificationView (str, marginX, marginY);
         }
         else if (what == PLAYHAVEN_EVENT_HIDE_NOTIFICATION_VIEW)
         {
            instance.hideNotificationView (str);
         }
      }

      return result;
   }





   /**
    * Must run before native code sends events, or they are dropped because instance is null.
    */
   public static void init (Activity activity)
   {
      new GluPlayHaven (activity);
   }

   /**
    * Only takes effect after init; the name is used by the next callback if a library has not been
    * loaded yet.
    */
   public static void setATLibrary (String name)
   {
      if (instance != null)
      {
         instance.m_atLibrary = name;
      }
      else
      {
         log ("*\n*\n*\nWARNING: instance is null!!\n*\n*\n*");
      }
   }
}
