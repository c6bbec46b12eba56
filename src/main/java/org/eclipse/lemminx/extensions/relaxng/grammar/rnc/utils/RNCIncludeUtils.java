package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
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
	 * Returns the grammar of an include of the document, asked of the provider by
	 * the href resolved against the document's URI; null when the include has no
	 * href or the provider has no document.
	 */
	public static RNCDocument getIncludedDocument(RNCDocument document, RNCInclude include,
			Function<String, RNCDocument> provider) {
		String href = include.getUri();
		return href == null ? null
				: provider.apply(resolveIncludeUri(document.getTextDocument().getUri(), href));
	}

	/**
	 * Returns the grammars that the document includes, directly or through the
	 * grammars it includes, each once, in include order; includes the provider
	 * does not find are left out.
	 */
	public static List<RNCDocument> getIncludedDocuments(RNCDocument document,
			Function<String, RNCDocument> provider) {
		List<RNCDocument> included = new ArrayList<>();
		Set<String> visited = new HashSet<>();
		visited.add(document.getTextDocument().getUri());
		collectIncludedDocuments(document, provider, visited, included);
		return included;
	}

	private static void collectIncludedDocuments(RNCDocument document, Function<String, RNCDocument> provider,
			Set<String> visited, List<RNCDocument> included) {
		for (RNCInclude include : document.getIncludes()) {
			if (include.getUri() == null
					|| !visited.add(resolveIncludeUri(document.getTextDocument().getUri(), include.getUri()))) {
				continue;
			}
			RNCDocument includedDocument = getIncludedDocument(document, include, provider);
			if (includedDocument != null) {
				included.add(includedDocument);
				collectIncludedDocuments(includedDocument, provider, visited, included);
			}
		}
	}

	/**
	 * Returns the names of the defines of the grammar and of the grammars it
	 * includes, transitively, in document order; the loader returns the grammar
	 * of a resolved include URI, or null. An include cycle is read once.
	 */
	public static Set<String> collectDefineNames(RNCDocument grammar, Function<String, RNCDocument> loader) {
		List<RNCDocument> grammars = new ArrayList<>();
		grammars.add(grammar);
		grammars.addAll(getIncludedDocuments(grammar, loader));
		Set<String> names = new LinkedHashSet<>();
		for (RNCDocument document : grammars) {
			for (RNCDefine define : document.getDefines()) {
				names.add(define.getName());
			}
		}
		return names;
	}
}
