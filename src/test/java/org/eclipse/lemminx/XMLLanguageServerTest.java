/*
 * Starts an XMLLanguageServer and a client stub joined by two NIO pipes, then speaks LSP to the
 * server through the client-side proxy, as an editor would. Every test calls initialize before any
 * other request, and most also check a capability in its result. Most tests then open a document
 * with didOpen, send a request and compare the reply. Client callbacks such as applyEdit and
 * publishDiagnostics are caught by overriding NoOpClient, which hands the values to the test
 * thread through a future or a blocking queue. Settings arrive as parsed JSON through
 * didChangeConfiguration, and every wait is bounded at ten seconds, so a missing reply fails the
 * test instead of hanging it.
 */
package org.eclipse.lemminx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonParser;

import org.eclipse.lsp4j.ApplyWorkspaceEditParams;
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticTag;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintParams;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PrepareRenameParams;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.TypeDefinitionParams;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the server over pipes as a client would.
 */
public class XMLLanguageServerTest {

	@Test
	public void initializeThenShutdown() throws Exception {
		LanguageServer remote = startServer();
		InitializeResult result = remote.initialize(new InitializeParams()).get(10, TimeUnit.SECONDS);
		// The server must advertise full-text sync, so each change notification carries the whole
		// document text.
		assertEquals(TextDocumentSyncKind.Full, result.getCapabilities().getTextDocumentSync().getLeft());
		// LSP defines the shutdown result as null, so a completed future holding null is the
		// expected reply.
		assertNull(remote.shutdown().get(10, TimeUnit.SECONDS));
	}

	@Test
	public void semanticTokensOfOpenDTD() throws Exception {
		LanguageServer remote = startServer();
		remote.initialize(new InitializeParams()).get(10, TimeUnit.SECONDS);
		String uri = "file:///test.dtd";
		remote.getTextDocumentService().didOpen(
				new DidOpenTextDocumentParams(new TextDocumentItem(uri, "xml", 1, "<!ELEMENT root (#PCDATA)>")));
		// Semantic tokens come back as five integers per token: line delta, start delta, length,
		// type index and modifier bit set. For "<!ELEMENT root", the ten characters of "<!ELEMENT
		// " put "root" at column 10 with length 4.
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
		// Once hints are turned off, the server answers with an empty list rather than null.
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
		// Position (1, 2) falls inside "note" in <note/>. The result is an Either of locations or
		// location links, and this server answers with links.
		List<? extends LocationLink> links = remote.getTextDocumentService()
				.typeDefinition(new TypeDefinitionParams(new TextDocumentIdentifier(uri), new Position(1, 2)))
				.get(10, TimeUnit.SECONDS).getRight();
		assertEquals(1, links.size());
		assertEquals(uri, links.get(0).getTargetUri());
		assertEquals(new Range(new Position(0, 26), new Position(0, 30)), links.get(0).getTargetSelectionRange());
	}

