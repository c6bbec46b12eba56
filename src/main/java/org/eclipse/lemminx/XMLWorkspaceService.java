package org.eclipse.lemminx;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.eclipse.lemminx.services.XMLLanguageService;
import org.eclipse.lemminx.services.extensions.commands.IXMLCommandHandler;
import org.eclipse.lemminx.services.extensions.save.ISaveContext.SaveContextType;
import org.eclipse.lemminx.settings.XMLInlayHintSettings;
import org.eclipse.lemminx.settings.XMLSettingsJSON;
import org.eclipse.lsp4j.ApplyWorkspaceEditParams;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * Answers the workspace notifications and requests: new settings update the
 * shared settings and are handed to the extensions as a settings save, files
 * changed on disk go to their watched-files hook, and commands run by their
 * registered handlers.
 */
public class XMLWorkspaceService implements WorkspaceService {

	private final XMLLanguageService xmlLanguageService;
	private final XMLTextDocumentService textDocumentService;
	private LanguageClient client;

	public XMLWorkspaceService(XMLLanguageService xmlLanguageService, XMLTextDocumentService textDocumentService) {
		this.xmlLanguageService = xmlLanguageService;
		this.textDocumentService = textDocumentService;
	}

	void connect(LanguageClient client) {
		this.client = client;
	}

	/**
	 * Runs the handler registered for the command; a document edit it returns is applied through
	 * {@code workspace/applyEdit}, other results are the response.
	 */
	@Override
	public CompletableFuture<Object> executeCommand(ExecuteCommandParams params) {
		IXMLCommandHandler handler = xmlLanguageService.getCommandHandlers().get(params.getCommand());
		if (handler == null) {
			return CompletableFuture.failedFuture(new ResponseErrorException(
					new ResponseError(ResponseErrorCode.InvalidParams, "Unknown command " + params.getCommand(), null)));
		}
		return CompletableFutures.computeAsync(cancelChecker -> {
			Object result;
			try {
				result = handler.executeCommand(params, textDocumentService.getSharedSettings(), cancelChecker);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new CompletionException(e);
			}
			if (result instanceof TextDocumentEdit edit) {
				client.applyEdit(new ApplyWorkspaceEditParams(new WorkspaceEdit(List.of(Either.forLeft(edit)))));
				return null;
			}
			return result;
		});
	}

	@Override
	public void didChangeConfiguration(DidChangeConfigurationParams params) {
		XMLInlayHintSettings inlayHintSettings = XMLSettingsJSON.read(params.getSettings(), XMLInlayHintSettings.class,
				"inlayHint");
		if (inlayHintSettings != null) {
			textDocumentService.getSharedSettings().setInlayHintSettings(inlayHintSettings);
		}
		xmlLanguageService.doSave(new XMLSaveContext(SaveContextType.SETTINGS, null, params.getSettings(),
				textDocumentService));
	}

	/**
	 * Hands the changes to the extensions, then refreshes the client's code lenses
	 * and publishes the diagnostics of the open documents again when one asked for
	 * it.
	 */
	@Override
	public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
		XMLWatchedFilesContext context = new XMLWatchedFilesContext();
		xmlLanguageService.didChangeWatchedFiles(params.getChanges(), context);
		if (context.isCodeLensRefreshRequested()) {
			xmlLanguageService.refreshCodeLenses();
		}
		if (context.isDiagnosticsRefreshRequested()) {
			xmlLanguageService.refreshDiagnostics(document -> true);
		}
	}
}
