/*
 * Drives the resource download screen through a ZombSniperHost, answering its requests for the
 * special files from a loopback HTTP server whose URL replaces the one in the native properties.
 * Each test builds two random files, joins them into one pack that the server serves, and sets
 * GameLet's name, size and checksum tables to match them, so the screen's checks pass or fail on
 * purpose. The server's switches (holding a body, ignoring Range, leaving out the length) and its
 * record of Range headers let tests steer and observe resuming. Tests poll by refreshing the host
 * until a state or text appears.
 */
package com.nordanix.android.zombsniper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.nordanix.platform.android.resdl.GameLet;
import com.nordanix.platform.android.resdl.GenSettings;
import com.nordanix.platform.android.resdl.GluDownloadResMgr;
import com.nordanix.platform.android.resdl.GluUtil;
import com.nordanix.platform.android.resdl.ResDL;
import com.nordanix.platform.android.resdl.ResFileDownloadView;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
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
    /**
     * Names in pack order: a.big fills the first 700 bytes of the pack and b.big the next 300.
     */
    private static final String[] NAMES = {"a.big", "b.big"};
    /**
     * The sizes sum to 1000, so every 10 bytes received is one percent; holding after 800 bytes
     * shows 80%.
     */
    private static final int[] SIZES = {700, 300};

    /**
     * Contents of a.big and b.big from the latest launch; pack is built by joining them and is
     * what the server sends.
     */
    private final byte[][] files = new byte[2][];
    private byte[] pack;
    private HttpServer server;
    /**
     * Every Range header the server saw, in request order, with "null" for a request without one;
     * synchronized because the server thread adds while the test thread reads.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Bytes of the first response to send before waiting on the gate; -1 sends the whole body
     * first. The first request resets it to -1, so later ones are not held.
     */
    private volatile int holdAfter = -1;
    private volatile boolean ignoreRange;
    private volatile boolean noLength;
    /**
     * Opened by a test or by tearDown; a response waits after its first part until it opens, or
     * for at most 20 s.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final ZombSniperHost host = new ZombSniperHost();
    /**
     * Set once host.launch() has run, so tearDown only waits on the download thread and finishes
     * the activity when there is one.
     */
    private boolean launched;

    /** performChecksum's rule: the first 1 KB of every 128 KB, each byte shifted by its 1-based position mod 16. */
    private static long checksum(byte[] b)
    {
        // Worked through: byte 0x01 at index 0 adds 1 << 1 = 2, the byte at index 15 is added
        // unshifted since 16 & 15 is 0, and indices 1024 to 131071 add nothing; the largest term,
        // 255 << 15, fits in an int.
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

    /**
     * Serves the pack at /pack, honouring Range unless ignoreRange and giving its length unless
     * noLength; holds the first body after holdAfter bytes until the gate opens.
     */
    private void startServer() throws Exception
    {
        // Port 0 lets the system pick a free loopback port, which launch and the tests read back
        // from getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pack", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Recorded before ignoreRange applies, so the list shows what the client asked for
            // even when the server then ignores it.
            ranges.add(String.valueOf(range));
            range = ignoreRange ? null : range;
            int from = 0;
            int to = pack.length - 1;
            if (range != null)
            {
                // A header such as bytes=800- splits with limit -1 into "800" and "", and the
                // empty end keeps to at the last byte; on the 1000-byte pack that serves 800 to
                // 999, 200 bytes.
                String[] r = range.substring("bytes=".length()).split("-", -1);
                from = Integer.parseInt(r[0]);
                to = r[1].isEmpty() ? to : Integer.parseInt(r[1]);
            }
            // Ranged answers use 206 and full ones 200; a length of 0 makes HttpServer send the
            // body chunked, which is how noLength leaves out Content-Length.
            exchange.sendResponseHeaders(range == null ? 200 : 206, noLength ? 0 : to - from + 1);
            try (OutputStream out = exchange.getResponseBody())
            {
                // held counts the bytes sent before waiting: the whole range when not holding,
                // otherwise holdAfter, such as 500 of 1000.
                int held = holdAfter < 0 ? to + 1 - from : holdAfter;
                holdAfter = -1;
                out.write(pack, from, held);
                out.flush();
                // The flushed first part lets the client show progress while the rest waits here
                // for the gate.
                gate.await(20, TimeUnit.SECONDS);
                // Sends the rest of the range; zero bytes when nothing was held back.
                out.write(pack, from + held, to + 1 - from - held);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    /**
     * Launches to the resource screen with two special files of these sizes and the server's URL;
     * device runs after the launch, before the switch to the resource screen.
     */
    private void launch(int[] sizes, Runnable device) throws Exception
    {
        // A fixed seed gives the same file bytes on every run.
        Random random = new Random(4);
        for (int i = 0; i < files.length; i++)
        {
            files[i] = new byte[sizes[i]];
            random.nextBytes(files[i]);
        }
        // The pack is a.big followed by b.big, the layout the download splits back into the two
        // files.
        pack = new byte[sizes[0] + sizes[1]];
        System.arraycopy(files[0], 0, pack, 0, sizes[0]);
        System.arraycopy(files[1], 0, pack, sizes[0], sizes[1]);
        host.launch();
        launched = true;
        // device runs before the looper is idled and before the tables below are set, so it can
        // place files or an expansion pack for the screen to find.
        device.run();
        shadowOf(Looper.getMainLooper()).idle();
        // These tables replace the ones the launch chose, so size and checksum checks are made
        // against the generated files.
        GameLet.SPECIAL_RES_FILENAME_ARRAY = NAMES;
        GameLet.SPECIAL_RES_FILESIZE_ARRAY = sizes;
        GameLet.SPECIAL_RES_CHECKSUM_ARRAY = new long[] {checksum(files[0]), checksum(files[1])};
        if (server != null)
        {
            // Points the special-file download at this test's server and port instead of the URL
            // from the properties.
            GameLet.m_nativeProperties.put(GameLet.KEY_SPECIAL_FILE_URL,
                    "http://localhost:" + server.getAddress().getPort() + "/pack");
        }
    }

    private String screen()
    {
        return ZombSniperHost.describe(ResFileDownloadView.instance);
    }

    /** Refreshes the screen until the condition holds; fails after 20 s. */
    private void refreshUntil(BooleanSupplier condition) throws Exception
    {
        // Wall-clock time is used because the download runs on another thread; each pass refreshes
        // the host, which also runs the main looper, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            // The failure message carries the screen's last description, with its state, texts and
            // buttons.
            assertTrue("timed out at: " + screen(), System.currentTimeMillis() < end);
            host.refresh();
            Thread.sleep(10);
        }
    }

    private void refreshUntilState(int state) throws Exception
    {
        refreshUntil(() -> ResFileDownloadView.instance.m_state == state);
    }

    private void press(String label) throws Exception
    {
        // Fails with the screen description when no button has this label; the refresh afterwards
        // lets the screen handle the tap.
        assertTrue(label + " on " + screen(), host.pressButton(label));
        host.refresh();
    }

    private void back()
    {
        // Back is sent to the activity as a down and an up event; in interruptAt800 this cancels
        // the running download.
        host.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static File sdFile(String name)
    {
        // The resource directory on external storage, where downloaded special files are written
        // and checked.
        return new File(GluUtil.getResourceSDDirFilename(), name);
    }

    private static void write(File file, byte[] bytes)
    {
        try
        {
            // Creates the directory first, since some tests write files before any download has
            // made it.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private void assertFilesLanded() throws Exception
    {
        assertArrayEquals(files[0], Files.readAllBytes(sdFile("a.big").toPath()));
        assertArrayEquals(files[1], Files.readAllBytes(sdFile("b.big").toPath()));
    }

    @After
    public void tearDown() throws Exception
    {
        // Opening the gate first lets a held response finish, so the download thread can end and
        // the wait below does not time out.
        gate.countDown();
        if (launched)
        {
            // The activity is finished only after the download thread has ended.
            refreshUntil(() -> GluDownloadResMgr.instance.m_downloadThread == null);
            host.finish();
        }
        if (server != null)
        {
            server.stop(0);
        }
        // Restores the static flag that expansionPackIsUnpackedFromBackToFront clears, so other
        // tests skip unpacking again.
        GameLet.DO_NOT_UNPACK_GPK = true;
    }

    @Test
    public void freshInstallDownloadsChecksAndStartsTheGame() throws Exception
    {
        startServer();
        // Holding after 500 of 1000 bytes lets the screen show a partial percentage, 1 to 99,
        // before the rest is released.
        holdAfter = 500;
        launch(SIZES, () -> {});
        refreshUntil(() -> screen().matches(".*Downloading ([1-9]|[1-9][0-9])%.*"));
        gate.countDown();
        refreshUntil(() -> ResDL.isResDLDone());

        // A single request with no Range header: a fresh install fetches the whole pack at once.
        assertEquals(Arrays.asList("null"), ranges);
        assertFilesLanded();
        // 17 is the state the screen ends in once resources are done, the same state StartTest
        // checks.
        assertEquals(17, ResFileDownloadView.instance.m_state);
        assertTrue(GluDownloadResMgr.instance.m_secondaryFilesPassedOnce);
    }

    @Test
    public void refusedConnectionAndWrongLengthShowTheFailurePrompt() throws Exception
    {
        // The socket is bound only to get a free port and is closed at once, so connecting to that
        // port is refused.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = closed.getLocalPort();
        }
        launch(SIZES, () -> {});
        GameLet.m_nativeProperties.put(GameLet.KEY_SPECIAL_FILE_URL, "http://localhost:" + port + "/pack");
        // 9 is the state that shows the failure prompt checked below.
        refreshUntilState(9);
        assertTrue(screen(), screen().contains("could not connect to the server. | [Retry] | [Exit]"));
        // Nothing saved: the files still count as sequential, so Retry offers to resume.
        press("Retry");
        refreshUntilState(10);

        startServer();
        // 999 bytes is one short of the 1000 the size table expects, which the screen reports as
        // the wrong size.
        pack = Arrays.copyOf(pack, 999);
        GameLet.m_nativeProperties.put(GameLet.KEY_SPECIAL_FILE_URL, "http://localhost:" + server.getAddress().getPort() + "/pack");
        press("Resume");
        refreshUntilState(9);
        assertTrue(screen(), screen().contains("the server sent a file of the wrong size for version 1.0.0."));
        press("Exit");
        // Exit leads to state 18 and finishes the activity.
        refreshUntilState(18);
        assertTrue(host.activity().isFinishing());
    }

    @Test
    public void failedChecksumRefetchesThatFileOnly() throws Exception
    {
        startServer();
        launch(SIZES, () -> {
            // A one-byte file.big, a correct a.big and an all-zero b.big of the right length: only
            // b.big fails its checksum.
            write(sdFile("file.big"), new byte[1]);
            write(sdFile("a.big"), files[0]);
            write(sdFile("b.big"), new byte[SIZES[1]]);
        });
        refreshUntilState(10);
        assertTrue(screen(), screen().contains("The game has been updated"));
        press("Resume");
        refreshUntil(() -> ResDL.isResDLDone());
        // Only b.big is requested, at its place in the pack, bytes 700 to 999.
        assertEquals(Arrays.asList("bytes=700-999"), ranges);
        assertFilesLanded();
    }

    @Test
    public void downloadWithoutContentLengthIsNotRejected() throws Exception
    {
        startServer();
        // The gate opens before launch so nothing is held, and the body goes out chunked with no
        // length to compare against.
        noLength = true;
        gate.countDown();
        launch(SIZES, () -> {});
        refreshUntil(() -> ResDL.isResDLDone());
        assertFilesLanded();
    }

    /** Cancels a fresh download with Back after 800 bytes and goes on to the resume prompt. */
    private void interruptAt800() throws Exception
    {
        startServer();
        // At 800 of 1000 bytes the screen shows 80%, with all 700 bytes of a.big and 100 of b.big
        // received when Back cancels.
        holdAfter = 800;
        launch(SIZES, () -> {});
        refreshUntil(() -> screen().contains("Downloading 80%"));
        back();
        host.refresh();
        // Opened after Back, so the held response can end and the cancelled download thread can
        // finish.
        gate.countDown();
        refreshUntilState(9);
        assertTrue(screen(), screen().contains("The download was cancelled."));
        press("Retry");
        refreshUntilState(10);
    }

    @Test
    public void interruptedDownloadResumesAfterThePartialFile() throws Exception
    {
        interruptAt800();
        int[] stats = new int[3];
        // Expected {800, 1, 100}: 800 bytes are kept, so the resume starts in file index 1, b.big,
        // 100 bytes past its start at 700.
        GluDownloadResMgr.getSpecialStartPosition(stats);
        assertArrayEquals(new int[] {800, 1, 100}, stats);
        press("Resume");
        refreshUntil(() -> ResDL.isResDLDone());
        // The first request had no Range; the resume asks for bytes=800- through the end.
        assertEquals(Arrays.asList("null", "bytes=800-"), ranges);
        assertFilesLanded();
    }

    @Test
    public void resumeFromAServerThatIgnoresRangeRewritesTheFilesFromTheStart() throws Exception
    {
        interruptAt800();
        // The server now answers bytes=800- with 200 and the whole pack; the files must still come
        // out whole, so the download has to start them over.
        ignoreRange = true;
        press("Resume");
        refreshUntil(() -> ResDL.isResDLDone());
        assertFilesLanded();
    }

    @Test
    public void truncationKeepsTheRequestedLength()
    {
        assertEquals("abc", GluUtil.safeStringTruncate("abcdef", 3));
    }

    @Test
    public void expansionPackIsUnpackedFromBackToFront() throws Exception
    {
        // Cleared so the expansion pack is unpacked; tearDown sets it back.
        GameLet.DO_NOT_UNPACK_GPK = false;
        // Over one 128 KB unpack buffer, so the pack is read in two chunks from its end.
        launch(new int[] {150000, 60000}, () -> {
            // The obb holds the pack's bytes in reverse order; the files landing intact shows
            // unpacking turns them back around.
            byte[] reversed = new byte[pack.length];
            for (int i = 0; i < pack.length; i++)
            {
                reversed[i] = pack[pack.length - 1 - i];
            }
            try
            {
                File obb = File.createTempFile("pack", ".obb");
                obb.deleteOnExit();
                Files.write(obb.toPath(), reversed);
                ZombSniperHost.putExpansionPack(obb);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        refreshUntil(() -> ResDL.isResDLDone());
        assertFilesLanded();
        // After unpacking, file.big is left at a single byte and the temporary pack file is gone.
        assertEquals(1, sdFile("file.big").length());
        assertFalse(new File(GluDownloadResMgr.GPK_FILENAME).exists());
    }

    @Test
    public void statusFilesRoundTrip() throws Exception
    {
        launch(SIZES, () -> {});
        // obbrs holds status, version code, old size; a stored version other than the app's (1)
        // counts as old resources that worked.
        File obbrs = new File(GluUtil.getLocalSaveDirectory() + "obbrs");
        // Written: status 1, version code 0, old size 1234.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(obbrs)))
        {
            out.writeInt(1);
            out.writeInt(0);
            out.writeInt(1234);
        }
        ResDL.onSeparateResourcesLaunch();
        assertEquals("ANDROID_OBB_UPGRADE_OLD_RESOURCES_WORKED", ResDL.PENDING_FLURRY_EVENT);
        try (DataInputStream in = new DataInputStream(new FileInputStream(obbrs)))
        {
            // After the launch check the file holds status 6, the app's version code 1, and the
            // old size unchanged.
            assertArrayEquals(new int[] {6, 1, 1234}, new int[] {in.readInt(), in.readInt(), in.readInt()});
        }

        // dlstatus.dat: interrupted, passed once, the verified version; an old one-byte file is
        // read and rewritten in full.
        GluDownloadResMgr saved = new GluDownloadResMgr();
        // setSecondaryFilesPassed saves the status file, so the manager constructed next reads
        // back both flags and the verified version.
        saved.m_mainResFileInterrupted = true;
        saved.setSecondaryFilesPassed(true);
        GluDownloadResMgr read = new GluDownloadResMgr();
        assertTrue(read.m_mainResFileInterrupted && read.m_secondaryFilesPassedOnce);
        assertArrayEquals(new byte[] {1, 0, 0, 0}, read.m_prevVerifiedVersion);
        File dlstatus = new File(GluUtil.getLocalSaveDirectory() + "dlstatus.dat");
        // A one-byte file yields only the interrupted flag, and reading it rewrites the file at
        // its full 257 bytes.
        write(dlstatus, new byte[] {1});
        read = new GluDownloadResMgr();
        assertTrue(read.m_mainResFileInterrupted);
        assertFalse(read.m_secondaryFilesPassedOnce);
        assertEquals(257, dlstatus.length());
    }

    @Test
    public void buildVariantFollowsTheScreenAndTheTable()
    {
        // Screen size and flags are static, so they are saved here and restored in finally for the
        // other tests.
        int width = ResDL.sm_actualWidth;
        int height = ResDL.sm_actualHeight;
        try
        {
            int[][] screens = {{480, 320}, {960, 540}, {800, 600}, {1280, 720}, {2560, 1600}};
            // Expected: 480x320 gives variant 0, 960x540 gives 1, and 800x600 and larger give 2.
            int[] variants = {0, 1, 2, 2, 2};
            for (int i = 0; i < screens.length; i++)
            {
                ResDL.sm_actualWidth = screens[i][0];
                ResDL.sm_actualHeight = screens[i][1];
                // setBuildVariant also picks the URL key and the size table by variant, checked
                // against GenSettings below.
                GameLet.setBuildVariant();
                assertEquals(screens[i][0] + "x" + screens[i][1], variants[i], GameLet.m_buildVariant);
                assertEquals(GenSettings.SPECIAL_FILE_URL_KEYS[variants[i]], GameLet.KEY_SPECIAL_FILE_URL);
                assertEquals(GenSettings.SPECIAL_RES_FILESIZE_ARRAY[variants[i]], GameLet.SPECIAL_RES_FILESIZE_ARRAY);
            }
            // The table ships no compressed-texture variant, so each falls back to the plain one.
            GameLet.m_supportsPVRTCCompression = true;
            GameLet.setBuildVariant();
            assertEquals(2, GameLet.m_buildVariant);
            GameLet.m_supportsATITCCompression = true;
            GameLet.m_supportsDXTCCompression = true;
            GameLet.setBuildVariant();
            assertEquals(2, GameLet.m_buildVariant);
        }
        finally
        {
            ResDL.sm_actualWidth = width;
            ResDL.sm_actualHeight = height;
            GameLet.m_supportsATITCCompression = false;
            GameLet.m_supportsDXTCCompression = false;
            GameLet.m_supportsPVRTCCompression = false;
            // Recomputes the variant from the restored size and cleared flags, so the statics
            // match a normal launch again.
            GameLet.setBuildVariant();
        }
    }
}
