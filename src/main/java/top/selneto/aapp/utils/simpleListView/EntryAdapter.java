/*
 * Backs a list view with Entry objects, each of which remembers the views of the row last inflated
 * for it and exposes them to callers. getView always inflates a new row instead of reusing the one
 * passed in. It binds the new row's image and two text views into the entry, then runs the entry's
 * load-complete callback so the caller can fill the row. Because the entry's init flag is reset
 * before each rebind and set after the callback, the callback runs once per binding. Adding and
 * removing go through ArrayAdapter, while get reads by index from the list given to the
 * constructor.
 */
package top.selneto.aapp.utils.simpleListView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import top.selneto.box.annotation.XAnnotations;

public class EntryAdapter extends ArrayAdapter
{

    public static class Entry
    {
        private entryLoadComplete loadComplete = null;
        private View view = null;
        private ImageView imageView;
        private TextView titleView;
        private TextView title2View;
        

        public int args = -1;
        public Object args2 = null;
        public String args3 = null;

        /**
         * True after the callback has run for the current row; guarded by sync together with the
         * view fields.
         */
        private boolean init = false;

        /**
         * Runs the callback only when the entry is not yet marked bound, then marks it, so a
         * second call without a rebind does nothing.
         */
        private void loadComplete() {
            synchronized (sync) {
                if (!init) {
                    if (loadComplete != null)
                        loadComplete.entryLoadComplete(this);
                    init = true;
                }
            }
        }

        public void setLoadCompleteDeal(entryLoadComplete complete) {
            synchronized (sync) {
                loadComplete = complete;
            }
        }

        private boolean init() {
            synchronized (sync) {
                return init;
            }
        }

        private Object sync = new Object();
        private void init(View v, ImageView iv, TextView t, TextView t2) {
            synchronized (sync) {
                view = v;
                imageView = iv;
                titleView = t;
                title2View = t2;
            }
        }

        public View getView() {
            return view;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getTitle2View() {
            return title2View;
        }

        public ImageView getImageView() {
            return imageView;
        }
        
        public static interface entryLoadComplete
        {
            @XAnnotations("OnlyOnce")
            void entryLoadComplete(Entry entry);
        }
    }
    private Context mContext;
    private List<Entry> objects;

    private static final int resourceId = R.layout.fruit_item;

    private static final int image = R.id.fruit_image;
    private static final int title = R.id.fruit_name;
    private static final int title2 = R.id.fruit_name2;


    public EntryAdapter(Context context, List<Entry> objects) {
        super(context, resourceId, objects);
        this.objects = objects;
        mContext = context;
    }

    /**
     * index must be valid for the list given to the constructor; otherwise objects.get throws
     * before anything is removed.
     */
    public void remove(int index) {
        super.remove(objects.get(index));
    }
    public void remove(Entry obj) {
        super.remove(obj);
    }

    public void add(int index, Entry e) { 
        super.insert(e, index);
    }
    public void add(Entry e) {
        super.add(e);
    }

    @Override
    public void clear() {
        super.clear();
        super.notifyDataSetChanged();
    }

    public Entry get(int index) {
        return objects.get(index);
    }
    /**
     * These Object overloads cast, so passing anything but an Entry throws ClassCastException.
     */
    public void add(Object e) {
        add((Entry)e);
    }
    public void remove(Object e) {
        remove((Entry)e);
    }

    @Override
    public View getView(int position, View count, ViewGroup p1) {
        Entry entry = (Entry)getItem(position);
        // A re-bound entry first drops the image from its old row so that row stops showing it,
        // and clearing init lets the callback fire again for the new row.
        if (entry.init()) {
            if (entry.imageView != null) {
                entry.imageView.setImageDrawable(null);
            }
            entry.init = false;
        }
        
        
        View view = LayoutInflater.from(mContext).inflate(resourceId, null);
        
        entry.init(
                    
                    view,

                    (ImageView)view.findViewById(image), 
                    (TextView) view.findViewById(title),
                    (TextView) view.findViewById(title2)
                );

        entry.loadComplete();

        return view;
    }


}
