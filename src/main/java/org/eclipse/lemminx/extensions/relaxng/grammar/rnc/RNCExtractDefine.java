package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCCodeActionRequest.Edit;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;

/**
 * The refactoring "Extract define": the element or attribute whose header
 * (keyword and name) holds the cursor becomes a reference to a new define,
 * appended to the document.
 */
class RNCExtractDefine {

	private static final Pattern NAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_.-]*");

	private static final Pattern LINE_BREAK = Pattern.compile("\r\n|\r|\n");

	private RNCExtractDefine() {
	}

	/**
	 * Adds the action for the innermost element or attribute whose header holds
	 * the start of the range, when it is closed, has a plain name and holds none
	 * of the diagnostics.
	 */
	static void extract(RNCCodeActionRequest request, Range range, List<Diagnostic> diagnostics,
			List<CodeAction> actions) throws BadLocationException {
		RNCNameClassNode pattern = findPattern(request.getDocument(), request.offsetAt(range.getStart()), null);
		if (pattern == null || !pattern.isClosed() || !NAME.matcher(pattern.getName()).matches()) {
			return;
		}
		for (Diagnostic diagnostic : diagnostics) {
			int offset = request.offsetAt(diagnostic.getRange().getStart());
			if (pattern.getStart() <= offset && offset <= pattern.getEnd()) {
				return;
			}
		}
		Set<String> defined = request.getDocument().getDefines().stream().map(RNCDefine::getName)
				.collect(Collectors.toSet());
		String name = pattern.getName();
		for (int i = 1; defined.contains(name); i++) {
			name = pattern.getName() + i;
		}
		String ls = request.getLineDelimiter();
		String indent = request.indentation(pattern.getStart());
		String source = LINE_BREAK.splitAsStream(request.getText().substring(pattern.getStart(), pattern.getEnd()))
				.map(line -> line.startsWith(indent) ? line.substring(indent.length()) : line)
				.collect(Collectors.joining(ls));
		boolean snippet = request.isSnippetSupported();
		String define = snippet ? "${0:" + name + "} = " + source.replace("\\", "\\\\").replace("$", "\\$")
				: name + " = " + source;
		int end = request.getText().length();
		String reference = pattern.getParent() instanceof RNCDocument ? "start = " + name : name;
		actions.add(request.action("Extract define '" + name + "'", CodeActionKind.RefactorExtract,
				new Edit(pattern.getStart(), pattern.getEnd(), reference, false),
				new Edit(end, end, ls + ls + define + ls, snippet)));
	}

	/**
	 * Returns the innermost element or attribute under the node whose keyword
	 * start to name end holds the offset, else the given found one.
	 */
	private static RNCNameClassNode findPattern(RNCNode node, int offset, RNCNameClassNode found) {
		for (RNCNode child : node.getChildren()) {
			if (child instanceof RNCNameClassNode pattern && pattern.getName() != null
					&& pattern.getStart() <= offset && offset <= pattern.getNameEnd()) {
				found = pattern;
			}
			found = findPattern(child, offset, found);
		}
		return found;
	}
}
