package top.selneto.box.lang;

import top.selneto.box.util.XRandom;

/**<p>
 * XString
 * </p>**/
public class XString {

	/**
	 * length characters, each picked at random from chars.
	 */
	public static String getRandomString(char[] chars, int length) {
		StringBuilder buf = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			buf.append(chars[XRandom.getRandomInt(0, chars.length - 1)]);
		}
		return buf.toString();
	}
}
