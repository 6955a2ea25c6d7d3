/*
 * Captures a single screen frame through MediaProjection and hands the saved JPEG to the select
 * screen. onResume asks for capture permission when no static Shotter exists, or restarts the
 * existing one; onActivityResult builds and starts it, mirroring the screen into an ImageReader.
 * Tapping the select button hides it, sets isSelect and finishes the activity, then a background
 * thread waits 500 ms and posts a task to the UI handler. That task grabs the latest frame, writes
 * it to the screenshots directory, requests a media scan, opens the select activity, and then
 * releases and clears the Shotter. The static shotter and isSelect fields are shared across
 * instances, and onPause consults isSelect to decide whether to tear the projection down.
 */
package top.selneto.aapp.magicOcr.activity;

import adrt.ADRTLogCatReader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;

import top.selneto.aapp.magicOcr.R;
import top.selneto.aapp.magicOcr.apimanager.OcrApiManager;
import top.selneto.aapp.utils.XStackUtils;
import top.selneto.aapp.utils.XUIHandler;
import top.selneto.box.io.os.XRandomAccessFileOutputStream;

public class ScreenshotsActivity extends android.app.Activity {
    /**
     * True from the button tap until the next resume, so the onPause caused by finishing keeps the
     * projection alive for the delayed save.
     */
    private static boolean isSelect = false;



    @Override
    protected void onPause() {
        super.onPause();
        // Leaving without tapping select stops the projection and clears the Shotter, so the next
        // visit asks for permission again.
        if (shotter != null && !isSelect) {
            shotter.release();
            shotter.mMediaProjection.stop();
            XStackUtils.activity.getInstance().finishStackTopAndRemove();

            shotter = null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        XStackUtils.activity.getInstance().addActivity(this);
        MainActivity.getUIHandler();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A null Shotter triggers the permission dialog, answered in onActivityResult;
            // otherwise the reader and virtual display are rebuilt on the same projection.
            if(shotter == null) {
                this.startActivityForResult(Shotter.getMediaProjectionManager(this).createScreenCaptureIntent(), ScreenshotsActivity.REQUEST_MEDIA_PROJECTION);
            } else {
                shotter.release();
                shotter.start(null);
            }
        } else {
            // MediaProjection needs API 21, so older devices only get a toast.
            Toast.makeText(this, "SDK < 21", Toast.LENGTH_LONG).show();
        }   

        isSelect = false;
        final Button select_button = (Button)findViewById(R.id.activityScreenshotsButton1);
        setViewVisible(select_button, true);
        select_button.setEnabled(true);
        // A new listener is attached on each resume, holding the current button reference.
        select_button.setOnClickListener(new SelectButtonListener(select_button));
    }

