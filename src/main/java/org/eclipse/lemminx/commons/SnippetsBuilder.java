/*
 * Static helpers that append snippet syntax to a caller's StringBuilder, with String-returning
 * overloads that wrap them. Text inside the syntax is escaped by putting a backslash before every
 * special character; choices also escape the pipe and the comma, because those delimit the choice
 * values.
 */
package org.eclipse.lemminx.commons;

import java.util.List;

/**
 * Builds LSP snippet text: tabstops (<code>$n</code>), placeholders
 * (<code>${n:text}</code>) and choices (<code>${n|a,b|}</code>).
 */
public final class SnippetsBuilder {

	private SnippetsBuilder() {
	}

	public static String tabstops(int index) {
		StringBuilder snippet = new StringBuilder();
		tabstops(index, snippet);
		return snippet.toString();
	}

	public static void tabstops(int index, StringBuilder snippet) {
		snippet.append('$').append(index);
	}

	public static void placeholders(int index, String text, StringBuilder snippet) {
		snippet.append("${").append(index).append(':');
		escape(text, "\\$}", snippet);
		snippet.append('}');
	}

	public static String choice(int index, List<String> values) {
		StringBuilder snippet = new StringBuilder();
		choice(index, values, snippet);
		return snippet.toString();
	}

	public static void choice(int index, List<String> values, StringBuilder snippet) {
		snippet.append("${").append(index).append('|');
		// A comma goes only between values, so an empty list gives "${1||}".
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				snippet.append(',');
			}
			// Example: choice(1, ["a,b", "c"]) gives "${1|a\,b,c|}".
			escape(values.get(i), "\\$}|,", snippet);
		}
		snippet.append("|}");
	}

	/**
	 * Appends text that the snippet inserts as is.
	 */
	public static void text(String text, StringBuilder snippet) {
		escape(text, "\\$}", snippet);
	}

	/**
	 * Example: escaping "$5" with the set "\$}" appends "\$5"; characters outside the set are
	 * copied unchanged.
	 */
	private static void escape(String text, String special, StringBuilder snippet) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (special.indexOf(c) != -1) {
				snippet.append('\\');
			}
			snippet.append(c);
		}
	}
}
