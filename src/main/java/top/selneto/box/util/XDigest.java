package top.selneto.box.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**<p>
 * XDigest
 * </p>**/
public class XDigest {

	public static class Digest {

		/**
		 * The SHA-1 of the bytes as 40 lower-case hex digits.
		 */
		public static String getSHA1(byte[] bytes) {
			try {
				StringBuilder hex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
					hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
				}
				return hex.toString();
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
