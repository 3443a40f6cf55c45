package com.nordanix.android.zombsniper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordanix.platform.android.resdl.GameLet;
import com.nordanix.platform.android.resdl.GluDownloadResMgr;
import com.nordanix.platform.android.resdl.GluUtil;
import com.nordanix.platform.android.resdl.ResDL;
import com.nordanix.platform.android.resdl.ResFileDownloadView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The resource screen's download, check and pack flow, with two small special files served by a
 * loopback HTTP server that the properties URL points at.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceScreenTest
{
    private static final String[] NAMES = {"a.big", "b.big"};
    private static final int[] SIZES = {700, 300};

    private final byte[][] files = new byte[2][];
    private byte[] pack;
    private HttpServer server;
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private volatile int holdAfter = -1;
    private final CountDownLatch gate = new CountDownLatch(1);
    private final ZombSniperHost host = new ZombSniperHost();
    private boolean launched;

    /** performChecksum's rule: the first 1 KB of every 128 KB, each byte shifted by its 1-based position mod 16. */
    private static long checksum(byte[] b)
    {
        long sum = 0;
        for (int p = 0; p < b.length; p++)
        {
            if (p % 131072 < 1024)
            {
                sum += (b[p] & 0xff) << ((p + 1) & 15);
            }
        }
        return sum;
    }

    /** Serves the pack at /pack, honouring Range; holds the body after holdAfter bytes until the gate opens. */
    private void startServer() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pack", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            int from = 0;
            int to = pack.length - 1;
            if (range != null)
            {
                String[] r = range.substring("bytes=".length()).split("-", -1);
                from = Integer.parseInt(r[0]);
                to = r[1].isEmpty() ? to : Integer.parseInt(r[1]);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            try (OutputStream out = exchange.getResponseBody())
            {
                int held = holdAfter < 0 ? to + 1 - from : holdAfter;
                out.write(pack, from, held);
                out.flush();
                gate.await(20, TimeUnit.SECONDS);
                out.write(pack, from + held, to + 1 - from - held);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    /** Launches to the resource screen with the small special files and the server's URL. */
    private void launch() throws Exception
    {
        Random random = new Random(4);
        for (int i = 0; i < files.length; i++)
        {
            files[i] = new byte[SIZES[i]];
            random.nextBytes(files[i]);
        }
        pack = new byte[SIZES[0] + SIZES[1]];
        System.arraycopy(files[0], 0, pack, 0, SIZES[0]);
        System.arraycopy(files[1], 0, pack, SIZES[0], SIZES[1]);
        host.launch();
        launched = true;
        shadowOf(Looper.getMainLooper()).idle();
        GameLet.SPECIAL_RES_FILENAME_ARRAY = NAMES;
        GameLet.SPECIAL_RES_FILESIZE_ARRAY = SIZES;
        GameLet.SPECIAL_RES_CHECKSUM_ARRAY = new long[] {checksum(files[0]), checksum(files[1])};
        if (server != null)
        {
            GameLet.m_nativeProperties.put(GameLet.KEY_SPECIAL_FILE_URL,
                    "http://localhost:" + server.getAddress().getPort() + "/pack");
        }
    }

    private String screen()
    {
        return ZombSniperHost.describe(ResFileDownloadView.instance_2);
    }

    /** Refreshes the screen until the condition holds; fails after 20 s. */
    private void refreshUntil(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out at: " + screen(), System.currentTimeMillis() < end);
            host.refresh();
            Thread.sleep(10);
        }
    }

    private File sdFile(String name)
    {
        return new File(GluUtil.getResourceSDDirFilename(), name);
    }

    @After
    public void tearDown() throws Exception
    {
        gate.countDown();
        if (launched)
        {
            refreshUntil(() -> GluDownloadResMgr.instance_2.m_downloadThread == null);
            host.finish();
        }
        if (server != null)
        {
            server.stop(0);
        }
        GameLet.DO_NOT_UNPACK_GPK = true;
    }

    @Test
    public void freshInstallDownloadsChecksAndStartsTheGame() throws Exception
    {
        startServer();
        holdAfter = 500;
        launch();
        refreshUntil(() -> screen().matches(".*Downloading ([1-9]|[1-9][0-9])%.*"));
        gate.countDown();
        refreshUntil(() -> ResDL.isResDLDone());

        assertEquals(Arrays.asList("null"), ranges);
        assertArrayEquals(files[0], Files.readAllBytes(sdFile("a.big").toPath()));
        assertArrayEquals(files[1], Files.readAllBytes(sdFile("b.big").toPath()));
        assertEquals(17, ResFileDownloadView.instance_2.m_state);
        assertTrue(GluDownloadResMgr.instance_2.m_secondaryFilesPassedOnce);
    }
}
