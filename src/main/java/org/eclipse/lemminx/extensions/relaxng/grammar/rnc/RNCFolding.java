package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCScanner;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.FoldingRange;
import org.eclipse.lsp4j.FoldingRangeKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * The folding ranges of an RNC document: brace blocks, runs of comment lines,
 * runs of namespace and datatypes declarations, and defines (and starts) that
 * span several lines.
 */
final class RNCFolding {

	private final RNCDocument document;
	private final Map<List<Integer>, FoldingRange> ranges = new LinkedHashMap<>();

	private RNCFolding(RNCDocument document) {
		this.document = document;
	}

	/**
	 * Returns the folding ranges sorted by start line, each span once.
	 */
	static List<FoldingRange> getFoldingRanges(RNCDocument document, CancelChecker cancelChecker) {
		RNCFolding folding = new RNCFolding(document);
		folding.addBracesAndComments(cancelChecker);
		List<Integer> declarationLines = new ArrayList<>();
		for (RNCPrefixDecl decl : document.collect(RNCPrefixDecl.class, new ArrayList<>())) {
			declarationLines.add(folding.line(decl.getStart()));
		}
		folding.addRuns(declarationLines, FoldingRangeKind.Region);
		for (RNCAssignment assignment : document.collect(RNCAssignment.class, new ArrayList<>())) {
			folding.add(folding.line(assignment.getStart()), folding.line(assignment.getEnd()),
					FoldingRangeKind.Region);
		}
		List<FoldingRange> result = new ArrayList<>(folding.ranges.values());
		result.sort(Comparator.comparingInt(FoldingRange::getStartLine)
				.thenComparing(Comparator.comparingInt(FoldingRange::getEndLine).reversed()));
		return result;
	}

	/**
	 * Adds a region per brace pair on different lines, and the runs of lines that
	 * start with a comment.
	 */
	private void addBracesAndComments(CancelChecker cancelChecker) {
		String text = document.getTextDocument().getText();
		RNCScanner scanner = RNCScanner.createScanner(text);
		Deque<Integer> openLines = new ArrayDeque<>();
		List<Integer> commentLines = new ArrayList<>();
		RNCTokenType type;
		while ((type = scanner.scan()) != RNCTokenType.EOS) {
			cancelChecker.checkCanceled();
			if (type == RNCTokenType.BraceOpen) {
				openLines.push(line(scanner.getTokenOffset()));
			} else if (type == RNCTokenType.BraceClose && !openLines.isEmpty()) {
				add(openLines.pop(), line(scanner.getTokenOffset()), FoldingRangeKind.Region);
			} else if (type.isComment()) {
				int offset = scanner.getTokenOffset();
				Position position = position(offset);
				if (text.substring(offset - position.getCharacter(), offset).isBlank()) {
					commentLines.add(position.getLine());
				}
			}
		}
		addRuns(commentLines, FoldingRangeKind.Comment);
	}

	/**
	 * Adds a range per run of two or more consecutive lines of the given sorted
	 * lines.
	 */
	private void addRuns(List<Integer> lines, String kind) {
		int runStart = 0;
		for (int i = 1; i <= lines.size(); i++) {
			if (i == lines.size() || lines.get(i) != lines.get(i - 1) + 1) {
				add(lines.get(runStart), lines.get(i - 1), kind);
				runStart = i;
			}
		}
	}

	private void add(int startLine, int endLine, String kind) {
		if (startLine < endLine) {
			FoldingRange range = new FoldingRange(startLine, endLine);
			range.setKind(kind);
			ranges.putIfAbsent(List.of(startLine, endLine), range);
		}
	}

	private int line(int offset) {
		return position(offset).getLine();
	}

	private Position position(int offset) {
		return XMLPositionUtility.createRange(offset, offset, document.getTextDocument()).getStart();
	}
}
