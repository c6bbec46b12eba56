package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Token;
import org.eclipse.lemminx.utils.TextEditUtils;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SnippetTextEdit;
import org.eclipse.lsp4j.StringValue;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * One code action request on an RNC document: its text and tokens, the
 * client's support of snippets and document changes, and the building of
 * actions from edits given by offsets.
 */
class RNCCodeActionRequest {

	/**
	 * A replacement of the text between two offsets; its text is snippet syntax
	 * when <code>snippet</code> is true.
	 */
	record Edit(int start, int end, String text, boolean snippet) {
	}

	private final RNCDocument document;
	private final RNCOccurrences occurrences;
	private final boolean snippetSupported;
	private final boolean documentChangesSupported;
	private final String lineDelimiter;

	RNCCodeActionRequest(RNCDocument document, boolean snippetSupported, boolean documentChangesSupported) {
		this.document = document;
		this.occurrences = RNCOccurrences.of(getText());
		this.snippetSupported = snippetSupported;
		this.documentChangesSupported = documentChangesSupported;
		this.lineDelimiter = TextEditUtils.lineDelimiter(getText());
	}

	RNCDocument getDocument() {
		return document;
	}

	String getText() {
		return document.getTextDocument().getText();
	}

	List<Token> getTokens() {
		return occurrences.getTokens();
	}

	/**
	 * Returns the index of the first token that starts at or after the position.
	 */
	int tokenIndexAt(Position position) throws BadLocationException {
		return occurrences.tokenIndexAt(offsetAt(position));
	}

	boolean isSnippetSupported() {
		return snippetSupported;
	}

	/**
	 * Returns the line delimiter of the document, or the system's when it has
	 * none.
	 */
	String getLineDelimiter() {
		return lineDelimiter;
	}

	int offsetAt(Position position) throws BadLocationException {
		return document.getTextDocument().offsetAt(position);
	}

	/**
	 * Returns the offset where the line that holds the offset starts.
	 */
	int lineStart(int offset) {
		String text = getText();
		int start = offset;
		while (start > 0 && text.charAt(start - 1) != '\n' && text.charAt(start - 1) != '\r') {
			start--;
		}
		return start;
	}

	/**
	 * Returns true when only spaces and tabs precede the offset on its line.
	 */
	boolean startsLine(int offset) {
		return indentation(offset).length() == offset - lineStart(offset);
	}

	/**
	 * Returns the spaces and tabs that start the line holding the offset.
	 */
	String indentation(int offset) {
		String text = getText();
		int start = lineStart(offset);
		int end = start;
		while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) {
			end++;
		}
		return text.substring(start, end);
	}

	/**
	 * Returns a quick fix of the diagnostic.
	 */
	CodeAction quickFix(String title, Diagnostic diagnostic, Edit... edits) throws BadLocationException {
		CodeAction action = action(title, CodeActionKind.QuickFix, edits);
		action.setDiagnostics(List.of(diagnostic));
		return action;
	}

	/**
	 * Returns an action of the given kind that applies the edits.
	 */
	CodeAction action(String title, String kind, Edit... edits) throws BadLocationException {
		TextDocument textDocument = document.getTextDocument();
		List<Either<TextEdit, SnippetTextEdit>> textEdits = new ArrayList<>();
		for (Edit edit : edits) {
			Range range = new Range(textDocument.positionAt(edit.start()), textDocument.positionAt(edit.end()));
			textEdits.add(edit.snippet() && documentChangesSupported
					? Either.forRight(new SnippetTextEdit(range, new StringValue("snippet", edit.text())))
					: Either.forLeft(new TextEdit(range, edit.text())));
		}
		WorkspaceEdit workspaceEdit = new WorkspaceEdit();
		if (documentChangesSupported) {
			workspaceEdit.setDocumentChanges(List.of(Either.forLeft(new TextDocumentEdit(
					new VersionedTextDocumentIdentifier(textDocument.getUri(), textDocument.getVersion()),
					textEdits))));
		} else {
			workspaceEdit.setChanges(Map.of(textDocument.getUri(), textEdits.stream().map(Either::getLeft).toList()));
		}
		CodeAction action = new CodeAction(title);
		action.setKind(kind);
		action.setEdit(workspaceEdit);
		return action;
	}
}
