/*
 * Tests the quick fixes and refactorings that the RELAX NG compact-syntax support offers, by
 * handing a schema string, an expected diagnostic (or null) and the expected code actions to the
 * RNCAssert helpers. Each test builds its text from lines joined with LS. Positions are given as
 * line and column, so they do not depend on the separator's length. Many tests run the same input
 * twice: once with plain text edits, and once with the boolean flag set so that the expected edits
 * carry snippet tab stops such as $0, $1 and ${1:name}. The integrity tests send the same inputs
 * to testCodeActionProducesValidRNC instead.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.XMLAssert.te;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.LS;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.ca;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.d;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.testCodeActionProducesValidRNC;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.testCodeActionsFor;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.testFileUri;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.junit.jupiter.api.Test;

/**
 * Each test is independent and holds no shared state. The expected diagnostic is built with
 * d(startLine, startChar, endLine, endChar, code[, message]). Each expected action is built with
 * ca(diagnostic or title, te(...) edits), where te takes a range followed by the new text.
 */
public class RNCCodeActionTest {

	// ======== Close block ========

	@Test
	public void testCodeActionCloseBlock() throws BadLocationException {
		// "element root {" puts the name "root" at columns 8 to 12, and the line ends at column
		// 14. The closing brace therefore goes at (0,14), on a new line.
		testCodeActionsFor(//
				"element root {", // diagnostic Unclosed block
				d(0, 8, 0, 12, "unclosed-block"), //
				ca(d(0, 8, 0, 12, "unclosed-block"), //
						te(0, 14, 0, 14, LS + "}")));
	}

	/**
	 * When the unclosed block is followed by another define, the brace is inserted before that
	 * define rather than at the end of the document.
	 */
	@Test
	public void testCodeActionCloseBlockBeforeDefine() throws BadLocationException {
		String value = "start = bar" + LS //
				+ LS //
				+ "foo = element foo {" + LS //
				+ "  text" + LS //
				+ LS //
				+ "bar = element bar {" + LS //
				+ "  text" + LS //
				+ "}";
		// The fix inserts "}" plus a line separator at (5,0), the start of the "bar" define. The
		// block that is left open is closed just before that define, not after the last line.
		testCodeActionsFor(//
				value, //
				d(2, 14, 2, 17, "unclosed-block"), //
				ca(d(2, 14, 2, 17, "unclosed-block"), te(5, 0, 5, 0, "}" + LS)));
	}

	// ======== No diagnostics ========

	@Test
	public void testCodeActionNoDiagnostics() throws BadLocationException {
		// The leading '|' marks the cursor and is not part of the text. Without it the line is 21
		// characters long, so the first edit replaces columns 0 to 21 with "start = root". The
		// second edit appends the new define after that. A null diagnostic means the action comes
		// from the cursor position alone.
		String value = "|element root { text }";
		// Without snippets
		testCodeActionsFor(//
				value, //
				null, //
				ca("Extract define 'root'", //
						te(0, 0, 0, 21, "start = root"),
						te(0, 21, 0, 21, LS + LS + "root = element root { text }" + LS)));
		// With snippets
		testCodeActionsFor(//
				value, //
				true, //
				null, //
				new CodeAction[] { ca("Extract define 'root'", //
						te(0, 0, 0, 21, "start = root"),
						te(0, 21, 0, 21, LS + LS + "${0:root} = element root { text }" + LS)) });
	}

	/**
	 * Covers a missing open brace when the element body has no closing brace either.
	 */
	@Test
	public void testCodeActionAddOpenBrace() throws BadLocationException {
		// The name "root" sits at columns 8 to 12. Nothing follows the body, so the edit inserts a
		// full " { }" pair at column 12.
		String value = "element root text";
		testCodeActionsFor(//
				value, //
				d(0, 8, 0, 12, "missing-open-brace"),
				ca(d(0, 8, 0, 12, "missing-open-brace"), te(0, 12, 0, 12, " { }")));
	}

	/**
	 * Same as the test above, except that a stray closing brace is already present.
	 */
	@Test
	public void testCodeActionAddOpenBraceWithClosingBrace() throws BadLocationException {
		// The name "age" spans columns 8 to 11. Because a "}" already ends the line, only " {" is
		// inserted at column 11, with no extra closing brace.
		String value = "element age text }";
		testCodeActionsFor(//
				value, //
				d(0, 8, 0, 11, "missing-open-brace"),
				ca(d(0, 8, 0, 11, "missing-open-brace"), te(0, 11, 0, 11, " {")));

	}

	/**
	 * Covers a define header written without "=".
	 */
	@Test
	public void testCodeActionAddAssign() throws BadLocationException {
		// The diagnostic covers the keyword "start" (columns 0 to 5), and the "=" is inserted
		// right after it at column 5.
		String value = "start root";
		testCodeActionsFor(//
				value, //
				d(0, 0, 0, 5, "missing-assign"),
				ca(d(0, 0, 0, 5, "missing-assign"), te(0, 5, 0, 5, " =")));
		// With snippets the same insertion ends in $0, which leaves the final cursor just after
		// the "=".
		testCodeActionsFor(//
				value, //
				true, //
				d(0, 0, 0, 5, "missing-assign"),
				new CodeAction[] { ca(d(0, 0, 0, 5, "missing-assign"), te(0, 5, 0, 5, " =$0")) });
	}

	/**
	 * The missing "=" fix must not depend on what follows the name: here a complete element
	 * pattern follows instead of a bare reference.
	 */
	@Test
	public void testCodeActionAddAssignWithElement() throws BadLocationException {
		// The diagnostic and the edit match the bare-reference case exactly: (0,0)-(0,5) and an
		// insertion at column 5.
		String value = "start element root { text }";
		testCodeActionsFor(//
				value, //
				d(0, 0, 0, 5, "missing-assign"),
				ca(d(0, 0, 0, 5, "missing-assign"), te(0, 5, 0, 5, " =")));
		testCodeActionsFor(//
				value, //
				true, //
				d(0, 0, 0, 5, "missing-assign"),
				new CodeAction[] { ca(d(0, 0, 0, 5, "missing-assign"), te(0, 5, 0, 5, " =$0")) });
	}

	/**
	 * Covers an include that has no URI.
	 */
	@Test
	public void testCodeActionAddUri() throws BadLocationException {
		// "include" is 7 characters long, so the quoted URI is inserted at column 7.
		String value = "include";
		// The plain-text fix inserts an empty pair of quotes after a space.
		testCodeActionsFor(//
				value, //
				d(0, 0, 0, 7, "missing-uri"),
				ca(d(0, 0, 0, 7, "missing-uri"), te(0, 7, 0, 7, " \"\"")));
		// In the snippet form, $1 puts the first cursor stop between the quotes and $0 puts the
		// final stop after the closing quote.
		testCodeActionsFor(//
				value, //
				true, //
				d(0, 0, 0, 7, "missing-uri"),
				new CodeAction[] { ca(d(0, 0, 0, 7, "missing-uri"), te(0, 7, 0, 7, " \"$1\"$0")) });
	}

