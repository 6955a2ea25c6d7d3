package top.selneto.box.annotation;

import java.lang.annotation.Documented;

/**<p>
 * A note on a member, such as "OnlyOnce".
 * </p>**/
@Documented
public @interface XAnnotations {
	String value();
}
