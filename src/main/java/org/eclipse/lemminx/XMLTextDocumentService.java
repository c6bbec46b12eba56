package org.eclipse.lemminx;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCLanguageService;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCParser;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator.RNCValidator;
import org.eclipse.lemminx.services.XMLLanguageService;
import org.eclipse.lemminx.services.extensions.save.ISaveContext.SaveContextType;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticTag;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.TextDocumentService;

/**
 * Keeps the open documents by URI (full sync) with their parse, and answers the
 * text document requests.
 */
public class XMLTextDocumentService implements TextDocumentService {

	/**
	 * One version of an open document and its DOM, parsed on first use.
	 */
	private static class OpenDocument {

		private final TextDocument document;
		private DOMDocument dom;
		private RNCDocument rnc;

		OpenDocument(TextDocument document) {
			this.document = document;
		}
	}

	private final XMLLanguageService xmlLanguageService;
	private final RNCLanguageService rncLanguageService;
	private final Map<String, OpenDocument> documents = new ConcurrentHashMap<>();
	private LanguageClient client;

	public XMLTextDocumentService(XMLLanguageService xmlLanguageService) {
		this.xmlLanguageService = xmlLanguageService;
		this.rncLanguageService = new RNCLanguageService(uri -> {
			RNCDocument open = getRNCDocument(uri);
			return open != null ? open : RNCIncludeUtils.parseFile(uri);
		});
		xmlLanguageService.setDocumentProvider(this::getDOMDocument);
	}

	/**
	 * Sets the client that diagnostics are published to.
	 */
	public void setClient(LanguageClient client) {
		this.client = client;
	}

	@Override
	public void didOpen(DidOpenTextDocumentParams params) {
		TextDocumentItem item = params.getTextDocument();
		open(item.getUri(), item.getText(), item.getVersion());
	}

	@Override
	public void didChange(DidChangeTextDocumentParams params) {
		String uri = params.getTextDocument().getUri();
		if (!documents.containsKey(uri) || params.getContentChanges().isEmpty()) {
			return;
		}
		// Full sync: the last change holds the whole text.
		open(uri, params.getContentChanges().get(params.getContentChanges().size() - 1).getText(),
				params.getTextDocument().getVersion());
	}

	private void open(String uri, String text, int version) {
		TextDocument document = new TextDocument(text, uri);
		document.setVersion(version);
		documents.put(uri, new OpenDocument(document));
		if (isRNC(uri)) {
			validateRNC(uri);
		}
	}

	@Override
	public void didClose(DidCloseTextDocumentParams params) {
		String uri = params.getTextDocument().getUri();
		documents.remove(uri);
		if (isRNC(uri) && client != null) {
			client.publishDiagnostics(new PublishDiagnosticsParams(uri, List.of()));
		}
	}

	@Override
	public void didSave(DidSaveTextDocumentParams params) {
		String uri = params.getTextDocument().getUri();
		xmlLanguageService.doSave(new XMLSaveContext(SaveContextType.DOCUMENT, uri, null, this::getDOMDocument));
		if (isRNC(uri)) {
			validateRNC(uri);
		}
	}

	/**
	 * Validates the open RNC document and publishes its diagnostics, unless the
	 * document changed meanwhile.
	 */
	private void validateRNC(String uri) {
		OpenDocument open = documents.get(uri);
		if (open == null || client == null) {
			return;
		}
		CompletableFutures.computeAsync(cancelChecker -> {
			List<Diagnostic> diagnostics = RNCValidator.validate(open.document,
					xmlLanguageService.getComponent(WorkspaceIndex.class), isUnnecessaryTagSupported(),
					cancelChecker);
			if (documents.get(uri) == open) {
				client.publishDiagnostics(new PublishDiagnosticsParams(uri, diagnostics, open.document.getVersion()));
			}
			return null;
		});
	}

	/**
	 * Returns true when the client shows diagnostics tagged Unnecessary.
	 */
	private boolean isUnnecessaryTagSupported() {
		ClientCapabilities capabilities = getClientCapabilities();
		PublishDiagnosticsCapabilities publish = capabilities != null && capabilities.getTextDocument() != null
				? capabilities.getTextDocument().getPublishDiagnostics()
				: null;
		Either<Boolean, DiagnosticsTagSupport> tags = publish != null ? publish.getTagSupport() : null;
		if (tags == null) {
			return false;
		}
		return tags.isLeft() ? Boolean.TRUE.equals(tags.getLeft())
				: tags.getRight().getValueSet() != null
						&& tags.getRight().getValueSet().contains(DiagnosticTag.Unnecessary);
	}

	@Override
	public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
		return CompletableFutures.computeAsync(cancelChecker -> {
			String uri = params.getTextDocument().getUri();
			RNCDocument document = isRNC(uri) ? getRNCDocument(uri) : null;
			if (document == null) {
				return List.of();
			}
			ClientCapabilities capabilities = getClientCapabilities();
			WorkspaceEditCapabilities edit = capabilities != null && capabilities.getWorkspace() != null
					? capabilities.getWorkspace().getWorkspaceEdit()
					: null;
			boolean documentChanges = edit != null && Boolean.TRUE.equals(edit.getDocumentChanges());
			boolean snippets = documentChanges && Boolean.TRUE.equals(edit.getSnippetEditSupport());
			try {
				return rncLanguageService.doCodeActions(document, params.getRange(), params.getContext(), snippets,
						documentChanges, cancelChecker).stream().map(Either::<Command, CodeAction>forRight).toList();
			} catch (BadLocationException e) {
				throw new CompletionException(e);
			}
		});
	}

	private ClientCapabilities getClientCapabilities() {
		InitializeParams params = xmlLanguageService.getInitializationParams();
		return params != null ? params.getCapabilities() : null;
	}

	@Override
	public CompletableFuture<SemanticTokens> semanticTokensFull(SemanticTokensParams params) {
		return CompletableFutures.computeAsync(cancelChecker -> {
			DOMDocument document = getDOMDocument(params.getTextDocument().getUri());
			return document == null ? null : xmlLanguageService.findSemanticTokens(document, cancelChecker);
		});
	}

	/**
	 * The parse of the open document, or null when it is not open.
	 */
	public DOMDocument getDOMDocument(String uri) {
		OpenDocument open = documents.get(uri);
		if (open == null) {
			return null;
		}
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
				open.rnc.setTextDocument(open.document);
			}
			return open.rnc;
		}
	}

	/**
	 * Returns true for the URI of a RELAX NG Compact file, which the RNC language
	 * service answers.
	 */
	private static boolean isRNC(String uri) {
		return uri.endsWith(".rnc");
	}
}
