package top.selneto.box.io.os;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**<p>
 * An OutputStream that writes a file from its start through a RandomAccessFile; what the file
 * held before is dropped.
 * </p>**/
public class XRandomAccessFileOutputStream extends OutputStream {

	private final RandomAccessFile file;

	public XRandomAccessFileOutputStream(File f) throws IOException {
		file = new RandomAccessFile(f, "rw");
		file.setLength(0);
	}

	@Override
	public void write(int b) throws IOException {
		file.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		file.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
