/*
 * Turns any bean into a debug string by introspecting its class and invoking each property getter
 * reflectively, giving for example com.x.Item[name=a, value=1].
 */
package com.seldabex.blobmanager.utils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/**
 * Helpers for working with JavaBeans.
 */
public final class BeanUtility {

	private BeanUtility() {
	}

	/**
	 * Prints the bean's class name and each readable property as name=value.
	 */
	public static String beanToString(Object bean) {
		StringBuilder sb = new StringBuilder(bean.getClass().getName()).append('[');
		try {
			// Introspection stops at Object.class, so getClass is not listed as a class property.
			PropertyDescriptor[] props = Introspector.getBeanInfo(bean.getClass(), Object.class)
					.getPropertyDescriptors();
			String separator = "";
			for (int i = 0; i < props.length; i++) {
				if (props[i].getReadMethod() != null) {
					sb.append(separator).append(props[i].getName()).append('=')
							.append(props[i].getReadMethod().invoke(bean));
					// The separator is set only after the first readable property, so no comma
					// comes before the first pair.
					separator = ", ";
				}
			}
		} catch (IntrospectionException | ReflectiveOperationException e) {
			// On failure, the exception text takes the place of the remaining properties, so a
			// bracketed string is still returned.
			sb.append(e);
		}
		return sb.append(']').toString();
	}
}
