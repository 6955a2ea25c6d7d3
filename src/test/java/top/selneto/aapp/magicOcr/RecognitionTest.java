/*
 * Drives SelectActivity's confirm from an image path to the history and ResultActivity. select()
 * starts the screen with only an "imagePathOrigin" extra. confirm() clicks, joins the recognition
 * thread held in the private field resultThread and idles the main looper. It then builds
 * ResultActivity from the intent that was started. Between them, the tests cover both API types,
 * rotation, a failing recognition and an unreadable file, the use counter, the result screen's
 * buttons and a repeated confirm.
 */
package top.selneto.aapp.magicOcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import top.selneto.aapp.magicOcr.activity.MainActivity;
import top.selneto.aapp.magicOcr.activity.ResultActivity;
import top.selneto.aapp.magicOcr.activity.SelectActivity;
import top.selneto.aapp.magicOcr.apimanager.OcrApiManager;
import top.selneto.aapp.magicOcr.apimanager.OcrDealAbstract;

/**
 * SelectActivity's confirm, through the stand-in OCR server, to the history and ResultActivity.
 */
public class RecognitionTest extends AppTestBase {

    /**
     * The path extra is the only input the screen is given. Each test's image comes from
     * textImage.
     */
    private static SelectActivity select(File origin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectActivity.class)
            .putExtra("imagePathOrigin", origin.getAbsolutePath());
        return Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
    }

    /** Confirms, waits for the recognition thread and opens the screen it starts. */
    private static ResultActivity confirm(SelectActivity select) throws Exception {
        select.findViewById(R.id.activity_select_confirm_button).performClick();
        ((Thread) get(select, "resultThread")).join(60000);
        // Anything the thread posted to the main looper runs here, before the started intent is
        // read.
        idleMainLooper();
        Intent started = shadowOf(select).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ResultActivity.class, started).setup().get();
    }

    private static String text(ResultActivity result) {
        return ((EditText) result.findViewById(R.id.activityresultTextView1)).getText().toString();
    }

    @Test
    public void qqRecognizesSavesAndShows() throws Exception {
        OcrApiManager.config.setApiType(OcrDealAbstract.api_type.QQ);
        // MainActivity is built before the confirm, so its live list must show the new entry
        // without a restart.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File image = textImage("qq.jpg", "HELLO WORLD", "MAGIC TEXT");

        String shown = text(confirm(select(image)));

        // QQ results end each line with "\n", including the last one.
        assertEquals("HELLO WORLD\nMAGIC TEXT\n", shown);
        // Entry 0 of getLsList is the newest result, here the only one.
        OcrDealAbstract.result saved = OcrApiManager.getLsList().get(0);
        assertEquals(OcrDealAbstract.api_type.QQ, saved.getApiType());
        assertEquals(image.getAbsolutePath(), saved.getImageOriginFilePath());
        assertTrue(new File(saved.transient_saveDir, OcrApiManager.previousResultSerializableFileName).isFile());
        assertTrue(new File(saved.transient_saveDir, OcrApiManager.previousThumbnailFileName).isFile());
        ListView list = main.findViewById(R.id.activity_main_list);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void sogouRecognizesOverHttps() throws Exception {
        OcrApiManager.config.setApiType(OcrDealAbstract.api_type.SoGou);

        String shown = text(confirm(select(textImage("sogou.jpg", "HELLO WORLD", "MAGIC TEXT"))));

        // SoGou's lines are joined with nothing between them.
        assertEquals("HELLO WORLDMAGIC TEXT", shown);
        assertEquals(OcrDealAbstract.api_type.SoGou, OcrApiManager.getLsList().get(0).getApiType());
    }

    @Test
    public void rotatedImageIsSavedInTheCacheAndRecognized() throws Exception {
        SelectActivity select = select(textImage("rotate.jpg", "HELLO WORLD"));
        // textImage draws one line at 640 by 80 + 70 = 150. After the rotate button, the processed
        // image is expected to be 150 wide and 640 high, and stored in the image deal cache rather
        // than next to the original.
        select.findViewById(R.id.activity_select_rotate_button).performClick();

        confirm(select);

        OcrDealAbstract.result result = MainActivity.selectResultMap.get("result");
        File dealFile = new File(result.getImageDealFilePath());
        assertEquals(MainActivity.getImageDealCacheDir(), dealFile.getParentFile());
        BufferedImage rotated = ImageIO.read(dealFile);
        assertEquals(150, rotated.getWidth());
        assertEquals(640, rotated.getHeight());
        assertEquals(OcrDealAbstract.result_type.YES, result.getState());
    }

    @Test
    public void rejectedUploadShowsTheFailure() throws Exception {
        // The file holds text bytes rather than a JPEG, so the upload is expected to be turned
        // down.
        File notAnImage = new File(MainActivity.getScreenshotsDirPathFile(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(notAnImage)) {
            out.write("no image here".getBytes());
        }

        String shown = text(confirm(select(notAnImage)));

        assertEquals("Recognition failed:\nimage not recognized", shown);
        // A recognition that fails is still saved to the history, with state NO.
        assertEquals(OcrDealAbstract.result_type.NO, OcrApiManager.getLsList().get(0).getState());
    }

    @Test
    public void unreadableFileIsToasted() throws Exception {
        // This file is never created, so reading it is expected to fail before any recognition
        // starts.
        SelectActivity select = select(new File(MainActivity.getScreenshotsDirPathFile(), "gone.jpg"));
        // confirm() is not used here, because no ResultActivity is expected to start.
        select.findViewById(R.id.activity_select_confirm_button).performClick();
        ((Thread) get(select, "resultThread")).join(60000);
        idleMainLooper();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Recognition failed:java.io.FileNotFoundException"));
        // Unlike a refused upload, an unreadable file is only reported in a toast and leaves the
        // history empty.
        assertTrue(OcrApiManager.getLsList().isEmpty());
    }

    @Test
    public void tenthRecognitionAsksForSupport() throws Exception {
        // Starting from 9 makes this confirm the tenth, which is expected to raise the count to 10
        // and show the support dialog.
        OcrApiManager.config.setUseNumber(9);

        confirm(select(textImage("tenth.jpg", "TEN")));

        assertEquals(10, OcrApiManager.config.getUseNumber());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.support_message),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void resultScreenCopiesInformsSplitsAndShares() throws Exception {
        ResultActivity result = confirm(select(textImage("actions.jpg", "HELLO WORLD")));

        // Copy is expected to place the shown text, with its trailing newline, on the clipboard.
        result.findViewById(R.id.activity_result_copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("HELLO WORLD\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        result.findViewById(R.id.activity_result_info_button).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The info dialog's text is read from the first child of its custom view.
        String infoText = ((TextView) ((android.view.ViewGroup) shadowOf(info).getView()).getChildAt(0)).getText().toString();
        assertTrue(infoText, infoText.contains("Recognition service:QQ\n") && infoText.contains("State:Successful\n"));

        ImageView image = result.findViewById(R.id.activityresultImageView1);
        // The check button toggles the image: the first press shows a drawable and the second
        // clears it.
        result.findViewById(R.id.activity_result_check_button).performClick();
        assertNotNull(image.getDrawable());
        result.findViewById(R.id.activity_result_check_button).performClick();
        assertEquals(null, image.getDrawable());

        result.findViewById(R.id.activity_result_share_button).performClick();
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share button starts a chooser that wraps a send intent carrying the result text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("HELLO WORLD\n", share.getStringExtra(Intent.EXTRA_TEXT));

        ResultActivity.shareMsg(RuntimeEnvironment.getApplication(), "Share", "from the app");
        chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Masking checks only that NEW_TASK is set when sharing from the application context.
        // Other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void secondConfirmCancelsTheFirstRecognition() throws Exception {
        SelectActivity select = select(textImage("twice.jpg", "TWICE"));
        // The first click starts a thread that the second confirm is expected to replace.
        select.findViewById(R.id.activity_select_confirm_button).performClick();
        Thread first = (Thread) get(select, "resultThread");

        confirm(select);
        first.join(60000);
        idleMainLooper();

        // confirm() already took the intent of the second run. No further intent and a single
        // history entry show that the first run's result was dropped.
        assertEquals(null, shadowOf(select).getNextStartedActivity());
        assertEquals(1, OcrApiManager.getLsList().size());
    }
}
