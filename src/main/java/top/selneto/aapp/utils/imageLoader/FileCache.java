/*
 * Maps each url to a local file and remembers the answer in a map. A path that already exists is
 * used as is. Anything else becomes a file in a shared imageCache temp directory, named by a
 * digest of the url's bytes. clear only forgets the mappings, while clearCacheFile deletes that
 * directory on disk.
 */
package top.selneto.aapp.utils.imageLoader;

import java.io.File;
import java.util.Map;

import top.selneto.aapp.utils.XTool;
import top.selneto.box.statics.XStaticSystem;
import top.selneto.box.util.HashMapUtils9;
import top.selneto.box.util.XDigest;

public class FileCache extends AbstractFileCache
{
    private static final File tmpDir = new File(XStaticSystem.getTmpDir(), "imageCache");
    private Map<String, File> file = new HashMapUtils9<>();
    
    public FileCache() {
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
	}

    private File getURLCacheFile(String url) {
        File file2url = new File(url);
        if (!file2url.exists()) {  
            /**
			 * 如果这个url是文件
			 * 则返回本身file
			 */
			String sha1 = XDigest.Digest.getSHA1(url.getBytes());
            return new File(tmpDir, sha1);
        }
        return file2url;
    }

	@Override
	public File getFile(String url) {
		// The first lookup fixes the file for that url until clear, even if the path appears on
		// disk later.
		if (!file.containsKey(url)) {
			file.put(url, getURLCacheFile(url));
		}
		return file.get(url);
	}

	@Override
	public void clear() {
		file.clear();
	}

	public static void clearCacheFile(){
		XTool.delFolder(tmpDir);
	}
}
