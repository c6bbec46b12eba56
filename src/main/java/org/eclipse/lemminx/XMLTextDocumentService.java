/*
 * Keeps the latest full text of each open document in a concurrent map keyed by URI, builds its
 * DOM or RNC parse only when first asked, and sends each request to the XML or RNC language
 * service depending on the file suffix. Open, change and save replace or revisit the entry and
 * publish diagnostics at once. Requests run asynchronously through computeXML or computeRNC, which
 * look up the parse and complete with null when the document is not open. XML diagnostics are
 * published on the calling thread; RNC validation runs asynchronously and drops its result if the
 * document was replaced meanwhile. Diagnostics go to the client given by setClient.
 */
package org.eclipse.lemminx;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Function;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.extensions.contentmodel.settings.XMLValidationRootSettings;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCLanguageService;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCParser;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator.RNCValidator;
import org.eclipse.lemminx.services.XMLLanguageService;
import org.eclipse.lemminx.services.extensions.save.ISaveContext.SaveContextType;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticTag;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.DocumentHighlightParams;
import org.eclipse.lsp4j.DocumentLink;
import org.eclipse.lsp4j.DocumentLinkParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.FoldingRange;
import org.eclipse.lsp4j.FoldingRangeRequestParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior;
import org.eclipse.lsp4j.PrepareRenameParams;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.SelectionRange;
import org.eclipse.lsp4j.SelectionRangeParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.TypeDefinitionParams;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.Either3;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.TextDocumentService;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Keeps the open documents by URI (full sync) with their parse, and answers the
 * text document requests.
 */
public class XMLTextDocumentService implements TextDocumentService {

	/**
	 * One version of an open document and its DOM or RNC parse, made on first use.
	 */
	private static class OpenDocument {

		/**
		 * Open and change always store a new OpenDocument, so a parse never outlives the text it
		 * was built from.
		 */
		private final TextDocument document;
		/**
		 * Null until getDOMDocument first needs it; set under the lock on this object.
		 */
		private DOMDocument dom;
		/**
		 * Null until getRNCDocument first needs it; a document can end up with both parses.
		 */
		private RNCDocument rnc;

		OpenDocument(TextDocument document) {
			this.document = document;
		}
	}

	private final XMLLanguageService xmlLanguageService;
	private final RNCLanguageService rncLanguageService;
	/**
	 * Concurrent because requests read it on async threads while notifications replace or remove
	 * entries.
	 */
	private final Map<String, OpenDocument> documents = new ConcurrentHashMap<>();
	/**
	 * Shared with the workspace service through getSharedSettings, so settings and client
	 * capabilities updates land in this one object.
	 */
	private final SharedSettings sharedSettings = new SharedSettings();
	private ClientCapabilities clientCapabilities;
	private LanguageClient client;

	public XMLTextDocumentService(XMLLanguageService xmlLanguageService) {
		this.xmlLanguageService = xmlLanguageService;
		// Grammars included from an RNC file are taken from the open, possibly unsaved, document
		// when there is one, and otherwise parsed from the file.
		this.rncLanguageService = new RNCLanguageService(uri -> {
			RNCDocument open = getRNCDocument(uri);
			return open != null ? open : RNCIncludeUtils.parseFile(uri);
		});
		// The language service reads open documents and refreshes diagnostics through this
		// service.
		xmlLanguageService.setDocumentProvider(this::getDOMDocument);
		xmlLanguageService.setDiagnosticsRefresher(this::refreshDiagnostics);
	}

	@Override
	public void didOpen(DidOpenTextDocumentParams params) {
		TextDocumentItem item = params.getTextDocument();
		open(item.getUri(), item.getText(), item.getVersion());
	}

	@Override
	public void didChange(DidChangeTextDocumentParams params) {
		String uri = params.getTextDocument().getUri();
		// Changes to a URI that was never opened are dropped, and an empty change list carries no
		// text to apply.
		if (!documents.containsKey(uri) || params.getContentChanges().isEmpty()) {
			return;
		}
		// Full sync: the last change holds the whole text.
		open(uri, params.getContentChanges().get(params.getContentChanges().size() - 1).getText(),
				params.getTextDocument().getVersion());
	}

