/*
 * Shows a dialog asking the user to support the app, built from string resources on the given
 * activity.
 */
package top.selneto.aapp.magicOcr.activity;

import android.app.Activity;
import android.app.AlertDialog;

import top.selneto.aapp.magicOcr.R;

public class AboutActivity
{
    /**
     * Asks the user to support the app.
     */
    public static void jz(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.support));
        builder.setMessage(activity.getString(R.string.support_message));
        // A null listener gives the button no action of its own, so tapping it only closes the
        // dialog.
        builder.setPositiveButton(activity.getString(R.string.confirm), null);
        builder.show();
    }
}
