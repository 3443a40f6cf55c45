/*
 * Drives ResDLNativeCallback's int and string events directly, after swapping GameLet's
 * special-resource name and size arrays for a three-file pack. event and stringEvent wrap the
 * callback so each assertion is one line. The activity is built before any event, and the finally
 * block puts the arrays back and tears the activity down.
 */
package com.nordanix.platform.android.resdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nordanix.android.zombsniper.ZombSniper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The engine's questions to ResDL, with a small pack of three files as the special resources.
 */
@RunWith(RobolectricTestRunner.class)
public class ResDLNativeCallbackTest
{
    private static int event(int e, String name)
    {
        // Sends the name's bytes in the default charset with a zero second argument, and returns
        // the int answer unchanged.
        return ResDLNativeCallback.resdlEvent(e, 0, name.getBytes());
    }

    private static String stringEvent(int e)
    {
        byte[] b = ResDLNativeCallback.resdlStringEvent(e, 0, null);
        // A null answer stays null, so the assertions can tell "nothing pending" from a real
        // answer.
        return (b == null) ? null : new String(b);
    }

    @Test
    public void answersAboutTheResourcePackAndPendingEvents() throws Exception
    {
        ActivityController<ZombSniper> controller = Robolectric.buildActivity(ZombSniper.class).setup();
        String[] names = GameLet.SPECIAL_RES_FILENAME_ARRAY;
        int[] sizes = GameLet.SPECIAL_RES_FILESIZE_ARRAY;
        GameLet.SPECIAL_RES_FILENAME_ARRAY = new String[] {"a.big", "b.pak", "c.pak"};
        GameLet.SPECIAL_RES_FILESIZE_ARRAY = new int[] {10, 20, 30};
        try
        {
            // Event 2 gives 1 for a .big name even when it is unlisted, 1 for a listed .pak and 0
            // for an unlisted .pak; the folder prefix does not matter.
            assertEquals(1, event(2, "data/x.big"));
            assertEquals(1, event(2, "data/b.pak"));
            assertEquals(0, event(2, "data/x.pak"));
            assertEquals(GameLet.DO_NOT_UNPACK_GPK ? 1 : 0, ResDLNativeCallback.resdlEvent(99, 0, null));

            // For b.pak, the second of sizes 10, 20, 30: event 100 gives the sizes before it (10),
            // 101 the sizes through it (10 + 20 = 30) and 102 its own size (20).
            assertEquals(10, event(100, "data/b.pak"));
            assertEquals(30, event(101, "data/b.pak"));
            assertEquals(20, event(102, "data/b.pak"));
            assertEquals(0, event(100, "a.big"));
            // An unknown name is the pack's last file.
            assertEquals(30, event(100, "x.pak"));
            // As the last file, x.pak has 10 + 20 = 30 before it and a size of 30.
            assertEquals(30, event(102, "x.pak"));

            ResDL.PENDING_FLURRY_EVENT = "EVENT";
            ResDL.PENDING_FLURRY_PAYLOAD = "PLAN_A";
            // The first read gives the value with a trailing NUL; the second read gets null, as
            // the value is cleared.
            assertEquals("EVENT\0", stringEvent(104));
            assertNull(stringEvent(104));
            assertEquals("PLAN_A\0", stringEvent(105));
            assertNull(stringEvent(105));
            assertEquals(GluDownloadResMgr.GPK_FILENAME == null ? null : GluDownloadResMgr.GPK_FILENAME + "\0", stringEvent(30));

            // Once ResDL is done: the folder of the resource file.
            File resource = new File(GluUtil.getDiskFilename());
            resource.createNewFile();
            ResDL.onReadyToLaunchGame();
            assertEquals(resource.getParent() + "/\0", stringEvent(1));
        }
        finally
        {
            // Restored because the arrays are static and other tests read them.
            GameLet.SPECIAL_RES_FILENAME_ARRAY = names;
            GameLet.SPECIAL_RES_FILESIZE_ARRAY = sizes;
            controller.pause().stop().destroy();
        }
    }
}
