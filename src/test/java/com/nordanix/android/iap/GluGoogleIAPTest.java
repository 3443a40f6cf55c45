/*
 * Robolectric tests of in-app billing as the engine drives it. Commands go in through
 * IAPJava.iapEvent as a number, an int and an optional byte array. Results come back as
 * IAPJava.iapCallbackEvent lines printed to System.out, which the test captures. The store is
 * MarketBillingService, reached through a binder that records every request bundle, so tests can
 * look requests up by their BILLING_REQUEST name. Service starts do not run on their own: deliver
 * pumps the main looper and creates a GluGoogleIAP service for each queued start, so each step
 * that expects store traffic calls it, directly or through init, notify1 or stateChanged.
 */
package com.nordanix.android.iap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingService;
import com.nordanix.android.zombsniper.ZombSniper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * In-app purchases as the engine drives them through IAPJava.iapEvent, against the store stand-in
 * (seen through a binder that records each request and hands it on).
 */
@RunWith(RobolectricTestRunner.class)
public class GluGoogleIAPTest
{
    private ActivityController<ZombSniper> controller;
    private Application app;
    private PrintStream realOut;
    private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
    /**
     * Every request bundle sent to the store, in order. It is locked on itself because purchases
     * send from their own thread while the test reads the list.
     */
    private final List<Bundle> sent = new ArrayList<Bundle>();
    /**
     * Counts service starts, so each startCommand gets a new, increasing start id.
     */
    private int startId;
    /**
     * Saved so close can restore the static key that wrongSignatureIsRejected replaces.
     */
    private final String publicKey = com.nordanix.googleiap.Security.BASE64_ENCODED_PUBLIC_KEY;

