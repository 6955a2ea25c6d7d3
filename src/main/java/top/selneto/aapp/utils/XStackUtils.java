package top.selneto.aapp.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import top.selneto.box.util.ArrayListUtils;

public class XStackUtils
{
    /**
     * The live activities in the order they came to the front; the last one is the top.
     */
    public static class activity
    {
        private static final activity instance = new activity();

        public static activity getInstance() {
            return instance;
        }

        private final List<Activity> stack = new ArrayListUtils<>();

        /**
         * An activity already held moves to the top instead of being added twice. Finishing
         * activities are dropped.
         */
        public synchronized void addActivity(Activity a) {
            stack.remove(a);
            for (Iterator<Activity> it = stack.iterator(); it.hasNext();) {
                if (it.next().isFinishing()) {
                    it.remove();
                }
            }
            stack.add(a);
        }

        /**
         * Null when no activity is held.
         */
        public synchronized Activity getStackTop() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }

        public synchronized void finishStackTopAndRemove() {
            if (!stack.isEmpty()) {
                stack.remove(stack.size() - 1).finish();
            }
        }

        public void toast(String text) {
            Activity top = getStackTop();
            if (top != null) {
                Toast.makeText(top, text, Toast.LENGTH_LONG).show();
            }
        }

        public void copy(CharSequence text) {
            ClipboardManager clipboard = (ClipboardManager) getStackTop().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }

        public String getString(int id) {
            return getStackTop().getString(id);
        }
    }
}
