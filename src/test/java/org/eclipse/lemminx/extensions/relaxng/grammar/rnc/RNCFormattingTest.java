/*
 * Unit tests that fix how the RELAX NG compact-syntax formatter rewrites schema text. Each test
 * builds an input string and an expected string, using LS as the line separator, and hands both to
 * assertFormat, sometimes with an RNCFormattingSettings instance. Together the cases cover spacing
 * around assignments and binary operators, removal of space before postfix operators, expanding
 * braces with two-space indentation per nesting level, and blank lines between definitions as set
 * by setBlankLinesBetweenDefines. Other cases check that text already in the formatter's own style
 * comes back unchanged. The tests share no state, so they can run in any order.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.LS;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.assertFormat;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.settings.RNCFormattingSettings;
import org.junit.jupiter.api.Test;

public class RNCFormattingTest {

	@Test
	public void testFormatSimpleDefinition() throws BadLocationException {
		// A block written with no spaces inside its braces is expanded onto three lines: the body
		// indented two spaces and the closing brace back at column zero. Compare
		// testFormatSingleLineBlock, where the same block written as "{ text }" stays on one line.
		String unformatted = "start=element root{text}";
		String expected = "start = element root {" + LS + "  text" + LS + "}";
		assertFormat(unformatted, expected);
	}

	@Test
	public void testFormatMultipleDefinitions() throws BadLocationException {
		// The two definitions are adjacent with no blank line between them, so the default
		// separation of one blank line is inserted. That is why the expected string has two LS
		// after the first closing brace: one ends the line and one is the blank line.
		String unformatted = "start = element root {" + LS + "  text" + LS + "}" + LS + "inline = element span {" + LS
				+ "  text" + LS + "}";
		String expected = "start = element root {" + LS + "  text" + LS + "}" + LS + LS + "inline = element span {" + LS
				+ "  text" + LS + "}";
		assertFormat(unformatted, expected);
	}

	@Test
	public void testFormatNamespaceDeclaration() throws BadLocationException {
		// Only the '=' gains surrounding spaces; the quoted URI is passed through as written.
		String unformatted = "namespace a=\"http://example.com\"";
		String expected = "namespace a = \"http://example.com\"";
		assertFormat(unformatted, expected);
	}

	@Test
	public void testFormatAlreadyFormatted() throws BadLocationException {
		// Because input and expected output are the same string, the formatter must produce no
		// change on its own output. That includes the single blank line between a namespace
		// declaration and the first definition.
		String value = "namespace a = \"http://example.com\"" + LS + LS + "start = element root {" + LS + "  text" + LS
				+ "}";
		assertFormat(value, value);
	}

	@Test
	public void testFormatChoiceOperator() throws BadLocationException {
		// Each '|' in a pattern choice gets one space on each side. Compare
		// testFormatNameClassAlternatives, where '|' between name classes stays unspaced.
		String unformatted = "start = element root {" + LS + "  a|b|c" + LS + "}";
		String expected = "start = element root {" + LS + "  a | b | c" + LS + "}";
		assertFormat(unformatted, expected);
	}

	@Test
	public void testFormatPostfixOperator() throws BadLocationException {
		// The space before a postfix operator is dropped so that the operator attaches directly to
		// its operand.
		String unformatted = "start = element root {" + LS + "  text *" + LS + "}";
		String expected = "start = element root {" + LS + "  text*" + LS + "}";
		assertFormat(unformatted, expected);
	}

	@Test
	public void testFormatCommaOperator() throws BadLocationException {
		// A comma gets no space before it and exactly one after it.
		String unformatted = "start = element root {" + LS + "  a,b,c" + LS + "}";
		String expected = "start = element root {" + LS + "  a, b, c" + LS + "}";
		assertFormat(unformatted, expected);
	}

	// ======================== Blank Lines Between Defines Tests
	// ========================

	@Test
	public void testFormatBlankLinesBetweenDefinesZero() throws BadLocationException {
		// Each test builds its own settings object, so a changed count here cannot affect the
		// tests that use the defaults.
		RNCFormattingSettings rncSettings = new RNCFormattingSettings();
		rncSettings.setBlankLinesBetweenDefines(0);
		String unformatted = "start = element root {" + LS + "  text" + LS + "}" + LS + LS
				+ "inline = element span {" + LS + "  text" + LS + "}";
		// With 0, the existing blank line is removed, leaving a single LS between the closing
		// brace and the next definition.
		String expected = "start = element root {" + LS + "  text" + LS + "}" + LS + "inline = element span {" + LS
				+ "  text" + LS + "}";
		assertFormat(unformatted, expected, rncSettings);
	}

	@Test
	public void testFormatBlankLinesBetweenDefinesTwo() throws BadLocationException {
		RNCFormattingSettings rncSettings = new RNCFormattingSettings();
		rncSettings.setBlankLinesBetweenDefines(2);
		String unformatted = "start = element root {" + LS + "  text" + LS + "}" + LS + "inline = element span {" + LS
				+ "  text" + LS + "}";
		// With 2, the output has three LS in a row: one ends the closing-brace line and two form
		// the blank lines. The input had none, so lines are added as well as removed.
		String expected = "start = element root {" + LS + "  text" + LS + "}" + LS + LS + LS + "inline = element span {"
				+ LS + "  text" + LS + "}";
		assertFormat(unformatted, expected, rncSettings);
	}

	// ======================== Operator Spacing Tests
	// ========================

	@Test
	public void testFormatAssignOperators() throws BadLocationException {
		// "|=" and "&=" are spaced as single operators rather than split into a choice or
		// interleave followed by "=".
		String unformatted = "start=root" + LS + LS + "content|=text" + LS + LS + "content&=text";
		String expected = "start = root" + LS + LS + "content |= text" + LS + LS + "content &= text";
		assertFormat(unformatted, expected);
	}

	// ======================== Nesting and Block Tests
	// ========================

	@Test
	public void testFormatEmptyBlock() throws BadLocationException {
		// An empty block with one inner space is not expanded to multiple lines.
		String unformatted = "start = element root { }";
		assertFormat(unformatted, unformatted);
	}

	@Test
	public void testFormatNestedElements() throws BadLocationException {
		String unformatted = "start=element root{element child{text}}";
		// Each nesting level adds two spaces (child at 2, text at 4), and each closing brace lines
		// up with the line that opened its block.
		String expected = "start = element root {" + LS + "  element child {" + LS + "    text" + LS + "  }" + LS + "}";
		assertFormat(unformatted, expected);
	}

	// ======================== Operator Spacing Tests
	// ========================

	@Test
	public void testFormatAmpersandOperator() throws BadLocationException {
		String unformatted = "start = element root {" + LS + "  a&b" + LS + "}";
		// Interleave '&' follows the same one-space rule as '|' and '=' rather than the comma's
		// no-space-before rule.
		String expected = "start = element root {" + LS + "  a & b" + LS + "}";
		assertFormat(unformatted, expected);
	}

	// ======================== Comment Tests ========================

	@Test
	public void testFormatComment() throws BadLocationException {
		String unformatted = "start = element root {" + LS + "# a comment" + LS + "  text" + LS + "}";
		// A comment at column zero inside a block is re-indented to the block's body level, the
		// same as the pattern that follows it.
		String expected = "start = element root {" + LS + "  # a comment" + LS + "  text" + LS + "}";
		assertFormat(unformatted, expected);
	}

	// ======================== Div Block Tests ========================

	@Test
	public void testFormatDiv() throws BadLocationException {
		String unformatted = "div{foo=text}";
		// A div block is expanded like an element body, and the definition inside it gets the
		// usual '=' spacing.
		String expected = "div {" + LS + "  foo = text" + LS + "}";
		assertFormat(unformatted, expected);
	}

	@Test
	public void testFormatInclude() throws BadLocationException {
		String unformatted = "start = text" + LS + "include \"other.rnc\"";
		// Blank line between definitions
		String expected = "start = text" + LS + LS + "include \"other.rnc\"";
		// The include directive is treated like a definition for separation, so one blank line is
		// inserted before it.
		assertFormat(unformatted, expected);
	}

	@Test
	public void testFormatNamespaceAndStart() throws BadLocationException {
		// A namespace declaration followed by a definition gets a blank line between them.
		// Consecutive declarations, by contrast, have blank lines removed (see
		// testFormatConsecutiveDeclarationsNoBlankLine).
		String unformatted = "namespace a=\"http://example.com\"" + LS + "start=element root{text}";
		String expected = "namespace a = \"http://example.com\"" + LS + LS + "start = element root {" + LS + "  text"
				+ LS + "}";
		assertFormat(unformatted, expected);
	}

	@Test
	public void testFormatDatatypesDecl() throws BadLocationException {
		String unformatted = "datatypes xsd=\"http://www.w3.org/2001/XMLSchema-datatypes\"";
		// A datatypes declaration is spaced the same way as a namespace declaration.
		String expected = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"";
		assertFormat(unformatted, expected);
	}

	@Test
	public void testFormatMixedContent() throws BadLocationException {
		String unformatted = "start = element root {" + LS + "  mixed{text}" + LS + "}";
		// mixed opens a block like element, so its body is indented one level deeper than the line
		// that opened it.
		String expected = "start = element root {" + LS + "  mixed {" + LS + "    text" + LS + "  }" + LS + "}";
		assertFormat(unformatted, expected);
	}

	@Test
	public void testFormatDefaultBlankLinesBetweenDefines() throws BadLocationException {
		// No setter is called, so this test checks the default count against input that already
		// has one blank line.
		RNCFormattingSettings rncSettings = new RNCFormattingSettings();
		// Default should be 1
		String value = "start = text" + LS + LS + "foo = text";
		assertFormat(value, value, rncSettings);
	}

	@Test
	public void testFormatAttributeAndElement() throws BadLocationException {
		String unformatted = "start=element root{attribute id{text},element child{text}}";
		// The comma after the attribute block's closing brace stays on that brace's line, and the
		// next element block opens on the same line: "  }, element child {". Both bodies are at
		// four spaces.
		String expected = "start = element root {" + LS + "  attribute id {" + LS + "    text" + LS
				+ "  }, element child {" + LS + "    text" + LS + "  }" + LS + "}";
		assertFormat(unformatted, expected);
	}

	// ======================== Default Namespace
	// ========================

	@Test
	public void testFormatDefaultNamespace() throws BadLocationException {
		String unformatted = "default namespace=\"http://example.com\"";
		// Without a prefix, "default namespace" is followed directly by the spaced '='.
		String expected = "default namespace = \"http://example.com\"";
		assertFormat(unformatted, expected);
	}

	@Test
	public void testFormatDefaultNamespaceWithPrefix() throws BadLocationException {
		String unformatted = "default namespace rng=\"http://relaxng.org/ns/structure/1.0\"";
		// With a prefix, the prefix sits between the keywords and '=', and spacing is applied the
		// same way.
		String expected = "default namespace rng = \"http://relaxng.org/ns/structure/1.0\"";
		assertFormat(unformatted, expected);
	}

	// ======================== Consecutive Declarations
	// ========================

	@Test
	public void testFormatConsecutiveDeclarations() throws BadLocationException {
		// The declarations stay on adjacent lines, and only the step from the last declaration to
		// the first definition carries a blank line.
		String value = "default namespace = \"http://example.com\"" + LS
				+ "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS + LS + "start = element root {"
				+ LS + "  text" + LS + "}";
		assertFormat(value, value);
	}

	@Test
	public void testFormatConsecutiveDeclarationsNoBlankLine() throws BadLocationException {
		// Blank lines between consecutive declarations should be removed
		String unformatted = "default namespace = \"http://example.com\"" + LS + LS + "namespace foo = \"http://foo.com\""
				+ LS + LS + "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"";
		// Both blank lines between the three declarations are removed, so each declaration ends
		// with a single LS.
		String expected = "default namespace = \"http://example.com\"" + LS + "namespace foo = \"http://foo.com\"" + LS
				+ "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"";
		assertFormat(unformatted, expected);
	}

	// ======================== Choice Between Name Classes
	// ========================

	@Test
	public void testFormatNameClassAlternatives() throws BadLocationException {
		// In name-class position after "element", "a|b|c" keeps its unspaced form. The formatter
		// therefore tells name classes apart from the pattern choices in testFormatChoiceOperator.
		String value = "start = element a|b|c {" + LS + "  text" + LS + "}";
		assertFormat(value, value);
	}

	// ======================== Wildcard Name Class
	// ========================

	@Test
	public void testFormatNameClassWildcard() throws BadLocationException {
		String value = "start = element * {" + LS + "  text" + LS + "}";
		// A bare wildcard name class is accepted and left as written.
		assertFormat(value, value);
	}

	@Test
	public void testFormatNameClassWildcardExclusion() throws BadLocationException {
		String value = "namespace rng = \"http://relaxng.org/ns/structure/1.0\"" + LS + LS
				+ "start = element * - rng:* {" + LS + "  text" + LS + "}";
		assertFormat(value, value);
	}

	// ======================== Keyword as Element Name
	// ========================

	@Test
	public void testFormatKeywordAsElementName() throws BadLocationException {
		// Keywords like div can be used as element names
		String value = "start = element div {" + LS + "  text" + LS + "}";
		assertFormat(value, value);
	}

	// ======================== Postfix Operators ========================

	@Test
	public void testFormatMultiplePostfixOperators() throws BadLocationException {
		String unformatted = "start = element root {" + LS + "  a ?, b *, c +" + LS + "}";
		// Every postfix operator is attached to its operand, and the comma spacing rule applies at
		// the same time, turning "a ?, b *, c +" into "a?, b*, c+".
		String expected = "start = element root {" + LS + "  a?, b*, c+" + LS + "}";
		assertFormat(unformatted, expected);
	}

	// ======================== Single-Line Block ========================

	@Test
	public void testFormatSingleLineBlock() throws BadLocationException {
		// A one-line block with single spaces inside its braces is kept on one line.
		String value = "start = element root { text }";
		assertFormat(value, value);
	}

	@Test
	public void testFormatSingleLineBlockWithComma() throws BadLocationException {
		// Nested one-line blocks and a comma between them also stay on one line when already
		// spaced.
		String value = "start = element root { attribute id { text }, text }";
		assertFormat(value, value);
	}

	// ======================== Multi-Line Definitions
	// ========================

	@Test
	public void testFormatMultiLineAssign() throws BadLocationException {
		// A line break right after '=' is kept, and continuation lines sit at two spaces with the
		// '|' leading each alternative.
		String value = "pattern =" + LS + "  element foo { text }" + LS + "  | element bar { text }";
		assertFormat(value, value);
	}

	@Test
	public void testFormatMultiLineComma() throws BadLocationException {
		// A trailing comma at the end of a continuation line is kept there rather than moved to
		// the start of the next line.
		String value = "commonAttributes =" + LS + "  attribute ns { text }?," + LS + "  attribute datatypeLibrary { text }?";
		assertFormat(value, value);
	}

	// ======================== Preserve Blank Lines Between Defines
	// ========================

	@Test
	public void testFormatBlankLinesBetweenDefinesPreserve() throws BadLocationException {
		RNCFormattingSettings rncSettings = new RNCFormattingSettings();
		// With -1, existing separation is kept: one blank line before foo and none before bar. The
		// default of 1 would insert a blank line before bar.
		rncSettings.setBlankLinesBetweenDefines(-1);
		String value = "start = text" + LS + LS + "foo = text" + LS + "bar = text";
		assertFormat(value, value, rncSettings);
	}

	// ======================== Choice as Alternatives in Blocks
	// ========================

	@Test
	public void testFormatChoiceAlternativeMultiLine() throws BadLocationException {
		// A block opened on a "  | " line takes its indentation from where the alternative's
		// content starts, column 4. Its body therefore sits at 6 and its closing brace at 4, not
		// at 4 and 2.
		String value = "element response {" + LS + "  element result { text }" + LS
				+ "  | element error {" + LS + "      attribute code { text }," + LS + "      text" + LS + "    }" + LS
				+ "}";
		assertFormat(value, value);
	}

	@Test
	public void testFormatChoiceAlternativeMultiLineUnformatted() throws BadLocationException {
		// Block content under a | alternative should be re-indented
		String unformatted = "element response {" + LS + "  element result { text }" + LS
				+ "  | element error {" + LS + "    attribute code { text }," + LS + "    text" + LS + "  }" + LS
				+ "}";
		// The input body at 4 and closing brace at 2 are shifted two columns right to 6 and 4,
		// following the same rule.
		String expected = "element response {" + LS + "  element result { text }" + LS + "  | element error {" + LS
				+ "      attribute code { text }," + LS + "      text" + LS + "    }" + LS + "}";
		assertFormat(unformatted, expected);
	}

	@Test
	public void testFormatTopLevelChoiceAlternativeMultiLine() throws BadLocationException {
		// The same alternative-relative indentation applies when the choice continues a top-level
		// definition instead of sitting inside a block.
		String value = "start = inline" + LS + LS
				+ "inline =" + LS
				+ "  text" + LS
				+ "  | element span { inline* }" + LS
				+ "  | element a {" + LS
				+ "      attribute href { text }," + LS
				+ "      inline*" + LS
				+ "    }";
		assertFormat(value, value);
	}

	@Test
	public void testFormatTopLevelChoiceAlternativeMultiLineUnformatted() throws BadLocationException {
		// Unformatted: block content at 4-space indent instead of 6
		String unformatted = "start = inline" + LS + LS
				+ "inline =" + LS
				+ "  text" + LS
				+ "  | element span { inline* }" + LS
				+ "  | element a {" + LS
				+ "    attribute href { text }," + LS
				+ "    inline*" + LS + "  }";
		// In the input, the body and brace of "element a" are two columns short; the output moves
		// them to 6 and 4.
		String expected = "start = inline" + LS + LS
				+ "inline =" + LS
				+ "  text" + LS
				+ "  | element span { inline* }" + LS
				+ "  | element a {" + LS
				+ "      attribute href { text }," + LS
				+ "      inline*" + LS
				+ "    }";
		assertFormat(unformatted, expected);
	}

	// ======================== Comment Before First Definition
	// ========================

	@Test
	public void testFormatCommentBeforeFirstDefinition() throws BadLocationException {
		// A comment directly above the first definition stays attached to it with no blank line
		// inserted.
		String value = "# A comment at the top" + LS + "start = element root { text }";
		assertFormat(value, value);
	}

	@Test
	public void testFormatCommentBeforeFirstDefinitionNoBlankLine() throws BadLocationException {
		// Blank line after leading comment should be removed
		String unformatted = "# A comment at the top" + LS + LS + "start = element root { text }";
		// The blank line between a leading comment and the first definition is removed, making the
		// output identical to the previous test's input.
		String expected = "# A comment at the top" + LS + "start = element root { text }";
		assertFormat(unformatted, expected);
	}

	// ======================== RELAX NG XML Syntax Spec ========================

	@Test
	public void testFormatRelaxNGXMLSyntaxSpecIdempotent() throws BadLocationException {
		// Tests that formatting is idempotent on the RELAX NG XML syntax schema.
		RNCFormattingSettings rncSettings = new RNCFormattingSettings();
		// Separation is preserved because this schema puts some one-line definitions on adjacent
		// lines (nameQName through type, and the last four). The default of 1 would insert blank
		// lines between them.
		rncSettings.setBlankLinesBetweenDefines(-1);
		// The text mixes most constructs covered above: spaced and unspaced name-class
		// alternatives, a continuation line with deep hand-made indentation, an empty string
		// literal, and a parenthesised name-class exclusion. All of it must survive formatting
		// unchanged.
		String value = "# RELAX NG XML syntax specified in compact syntax." + LS + LS
				+ "default namespace rng = \"http://relaxng.org/ns/structure/1.0\"" + LS
				+ "namespace local = \"\"" + LS
				+ "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS + LS
				+ "start = pattern" + LS + LS
				+ "pattern =" + LS
				+ "  element element { (nameQName | nameClass), (common & pattern+) }" + LS
				+ "  | element attribute { (nameQName | nameClass), (common & pattern?) }" + LS
				+ "  | element group|interleave|choice|optional" + LS
				+ "            |zeroOrMore|oneOrMore|list|mixed { common & pattern+ }" + LS
				+ "  | element ref|parentRef { nameNCName, common }" + LS
				+ "  | element empty|notAllowed|text { common }" + LS
				+ "  | element data { type, param*, (common & exceptPattern?) }" + LS
				+ "  | element value { commonAttributes, type?, xsd:string }" + LS
				+ "  | element externalRef { href, common }" + LS
				+ "  | element grammar { common & grammarContent* }" + LS
				+ LS
				+ "param = element param { commonAttributes, nameNCName, xsd:string }" + LS
				+ LS
				+ "exceptPattern = element except { common & pattern+ }" + LS
				+ LS
				+ "grammarContent =" + LS
				+ "  definition" + LS
				+ "  | element div { common & grammarContent* }" + LS
				+ "  | element include { href, (common & includeContent*) }" + LS
				+ LS
				+ "includeContent =" + LS
				+ "  definition" + LS
				+ "  | element div { common & includeContent* }" + LS
				+ LS
				+ "definition =" + LS
				+ "  element start { combine?, (common & pattern+) }" + LS
				+ "  | element define { nameNCName, combine?, (common & pattern+) }" + LS
				+ LS
				+ "combine = attribute combine { \"choice\" | \"interleave\" }" + LS
				+ LS
				+ "nameClass =" + LS
				+ "  element name { commonAttributes, xsd:QName }" + LS
				+ "  | element anyName { common & exceptNameClass? }" + LS
				+ "  | element nsName { common & exceptNameClass? }" + LS
				+ "  | element choice { common & nameClass+ }" + LS
				+ LS
				+ "exceptNameClass = element except { common & nameClass+ }" + LS
				+ LS
				+ "nameQName = attribute name { xsd:QName }" + LS
				+ "nameNCName = attribute name { xsd:NCName }" + LS
				+ "href = attribute href { xsd:anyURI }" + LS
				+ "type = attribute type { xsd:NCName }" + LS
				+ LS
				+ "common = commonAttributes, foreignElement*" + LS
				+ LS
				+ "commonAttributes =" + LS
				+ "  attribute ns { xsd:string }?," + LS
				+ "  attribute datatypeLibrary { xsd:anyURI }?," + LS
				+ "  foreignAttribute*" + LS
				+ LS
				+ "foreignElement = element * - rng:* { (anyAttribute | text | anyElement)* }" + LS
				+ "foreignAttribute = attribute * - (rng:*|local:*) { text }" + LS
				+ "anyElement = element * { (anyAttribute | text | anyElement)* }" + LS
				+ "anyAttribute = attribute * { text }";
		// The preserve settings are passed here; without them the default separation would apply.
		assertFormat(value, value, rncSettings);
	}

}
