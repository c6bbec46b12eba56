package org.eclipse.lemminx.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lsp4j.TextEdit;

/**
 * Applies text edits to a document's text, and gives the line delimiter that
 * edits inserting lines use.
 */
public final class TextEditUtils {

	private TextEditUtils() {
	}

	/**
	 * Returns the text with the edits applied. The edits must not overlap; their
	 * ranges refer to the original text, and edits at the same offset are inserted
	 * in list order.
	 */
	public static String applyEdits(TextDocument document, List<? extends TextEdit> edits)
			throws BadLocationException {
		String text = document.getText();
		List<int[]> offsets = new ArrayList<>();
		for (int i = 0; i < edits.size(); i++) {
			TextEdit edit = edits.get(i);
			offsets.add(new int[] { document.offsetAt(edit.getRange().getStart()),
					document.offsetAt(edit.getRange().getEnd()), i });
		}
		offsets.sort(Comparator.comparingInt(o -> o[0]));
		StringBuilder result = new StringBuilder();
		int last = 0;
		for (int[] o : offsets) {
			result.append(text, last, Math.max(last, o[0])).append(edits.get(o[2]).getNewText());
			last = Math.max(last, o[1]);
		}
		return result.append(text.substring(last)).toString();
	}

	/**
	 * Returns the first line delimiter of the text ({@code \r\n}, {@code \n} or
	 * {@code \r}), else the system's.
	 */
	public static String lineDelimiter(String text) {
		int newline = text.indexOf('\n');
		int carriageReturn = text.indexOf('\r');
		if (carriageReturn != -1 && (newline == -1 || carriageReturn < newline)) {
			return newline == carriageReturn + 1 ? "\r\n" : "\r";
		}
		return newline != -1 ? "\n" : System.lineSeparator();
	}
}
