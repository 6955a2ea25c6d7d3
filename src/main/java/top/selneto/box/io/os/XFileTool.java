package top.selneto.box.io.os;

import java.util.Locale;

/**<p>
 * XFileTool
 * </p>**/
public class XFileTool {

	private static final String[] units = {"B", "KB", "MB", "GB", "TB"};

	/**
	 * A byte count as text: 512 gives "512 B", 1536 gives "1.5 KB".
	 */
	public static String fileFormatSize(long size) {
		if (size < 1024) {
			return size + " " + units[0];
		}
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}
}
