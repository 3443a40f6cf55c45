package com.nordanix.platform.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.nordanix.android.zombsniper.ZombSniper;
import com.nordanix.platform.android.resdl.GameLet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the game tests share: the started game and what reached the engine stand-in, which prints
 * each call through System.out.
 */
abstract class RunningGameTest
{
    static final String P = "com.nordanix.platform.android.";
    final Application app = RuntimeEnvironment.getApplication();
    final ByteArrayOutputStream engine = new ByteArrayOutputStream();
    private PrintStream out;
    ActivityController<ZombSniper> controller;

    @Before
    public void captureEngine()
    {
        // Kept so endGame can put the real stream back; otherwise later tests would keep printing
        // into this buffer.
        out = System.out;
        System.setOut(new PrintStream(engine, true));
    }

    @After
    public void endGame()
    {
        if (controller != null)
        {
            // Null when the test never called launchGame.
            controller.pause().stop().destroy();
        }
        System.setOut(out);
    }

    /** Launches ZombSniper and starts the game as the resource screen does once the resources are in place. */
    ZombSniper launchGame()
    {
        controller = Robolectric.buildActivity(ZombSniper.class).setup();
        // setup() has already taken the activity through create, start and resume before the game
        // starts.
        GameLet.startGame();
        return controller.get();
    }

    /** Focus and a game surface, as the device gives them. */
    GluMainView giveSurface()
    {
        controller.windowFocusChanged(true);
        // The content frame's first child holds the GluMainView as its own first child; a
        // different layout fails this cast.
        GluMainView view = (GluMainView) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
        {
            callback.surfaceCreated(view.getHolder());
            // Every registered callback hears of the surface, sized 800x480.
            callback.surfaceChanged(view.getHolder(), 4, 800, 480);
        }
        return view;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // 1000 sleeps of 10 ms make the ten seconds; each idle runs what was posted to the main
        // looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a condition that became true on the last pass still counts.
        return condition.getAsBoolean();
    }
}