	/**
	 * The stored version is later attached to the published diagnostics.
	 */
	private void open(String uri, String text, int version) {
		TextDocument document = new TextDocument(text, uri);
		document.setVersion(version);
		// Replacing the entry drops the previous parses, and an RNC validation still running for
		// the old entry will not publish its result.
		documents.put(uri, new OpenDocument(document));
		publishDiagnostics(uri);
	}

	@Override
	public void didClose(DidCloseTextDocumentParams params) {
		String uri = params.getTextDocument().getUri();
		// RNC diagnostics are cleared on close; no diagnostics are cleared here for other
		// documents.
		documents.remove(uri);
		if (isRNC(uri)) {
			client.publishDiagnostics(new PublishDiagnosticsParams(uri, List.of()));
		}
	}

	@Override
	public void didSave(DidSaveTextDocumentParams params) {
		String uri = params.getTextDocument().getUri();
		// Extensions handle the save before the document's diagnostics are published again.
		xmlLanguageService.doSave(new XMLSaveContext(SaveContextType.DOCUMENT, uri, null, this));
		publishDiagnostics(uri);
	}

	/**
	 * Sends the client the diagnostics of the open document.
	 */
	private void publishDiagnostics(String uri) {
		// RNC files return here and are validated asynchronously; everything else is validated
		// below, on the calling thread.
		if (isRNC(uri)) {
			validateRNC(uri);
			return;
		}
		DOMDocument document = getDOMDocument(uri);
		if (document != null) {
			// The cancel checker passed to the validation is a no-op, so this run cannot be
			// cancelled; the version tells the client which text the diagnostics belong to.
			client.publishDiagnostics(new PublishDiagnosticsParams(uri,
					xmlLanguageService.doDiagnostics(document, () -> {
					}), document.getTextDocument().getVersion()));
		}
	}

	/**
	 * Sends the client again the diagnostics of the open XML documents that the
	 * predicate selects.
	 */
	void refreshDiagnostics(Predicate<DOMDocument> predicate) {
		// Iteration over a concurrent key set is weakly consistent, so a document opened or closed
		// during the loop may or may not be visited; getDOMDocument may parse a document for the
		// first time here.
		for (String uri : documents.keySet()) {
			DOMDocument document = isRNC(uri) ? null : getDOMDocument(uri);
			if (document != null && predicate.test(document)) {
				publishDiagnostics(uri);
			}
		}
	}

	/**
	 * Validates the open RNC document and publishes its diagnostics, unless the
	 * document changed meanwhile.
	 */
	private void validateRNC(String uri) {
		OpenDocument open = documents.get(uri);
		if (open == null) {
			return;
		}
		// Read on the calling thread before the asynchronous part starts.
		boolean unnecessaryTagSupported = xmlLanguageService.getComponent(XMLValidationRootSettings.class)
				.isTagSupported(DiagnosticTag.Unnecessary);
		// The returned future is discarded; the work runs on the default executor used by
		// computeAsync.
		CompletableFutures.computeAsync(cancelChecker -> {
			List<Diagnostic> diagnostics = RNCValidator.validate(open.document,
					xmlLanguageService.getComponent(WorkspaceIndex.class), unnecessaryTagSupported, cancelChecker);
			// Identity check: if version 3 is still validating when version 4 arrives, the map now
			// holds a new OpenDocument, so version 3's diagnostics are dropped and version 4's own
			// validation publishes instead; after a close the lookup gives null and nothing is
			// published.
			if (documents.get(uri) == open) {
				client.publishDiagnostics(new PublishDiagnosticsParams(uri, diagnostics, open.document.getVersion()));
			}
			return null;
		});
	}

