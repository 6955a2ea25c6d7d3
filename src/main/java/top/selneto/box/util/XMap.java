/*
 * A string-keyed map built on HashMapUtils9, whose constructors pass straight through to the
 * parent and whose keys method copies the current key set into a list.
 */
package top.selneto.box.util;

import java.util.List;
import java.util.Map;

import top.selneto.box.statics.XStaticFixedValue;

/**
 * <p>
 * 字符串索引表
 * </p>
 **/
public class XMap<V> extends HashMapUtils9<String, V> {

	public XMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public XMap(int initialCapacity) {
		super(initialCapacity);
	}

	public XMap() {
		super();
	}


	public XMap(Map<? extends String, ? extends V> m) {
		super(m);
	}

	public List<String> keys() {
		List<String> nodes=null;
		// An empty map returns the shared nullList rather than allocating a new list.
		if (size() == 0) {
			nodes = XStaticFixedValue.nullList;
		} else {
			nodes = new ArrayListUtils<>();
			for (String item : keySet()) {
				nodes.add(item);
			}
		}
		return nodes;
	}

}
