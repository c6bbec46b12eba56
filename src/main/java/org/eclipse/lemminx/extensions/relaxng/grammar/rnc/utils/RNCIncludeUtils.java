package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCInclude;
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

	/**
	 * Resolves the href of an include or external against the URI of the file
	 * that holds it, by string, so that a <code>file:///</code> base keeps its
	 * form: the base up to its last slash plus the href, with <code>./</code> and
	 * <code>../</code> segments removed. An href with a scheme is returned as it
	 * is.
	 */
	public static String resolveIncludeUri(String baseUri, String href) {
		if (href.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
			return href;
		}
		String resolved = baseUri.substring(0, baseUri.lastIndexOf('/') + 1) + href;
		resolved = resolved.replace("/./", "/");
		int up;
		while ((up = resolved.indexOf("/../")) > 0) {
			int parent = resolved.lastIndexOf('/', up - 1);
			if (parent < 0 || resolved.substring(parent, up).equals("/..")) {
				break;
			}
			resolved = resolved.substring(0, parent) + resolved.substring(up + 3);
		}
		return resolved;
	}

	/**
	 * Returns the names of the defines of the grammar and of the grammars it
	 * includes, transitively, in document order; the loader returns the grammar
	 * of a resolved include URI, or null. An include cycle is read once.
	 */
	public static Set<String> collectDefineNames(RNCDocument grammar, Function<String, RNCDocument> loader) {
		Set<String> names = new LinkedHashSet<>();
		collectDefineNames(grammar, loader, new HashSet<>(), names);
		return names;
	}

	private static void collectDefineNames(RNCDocument grammar, Function<String, RNCDocument> loader,
			Set<String> visited, Set<String> names) {
		String uri = grammar.getTextDocument().getUri();
		if (!visited.add(uri)) {
			return;
		}
		for (RNCDefine define : grammar.getDefines()) {
			names.add(define.getName());
		}
		for (RNCInclude include : grammar.getIncludes()) {
			RNCDocument included = include.getUri() != null ? loader.apply(resolveIncludeUri(uri, include.getUri()))
					: null;
			if (included != null) {
				collectDefineNames(included, loader, visited, names);
			}
		}
	}
}
