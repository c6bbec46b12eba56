package org.eclipse.lemminx;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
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

	private final XMLTextDocumentService textDocumentService = new XMLTextDocumentService();
	private final XMLWorkspaceService workspaceService = new XMLWorkspaceService();
	private LanguageClient client;

	@Override
	public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
		ServerCapabilities capabilities = new ServerCapabilities();
		capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);
		return CompletableFuture.completedFuture(new InitializeResult(capabilities));
	}

	@Override
	public CompletableFuture<Object> shutdown() {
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
	}
}
