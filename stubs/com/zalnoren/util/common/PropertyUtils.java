package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

/*
 * Stand-in for PropertyUtils of the util library, which is not part of this project:
 * reads the properties of the framework (which fall back to the Java system properties).
 */
public class PropertyUtils {
	public static String getProperty(BundleContext bc, String key, String defaultValue) {
		String value = bc.getProperty(key);
		return (value == null) ? defaultValue : value;
	}

	public static boolean getBoolean(BundleContext bc, String key) {
		return "true".equals(bc.getProperty(key));
	}
}
