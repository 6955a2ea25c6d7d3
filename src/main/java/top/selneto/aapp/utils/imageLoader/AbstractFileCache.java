/*
 * Contract for caches that map a url to a file and can forget their entries.
 */
package top.selneto.aapp.utils.imageLoader;

import java.io.File;

public abstract class AbstractFileCache
{
	public abstract File getFile(String url);
	public abstract void clear();
}
