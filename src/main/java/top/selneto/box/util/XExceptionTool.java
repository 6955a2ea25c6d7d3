package top.selneto.box.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**<p>
 * XExceptionTool
 * </p>**/
public class XExceptionTool {


	/**
	 * <p>
	 *  <p>Get error reasons
	 * </p>**/
	public static String StackTraceToString(Throwable e){
		// A null throwable yields an empty string instead of a trace.
		if (e == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

}
