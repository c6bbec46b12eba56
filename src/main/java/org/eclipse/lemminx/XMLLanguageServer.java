/*
 * Creates one XMLLanguageService and hands it to the text document and workspace services, so all
 * three share the same service and the same open documents. initialize stores the client's
 * capabilities, gives the text document service the capabilities it needs, and returns the
 * features this server offers, including the command ids its handlers are keyed by. initialized
 * reuses the stored capabilities to register a file watcher with the client. connect supplies the
 * client that code lens refreshes, watcher registration and published diagnostics go through.
 */
package org.eclipse.lemminx;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lemminx.services.XMLLanguageService;
import org.eclipse.lemminx.services.extensions.semantictokens.XMLSemanticTokensLegend;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeLensOptions;
import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions;
import org.eclipse.lsp4j.DocumentLinkOptions;
import org.eclipse.lsp4j.ExecuteCommandOptions;
import org.eclipse.lsp4j.FileSystemWatcher;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.Registration;
import org.eclipse.lsp4j.RegistrationParams;
import org.eclipse.lsp4j.RenameOptions;
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;

/**
 * The XML language server: answers the LSP lifecycle requests and hands the
 * document and workspace requests to its services.
 */
public class XMLLanguageServer implements LanguageServer, LanguageClientAware {

	/**
	 * Matches files with these extensions in any directory at any depth; it is the only pattern in
	 * the watcher registered by initialized.
	 */
	private static final String WATCHED_FILES_GLOB = "**/*.{xml,xsd,dtd,rng,rnc,wsdl,xsl,xslt}";

	/**
	 * Field initializers run in declaration order, so this service exists before the two services
	 * below receive it.
	 */
	private final XMLLanguageService xmlLanguageService = new XMLLanguageService();
	/**
	 * Its constructor installs the document provider and diagnostics refresher on the shared
	 * language service.
	 */
	private final XMLTextDocumentService textDocumentService = new XMLTextDocumentService(xmlLanguageService);
	/**
	 * Gets the text document service for its shared settings and to build save contexts over the
	 * open documents.
	 */
	private final XMLWorkspaceService workspaceService = new XMLWorkspaceService(xmlLanguageService,
			textDocumentService);
	/**
	 * Set by connect; stays null until then.
	 */
	private LanguageClient client;
	/**
	 * Kept from initialize because initialized receives no capabilities of its own.
	 */
	private ClientCapabilities clientCapabilities;

	@Override
	public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
		xmlLanguageService.setInitializationParams(params);
		clientCapabilities = params.getCapabilities();
		// The refresher is installed only when the client declares workspace code lens refresh
		// support. The lambda reads the client field each time it runs and ignores its filter
		// argument.
		if (hasCodeLensRefreshSupport(params.getCapabilities())) {
			xmlLanguageService.setCodeLensRefresher(filter -> client.refreshCodeLenses());
		}
		xmlLanguageService.initializeIfNeeded();
		// Copies the client's completion and workspace edit capabilities into the shared settings
		// used to answer requests.
		textDocumentService.setClientCapabilities(params.getCapabilities());
		ServerCapabilities capabilities = new ServerCapabilities();
		// With full sync every change carries the whole text, which is why didChange can simply
		// reopen the document with the last change's text.
		capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);
		// true enables completionItem/resolve; completion is also triggered by a double quote, a
		// slash or a colon.
		capabilities.setCompletionProvider(new CompletionOptions(true, List.of("\"", "/", ":")));
		capabilities.setCodeActionProvider(true);
		capabilities.setReferencesProvider(true);
		capabilities.setDefinitionProvider(true);
		capabilities.setDocumentHighlightProvider(true);
		// true means prepareRename is offered as well as rename.
		capabilities.setRenameProvider(new RenameOptions(true));
		// false: links are returned complete and are not resolved later.
		capabilities.setDocumentLinkProvider(new DocumentLinkOptions(false));
		capabilities.setHoverProvider(true);
		capabilities.setInlayHintProvider(true);
		// false: code lenses are returned complete and are not resolved later.
		capabilities.setCodeLensProvider(new CodeLensOptions(false));
		capabilities.setDocumentSymbolProvider(true);
		capabilities.setFoldingRangeProvider(true);
		capabilities.setSelectionRangeProvider(true);
		capabilities.setDocumentFormattingProvider(true);
		// Announces the token legend and support for full-document tokens, which
		// semanticTokensFull serves.
		capabilities.setSemanticTokensProvider(
				new SemanticTokensWithRegistrationOptions(XMLSemanticTokensLegend.create(), true));
		capabilities.setTypeDefinitionProvider(true);
		// The command ids are copied when initialize runs, so a handler added to the map
		// afterwards is not advertised.
		capabilities.setExecuteCommandProvider(
				new ExecuteCommandOptions(List.copyOf(xmlLanguageService.getCommandHandlers().keySet())));
		return CompletableFuture.completedFuture(new InitializeResult(capabilities));
	}

	/**
	 * Asks the client to watch the XML-family files, when it allows dynamic
	 * registration.
	 */
	@Override
	public void initialized(InitializedParams params) {
		// Registers nothing unless the client says it supports dynamic registration for watched
		// files; null capabilities also count as no.
		if (hasWatchedFilesDynamicRegistration(clientCapabilities)) {
			FileSystemWatcher watcher = new FileSystemWatcher(Either.forLeft(WATCHED_FILES_GLOB));
			client.registerCapability(new RegistrationParams(List.of(new Registration("xml.watchedFiles",
					"workspace/didChangeWatchedFiles", new DidChangeWatchedFilesRegistrationOptions(List.of(watcher))))));
		}
	}

	/**
	 * Every link of the chain is checked for null, and Boolean.TRUE.equals treats a missing flag
	 * as false.
	 */
	private static boolean hasWatchedFilesDynamicRegistration(ClientCapabilities capabilities) {
		return capabilities != null && capabilities.getWorkspace() != null
				&& capabilities.getWorkspace().getDidChangeWatchedFiles() != null
				&& Boolean.TRUE.equals(capabilities.getWorkspace().getDidChangeWatchedFiles().getDynamicRegistration());
	}

	/**
	 * Same null-safe pattern as above, applied to the code lens refresh flag.
	 */
	private static boolean hasCodeLensRefreshSupport(ClientCapabilities capabilities) {
		return capabilities != null && capabilities.getWorkspace() != null
				&& capabilities.getWorkspace().getCodeLens() != null
				&& Boolean.TRUE.equals(capabilities.getWorkspace().getCodeLens().getRefreshSupport());
	}

	@Override
	public CompletableFuture<Object> shutdown() {
		// Releases the language service's resources; the JVM keeps running until exit.
		xmlLanguageService.dispose();
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void exit() {
		// Ends the process with status 0 whether or not shutdown came first.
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
		// The same client is passed to both services, so diagnostics, edits and registrations all
		// go through one connection.
		this.client = client;
		workspaceService.connect(client);
		textDocumentService.setClient(client);
	}
}
