package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Kind;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Occurrence;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Renames a define of an RNC document: its declarations (<code>=</code>,
 * <code>|=</code>, <code>&amp;=</code>) and its references, never element or
 * attribute names.
 */
class RNCRename {

	private RNCRename() {
	}

	/**
	 * Returns the whole name under the cursor with its text, when it is a define
	 * name or a reference to a define of the document; else null.
	 */
	static Either<Range, PrepareRenameResult> prepareRename(RNCDocument document, Position position)
			throws BadLocationException {
		TextDocument text = document.getTextDocument();
		Occurrence define = RNCNavigation.findLocalDefine(RNCOccurrences.of(text.getText()),
				text.offsetAt(position));
		return define == null ? null
				: Either.forRight(new PrepareRenameResult(RNCNavigation.range(define, text), define.name()));
	}

	/**
	 * Returns the edits of the document that rename the declarations then the
	 * references of the define under the cursor, or null where
	 * {@link #prepareRename} refuses.
	 */
	static WorkspaceEdit doRename(RNCDocument document, Position position, String newName)
			throws BadLocationException {
		TextDocument text = document.getTextDocument();
		RNCOccurrences occurrences = RNCOccurrences.of(text.getText());
		Occurrence define = RNCNavigation.findLocalDefine(occurrences, text.offsetAt(position));
		if (define == null) {
			return null;
		}
		List<TextEdit> edits = new ArrayList<>();
		for (Kind kind : List.of(Kind.DECLARATION, Kind.REFERENCE)) {
			for (Occurrence occurrence : occurrences.find(kind, define.name())) {
				edits.add(new TextEdit(RNCNavigation.range(occurrence, text), newName));
			}
		}
		return new WorkspaceEdit(Map.of(text.getUri(), edits));
	}
}
