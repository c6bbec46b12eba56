package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayList;
import java.util.List;

/**
 * The definitions of a grammar or of an include body, and their source text.
 */
final class RNCIncludedGrammar {

	private RNCIncludedGrammar() {
	}

	/**
	 * Returns the defines and starts of a grammar or an include body in document
	 * order, with those of its divs and include bodies.
	 */
	static List<RNCAssignment> definitions(RNCNode container) {
		List<RNCAssignment> definitions = new ArrayList<>();
		for (RNCNode child : container.getChildren()) {
			if (child instanceof RNCAssignment assignment) {
				definitions.add(assignment);
			} else if (child instanceof RNCDiv || child instanceof RNCInclude) {
				definitions.addAll(definitions(child));
			}
		}
		return definitions;
	}

	/**
	 * Returns the source of a define or start, from its name to the end of its
	 * pattern.
	 */
	static String text(RNCDocument document, RNCAssignment assignment) {
		return document.getTextDocument().getText().substring(assignment.getNameStart(), assignment.getEnd());
	}
}
