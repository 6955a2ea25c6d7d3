/*
 * Keeps the app's saved OCR settings and its on-disk history of recognition results, and picks the
 * engine class for a chosen API type. The nested config class loads key/value settings from
 * config.txt once, under the public Sync lock, and rewrites the whole file on every setter. The
 * history lives in the shared resultLs list, guarded by the private sync lock. loadLsList rebuilds
 * it from one folder per result under the previous directory, addLs writes a new folder and puts
 * the result at the front, and removeLs and clearLs delete folders and cached images and drop
 * entries. Both paths keep newest-first order.
 */
package top.selneto.aapp.magicOcr.apimanager;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import top.selneto.aapp.magicOcr.R;
import top.selneto.aapp.magicOcr.activity.MainActivity;
import top.selneto.aapp.utils.XStackUtils;
import top.selneto.aapp.utils.XTool;
import top.selneto.aapp.utils.simpleListView.EntryAdapter;
import top.selneto.box.io.os.XRandomAccessFileOutputStream;
import top.selneto.box.lang.XString;
import top.selneto.box.statics.XStaticFixedValue;
import top.selneto.box.util.ArrayListUtils;

public class OcrApiManager { 
    
    /**
     * Resolves a name against MainActivity's work directory; here only the config file is placed
     * there.
     */
    private static File getWorkFile(String name){
        return new File(MainActivity.getDirPathFile(), name);
    }

    /**
     * Serializes config.init() only; the history methods lock the separate private sync object, so
     * the two never block each other.
     */
    public static final Object Sync = new Object();
    
    /**
     * Static settings store. Call init() before anything else: until then the getters return
     * defaults (null API, zero uses, notifications off), and a setter called first saves its value
     * alongside those defaults, replacing the stored settings.
     */
    public static class config{

        private static OcrDealAbstract.api_type api;

        /**
         * Written as the version key on every save, replacing whatever version the file held.
         */
        private static final String version    = "1.3";

        private static final String config_version = "version";
        private static final String config_apitype = "apitype";
        private static final String config_useNumber = "useNumber";
        private static final String config_notificationScreenshots = "notificationScreenshots";
        private static boolean init = false;
        private static boolean notificationScreenshots = false;
        private static long useNumber = 0;

        private static String configFileName = "config.txt";
        public static void init() {
            //保持单线程只初始化一次
            synchronized(Sync) {
                // The flag is tested inside the lock, so concurrent callers read the file once;
                // absent keys are left to XTool.toBoolean, XTool.toLong and api_type.forValue to
                // turn into values.
                if (!init) {

                    Map<String, String> map = XTool.config.getConfig(getConfigFile());
                    String version = map.get(config_version);

                    notificationScreenshots = XTool.toBoolean(map.get(config_notificationScreenshots));
                    api = OcrDealAbstract.api_type.forValue(map.get(config_apitype));
                    useNumber = XTool.toLong(map.get(config_useNumber));

                    // The flag is set before save(), so the file is rewritten at once with the
                    // current version even when nothing changed.
                    init = true;
                    save();
                }
            }
        }

        public static long getUseNumber() {
            return useNumber;
        }

        public static void setUseNumber(long n) {
            // Negative counts are stored as 1, not 0: setUseNumber(-5) leaves 1, while 0 and
            // positive values are kept as given.
            config.useNumber = n < 0 ? 1 : n;
            save();
        }

        public static OcrDealAbstract.api_type getApiType() { 
            return api;
        }

        public static OcrDealAbstract.api_type setApiType(OcrDealAbstract.api_type api) {
            // Null is accepted; save() then writes defaultApi's value, but getApiType() keeps
            // returning null for the rest of the process because init() loads only once.
            config.api = api;
            save();
            return config.api;
        }

        private static File getConfigFile() {
            return OcrApiManager.getWorkFile(configFileName);
        }

        /**
         * Rewrites the whole file from the four fields; keys and values are paired by position, so
         * both arrays must keep the same order.
         */
        private static void save() {
            Map<String, String> map_save;

            //直接转换为Map<String, String>
            String[] keys = XTool.strArr(
                config_useNumber, 
                config_apitype, 
                config_version, 
                config_notificationScreenshots); 

            Object[] values = XTool.objArr(
                useNumber,
                api == null ? OcrDealAbstract.api_type.defaultApi.value: api.value, 
                version,
                notificationScreenshots); 
            map_save= XTool.config.wrapMap(keys, values);  
            XTool.config.putConfigString(map_save, getConfigFile()); 
        }

