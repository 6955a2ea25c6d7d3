/*
 * Keeps decoded bitmaps in memory keyed by string, in an LruCache whose budget is counted in
 * bytes, with every access guarded by one lock object. The constructor sets the budget to a
 * twentieth of the heap limit. put trims back to that limit after each insert, evicting the least
 * recently used entries. get, put and remove swallow exceptions from the cache, so a failure looks
 * like a miss or a skipped insert.
 */
package top.selneto.aapp.utils.imageLoader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;

import top.selneto.aapp.magicOcr.activity.MainActivity;
import top.selneto.aapp.utils.XUIHandler;

public class imageFileMemoryCache {
	
	public static interface linkDeal
	{
		Bitmap link2Bitmap(imageFileMemoryCache cache, Rect region, BitmapFactory.Options options, String filepath) throws IOException;
	}
	
	class BitmapLruCache extends LruCache<String, Bitmap>
	{
		BitmapLruCache(int size)
		{
			super(size);
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Sizes are bitmap byte counts, so the cache limit is in bytes too.
			if (value == null) return 0;
			return value.getByteCount();
		}
	}

	private LruCache<String, Bitmap> cache;

	private int limit = -1;
	
	private final XUIHandler ui;
	
	private final Object sync = new Object();
    private static final String TAG = "MemoryCache";
    public imageFileMemoryCache() {
        // Example: a 256 MB heap limit gives 268435456 / 20 = 13421772 bytes, logged as 12.8MB.
        setLimit((int)(Runtime.getRuntime().maxMemory() / 20)); 
        ui = MainActivity.getUIHandler();
    }

	public boolean isNull(String md5) {
		synchronized (sync) {
			return get(md5) == null;
		}
	}
	
    public void setLimit(int new_limit) {
		synchronized (sync) {
			// limit starts at -1, so the first call always creates the cache; later calls with a
			// new value resize and trim it in place.
			if (limit != new_limit) {
				if (cache == null) {
					cache = new BitmapLruCache(new_limit);
				} else {
					cache.resize(new_limit);
					cache.trimToSize(new_limit);
				}
			}

			limit = new_limit;
			Log.i(TAG, "MemoryCache will use up to " + limit/1024./1024. + "MB");
		}
    }

    public Bitmap get(String md5) {
		Bitmap b = null;
		synchronized (sync) {
			try {
				b = cache.get(md5); 
			}catch(Exception e){
				
			}
			
		}

        return b;
    }

	public void remove(String md5) {
		synchronized (sync) {
			try{
				cache.remove(md5);
			}catch(Throwable e){}
		}	
	}

    public void put(String md5, Bitmap bitmap) {
		synchronized (sync) {
			try {
				cache.put(md5, bitmap);
				cache.trimToSize(limit);
			} catch(Throwable e) {
				
			}
			
		}
    }

	public boolean isRecycled(String md5) {
		synchronized (sync) {
			Bitmap b = cache.get(md5);
			return (b == null ? false: b.isRecycled());
		}
	}

    public void clear() {
		synchronized (sync) {
            cache.evictAll();
            cache.trimToSize(0);
		}
    }
}
