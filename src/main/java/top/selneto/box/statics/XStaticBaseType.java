/*
 * Boxed true and false constants, the same objects as Boolean.TRUE and FALSE.
 */
package top.selneto.box.statics;

/**<p>
 * XStaticBaseType
 * </p>**/
public class XStaticBaseType {
	public static final Boolean BTRUE = Boolean.TRUE;
	public static final Boolean BFALSE = Boolean.FALSE;
}
