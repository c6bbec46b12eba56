package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssignType;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDiv;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNameClassNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Kind;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Occurrence;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Token;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;
import org.eclipse.lsp4j.DiagnosticTag;

/**
 * The checks of an RNC grammar's patterns and names: empty element and
 * attribute bodies, undefined references, duplicate and unused defines, and
 * <code>mixed</code> blocks that reach <code>text</code>.
 */
class RNCPatternChecks {

	private final RNCDocument document;
	private final RNCOccurrences occurrences;
	private final RNCDiagnosticList diagnostics;
	private final List<RNCNameClassNode> patterns;

	RNCPatternChecks(RNCDocument document, RNCOccurrences occurrences, RNCDiagnosticList diagnostics) {
		this.document = document;
		this.occurrences = occurrences;
		this.diagnostics = diagnostics;
		this.patterns = document.collect(RNCNameClassNode.class, new ArrayList<>());
	}

	/**
	 * Reports the named elements and attributes whose body is empty.
	 */
	void checkMissingPatterns() {
		List<Token> tokens = occurrences.getTokens();
		for (RNCNameClassNode pattern : patterns) {
			if (pattern.getName() != null && pattern.isClosed()) {
				int i = occurrences.tokenIndexAt(pattern.getNameEnd());
				if (i + 1 < tokens.size() && tokens.get(i).type() == RNCTokenType.BraceOpen
						&& tokens.get(i + 1).type() == RNCTokenType.BraceClose) {
					diagnostics.error(pattern.getNameStart(), pattern.getNameEnd(), RNCErrorCode.MissingPattern,
							"missing pattern in \"" + pattern.getName() + "\"");
				}
			}
		}
	}

	/**
	 * Reports the references to names that are not in the given defined names.
	 */
	void checkUndefinedReferences(Set<String> defined) {
		for (Occurrence occurrence : occurrences.getOccurrences()) {
			if (occurrence.kind() == Kind.REFERENCE && !defined.contains(occurrence.name())) {
				diagnostics.error(occurrence.start(), occurrence.end(), RNCErrorCode.UndefinedPattern,
						"reference to undefined pattern \"" + occurrence.name() + "\"");
			}
		}
	}

	/**
	 * Reports every <code>=</code> define after the first of its name in the same
	 * grammar (a div belongs to its grammar; an include body is apart).
	 */
	void checkDuplicateDefinitions() {
		Map<RNCNode, Set<String>> names = new HashMap<>();
		for (RNCDefine define : document.getDefines()) {
			if (define.getAssignType() == RNCAssignType.ASSIGN
					&& !names.computeIfAbsent(scope(define), scope -> new HashSet<>()).add(define.getName())) {
				diagnostics.error(define.getNameStart(), define.getNameEnd(), RNCErrorCode.DuplicateDefinition,
						"duplicate definition of \"" + define.getName() + "\"");
			}
		}
	}

	private static RNCNode scope(RNCNode node) {
		RNCNode scope = node.getParent();
		while (scope instanceof RNCDiv) {
			scope = scope.getParent();
		}
		return scope;
	}

	/**
	 * Reports the defines that no pattern outside themselves references, with the
	 * tag when it is not null.
	 */
	void checkUnusedDefines(DiagnosticTag tag) {
		for (RNCDefine define : document.getDefines()) {
			if (!isReferenced(define.getName())) {
				diagnostics.warning(define.getNameStart(), define.getNameEnd(), RNCErrorCode.UnusedDefine,
						"define \"" + define.getName() + "\" is never used", tag);
			}
		}
	}

	private boolean isReferenced(String name) {
		return occurrences.getOccurrences().stream().anyMatch(o -> o.kind() == Kind.REFERENCE
				&& o.name().equals(name) && document.getDefines().stream().noneMatch(
						define -> define.getName().equals(name) && define.getStart() <= o.start()
								&& o.start() < define.getEnd()));
	}

	/**
	 * Reports the <code>mixed</code> blocks whose pattern contains
	 * <code>text</code>, directly or through references, outside element and
	 * attribute bodies.
	 */
	void checkInterleaves() {
		List<Token> tokens = occurrences.getTokens();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).type() == RNCTokenType.KeywordMixed && tokens.get(i + 1).type() == RNCTokenType.BraceOpen) {
				int end = tokens.get(occurrences.findClosingBrace(i + 1)).start();
				if (containsText(tokens.get(i + 1).end(), end, new HashSet<>())) {
					diagnostics.error(tokens.get(i).start(), tokens.get(i).end(), RNCErrorCode.InterleaveContainsText,
							"both operands of interleave contain \"text\"");
				}
			}
		}
	}

	private boolean containsText(int from, int to, Set<String> visited) {
		List<Token> tokens = occurrences.getTokens();
		for (int i = occurrences.tokenIndexAt(from); i < tokens.size() && tokens.get(i).start() < to; i++) {
			if (tokens.get(i).type() == RNCTokenType.KeywordText && !inPattern(from, tokens.get(i).start())) {
				return true;
			}
		}
		for (Occurrence occurrence : occurrences.getOccurrences()) {
			if (occurrence.kind() == Kind.REFERENCE && from <= occurrence.start() && occurrence.start() < to
					&& !inPattern(from, occurrence.start()) && visited.add(occurrence.name())) {
				for (RNCDefine define : document.getDefines()) {
					if (define.getName().equals(occurrence.name())
							&& containsText(define.getNameEnd(), define.getEnd(), visited)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns true when the offset lies in an element or attribute that starts at
	 * or after <code>from</code>.
	 */
	private boolean inPattern(int from, int offset) {
		return patterns.stream().anyMatch(p -> from <= p.getStart() && p.getStart() <= offset && offset < p.getEnd());
	}
}
