/*
 * Checks the folding ranges produced for compact-syntax RELAX NG text by testFoldingFor, given as
 * fr(startLine, endLine, kind). The cases expect braces that open and close on different lines,
 * and defines that continue over several lines, to fold as "region". Two or more consecutive # or
 * ## comment lines fold as "comment", and two or more adjacent namespace or datatypes declarations
 * fold together as "region". Anything confined to one line never folds.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.LS;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.fr;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.testFoldingFor;

import org.junit.jupiter.api.Test;

/**
 * Tests for RNC folding ranges.
 */
public class RNCFoldingTest {

	@Test
	public void testFoldingBraces() {
		String rnc = "element root {" + LS + //
				"  attribute id { text }," + LS + //
				"  text" + LS + //
				"}";
		// The fold runs from the line of the opening brace, 0, to that of the closing brace, 3;
		// the single-line attribute braces add nothing.
		testFoldingFor(rnc, //
				fr(0, 3, "region"));
	}

	@Test
	public void testFoldingNestedBraces() {
		String rnc = "element root {" + LS + //
				"  element child {" + LS + //
				"    text" + LS + //
				"  }" + LS + //
				"}";
		// Each multi-line brace pair folds separately, the inner 1 to 3 inside the outer 0 to 4.
		testFoldingFor(rnc, //
				fr(0, 4, "region"), //
				fr(1, 3, "region"));
	}

	@Test
	public void testFoldingNoSingleLineBraces() {
		testFoldingFor("attribute id { text }");
	}

	@Test
	public void testFoldingComments() {
		String rnc = "# Line 1" + LS + //
				"# Line 2" + LS + //
				"# Line 3" + LS + //
				"start = root";
		testFoldingFor(rnc, //
				fr(0, 2, "comment"));
	}

	@Test
	public void testFoldingDocComments() {
		String rnc = "## Doc line 1" + LS + //
				"## Doc line 2" + LS + //
				"start = root";
		testFoldingFor(rnc, //
				fr(0, 1, "comment"));
	}

	@Test
	public void testFoldingSingleLineComment() {
		// A single-line comment should not be foldable
		String rnc = "# Just one line" + LS + //
				"start = root";
		testFoldingFor(rnc);
	}

	@Test
	public void testFoldingEmptyDocument() {
		testFoldingFor("");
	}

	@Test
	public void testFoldingDiv() {
		String rnc = "div {" + LS + //
				"  a = text" + LS + //
				"  b = text" + LS + //
				"}";
		testFoldingFor(rnc, //
				fr(0, 3, "region"));
	}

	@Test
	public void testFoldingIncludeWithBody() {
		String rnc = "include \"other.rnc\" {" + LS + //
				"  start = foo" + LS + //
				"}";
		testFoldingFor(rnc, //
				fr(0, 2, "region"));
	}

	@Test
	public void testFoldingDeclarations() {
		String rnc = "default namespace = \"http://example.com\"" + LS + //
				"namespace foo = \"http://foo.com\"" + LS + //
				"datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS + //
				LS + //
				"start = element root {" + LS + //
				"  text" + LS + //
				"}";
		testFoldingFor(rnc, //
				fr(0, 2, "region"), //
				fr(4, 6, "region"));
	}

	@Test
	public void testFoldingSingleDeclaration() {
		// A single declaration should not be foldable
		String rnc = "namespace foo = \"http://example.com\"" + LS + //
				LS + //
				"start = element root {" + LS + //
				"  text" + LS + //
				"}";
		// A lone declaration gives no fold, leaving only the element block, 2 to 4.
		testFoldingFor(rnc, //
				fr(2, 4, "region"));
	}

	@Test
	public void testFoldingMultiLineDefine() {
		String rnc = "pattern =" + LS + //
				"  element element { text }" + LS + //
				"  | element attribute { text }";
		// A define without braces that continues onto indented lines folds from its name line, 0,
		// to its last continuation, 2.
		testFoldingFor(rnc, //
				fr(0, 2, "region"));
	}

