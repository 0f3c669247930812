/*
 * Builds the log string by reflection, walking from the runtime class up to but not including this
 * base, so a subclass's own fields come first and then its parents'.
 */
package kr.co.callalin.mdev.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of result models: toString() lists the instance fields by name, for the log.
 */
public class NXClassInfo {

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append('{');
		for (Class<?> type = getClass(); type != null && type != NXClassInfo.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				// Static and synthetic fields, such as an inner class's outer-instance reference,
				// are skipped.
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				field.setAccessible(true);
				try {
					builder.append(field.getName()).append('=').append(field.get(this)).append(", ");
				} catch (IllegalAccessException e) {
					builder.append(field.getName()).append("=?, ");
				}
			}
		}
		return builder.append('}').toString();
	}
}