    @Override
    protected void onStart() {
        super.onStart();
        XStackUtils.activity.getInstance().addActivity(this);
    }







    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        
        super.onCreate(savedInstanceState);
        XStackUtils.activity.getInstance().addActivity(this);
        this.setContentView(R.layout.activity_screenshots_content);
    }


    public static class Shotter {
        private final SoftReference<Context> mRefContext;
        private ImageReader mImageReader;
        private VirtualDisplay mVirtualDisplay;
        private MediaProjection mMediaProjection;
        private Intent data;

        /**
         * The intent must be the data returned with RESULT_OK from the capture-permission request.
         */
        Shotter(Context context, Intent intent) {
            mRefContext = new SoftReference<Context>(context);
            mMediaProjection = getMediaProjectionManager(context).getMediaProjection(Activity.RESULT_OK, intent);
            data = intent;
        }
        /**
         * acquireLatestImage returns the newest frame and drops older ones, or null if none is
         * ready. Any failure, including that null reaching imageToBitmap, is rethrown as a
         * RuntimeException.
         */
        public Bitmap screenshots() {
            try {
                Image image;
                image = mImageReader.acquireLatestImage();
                Bitmap bm = imageToBitmap(image);
                Surface sf = mImageReader.getSurface();
                if (sf.describeContents() >= mImageReader.getMaxImages()) {
                    sf.release();
                }

                return bm;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }


        /**
         * Rows can be wider than the image. For example, width 1080, pixelStride 4 and rowStride
         * 4352 give rowPadding 32, so an 1088-pixel-wide bitmap takes the whole buffer and is then
         * cropped back to 1080. The image is closed here, so callers must not touch it afterwards.
         */
        protected static Bitmap imageToBitmap(Image image) {
            final int screenWidth = image.getWidth();
            final int screenHeight = image.getHeight();

            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            //每个像素的间距    
            int pixelStride = planes[0].getPixelStride();
            //总的间距    
            int rowStride = planes[0].getRowStride();
            int rowPadding = rowStride - pixelStride * screenWidth;

            final Bitmap bitmapOri =
                Bitmap.createBitmap(screenWidth + rowPadding / pixelStride, screenHeight, Bitmap.Config.ARGB_8888);

            bitmapOri.copyPixelsFromBuffer(buffer);
            image.close();

            return Bitmap.createBitmap(bitmapOri, 0, 0, screenWidth, screenHeight);
        }

        protected static MediaProjectionManager getMediaProjectionManager(Context context) {
            return (MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }

        /**
         * Sizes come from the system display metrics, not from this activity's window.
         */
        private int getScreenWidth() {
            return Resources.getSystem().getDisplayMetrics().widthPixels;
        }

        private int getScreenHeight() {
            return Resources.getSystem().getDisplayMetrics().heightPixels;
        }
        private boolean isStart = false;
        public boolean isStart() {
            return isStart;
        }
        /**
         * The reader holds at most 3 frames, and its RGBA_8888 frames are copied straight into an
         * ARGB_8888 bitmap by imageToBitmap.
         */
        public void start(final VirtualDisplay.Callback callback) {
            @SuppressLint("WrongConstant")
            int format = PixelFormat.RGBA_8888;
            mImageReader = ImageReader.newInstance(getScreenWidth(), getScreenHeight(), format, 3);
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen-mirror",
                                                                    getScreenWidth(), getScreenHeight(),
                                                                    Resources.getSystem().getDisplayMetrics().densityDpi,
                                                                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                                                    mImageReader.getSurface(), callback,
                                                                    null);
            isStart = true;
        }

        /**
         * Closes the reader. The projection is kept, so start() can be called again after this.
         */
        public void release() {
            // The null checks let release run before start, and repeated release calls are also
            // handled.
            if(mVirtualDisplay != null)
                mVirtualDisplay.release();
            if(mImageReader != null) {
                mImageReader.getSurface().release();
                mImageReader.close();
            }

            isStart = false;
        }
    }

    private static final int REQUEST_MEDIA_PROJECTION =10387;
    /**
     * Static, so the save task can still reach it after this activity has finished.
     */
    private static ScreenshotsActivity.Shotter shotter;




    public static ScreenshotsActivity.Shotter getInstance() {
        return shotter;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MEDIA_PROJECTION:
                // On denial or missing data the activity is popped, and shotter stays null.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    XStackUtils.activity.getInstance().finishStackTopAndRemove();
                    return;
                }  
                shotter = new ScreenshotsActivity.Shotter(this, data);
                shotter.start(null);

                break;
            default:

                break;
        }
    }
    public static void updateDCIM(Context ctx, String file) {
        Uri uri = Uri.parse("file://" + file);

        Intent mediaScanIntent = new Intent(
            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        ctx.sendBroadcast(mediaScanIntent);
    }

    public static void setViewVisible(View v, boolean state) {
        int s = View.VISIBLE;
        if (!state) {
            s = View.INVISIBLE;
        }
        v.setVisibility(s);
    }

    /**
     * Deletes the MediaStore image rows whose DATA column equals the path; a null or empty path
     * does nothing.
     */
    public static void deletePic(Context context, String pathnamekey) {
        if (!TextUtils.isEmpty(pathnamekey)) {
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String selection = MediaStore.Images.Media.DATA + "=?";
            context.getContentResolver().delete(uri, selection, new String[]{pathnamekey});
        }
    }



    class SelectButtonListener implements View.OnClickListener  {
        private final Button button;
        @Override
        public void onClick(View view) {

            // The frame is taken about 500 ms after this, with the button already hidden and the
            // activity finished.
            setViewVisible(button, false);
            button.setEnabled(false);

            // Set before finishing so that the resulting onPause keeps the Shotter alive.
            isSelect = true;
            (new DelayedSaveThread()).start();
            XStackUtils.activity.getInstance().finishStackTopAndRemove();
        }


        SelectButtonListener(Button button) {
            this.button = button;
        }
        class DelayedSaveThread extends Thread {

            @Override
            public void run() {
                try {
                    // An interrupt only cuts the wait short; the save still runs.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                // The save runs through MainActivity's UI handler rather than on this background
                // thread.
                MainActivity.getUIHandler().run(new ScreenshotSaveTask());
            }

            class ScreenshotSaveTask implements XUIHandler.Run { 

                @Override
                public void run(Object[] p1) {
                    try {
                        Bitmap original = ScreenshotsActivity.shotter.screenshots();
                        
                        File imgPath =  MainActivity.getScreenshotsDirPathFile();
                        // The name is the formatted current time, an underscore, 8 random
                        // characters and ".jpg".
                        StringBuffer fileName = new StringBuffer();
                        fileName.append(MainActivity.formatTime(System.currentTimeMillis()));
                        fileName.append("_" + OcrApiManager.getRandomString(8));
                        fileName.append(".jpg");

                        File file = new File(imgPath, fileName.toString());
                        OutputStream f = new XRandomAccessFileOutputStream(file);
                        // Saves at JPEG quality 100.
                        original.compress(Bitmap.CompressFormat.JPEG, 100, f);

                        f.flush();
                        f.close();

                        updateDCIM(ScreenshotsActivity.this, file.getAbsolutePath());
                        // NEW_TASK together with CLEAR_TASK starts the select activity in a fresh
                        // task, replacing the existing one.
                        MainActivity.toSelectActivity(ScreenshotsActivity.this, file.getAbsolutePath(), null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } catch (Exception e) {
                        // The Shotter is released, its projection stopped and cleared on both failure
                        // and success, so the next visit asks for permission again.
                        ScreenshotsActivity.shotter.release();
                        ScreenshotsActivity.shotter.mMediaProjection.stop();
                        ScreenshotsActivity.shotter = null;
                        throw new RuntimeException(e);
                    }

                    // On success the Shotter is torn down and cleared the same way as on failure.
                    ScreenshotsActivity.shotter.release();
                    ScreenshotsActivity.shotter.mMediaProjection.stop();
                    ScreenshotsActivity.shotter = null;
                }

            }

        }
    }
}
