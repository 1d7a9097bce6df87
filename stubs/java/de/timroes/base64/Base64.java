/*
 * Stand-in for de.timroes.base64.Base64 (de.timroes:base64, not served by any registry).
 * It hands on to java.util.Base64: the standard alphabet, with padding and no line breaks.
 */
package de.timroes.base64;

import java.nio.charset.StandardCharsets;

public class Base64 {

	public static String encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/** Encodes the UTF-8 bytes of the text. */
	public static String encode(String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}
}
