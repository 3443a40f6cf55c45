/*
 * Places an empty pack of the right size where the store puts expansion files, launches through
 * ZombSniperHost and checks that the resource step finishes without a download and that the game
 * then runs. Standard output is captured because the engine's calls print lines there, and the
 * order of those lines shows onCreate ran before the first frame.
 */
package com.nordanix.android.zombsniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordanix.platform.android.resdl.GenSettings;
import com.nordanix.platform.android.resdl.GluUtil;
import com.nordanix.platform.android.resdl.ResDL;
import com.nordanix.platform.android.resdl.ResFileDownloadView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With the expansion pack where the store puts it, launch goes straight to play and the game
 * starts on the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void expansionPackStartsTheGameOnTheEngine() throws Exception
    {
        File pack = File.createTempFile("pack", ".obb");
        pack.deleteOnExit();
        try (RandomAccessFile file = new RandomAccessFile(pack, "rw"))
        {
            // The 800x480 variant's special files, as one sparse file.
            file.setLength(GluUtil.sumIntArray(GenSettings.SPECIAL_RES_FILESIZE_ARRAY[1]));
        }
        ZombSniperHost.putExpansionPack(pack);

        PrintStream out = System.out;
        ByteArrayOutputStream engine = new ByteArrayOutputStream();
        // An autoflushing stream collects what the engine prints; finally restores System.out and
        // echoes it, even on failure.
        System.setOut(new PrintStream(engine, true));
        ZombSniperHost host = new ZombSniperHost();
        try
        {
            host.launch();
            assertTrue(host.refreshUntilSettled(new ArrayList<String>(), 60000));
            assertEquals(17, ResFileDownloadView.instance.m_state);
            assertTrue(ResDL.isResDLDone());
            host.runGame(300);
        }
        finally
        {
            host.finish();
            System.setOut(out);
            out.print(engine);
        }
        String lines = engine.toString();
        assertTrue(lines.contains("GluPlatformActivityJNI.onCreate("));
        assertTrue(lines.contains("GluPlatformActivityJNI.onDrawFrame("));
        assertTrue(lines.indexOf("onCreate(") < lines.indexOf("onDrawFrame("));
    }
}
