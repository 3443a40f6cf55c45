package com.nordanix.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.nordanix.android.zombsniper.ZombSniper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * In-app purchases as the engine drives them through IAPJava.iapEvent, against the store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GluGoogleIAPTest
{
    private ActivityController<ZombSniper> controller;
    private Application app;
    private PrintStream realOut;
    private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
    private int startId;

    @Before
    public void launch()
    {
        controller = Robolectric.buildActivity(ZombSniper.class).setup();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName(app, MarketBillingService.class),
                Robolectric.setupService(MarketBillingService.class).onBind(null));
        realOut = System.out;
        System.setOut(new PrintStream(engine, true)
        {
            @Override
            public void println(String s)
            {
                super.println(s);
                realOut.println(s);
            }
        });
    }

    @After
    public void close()
    {
        System.setOut(realOut);
        IAPJava.iapDestroy();
        controller.pause().stop().destroy();
    }

    /** Runs the main looper and hands each start of GluGoogleIAP to a service Android creates. */
    private void deliver()
    {
        Intent intent;
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getComponent() != null && GluGoogleIAP.class.getName().equals(intent.getComponent().getClassName()))
                Robolectric.buildService(GluGoogleIAP.class, intent).create().startCommand(0, ++startId);
        } while (intent != null);
    }

    private static int event(int cmd, int param1, String str)
    {
        return IAPJava.iapEvent(cmd, param1, str == null ? null : str.getBytes());
    }

    private void awaitBuyThread() throws Exception
    {
        java.lang.reflect.Field f = GluGoogleIAP.class.getDeclaredField("m_buyProductThread");
        f.setAccessible(true);
        Thread t = (Thread) f.get(null);
        if (t != null)
            t.join(10000);
    }

    @Test
    public void initThenBuyEndsCancelledAtTheEngine() throws Exception
    {
        event(4, 0, null);
        deliver();
        event(6, 16, null);
        deliver();
        event(6, 16, null);
        deliver();
        assertTrue(IAPJava.m_activity.getPreferences(0).getBoolean("db_initialized", false));
        assertEquals(1, event(1, 0, null));
        assertEquals(1, event(16, 0, null));

        event(2, 0, "Gems.Pack");
        awaitBuyThread();
        deliver();
        event(6, 16, null);
        assertTrue(engine.toString().contains("IAPJava.iapCallbackEvent(cmd=1, param1=0, data="));
    }
}
