/*
 * Plays the device around the ZombSniper activity under Robolectric: it launches the activity,
 * drives DummyGLView's renderer with a proxy GL10, then alternates screen refreshes with button
 * presses. refresh advances the main looper by the wall-clock time since the previous call, lays
 * out and draws the window into a bitmap, and prints the resource screen and dialogs when they
 * change. launch must run before the other instance methods, which use the controller it creates;
 * runGame needs the game view showing, and finish saves the last drawn frame as a PNG. The other
 * tests in this package use the same helpers.
 */
package com.nordanix.android.zombsniper;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.nordanix.platform.android.GluMainView;
import com.nordanix.platform.android.resdl.DummyGLView;
import com.nordanix.platform.android.resdl.ResDL;
import com.nordanix.platform.android.resdl.ResFileDownloadView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start example: runs the game in Robolectric as a device would, from launch to ticking
 * frames. It plays the device's part only: the GL driver, the screen refresh, the surface and the
 * player's presses (-Dzombsniper.press=Label,Label). -Dzombsniper.obb=FILE puts an expansion pack
 * where the store puts it. Run with: mvn -q test -Dtest=ZombSniperHost
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ZombSniperHost
{
    static final int WIDTH = 800;
    static final int HEIGHT = 480;

    private ActivityController<ZombSniper> m_controller;
    /**
     * The frame refresh draws into and finish saves, sized to the window the host lays out.
     */
    private Bitmap m_screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    /**
     * Last printed screen description, so an unchanged screen is not printed again.
     */
    private String m_lastScreen = "";
    private Dialog m_lastDialog;
    /**
     * Wall-clock time of the previous refresh; 0 until the first, which advances the looper by
     * nothing.
     */
    private long m_lastRefresh;

    @Test
    public void run() throws Exception
    {
        String obb = System.getProperty("zombsniper.obb");
        if (obb != null)
        {
            putExpansionPack(new File(obb));
        }
        List<String> presses = new ArrayList<String>();
        String press = System.getProperty("zombsniper.press");
        if (press != null && !press.isEmpty())
        {
            // Labels are pressed in the order given, each once it appears on screen.
            presses.addAll(Arrays.asList(press.split(",")));
        }
        launch();
        boolean started = refreshUntilSettled(presses, 15 * 60 * 1000);
        if (started)
        {
            runGame(1000);
        }
        finish();
    }

    /** Links (or copies) the pack into Android/obb/<package>/ under external storage. */
    static void putExpansionPack(File pack) throws Exception
    {
        // Only the main obb for version code 1 is placed, under the package's directory on
        // external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.nordanix.android.zombsniper");
        dir.mkdirs();
        File target = new File(dir, "main.1.com.nordanix.android.zombsniper.obb");
        // Any earlier link or copy is removed first, since creating a link or copying fails when
        // the target exists.
        target.delete();
        try
        {
            // A symbolic link avoids copying a large pack; where a link cannot be made the file is
            // copied instead.
            Files.createSymbolicLink(target.toPath(), pack.getAbsoluteFile().toPath());
        }
        catch (Exception e)
        {
            Files.copy(pack.toPath(), target.toPath());
        }
    }

    /** Launches ZombSniper, gives it focus and plays the GL driver for DummyGLView. */
    void launch() throws Exception
    {
        // The device's storage: 4 GB free where the download is saved.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // setup() runs the full start; the focus change follows as the window would receive it.
        m_controller = Robolectric.buildActivity(ZombSniper.class).setup();
        m_controller.windowFocusChanged(true);
        DummyGLView dummy = (DummyGLView) contentView();
        // The renderer is read from GLSurfaceView's private field so the host can call it in the
        // GL thread's place.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(dummy);
        // The proxy answers glGetString with an extension list for GL_EXTENSIONS and "host" for
        // any other name; every other call returns null.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> method.getName().equals("glGetString")
                        ? ((Integer) args[0] == GL10.GL_EXTENSIONS ? "GL_OES_compressed_ETC1_RGB8_texture GL_OES_texture_npot" : "host")
                        : null);
        // Created then changed, the order a GL thread calls them, with the host's 800x480 size.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
    }

    ZombSniper activity()
    {
        return m_controller.get();
    }

    View contentView()
    {
        // The content frame's first child is the view the activity last set: DummyGLView during
        // the resource step, a ViewGroup once the game is shown.
        return ((ViewGroup) activity().findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Refreshes the screen until the game starts, the screen stays the same for a few seconds
     * with no press left to make, or the time runs out. Returns whether the game started.
     */
    boolean refreshUntilSettled(List<String> presses, long timeoutMs) throws Exception
    {
        // Worked through: with no presses left, three seconds without a printed change returns
        // false; a press resets that timer, and the loop returns true as soon as resources are
        // done and the content is the game's ViewGroup.
        long end = System.currentTimeMillis() + timeoutMs;
        long unchangedSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end)
        {
            if (refresh())
            {
                unchangedSince = System.currentTimeMillis();
            }
            if (ResDL.isResDLDone() && contentView() instanceof ViewGroup)
            {
                return true;
            }
            // Only the first pending label is tried on each pass, so presses happen in order.
            if (!presses.isEmpty() && pressButton(presses.get(0)))
            {
                presses.remove(0);
                unchangedSince = System.currentTimeMillis();
            }
            else if (System.currentTimeMillis() - unchangedSince > 3000 && presses.isEmpty())
            {
                return false;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** One screen refresh: runs the main looper for the time gone by and draws the window. */
    boolean refresh()
    {
        long now = System.currentTimeMillis();
        // Advancing by elapsed wall time keeps delayed messages on the looper in step with real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(m_lastRefresh == 0 ? 0 : now - m_lastRefresh));
        m_lastRefresh = now;
        View screen = activity().getWindow().getDecorView();
        // Measure and layout run only when a layout is requested or before the first one, while
        // the width is not yet 800.
        if (screen.isLayoutRequested() || screen.getWidth() != WIDTH)
        {
            screen.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, WIDTH, HEIGHT);
        }
        screen.draw(new Canvas(m_screen));
        // A second idle runs work posted while drawing.
        shadowOf(Looper.getMainLooper()).idle();
        // The result says whether anything printed changed, which refreshUntilSettled uses to tell
        // a settled screen.
        return printScreen();
    }

    /** Prints the resource screen and any dialog when they change. */
    boolean printScreen()
    {
        boolean changed = false;
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each dialog is printed once, when it is the newest and showing; it is read as an
        // AlertDialog for its title and message.
        if (dialog != null && dialog != m_lastDialog && dialog.isShowing())
        {
            m_lastDialog = dialog;
            System.out.println("[host] dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / "
                    + shadowOf((AlertDialog) dialog).getMessage());
            changed = true;
        }
        ResFileDownloadView screen = ResFileDownloadView.instance;
        if (screen != null && screen.m_widgets != null)
        {
            String text = describe(screen);
            if (!text.equals(m_lastScreen))
            {
                m_lastScreen = text;
                System.out.println("[host] " + text);
                changed = true;
            }
        }
        return changed;
    }

    static String describe(ResFileDownloadView screen)
    {
        StringBuilder text = new StringBuilder("state " + screen.m_state);
        // Iterates a copy of the widget list; only titles, text areas and buttons are described,
        // in list order.
        for (Object widget : screen.m_widgets.toArray())
        {
            if (widget instanceof ResFileDownloadView.GluTitlebar)
            {
                text.append(" | title: ").append(((ResFileDownloadView.GluTitlebar) widget).m_label);
            }
            else if (widget instanceof ResFileDownloadView.GluTextArea)
            {
                text.append(" | text: ").append(((ResFileDownloadView.GluTextArea) widget).m_text);
            }
            else if (widget instanceof ResFileDownloadView.GluButton)
            {
                text.append(" | [").append(((ResFileDownloadView.GluButton) widget).m_label).append("]");
            }
        }
        return text.toString();
    }

    /** Taps the button with this label if the screen shows it. */
    boolean pressButton(String label)
    {
        ResFileDownloadView screen = ResFileDownloadView.instance;
        if (screen == null)
        {
            return false;
        }
        // Iterates a copy of the widget list and taps the first button whose label matches.
        for (Object widget : screen.m_widgets.toArray())
        {
            if (widget instanceof ResFileDownloadView.GluButton && label.equals(((ResFileDownloadView.GluButton) widget).m_label))
            {
                ResFileDownloadView.GluButton button = (ResFileDownloadView.GluButton) widget;
                // Taps the midpoint between m_x and m_dx and between m_y and m_dy: m_x 100 and
                // m_dx 300 give x 200.
                float x = (button.m_x + button.m_dx) / 2f;
                float y = (button.m_y + button.m_dy) / 2f;
                long now = SystemClock.uptimeMillis();
                System.out.println("[host] press: " + label);
                // A down then an up at the same time and place make one tap on the screen view.
                screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                return true;
            }
        }
        return false;
    }

    /** Gives the game view its surface and lets it tick for a while, as the device would. */
    void runGame(long millis) throws Exception
    {
        // Focus is given again because the game view has replaced the resource screen.
        m_controller.windowFocusChanged(true);
        // The game's GluMainView is the first child of the content ViewGroup.
        GluMainView mainView = (GluMainView) ((ViewGroup) contentView()).getChildAt(0);
        SurfaceHolder holder = mainView.getHolder();
        // Each registered callback is told the surface was created and then sized, as a device
        // does when the surface appears.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) mainView).getFakeSurfaceHolder().getCallbacks())
        {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 4, WIDTH, HEIGHT);
        }
        long end = System.currentTimeMillis() + millis;
        // Refreshes every 50 ms so the game's posted work runs for about the given time.
        while (System.currentTimeMillis() < end)
        {
            refresh();
            Thread.sleep(50);
        }
    }

    /** Pauses, stops and destroys the activity as Android would, and saves the last screen. */
    void finish() throws Exception
    {
        // The activity is torn down first; the bitmap still holds the last frame drawn.
        m_controller.pause().stop().destroy();
        File out = new File("target/zombsniper-screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out))
        {
            m_screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[host] screen saved: " + out.getAbsolutePath());
    }
}
