package org.eclipse.lemminx.services.extensions.commands;

import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Runs a command of {@code workspace/executeCommand}, registered on the registry under its id.
 */
@FunctionalInterface
public interface IXMLCommandHandler {

	/**
	 * Returns the result of the command; a {@link org.eclipse.lsp4j.TextDocumentEdit} is applied
	 * to the client's document.
	 */
	Object executeCommand(ExecuteCommandParams params, SharedSettings sharedSettings, CancelChecker cancelChecker)
			throws Exception;
}
