/*
 * Offers code actions that rename the element a RELAX NG diagnostic starts in. The element comes
 * from RelaxNGCodeActionUtils, and the expected names come from the validator, which validates the
 * document again to recover the message's arguments. Each expected name yields one action that
 * edits the start-tag name and, when there is one, the end-tag name together.
 */
package org.eclipse.lemminx.extensions.relaxng.xml.codeaction;

import java.util.List;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.extensions.relaxng.xml.validator.RelaxNGErrorCode;
import org.eclipse.lemminx.extensions.relaxng.xml.validator.RelaxNGValidator;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.XMLCodeActionFactory;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Renames an element that is not allowed, in its start and end tags, to each
 * element name Jing expected instead.
 */
public class RenameElementCodeAction implements ICodeActionParticipant {

	private final RelaxNGValidator validator;

	public RenameElementCodeAction(RelaxNGValidator validator) {
		this.validator = validator;
	}

	@Override
	public void doCodeAction(Diagnostic diagnostic, DOMDocument document, SharedSettings sharedSettings,
			List<CodeAction> codeActions, CancelChecker cancelChecker) {
		DOMElement element = RelaxNGCodeActionUtils.findElement(document, diagnostic);
		List<String> arguments = validator.getMessageArguments(document, diagnostic, cancelChecker);
		// Without both the element and the message arguments there is nothing to rename.
		if (element == null || arguments == null) {
			return;
		}
		Range startTagName = XMLPositionUtility.createSelectionRange(element);
		// The end-tag name starts two characters after the end-tag open offset, past '</'; for
		// </a> opening at 10 the name spans 12 to 13.
		Range[] ranges = element.hasEndTag()
				? new Range[] { startTagName, XMLPositionUtility.createRange(element.getEndTagOpenOffset() + 2,
						element.getEndTagOpenOffset() + 2 + element.getTagName().length(), document) }
				: new Range[] { startTagName };
		// getNames drops namespaces, so the element's own prefix is put back on each replacement.
		String prefix = element.getPrefix() != null ? element.getPrefix() + ":" : "";
		for (String name : RelaxNGErrorCode.getNames(arguments.get(1))) {
			codeActions.add(XMLCodeActionFactory.replace("Replace with '" + prefix + name + "'", diagnostic, document,
					prefix + name, sharedSettings, ranges));
		}
	}
}
