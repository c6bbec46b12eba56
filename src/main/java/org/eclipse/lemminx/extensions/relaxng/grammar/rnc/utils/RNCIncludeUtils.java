package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCParser;

/**
 * Loads RNC files referenced by includes.
 */
public final class RNCIncludeUtils {

	private RNCIncludeUtils() {
	}

	/**
	 * Reads the file of a <code>file:</code> URI (<code>file:/</code> or
	 * <code>file:///</code>) as UTF-8 and parses it, with its text document
	 * attached; returns null when the URI is not a file URI or the file is
	 * missing or unreadable.
	 */
	public static RNCDocument parseFile(String uri) {
		try {
			String text = Files.readString(Path.of(URI.create(uri)));
			return RNCParser.getInstance().parse(text, uri);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
