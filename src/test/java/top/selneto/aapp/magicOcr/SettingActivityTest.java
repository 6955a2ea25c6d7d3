/*
 * Checks SettingActivity's rows. These are the API choice, the image cache size, the screenshots
 * size and the notification switch, in list positions 0 to 3. open() builds the activity and every
 * row view once. Rows are driven with performItemClick, and their dialogs are found through
 * ShadowAlertDialog. Subtitles are read from the adapter's entries, and restart() checks that each
 * choice was stored.
 */
package top.selneto.aapp.magicOcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import top.selneto.aapp.magicOcr.activity.MainActivity;
import top.selneto.aapp.magicOcr.activity.SettingActivity;
import top.selneto.aapp.magicOcr.apimanager.OcrApiManager;
import top.selneto.aapp.magicOcr.apimanager.OcrDealAbstract;
import top.selneto.aapp.utils.XTool;
import top.selneto.aapp.utils.simpleListView.EntryAdapter;

public class SettingActivityTest extends AppTestBase {

    /** The device's media store, as far as clearing screenshots asks it: the rows it deletes. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static and shared by every test. Each delete adds one line made of the URI, the
         * selection and the first argument.
         */
        static final List<String> deleted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deleted.add(uri + " " + selection + " " + args[0]);
            // Answering 1 tells the caller that one row was deleted.
            return 1;
        }
    }

    private SettingActivity setting;
    private ListView list;
    private View[] rows;

    private void open() {
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        list = setting.findViewById(R.id.activitysettingListView1);
        // The row views are built once per open, with one entry for each adapter item.
        rows = new View[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getAdapter().getView(i, null, list);
        }
    }

    private String subtitle(int row) {
        // The subtitle comes from the entry's own view, so it reflects later changes without
        // rebuilding the rows.
        return ((EntryAdapter) list.getAdapter()).get(row).getTitle2View().getText().toString();
    }

    /** Taps the setting row, picks the option with that label and confirms. */
    private void choose(int row, String option) {
        list.performItemClick(rows[row], row, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = (ListView) shadowOf(dialog).getView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Each option view's first child is a group whose second child is the label. Clicking
            // that label selects the option.
            ViewGroup line = (ViewGroup) ((ViewGroup) options.getAdapter().getView(i, null, options)).getChildAt(0);
            if (((TextView) line.getChildAt(1)).getText().toString().equals(option)) {
                line.getChildAt(1).performClick();
            }
        }
        // The choice only takes effect once the positive button is pressed and the looper has run.
        confirm(dialog);
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    private static void fill(File dir) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, "x.jpg"))) {
            // 2048 bytes is 2048 / 1024 = 2.0 KB, the size the cache row is expected to show.
            out.write(new byte[2048]);
        }
    }

    @Test
    public void apiChoiceIsKeptInConfigAcrossARestart() throws Exception {
        open();
        assertEquals("QQ", subtitle(0));

        choose(0, "SoGou");

        assertEquals("SoGou", subtitle(0));
        // The choice is stored in config.txt under "apitype", in lower case.
        assertEquals("sogou", XTool.config.getConfig(new File(MainActivity.getDirPathFile(), "config.txt")).get("apitype"));
        // Storing null and then restarting is expected to read back as QQ. A second choice and
        // restart then show that SoGou is kept.
        OcrApiManager.config.setApiType(null);
        restart();
        assertEquals(OcrDealAbstract.api_type.QQ, OcrApiManager.config.getApiType());
        choose(0, "SoGou");
        restart();
        assertEquals(OcrDealAbstract.api_type.SoGou, OcrApiManager.config.getApiType());
    }

    @Test
    public void clearsTheImageCacheAndTheScreenshots() throws Exception {
        fill(MainActivity.getImageDealCacheDir());
        fill(MainActivity.getScreenshotsDirPathFile());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        open();
        assertEquals("2.0 KB", subtitle(1));

        list.performItemClick(rows[1], 1, 0);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, MainActivity.getImageDealCacheDir().list().length);
        assertEquals("0 B", subtitle(1));
        assertEquals("Cleared", ShadowToast.getTextOfLatestToast());
        // Clearing the cache leaves the screenshots folder alone: its one file is still there.
        assertEquals(1, MainActivity.getScreenshotsDirPathFile().list().length);

        list.performItemClick(rows[2], 2, 0);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, MainActivity.getScreenshotsDirPathFile().list().length);
        // Each removed screenshot is also deleted from the media store, selected by "_data=?" with
        // the file's absolute path.
        assertEquals("content://media/external/images/media _data=? "
            + new File(MainActivity.getScreenshotsDirPathFile(), "x.jpg").getAbsolutePath(), MediaStoreProvider.deleted.get(0));
        // The folder is emptied but kept.
        assertTrue(MainActivity.getScreenshotsDirPathFile().isDirectory());
        assertEquals("0 B", subtitle(2));
    }

    @Test
    public void notificationSwitchPostsAndCancels() throws Exception {
        open();
        NotificationManager manager = (NotificationManager) setting.getSystemService(Context.NOTIFICATION_SERVICE);

        // "On" is expected to post exactly one notification and "Off" to cancel it. The restart
        // shows that "Off" was stored.
        choose(3, "On");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("On", subtitle(3));

        choose(3, "Off");
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        restart();
        assertEquals(false, OcrApiManager.config.notificationScreenshots());
    }
}
