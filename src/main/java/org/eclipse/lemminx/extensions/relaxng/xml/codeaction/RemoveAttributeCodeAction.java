/*
 * Offers one code action that deletes the attribute a diagnostic starts on. RelaxNGCodeActionUtils
 * finds the attribute, and the deleted range runs from the end of the previous token to the end of
 * the attribute. This removes the whitespace before the attribute too, so the tag stays evenly
 * spaced.
 */
package org.eclipse.lemminx.extensions.relaxng.xml.codeaction;

import java.util.List;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.XMLCodeActionFactory;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Removes the attribute a diagnostic names, with the space before it.
 */
public class RemoveAttributeCodeAction implements ICodeActionParticipant {

	@Override
	public void doCodeAction(Diagnostic diagnostic, DOMDocument document, SharedSettings sharedSettings,
			List<CodeAction> codeActions, CancelChecker cancelChecker) {
		DOMAttr attr = RelaxNGCodeActionUtils.findAttribute(document, diagnostic);
		// No attribute starts where the diagnostic starts, so no action is offered.
		if (attr == null) {
			return;
		}
		codeActions.add(XMLCodeActionFactory.replace("Remove attribute '" + attr.getName() + "'", diagnostic,
				document, "", sharedSettings,
				XMLPositionUtility.createRange(previousTokenEnd(attr), end(attr), document)));
	}

	/**
	 * The end of the tag name or of the attribute before the given one.
	 */
	private static int previousTokenEnd(DOMAttr attr) {
		DOMElement element = attr.getOwnerElement();
		// Adding one skips the '<', so for <a x="1"> at offset 0 this gives 2: the end of the tag
		// name and the start of the space before x.
		int end = element.getStart() + 1 + element.getTagName().length();
		for (DOMAttr previous : element.getAttributeNodes()) {
			if (previous == attr) {
				break;
			}
			end = end(previous);
		}
		return end;
	}

	private static int end(DOMAttr attr) {
		// An attribute with no value, as in <a x>, ends at its name.
		return attr.hasValue() ? attr.getValueEnd() : attr.getNameEnd();
	}
}