	/**
	 * Covers an element keyword with no name.
	 */
	@Test
	public void testCodeActionAddName() throws BadLocationException {
		// The diagnostic spans the whole keyword "element" (0 to 7), and the name is inserted at
		// its end.
		String value = "element";
		// The plain fix inserts the literal word "name" as the placeholder name.
		testCodeActionsFor(//
				value, //
				d(0, 0, 0, 7, "missing-name"),
				ca(d(0, 0, 0, 7, "missing-name"), te(0, 7, 0, 7, " name")));
		// The snippet form wraps that word in ${1:name}, so the inserted name is selected for the
		// user to overwrite.
		testCodeActionsFor(//
				value, //
				true, //
				d(0, 0, 0, 7, "missing-name"),
				new CodeAction[] { ca(d(0, 0, 0, 7, "missing-name"), te(0, 7, 0, 7, " ${1:name}")) });
	}

	// ======== Missing open brace ========

	@Test
	public void testCodeActionAddDivOpenBrace() throws BadLocationException {
		// "div" has no name, so the diagnostic sits on the keyword itself (0 to 3). The brace pair
		// goes at column 3.
		testCodeActionsFor(//
				"div text", //
				d(0, 0, 0, 3, "missing-open-brace"),
				ca(d(0, 0, 0, 3, "missing-open-brace"), te(0, 3, 0, 3, " { }")));
	}

	// ======== Create define ========

	@Test
	public void testCodeActionCreateDefine() throws BadLocationException {
		String value = "start = foo" + LS;
		// The six-argument form of d also sets the message, which names the undefined pattern
		// "foo" in quotes.
		Diagnostic diag = d(0, 8, 0, 11, "undefined-pattern", "reference to undefined pattern \"foo\"");
		// Without snippets
		testCodeActionsFor(//
				value, //
				diag,
				ca(diag, te(1, 0, 1, 0, "foo = element foo {" + LS + "  " + LS + "}" + LS)),
				ca(diag, te(1, 0, 1, 0, "foo = attribute foo { text }" + LS)),
				ca(diag, te(1, 0, 1, 0, "foo = " + LS)));
		// With snippets
		testCodeActionsFor(//
				value, //
				true, //
				diag,
				new CodeAction[] { ca(diag, te(1, 0, 1, 0, "foo = element foo {" + LS + "  $0" + LS + "}" + LS)),
				ca(diag, te(1, 0, 1, 0, "foo = attribute foo { ${1:text} }" + LS)),
				ca(diag, te(1, 0, 1, 0, "foo = ${1:pattern}" + LS)) });
	}

	// ======== Did you mean ========

	@Test
	public void testCodeActionDidYouMean() throws BadLocationException {
		// "start = conten" puts the unresolved reference at columns 8 to 14. The document has two
		// lines plus a trailing separator, so new defines go at (2,0).
		String value = "start = conten" + LS //
				+ "content = element content { text }" + LS;
		// The fix that replaces the reference comes before the three create-define actions, and it
		// rewrites only the 8 to 14 range to the existing define name "content".
		Diagnostic diag = d(0, 8, 0, 14, "undefined-pattern", "reference to undefined pattern \"conten\"");
		// Without snippets
		testCodeActionsFor(//
				value, //
				diag,
				ca(diag, te(0, 8, 0, 14, "content")),
				ca(diag, te(2, 0, 2, 0, "conten = element conten {" + LS + "  " + LS + "}" + LS)),
				ca(diag, te(2, 0, 2, 0, "conten = attribute conten { text }" + LS)),
				ca(diag, te(2, 0, 2, 0, "conten = " + LS)));
		// With snippets
		testCodeActionsFor(//
				value, //
				true, //
				diag,
				new CodeAction[] { ca(diag, te(0, 8, 0, 14, "content")),
				ca(diag, te(2, 0, 2, 0, "conten = element conten {" + LS + "  $0" + LS + "}" + LS)),
				ca(diag, te(2, 0, 2, 0, "conten = attribute conten { ${1:text} }" + LS)),
				ca(diag, te(2, 0, 2, 0, "conten = ${1:pattern}" + LS)) });
	}

	/**
	 * Checks that several close names all get a replacement action.
	 */
	@Test
	public void testCodeActionDidYouMeanMultiple() throws BadLocationException {
		// "bod" is near both define names "body" and "bold". Note that "bold" defines an element
		// named "b", so the suggestions match define names, not element names.
		String value = "start = bod" + LS //
				+ "body = element body { text }" + LS //
				+ "bold = element b { text }" + LS;
		// The expected order is "body", then "bold", then the element, attribute and bare
		// create-define actions, all inserted at (3,0).
		Diagnostic diag = d(0, 8, 0, 11, "undefined-pattern", "reference to undefined pattern \"bod\"");
		// Without snippets
		testCodeActionsFor(//
				value, //
				diag,
				ca(diag, te(0, 8, 0, 11, "body")),
				ca(diag, te(0, 8, 0, 11, "bold")),
				ca(diag, te(3, 0, 3, 0, "bod = element bod {" + LS + "  " + LS + "}" + LS)),
				ca(diag, te(3, 0, 3, 0, "bod = attribute bod { text }" + LS)),
				ca(diag, te(3, 0, 3, 0, "bod = " + LS)));
		// With snippets
		testCodeActionsFor(//
				value, //
				true, //
				diag,
				new CodeAction[] { ca(diag, te(0, 8, 0, 11, "body")),
				ca(diag, te(0, 8, 0, 11, "bold")),
				ca(diag, te(3, 0, 3, 0, "bod = element bod {" + LS + "  $0" + LS + "}" + LS)),
				ca(diag, te(3, 0, 3, 0, "bod = attribute bod { ${1:text} }" + LS)),
				ca(diag, te(3, 0, 3, 0, "bod = ${1:pattern}" + LS)) });
	}

	// ======== Missing pattern ========

	@Test
	public void testCodeActionMissingPattern() throws BadLocationException {
		// Columns 20 to 23 of "start = element root { }" hold " { }". The edit range 22 to 23 is
		// therefore the single space between the braces, and every fix replaces just that space.
		String value = "start = element root { }";
		// The missing-pattern diagnostic points at the element name "root" (16 to 20), not at the
		// empty braces.
		Diagnostic diag = d(0, 16, 0, 20, "missing-pattern");
		// Without snippets: short form actions + keywords
		testCodeActionsFor(//
				value, //
				diag,
				// short form
				ca(diag, te(0, 22, 0, 23, " text ")),
				ca(diag, te(0, 22, 0, 23, " empty ")),
				// keyword expansions
				ca(diag, te(0, 22, 0, 23, LS + "  element name { }" + LS)),
				ca(diag, te(0, 22, 0, 23, LS + "  attribute name { text }" + LS)));
		// With snippets: short form actions + snippet keywords with tabstops
		testCodeActionsFor(//
				value, //
				true, //
				diag,
				// short form
				new CodeAction[] { ca(diag, te(0, 22, 0, 23, " text ")),
				ca(diag, te(0, 22, 0, 23, " empty ")),
				// keyword expansions with placeholders
				ca(diag, te(0, 22, 0, 23, LS + "  element ${1:name} {" + LS + "    $0" + LS + "  }" + LS)),
				ca(diag, te(0, 22, 0, 23, LS + "  attribute ${1:name} { ${2:text} }" + LS)) });
	}

