/*
 * Builds one quick-fix CodeAction, tied to a single diagnostic, that writes the same text into
 * every given range of one document. The shared settings decide the form of the edit. With snippet
 * support, the edit is a versioned TextDocumentEdit of snippet edits. Otherwise it is a plain
 * change map keyed by the document URI. With no ranges, the action carries an empty edit list.
 */
package org.eclipse.lemminx.services.extensions.codeaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.lemminx.commons.SnippetsBuilder;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SnippetTextEdit;
import org.eclipse.lsp4j.StringValue;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Builds quick fixes that replace ranges of a document with a text: plain text
 * edits, or, when the client supports them, snippet edits that leave the cursor
 * after the text.
 */
public final class XMLCodeActionFactory {

	private XMLCodeActionFactory() {
	}

	/**
	 * The quick fix of the diagnostic that replaces each range with the text.
	 */
	public static CodeAction replace(String title, Diagnostic diagnostic, DOMDocument document, String text,
			SharedSettings sharedSettings, Range... ranges) {
		TextDocument textDocument = document.getTextDocument();
		WorkspaceEdit edit;
		if (sharedSettings.isSnippetEditSupported()) {
			StringBuilder snippet = new StringBuilder();
			SnippetsBuilder.text(text, snippet);
			// Tab stop 0, appended after the text, is the snippet position where the client leaves
			// the cursor once the edit is applied.
			SnippetsBuilder.tabstops(0, snippet);
			List<Either<TextEdit, SnippetTextEdit>> edits = new ArrayList<>();
			for (Range range : ranges) {
				// The snippet string is built once and reused, so every range receives identical
				// content.
				edits.add(Either.forRight(new SnippetTextEdit(range, new StringValue("snippet", snippet.toString()))));
			}
			// Carrying the document version lets the client refuse the edit if the document has
			// changed since the diagnostic was computed.
			VersionedTextDocumentIdentifier identifier = new VersionedTextDocumentIdentifier(textDocument.getUri(),
					textDocument.getVersion());
			edit = new WorkspaceEdit(List.of(Either.forLeft(new TextDocumentEdit(identifier, edits))));
		} else {
			List<TextEdit> edits = new ArrayList<>();
			for (Range range : ranges) {
				edits.add(new TextEdit(range, text));
			}
			// Map.of gives an immutable single-entry map, with every edit placed under the one
			// document URI.
			edit = new WorkspaceEdit(Map.of(textDocument.getUri(), edits));
		}
		CodeAction codeAction = new CodeAction(title);
		codeAction.setKind(CodeActionKind.QuickFix);
		codeAction.setDiagnostics(List.of(diagnostic));
		codeAction.setEdit(edit);
		return codeAction;
	}
}
