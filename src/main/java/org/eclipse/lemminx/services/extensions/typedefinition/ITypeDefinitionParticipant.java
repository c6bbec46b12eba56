package org.eclipse.lemminx.services.extensions.typedefinition;

import java.util.List;

import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Adds the type definitions an extension knows for the node at an offset of a document.
 */
public interface ITypeDefinitionParticipant {

	/**
	 * @param node   the deepest node holding the offset (an element for an offset in a tag), or the
	 *               document
	 * @param offset the offset of the request in the document's text
	 */
	void findTypeDefinition(DOMNode node, int offset, List<LocationLink> locations, CancelChecker cancelChecker);
}
