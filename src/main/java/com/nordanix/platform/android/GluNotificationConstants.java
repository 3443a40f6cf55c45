package com.nordanix.platform.android;

import android.content.Intent;
import android.os.Bundle;

/**
 * Shared helpers of the notification service and its receivers.
 */
public final class GluNotificationConstants
{
	/**
	 * Traces the intent's action and each of its extras, the way the rest of the platform traces.
	 */
	public static void logIntent( Intent intent )
	{
		GluDebug.DDD( "Intent action: " + intent.getAction( ) );
		Bundle extras = intent.getExtras( );
		// An intent with no extras gives null here; then only the action is traced.
		if( extras != null )
		{
			for( String key : extras.keySet( ) )
			{
				// Bundle.get is used so extras of any type are traced by their string form.
				GluDebug.DDD( "Intent extra: " + key + " = " + extras.get( key ) );
			}
		}
	}
}