	@Test
	public void renameOfCatalogEntry() throws Exception {
		LanguageServer remote = startServer();
		InitializeResult result = remote.initialize(new InitializeParams()).get(10, TimeUnit.SECONDS);
		// The rename capability is the options form of the Either, and it must declare prepare
		// support.
		assertEquals(Boolean.TRUE, result.getCapabilities().getRenameProvider().getRight().getPrepareProvider());
		String uri = "file:///catalog.xml";
		remote.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "xml", 1,
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\n"
						+ "  <uri name=\"http://foo\" uri=\"foo.xsd\"/>\n</catalog>")));
		TextDocumentIdentifier document = new TextDocumentIdentifier(uri);
		Range value = new Range(new Position(1, 13), new Position(1, 23));
		// prepareRename returns a three-way Either, and the second alternative carries both a
		// range and a placeholder.
		PrepareRenameResult prepared = remote.getTextDocumentService()
				.prepareRename(new PrepareRenameParams(document, new Position(1, 15))).get(10, TimeUnit.SECONDS)
				.getSecond();
		assertEquals(value, prepared.getRange());
		assertEquals("http://foo", prepared.getPlaceholder());
		WorkspaceEdit edit = remote.getTextDocumentService()
				.rename(new RenameParams(document, new Position(1, 15), "http://bar")).get(10, TimeUnit.SECONDS);
		// The rename replaces only the attribute value, with one edit in the same document.
		assertEquals(Map.of(uri, List.of(new TextEdit(value, "http://bar"))), edit.getChanges());
	}

	@Test
	public void addCatalogEntryCommand() throws Exception {
		CompletableFuture<ApplyWorkspaceEditParams> applied = new CompletableFuture<>();
		// The command makes the server send a workspace/applyEdit request back to the client. This
		// stub records the parameters and reports the edit as applied.
		LanguageServer remote = startServer(new NoOpClient() {
			@Override
			public CompletableFuture<ApplyWorkspaceEditResponse> applyEdit(ApplyWorkspaceEditParams params) {
				applied.complete(params);
				return CompletableFuture.completedFuture(new ApplyWorkspaceEditResponse(true));
			}
		});
		InitializeResult result = remote.initialize(new InitializeParams()).get(10, TimeUnit.SECONDS);
		// Only this single command is advertised.
		assertEquals(List.of("xml.catalog.entry.add"), result.getCapabilities().getExecuteCommandProvider().getCommands());
		String uri = "file:///work/catalogs/catalog.xml";
		remote.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "xml", 3,
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\n</catalog>")));
		// The arguments are the catalog URI, the entry kind, the entry name and the target file.
		remote.getWorkspaceService().executeCommand(new ExecuteCommandParams("xml.catalog.entry.add",
				List.of(uri, "uri", "http://foo", "file:///work/xsd/foo.xsd"))).get(10, TimeUnit.SECONDS);
		TextDocumentEdit edit = applied.get(10, TimeUnit.SECONDS).getEdit().getDocumentChanges().get(0).getLeft();
		// The edit is versioned against the version given at didOpen (3), so a client can reject
		// it if the document has changed since then.
		assertEquals(3, edit.getTextDocument().getVersion());
		// The target is written relative to the catalog's folder: from /work/catalogs/ to
		// /work/xsd/foo.xsd gives "../xsd/foo.xsd". The text is inserted at the start of the line
		// that holds "</catalog>".
		assertEquals(new TextEdit(new Range(new Position(1, 0), new Position(1, 0)),
				"\n  <uri name=\"http://foo\" uri=\"../xsd/foo.xsd\" />"), edit.getEdits().get(0).getLeft());
	}

	@Test
	public void diagnosticsOfOpenCatalog(@TempDir Path tempDir) throws Exception {
		// Diagnostics are published asynchronously, so the queue lets the test wait for each round
		// in order. poll returns null on timeout, which then fails the test with an exception.
		BlockingQueue<PublishDiagnosticsParams> published = new LinkedBlockingQueue<>();
		LanguageServer remote = startServer(new NoOpClient() {
			@Override
			public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
				published.add(diagnostics);
			}
		});
		InitializeParams params = new InitializeParams();
		ClientCapabilities capabilities = new ClientCapabilities();
		capabilities.setTextDocument(new TextDocumentClientCapabilities());
		capabilities.getTextDocument().setPublishDiagnostics(
				new PublishDiagnosticsCapabilities(true, new DiagnosticsTagSupport(List.of(DiagnosticTag.Unnecessary))));
		params.setCapabilities(capabilities);
		remote.initialize(params).get(10, TimeUnit.SECONDS);
		// The catalog is given a real file URI under a JUnit temporary directory.
		String uri = tempDir.resolve("catalog.xml").toUri().toString();
		remote.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "xml", 1,
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\n"
						+ "  <uri name=\"http://foo\" uri=\"foo.xsd\"/>\n</catalog>")));
		List<Diagnostic> diagnostics = published.poll(10, TimeUnit.SECONDS).getDiagnostics();
		// Diagnostics arrive in a fixed order: "catalog_uri" first, then "catalog_not_registered".
		assertEquals(List.of("catalog_uri", "catalog_not_registered"),
				diagnostics.stream().map(diagnostic -> diagnostic.getCode().getLeft()).toList());
		assertEquals(List.of(DiagnosticTag.Unnecessary), diagnostics.get(1).getTags());

		// Registering the catalog publishes its diagnostics again, without the hint.
		remote.getWorkspaceService().didChangeConfiguration(new DidChangeConfigurationParams(
				JsonParser.parseString("{\"xml\": {\"catalogs\": [\"" + uri + "\"]}}")));
		diagnostics = published.poll(10, TimeUnit.SECONDS).getDiagnostics();
		// The registered catalog keeps its "catalog_uri" diagnostic but loses the not-registered
		// hint.
		assertEquals(List.of("catalog_uri"),
				diagnostics.stream().map(diagnostic -> diagnostic.getCode().getLeft()).toList());
	}

	private static LanguageServer startServer() throws Exception {
		return startServer(new NoOpClient());
	}

	private static LanguageServer startServer(LanguageClient client) throws Exception {
		// NIO pipes, not java.io piped streams: those fail a read once the last writing thread has
		// ended, and responses are written by short-lived threads.
		Pipe toServer = Pipe.open();
		Pipe toClient = Pipe.open();
		// The pipes are cross-wired: the client writes into toServer and the server reads from it,
		// and the server writes into toClient and the client reads from it.
		InputStream serverIn = Channels.newInputStream(toServer.source());
		InputStream clientIn = Channels.newInputStream(toClient.source());
		OutputStream clientOut = Channels.newOutputStream(toServer.sink());
		OutputStream serverOut = Channels.newOutputStream(toClient.sink());

		XMLLanguageServer server = new XMLLanguageServer();
		var serverLauncher = LSPLauncher.createServerLauncher(server, serverIn, serverOut);
		// The server gets its client proxy before it starts listening, so that calls back to the
		// client are possible from the first message it handles.
		server.connect(serverLauncher.getRemoteProxy());
		serverLauncher.startListening();
		var clientLauncher = LSPLauncher.createClientLauncher(client, clientIn, clientOut);
		clientLauncher.startListening();

		// The test holds the server's proxy as seen by the client, so each call on it becomes a
		// JSON-RPC message over the pipes.
		return clientLauncher.getRemoteProxy();
	}

	/**
	 * The client ignores every notification, and tests subclass it to capture the callbacks they
	 * check.
	 */
	private static class NoOpClient implements LanguageClient {

		@Override
		public void telemetryEvent(Object object) {
		}

		@Override
		public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
		}

		@Override
		public void showMessage(MessageParams messageParams) {
		}

		@Override
		public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
			return null;
		}

		@Override
		public void logMessage(MessageParams message) {
		}
	}
}
