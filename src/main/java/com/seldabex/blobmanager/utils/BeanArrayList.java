package com.seldabex.blobmanager.utils;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Vector;

/**
 * A list of beans that can be sorted on one of their properties. It is a Vector, so a list that
 * threads share, such as the KeywordSorter cache, is locked on itself.
 */
public class BeanArrayList extends Vector {

	private static final long serialVersionUID = 1L;

	/**
	 * Sorts the beans by the value of the named property, read through its getter; the values must
	 * be Comparable.
	 */
	public void sortOnProperty(final String property, final boolean ascending) {
		// Builds the getter name, so "createTime" gives "getCreateTime"; an empty property throws
		// StringIndexOutOfBoundsException.
		final String getter = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		// Vector's sort holds this list's lock for the whole sort.
		sort(new Comparator() {
			public int compare(Object a, Object b) {
				// A null value on the left, or one that is not Comparable, throws here.
				int result = ((Comparable) read(a)).compareTo(read(b));
				return ascending ? result : -result;
			}

			private Object read(Object bean) {
				try {
					Method method = bean.getClass().getMethod(getter);
					return method.invoke(bean);
				} catch (ReflectiveOperationException e) {
					throw new IllegalArgumentException("Cannot read " + property + " of " + bean, e);
				}
			}
		});
	}
}
