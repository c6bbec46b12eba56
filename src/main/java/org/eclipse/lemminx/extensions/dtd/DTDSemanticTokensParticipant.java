/*
 * Walks the document's DTD declarations in order and adds one semantic token per declared name,
 * plus one for each attribute definition of an ATTLIST, taking offsets from each node's name start
 * and end.
 */
package org.eclipse.lemminx.extensions.dtd;

import static org.eclipse.lemminx.services.extensions.semantictokens.XMLSemanticTokensLegend.DECLARATION;
import static org.eclipse.lemminx.services.extensions.semantictokens.XMLSemanticTokensLegend.PROPERTY;
import static org.eclipse.lemminx.services.extensions.semantictokens.XMLSemanticTokensLegend.TYPE;
import static org.eclipse.lemminx.services.extensions.semantictokens.XMLSemanticTokensLegend.VARIABLE;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DTDAttDef;
import org.eclipse.lemminx.dom.DTDAttlistDecl;
import org.eclipse.lemminx.dom.DTDDeclNode;
import org.eclipse.lemminx.dom.DTDEntityDecl;
import org.eclipse.lemminx.services.extensions.semantictokens.ISemanticTokensParticipant;
import org.eclipse.lemminx.services.extensions.semantictokens.SemanticTokensData;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Tokens of the declared names: element and notation names are declared types,
 * entity names declared variables, attribute names declared properties; the
 * element name of an ATTLIST is a type reference.
 */
public class DTDSemanticTokensParticipant implements ISemanticTokensParticipant {

	@Override
	public void collectSemanticTokens(DOMDocument document, SemanticTokensData tokens, CancelChecker cancelChecker) {
		for (DTDDeclNode decl : document.getDeclarations()) {
			// Checked once per declaration, so a cancelled request stops between the tokens of a
			// long DTD.
			cancelChecker.checkCanceled();
			// A declaration with no parsed name gets no token; for an ATTLIST this also skips its
			// attribute definitions.
			if (decl.getName() == null) {
				continue;
			}
			// For nameStart 10 and nameEnd 14 the token is 4 characters long.
			int length = decl.getNameEnd() - decl.getNameStart();
			if (decl instanceof DTDAttlistDecl attlist) {
				// Modifiers are 0 rather than DECLARATION, since this name refers to an element
				// declared elsewhere.
				tokens.addToken(decl.getNameStart(), length, TYPE, 0);
				for (DTDAttDef attr : attlist.getAttributes()) {
					tokens.addToken(attr.getNameStart(), attr.getNameEnd() - attr.getNameStart(), PROPERTY, DECLARATION);
				}
			} else {
				tokens.addToken(decl.getNameStart(), length, decl instanceof DTDEntityDecl ? VARIABLE : TYPE,
						DECLARATION);
			}
		}
	}
}
