/*
 * Renames a catalog entry's identifier. Both steps find the entry's identifier attribute under the
 * caret by scanning the catalog's entries. doRename adds the edit for the catalog first. It then
 * asks the workspace index, if the registry has one, for the files that use the old value, and
 * adds one edit per usage to the same change map, grouped by URI.
 */
package org.eclipse.lemminx.extensions.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexCatalogReferenceParticipant;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lemminx.services.extensions.rename.IRenameParticipant;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Renames the identifier of a catalog entry ({@code publicId}, {@code systemId} or {@code name}):
 * in the entry, and in the indexed files that use it, when the registry has a workspace index.
 */
class XMLCatalogRenameParticipant implements IRenameParticipant {

	private final XMLExtensionsRegistry registry;

	XMLCatalogRenameParticipant(XMLExtensionsRegistry registry) {
		this.registry = registry;
	}

	@Override
	public PrepareRenameResult prepareRename(DOMDocument document, int offset, CancelChecker cancelChecker) {
		// Returns null when the offset is not inside an identifier value, so the rename is
		// refused; otherwise the range excludes the quotes and the current value is offered as the
		// placeholder.
		DOMAttr identifier = findIdentifierAt(document, offset);
		return identifier == null ? null
				: new PrepareRenameResult(XMLPositionUtility.selectAttributeValue(identifier, true),
						identifier.getValue());
	}

	@Override
	public void doRename(DOMDocument document, int offset, String newName, Map<String, List<TextEdit>> changes,
			CancelChecker cancelChecker) {
		DOMAttr identifier = findIdentifierAt(document, offset);
		if (identifier == null) {
			return;
		}
		// The catalog's own edit is added before the index lookup, so the rename still works when
		// there is no index.
		changes.computeIfAbsent(document.getDocumentURI(), uri -> new ArrayList<>())
				.add(new TextEdit(XMLPositionUtility.selectAttributeValue(identifier, true), newName));
		WorkspaceIndex index = registry.getComponent(WorkspaceIndex.class);
		if (index == null) {
			return;
		}
		// The usages are looked up with the entry's local name and the value read before any edit,
		// since the text edits do not change the DOM.
		for (Location usage : WorkspaceIndexCatalogReferenceParticipant.findUsages(index,
				identifier.getOwnerElement().getLocalName(), identifier.getValue(), registry.getDocumentProvider(),
				cancelChecker)) {
			changes.computeIfAbsent(usage.getUri(), uri -> new ArrayList<>())
					.add(new TextEdit(usage.getRange(), newName));
		}
	}

	/**
	 * The identifier attribute of a catalog entry whose value, quotes excluded, holds the offset;
	 * null elsewhere and in other documents.
	 */
	private static DOMAttr findIdentifierAt(DOMDocument document, int offset) {
		for (CatalogEntry entry : CatalogUtils.getCatalogEntries(document)) {
			DOMAttr identifier = CatalogUtils.getCatalogIdentifierAttr(entry.getEntryElement());
			// Both bounds are strict, so an offset on either value boundary matches nothing; the
			// first matching entry in document order wins.
			if (identifier != null && identifier.hasValue() && offset > identifier.getValueStart()
					&& offset < identifier.getValueEnd()) {
				return identifier;
			}
		}
		return null;
	}
}