	/**
	 * Covers an empty body inside an attribute nested one level down.
	 */
	@Test
	public void testCodeActionMissingPatternInAttribute() throws BadLocationException {
		String value = "start = element root {" + LS //
				+ "  attribute id { }" + LS //
				+ "}";
		// The keyword expansions for this case indent by four spaces (the line's two plus two
		// more). They end with "  " so that the existing "}" lands back at the line's own
		// indentation.
		Diagnostic diag = d(1, 12, 1, 14, "missing-pattern");
		// Without snippets: short form action + keyword expansions
		testCodeActionsFor(//
				value, //
				diag,
				ca(diag, te(1, 16, 1, 17, " text ")),
				ca(diag, te(1, 16, 1, 17, " empty ")),
				ca(diag, te(1, 16, 1, 17, LS + "    element name { }" + LS + "  ")),
				ca(diag, te(1, 16, 1, 17, LS + "    attribute name { text }" + LS + "  ")));
		// With snippets: short form actions + keyword expansions with tabstops
		testCodeActionsFor(//
				value, //
				true, //
				diag,
				new CodeAction[] { ca(diag, te(1, 16, 1, 17, " text ")),
				ca(diag, te(1, 16, 1, 17, " empty ")),
				ca(diag, te(1, 16, 1, 17, LS + "    element ${1:name} {" + LS + "      $0" + LS + "    }" + LS + "  ")),
				ca(diag, te(1, 16, 1, 17, LS + "    attribute ${1:name} { ${2:text} }" + LS + "  ")) });
	}

	/**
	 * Covers an empty element body nested inside another element.
	 */
	@Test
	public void testCodeActionMissingPatternNested() throws BadLocationException {
		String value = "foo = element parent {" + LS //
				+ "  element child { }" + LS //
				+ "}";
		// The expected fixes mirror the attribute case: short forms " text " and " empty ", then
		// expansions indented to column 4 that close back at column 2.
		Diagnostic diag = d(1, 10, 1, 15, "missing-pattern");
		// Without snippets
		testCodeActionsFor(//
				value, //
				diag,
				// short form
				ca(diag, te(1, 17, 1, 18, " text ")),
				ca(diag, te(1, 17, 1, 18, " empty ")),
				// keyword expansions
				ca(diag, te(1, 17, 1, 18, LS + "    element name { }" + LS + "  ")),
				ca(diag, te(1, 17, 1, 18, LS + "    attribute name { text }" + LS + "  ")));
		// With snippets: tabstops for element/attribute
		testCodeActionsFor(//
				value, //
				true, //
				diag,
				// short form
				new CodeAction[] { ca(diag, te(1, 17, 1, 18, " text ")),
				ca(diag, te(1, 17, 1, 18, " empty ")),
				// keyword expansions
				ca(diag, te(1, 17, 1, 18, LS + "    element ${1:name} {" + LS + "      $0" + LS + "    }" + LS + "  ")),
				ca(diag, te(1, 17, 1, 18, LS + "    attribute ${1:name} { ${2:text} }" + LS + "  ")) });
	}

	/**
	 * A typo of a built-in keyword is offered the keyword first, followed by the usual
	 * create-define actions.
	 */
	@Test
	public void testCodeActionDidYouMeanBuiltinKeyword() throws BadLocationException {
		// Diagnostic "tex" instead of "text"; diagnostic is on its own line
		String value = "start = element root {" + LS + "  tex" + LS + "}" + LS;
		Diagnostic diag = d(1, 2, 1, 5, "undefined-pattern", "reference to undefined pattern \"tex\"");
		// Without snippets
		testCodeActionsFor(//
				value, //
				diag,
				ca(diag, te(1, 2, 1, 5, "text")),
				ca(diag, te(3, 0, 3, 0, "tex = element tex {" + LS + "  " + LS + "}" + LS)),
				ca(diag, te(3, 0, 3, 0, "tex = attribute tex { text }" + LS)),
				ca(diag, te(3, 0, 3, 0, "tex = " + LS)));
		// With snippets
		testCodeActionsFor(//
				value, //
				true, //
				diag,
				new CodeAction[] { ca(diag, te(1, 2, 1, 5, "text")),
				ca(diag, te(3, 0, 3, 0, "tex = element tex {" + LS + "  $0" + LS + "}" + LS)),
				ca(diag, te(3, 0, 3, 0, "tex = attribute tex { ${1:text} }" + LS)),
				ca(diag, te(3, 0, 3, 0, "tex = ${1:pattern}" + LS)) });
	}

	/**
	 * Covers a misspelled built-in keyword inside a schema that has no defines.
	 */
	@Test
	public void testCodeActionDidYouMeanBuiltinKeywordInline() throws BadLocationException {
		// Diagnostic "tex" instead of "text"; diagnostic is inline
		String value = "element email { tex }" + LS;
		// "element email { tex }" puts "tex" at columns 16 to 19. The schema has no "name = ..."
		// defines, and only the "text" replacement is expected.
		Diagnostic diag = d(0, 16, 0, 19, "undefined-pattern", "reference to undefined pattern \"tex\"");
		// Only one action is listed, so no create-define actions are expected for this
		// pattern-form input.
		testCodeActionsFor(//
				value, //
				diag,
				ca(diag, te(0, 16, 0, 19, "text")));
	}

	/**
	 * Covers the same typo in another pattern-form schema, where no define should be suggested.
	 */
	@Test
	public void testCodeActionNoCreateDefineInPatternForm() throws BadLocationException {
		// "tex" is undefined in a pattern-form schema — creating a define is wrong,
		// should only suggest built-in keyword
		String value = "element addressBook { tex }" + LS;
		// The opening "element addressBook { " is 22 characters long, so "tex" spans columns 22 to
		// 25.
		Diagnostic diag = d(0, 22, 0, 25, "undefined-pattern", "reference to undefined pattern \"tex\"");
		// The expected list holds only the keyword replacement.
		testCodeActionsFor(//
				value, //
				diag,
				ca(diag, te(0, 22, 0, 25, "text")));
	}

	/**
	 * Covers the same typo in grammar form, where new defines can be created.
	 */
	@Test
	public void testCodeActionCreateDefineInGrammarForm() throws BadLocationException {
		// "tex" is undefined in a value assignment (= ...) — creating define
		// is appropriate alongside built-in keyword suggestion
		String value = "start = element root { tex }" + LS;
		// "start = element root { " is 23 characters long, so "tex" spans 23 to 26. The trailing
		// separator puts the insertion point at (1,0).
		Diagnostic diag = d(0, 23, 0, 26, "undefined-pattern", "reference to undefined pattern \"tex\"");
		// The "text" replacement comes first, and the three create-define actions follow because
		// the schema uses "start =".
		testCodeActionsFor(//
				value, //
				diag,
				ca(diag, te(0, 23, 0, 26, "text")),
				ca(diag, te(1, 0, 1, 0, "tex = element tex {" + LS + "  " + LS + "}" + LS)),
				ca(diag, te(1, 0, 1, 0, "tex = attribute tex { text }" + LS)),
				ca(diag, te(1, 0, 1, 0, "tex = " + LS)));
		// With snippets
		testCodeActionsFor(//
				value, //
				true, //
				diag,
				new CodeAction[] { ca(diag, te(0, 23, 0, 26, "text")),
				ca(diag, te(1, 0, 1, 0, "tex = element tex {" + LS + "  $0" + LS + "}" + LS)),
				ca(diag, te(1, 0, 1, 0, "tex = attribute tex { ${1:text} }" + LS)),
				ca(diag, te(1, 0, 1, 0, "tex = ${1:pattern}" + LS)) });
	}

