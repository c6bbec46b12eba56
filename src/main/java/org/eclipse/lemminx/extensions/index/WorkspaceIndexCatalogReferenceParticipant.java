package org.eclipse.lemminx.extensions.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.extensions.catalog.CatalogEntry;
import org.eclipse.lemminx.extensions.catalog.CatalogUtils;
import org.eclipse.lemminx.extensions.index.GrammarReference.Kind;
import org.eclipse.lemminx.services.IXMLDocumentProvider;
import org.eclipse.lemminx.services.extensions.IReferenceParticipant;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * References to an entry of an OASIS catalog: the indexed files that use the identifier the entry
 * maps (a namespace or schema location for {@code uri}, a DOCTYPE system or public id for
 * {@code system} and {@code public}). Naming the mapped file directly is not a use.
 */
public class WorkspaceIndexCatalogReferenceParticipant implements IReferenceParticipant {

	private static final Set<Kind> URI_USES = Set.of(Kind.NAMESPACE_DECL, Kind.XML_MODEL_HREF,
			Kind.NO_NS_SCHEMA_LOCATION, Kind.SCHEMA_LOCATION);

	/** The kinds of reference that use the identifier of an entry, by entry local name. */
	private static final Map<String, Set<Kind>> USES = Map.of("uri", URI_USES, "namespace", URI_USES, "system",
			Set.of(Kind.DOCTYPE_SYSTEM), "public", Set.of(Kind.DOCTYPE_PUBLIC));

	private final WorkspaceIndex index;
	private final Supplier<? extends IXMLDocumentProvider> documentProvider;

	public WorkspaceIndexCatalogReferenceParticipant(WorkspaceIndex index) {
		this(index, null);
	}

	/**
	 * @param documentProvider gives the provider of the open documents, whose text is used instead
	 *                         of the indexed positions; it may be null or give null
	 */
	public WorkspaceIndexCatalogReferenceParticipant(WorkspaceIndex index,
			Supplier<? extends IXMLDocumentProvider> documentProvider) {
		this.index = index;
		this.documentProvider = documentProvider;
	}

	@Override
	public void findReference(DOMDocument document, Position position, ReferenceContext context,
			List<Location> locations, CancelChecker cancelChecker) {
		List<CatalogEntry> entries = CatalogUtils.getCatalogEntries(document);
		if (entries.isEmpty()) {
			return;
		}
		DOMNode node;
		try {
			node = document.findNodeAt(document.getTextDocument().offsetAt(position));
		} catch (BadLocationException e) {
			return;
		}
		for (CatalogEntry entry : entries) {
			DOMAttr identifier = CatalogUtils.getCatalogIdentifierAttr(entry.getEntryElement());
			if (entry.getEntryElement() == node && identifier != null && identifier.getValue() != null) {
				IXMLDocumentProvider provider = documentProvider != null ? documentProvider.get() : null;
				locations.addAll(findUsages(index, entry.getEntryElement().getLocalName(), identifier.getValue(),
						provider, cancelChecker));
			}
		}
	}

	/**
	 * The references of the indexed files that use the identifier of a catalog entry of the given
	 * local name (none for entries that map no identifier). Open documents of the provider (which
	 * may be null) give their current positions.
	 */
	public static List<Location> findUsages(WorkspaceIndex index, String entryLocalName, String identifier,
			IXMLDocumentProvider documentProvider, CancelChecker cancelChecker) {
		Set<Kind> uses = USES.getOrDefault(entryLocalName, Set.of());
		List<Location> locations = new ArrayList<>();
		if (uses.isEmpty()) {
			return locations;
		}
		for (String uri : index.findReferencingFiles(identifier)) {
			cancelChecker.checkCanceled();
			DOMDocument open = documentProvider != null ? documentProvider.getDocument(uri) : null;
			for (GrammarReference ref : index.getCurrentReferences(uri, open != null ? open.getText() : null)) {
				if (uses.contains(ref.kind()) && ref.value().equals(identifier)) {
					locations.add(WorkspaceIndexReferenceParticipant.toLocation(uri, ref));
				}
			}
		}
		return locations;
	}
}
