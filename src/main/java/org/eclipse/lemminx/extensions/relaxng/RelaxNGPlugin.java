/*
 * Adds RELAX NG validation and its quick fixes to the extension registry. One validator instance
 * is shared by the diagnostics participant and by the rename-element and replace-attribute-value
 * actions, while remove-attribute is built without it. start registers the diagnostics participant
 * and binds each action to the error codes it answers, and stop unregisters exactly the same
 * pairs, so the two methods must be changed together.
 */
package org.eclipse.lemminx.extensions.relaxng;

import org.eclipse.lemminx.extensions.relaxng.xml.codeaction.RemoveAttributeCodeAction;
import org.eclipse.lemminx.extensions.relaxng.xml.codeaction.RenameElementCodeAction;
import org.eclipse.lemminx.extensions.relaxng.xml.codeaction.ReplaceAttributeValueCodeAction;
import org.eclipse.lemminx.extensions.relaxng.xml.validator.RelaxNGDiagnosticsParticipant;
import org.eclipse.lemminx.extensions.relaxng.xml.validator.RelaxNGErrorCode;
import org.eclipse.lemminx.extensions.relaxng.xml.validator.RelaxNGValidator;
import org.eclipse.lemminx.services.extensions.IXMLExtension;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lsp4j.InitializeParams;

/**
 * RELAX NG support for XML documents: validation against the schema named by
 * {@code <?xml-model href="...rng|rnc"?>} and its quick fixes.
 */
public class RelaxNGPlugin implements IXMLExtension {

	/**
	 * Created once per plugin instance, so diagnostics and the actions that take the validator all
	 * work through the same object.
	 */
	private final RelaxNGValidator validator = new RelaxNGValidator();
	private final RelaxNGDiagnosticsParticipant diagnosticsParticipant = new RelaxNGDiagnosticsParticipant(validator);
	private final ICodeActionParticipant removeAttribute = new RemoveAttributeCodeAction();
	private final ICodeActionParticipant renameElement = new RenameElementCodeAction(validator);
	private final ICodeActionParticipant replaceAttributeValue = new ReplaceAttributeValueCodeAction(validator);

	@Override
	public void start(InitializeParams params, XMLExtensionsRegistry registry) {
		registry.registerDiagnosticsParticipant(diagnosticsParticipant);
		// One remove-attribute participant serves both attribute-name error codes, so it is
		// registered twice and must be unregistered twice.
		registry.registerCodeActionParticipant(RelaxNGErrorCode.no_attributes_allowed, removeAttribute);
		registry.registerCodeActionParticipant(RelaxNGErrorCode.invalid_attribute_name, removeAttribute);
		registry.registerCodeActionParticipant(RelaxNGErrorCode.unknown_element, renameElement);
		registry.registerCodeActionParticipant(RelaxNGErrorCode.invalid_attribute_value, replaceAttributeValue);
	}

	@Override
	public void stop(XMLExtensionsRegistry registry) {
		// Each call names the same error code and the same participant instance as in start; the
		// final fields keep those instances so the pairs match.
		registry.unregisterDiagnosticsParticipant(diagnosticsParticipant);
		registry.unregisterCodeActionParticipant(RelaxNGErrorCode.no_attributes_allowed, removeAttribute);
		registry.unregisterCodeActionParticipant(RelaxNGErrorCode.invalid_attribute_name, removeAttribute);
		registry.unregisterCodeActionParticipant(RelaxNGErrorCode.unknown_element, renameElement);
		registry.unregisterCodeActionParticipant(RelaxNGErrorCode.invalid_attribute_value, replaceAttributeValue);
	}
}
