package org.eclipse.lemminx.extensions.index;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * Indexes files of another kind than XML (for instance RELAX NG compact syntax) for the
 * workspace index.
 */
public interface IIndexFileScannerContributor {

	/** True when this contributor scans the given file instead of the XML scanner. */
	boolean canScan(Path file);

	/**
	 * Reads at most {@code maxChars} characters, adds the references and names found, and any data
	 * the contributor keeps for the file, and returns true when the scan stopped early.
	 */
	boolean scan(Reader reader, int maxChars, List<GrammarReference> refs, Set<String> names,
			List<Object> contributions) throws IOException;
}
