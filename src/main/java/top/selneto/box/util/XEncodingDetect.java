package top.selneto.box.util;

import java.nio.charset.Charset;

import org.mozilla.universalchardet.UniversalDetector;

/**<p>
 * XEncodingDetect
 * </p>**/
public class XEncodingDetect {

	/**
	 * The charset the bytes are most likely written in. Text the detector can't tell apart, such
	 * as plain ASCII, reads as UTF-8.
	 */
	public static Charset getJavaEncode2Charset(byte[] bytes) {
		UniversalDetector detector = new UniversalDetector();
		detector.handleData(bytes, 0, bytes.length);
		detector.dataEnd();
		String name = detector.getDetectedCharset();
		return name == null ? Charset.forName("UTF-8") : Charset.forName(name);
	}
}
