/*
 * Maps the os.name system property to one of three OS families.
 */
package com.sap.core.sdk.cmd;

import java.util.Locale;

public enum OsName {
	WINDOWS("windows"),
	LINUX("linux"),
	MAC("mac");
	
	private static final String OS_NAME = "os.name";
	private final String pattern;
	
	OsName(String pattern) {
		this.pattern = pattern;
	}
	
	public static OsName getOsName() {
		// Lower-cased with the English locale, then matched by substring in declaration order; for
		// example, "Mac OS X" gives MAC, and no match throws.
		String osName = System.getProperty(OS_NAME).toLowerCase(Locale.ENGLISH);
		for (OsName name : OsName.values()) {
			if(osName.indexOf(name.pattern)>-1)
				return name;
		}
		throw new IllegalStateException("Failed to determine operating system name.");
	}
}
