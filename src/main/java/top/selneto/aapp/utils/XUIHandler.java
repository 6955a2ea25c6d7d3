package top.selneto.aapp.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread, for threads that must not touch the views themselves.
 */
public class XUIHandler extends Handler
{
    public static interface Run
    {
        void run(Object[] p1);
    }

    public XUIHandler() {
        super(Looper.getMainLooper());
    }

    public void run(final Run task) {
        post(new Runnable() {
                @Override
                public void run() {
                    task.run(new Object[0]);
                }
            });
    }
}
