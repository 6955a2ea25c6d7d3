/*
 * Stand-in for the debug hook that an Android IDE injects into each activity (it reads the app's
 * log for the IDE). Here it does nothing; it is compiled with the app.
 */
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
    public static void onContext(Context context, String ide) {
    }
}
