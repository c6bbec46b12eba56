package org.eclipse.lemminx.extensions.index;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Locates the grammar references of an XML text, with their positions in that text.
 */
public final class GrammarReferenceLocator {

	private GrammarReferenceLocator() {
	}

	/** All the references of the text, in document order. */
	public static List<GrammarReference> locate(String text) {
		List<GrammarReference> refs = new ArrayList<>();
		try {
			IndexFileScanner.scan(new StringReader(text), Integer.MAX_VALUE, refs, new HashSet<>());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return refs;
	}

	/** The location references of the text whose file name (after the last '/') is the given one. */
	public static List<GrammarReference> locateReferencesTo(String text, String fileName) {
		List<GrammarReference> refs = locate(text);
		refs.removeIf(ref -> !ref.isLocation() || !IndexFileScanner.fileNameOf(ref.value()).equals(fileName));
		return refs;
	}
}