	/**
	 * Covers a misspelled reference with no close define name.
	 */
	@Test
	public void testCodeActionNoDidYouMean() throws BadLocationException {
		// "xyz" is too different from any existing define
		String value = "start = xyz" + LS //
				+ "content = element content { text }" + LS;
		// "xyz" spans 8 to 11. No replacement action is expected, only the three create-define
		// actions at (2,0).
		Diagnostic diag = d(0, 8, 0, 11, "undefined-pattern", "reference to undefined pattern \"xyz\"");
		// Without snippets
		testCodeActionsFor(//
				value, //
				diag,
				ca(diag, te(2, 0, 2, 0, "xyz = element xyz {" + LS + "  " + LS + "}" + LS)),
				ca(diag, te(2, 0, 2, 0, "xyz = attribute xyz { text }" + LS)),
				ca(diag, te(2, 0, 2, 0, "xyz = " + LS)));
		// With snippets
		testCodeActionsFor(//
				value, //
				true, //
				diag,
				new CodeAction[] { ca(diag, te(2, 0, 2, 0, "xyz = element xyz {" + LS + "  $0" + LS + "}" + LS)),
				ca(diag, te(2, 0, 2, 0, "xyz = attribute xyz { ${1:text} }" + LS)),
				ca(diag, te(2, 0, 2, 0, "xyz = ${1:pattern}" + LS)) });
	}

	// ======== Missing start element ========

	@Test
	public void testCodeActionMissingStartElement() throws BadLocationException {
		// The diagnostic sits on the name of the first define (0 to 4). The fix puts "start =
		// root" and a blank line before it at (0,0).
		String value = "root = element root { text }";
		// The message text must match exactly, quotes around start included.
		Diagnostic diag = d(0, 0, 0, 4, "missing-start-element", "missing \"start\" element");
		// There is one define, so there is one candidate and one action.
		testCodeActionsFor(//
				value, //
				diag,
				ca(diag, te(0, 0, 0, 0, "start = root" + LS + LS)));
	}

	/**
	 * Covers a grammar with no start and more than one define.
	 */
	@Test
	public void testCodeActionMissingStartElementMultipleDefines() throws BadLocationException {
		// Two defines, "root" and "inline". The diagnostic still points at the first define's
		// name.
		String value = "root = element root {" + LS //
				+ "  inline" + LS //
				+ "}" + LS //
				+ "inline = element span { text }";
		// The diagnostic range stays on "root" (0 to 4) even though "inline" is also a candidate.
		Diagnostic diag = d(0, 0, 0, 4, "missing-start-element", "missing \"start\" element");
		// One action per define, in the order they appear. Each inserts at (0,0).
		testCodeActionsFor(//
				value, //
				diag,
				ca(diag, te(0, 0, 0, 0, "start = root" + LS + LS)),
				ca(diag, te(0, 0, 0, 0, "start = inline" + LS + LS)));
	}

	/**
	 * Covers a define that is also extended, which must not give two start actions.
	 */
	@Test
	public void testCodeActionMissingStartElementWithExtendDeduplicates() throws BadLocationException {
		// "tune" is defined once with "=" and combined again with "|=". Both lines name the same
		// define.
		String value = "tune = element tune { attribute name { text } }" + LS //
				+ "tune |= element tune { text }";
		// The expected single action shows that duplicate define names are collapsed before start
		// candidates are built.
		Diagnostic diag = d(0, 0, 0, 4, "missing-start-element", "missing \"start\" element");
		// Only one "tune" code action even though "tune" appears twice (define + extend)
		testCodeActionsFor(//
				value, //
				diag,
				ca(diag, te(0, 0, 0, 0, "start = tune" + LS + LS)));
	}

	// ======== Add name ========

	@Test
	public void testCodeActionAddNameFromFile() throws BadLocationException {
		// The line "start = element {" has no name. "element" spans 8 to 15, and the name goes
		// right after it.
		String value = "start = element {" + LS //
				+ "  text" + LS //
				+ "}";
		// Only the snippet form is checked. It inserts " ${1:name}" at (0,15).
		testCodeActionsFor(//
				value, //
				true, //
				d(0, 8, 0, 15, "missing-name"),
				new CodeAction[] { ca(d(0, 8, 0, 15, "missing-name"), te(0, 15, 0, 15, " ${1:name}")) });
	}

	// ======== Add open brace ========

	@Test
	public void testCodeActionAddOpenBraceFromFile() throws BadLocationException {
		// The body continues on the next line and a "}" closes it. The fix inserts " { " with a
		// trailing space, not the " { }" used when no closing brace exists.
		String value = "start = element root" + LS //
				+ "  text" + LS //
				+ "}";
		testCodeActionsFor(//
				value, //
				true, //
				d(0, 16, 0, 20, "missing-open-brace"),
				new CodeAction[] { ca(d(0, 16, 0, 20, "missing-open-brace"), te(0, 20, 0, 20, " { ")) });
	}

	// ======== Add URI ========

	@Test
	public void testCodeActionAddUriFromFile() throws BadLocationException {
		// Repeats the snippet form of the include fix: the quotes are placed at column 7 with $1
		// inside them.
		testCodeActionsFor(//
				"include", //
				true, //
				d(0, 0, 0, 7, "missing-uri"),
				new CodeAction[] { ca(d(0, 0, 0, 7, "missing-uri"), te(0, 7, 0, 7, " \"$1\"$0")) });
	}

	// ======== Close block (file mode) ========

	@Test
	public void testCodeActionCloseBlockFromFile() throws BadLocationException {
		// Brace-balance code action fires for unclosed blocks.
		String value = "start = element root {" + LS //
				+ "  element child {" + LS //
				+ "    text" + LS //
				+ "}";
		// Diagnostic at "root" (the outermost unclosed block)
		testCodeActionsFor(//
				value, //
				d(0, 16, 0, 20, "unclosed-block"),
				ca(d(0, 16, 0, 20, "unclosed-block"), te(3, 1, 3, 1, LS + "}")));
	}

	// ======== Create define (file mode) ========

	@Test
	public void testCodeActionCreateDefineFromFile() throws BadLocationException {
		// Keyword expansion with tabstops uses the diagnostic name directly
		String value = "start = element root {" + LS //
				+ "  content" + LS //
				+ "}" + LS;
		Diagnostic diag = d(1, 2, 1, 9, "undefined-pattern", "reference to undefined pattern \"content\"");
		// Only the snippet form is checked. It expects the element, attribute and bare-define
		// templates, each using the reference name as given.
		testCodeActionsFor(//
				value, //
				true, //
				diag,
				// keyword expansion with tabstops
				new CodeAction[] { ca(diag, te(3, 0, 3, 0, "content = element content {" + LS + "  $0" + LS + "}" + LS)),
				ca(diag, te(3, 0, 3, 0, "content = attribute content { ${1:text} }" + LS)),
				ca(diag, te(3, 0, 3, 0, "content = ${1:pattern}" + LS)) });
	}

