/*
 * Launches the activity through Robolectric's full start sequence and checks what the first screen
 * leaves behind: the application class, a DummyGLView as the content view, resources not yet done,
 * and the resource and special-file URLs already present in GameLet's native properties.
 */
package com.nordanix.android.zombsniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordanix.platform.android.resdl.DummyGLView;
import com.nordanix.platform.android.resdl.GameLet;
import com.nordanix.platform.android.resdl.ResDL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher activity started as Android starts it reaches ResDL's first step.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void launchShowsDummyGLViewWithTheResourceServerProperties()
    {
        // setup() runs create, start, postCreate, resume and visible, so the checks below see the
        // state a normal start leaves.
        ActivityController<ZombSniper> controller = Robolectric.buildActivity(ZombSniper.class).setup();
        try
        {
            ZombSniper activity = controller.get();
            assertTrue(activity.getApplication() instanceof ZombSniperApplication);
            assertTrue(activity.findViewById(android.R.id.content) != null);
            // The content frame's first child is the view the activity set; a DummyGLView there
            // means the resource step is showing, not the game view.
            assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof DummyGLView);
            assertFalse(ResDL.isResDLDone());
            assertEquals("http://localhost:8642/zombsniper/file.big", GameLet.m_nativeProperties.get("Glu-Res-File-URL"));
            assertEquals("http://localhost:8642/zombsniper/special-WVGA.pack", GameLet.m_nativeProperties.get("glu-special-file-url-wvga"));
        }
        finally
        {
            // Tears the activity down in Android's order, in finally so it runs even when an
            // assertion fails.
            controller.pause().stop().destroy();
        }
    }
}
