/*
 * Wraps a byte array as a stream that reads it from the start.
 */
package top.selneto.box.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**<p>
 * XStream
 * </p>**/
public class XStream {
	public static InputStream wrapInputStream(byte[] bytes) {
		return new ByteArrayInputStream(bytes);
	}
}