	@Test
	public void testFoldingRelaxNGXMLSyntaxSpec() {
		String rnc = "# RELAX NG XML syntax specified in compact syntax." + LS + //
				LS + //
				"default namespace rng = \"http://relaxng.org/ns/structure/1.0\"" + LS + //
				"namespace local = \"\"" + LS + //
				"datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS + //
				LS + //
				"start = pattern" + LS + //
				LS + //
				"pattern =" + LS + //
				"  element element { (nameQName | nameClass), (common & pattern+) }" + LS + //
				"  | element attribute { (nameQName | nameClass), (common & pattern?) }" + LS + //
				"  | element group|interleave|choice|optional" + LS + //
				"            |zeroOrMore|oneOrMore|list|mixed { common & pattern+ }" + LS + //
				"  | element ref|parentRef { nameNCName, common }" + LS + //
				"  | element empty|notAllowed|text { common }" + LS + //
				"  | element data { type, param*, (common & exceptPattern?) }" + LS + //
				"  | element value { commonAttributes, type?, xsd:string }" + LS + //
				"  | element externalRef { href, common }" + LS + //
				"  | element grammar { common & grammarContent* }" + LS + //
				LS + //
				"param = element param { commonAttributes, nameNCName, xsd:string }" + LS + //
				LS + //
				"exceptPattern = element except { common & pattern+ }" + LS + //
				LS + //
				"grammarContent =" + LS + //
				"  definition" + LS + //
				"  | element div { common & grammarContent* }" + LS + //
				"  | element include { href, (common & includeContent*) }" + LS + //
				LS + //
				"includeContent =" + LS + //
				"  definition" + LS + //
				"  | element div { common & includeContent* }" + LS + //
				LS + //
				"definition =" + LS + //
				"  element start { combine?, (common & pattern+) }" + LS + //
				"  | element define { nameNCName, combine?, (common & pattern+) }" + LS + //
				LS + //
				"combine = attribute combine { \"choice\" | \"interleave\" }" + LS + //
				LS + //
				"nameClass =" + LS + //
				"  element name { commonAttributes, xsd:QName }" + LS + //
				"  | element anyName { common & exceptNameClass? }" + LS + //
				"  | element nsName { common & exceptNameClass? }" + LS + //
				"  | element choice { common & nameClass+ }" + LS + //
				LS + //
				"exceptNameClass = element except { common & nameClass+ }" + LS + //
				LS + //
				"nameQName = attribute name { xsd:QName }" + LS + //
				"nameNCName = attribute name { xsd:NCName }" + LS + //
				"href = attribute href { xsd:anyURI }" + LS + //
				"type = attribute type { xsd:NCName }" + LS + //
				LS + //
				"common = commonAttributes, foreignElement*" + LS + //
				LS + //
				"commonAttributes =" + LS + //
				"  attribute ns { xsd:string }?," + LS + //
				"  attribute datatypeLibrary { xsd:anyURI }?," + LS + //
				"  foreignAttribute*" + LS + //
				LS + //
				"foreignElement = element * - rng:* { (anyAttribute | text | anyElement)* }" + LS + //
				"foreignAttribute = attribute * - (rng:*|local:*) { text }" + LS + //
				"anyElement = element * { (anyAttribute | text | anyElement)* }" + LS + //
				"anyAttribute = attribute * { text }";
		testFoldingFor(rnc, //
				fr(2, 4, "region"), //
				fr(8, 18, "region"), //
				fr(24, 27, "region"), //
				fr(29, 31, "region"), //
				fr(33, 35, "region"), //
				fr(39, 43, "region"), //
				fr(54, 57, "region"));
	}

	@Test
	public void testFoldingMultipleSections() {
		String rnc = "# Header" + LS + //
				"# comment" + LS + //
				LS + //
				"element root {" + LS + //
				"  text" + LS + //
				"}" + LS + //
				LS + //
				"element child {" + LS + //
				"  text" + LS + //
				"}";
		// Blank lines separate three independent folds: the two header comments, then each element
		// block.
		testFoldingFor(rnc, //
				fr(0, 1, "comment"), //
				fr(3, 5, "region"), //
				fr(7, 9, "region"));
	}
}