        public static boolean notificationScreenshots() {
            return notificationScreenshots;
        }

        public static void setNotificationScreenshots(boolean b) {
            notificationScreenshots = b;
            save();
        }
    }
    /**
     * Returns a new engine on each call; any other type, including null, yields null, so callers
     * must check the result.
     */
    public static OcrDealAbstract forOcrDeal(OcrDealAbstract.api_type api) {
        final OcrDealAbstract ocrApi;
        if (api == OcrDealAbstract.api_type.SoGou) {
            ocrApi = new OcrTool_SoGou();
        } else if (api == OcrDealAbstract.api_type.QQ) {
            ocrApi = new OcrTool_QQ();
        } else {
            ocrApi = null;
        }
        return ocrApi;
    }
    
    /**
     * Name of the 180 by 180 JPEG thumbnail that addLs writes into each result folder.
     */
    public static final String previousThumbnailFileName = "thumbnail";
    public static final int thumbnailW = 180;
    public static final int thumbnailH = 180;

    /**
     * Name of the serialized result in each history folder; loadLsList skips folders without it
     * and NewestFirstComparator orders folders by its modification time.
     */
    public static final String previousResultSerializableFileName = "result.serializable";
    /**
     * getLsList returns this same list object, so callers see every later load, add and removal.
     */
    private static final List<OcrDealAbstract.result> resultLs = new ArrayListUtils<OcrDealAbstract.result>();

    public static List<OcrDealAbstract.result> getLsList() {
        return resultLs;
    }

    /**
     * Becomes true after the first load finishes; clearLs does not reset it.
     */
    private static boolean isLoadLsList = false;
    public static boolean isLoadLsList() {
        synchronized(sync) {
            return isLoadLsList;
        }
    }

    private static Object sync = new Object();

    /**
     * Rebuilds the list from disk. A null listing gives an empty list; plain files, folders
     * lacking the result file and results that fail to deserialize are skipped silently. Results
     * are gathered in a local list and added in one step.
     */
    public static void loadLsList() {
        synchronized(sync) {
            resultLs.clear(); 

            File f = MainActivity.getPreviousDir();

            List<File> files = new ArrayListUtils<>();
            File[] fs;
            if ((fs = f.listFiles()) != null) {
                for (int index = 0; index < fs.length; index++) {
                    files.add(fs[index]);
                }
            }

            if (files == null) {
                files = XStaticFixedValue.nullList;
            }
            if (files.size() > 0) {
                // Orders the folders newest first, matching the order addLs keeps by inserting at
                // index 0.
                Collections.sort(files, new NewestFirstComparator());
            }

            List<OcrDealAbstract.result> list = new ArrayListUtils<OcrDealAbstract.result>();
            for (File temp_previous : files) {
                if (temp_previous.exists() && temp_previous.isDirectory()) {
                    File temp_result = new File(temp_previous, previousResultSerializableFileName);
                    if (!temp_result.exists()) {
                        continue;
                    }
                    try {
                        OcrDealAbstract.result result = OcrDealAbstract.result.serializableRead(temp_result);
                        // The save folder is taken from where the result was found; removeLs later
                        // deletes that folder.
                        result.transient_saveDir = temp_previous;
                        list.add(result);
                    } catch (Exception e) {}
                }
            } 

            resultLs.addAll(list);
            list.clear();
            isLoadLsList = true;
        }
    }


    private static Drawable nullThumbnailD;
    private static Bitmap nullThumbnail;

