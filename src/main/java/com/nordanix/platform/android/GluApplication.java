package com.nordanix.platform.android;

import android.app.Application;
import android.util.Log;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

public abstract class GluApplication extends Application
{
	protected abstract Class<?> getMainActivityClass( );

	protected abstract String getUADevelopmentAppKey( );

	protected abstract String getUADevelopmentAppSecret( );

	protected abstract String getUAProductionAppKey( );

	protected abstract String getUAProductionAppSecret( );

	protected boolean getUAInProduction( ) { return false; }

	protected String getUATransport( ) { return "hybrid"; }

	@Override
	public void onCreate( )
	{
		GluDebug.trace( "UrbanAirship instance: " + (UAirship.shared() != null ? "Live" : "Dead") );

		if( UAirship.shared() != null )
		{
			GluDebug.trace( "UrbanAirship before takeoff isFlying: " + (UAirship.shared().isFlying() ? "Airbourne" : "Grounded") );
		}

		// Populate AirshipConfigOptions with your app's UA credentials,
		// or
		// they can be set in an airshipconfig.properties file.
		AirshipConfigOptions options = AirshipConfigOptions
				.loadDefaultOptions( this );

		// Both development and production credentials are set. inProduction decides which pair is
		// used.
		options.developmentAppKey = getUADevelopmentAppKey( );
		options.developmentAppSecret = getUADevelopmentAppSecret( );

		options.productionAppKey = getUAProductionAppKey( );
		options.productionAppSecret = getUAProductionAppSecret( );

		options.inProduction = getUAInProduction( );
		// Urban Airship analytics and in-app purchases are turned off regardless of what the
		// defaults file says.
		options.analyticsEnabled = false;
		options.iapEnabled = false;

		// Push Notification API key
		// Get this from the C2DM account info
		options.c2dmSender = "push.sender@mail.example";

		// Set the push transport
		options.transport = getUATransport( );

		// Must come after every option is set, and before PushManager.shared() is used below.
		UAirship.takeOff( this, options );

		// Set after takeOff so that only errors are logged from then on.
		Logger.logLevel = Log.ERROR;

		// add the push notification handler
		PushManager.shared( ).setIntentReceiver( GluPushHandler.class );

		if( UAirship.shared() != null )
		{
			GluDebug.trace( "UrbanAirship after takeoff isFlying: " + (UAirship.shared().isFlying() ? "Airbourne" : "Grounded") );
		}

		// Reads the preferences stored by the push library under its own key names.
		PushPreferences preferences = PushManager.shared( ).getPreferences( );

		GluDebug.trace( "App APID: " + preferences.getString( "com.urbanairship.push.APID", null ) );

		GluDebug.trace( "isPushEnabled: " + preferences.getBoolean( "com.urbanairship.push.PUSH_ENABLED", false ) );
	}

	@Override
	// This should be superfluous at the moment as the Android memory management
	// kills the process - just leave here as a placeholder
	public void onTerminate( )
	{
		GluDebug.trace( );

		// Land the airship
		UAirship.land( );
	}
}
