package top.selneto.aapp.magicOcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import top.selneto.aapp.magicOcr.activity.FrameShotter;
import top.selneto.aapp.magicOcr.activity.MainActivity;
import top.selneto.aapp.magicOcr.activity.ScreenshotsActivity;
import top.selneto.aapp.magicOcr.activity.SelectActivity;

/**
 * The screenshot screen. The host has no MediaProjection: the frame comes from FrameShotter.
 */
public class ScreenshotsActivityTest extends AppTestBase {

    @Test
    public void asksForCapturePermissionAndLeavesWhenRefused() {
        ScreenshotsActivity screenshots = Robolectric.buildActivity(ScreenshotsActivity.class).setup().get();

        ShadowActivity.IntentForResult request = shadowOf(screenshots).getNextStartedActivityForResult();
        assertEquals(10387, request.requestCode);
        shadowOf(screenshots).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        assertTrue(screenshots.isFinishing());
    }

    @Test
    public void selectButtonSavesTheFrameAndOpensSelect() throws Exception {
        ScreenshotsActivity screenshots = Robolectric.buildActivity(ScreenshotsActivity.class).setup().get();
        set(ScreenshotsActivity.class, "shotter",
            new FrameShotter(screenshots, BitmapFactory.decodeFile(textImage("frame.jpg", "FRAME").getPath())));
        View button = screenshots.findViewById(R.id.activityScreenshotsButton1);

        button.performClick();

        assertEquals(View.INVISIBLE, button.getVisibility());
        assertTrue(screenshots.isFinishing());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("DelayedSaveThread")) {
                thread.join(5000);
            }
        }
        idleMainLooper();
        Intent select = shadowOf(screenshots).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), select.getComponent().getClassName());
        File saved = new File(select.getStringExtra("imagePathOrigin"));
        assertEquals(MainActivity.getScreenshotsDirPathFile(), saved.getParentFile());
        assertEquals(640, ImageIO.read(saved).getWidth());
        assertEquals(null, ScreenshotsActivity.getInstance());
    }
}
