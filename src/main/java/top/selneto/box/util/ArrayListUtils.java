package top.selneto.box.util;

import java.util.ArrayList;

/**<p>
 * ArrayListUtils
 * </p>**/
public class ArrayListUtils<E> extends ArrayList<E> {
}
