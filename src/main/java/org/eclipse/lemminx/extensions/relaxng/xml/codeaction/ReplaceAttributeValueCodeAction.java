/*
 * Offers code actions that replace an invalid attribute value. The attribute is found at the
 * diagnostic's start. The allowed values are read from the second argument of the Jing message,
 * which the validator recovers by validating again, and are then narrowed to those close to the
 * current value.
 */
package org.eclipse.lemminx.extensions.relaxng.xml.codeaction;

import java.util.List;
import java.util.Locale;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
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
 * Replaces an invalid attribute value with each allowed value similar to it
 * (one contains the other, ignoring case), or with each allowed value when
 * none is similar.
 */
public class ReplaceAttributeValueCodeAction implements ICodeActionParticipant {

	/**
	 * The text that comes before the list of allowed values in the message argument.
	 */
	private static final String ALLOWED_VALUES = "must be equal to ";

	private final RelaxNGValidator validator;

	public ReplaceAttributeValueCodeAction(RelaxNGValidator validator) {
		this.validator = validator;
	}

	@Override
	public void doCodeAction(Diagnostic diagnostic, DOMDocument document, SharedSettings sharedSettings,
			List<CodeAction> codeActions, CancelChecker cancelChecker) {
		DOMAttr attr = RelaxNGCodeActionUtils.findAttribute(document, diagnostic);
		List<String> arguments = validator.getMessageArguments(document, diagnostic, cancelChecker);
		if (attr == null || arguments == null) {
			return;
		}
		String expected = arguments.get(1);
		int allowed = expected.indexOf(ALLOWED_VALUES);
		// The argument lists no allowed values, so no action is offered.
		if (allowed == -1) {
			return;
		}
		List<String> values = RelaxNGErrorCode.getNames(expected.substring(allowed + ALLOWED_VALUES.length()));
		String current = attr.getValue().toLowerCase(Locale.ROOT);
		// Containment is checked both ways, ignoring case. For current "Gr" and values "red" and
		// "green", only "green" matches; the same holds for "greenish", since it contains "green".
		List<String> similar = values.stream().filter(value -> {
			String candidate = value.toLowerCase(Locale.ROOT);
			return candidate.contains(current) || current.contains(candidate);
		}).toList();
		Range range = XMLPositionUtility.selectAttributeValue(attr, true);
		// When no value is similar, every allowed value is offered.
		for (String value : similar.isEmpty() ? values : similar) {
			codeActions.add(XMLCodeActionFactory.replace("Replace with '" + value + "'", diagnostic, document, value,
					sharedSettings, range));
		}
	}
}
