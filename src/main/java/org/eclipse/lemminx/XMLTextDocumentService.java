package org.eclipse.lemminx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.services.TextDocumentService;

/**
 * Keeps the open documents by URI (full sync) and answers the text document
 * requests.
 */
public class XMLTextDocumentService implements TextDocumentService {

	private final Map<String, TextDocument> documents = new ConcurrentHashMap<>();

	@Override
	public void didOpen(DidOpenTextDocumentParams params) {
		TextDocumentItem item = params.getTextDocument();
		TextDocument document = new TextDocument(item.getText(), item.getUri());
		document.setVersion(item.getVersion());
		documents.put(item.getUri(), document);
	}

	@Override
	public void didChange(DidChangeTextDocumentParams params) {
		TextDocument document = documents.get(params.getTextDocument().getUri());
		if (document == null || params.getContentChanges().isEmpty()) {
			return;
		}
		// Full sync: the last change holds the whole text.
		document.setText(params.getContentChanges().get(params.getContentChanges().size() - 1).getText());
		document.setVersion(params.getTextDocument().getVersion());
	}

	@Override
	public void didClose(DidCloseTextDocumentParams params) {
		documents.remove(params.getTextDocument().getUri());
	}

	@Override
	public void didSave(DidSaveTextDocumentParams params) {
	}

	public TextDocument getDocument(String uri) {
		return documents.get(uri);
	}
}
