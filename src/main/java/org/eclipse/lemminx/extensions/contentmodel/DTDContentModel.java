package org.eclipse.lemminx.extensions.contentmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A particle of a DTD content model: an element name or a group (sequence or choice), with its
 * occurrence ('?', '*', '+', or 0 for once).
 */
final class DTDContentModel {

	private final String name;
	private final boolean choice;
	private final char occurrence;
	private final List<DTDContentModel> children;

	private DTDContentModel(String name, boolean choice, char occurrence, List<DTDContentModel> children) {
		this.name = name;
		this.choice = choice;
		this.occurrence = occurrence;
		this.children = children;
	}

	/**
	 * Parses a content model such as "(title, subtitle?, (a | b))". Returns null for EMPTY, ANY and
	 * text that does not start with a group. Malformed text gives a partial model.
	 */
	static DTDContentModel parse(String text) {
		if (text == null) {
			return null;
		}
		DTDContentModel model = new Parser(text).particle();
		return model != null && model.name == null ? model : null;
	}

	/**
	 * Returns true when the named child is reached through particles and groups that all occur at
	 * least once and through no choice.
	 */
	boolean isRequired(String childName) {
		if (occurrence == '?' || occurrence == '*') {
			return false;
		}
		if (name != null) {
			return name.equals(childName);
		}
		if (choice) {
			return false;
		}
		for (DTDContentModel child : children) {
			if (child.isRequired(childName)) {
				return true;
			}
		}
		return false;
	}

	private static final class Parser {

		private final String text;
		private int pos;

		Parser(String text) {
			this.text = text;
		}

		DTDContentModel particle() {
			skipSpaces();
			if (pos >= text.length()) {
				return null;
			}
			if (text.charAt(pos) == '(') {
				pos++;
				List<DTDContentModel> children = new ArrayList<>();
				boolean choice = false;
				while (true) {
					DTDContentModel child = particle();
					if (child == null) {
						break;
					}
					children.add(child);
					skipSpaces();
					char c = pos < text.length() ? text.charAt(pos) : ')';
					if (c == '|' || c == ',') {
						choice |= c == '|';
						pos++;
					} else {
						break;
					}
				}
				skipSpaces();
				if (pos < text.length() && text.charAt(pos) == ')') {
					pos++;
				}
				return new DTDContentModel(null, choice, occurrence(), children);
			}
			int start = pos;
			while (pos < text.length() && "()|,?*+> \t\r\n".indexOf(text.charAt(pos)) < 0) {
				pos++;
			}
			return start == pos ? null : new DTDContentModel(text.substring(start, pos), false, occurrence(), List.of());
		}

		private char occurrence() {
			if (pos < text.length() && "?*+".indexOf(text.charAt(pos)) >= 0) {
				return text.charAt(pos++);
			}
			return 0;
		}

		private void skipSpaces() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}
	}
}
