package org.eclipse.lemminx.extensions.contentmodel;

import java.util.List;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.services.extensions.typedefinition.ITypeDefinitionParticipant;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Links a start tag's name to the name in the element's {@code <!ELEMENT>}, and an attribute's name
 * to its name in an {@code <!ATTLIST>} of that element, in the DTD bound to the document: its
 * internal subset, its external DTD, or a file that an external parameter entity pulls in.
 */
public class DTDTypeDefinitionParticipant implements ITypeDefinitionParticipant {

	private final ContentModelWalker walker;

	DTDTypeDefinitionParticipant(ContentModelWalker walker) {
		this.walker = walker;
	}

	@Override
	public void findTypeDefinition(DOMNode node, int offset, List<LocationLink> locations,
			CancelChecker cancelChecker) {
		if (!(node instanceof DOMElement element)
				|| !(walker.findCMDocument(node.getOwnerDocument()) instanceof CMDTDDocument dtd)) {
			return;
		}
		CMElementDeclaration declaration = dtd.findCMElement(element.getTagName(), null);
		if (declaration == null) {
			return;
		}
		if (element.isInStartTagName(offset)) {
			addLink(XMLPositionUtility.createSelectionRange(element), declaration.getLocation(), locations);
			return;
		}
		for (DOMAttr attr : element.getAttributeNodes()) {
			if (offset >= attr.getNameStart() && offset <= attr.getNameEnd()) {
				CMAttributeDeclaration attributeDeclaration = declaration.findCMAttribute(attr.getName());
				if (attributeDeclaration != null) {
					addLink(XMLPositionUtility.createRange(attr), attributeDeclaration.getLocation(), locations);
				}
				return;
			}
		}
	}

	private static void addLink(Range origin, CMLocation target, List<LocationLink> locations) {
		locations.add(new LocationLink(target.uri(), target.range(), target.range(), origin));
	}
}
