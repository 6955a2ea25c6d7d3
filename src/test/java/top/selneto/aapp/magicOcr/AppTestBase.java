package top.selneto.aapp.magicOcr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import top.selneto.aapp.magicOcr.activity.MainActivity;
import top.selneto.aapp.magicOcr.apimanager.OcrApiManager;

/**
 * Each test starts as a fresh process would: the app's statics forget the settings and the
 * history, which are then read back from this test's own storage.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void restart() throws Exception {
        set(OcrApiManager.config.class, "init", false);
        set(OcrApiManager.class, "isLoadLsList", false);
        MainActivity.init();
    }

    protected static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * A JPEG of black lines of text on white, drawn by the JVM, not by the host.
     */
    protected static File textImage(String name, String... lines) throws Exception {
        BufferedImage image = new BufferedImage(640, 80 + 70 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 44));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 30, 90 + 70 * i);
        }
        File file = new File(MainActivity.getScreenshotsDirPathFile(), name);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    protected static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
