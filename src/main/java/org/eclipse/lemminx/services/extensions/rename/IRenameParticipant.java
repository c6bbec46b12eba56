package org.eclipse.lemminx.services.extensions.rename;

import java.util.List;
import java.util.Map;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Renames the names an extension knows at an offset of a document.
 */
public interface IRenameParticipant {

	/**
	 * Returns the range and text of the name that can be renamed at the offset, or null.
	 */
	PrepareRenameResult prepareRename(DOMDocument document, int offset, CancelChecker cancelChecker);

	/**
	 * Adds, by document URI, the edits that rename the name at the offset; none when there is no
	 * such name.
	 */
	void doRename(DOMDocument document, int offset, String newName, Map<String, List<TextEdit>> changes,
			CancelChecker cancelChecker);
}
