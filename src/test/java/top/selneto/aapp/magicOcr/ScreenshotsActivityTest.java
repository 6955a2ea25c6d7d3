/*
 * Checks ScreenshotsActivity with its capture replaced. shotter() builds a FrameShotter whose
 * frame is a drawn JPEG. It puts a MediaProjection around a recording proxy into the private
 * mMediaProjection field and installs the shotter in the static ScreenshotsActivity.shotter. The
 * proxy's calls land in the shared calls list, which later assertions read in order.
 */
package top.selneto.aapp.magicOcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import top.selneto.aapp.magicOcr.activity.FrameShotter;
import top.selneto.aapp.magicOcr.activity.MainActivity;
import top.selneto.aapp.magicOcr.activity.ScreenshotsActivity;
import top.selneto.aapp.magicOcr.activity.SelectActivity;

/**
 * The screenshot screen. The host has no MediaProjection: the frame comes from FrameShotter.
 */
public class ScreenshotsActivityTest extends AppTestBase {

    /**
     * JUnit creates a new instance for each test, so the list starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();

    /** An implementation of the interface that only records the names of the methods called. */
    private <T> T recorder(Class<T> type) {
        // add always returns true, so boolean methods answer false and every other method gets
        // null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
            (proxy, method, args) -> calls.add(method.getName()) && method.getReturnType() == boolean.class ? false : null));
    }

    private FrameShotter shotter(Activity activity, String frameText) throws Exception {
        // The frame is a single text line, 640 wide and 150 high.
        FrameShotter shotter = new FrameShotter(activity, BitmapFactory.decodeFile(textImage("frame.jpg", frameText).getPath()));
        Field projection = ScreenshotsActivity.Shotter.class.getDeclaredField("mMediaProjection");
        projection.setAccessible(true);
        // The projection is set before the shotter is installed, so the activity never sees a
        // shotter without one.
        projection.set(shotter, new MediaProjection(activity, recorder(IMediaProjection.class)));
        set(ScreenshotsActivity.class, "shotter", shotter);
        return shotter;
    }

    @Test
    public void asksForCapturePermissionAndLeavesWhenRefused() {
        ScreenshotsActivity screenshots = Robolectric.buildActivity(ScreenshotsActivity.class).setup().get();

        ShadowActivity.IntentForResult request = shadowOf(screenshots).getNextStartedActivityForResult();
        // The permission request is expected under this request code. Refusing it is expected to
        // finish the activity.
        assertEquals(10387, request.requestCode);
        shadowOf(screenshots).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        assertTrue(screenshots.isFinishing());
    }

    @Test
    public void selectButtonSavesTheFrameAndOpensSelect() throws Exception {
        ScreenshotsActivity screenshots = Robolectric.buildActivity(ScreenshotsActivity.class).setup().get();
        shotter(screenshots, "FRAME");
        View button = screenshots.findViewById(R.id.activityScreenshotsButton1);

        button.performClick();

        // Pressing the button hides it and finishes the activity. The frame is then saved on a
        // separate thread.
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertTrue(screenshots.isFinishing());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The saving thread is found by its class name and joined for at most 5 seconds each.
            // The main looper is idled only after that, so the next intent is the one that saving
            // started.
            if (thread.getClass().getName().endsWith("DelayedSaveThread")) {
                thread.join(5000);
            }
        }
        idleMainLooper();
        Intent select = shadowOf(screenshots).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), select.getComponent().getClassName());
        File saved = new File(select.getStringExtra("imagePathOrigin"));
        assertEquals(MainActivity.getScreenshotsDirPathFile(), saved.getParentFile());
        // The saved file keeps the frame's 640-pixel width.
        assertEquals(640, ImageIO.read(saved).getWidth());
        assertEquals(null, ScreenshotsActivity.getInstance());
        // The projection is expected to be started and then stopped, exactly once each and in that
        // order.
        assertEquals(Arrays.asList("start", "stop"), calls);
    }

    @Test
    public void leavingWithoutASelectionPausesAndStopsTheCapture() throws Exception {
        ActivityController<ScreenshotsActivity> controller = Robolectric.buildActivity(ScreenshotsActivity.class).setup();
        shotter(controller.get(), "FRAME");
        // The lifecycle recorder writes into the same calls list as the projection proxy.
        controller.get().getApplication().registerActivityLifecycleCallbacks(recorder(Application.ActivityLifecycleCallbacks.class));

        controller.pause();

        // Pausing alone, without a stop, is expected to end the capture and finish the activity.
        assertTrue(calls.contains("onActivityPaused") && !calls.contains("onActivityStopped"));
        assertTrue(calls.contains("stop"));
        assertTrue(controller.get().isFinishing());
        assertEquals(null, ScreenshotsActivity.getInstance());
    }
}
