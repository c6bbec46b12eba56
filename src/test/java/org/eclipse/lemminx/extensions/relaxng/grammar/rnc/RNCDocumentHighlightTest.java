/*
 * Checks document highlights in RNC schemas; "|" marks the cursor. For a define name, every place
 * it is defined gets a Write highlight and every use a Read highlight, whether the cursor sits on
 * the define or on a use. For an element or attribute name, only that name gets a single Read
 * highlight. A keyword or an undefined identifier expects no highlights.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.XMLAssert.r;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lsp4j.DocumentHighlightKind;
import org.junit.jupiter.api.Test;

public class RNCDocumentHighlightTest {

	@Test
	public void testHighlightDefineAndReference() throws BadLocationException {
		// The cursor is on the use in start, yet the define on the first line is still returned as
		// a write.
		String value = "root = element root { text }" + RNCAssert.LS + "start = |root";
		RNCAssert.testHighlightsFor(value, RNCAssert.hl(r(0, 0, 0, 4), DocumentHighlightKind.Write),
				RNCAssert.hl(r(1, 8, 1, 12), DocumentHighlightKind.Read));
	}

	@Test
	public void testHighlightOnDefinition() throws BadLocationException {
		String value = "|root = element root { text }" + RNCAssert.LS + "start = root";
		RNCAssert.testHighlightsFor(value, RNCAssert.hl(r(0, 0, 0, 4), DocumentHighlightKind.Write),
				RNCAssert.hl(r(1, 8, 1, 12), DocumentHighlightKind.Read));
	}

	@Test
	public void testHighlightNoMatch() throws BadLocationException {
		// The cursor on the keyword element expects no highlights.
		RNCAssert.testHighlightsFor("root = |element root { text }");
	}

	@Test
	public void testHighlightMultipleReferences() throws BadLocationException {
		// Both uses on the same line are returned, at columns 22 and 30, after the define.
		String value = "inline = text" + RNCAssert.LS + "root = element root { |inline, inline }";
		RNCAssert.testHighlightsFor(value, RNCAssert.hl(r(0, 0, 0, 6), DocumentHighlightKind.Write),
				RNCAssert.hl(r(1, 22, 1, 28), DocumentHighlightKind.Read),
				RNCAssert.hl(r(1, 30, 1, 36), DocumentHighlightKind.Read));
	}

	@Test
	public void testHighlightElementName() throws BadLocationException {
		// "foo" is an element name in "element foo"
		String value = "root = element |foo { text }";
		// An element name yields only its own Read span and no Write, since it is not a define.
		RNCAssert.testHighlightsFor(value, RNCAssert.hl(r(0, 15, 0, 18), DocumentHighlightKind.Read));
	}

	@Test
	public void testHighlightAttributeName() throws BadLocationException {
		String value = "root = element foo { attribute |bar { text } }";
		// The attribute name bar is treated like an element name: a single Read span, columns 31
		// to 34.
		RNCAssert.testHighlightsFor(value, RNCAssert.hl(r(0, 31, 0, 34), DocumentHighlightKind.Read));
	}

	@Test
	public void testHighlightIdentifierNotElementName() throws BadLocationException {
		// "unknown" is not a define and not an element/attribute name
		String value = "root = element root { |unknown }";
		// unknown is neither a define nor an element or attribute name, so nothing is highlighted.
		RNCAssert.testHighlightsFor(value);
	}

	@Test
	public void testHighlightChoiceAssign() throws BadLocationException {
		// Both the "=" define and the "&=" combine count as definitions here.
		String value = "start = element songs {" + RNCAssert.LS + "    tune*" + RNCAssert.LS + "}" + RNCAssert.LS
				+ "|tune = element tune {" + RNCAssert.LS + "    attribute name { text }," + RNCAssert.LS
				+ "    attribute artist { text }" + RNCAssert.LS + "}" + RNCAssert.LS + "tune &= element tune { text }";
		// tune definitions at lines 3 and 7 (Write), reference in songs at line 1 (Read)
		RNCAssert.testHighlightsFor(value, RNCAssert.hl(r(3, 0, 3, 4), DocumentHighlightKind.Write),
				RNCAssert.hl(r(7, 0, 7, 4), DocumentHighlightKind.Write),
				RNCAssert.hl(r(1, 4, 1, 8), DocumentHighlightKind.Read));
	}

	@Test
	public void testHighlightElementNameSameAsDefine() throws BadLocationException {
		// Define name same as element name — only the element name matches
		String value = "foo = element |foo { text }";
		// The define foo at column 0 is not included, so element names and define names are
		// matched separately.
		RNCAssert.testHighlightsFor(value, RNCAssert.hl(r(0, 14, 0, 17), DocumentHighlightKind.Read));
	}
}
