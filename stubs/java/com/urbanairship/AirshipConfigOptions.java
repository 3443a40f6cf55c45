// Stand-in for the Urban Airship push library: the configuration an application takes off with.
// loadDefaultOptions reads assets/airshipconfig.properties (keys named like the fields) when the
// application ships one; the caller then overrides fields directly.
package com.urbanairship;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions
{
    private static final String DEFAULTS_FILE = "airshipconfig.properties";

    public String developmentAppKey;
    public String developmentAppSecret;
    public String productionAppKey;
    public String productionAppSecret;
    public boolean inProduction = false;
    public boolean analyticsEnabled = true;
    public boolean iapEnabled = true;
    public String c2dmSender;
    public String transport;

    public static AirshipConfigOptions loadDefaultOptions(Context context)
    {
        AirshipConfigOptions options = new AirshipConfigOptions();
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(DEFAULTS_FILE))
        {
            properties.load(in);
        }
        catch (IOException e)
        {
            // No defaults file: the fields keep their initial values.
            if (Logger.logLevel <= Log.DEBUG)
            {
                Log.d("UrbanAirship", "No " + DEFAULTS_FILE + " in assets");
            }
            return options;
        }
        options.developmentAppKey = properties.getProperty("developmentAppKey", options.developmentAppKey);
        options.developmentAppSecret = properties.getProperty("developmentAppSecret", options.developmentAppSecret);
        options.productionAppKey = properties.getProperty("productionAppKey", options.productionAppKey);
        options.productionAppSecret = properties.getProperty("productionAppSecret", options.productionAppSecret);
        options.inProduction = Boolean.parseBoolean(properties.getProperty("inProduction", String.valueOf(options.inProduction)));
        options.analyticsEnabled = Boolean.parseBoolean(properties.getProperty("analyticsEnabled", String.valueOf(options.analyticsEnabled)));
        options.iapEnabled = Boolean.parseBoolean(properties.getProperty("iapEnabled", String.valueOf(options.iapEnabled)));
        options.c2dmSender = properties.getProperty("c2dmSender", options.c2dmSender);
        options.transport = properties.getProperty("transport", options.transport);
        return options;
    }
}
