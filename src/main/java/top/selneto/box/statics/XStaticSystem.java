/*
 * Gives the Java temporary folder from the java.io.tmpdir property.
 */
package top.selneto.box.statics;

import java.io.File;

/**<p>
 * XStaticSystem
 * </p>**/
public class XStaticSystem {
	public static File getTmpDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}
}