	// ======== Missing start element (file mode) ========

	@Test
	public void testCodeActionMissingStartElementFromFile() throws BadLocationException {
		// Two defines separated by a blank line. The diagnostic points at the first one.
		String value = "root = element root { text }" + LS //
				+ LS //
				+ "child = element child { text }";
		// Same range and message as the single-define start tests.
		Diagnostic diag = d(0, 0, 0, 4, "missing-start-element", "missing \"start\" element");
		// The two start actions are expected in source order, "root" before "child".
		testCodeActionsFor(//
				value, //
				diag,
				// both "root" and "child" are candidates for start
				ca(diag, te(0, 0, 0, 0, "start = root" + LS + LS)),
				ca(diag, te(0, 0, 0, 0, "start = child" + LS + LS)));
	}

	// ======== Snippet variants ========

	// --- Missing open brace ---

	@Test
	public void testCodeActionAddDivOpenBraceWithSnippet() throws BadLocationException {
		// The brace fix contains no tab stops, so the snippet form expects the same " { }" text.
		testCodeActionsFor(//
				"div text", //
				true, //
				d(0, 0, 0, 3, "missing-open-brace"),
				new CodeAction[] { ca(d(0, 0, 0, 3, "missing-open-brace"), te(0, 3, 0, 3, " { }")) });
	}

	// --- Close block ---

	@Test
	public void testCodeActionCloseBlockWithSnippet() throws BadLocationException {
		// The close-block fix also has no tab stops: the snippet form inserts the same separator
		// and "}" at (0,14).
		testCodeActionsFor(//
				"element root {", //
				true, //
				d(0, 8, 0, 12, "unclosed-block"),
				new CodeAction[] { ca(d(0, 8, 0, 12, "unclosed-block"), te(0, 14, 0, 14, LS + "}")) });
	}

	// --- Missing pattern ---

	@Test
	public void testCodeActionMissingPatternWithSnippet() throws BadLocationException {
		// Same input as testCodeActionMissingPattern, used to check the snippet form on its own.
		String value = "start = element root { }";
		// The diagnostic is on "root" (16 to 20). The edits still target the inner space at 22 to
		// 23.
		Diagnostic diag = d(0, 16, 0, 20, "missing-pattern");
		// With snippets: short-form edits unchanged, keyword expansions have tabstops
		testCodeActionsFor(//
				value, //
				true, //
				diag,
				// short form — no snippet syntax needed
				new CodeAction[] { ca(diag, te(0, 22, 0, 23, " text ")),
				ca(diag, te(0, 22, 0, 23, " empty ")),
				// keyword expansions with tabstops
				ca(diag, te(0, 22, 0, 23, LS + "  element ${1:name} {" + LS + "    $0" + LS + "  }" + LS)),
				ca(diag, te(0, 22, 0, 23, LS + "  attribute ${1:name} { ${2:text} }" + LS)) });
	}

	// ======== Integrity tests — parse + apply quick fix + re-parse ========

	@Test
	public void testIntegrityMissingOpenBrace() throws BadLocationException {
		// Apply " { }" → "element root { }" — valid
		String value = "element root text";
		// "root" spans 8 to 12, and the brace pair goes at 12.
		Diagnostic diag = d(0, 8, 0, 12, "missing-open-brace");
		// The true flag means the expected actions are given in snippet form. For this fix the
		// text is the same as the plain form.
		testCodeActionProducesValidRNC(value, true, diag,
				ca(diag, te(0, 12, 0, 12, " { }")));
	}

	/**
	 * Covers the div form of the missing-brace fix, checked by re-parsing.
	 */
	@Test
	public void testIntegrityMissingOpenBraceDiv() throws BadLocationException {
		// Apply " { }" → "div { }" — valid
		String value = "div text";
		// "div" spans 0 to 3, and the pair goes at column 3.
		Diagnostic diag = d(0, 0, 0, 3, "missing-open-brace");
		// The same " { }" edit as the non-integrity test.
		testCodeActionProducesValidRNC(value, true, diag,
				ca(diag, te(0, 3, 0, 3, " { }")));
	}

	/**
	 * Covers the missing "=" fix, checked by re-parsing.
	 */
	@Test
	public void testIntegrityMissingAssign() throws BadLocationException {
		// Apply " =$0" → "start = root" — valid
		String value = "start root";
		// The diagnostic is on "start" (0 to 5).
		Diagnostic diag = d(0, 0, 0, 5, "missing-assign");
		// The expected action carries the snippet marker $0, so this checks the snippet-form edit.
		testCodeActionProducesValidRNC(value, true, diag,
				ca(diag, te(0, 5, 0, 5, " =$0")));
	}

	/**
	 * Covers the missing "=" fix before an element body, checked by re-parsing.
	 */
	@Test
	public void testIntegrityMissingAssignWithElement() throws BadLocationException {
		// Apply " =$0" → "start = element root { text }" — valid (snippet variant)
		String value = "start element root { text }";
		// The diagnostic range is the same 0 to 5 as in the bare-reference case.
		Diagnostic diag = d(0, 0, 0, 5, "missing-assign");
		// It inserts " =$0" at column 5, before "element".
		testCodeActionProducesValidRNC(value, true, diag,
				ca(diag, te(0, 5, 0, 5, " =$0")));
	}

	/**
	 * Covers the missing URI fix for include, checked by re-parsing.
	 */
	@Test
	public void testIntegrityMissingUri() throws BadLocationException {
		// Apply " \"$1\"$0" → 'include ""' — valid
		String value = "include";
		// "include" spans 0 to 7.
		Diagnostic diag = d(0, 0, 0, 7, "missing-uri");
		// The snippet edit puts quotes at column 7, with $1 inside and $0 after.
		testCodeActionProducesValidRNC(value, true, diag,
				ca(diag, te(0, 7, 0, 7, " \"$1\"$0")));
	}

	/**
	 * Covers the missing URI fix for a namespace declaration.
	 */
	@Test
	public void testIntegrityMissingUriNamespace() throws BadLocationException {
		// Apply " \"$1\"$0" → 'namespace foo = ""' — valid
		String value = "namespace foo =";
		// "namespace foo =" is 15 characters long, and the diagnostic covers all of it. The URI
		// goes at column 15.
		Diagnostic diag = d(0, 0, 0, 15, "missing-uri");
		// The same quoted snippet as the include case, so the URI fix does not depend on which
		// declaration lacks it.
		testCodeActionProducesValidRNC(value, true, diag,
				ca(diag, te(0, 15, 0, 15, " \"$1\"$0")));
	}

	/**
	 * Covers the close-block fix, checked by re-parsing.
	 */
	@Test
	public void testIntegrityUnclosedBlock() throws BadLocationException {
		// Append "\n}" → "element root {\n}" — valid
		String value = "element root {";
		// The diagnostic is on "root" (8 to 12).
		Diagnostic diag = d(0, 8, 0, 12, "unclosed-block");
		// This overload has no boolean, so the plain form is expected.
		testCodeActionProducesValidRNC(value, diag,
				ca(diag, te(0, 14, 0, 14, LS + "}")));
	}

