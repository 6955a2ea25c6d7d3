/*
 * A HashMap that adds no behaviour of its own: each of its four constructors hands its arguments
 * straight to the matching HashMap constructor.
 */
package top.selneto.box.util;

import java.util.HashMap;
import java.util.Map;

/**<p>
 * HashMapUtils9
 * </p>**/
public class HashMapUtils9<K, V> extends HashMap<K, V> {

	public HashMapUtils9(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public HashMapUtils9(int initialCapacity) {
		super(initialCapacity);
	}

	public HashMapUtils9() {
		super();
	}

	public HashMapUtils9(Map<? extends K, ? extends V> m) {
		super(m);
	}
}