    /**
     * Scales the placeholder image from the top activity's resources to 180 by 180 once and caches
     * it; on any exception it returns null and leaves the cache empty, so the next call tries
     * again.
     */
    public static Drawable getNullThumbnailDrawable() {
        try {
            if (nullThumbnailD == null) {
                nullThumbnailD = 
                    XTool.zoomDrawable(
                        XStackUtils.activity.getInstance()
                            .getStackTop().getResources().getDrawable(R.raw.nullthumbnail_128_128), 
                        thumbnailW, thumbnailH);
            }
            return nullThumbnailD;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as the Drawable version but converts to a Bitmap before scaling; the two caches fill
     * independently.
     */
    public static Bitmap getNullThumbnail() {
        try {
            if (nullThumbnail == null) {
                nullThumbnail = 
                    XTool.zoomBitmap(
                        XTool.drawableToBitmap(
                            XStackUtils.activity.getInstance()
                                .getStackTop().getResources().getDrawable(R.raw.nullthumbnail_128_128)), 
                        thumbnailW, thumbnailH);
            }
            return nullThumbnail;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Empties both the processed-image cache and the history directory, then the list;
     * isLoadLsList stays true, so the empty list counts as loaded.
     */
    public static void clearLs() {
        synchronized(sync) {
            //删除所有结果记录
            XTool.delAllFile(MainActivity.getImageDealCacheDir().getAbsolutePath());
            XTool.delAllFile(MainActivity.getPreviousDir().getAbsolutePath());
            //清空列表
            resultLs.clear();
        }
    }
    /**
     * Expects entry.args2 to hold a resultA from this list; any other type fails the cast. The
     * processed image is deleted only when its parent is exactly the image cache directory, so
     * images stored elsewhere, and the original image, are kept.
     */
    public static void removeLs(EntryAdapter.Entry entry) {
        synchronized(sync) {
            OcrDealAbstract.resultA re = (OcrDealAbstract.resultA) entry.args2;
            XTool.delFolder(re.transient_saveDir.getAbsolutePath());
            if (re.getImageDealFilePath() != null) {   
                File f = new File(re.getImageDealFilePath());
                //只删除缓存目录中的处理图片
                File parentfile = f.getParentFile();
                if (parentfile != null && MainActivity.getImageDealCacheDir().equals(parentfile)) { 
                    f.delete();
                }
            }
            //删除列表
            resultLs.remove(re);
        }
    }

    /**
     * Saves a result and puts it at the top of the list. With neither a processed nor an original
     * path, nothing is written or added. Write errors propagate; if the thumbnail fails after the
     * result file was written, the folder stays on disk and reappears on the next loadLsList,
     * though it is not added now.
     */
    public static void addLs(OcrDealAbstract.result re) throws FileNotFoundException, IOException {
        synchronized(sync) {
            File src;
            if (re.getImageDealFilePath() != null) {
                src = new File(re.getImageDealFilePath());
            } else if (re.getImageOriginFilePath() != null) {
                src = new File(re.getImageOriginFilePath());
            } else {
                return;
            }

            //结果保存
            String temp_result_save_name;

            long now = System.currentTimeMillis();
            // Current time in milliseconds plus 12 random characters, so two saves in the same
            // millisecond are very unlikely to share a folder.
            temp_result_save_name = "" + now + getRandomString(12);

            File temp_previous = MainActivity.getPreviousDir();
            {
                temp_previous = new File(temp_previous, temp_result_save_name);
                if (!temp_previous.exists()) {
                    temp_previous.mkdirs();
                }

                File temp_result = new File(temp_previous, previousResultSerializableFileName);
                re.serializableWrite(temp_result);
            }

            //保存缩略图
            File temp_previous_thumbnail = new File(temp_previous, previousThumbnailFileName);
            XRandomAccessFileOutputStream out = new XRandomAccessFileOutputStream(temp_previous_thumbnail);

            // The processed image is preferred as the thumbnail source; the JPEG is written at
            // quality 25 of 100, and the stream is closed even if decoding or scaling fails.
            try {
                XTool.zoomBitmap(XTool.file2Bitmap(src), thumbnailW, thumbnailH)
                    .compress(Bitmap.CompressFormat.JPEG, 25, out);
            } finally {
                out.close();
            }


            re.transient_saveDir = temp_previous;
            // Index 0 keeps newest-first order without re-sorting.
            resultLs.add(0, re);
        }
    }


    /**
     * Draws length characters from the ten digits and 26 lowercase letters.
     */
    public static String getRandomString(int length) {
        return XString.getRandomString("0123456789qwertyuiopasdfghjklzxcvbnm".toCharArray(), length); 
    }

    /**
     * Compares the result file inside each folder, latest first: if a's file is at 100 and b's at
     * 200, compare returns 1 and a sorts after b. A folder without the file reports 0 from
     * lastModified and so sorts last.
     */
    static class NewestFirstComparator implements Comparator<File> { 
        @Override
        public int compare(File arg0, File arg1) {
            File tmpOld = new File(arg0, previousResultSerializableFileName);
            File tmpNew = new File(arg1, previousResultSerializableFileName);

            return tmpOld.lastModified() < tmpNew.lastModified() ? 1: tmpOld.lastModified() == tmpNew.lastModified() ? 0: -1;
        }
    } 
}