	/**
	 * Checks that an open choice does not change where the brace goes.
	 */
	@Test
	public void testIntegrityUnclosedBlockWithChoice() throws BadLocationException {
		// The '|' is the choice operator, not a cursor: "}" goes after "empty", at column 27
		String value = "element root { text | empty";
		// The diagnostic stays on the element name even when the body holds a choice.
		Diagnostic diag = d(0, 8, 0, 12, "unclosed-block");
		// The brace goes after "empty": 15 characters of "element root { ", then "text" to 19, " |
		// " to 22, and "empty" to 27.
		testCodeActionProducesValidRNC(value, diag,
				ca(diag, te(0, 27, 0, 27, LS + "}")));
	}

	/**
	 * Covers the close-block fix for a nested unclosed block, checked by re-parsing.
	 */
	@Test
	public void testIntegrityUnclosedBlockNested() throws BadLocationException {
		// Multi-depth: append "\n}" → valid (closes the outermost unclosed block)
		String value = "start = element root {" + LS //
				+ "  element child {" + LS //
				+ "    text" + LS //
				+ "}";
		// The outer element's name spans 16 to 20, after "start = element ".
		Diagnostic diag = d(0, 16, 0, 20, "unclosed-block");
		testCodeActionProducesValidRNC(value, diag,
				ca(diag, te(3, 1, 3, 1, LS + "}")));
	}

	/**
	 * Covers the create-define fix, checked by re-parsing.
	 */
	@Test
	public void testIntegrityCreateDefine() throws BadLocationException {
		// Apply "foo = element foo { }" → valid reference
		String value = "start = foo" + LS;
		// The reference "foo" spans 8 to 11.
		Diagnostic diag = d(0, 8, 0, 11, "undefined-pattern",
				"reference to undefined pattern \"foo\"");
		// Every create-define variant is passed, each inserted at (1,0), the end of the text.
		testCodeActionProducesValidRNC(value, true, diag,
				ca(diag, te(1, 0, 1, 0, "foo = element foo {" + LS + "  $0" + LS + "}" + LS)),
				ca(diag, te(1, 0, 1, 0, "foo = attribute foo { ${1:text} }" + LS)),
				ca(diag, te(1, 0, 1, 0, "foo = ${1:pattern}" + LS)));
	}

	/**
	 * Covers the create-define fix in a schema that has other references.
	 */
	@Test
	public void testIntegrityCreateDefineInComplexSchema() throws BadLocationException {
		// Apply "header = element header { }" to a schema with other references
		String value = "start = element root {" + LS //
				+ "  header, content, footer" + LS //
				+ "}" + LS;
		// "  header, content, footer" puts "header" at 2 to 8. Only this reference's diagnostic is
		// given, although "content" and "footer" are also undefined.
		Diagnostic diag = d(1, 2, 1, 8, "undefined-pattern",
				"reference to undefined pattern \"header\"");
		// The three templates are inserted at (3,0), after the closing brace and its trailing
		// separator.
		testCodeActionProducesValidRNC(value, true, diag,
				ca(diag, te(3, 0, 3, 0, "header = element header {" + LS + "  $0" + LS + "}" + LS)),
				ca(diag, te(3, 0, 3, 0, "header = attribute header { ${1:text} }" + LS)),
				ca(diag, te(3, 0, 3, 0, "header = ${1:pattern}" + LS)));
	}

	/**
	 * Covers the missing-pattern fixes, checked by re-parsing.
	 */
	@Test
	public void testIntegrityMissingPattern() throws BadLocationException {
		// Same text as the earlier missing-pattern tests.
		String value = "start = element root { }";
		// The diagnostic is on "root" at 16 to 20.
		Diagnostic diag = d(0, 16, 0, 20, "missing-pattern");
		// All four snippet-form fixes are passed, each replacing the space at 22 to 23.
		testCodeActionProducesValidRNC(value, true, diag,
				ca(diag, te(0, 22, 0, 23, " text ")),
				ca(diag, te(0, 22, 0, 23, " empty ")),
				ca(diag, te(0, 22, 0, 23, LS + "  element ${1:name} {" + LS + "    $0" + LS + "  }" + LS)),
				ca(diag, te(0, 22, 0, 23, LS + "  attribute ${1:name} { ${2:text} }" + LS)));
	}

	/**
	 * Covers the nested missing-pattern fixes, checked by re-parsing.
	 */
	@Test
	public void testIntegrityMissingPatternNested() throws BadLocationException {
		// Multi-depth nesting
		String value = "start = element root {" + LS //
				+ "  element child { }" + LS //
				+ "}";
		Diagnostic diag = d(1, 10, 1, 15, "missing-pattern");
		// Each fix replaces 17 to 18. The expansions are indented to column 4 and end with two
		// spaces before the existing "}".
		testCodeActionProducesValidRNC(value, true, diag,
				ca(diag, te(1, 17, 1, 18, " text ")),
				ca(diag, te(1, 17, 1, 18, " empty ")),
				ca(diag, te(1, 17, 1, 18, LS + "    element ${1:name} {" + LS + "      $0" + LS + "    }" + LS + "  ")),
				ca(diag, te(1, 17, 1, 18, LS + "    attribute ${1:name} { ${2:text} }" + LS + "  ")));
	}

	/**
	 * Covers the missing start fix, checked by re-parsing.
	 */
	@Test
	public void testIntegrityMissingStartElement() throws BadLocationException {
		// Apply "start = root\n\n" → valid (prepends before first define)
		String value = "root = element root { text }";
		// The diagnostic is on "root" (0 to 4), with the start message.
		Diagnostic diag = d(0, 0, 0, 4, "missing-start-element",
				"missing \"start\" element");
		// The start line and a blank line are inserted at (0,0).
		testCodeActionProducesValidRNC(value, diag,
				ca(diag, te(0, 0, 0, 0, "start = root" + LS + LS)));
	}

	/**
	 * Covers the missing start fix with two defines, checked by re-parsing.
	 */
	@Test
	public void testIntegrityMissingStartElementMultipleDefines() throws BadLocationException {
		// Apply with first define — still valid
		String value = "root = element root { text }" + LS + LS //
				+ "child = element child { text }";
		// The same diagnostic as in the single-define case.
		Diagnostic diag = d(0, 0, 0, 4, "missing-start-element",
				"missing \"start\" element");
		// Both start candidates are given, in source order.
		testCodeActionProducesValidRNC(value, diag,
				ca(diag, te(0, 0, 0, 0, "start = root" + LS + LS)),
				ca(diag, te(0, 0, 0, 0, "start = child" + LS + LS)));
	}

	// ======== Did you mean ========

	@Test
	public void testIntegrityDidYouMean() throws BadLocationException {
		// Replace "conten" with "content" → valid reference
		String value = "start = conten" + LS //
				+ "content = element content { text }" + LS;
		// "conten" spans 8 to 14, and the document's end is (2,0).
		Diagnostic diag = d(0, 8, 0, 14, "undefined-pattern",
				"reference to undefined pattern \"conten\"");
		// The replacement and the three plain create-define actions are given without the snippet
		// flag.
		testCodeActionProducesValidRNC(value, diag,
				ca(diag, te(0, 8, 0, 14, "content")),
				ca(diag, te(2, 0, 2, 0, "conten = element conten {" + LS + "  " + LS + "}" + LS)),
				ca(diag, te(2, 0, 2, 0, "conten = attribute conten { text }" + LS)),
				ca(diag, te(2, 0, 2, 0, "conten = " + LS)));
	}

