/*
 * Scans an in-memory XML text with the index file scanner, with no length limit, and returns only
 * the set of names that the scan fills.
 */
package org.eclipse.lemminx.extensions.index;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Collects the names the workspace index records for an XML text.
 */
public final class XMLReferenceCollector {

	private XMLReferenceCollector() {
	}

	public static Set<String> collect(String text) {
		Set<String> names = new HashSet<>();
		try {
			IndexFileScanner.scan(new StringReader(text), Integer.MAX_VALUE, new ArrayList<>(), names);
		} catch (IOException e) {
			// The checked exception of the scan is rethrown unchecked, so callers of collect need
			// no throws clause.
			throw new UncheckedIOException(e);
		}
		return names;
	}
}
