/*
 * Supplies GluApplication with its app-specific settings through overridden getters: ZombSniper as
 * the main activity class, a production flag, development and production key and secret strings,
 * and a transport name, each returned as a fixed literal.
 */
package com.nordanix.android.zombsniper;

import com.nordanix.platform.android.GluApplication;

public final class ZombSniperApplication extends GluApplication
{
	@Override
	protected Class getMainActivityClass()
	{
        return ZombSniper.class;
	}

	@Override
	protected String getUADevelopmentAppKey()
	{
		return "";
	}

	@Override
	protected String getUADevelopmentAppSecret()
	{
		return "";
	}

	@Override
	protected boolean getUAInProduction()
	{
		return true; // @note this is used to select between Development and Production, true=production, false=development
	}

	@Override
	protected String getUAProductionAppKey()
	{
		return "YOUR_UA_PRODUCTION_APP_KEY";
	}

	@Override
	protected String getUAProductionAppSecret()
	{
		return "YOUR_UA_PRODUCTION_APP_SECRET";
	}

	@Override
	protected String getUATransport()
	{
		return "helium";
	}
}
