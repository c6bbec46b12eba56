package org.eclipse.lemminx.services.extensions;

import java.util.List;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Adds the references an extension knows for the position of a document.
 */
public interface IReferenceParticipant {

	void findReference(DOMDocument document, Position position, ReferenceContext context, List<Location> locations,
			CancelChecker cancelChecker);
}
