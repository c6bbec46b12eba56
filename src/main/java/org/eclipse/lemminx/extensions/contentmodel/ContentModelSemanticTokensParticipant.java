/*
 * Turns the walker's visits into semantic tokens. For each declared element, it marks the tag name
 * when the walker flags the element as required, and the name of each attribute whose declaration
 * is required. The walker supplies the declaration and the flag and skips undeclared elements, so
 * nothing inside those gets a token.
 */
package org.eclipse.lemminx.extensions.contentmodel;

import static org.eclipse.lemminx.services.extensions.semantictokens.XMLSemanticTokensLegend.PROPERTY;
import static org.eclipse.lemminx.services.extensions.semantictokens.XMLSemanticTokensLegend.READONLY;
import static org.eclipse.lemminx.services.extensions.semantictokens.XMLSemanticTokensLegend.TYPE;

import javax.xml.XMLConstants;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.services.extensions.semantictokens.ISemanticTokensParticipant;
import org.eclipse.lemminx.services.extensions.semantictokens.SemanticTokensData;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Marks, in a document bound to a grammar, the root and the elements that their
 * parent's content model requires (types), and the present attributes that
 * their element's declaration requires (read-only properties).
 */
public class ContentModelSemanticTokensParticipant implements ISemanticTokensParticipant {

	private final ContentModelWalker walker;

	ContentModelSemanticTokensParticipant(ContentModelWalker walker) {
		this.walker = walker;
	}

	@Override
	public void collectSemanticTokens(DOMDocument document, SemanticTokensData tokens, CancelChecker cancelChecker) {
		walker.walk(document, (element, declaration, required) -> collect(element, declaration, required, tokens),
				cancelChecker);
	}

	private static void collect(DOMElement element, CMElementDeclaration declaration, boolean required,
			SemanticTokensData tokens) {
		if (required) {
			int length = element.getTagName().length();
			// getStart() is the offset of '<', so +1 is the name: <title> at offset 10 gives a
			// token at 11, length 5.
			tokens.addToken(element.getStart() + 1, length, TYPE, 0);
			if (element.hasEndTag()) {
				// The end tag's open offset is at "</", so +2 reaches the name; the length is
				// reused from the start tag's name.
				tokens.addToken(element.getEndTagOpenOffset() + 2, length, TYPE, 0);
			}
		}
		for (DOMAttr attr : element.getAttributeNodes()) {
			// Namespace declarations and xsi attributes are skipped before any declaration lookup.
			if (attr.isXmlns() || XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(attr.getNamespaceURI())) {
				continue;
			}
			CMAttributeDeclaration attributeDeclaration = declaration.findCMAttribute(attr.getName());
			if (attributeDeclaration != null && attributeDeclaration.isRequired()) {
				// Only the name is covered, from name start to name end, never the value.
				tokens.addToken(attr.getNameStart(), attr.getNameEnd() - attr.getNameStart(), PROPERTY, READONLY);
			}
		}
	}
}
