package com.nordanix.platform.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushManager;

/**
 * Receives the push library's intents, registered by GluApplication with
 * PushManager.setIntentReceiver. A received push is stored by GluNotificationService until the
 * game asks for it; an opened push is stored and the game launched.
 */
public class GluPushHandler extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		// Every intent is traced, including the ones ignored below.
		GluNotificationConstants.logIntent( intent );
		String action = intent.getAction( );
		String serviceAction;
		if( PushManager.ACTION_PUSH_RECEIVED.equals( action ) )
		{
			serviceAction = "com.nordanix.platform.android.ADD_PUSH_NOTIFICATION";
		}
		else if( PushManager.ACTION_NOTIFICATION_OPENED.equals( action ) )
		{
			serviceAction = "com.nordanix.platform.android.CLEAR_PUSH_NOTIFICATION_OPENED";
		}
		else
		{
			// Any other action starts no service.
			return;
		}

		Intent serviceIntent = new Intent( context, GluNotificationService.class );
		serviceIntent.setAction( serviceAction );
		// A push without an id is sent on as 0. The key is the push library's own extra name.
		serviceIntent.putExtra( "com.urbanairship.push.NOTIFICATION_ID", intent.getIntExtra( PushManager.EXTRA_NOTIFICATION_ID, 0 ) );
		// Only the alert text goes on; a push without one sends null.
		serviceIntent.putExtra( "com.nordanix.platform.android.PUSH_NOTIFICATION_PAYLOAD", intent.getStringExtra( PushManager.EXTRA_ALERT ) );
		context.startService( serviceIntent );
	}
}
