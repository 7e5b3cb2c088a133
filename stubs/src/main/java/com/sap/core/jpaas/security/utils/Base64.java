package com.sap.core.jpaas.security.utils;

/**
 * Stand-in for the platform security library's Base64 helper: decodes standard Base64 text.
 */
public class Base64 {

	public static byte[] decode(String encoded) {
		return java.util.Base64.getDecoder().decode(encoded);
	}
}
