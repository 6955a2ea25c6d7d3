/*
 * Checks MainActivity's history list and its buttons. Results go into the history through save(),
 * which recognizes a drawn image, stores it with OcrApiManager.addLs and backdates the stored
 * file. restart() then clears the app's statics so that the list is read back from storage. The
 * activity is built afterwards, and its rows come from row(). Clicks are checked through the
 * intents they start, which getNextStartedActivity hands back one at a time, in order.
 */
package top.selneto.aapp.magicOcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import top.selneto.aapp.magicOcr.activity.MainActivity;
import top.selneto.aapp.magicOcr.activity.ResultActivity;
import top.selneto.aapp.magicOcr.activity.ScreenshotsActivity;
import top.selneto.aapp.magicOcr.activity.SettingActivity;
import top.selneto.aapp.magicOcr.apimanager.OcrApiManager;
import top.selneto.aapp.magicOcr.apimanager.OcrDealAbstract;
import top.selneto.aapp.magicOcr.apimanager.OcrTool_QQ;

/**
 * The start: the history list and the ways to the other screens.
 */
public class MainActivityTest extends AppTestBase {

    /** Recognizes a line of text and saves it to the history, as a confirm does. */
    private static OcrDealAbstract.result save(String text, long age) throws Exception {
        // The second argument of dealImage is passed as null here. addLs writes the result to its
        // own save folder before the file's time is changed.
        OcrDealAbstract.result result = new OcrTool_QQ().dealImage(textImage(text + ".jpg", text), null);
        OcrApiManager.addLs(result);
        // The stored result file is backdated by age milliseconds. With 60000 the OLDER entry is a
        // minute older than NEWER, which the newest-first check depends on.
        new File(result.transient_saveDir, OcrApiManager.previousResultSerializableFileName)
            .setLastModified(System.currentTimeMillis() - age);
        return result;
    }

    /**
     * No recycled view is passed, so each call builds a fresh row from the adapter's current data.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsHistoryNewestFirstAndOpensEveryScreen() throws Exception {
        OcrDealAbstract.result older = save("OLDER", 60000);
        save("NEWER", 0);
        // OLDER's thumbnail is removed before the restart, so its row is expected to fall back to
        // getNullThumbnail.
        new File(older.transient_saveDir, OcrApiManager.previousThumbnailFileName).delete();
        restart();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.activity_main_list);

        assertEquals(2, list.getAdapter().getCount());
        View newest = row(list, 0);
        // The row text ends in a newline because a formatted one-line result carries a trailing
        // "\n".
        assertEquals("NEWER\n", ((TextView) newest.findViewById(R.id.fruit_name)).getText().toString());
        // Row 0 is expected to show the time of list entry 0, so the adapter and getLsList share
        // one order.
        assertEquals(MainActivity.formatTime(OcrApiManager.getLsList().get(0).getTime()),
            ((TextView) newest.findViewById(R.id.fruit_name2)).getText().toString());
        assertNotSame(OcrApiManager.getNullThumbnail(),
            ((BitmapDrawable) ((ImageView) newest.findViewById(R.id.fruit_image)).getDrawable()).getBitmap());
        View oldest = row(list, 1);
        assertEquals("OLDER\n", ((TextView) oldest.findViewById(R.id.fruit_name)).getText().toString());
        assertSame(OcrApiManager.getNullThumbnail(),
            ((BitmapDrawable) ((ImageView) oldest.findViewById(R.id.fruit_image)).getDrawable()).getBitmap());

        // A click is expected to start ResultActivity and to leave the clicked result in
        // selectResultMap under "result".
        list.performItemClick(newest, 0, 0);
        assertEquals(ResultActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("NEWER\n", MainActivity.selectResultMap.get("result").getResultFormatString());

        main.findViewById(R.id.activity_main_setting_button).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.activity_main_screenshots_button).performClick();
        assertEquals(ScreenshotsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressDeletesAndClearEmptiesTheHistoryForGood() throws Exception {
        OcrDealAbstract.result first = save("FIRST", 0);
        save("SECOND", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.activity_main_list);
        // Both results are saved with age 0, so the test looks up FIRST's position instead of
        // assuming it.
        int position = OcrApiManager.getLsList().indexOf(first);

        // The listener is called directly, with the row view and position it would receive from a
        // long press.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, 0);

        // The folder is expected to be gone at once. The restart afterwards shows the deletion
        // also holds for history read back from storage.
        assertFalse(first.transient_saveDir.exists());
        assertEquals(1, list.getAdapter().getCount());
        restart();
        assertEquals(1, OcrApiManager.getLsList().size());
        assertEquals("SECOND\n", OcrApiManager.getLsList().get(0).getResultFormatString());

        main.findViewById(R.id.activity_main_clear_button).performClick();
        // The clear button only asks first. Idling the main looper after the positive button lets
        // any work posted there finish before the asserts run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();

        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, MainActivity.getPreviousDir().list().length);
        restart();
        assertEquals(0, OcrApiManager.getLsList().size());
    }

    @Test
    public void notificationIsPostedAgainAtStartAndOpensScreenshots() throws Exception {
        // The flag is stored and the statics are then reset. The notification MainActivity posts
        // at start must therefore come from the stored setting.
        OcrApiManager.config.setNotificationScreenshots(true);
        restart();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(ScreenshotsActivity.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
