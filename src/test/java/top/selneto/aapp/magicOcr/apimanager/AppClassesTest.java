/*
 * Checks the lower-level classes directly. It covers the config file, API type lookup, the write
 * and read of a result, folder helpers, the activity stack, the file and memory caches,
 * EntryAdapter and AlertDialogSingleSelectView. Files go under MainActivity's folders in the
 * test's storage. restart() from the base class forces the config to be read back from the file.
 */
package top.selneto.aapp.magicOcr.apimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import top.selneto.aapp.magicOcr.AppTestBase;
import top.selneto.aapp.magicOcr.activity.MainActivity;
import top.selneto.aapp.utils.XStackUtils;
import top.selneto.aapp.utils.XTool;
import top.selneto.aapp.utils.imageLoader.FileCache;
import top.selneto.aapp.utils.imageLoader.imageFileMemoryCache;
import top.selneto.aapp.utils.simpleListView.EntryAdapter;
import top.selneto.aapp.view.AlertDialogSingleSelectView;
import top.selneto.box.statics.XStaticSystem;
import top.selneto.box.util.XDigest;

/**
 * The rules the jobs rest on: settings, API lookup, saved results, folders, the activity stack
 * and the list and dialog helpers.
 */
public class AppClassesTest extends AppTestBase {

    private static File configFile() {
        return new File(MainActivity.getDirPathFile(), "config.txt");
    }

    @Test
    public void configKeepsAllFourKeysAndFallsBackOnBadValues() throws Exception {
        // A negative count is expected to be stored as "1". The file is expected to hold all four
        // keys.
        OcrApiManager.config.setUseNumber(-5);
        Map<String, String> saved = XTool.config.getConfig(configFile());
        assertEquals("1", saved.get("useNumber"));
        assertEquals("qq", saved.get("apitype"));
        assertEquals("1.3", saved.get("version"));
        assertEquals("false", saved.get("notificationScreenshots"));

        // Only three keys are written here: an unparseable count, an unknown API type and a valid
        // flag.
        Map<String, String> bad = new HashMap<>();
        bad.put("useNumber", "many");
        bad.put("apitype", "bogus");
        bad.put("notificationScreenshots", "true");
        XTool.config.putConfigString(bad, configFile());
        restart();
        // After reading, the count falls back to 0 and the type to defaultApi, while the valid
        // flag is kept. The file is expected to hold four keys again.
        assertEquals(0, OcrApiManager.config.getUseNumber());
        assertSame(OcrDealAbstract.api_type.defaultApi, OcrApiManager.config.getApiType());
        assertTrue(OcrApiManager.config.notificationScreenshots());
        assertEquals(4, XTool.config.getConfig(configFile()).size());
        // A missing config file reads as an empty map.
        assertTrue(XTool.config.getConfig(new File(MainActivity.getDirPathFile(), "none.txt")).isEmpty());
    }

    @Test
    public void apiTypesAreFoundByValueAndByName() {
        // forValue matches the lower-case stored value and turns null into defaultApi. forName
        // matches only the constant name, so "sogou" finds nothing.
        assertSame(OcrDealAbstract.api_type.SoGou, OcrDealAbstract.api_type.forValue("sogou"));
        assertSame(OcrDealAbstract.api_type.defaultApi, OcrDealAbstract.api_type.forValue(null));
        assertSame(OcrDealAbstract.api_type.QQ, OcrDealAbstract.api_type.forName("QQ"));
        assertNull(OcrDealAbstract.api_type.forName("sogou"));
        assertTrue(OcrApiManager.forOcrDeal(OcrDealAbstract.api_type.SoGou) instanceof OcrTool_SoGou);
        assertNull(OcrApiManager.forOcrDeal(null));
    }

    @Test
    public void resultIsWrittenAndReadBackWhole() throws Exception {
        // Every field is set, so that the read-back can be checked field by field.
        OcrDealAbstract.resultA re = new OcrDealAbstract.resultA();
        re.api_type = OcrDealAbstract.api_type.SoGou;
        re.state = OcrDealAbstract.result_type.NO;
        re.exceptionMessage = "boom";
        re.resultDealFormatString = "text";
        re.time = 1234;
        re.imageOriginFile = "/a.jpg";
        re.imageDealFile = "/b.jpg";
        re.transient_saveDir = MainActivity.getPreviousDir();
        File file = new File(MainActivity.getPreviousDir(), "r");

        re.serializableWrite(file);
        OcrDealAbstract.result back = OcrDealAbstract.result.serializableRead(file);

        assertTrue(back instanceof OcrDealAbstract.resultA);
        assertEquals(OcrDealAbstract.api_type.SoGou, back.getApiType());
        assertEquals(OcrDealAbstract.result_type.NO, back.getState());
        assertEquals("boom", back.getExceptionMessage());
        assertEquals("text", back.getResultFormatString());
        assertEquals(1234, back.getTime());
        assertEquals("/a.jpg", back.getImageOriginFilePath());
        assertEquals("/b.jpg", back.getImageDealFilePath());
        // Everything round-trips, and the subtype is kept, except transient_saveDir, which comes
        // back null.
        assertNull(back.transient_saveDir);
    }

