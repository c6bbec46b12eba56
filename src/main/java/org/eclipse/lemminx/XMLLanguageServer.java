package org.eclipse.lemminx;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lemminx.services.XMLLanguageService;
import org.eclipse.lemminx.services.extensions.semantictokens.XMLSemanticTokensLegend;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;

/**
 * The XML language server: answers the LSP lifecycle requests and hands the
 * document and workspace requests to its services.
 */
public class XMLLanguageServer implements LanguageServer, LanguageClientAware {

	private final XMLLanguageService xmlLanguageService = new XMLLanguageService();
	private final XMLTextDocumentService textDocumentService = new XMLTextDocumentService(xmlLanguageService);
	private final XMLWorkspaceService workspaceService = new XMLWorkspaceService(xmlLanguageService,
			textDocumentService);
	private LanguageClient client;

	@Override
	public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
		xmlLanguageService.setInitializationParams(params);
		if (hasCodeLensRefreshSupport(params.getCapabilities())) {
			xmlLanguageService.setCodeLensRefresher(filter -> client.refreshCodeLenses());
		}
		xmlLanguageService.initializeIfNeeded();
		ServerCapabilities capabilities = new ServerCapabilities();
		capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);
		capabilities.setCodeActionProvider(true);
		capabilities.setSemanticTokensProvider(
				new SemanticTokensWithRegistrationOptions(XMLSemanticTokensLegend.create(), true));
		return CompletableFuture.completedFuture(new InitializeResult(capabilities));
	}

	private static boolean hasCodeLensRefreshSupport(ClientCapabilities capabilities) {
		return capabilities != null && capabilities.getWorkspace() != null
				&& capabilities.getWorkspace().getCodeLens() != null
				&& Boolean.TRUE.equals(capabilities.getWorkspace().getCodeLens().getRefreshSupport());
	}

	@Override
	public CompletableFuture<Object> shutdown() {
		xmlLanguageService.dispose();
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void exit() {
		System.exit(0);
	}

	@Override
	public XMLTextDocumentService getTextDocumentService() {
		return textDocumentService;
	}

	@Override
	public XMLWorkspaceService getWorkspaceService() {
		return workspaceService;
	}

	@Override
	public void connect(LanguageClient client) {
		this.client = client;
		textDocumentService.setClient(client);
	}
}
