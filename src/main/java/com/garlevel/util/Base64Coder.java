package com.garlevel.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 decoding of the configured password.
 */
public class Base64Coder {
	/**
	 * Decodes a Base64 string.
	 * 
	 * @param strEncoded
	 *            String - Base64 text.
	 * @return String - The decoded text, read as UTF-8.
	 */
	public static String decodeString(String strEncoded) {
		return new String(Base64.getDecoder().decode(strEncoded), StandardCharsets.UTF_8);
	}
}
