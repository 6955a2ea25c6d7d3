package top.selneto.box.statics;

import java.util.Collections;
import java.util.List;

/**<p>
 * XStaticFixedValue
 * </p>**/
public class XStaticFixedValue {
	/**
	 * One shared empty list; it can't be changed.
	 */
	public static final List nullList = Collections.EMPTY_LIST;
}
