package org.eclipse.lemminx.extensions.relaxng.xml.codeaction;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lsp4j.Diagnostic;

/**
 * Finds the element or attribute a RELAX NG diagnostic was reported on.
 */
final class RelaxNGCodeActionUtils {

	private RelaxNGCodeActionUtils() {
	}

	/**
	 * The element whose start tag holds the start of the diagnostic, or null.
	 */
	static DOMElement findElement(DOMDocument document, Diagnostic diagnostic) {
		DOMNode node = document.findNodeAt(startOffset(document, diagnostic));
		return node instanceof DOMElement ? (DOMElement) node : null;
	}

	/**
	 * The attribute whose name or value starts where the diagnostic starts, or
	 * null.
	 */
	static DOMAttr findAttribute(DOMDocument document, Diagnostic diagnostic) {
		DOMElement element = findElement(document, diagnostic);
		int offset = startOffset(document, diagnostic);
		if (element != null) {
			for (DOMAttr attr : element.getAttributeNodes()) {
				if (attr.getNameStart() == offset || attr.getValueStart() == offset) {
					return attr;
				}
			}
		}
		return null;
	}

	private static int startOffset(DOMDocument document, Diagnostic diagnostic) {
		try {
			return document.getTextDocument().offsetAt(diagnostic.getRange().getStart());
		} catch (BadLocationException e) {
			return -1;
		}
	}
}
