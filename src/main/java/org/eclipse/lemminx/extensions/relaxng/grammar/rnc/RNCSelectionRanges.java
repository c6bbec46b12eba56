package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Occurrence;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SelectionRange;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * The selection ranges of an RNC document: from the name under the cursor out
 * through the enclosing constructs (element, attribute, define, start, div,
 * include) to the whole document.
 */
final class RNCSelectionRanges {

	private RNCSelectionRanges() {
	}

	/**
	 * Returns one selection range per position, the innermost range with its
	 * chain of parents.
	 */
	static List<SelectionRange> getSelectionRanges(RNCDocument document, List<Position> positions,
			CancelChecker cancelChecker) throws BadLocationException {
		TextDocument text = document.getTextDocument();
		RNCOccurrences occurrences = RNCOccurrences.of(text.getText());
		List<SelectionRange> result = new ArrayList<>();
		for (Position position : positions) {
			cancelChecker.checkCanceled();
			int offset = text.offsetAt(position);
			List<Range> ranges = new ArrayList<>();
			Occurrence occurrence = occurrences.findAt(offset);
			if (occurrence != null) {
				ranges.add(RNCNavigation.range(occurrence, text));
			}
			for (RNCNode node = innermost(document, offset); node != null; node = node.getParent()) {
				ranges.add(XMLPositionUtility.createRange(node.getStart(), node.getEnd(), text));
			}
			SelectionRange selectionRange = null;
			for (int i = ranges.size() - 1; i >= 0; i--) {
				if (selectionRange == null || !ranges.get(i).equals(selectionRange.getRange())) {
					selectionRange = new SelectionRange(ranges.get(i), selectionRange);
				}
			}
			result.add(selectionRange);
		}
		return result;
	}

	private static RNCNode innermost(RNCNode node, int offset) {
		for (RNCNode child : node.getChildren()) {
			if (child.getStart() <= offset && offset <= child.getEnd()) {
				return innermost(child, offset);
			}
		}
		return node;
	}
}