	// ======== Missing open brace in file mode ========

	@Test
	public void testCodeActionMissingOpenBraceAfterElement() throws BadLocationException {
		// Element where { is expected but missing.
		// "start = element root\n  text\n}" — element missing { before newline
		String value = "start = element root" + LS //
				+ "  text" + LS //
				+ "}";
		testCodeActionsFor(//
				value, //
				true, //
				d(0, 16, 0, 20, "missing-open-brace"),
				new CodeAction[] { ca(d(0, 16, 0, 20, "missing-open-brace"), te(0, 20, 0, 20, " { ")) });
	}

	/**
	 * Covers an unclosed block at the very end of the document.
	 */
	@Test
	public void testCodeActionCloseBlockMultipleDefines() throws BadLocationException {
		// Unclosed block at the end of the document.
		String value = "start = element root {" + LS //
				+ "  text";
		// The last line "  text" ends at column 6, and the brace goes there on a new line.
		testCodeActionsFor(//
				value, //
				d(0, 16, 0, 20, "unclosed-block"),
				ca(d(0, 16, 0, 20, "unclosed-block"), te(1, 6, 1, 6, LS + "}")));
	}

	/**
	 * Covers a define written without "=".
	 */
	@Test
	public void testCodeActionAddAssignDefine() throws BadLocationException {
		// define without '=' — diagnostic at 'root' on line 0.
		// Offers " =".
		String value = "root element root { text }";
		// For an ordinary define the diagnostic is the define name (0 to 4), and " =" goes at
		// column 4.
		testCodeActionsFor(//
				value, //
				d(0, 0, 0, 4, "missing-assign"),
				ca(d(0, 0, 0, 4, "missing-assign"), te(0, 4, 0, 4, " =")));
	}

	/**
	 * Covers a namespace declaration written without "=".
	 */
	@Test
	public void testCodeActionAddAssignNamespace() throws BadLocationException {
		// namespace without '=' — diagnostic at 'namespace' keyword on line 0.
		// Offers " =".
		String value = "namespace foo \"uri\"";
		// "namespace foo" is 13 characters long. The diagnostic covers keyword and prefix, and "
		// =" goes at 13.
		testCodeActionsFor(//
				value, //
				d(0, 0, 0, 13, "missing-assign"),
				ca(d(0, 0, 0, 13, "missing-assign"), te(0, 13, 0, 13, " =")));
	}

	/**
	 * Covers a datatypes declaration written without "=".
	 */
	@Test
	public void testCodeActionAddAssignDatatypes() throws BadLocationException {
		// datatypes without '=' — diagnostic at 'datatypes' keyword on line 0.
		// Offers " =".
		String value = "datatypes xsd \"uri\"";
		// "datatypes xsd" is also 13 characters long, so the range and insertion match the
		// namespace case.
		testCodeActionsFor(//
				value, //
				d(0, 0, 0, 13, "missing-assign"),
				ca(d(0, 0, 0, 13, "missing-assign"), te(0, 13, 0, 13, " =")));
	}

	/**
	 * Covers a datatypes declaration with "=" but no URI.
	 */
	@Test
	public void testCodeActionAddUriDatatypes() throws BadLocationException {
		// datatypes with '=' but no URI — offers quoted URI
		String value = "datatypes xsd =";
		// The whole 15-character line is the diagnostic, and the quoted snippet goes at column 15.
		testCodeActionsFor(//
				value, //
				true, //
				d(0, 0, 0, 15, "missing-uri"),
				new CodeAction[] { ca(d(0, 0, 0, 15, "missing-uri"), te(0, 15, 0, 15, " \"$1\"$0")) });
	}

	/**
	 * Covers an empty element body three levels deep.
	 */
	@Test
	public void testCodeActionMissingPatternInDeeplyNested() throws BadLocationException {
		// 3 levels deep — inner empty element needs a pattern
		String value = "start = element root {" + LS //
				+ "  element child {" + LS //
				+ "    element grandchild { }" + LS //
				+ "  }" + LS //
				+ "}";
		// "    element " is 12 characters long, so "grandchild" spans 12 to 22. The space between
		// its braces is 24 to 25.
		Diagnostic diag = d(2, 12, 2, 22, "missing-pattern");
		// The expansions are indented to column 6 (line indent 4 plus 2) and end with four spaces
		// so the existing "}" keeps its place.
		testCodeActionsFor(//
				value, //
				diag,
				ca(diag, te(2, 24, 2, 25, " text ")),
				ca(diag, te(2, 24, 2, 25, " empty ")),
				ca(diag, te(2, 24, 2, 25, LS + "      element name { }" + LS + "    ")),
				ca(diag, te(2, 24, 2, 25, LS + "      attribute name { text }" + LS + "    ")));
		// The snippet form puts $0 on an inner line indented to column 8.
		testCodeActionsFor(//
				value, //
				true, //
				diag,
				new CodeAction[] { ca(diag, te(2, 24, 2, 25, " text ")),
				ca(diag, te(2, 24, 2, 25, " empty ")),
				ca(diag, te(2, 24, 2, 25, LS + "      element ${1:name} {" + LS + "        $0" + LS + "      }" + LS + "    ")),
				ca(diag, te(2, 24, 2, 25, LS + "      attribute ${1:name} { ${2:text} }" + LS + "    ")) });
	}

	// ======== Extract define ========

	@Test
	public void testExtractDefineNestedElement() throws BadLocationException {
		// Cursor on nested element name -- code action extracts its body into a new define
		String value = "start = element foo {" + LS //
				+ "  element |bar { text }" + LS //
				+ "}";
		testCodeActionsFor(//
				value, //
				null, //
				ca("Extract define 'bar'", //
						te(1, 2, 1, 22, "bar"),
						te(2, 1, 2, 1, LS + LS + "bar = element bar { text }" + LS)));
		// In the snippet form only the new define's name carries ${0:bar}. The reference at 2 to
		// 22 is plain text.
		testCodeActionsFor(//
				value, //
				true, //
				null, //
				new CodeAction[] { ca("Extract define 'bar'", //
						te(1, 2, 1, 22, "bar"),
						te(2, 1, 2, 1, LS + LS + "${0:bar} = element bar { text }" + LS)) });
	}

	/**
	 * Covers extracting an attribute pattern.
	 */
	@Test
	public void testExtractDefineNestedAttribute() throws BadLocationException {
		// Cursor on nested attribute name
		String value = "start = element foo {" + LS //
				+ "  attribute |id { text }" + LS //
				+ "}";
		// "  attribute id { text }" is 23 characters long. The attribute pattern at 2 to 23
		// becomes "id", and the define body keeps the attribute keyword.
		testCodeActionsFor(//
				value, //
				null, //
				ca("Extract define 'id'", //
						te(1, 2, 1, 23, "id"),
						te(2, 1, 2, 1, LS + LS + "id = attribute id { text }" + LS)));
		// The snippet form marks the define name with ${0:id}.
		testCodeActionsFor(//
				value, //
				true, //
				null, //
				new CodeAction[] { ca("Extract define 'id'", //
						te(1, 2, 1, 23, "id"),
						te(2, 1, 2, 1, LS + LS + "${0:id} = attribute id { text }" + LS)) });
	}

