/*
 * Lets stream readers such as ObjectInputStream read a file by adapting a read-only
 * RandomAccessFile to InputStream. Each read goes straight to the file without buffering, and
 * close closes the file.
 */
package top.selneto.box.io.os;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**<p>
 * An InputStream that reads a file through a RandomAccessFile.
 * </p>**/
public class XRandomAccessFileInputStream extends InputStream {

	private final RandomAccessFile file;

	public XRandomAccessFileInputStream(File f) throws IOException {
		// Read-only mode: a missing file throws FileNotFoundException here.
		file = new RandomAccessFile(f, "r");
	}

	@Override
	public int read() throws IOException {
		return file.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