    @Test
    public void foldersAreMeasuredEmptiedAndDeleted() throws Exception {
        File dir = new File(MainActivity.getImageDealCacheDir(), "d");
        new File(dir, "sub").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "sub/a"))) {
            out.write(new byte[300]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "b"))) {
            out.write(new byte[200]);
        }
        // 300 bytes in sub/a plus 200 in b gives 500, so nested files count.
        assertEquals(500, XTool.getDirLength(dir));

        // delAllFile empties the folder but keeps it. delFolder then removes the folder itself.
        XTool.delAllFile(dir.getAbsolutePath());
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        XTool.delFolder(dir.getAbsolutePath());
        assertFalse(dir.exists());
    }

    @Test
    public void activityStackHoldsEachActivityOnce() {
        Activity first = Robolectric.buildActivity(Activity.class).create().get();
        Activity second = Robolectric.buildActivity(Activity.class).create().get();
        XStackUtils.activity stack = XStackUtils.activity.getInstance();
        stack.addActivity(first);
        stack.addActivity(second);
        // second is added three times, yet one finishStackTopAndRemove is expected to leave first
        // on top, so each activity is held once.
        stack.addActivity(second);
        stack.addActivity(second);

        stack.finishStackTopAndRemove();

        assertTrue(second.isFinishing());
        assertSame(first, stack.getStackTop());
    }

    @Test
    public void listAndDialogHelpers() throws Exception {
        File existing = new File(MainActivity.getPreviousDir(), "x");
        existing.createNewFile();
        FileCache files = new FileCache();
        // An existing local path maps to itself. A URL maps to a file under imageCache in the tmp
        // dir, named by the SHA-1 of the URL's bytes.
        assertEquals(existing, files.getFile(existing.getPath()));
        assertEquals(new File(new File(XStaticSystem.getTmpDir(), "imageCache"), XDigest.Digest.getSHA1("http://h/i.png".getBytes())),
            files.getFile("http://h/i.png"));

        imageFileMemoryCache memory = new imageFileMemoryCache();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        memory.put("k", bitmap);
        // The cache hands back the same Bitmap instance, and after remove the key counts as null.
        assertSame(bitmap, memory.get("k"));
        memory.remove("k");
        assertTrue(memory.isNull("k"));

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        List<EntryAdapter.Entry> rows = new ArrayList<>();
        EntryAdapter adapter = new EntryAdapter(activity, rows);
        final int[] loads = {0};
        EntryAdapter.Entry second = new EntryAdapter.Entry();
        second.setLoadCompleteDeal(entry -> loads[0]++);
        adapter.add(new EntryAdapter.Entry());
        // second is inserted in front of the entry added first, so it takes position 0.
        adapter.add(0, second);
        adapter.getView(0, null, new FrameLayout(activity));
        adapter.getView(0, null, new FrameLayout(activity));
        // Each getView for position 0 runs its load callback, so two calls give 2.
        assertEquals(2, loads[0]);
        assertSame(second, adapter.get(0));
        adapter.remove(0);
        assertEquals(1, adapter.getCount());

        AlertDialogSingleSelectView dialog = new AlertDialogSingleSelectView(activity);
        dialog.add("one");
        dialog.add("two");
        // The default "two" is at index 1.
        dialog.setDefaultSelect("two");
        dialog.setButtonTitle("OK");
        final String[] confirmed = {null};
        dialog.setOnClickListener(select -> confirmed[0] = select);
        android.app.AlertDialog shown = dialog.show();
        assertEquals(1, dialog.getSelectIndex());
        android.widget.ListView choices = (android.widget.ListView) shadowOf(shown).getView();
        android.view.ViewGroup first = (android.view.ViewGroup) ((android.view.ViewGroup) choices.getAdapter().getView(0, null, choices)).getChildAt(0);
        // Clicking the first label changes the selection but not the default, so isDefaultSelect
        // turns false.
        first.getChildAt(1).performClick();
        assertEquals("two", dialog.getDefaultSelect());
        assertFalse(dialog.isDefaultSelect());
        shown.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        // The positive button passes the current selection, "one", to the listener once the looper
        // has run.
        assertEquals("one", confirmed[0]);
    }
}
