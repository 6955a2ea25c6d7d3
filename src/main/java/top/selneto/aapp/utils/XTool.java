package top.selneto.aapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Map;

import top.selneto.box.util.HashMapUtils9;

public class XTool {

    /**
     * Settings kept as "key=value" lines in a text file.
     */
    public static class config {

        /**
         * Each line is split at its first '='. A missing or unreadable file gives an empty map.
         */
        public static Map<String, String> getConfig(File file) {
            Map<String, String> map = new HashMapUtils9<>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int index = line.indexOf('=');
                        if (index > 0) {
                            map.put(line.substring(0, index), line.substring(index + 1));
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {}
            return map;
        }

        /**
         * Rewrites the whole file with one line per key. A file that can't be written is left as
         * it was.
         */
        public static void putConfigString(Map<String, String> map, File file) {
            try {
                Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                try {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
                    }
                } finally {
                    writer.close();
                }
            } catch (IOException e) {}
        }

        /**
         * Pairs keys[i] with the text of values[i].
         */
        public static Map<String, String> wrapMap(String[] keys, Object[] values) {
            Map<String, String> map = new HashMapUtils9<>();
            for (int i = 0; i < keys.length; i++) {
                map.put(keys[i], String.valueOf(values[i]));
            }
            return map;
        }
    }

    public static boolean toBoolean(String s) {
        return Boolean.parseBoolean(s);
    }

    /**
     * Missing or malformed text gives 0.
     */
    public static long toLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String[] strArr(String... s) {
        return s;
    }

    public static Object[] objArr(Object... o) {
        return o;
    }

    /**
     * Deletes the folder with all it holds.
     */
    public static void delFolder(File folder) {
        delAllFile(folder.getAbsolutePath());
        folder.delete();
    }

    public static void delFolder(String path) {
        delFolder(new File(path));
    }

    /**
     * Deletes everything inside the folder and keeps the folder itself.
     */
    public static void delAllFile(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                delFolder(file);
            } else {
                file.delete();
            }
        }
    }

    /**
     * The bytes of all files below the folder.
     */
    public static long getDirLength(File dir) {
        File[] files = dir.listFiles();
        long length = 0;
        if (files != null) {
            for (File file : files) {
                length += file.isDirectory() ? getDirLength(file) : file.length();
            }
        }
        return length;
    }

    public static Bitmap file2Bitmap(File file) {
        return file == null ? null : file2Bitmap(file.getAbsolutePath());
    }

    /**
     * Null for a null or missing path, or a file that isn't an image.
     */
    public static Bitmap file2Bitmap(String path) {
        return path == null || !new File(path).isFile() ? null : BitmapFactory.decodeFile(path);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public static Drawable zoomDrawable(Drawable drawable, int w, int h) {
        return new BitmapDrawable(null, zoomBitmap(drawableToBitmap(drawable), w, h));
    }

    /**
     * A copy of the bitmap turned clockwise by the given degrees.
     */
    public static Bitmap adjustPhotoRotation(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Drops the image the view shows.
     */
    public static void refreshDrawableState(ImageView view) {
        if (view != null) {
            view.setImageDrawable(null);
        }
    }

    public static void close(URLConnection connection) {
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        }
    }
}
