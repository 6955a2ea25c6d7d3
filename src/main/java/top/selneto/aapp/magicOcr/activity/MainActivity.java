/*
 * Runs the start screen and holds static helpers that the other screens share. onCreate registers
 * the activity, asks for storage access, calls init, shows the screenshot notification if the
 * setting is on, then fills resultAdapter with one row per saved result from OcrApiManager. Rows
 * are built by getLsEntry and filled later by ResultEntryLoader. Background work adds rows through
 * addToTop, which posts to the main thread. Taps hand a result to ResultActivity through
 * selectResultMap, long presses delete it, and the buttons open the other screens or clear the
 * history.
 */
package top.selneto.aapp.magicOcr.activity;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import top.selneto.aapp.magicOcr.R;
import top.selneto.aapp.magicOcr.apimanager.OcrApiManager;
import top.selneto.aapp.magicOcr.apimanager.OcrDealAbstract;
import top.selneto.aapp.utils.XStackUtils;
import top.selneto.aapp.utils.XTool;
import top.selneto.aapp.utils.XUIHandler;
import top.selneto.aapp.utils.imageLoader.imageFileMemoryCache;
import top.selneto.aapp.utils.simpleListView.EntryAdapter;
import top.selneto.box.util.XMap;

/**
 * The start: the history of results, newest first, and the way to the other screens.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * The result that ResultActivity shows, under "result".
     */
    public static final XMap<OcrDealAbstract.result> selectResultMap = new XMap<>();

    /**
     * Created by getUIHandler on first use; it is bound to the main looper, so a task posted from
     * any thread runs on the main thread.
     */
    private static XUIHandler uiHandler;
    /**
     * Made by the first row that has a save folder and kept across rows and MainActivity
     * instances; it is keyed by the absolute path of the thumbnail.
     */
    private static imageFileMemoryCache thumbnailCache;
    /**
     * The list of the main screen while one is alive.
     */
    private static EntryAdapter resultAdapter;

    /**
     * setNotification and cancelNotification use the same id, so a second notify replaces the
     * notification and cancel removes the one that was posted.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Channel id, used only on Android O and later, where a notification needs a channel.
     */
    private static final String NOTIFICATION_CHANNEL = "screenshots";

    /**
     * Holds config.txt and the folders below.
     */
    public static File getDirPathFile() {
        // Only builds the path; nothing is created until init runs mkdirs, and that needs storage
        // access.
        return new File(Environment.getExternalStorageDirectory(), "magicOcr");
    }

    /**
     * One folder per saved result.
     */
    public static File getPreviousDir() {
        return new File(getDirPathFile(), "previous");
    }

    /**
     * The rotated copies that SelectActivity writes.
     */
    public static File getImageDealCacheDir() {
        return new File(getDirPathFile(), "imageDealCache");
    }

    public static File getScreenshotsDirPathFile() {
        return new File(getDirPathFile(), "screenshots");
    }

    /**
     * Synchronized so that two threads calling it at the same time cannot each create a handler.
     */
    public static synchronized XUIHandler getUIHandler() {
        if (uiHandler == null) {
            uiHandler = new XUIHandler();
        }
        return uiHandler;
    }

    /**
     * Makes the folders, loads the settings and, once, the history. Every screen calls it.
     */
    public static void init() {
        // mkdirs returns false both when the folder exists and when it can't be made; the result
        // is ignored, so without storage access this does nothing until the call from
        // onRequestPermissionsResult.
        getPreviousDir().mkdirs();
        getImageDealCacheDir().mkdirs();
        getScreenshotsDirPathFile().mkdirs();
        // The settings load before the history, and the isLoadLsList check stops every screen's
        // call from reloading the list.
        OcrApiManager.config.init();
        if (!OcrApiManager.isLoadLsList()) {
            OcrApiManager.loadLsList();
        }
    }

    /**
     * Also part of screenshot file names, so it holds no character a file name can't.
     */
    public static String formatTime(long time) {
        // A time of 21:05:03 gives a time part of "21-05-03" in the device's time zone. Locale.US
        // keeps the digits ASCII in every language, and a new formatter is made on each call, so
        // no instance is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date(time));
    }

    /**
     * setFlags replaces the intent's flags instead of adding to them; a caller starting from a
     * Context that isn't an Activity must pass FLAG_ACTIVITY_NEW_TASK.
     */
    public static void toSelectActivity(Context context, String imagePathOrigin, String imagePath, int flags) {
        Intent intent = new Intent(context, SelectActivity.class);
        intent.putExtra("imagePathOrigin", imagePathOrigin);
        intent.putExtra("imagePath", imagePath);
        intent.setFlags(flags);
        context.startActivity(intent);
    }

    /**
     * A row of the main list for the result: its thumbnail, its text and its time.
     */
    public static EntryAdapter.Entry getLsEntry(OcrDealAbstract.result result) {
        EntryAdapter.Entry entry = new EntryAdapter.Entry();
        // The click listeners read the result back from args2; the views stay empty until the
        // adapter calls the loader.
        entry.args2 = result;
        entry.setLoadCompleteDeal(new ResultEntryLoader());
        return entry;
    }

    /**
     * Static, so a row keeps no reference to the MainActivity that built it.
     */
    static class ResultEntryLoader implements EntryAdapter.Entry.entryLoadComplete {

        @Override
        public void entryLoadComplete(EntryAdapter.Entry entry) {
            OcrDealAbstract.result result = (OcrDealAbstract.result) entry.args2;
            Bitmap thumbnail = null;
            // A result with no save folder always gets the placeholder thumbnail.
            if (result.transient_saveDir != null) {
                String path = new File(result.transient_saveDir, OcrApiManager.previousThumbnailFileName).getAbsolutePath();
                if (thumbnailCache == null) {
                    thumbnailCache = new imageFileMemoryCache();
                }
                thumbnail = thumbnailCache.get(path);
                // A null decode is not cached, so a missing or broken thumbnail file is read again
                // each time the row loads.
                if (thumbnail == null && (thumbnail = XTool.file2Bitmap(path)) != null) {
                    thumbnailCache.put(path, thumbnail);
                }
            }
            entry.getImageView().setImageBitmap(thumbnail == null ? OcrApiManager.getNullThumbnail() : thumbnail);
            // A result with an exception message shows the failure text instead of any recognized
            // text.
            entry.getTitleView().setText(result.getExceptionMessage() != null
                ? entry.getTitleView().getContext().getString(R.string.identification_failure)
                : result.getResultFormatString());
            entry.getTitle2View().setText(formatTime(result.getTime()));
        }
    }

    /**
     * Called off the main thread; the row is put on top of the list there.
     */
    public static void addToTop(final EntryAdapter.Entry entry) {
        // The adapter may be touched only on the main thread, so the insert is posted there.
        getUIHandler().run(new XUIHandler.Run() {
                @Override
                public void run(Object[] p1) {
                    // Checked inside the posted task and not before posting, because onDestroy may
                    // clear the adapter in between; with no live list the row is not shown.
                    if (resultAdapter != null) {
                        resultAdapter.add(0, entry);
                    }
                }
            });
    }

    /**
     * An ongoing notification whose tap opens ScreenshotsActivity.
     */
    public static void setNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Creating the channel on each call does no harm, because an existing channel with this id
        // keeps its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, context.getString(R.string.notification_bar_screenshot), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse a single PendingIntent
        // and do not create new ones.
        PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, ScreenshotsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.notification_bar_screenshot))
            .setContentIntent(intent)
            .setOngoing(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    class ResultItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> p1, View p2, int p3, long p4) {
            // p3 is the row's position in the adapter; the static map outlives this activity, so
            // ResultActivity reads the result from it after the switch.
            selectResultMap.put("result", (OcrDealAbstract.result) resultAdapter.get(p3).args2);
            startActivity(new Intent(MainActivity.this, ResultActivity.class));
        }
    }

    /**
     * A long press deletes the result from the history and the list.
     */
    class ResultItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> p1, View p2, int p3, long p4) {
            // The entry is taken before either removal, so the history and the list both drop the
            // same result.
            EntryAdapter.Entry entry = resultAdapter.get(p3);
            OcrApiManager.removeLs(entry);
            resultAdapter.remove(entry);
            // Returning true consumes the long press, so the short click listener does not also
            // open the result.
            return true;
        }
    }

    class ClearClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface p1, int p2) {
            // The history is emptied before the list, and the toast goes to whichever activity is
            // at the top of the stack.
            OcrApiManager.clearLs();
            resultAdapter.clear();
            XStackUtils.activity.getInstance().toast(getString(R.string.clearok));
        }
    }

    class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View p1) {
            // All three buttons share one listener, which tells them apart by view id.
            switch (p1.getId()) {
                case R.id.activity_main_screenshots_button:
                    startActivity(new Intent(MainActivity.this, ScreenshotsActivity.class));
                    break;
                case R.id.activity_main_setting_button:
                    startActivity(new Intent(MainActivity.this, SettingActivity.class));
                    break;
                case R.id.activity_main_clear_button:
                    // The dialog has only a confirm button; closing it any other way leaves the
                    // history as it was.
                    AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.this);
                    bd.setTitle(getString(R.string.confirmclear));
                    bd.setPositiveButton(getString(R.string.confirm), new ClearClickListener());
                    bd.show();
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added again on resume so that the stack top is the activity in front, which the shared
        // toast uses.
        XStackUtils.activity.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if this instance created the adapter, because a newer MainActivity may
        // already have set its own; clearing it without the check would stop addToTop from
        // reaching the new list.
        if (resultAdapter != null && resultAdapter.getContext() == this) {
            resultAdapter = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This runs whether access was granted or refused; if refused, init runs again but the
        // folders still can't be made.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The folders can be made only once storage is granted.
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);

        // Registered before the layout is set, so a toast from the shared stack can already show
        // over this screen.
        XStackUtils.activity.getInstance().addActivity(this);
        setContentView(R.layout.activity_main);

        // The request only starts a dialog, so init below runs before the answer arrives and may
        // fail to make the folders on the first launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        getUIHandler();
        init();

        if (OcrApiManager.config.notificationScreenshots()) {
            setNotification(this);
        }

        // Each new MainActivity replaces the static adapter; rows keep the order of getLsList.
        resultAdapter = new EntryAdapter(this, new ArrayList<EntryAdapter.Entry>());
        for (OcrDealAbstract.result result : OcrApiManager.getLsList()) {
            resultAdapter.add(getLsEntry(result));
        }
        ListView listView = (ListView) findViewById(R.id.activity_main_list);
        listView.setAdapter(resultAdapter);
        // Both listeners read resultAdapter by position, so they rely on the list showing this
        // same adapter.
        listView.setOnItemClickListener(new ResultItemClickListener());
        listView.setOnItemLongClickListener(new ResultItemLongClickListener());

        ButtonClickListener buttons = new ButtonClickListener();
        findViewById(R.id.activity_main_screenshots_button).setOnClickListener(buttons);
        findViewById(R.id.activity_main_setting_button).setOnClickListener(buttons);
        findViewById(R.id.activity_main_clear_button).setOnClickListener(buttons);
    }
}
