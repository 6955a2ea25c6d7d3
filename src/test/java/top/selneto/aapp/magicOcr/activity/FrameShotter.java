package top.selneto.aapp.magicOcr.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * The host has no screen to capture: this Shotter hands over a frame made by the test.
 */
public class FrameShotter extends ScreenshotsActivity.Shotter {
    private final Bitmap frame;

    public FrameShotter(Context context, Bitmap frame) {
        super(context, new Intent());
        this.frame = frame;
    }

    @Override
    public Bitmap screenshots() {
        return frame;
    }
}