	/**
	 * Covers extracting the element that start already refers to.
	 */
	@Test
	public void testExtractDefineFromStart() throws BadLocationException {
		// Cursor on the start pattern element name
		String value = "start = element |name { text }";
		// Without the marker the line is 29 characters long. The pattern at 8 to 29 becomes
		// "name", with no second start, because "start =" is already there.
		testCodeActionsFor(//
				value, //
				null, //
				ca("Extract define 'name'", //
						te(0, 8, 0, 29, "name"),
						te(0, 29, 0, 29, LS + LS + "name = element name { text }" + LS)));
		// The define goes at (0,29), the end of the only line.
		testCodeActionsFor(//
				value, //
				true, //
				null, //
				new CodeAction[] { ca("Extract define 'name'", //
						te(0, 8, 0, 29, "name"),
						te(0, 29, 0, 29, LS + LS + "${0:name} = element name { text }" + LS)) });
	}

	/**
	 * Covers extracting a standalone element pattern.
	 */
	@Test
	public void testExtractDefineFromStandalone() throws BadLocationException {
		// Cursor on a standalone element pattern -- a start define is created for it
		String value = "element |foo { text }";
		// The whole 20-character pattern becomes "start = foo". Without a start define the schema
		// would have no entry point once the pattern moved into a define.
		testCodeActionsFor(//
				value, //
				null, //
				ca("Extract define 'foo'", //
						te(0, 0, 0, 20, "start = foo"),
						te(0, 20, 0, 20, LS + LS + "foo = element foo { text }" + LS)));
		// The snippet form marks only the new define name.
		testCodeActionsFor(//
				value, //
				true, //
				null, //
				new CodeAction[] { ca("Extract define 'foo'", //
						te(0, 0, 0, 20, "start = foo"),
						te(0, 20, 0, 20, LS + LS + "${0:foo} = element foo { text }" + LS)) });
	}

	/**
	 * Covers extracting a pattern whose name clashes with an existing define.
	 */
	@Test
	public void testExtractDefineFromStartWithExistingDefines() throws BadLocationException {
		// Cursor on start pattern element -- verify inserted define avoids collisions
		String value = "start = element doc {" + LS //
				+ "  element |foo { text }" + LS + "}" + LS + LS //
				+ "foo = element bar { text }";
		testCodeActionsFor(//
				value, //
				null, //
				ca("Extract define 'foo1'", //
						te(1, 2, 1, 22, "foo1"),
						te(4, 26, 4, 26, LS + LS + "foo1 = element foo { text }" + LS)));
		// The snippet form marks "foo1" with ${0:foo1}.
		testCodeActionsFor(//
				value, //
				true, //
				null, //
				new CodeAction[] { ca("Extract define 'foo1'", //
						te(1, 2, 1, 22, "foo1"),
						te(4, 26, 4, 26, LS + LS + "${0:foo1} = element foo { text }" + LS)) });
	}

	/**
	 * Checks that no extract-define action is offered while the pattern has an error.
	 */
	@Test
	public void testExtractDefineNotOfferedWithDiagnostic() throws BadLocationException {
		// Extract define should NOT be offered when there's a missing-pattern diagnostic
		// within the declaration — the user is still typing, extracting would be incorrect.
		String value = "start = element root {" + LS //
				+ "  element child { }" + LS //
				+ "}";
		Diagnostic diag = d(1, 10, 1, 15, "missing-pattern");
		// Only the four missing-pattern fixes are expected, with no "Extract define" entry.
		testCodeActionsFor(//
				value, //
				diag,
				// only missing-pattern short-form + keyword code actions
				ca(diag, te(1, 17, 1, 18, " text ")),
				ca(diag, te(1, 17, 1, 18, " empty ")),
				ca(diag, te(1, 17, 1, 18, LS + "    element name { }" + LS + "  ")),
				ca(diag, te(1, 17, 1, 18, LS + "    attribute name { text }" + LS + "  ")));
	}

	/**
	 * Covers extracting a pattern that spans several lines.
	 */
	@Test
	public void testExtractDefineDedentsMultiline() throws BadLocationException {
		// Extract a multi-line body: common indentation is stripped from the define body
		String value = "start = element root {" + LS //
				+ "  element |bar {" + LS //
				+ "    attribute name { text }" + LS //
				+ "  }" + LS //
				+ "}";
		// The replaced range runs from (1,2) to (3,3), just past the "}" of "  }". The extracted
		// lines lose their common two-space indent, so "    attribute" becomes "  attribute" and "
		// }" becomes "}".
		testCodeActionsFor(//
				value, //
				null, //
				ca("Extract define 'bar'", //
						te(1, 2, 3, 3, "bar"),
						te(4, 1, 4, 1, LS + LS + "bar = element bar {" + LS //
								+ "  attribute name { text }" + LS //
								+ "}" + LS)));
		// The snippet form applies the same indentation removal and puts ${0:bar} on the define
		// name.
		testCodeActionsFor(//
				value, //
				true, //
				null, //
				new CodeAction[] { ca("Extract define 'bar'", //
						te(1, 2, 3, 3, "bar"),
						te(4, 1, 4, 1, LS + LS + "${0:bar} = element bar {" + LS //
								+ "  attribute name { text }" + LS //
								+ "}" + LS)) });
	}

	/**
	 * Runs only the snippet form of the nested-element extraction.
	 */
	@Test
	public void testExtractDefineWithSnippet() throws BadLocationException {
		// Cursor on nested element -- snippet variant verifies cursor placement
		String value = "start = element foo {" + LS //
				+ "  element |bar { text }" + LS //
				+ "}";
		// Same edits as the snippet half of testExtractDefineNestedElement.
		testCodeActionsFor(//
				value, //
				true, //
				null, //
				new CodeAction[] { ca("Extract define 'bar'", //
						te(1, 2, 1, 22, "bar"),
						te(2, 1, 2, 1, LS + LS + "${0:bar} = element bar { text }" + LS)) });
	}

	// ======== Include diagnostics code actions ========

	@Test
	public void testCodeActionIncludeNotOverridingDidYouMean() throws BadLocationException {
		// A define with no matching parent define gets a "did you mean" code
		// action based on the parent grammar's defines (plus "start" for includes).
		String fileUri = testFileUri("include-valid.rnc");
		String value = "include \"include-base.rnc\" {" + LS //
				+ "  paragrap = element p { text }" + LS //
				+ "}";
		Diagnostic diag = d(1, 2, 1, 10,
				"include-not-overriding",
				"definition of \"paragrap\" in \"include\" does not override anything");
		// None of the grammar code actions fire (valid block, valid define name,
		// diagnostic not on top-level element), so only did-you-mean actions.
		testCodeActionsFor(//
				value, //
				fileUri, //
				diag,
				new CodeAction[] { ca(diag, te(1, 2, 1, 10, "paragraph")),
				ca(diag, te(1, 2, 1, 10, "start")) });
	}
}
