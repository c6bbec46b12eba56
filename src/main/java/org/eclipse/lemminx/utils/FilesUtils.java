package org.eclipse.lemminx.utils;

import java.nio.charset.StandardCharsets;

/**
 * File path helpers.
 */
public final class FilesUtils {

	/**
	 * The ASCII characters, besides letters and digits, that a path keeps when it
	 * goes into a URI (the backslash too, for Windows paths).
	 */
	private static final String PATH_CHARS = "/\\:-._~!$&'()*+,;=@";

	private FilesUtils() {
	}

	/**
	 * Percent-encodes the characters of a file path that a URI path may not hold
	 * (space, <code>#</code>, <code>%</code>, brackets, braces, non-ASCII...), as
	 * UTF-8 bytes; separators, drive colons, letters and digits stay.
	 */
	public static String encodePath(String path) {
		StringBuilder encoded = new StringBuilder();
		for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xFF);
			if (c < 0x80 && (Character.isLetterOrDigit(c) || PATH_CHARS.indexOf(c) != -1)) {
				encoded.append(c);
			} else {
				encoded.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
			}
		}
		return encoded.toString();
	}
}