    @Before
    public void launch()
    {
        controller = Robolectric.buildActivity(ZombSniper.class).setup();
        app = RuntimeEnvironment.getApplication();
        // Binds the store service directly to get its binder, then wraps that binder so each
        // request is recorded before it is passed on.
        final IMarketBillingService store = IMarketBillingService.Stub.asInterface(
                Robolectric.setupService(MarketBillingService.class).onBind(null));
        IBinder recording = new IMarketBillingService.Stub()
        {
            @Override
            public Bundle sendBillingRequest(Bundle request) throws RemoteException
            {
                synchronized (sent)
                {
                    sent.add(request);
                }
                return store.sendBillingRequest(request);
            }
        };
        // Makes binding with the store's BIND action in package com.android.vending connect to the
        // recording binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName(app, MarketBillingService.class), recording);
        realOut = System.out;
        // Everything printed lands in engine for the assertions; println calls are also echoed to
        // the real stream.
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
        // The purchase result is set statically, and purchaseTimesOutAfterAMinute changes it to 0,
        // so it is put back to 1 here.
        MarketBillingService.setPurchaseResult(1);
        com.nordanix.googleiap.Security.BASE64_ENCODED_PUBLIC_KEY = publicKey;
        // Clears IAPJava so the next test's init starts fresh; tests also call it mid-test as a
        // restart.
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
            // The loop ends only when no started service is queued; starts of other components are
            // taken off the queue and dropped.
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getComponent() != null && GluGoogleIAP.class.getName().equals(intent.getComponent().getClassName()))
                Robolectric.buildService(GluGoogleIAP.class, intent).create().startCommand(0, ++startId);
        } while (intent != null);
    }

    private static int event(int cmd, int param1, String str)
    {
        return IAPJava.iapEvent(cmd, param1, str == null ? null : str.getBytes());
    }

    /** Init as the engine does it, then ticks until the queued checks and the restore have run. */
    private void init()
    {
        // Command 4 begins init. The three command-6 ticks of 16, each after a deliver, give the
        // queued support checks and the restore request their turns, and the last deliver handles
        // whatever the final tick started.
        event(4, 0, null);
        for (int i = 0; i < 3; i++)
        {
            deliver();
            event(6, 16, null);
        }
        deliver();
    }

    private void buy(String product) throws Exception
    {
        event(2, 0, product);
        // The purchase runs on the thread kept in the static m_buyProductThread; joining it for up
        // to ten seconds means its request is already in sent when buy returns.
        java.lang.reflect.Field f = GluGoogleIAP.class.getDeclaredField("m_buyProductThread");
        f.setAccessible(true);
        Thread t = (Thread) f.get(null);
        if (t != null)
            t.join(10000);
    }

    private List<Bundle> sent(String method)
    {
        List<Bundle> found = new ArrayList<Bundle>();
        synchronized (sent)
        {
            for (Bundle b : sent)
                if (method.equals(b.getString("BILLING_REQUEST")))
                    found.add(b);
        }
        return found;
    }

    /** The store announces notification n1; the app asks for it with a fresh nonce. */
    private long notify1()
    {
        // setPackage limits the broadcast to this app, where BillingReceiver turns it into a
        // GET_PURCHASE_INFORMATION service start that deliver then runs.
        app.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(app.getPackageName())
                .putExtra("notification_id", "n1"));
        deliver();
        List<Bundle> asks = sent("GET_PURCHASE_INFORMATION");
        // Takes the latest such request, since earlier steps may also have asked; the signed data
        // must echo its nonce.
        Bundle ask = asks.get(asks.size() - 1);
        assertArrayEquals(new String[] { "n1" }, ask.getStringArray("NOTIFY_IDS"));
        return ask.getLong("NONCE");
    }

    private static String order(int state, String id, String notification)
    {
        return "{\"notificationId\":\"" + notification + "\",\"orderId\":\"o" + notification + "\",\"packageName\":\"com.nordanix.android.zombsniper\",\"productId\":\""
                + id + "\",\"purchaseTime\":1,\"purchaseState\":" + state + "}";
    }

    private void stateChanged(long nonce, String signature, String... orders)
    {
        // For a nonce of 7 with one order, this gives {"nonce":7,"orders":[ followed by that
        // order's JSON and ]}.
        String data = "{\"nonce\":" + nonce + ",\"orders\":[" + android.text.TextUtils.join(",", orders) + "]}";
        // A null signature leaves inapp_signature null; the tests use it, as well as an empty
        // string, for unsigned data.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(app.getPackageName())
                .putExtra("inapp_signed_data", data).putExtra("inapp_signature", signature));
        deliver();
    }

    @Test
    public void initThenBuyEndsCancelledAtTheEngine() throws Exception
    {
        // Before init, commands 1 and 16 return 0; after init they return 1.
        assertEquals(0, event(1, 0, null));
        assertEquals(0, event(16, 0, null));
        init();
        // The first support check carries API version 1, and the second asks about item type subs.
        assertEquals(1, sent("CHECK_BILLING_SUPPORTED").get(0).getInt("API_VERSION"));
        assertEquals("subs", sent("CHECK_BILLING_SUPPORTED").get(1).getString("ITEM_TYPE"));
        assertEquals(1, sent("RESTORE_TRANSACTIONS").size());
        // Init also sets db_initialized in the activity's private preferences.
        assertTrue(IAPJava.m_activity.getPreferences(0).getBoolean("db_initialized", false));
        assertEquals(1, event(1, 0, null));
        assertEquals(1, event(7, 0, "Gems.Pack"));
        assertEquals(1, event(16, 0, null));
        assertEquals(1, event(15, 0, null));
        assertEquals(1, event(12, 0, null));
        assertEquals(1, event(8, 0, "Gems.Pack"));
        assertEquals(0, event(9, 0, null));
        assertEquals(0, event(14, 0, "Gems.Pack"));
        assertEquals(0, event(18, 0, null));
        assertEquals(-1, event(5, 0, null));
        assertEquals(0, event(17, 0, null));

        buy("Gems.Pack");
        // The engine's id Gems.Pack is sent to the store in lower case, as gems.pack.
        assertEquals("gems.pack", sent("REQUEST_PURCHASE").get(0).getString("ITEM_ID"));
        deliver();
        event(6, 16, null);
        assertTrue(engine.toString(), engine.toString().contains("IAPJava.iapCallbackEvent(cmd=1, param1=0, data=byte[10]) -> 1"));
        event(6, 16, null);
        // Later ticks send no second restore; the count stays at the one from init.
        assertEquals(1, sent("RESTORE_TRANSACTIONS").size());
    }

    @Test
    public void purchaseStatesKeepTheNonceRules() throws Exception
    {
        init();
        long nonce = notify1();
        // A nonce one off from the one asked for is rejected, so nothing is confirmed.
        stateChanged(nonce + 1, null, order(2, "shield", "n1"));
        assertEquals(0, sent("CONFIRM_NOTIFICATIONS").size());

        // With the right nonce and no signature, orders in states 0, 2 and 1 yield one
        // confirmation naming n1 and c1; p1, the state-0 order, is left out.
        stateChanged(nonce, null, order(0, "gems.pack", "p1"), order(2, "shield", "n1"), order(1, "gems.pack", "c1"));
        List<Bundle> confirms = sent("CONFIRM_NOTIFICATIONS");
        assertEquals(1, confirms.size());
        assertArrayEquals(new String[] { "n1", "c1" }, confirms.get(0).getStringArray("NOTIFY_IDS"));

        // A nonce serves only once: the repeat adds no confirmation.
        stateChanged(nonce, null, order(2, "shield", "n1"));
        assertEquals(1, sent("CONFIRM_NOTIFICATIONS").size());

        // the unsigned purchase was not kept; the refund is offered to the engine after a restart,
        // under the store's id when no game id is mapped for it
        event(17, 0, null);
        assertFalse(engine.toString().contains("cmd=5"));
        IAPJava.iapDestroy();
        assertEquals(0, event(1, 0, null));
        init();
        event(6, 60000, null);
        // After the restart, a 60000 ms tick brings callback 6 with a seven-byte payload for the
        // six-letter shield.
        assertTrue(engine.toString(), engine.toString().contains("IAPJava.iapCallbackEvent(cmd=6, param1=0, data=byte[7]) -> 1"));
    }

    @Test
    public void wrongSignatureIsRejected() throws Exception
    {
        init();
        long nonce = notify1();
        // A signature that does not verify is rejected even with the right nonce.
        stateChanged(nonce, "c2lnbmF0dXJl", order(2, "gems.pack", "n1"));
        assertEquals(0, sent("CONFIRM_NOTIFICATIONS").size());
        // Command 19 replaces the public key with this Base64 text; the same signature still fails
        // under it.
        event(19, 0, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAn4SkoTKuvTuiAVdaIndPZhgiv2jY8ddMuRDU9DMt0AJO3ZmMDQbMpF6bdILiFM6e6qpafcdvrvSvnJm1pX3qYbg9kV5ZsmkiiB8fOSZmq1WeFCtTQJwKIOYsfHf/vjb3x3eT5jo5zyuyw6bSVdhjlu3P6HnT1XuLlsnbJc6kyzcs2kx0Mgmu0cpDkYoOQ7CsgQKZvxm7vMq21tZLMmF+cjx9qEL7A4s0qXFUAEvi4urCNIz8e1HTW9ylrS6GvrnEjG2oPVUomXcKMqTSQ2mSWJ6xv1EK9eSh31Nq+9W3UGnX0zmIE1ySnfprEMg7nJnHrQ/5nnWmOiaH3l16f3mHqwIDAQAB");
        stateChanged(nonce, "c2lnbmF0dXJl", order(2, "gems.pack", "n1"));
        assertEquals(0, sent("CONFIRM_NOTIFICATIONS").size());
        // nothing was consumed: the same nonce still serves unsigned data
        stateChanged(nonce, "", order(2, "gems.pack", "n1"));
        // An empty signature is handled like a missing one: the data is accepted and n1 confirmed.
        assertEquals(1, sent("CONFIRM_NOTIFICATIONS").size());
    }

    /** One record in the purchase log, written the way GIAPSaveFile writes it. */
    private File writePurchaseLog() throws Exception
    {
        // Written to the temporary secure file first, then saveSecureFile must succeed in making
        // it giapa.dat in the secure save directory. The record holds the product id, the long 42,
        // a zero byte and 32 zero bytes.
        FileOutputStream out = new FileOutputStream(GluUtil.getTmpSecureFile());
        GluUtil.writeString(out, "gems.pack");
        GluUtil.writeLong(out, 42);
        out.write(0);
        out.write(new byte[32]);
        out.close();
        File log = new File(GluUtil.getSecureSaveDirectory() + "giapa.dat");
        assertTrue(GluUtil.saveSecureFile(log));
        return log;
    }

    @Test
    public void pendingAwardComesFirstAndATamperedLogIsDropped() throws Exception
    {
        File log = writePurchaseLog();
        RandomAccessFile raf = new RandomAccessFile(log, "rw");
        // Overwrites the byte at offset 9 with h; after that, the log is gone once buy returns and
        // no award reaches the engine.
        raf.seek(9);
        raf.write('h');
        raf.close();
        init();
        buy("fake");
        assertFalse(log.exists());
        assertFalse(engine.toString().contains("cmd=5"));
        IAPJava.iapDestroy();

        log = writePurchaseLog();
        init();
        buy("fake");
        // An intact log is offered on the next buy as callback 5 with param 1 and ten bytes,
        // followed by callback 9. No purchase request goes to the store, and the log file is still
        // there.
        assertTrue(engine.toString(), engine.toString().contains("IAPJava.iapCallbackEvent(cmd=5, param1=1, data=byte[10]) -> 1"));
        assertTrue(engine.toString().contains("IAPJava.iapCallbackEvent(cmd=9, param1=0, data=null) -> 1"));
        assertTrue(log.exists());
        assertEquals(0, sent("REQUEST_PURCHASE").size());
        IAPJava.iapDestroy();
        init();
        event(6, 60000, null);
        buy("fake");
        // Counts the cmd=5 lines by splitting; exactly one means the award was not offered again
        // after the restart.
        assertEquals(1, engine.toString().split("cmd=5").length - 1);
    }

    @Test
    public void notificationsWaitWhileThePurchaseLogCannotSave() throws Exception
    {
        writePurchaseLog();
        // A directory at the temporary file's path keeps the log from saving; the award is still
        // offered, but the later purchase notification stays unconfirmed.
        assertTrue(GluUtil.getTmpSecureFile().mkdir());
        init();
        buy("fake");
        assertTrue(engine.toString().contains("cmd=5"));
        stateChanged(notify1(), null, order(2, "gems.pack", "n1"));
        assertEquals(0, sent("CONFIRM_NOTIFICATIONS").size());
    }

    @Test
    public void monthlyAndSubscriptionBundles() throws Exception
    {
        init();
        buy("Sword.Monthly");
        buy("Gold.Monthly");
        buy("Gems.Pack");
        List<Bundle> buys = sent("REQUEST_PURCHASE");
        assertEquals(3, buys.size());
        // Sword.Monthly goes with API version 2 and no item type, Gold.Monthly with version 2 and
        // subs, and Gems.Pack with version 1.
        assertEquals(2, buys.get(0).getInt("API_VERSION"));
        assertFalse(buys.get(0).containsKey("ITEM_TYPE"));
        assertEquals(2, buys.get(1).getInt("API_VERSION"));
        assertEquals("subs", buys.get(1).getString("ITEM_TYPE"));
        assertEquals(1, buys.get(2).getInt("API_VERSION"));
    }

    @Test
    public void purchaseTimesOutAfterAMinute() throws Exception
    {
        // Store purchase result 0 for this test; close resets it.
        MarketBillingService.setPurchaseResult(0);
        init();
        event(2, 0, "Gems.Pack");
        event(2, 0, "Other.Pack");
        buy("Gems.Pack");
        // Three purchase attempts, two of them not joined, produce only one REQUEST_PURCHASE.
        assertEquals(1, sent("REQUEST_PURCHASE").size());
        deliver();
        // 59000 ms of ticks brings no callback 8; 1000 more, 60000 in all, brings it with a
        // ten-byte payload.
        event(6, 59000, null);
        assertFalse(engine.toString().contains("cmd=8"));
        event(6, 1000, null);
        assertTrue(engine.toString(), engine.toString().contains("IAPJava.iapCallbackEvent(cmd=8, param1=0, data=byte[10]) -> 1"));
    }
}