	@Override
	public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
		String uri = params.getTextDocument().getUri();
		// RNC code actions also need to know whether the client accepts snippet edits and document
		// changes; both service results are wrapped as CodeAction alternatives.
		if (isRNC(uri)) {
			return computeRNC(uri, (document, cancelChecker) -> rncLanguageService
					.doCodeActions(document, params.getRange(), params.getContext(),
							sharedSettings.isSnippetEditSupported(), sharedSettings.isDocumentChangesSupported(),
							cancelChecker)
					.stream().map(Either::<Command, CodeAction>forRight).toList());
		}
		return computeXML(uri, (document, cancelChecker) -> xmlLanguageService
				.doCodeActions(params.getContext(), params.getRange(), document, sharedSettings, cancelChecker)
				.stream().map(Either::<Command, CodeAction>forRight).toList());
	}

	@Override
	public CompletableFuture<SemanticTokens> semanticTokensFull(SemanticTokensParams params) {
		// computeXML does not check the suffix, so any open URI is answered from its DOM parse.
		return computeXML(params.getTextDocument().getUri(), xmlLanguageService::findSemanticTokens);
	}

	@Override
	public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(
			DefinitionParams params) {
		// Only RNC documents get definitions; for other URIs computeRNC completes with null.
		// Results are sent as location links.
		return computeRNC(params.getTextDocument().getUri(), (document, cancelChecker) -> Either
				.forRight(rncLanguageService.findDefinition(document, params.getPosition(), cancelChecker)));
	}

	@Override
	public CompletableFuture<List<? extends DocumentHighlight>> documentHighlight(DocumentHighlightParams params) {
		// Highlights are RNC only as well; other URIs get null.
		return computeRNC(params.getTextDocument().getUri(), (document, cancelChecker) -> rncLanguageService
				.findDocumentHighlights(document, params.getPosition(), cancelChecker));
	}

	@Override
	public CompletableFuture<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>> prepareRename(
			PrepareRenameParams params) {
		if (!isRNC(params.getTextDocument().getUri())) {
			return computeXML(params.getTextDocument().getUri(), (document, cancelChecker) -> toPrepareRenameResponse(
					xmlLanguageService.prepareRename(document, params.getPosition(), cancelChecker)));
		}
		return computeRNC(params.getTextDocument().getUri(), (document, cancelChecker) -> toPrepareRenameResponse(
				rncLanguageService.prepareRename(document, params.getPosition())));
	}

	/**
	 * A null result stays null; otherwise only its right side, the PrepareRenameResult, is
	 * forwarded as the second alternative.
	 */
	private static Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior> toPrepareRenameResponse(
			Either<Range, PrepareRenameResult> result) {
		return result == null ? null : Either3.forSecond(result.getRight());
	}

	@Override
	public CompletableFuture<WorkspaceEdit> rename(RenameParams params) {
		if (!isRNC(params.getTextDocument().getUri())) {
			return computeXML(params.getTextDocument().getUri(), (document, cancelChecker) -> xmlLanguageService
					.doRename(document, params.getPosition(), params.getNewName(), cancelChecker));
		}
		return computeRNC(params.getTextDocument().getUri(), (document, cancelChecker) -> rncLanguageService
				.doRename(document, params.getPosition(), params.getNewName(), cancelChecker));
	}

	@Override
	public CompletableFuture<List<DocumentLink>> documentLink(DocumentLinkParams params) {
		return computeRNC(params.getTextDocument().getUri(),
				(document, cancelChecker) -> rncLanguageService.findDocumentLinks(document, cancelChecker));
	}

	@Override
	public CompletableFuture<List<? extends Location>> references(ReferenceParams params) {
		if (isRNC(params.getTextDocument().getUri())) {
			// Gives the RNC service the unsaved text of any open document, and null for documents
			// that are not open.
			Function<String, String> openText = uri -> {
				OpenDocument open = documents.get(uri);
				return open != null ? open.document.getText() : null;
			};
			return computeRNC(params.getTextDocument().getUri(),
					(document, cancelChecker) -> rncLanguageService.findReferences(document, params.getPosition(),
							params.getContext(), xmlLanguageService.getComponent(WorkspaceIndex.class), openText,
							cancelChecker));
		}
		return computeXML(params.getTextDocument().getUri(), (document, cancelChecker) -> xmlLanguageService
				.findReferences(document, params.getPosition(), params.getContext(), cancelChecker));
	}

	@Override
	public CompletableFuture<List<? extends CodeLens>> codeLens(CodeLensParams params) {
		String uri = params.getTextDocument().getUri();
		if (isRNC(uri)) {
			// RNC code lenses also use the workspace index; XML code lenses come straight from the
			// language service.
			return computeRNC(uri, (document, cancelChecker) -> rncLanguageService.getCodeLens(document, true,
					xmlLanguageService.getComponent(WorkspaceIndex.class), cancelChecker));
		}
		return computeXML(uri, xmlLanguageService::getCodeLens);
	}

	@Override
	public CompletableFuture<Hover> hover(HoverParams params) {
		// Only RNC documents get hover; other URIs get null.
		return computeRNC(params.getTextDocument().getUri(), (document, cancelChecker) -> rncLanguageService
				.doHover(document, params.getPosition(), sharedSettings, cancelChecker));
	}

	@Override
	public CompletableFuture<List<InlayHint>> inlayHint(InlayHintParams params) {
		String uri = params.getTextDocument().getUri();
		if (isRNC(uri)) {
			return computeRNC(uri,
					(document, cancelChecker) -> rncLanguageService.getInlayHints(document, params.getRange()));
		}
		return computeXML(uri, (document, cancelChecker) -> xmlLanguageService.getInlayHint(document,
				params.getRange(), sharedSettings, cancelChecker));
	}

	@Override
	public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> typeDefinition(
			TypeDefinitionParams params) {
		return computeXML(params.getTextDocument().getUri(), (document, cancelChecker) -> Either
				.forRight(xmlLanguageService.findTypeDefinition(document, params.getPosition(), cancelChecker)));
	}

	@Override
	public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(
			DocumentSymbolParams params) {
		return computeRNC(params.getTextDocument().getUri(), (document, cancelChecker) -> {
			// Clients that support hierarchical symbols get DocumentSymbol trees; all others get
			// the flat SymbolInformation list.
			if (isHierarchicalDocumentSymbolSupported()) {
				return rncLanguageService.findDocumentSymbols(document, cancelChecker).stream()
						.map(Either::<SymbolInformation, DocumentSymbol>forRight).toList();
			}
			return rncLanguageService.findSymbolInformations(document, cancelChecker).stream()
					.map(Either::<SymbolInformation, DocumentSymbol>forLeft).toList();
		});
	}

	private boolean isHierarchicalDocumentSymbolSupported() {
		return clientCapabilities != null && clientCapabilities.getTextDocument() != null
				&& clientCapabilities.getTextDocument().getDocumentSymbol() != null
				&& Boolean.TRUE.equals(
						clientCapabilities.getTextDocument().getDocumentSymbol().getHierarchicalDocumentSymbolSupport());
	}

	@Override
	public CompletableFuture<List<FoldingRange>> foldingRange(FoldingRangeRequestParams params) {
		// Folding, selection ranges, formatting and completion below are RNC only; other URIs get
		// null.
		return computeRNC(params.getTextDocument().getUri(), rncLanguageService::getFoldingRanges);
	}

	@Override
	public CompletableFuture<List<SelectionRange>> selectionRange(SelectionRangeParams params) {
		return computeRNC(params.getTextDocument().getUri(), (document, cancelChecker) -> rncLanguageService
				.getSelectionRanges(document, params.getPositions(), cancelChecker));
	}

	@Override
	public CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params) {
		return computeRNC(params.getTextDocument().getUri(), (document, cancelChecker) -> rncLanguageService
				.format(document.getTextDocument(), sharedSettings, null));
	}

	/**
	 * The settings the requests are answered with.
	 */
	public SharedSettings getSharedSettings() {
		return sharedSettings;
	}

	/**
	 * Keeps the capabilities that the client sent at initialize, and takes from
	 * them its completion and workspace edit capabilities and whether it runs the
	 * trigger-suggest command: <code>"triggerSuggest": true</code> in its
	 * experimental capabilities.
	 */
	public void setClientCapabilities(ClientCapabilities capabilities) {
		this.clientCapabilities = capabilities;
		// A null value is stored, and the shared settings are left as they were.
		if (capabilities == null) {
			return;
		}
		if (capabilities.getTextDocument() != null) {
			sharedSettings.getCompletionSettings().setCapabilities(capabilities.getTextDocument().getCompletion());
		}
		if (capabilities.getWorkspace() != null) {
			sharedSettings.setWorkspaceEditCapabilities(capabilities.getWorkspace().getWorkspaceEdit());
		}
		// Pattern matching makes this false when the experimental value is missing, is not a JSON
		// object, or holds no boolean: {"triggerSuggest": "true"} is a string, so it gives false.
		sharedSettings.getCompletionSettings().setTriggerSuggestSupported(
				capabilities.getExperimental() instanceof JsonObject experimental
						&& experimental.get("triggerSuggest") instanceof JsonPrimitive flag && flag.isBoolean()
						&& flag.getAsBoolean());
	}

	@Override
	public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
		return computeRNC(params.getTextDocument().getUri(), (document, cancelChecker) -> Either
				.forRight(rncLanguageService.doComplete(document, params.getPosition(), sharedSettings, cancelChecker)));
	}

	@Override
	public CompletableFuture<CompletionItem> resolveCompletionItem(CompletionItem item) {
		// The item is returned unchanged when its data has no uri, the uri is not an RNC file or
		// not open, or resolving throws BadLocationException.
		return CompletableFutures.computeAsync(cancelChecker -> {
			// the RNC items carry the URI of their document in their data
			String uri = item.getData() instanceof JsonObject data && data.get("uri") instanceof JsonPrimitive value
					? value.getAsString()
					: null;
			RNCDocument document = uri != null && isRNC(uri) ? getRNCDocument(uri) : null;
			try {
				return document == null ? item
						: rncLanguageService.resolveCompletionItem(item, document, sharedSettings, cancelChecker);
			} catch (BadLocationException e) {
				return item;
			}
		});
	}

	/**
	 * Sets the client the diagnostics are published to.
	 */
	public void setClient(LanguageClient client) {
		this.client = client;
	}

	/**
	 * The parse of the open document, or null when it is not open.
	 */
	public DOMDocument getDOMDocument(String uri) {
		OpenDocument open = documents.get(uri);
		if (open == null) {
			return null;
		}
		// Locking on the entry means concurrent requests build the parse only once, and different
		// documents do not block each other.
		synchronized (open) {
			if (open.dom == null) {
				open.dom = DOMParser.getInstance().parse(open.document, xmlLanguageService.getResolverExtensionManager());
			}
			return open.dom;
		}
	}

	/**
	 * The RNC parse of the open document, or null when it is not open.
	 */
	public RNCDocument getRNCDocument(String uri) {
		OpenDocument open = documents.get(uri);
		if (open == null) {
			return null;
		}
		synchronized (open) {
			if (open.rnc == null) {
				open.rnc = RNCParser.getInstance().parse(open.document.getText(), uri);
				// Ties the parse to the same TextDocument object stored in the entry.
				open.rnc.setTextDocument(open.document);
			}
			return open.rnc;
		}
	}

	/**
	 * A request on the RNC parse of an open document.
	 */
	private interface RNCRequest<R> {
		/**
		 * May throw the checked BadLocationException; computeRNC turns it into a failed future.
		 */
		R apply(RNCDocument document, CancelChecker cancelChecker) throws BadLocationException;
	}

	/**
	 * Runs the request on the RNC parse of the open document; null for another or
	 * a closed document.
	 */
	private <R> CompletableFuture<R> computeRNC(String uri, RNCRequest<R> request) {
		return CompletableFutures.computeAsync(cancelChecker -> {
			// Non-RNC and closed URIs both complete with null, which is how the RNC-only requests
			// answer for XML files.
			RNCDocument document = isRNC(uri) ? getRNCDocument(uri) : null;
			try {
				return document == null ? null : request.apply(document, cancelChecker);
			} catch (BadLocationException e) {
				// Wrapping in CompletionException makes the returned future complete exceptionally
				// with the original cause.
				throw new CompletionException(e);
			}
		});
	}

	/**
	 * A request on the DOM of an open document.
	 */
	private interface XMLRequest<R> {
		R apply(DOMDocument document, CancelChecker cancelChecker);
	}

	/**
	 * Runs the request on the DOM of the open document; null for a closed
	 * document.
	 */
	private <R> CompletableFuture<R> computeXML(String uri, XMLRequest<R> request) {
		return CompletableFutures.computeAsync(cancelChecker -> {
			// No suffix check here: an open .rnc URI would also be parsed as a DOM.
			DOMDocument document = getDOMDocument(uri);
			return document == null ? null : request.apply(document, cancelChecker);
		});
	}

	/**
	 * Returns true for the URI of a RELAX NG Compact file, which the RNC language
	 * service answers.
	 */
	private static boolean isRNC(String uri) {
		// The check is case-sensitive: "schema.RNC" gives false.
		return uri.endsWith(".rnc");
	}
}
