package org.eclipse.lemminx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonParser;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintParams;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TypeDefinitionParams;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.Test;

/**
 * Drives the server over pipes as a client would.
 */
public class XMLLanguageServerTest {

	@Test
	public void initializeThenShutdown() throws Exception {
		LanguageServer remote = startServer();
		InitializeResult result = remote.initialize(new InitializeParams()).get(10, TimeUnit.SECONDS);
		assertEquals(TextDocumentSyncKind.Full, result.getCapabilities().getTextDocumentSync().getLeft());
		assertNull(remote.shutdown().get(10, TimeUnit.SECONDS));
	}

	@Test
	public void semanticTokensOfOpenDTD() throws Exception {
		LanguageServer remote = startServer();
		remote.initialize(new InitializeParams()).get(10, TimeUnit.SECONDS);
		String uri = "file:///test.dtd";
		remote.getTextDocumentService().didOpen(
				new DidOpenTextDocumentParams(new TextDocumentItem(uri, "xml", 1, "<!ELEMENT root (#PCDATA)>")));
		SemanticTokens tokens = remote.getTextDocumentService()
				.semanticTokensFull(new SemanticTokensParams(new TextDocumentIdentifier(uri))).get(10, TimeUnit.SECONDS);
		// "root" at column 10: a declared type (type 2, modifier 2).
		assertEquals(List.of(0, 10, 4, 2, 2), tokens.getData());
	}

	@Test
	public void inlayHintsOfOpenDocument() throws Exception {
		LanguageServer remote = startServer();
		InitializeResult result = remote.initialize(new InitializeParams()).get(10, TimeUnit.SECONDS);
		assertEquals(Boolean.TRUE, result.getCapabilities().getInlayHintProvider().getLeft());
		String uri = "file:///note.xml";
		remote.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "xml", 1,
				"<!DOCTYPE note [<!ELEMENT note EMPTY><!ATTLIST note lang CDATA \"en\">]>\n<note/>")));
		InlayHintParams params = new InlayHintParams(new TextDocumentIdentifier(uri),
				new Range(new Position(0, 0), new Position(2, 0)));
		List<InlayHint> hints = remote.getTextDocumentService().inlayHint(params).get(10, TimeUnit.SECONDS);
		assertEquals(1, hints.size());
		assertEquals(new Position(1, 5), hints.get(0).getPosition());
		assertEquals("lang=\"en\"", hints.get(0).getLabel().getLeft());

		// The client's settings turn the hints off.
		remote.getWorkspaceService().didChangeConfiguration(new DidChangeConfigurationParams(
				JsonParser.parseString("{\"xml\": {\"inlayHint\": {\"enabled\": false}}}")));
		assertEquals(List.of(), remote.getTextDocumentService().inlayHint(params).get(10, TimeUnit.SECONDS));
	}

	@Test
	public void typeDefinitionOfOpenDocument() throws Exception {
		LanguageServer remote = startServer();
		InitializeResult result = remote.initialize(new InitializeParams()).get(10, TimeUnit.SECONDS);
		assertEquals(Boolean.TRUE, result.getCapabilities().getTypeDefinitionProvider().getLeft());
		String uri = "file:///note.xml";
		remote.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(
				new TextDocumentItem(uri, "xml", 1, "<!DOCTYPE note [<!ELEMENT note EMPTY>]>\n<note/>")));
		List<? extends LocationLink> links = remote.getTextDocumentService()
				.typeDefinition(new TypeDefinitionParams(new TextDocumentIdentifier(uri), new Position(1, 2)))
				.get(10, TimeUnit.SECONDS).getRight();
		assertEquals(1, links.size());
		assertEquals(uri, links.get(0).getTargetUri());
		assertEquals(new Range(new Position(0, 26), new Position(0, 30)), links.get(0).getTargetSelectionRange());
	}

	private static LanguageServer startServer() throws Exception {
		// NIO pipes, not java.io piped streams: those fail a read once the last writing thread has
		// ended, and responses are written by short-lived threads.
		Pipe toServer = Pipe.open();
		Pipe toClient = Pipe.open();
		InputStream serverIn = Channels.newInputStream(toServer.source());
		InputStream clientIn = Channels.newInputStream(toClient.source());
		OutputStream clientOut = Channels.newOutputStream(toServer.sink());
		OutputStream serverOut = Channels.newOutputStream(toClient.sink());

		XMLLanguageServer server = new XMLLanguageServer();
		var serverLauncher = LSPLauncher.createServerLauncher(server, serverIn, serverOut);
		server.connect(serverLauncher.getRemoteProxy());
		serverLauncher.startListening();
		var clientLauncher = LSPLauncher.createClientLauncher(new NoOpClient(), clientIn, clientOut);
		clientLauncher.startListening();

		return clientLauncher.getRemoteProxy();
	}

	private static class NoOpClient implements LanguageClient {

		@Override
		public void telemetryEvent(Object object) {
		}

		@Override
		public void publishDiagnostics(org.eclipse.lsp4j.PublishDiagnosticsParams diagnostics) {
		}

		@Override
		public void showMessage(org.eclipse.lsp4j.MessageParams messageParams) {
		}

		@Override
		public java.util.concurrent.CompletableFuture<org.eclipse.lsp4j.MessageActionItem> showMessageRequest(
				org.eclipse.lsp4j.ShowMessageRequestParams requestParams) {
			return null;
		}

		@Override
		public void logMessage(org.eclipse.lsp4j.MessageParams message) {
		}
	}
}
