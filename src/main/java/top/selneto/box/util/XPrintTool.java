/*
 * Writes every element of a collection or array to a print stream, each followed by the separator,
 * with overloads that default the stream to System.out.
 */
package top.selneto.box.util;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;

/**<p>
 * XPrintTool
 * </p>**/
public class  XPrintTool{ 
	public static void append(Collection<?> list, String split) {
		append(System.out, list, split);
    }
    public static void append(PrintStream out, Collection<?> list, String split) {
    	// A null stream or source prints nothing and returns quietly.
    	if (out == null || list == null) {
    		return;
    	}
    	Iterator<?> iter = list.iterator();
		while (iter.hasNext()) {
			Object s = iter.next();
			// The separator also follows the last element, so [a, b] with "," prints "a,b,"; a
			// null element prints as null.
			out.append(s == null ? null : s instanceof String ? (String)s : s.toString()).append(split);
		}
    }




	public static void append(Object[] objects, String split) {
		append(System.out, objects, split);
	}


	public static void append(PrintStream out, Object[] objects, String split) {
    	if (out == null || objects == null) {
    		return;
    	}
    	for (int i = 0;i < objects.length; i++) {
			Object s = objects[i];
			out.append(s == null ? null : s instanceof String ? (String)s : s.toString()).append(split);
		}
    }

}
