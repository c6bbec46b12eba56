package org.eclipse.lemminx.extensions.contentmodel;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.services.extensions.inlayhint.IInlayHintParticipant;
import org.eclipse.lemminx.settings.XMLInlayHintSettings;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintKind;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Shows, on each element the grammar declares: the type of each present attribute after its name
 * ({@code : xs:int}), the default of each declared attribute the start tag leaves out before the
 * tag's closing ({@code status="draft"}), and the element's type after the tag name
 * ({@code : inputType}). Anonymous types and xs:string are not shown; DTDs have no types.
 */
public class ContentModelInlayHintParticipant implements IInlayHintParticipant {

	private static final String XS_STRING = "xs:string";

	private final ContentModelWalker walker;

	ContentModelInlayHintParticipant(ContentModelWalker walker) {
		this.walker = walker;
	}

	@Override
	public void collectInlayHints(DOMDocument document, XMLInlayHintSettings settings, List<InlayHint> hints,
			CancelChecker cancelChecker) {
		walker.walk(document, (element, declaration, required) -> collect(element, declaration, settings, hints),
				cancelChecker);
	}

	private static void collect(DOMElement element, CMElementDeclaration declaration, XMLInlayHintSettings settings,
			List<InlayHint> hints) {
		DOMDocument document = element.getOwnerDocument();
		if (settings.isShowAttributeType()) {
			for (DOMAttr attr : element.getAttributeNodes()) {
				CMAttributeDeclaration attributeDeclaration = declaration.findCMAttribute(attr.getName());
				if (attributeDeclaration != null) {
					addTypeHint(document, attr.getNameEnd(), attributeDeclaration.getTypeLabel(), hints);
				}
			}
		}
		int close = element.getStartTagCloseOffset();
		if (settings.isShowDefaultValue() && close != -1) {
			for (CMAttributeDeclaration attributeDeclaration : declaration.getAttributes()) {
				String value = attributeDeclaration.getDefaultValue();
				if (value != null && !isPresent(element, attributeDeclaration)) {
					addHint(document, close, attributeDeclaration.getName() + "=\"" + value + "\"", null, hints);
				}
			}
		}
		if (settings.isShowElementType()) {
			addTypeHint(document, element.getStart() + 1 + element.getTagName().length(), declaration.getTypeLabel(),
					hints);
		}
	}

	private static boolean isPresent(DOMElement element, CMAttributeDeclaration declaration) {
		for (DOMAttr attr : element.getAttributeNodes()) {
			if (declaration.matches(attr.getName())) {
				return true;
			}
		}
		return false;
	}

	private static void addTypeHint(DOMDocument document, int offset, String typeLabel, List<InlayHint> hints) {
		if (typeLabel != null && !XS_STRING.equals(typeLabel)) {
			addHint(document, offset, ": " + typeLabel, InlayHintKind.Type, hints);
		}
	}

	private static void addHint(DOMDocument document, int offset, String label, InlayHintKind kind,
			List<InlayHint> hints) {
		try {
			InlayHint hint = new InlayHint(document.getTextDocument().positionAt(offset), Either.forLeft(label));
			hint.setKind(kind);
			hints.add(hint);
		} catch (BadLocationException e) {
			// the offsets come from the document's own parse
		}
	}
}
