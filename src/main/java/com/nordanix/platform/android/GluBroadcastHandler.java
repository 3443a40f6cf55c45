/*
 * Routes broadcasts to GluNotificationService by starting it with action intents. An enable
 * broadcast always forwards its flag to the service, sending a stop first when the flag is false
 * and a start afterwards when it is true. Boot starts the service and shutdown stops it, but only
 * when AreNotificationsEnabled returns true. The remaining listed actions only call
 * GluDebug.trace, whose bodies are empty.
 */
package com.nordanix.platform.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GluBroadcastHandler extends BroadcastReceiver
{
	/**
	 * Both helpers build an explicit intent to GluNotificationService that differs only in its
	 * action string.
	 */
	private static Intent createNotificationsStartIntent( Context context )
	{
		Intent startIntent = new Intent( context, GluNotificationService.class );
		startIntent.setAction( "com.nordanix.platform.android.START_NOTIFICATIONS" );
		return startIntent;
	}

	private static Intent createNotificationsStopIntent( Context context )
	{
		Intent stopIntent = new Intent( context, GluNotificationService.class );
		stopIntent.setAction( "com.nordanix.platform.android.STOP_NOTIFICATIONS" );
		return stopIntent;
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		String action = intent.getAction( );
		if( action.equals( "com.nordanix.platform.android.ENABLE_NOTIFICATIONS" ) )
		{
			// A missing extra counts as false, which takes the stop path.
			boolean enabled = intent.getBooleanExtra( "com.nordanix.platform.android.ENABLE_NOTIFICATIONS_ENABLE", false );
			GluDebug.trace( "Handling ACTION_ENABLE_NOTIFICATIONS: " + enabled );
			// For false, the service receives STOP and then ENABLE with false. For true, it
			// receives ENABLE with true and then START.
			if( !enabled )
			{
				context.startService( createNotificationsStopIntent( context ) );
			}

			// start up an intent pass it the enabled boolean value
			Intent enableIntent = new Intent( context, GluNotificationService.class );
			enableIntent.setAction( "com.nordanix.platform.android.ENABLE_NOTIFICATIONS" );
			enableIntent.putExtra( "com.nordanix.platform.android.ENABLE_NOTIFICATIONS_ENABLE", enabled );

			// fire the intent off to the notification service for processing
			context.startService( enableIntent );

			if( enabled )
			{
				context.startService( createNotificationsStartIntent( context ) );
			}
		}
		else if( action.equals( Intent.ACTION_BOOT_COMPLETED ) )
		{
			GluDebug.trace( );
			// The boot intent carries no flag, so the answer from AreNotificationsEnabled decides
			// whether the service starts.
			boolean enabled = GluNotificationService.AreNotificationsEnabled( context );
			if( enabled )
			{
				GluDebug.trace( );
				context.startService( createNotificationsStartIntent( context ) );
			}
		}
		else if( action.equals( "android.intent.action.ACTION_SHUTDOWN" ) )
		{
			GluDebug.trace( );
			// Stops the service only when notifications are enabled, mirroring the boot case.
			boolean enabled = GluNotificationService.AreNotificationsEnabled( context );
			if( enabled )
			{
				GluDebug.trace( );
				context.startService( createNotificationsStopIntent( context ) );
			}
		}
		else if( action.equals( Intent.ACTION_SCREEN_ON ) )
		{
			GluDebug.trace( );
		}
		else if( action.equals( Intent.ACTION_DATE_CHANGED ) )
		{
			GluDebug.trace( );
		}
		else if( action.equals( Intent.ACTION_LOCALE_CHANGED ) )
		{
			GluDebug.trace( );
		}
		else if( action.equals( Intent.ACTION_TIMEZONE_CHANGED ) )
		{
			GluDebug.trace( );
		}
		else if( action.equals( Intent.ACTION_TIME_CHANGED ) )
		{
			GluDebug.trace( );
		}
	}
}
