package top.selneto.box.io.base;

import java.io.ByteArrayOutputStream;

/**<p>
 * ByteArrayOutputStreamUtils
 * </p>**/
public class ByteArrayOutputStreamUtils extends ByteArrayOutputStream {
}
