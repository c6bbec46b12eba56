/*
 * Checks the outline that RNC support builds from compact-syntax RELAX NG text, in two shapes.
 * testDocumentSymbolsFor expects a tree of ds entries, each with a name, SymbolKind, full range,
 * selection range and optional children. testSymbolInformationsFor expects a flat list of si
 * entries with name, kind and range only. Ranges are r(startLine, startCharacter, endLine,
 * endCharacter), zero-based with an exclusive end, and line numbers count the lines joined by LS.
 * Defines map to Variable, start to Event, elements to Field, attributes to Property, namespace
 * and datatypes declarations to Namespace, and includes to Module.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.XMLAssert.r;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.LS;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.ds;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.si;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.testDocumentSymbolsFor;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.testSymbolInformationsFor;

import org.eclipse.lsp4j.SymbolKind;
import org.junit.jupiter.api.Test;

/**
 * Tests for RNC document symbols (Document Outline).
 */
public class RNCDocumentSymbolsTest {

	@Test
	public void testDocumentSymbolsDefines() {
		String rnc = "start = root" + LS + //
				"root = element root {" + LS + //
				"  text" + LS + //
				"}" + LS + //
				"name = element name { text }";
		// A define's full range runs from its name to the end of its pattern, while its selection
		// range covers only the name. "start = root" is 12 characters, giving r(0, 0, 0, 12) and
		// r(0, 0, 0, 5). The child element starts after "root = " at column 7, and its name
		// follows "element ", so it spans columns 15 to 19.
		testDocumentSymbolsFor(rnc, //
				ds("start", SymbolKind.Event, r(0, 0, 0, 12), r(0, 0, 0, 5)), //
				ds("root", SymbolKind.Variable, r(1, 0, 3, 1), r(1, 0, 1, 4), //
						ds("element root", SymbolKind.Field, r(1, 7, 3, 1), r(1, 15, 1, 19))),
				ds("name", SymbolKind.Variable, r(4, 0, 4, 28), r(4, 0, 4, 4), //
						ds("element name", SymbolKind.Field, r(4, 7, 4, 28), r(4, 15, 4, 19))));
	}

	@Test
	public void testDocumentSymbolsNamespace() {
		String rnc = "namespace a = \"http://example.com\"";
		// The selection covers only the prefix. "namespace " is 10 characters, so "a" spans
		// columns 10 to 11, while the whole declaration with its quoted URI ends at column 34.
		testDocumentSymbolsFor(rnc, //
				ds("namespace a", SymbolKind.Namespace, r(0, 0, 0, 34), r(0, 10, 0, 11)));
	}

	@Test
	public void testDocumentSymbolsDefaultNamespace() {
		String rnc = "default namespace = \"http://example.com\"";
		// With no prefix to select, the selection covers the keywords "default namespace", columns
		// 0 to 17.
		testDocumentSymbolsFor(rnc, //
				ds("default namespace", SymbolKind.Namespace, r(0, 0, 0, 40), r(0, 0, 0, 17)));
	}

	@Test
	public void testDocumentSymbolsDatatypes() {
		String rnc = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"";
		testDocumentSymbolsFor(rnc, //
				ds("datatypes xsd", SymbolKind.Namespace, r(0, 0, 0, 60), r(0, 10, 0, 13)));
	}

	@Test
	public void testDocumentSymbolsInclude() {
		String rnc = "include \"base.rnc\"";
		// The symbol is named by the URI without quotes, yet its selection, columns 8 to 18,
		// includes both quote characters.
		testDocumentSymbolsFor(rnc, //
				ds("base.rnc", SymbolKind.Module, r(0, 0, 0, 18), r(0, 8, 0, 18)));
	}

	@Test
	public void testDocumentSymbolsElement() {
		testDocumentSymbolsFor("element name { text }", //
				ds("element name", SymbolKind.Field, r(0, 0, 0, 21), r(0, 8, 0, 12)));
	}

	@Test
	public void testDocumentSymbolsAttribute() {
		testDocumentSymbolsFor("attribute id { text }", //
				ds("attribute id", SymbolKind.Property, r(0, 0, 0, 21), r(0, 10, 0, 12)));
	}

	@Test
	public void testDocumentSymbolsEmpty() {
		testDocumentSymbolsFor("");
	}

	@Test
	public void testDocumentSymbolsFullSchema() {
		String rnc = "default namespace = \"http://example.com\"" + LS + //
				"datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS + //
				"start = root" + LS + //
				"root = element root {" + LS + //
				"  text" + LS + //
				"}";
		testDocumentSymbolsFor(rnc, //
				ds("default namespace", SymbolKind.Namespace, r(0, 0, 0, 40), r(0, 0, 0, 17)), //
				ds("datatypes xsd", SymbolKind.Namespace, r(1, 0, 1, 60), r(1, 10, 1, 13)), //
				ds("start", SymbolKind.Event, r(2, 0, 2, 12), r(2, 0, 2, 5)),
				ds("root", SymbolKind.Variable, r(3, 0, 5, 1), r(3, 0, 3, 4), //
						ds("element root", SymbolKind.Field, r(3, 7, 5, 1), r(3, 15, 3, 19))));
	}

	@Test
	public void testDocumentSymbolsMultipleElements() {
		String rnc = "element root {" + LS + //
				"  text" + LS + //
				"}" + LS + //
				"element child { empty }";
		testDocumentSymbolsFor(rnc, //
				ds("element root", SymbolKind.Field, r(0, 0, 2, 1), r(0, 8, 0, 12)),
				ds("element child", SymbolKind.Field, r(3, 0, 3, 23), r(3, 8, 3, 13)));
	}

	@Test
	public void testDocumentSymbolsStartWithInlineElement() {
		// An inline element under start becomes its child, shifted by "start = " to column 8, with
		// its name at 16 to 20.
		testDocumentSymbolsFor("start = element root { text }", //
				ds("start", SymbolKind.Event, r(0, 0, 0, 29), r(0, 0, 0, 5), //
						ds("element root", SymbolKind.Field, r(0, 8, 0, 29), r(0, 16, 0, 20))));
	}

	@Test
	public void testDocumentSymbolsIncludeEmptyUri() {
		String rnc = "include \"\"";
		// With an empty URI the name falls back to "include", while the selection still covers the
		// two quotes at columns 8 to 10.
		testDocumentSymbolsFor(rnc, //
				ds("include", SymbolKind.Module, r(0, 0, 0, 10), r(0, 8, 0, 10)));
	}

	@Test
	public void testDocumentSymbolsIncludeWithBody() {
		String rnc = "include \"base.rnc\" {" + LS + //
				"  start = foo" + LS + //
				"}";
		// The body's start definition yields no child symbol; only the include's range grows to
		// the closing brace.
		testDocumentSymbolsFor(rnc, //
				ds("base.rnc", SymbolKind.Module, r(0, 0, 2, 1), r(0, 8, 0, 18)));
	}

	@Test
	public void testDocumentSymbolsNestedElements() {
		String rnc = "root = element root {" + LS + //
				"  element name { text }" + LS + //
				"}";
		testDocumentSymbolsFor(rnc, //
				ds("root", SymbolKind.Variable, r(0, 0, 2, 1), r(0, 0, 0, 4), //
						ds("element root", SymbolKind.Field, r(0, 7, 2, 1), r(0, 15, 0, 19), //
								ds("element name", SymbolKind.Field, r(1, 2, 1, 23), r(1, 10, 1, 14)))));
	}

	@Test
	public void testDocumentSymbolsNestedElementAndAttribute() {
		String rnc = "root = element root {" + LS + //
				"  attribute id { text }," + LS + //
				"  element child { text }" + LS + //
				"}";
		// Siblings keep source order, and the attribute's range stops at column 23, before the
		// trailing comma.
		testDocumentSymbolsFor(rnc, //
				ds("root", SymbolKind.Variable, r(0, 0, 3, 1), r(0, 0, 0, 4), //
						ds("element root", SymbolKind.Field, r(0, 7, 3, 1), r(0, 15, 0, 19),
								ds("attribute id", SymbolKind.Property, r(1, 2, 1, 23), r(1, 12, 1, 14)),
								ds("element child", SymbolKind.Field, r(2, 2, 2, 24), r(2, 10, 2, 15)))));
	}

	@Test
	public void testSymbolInformationsDefines() {
		String rnc = "start = root" + LS + //
				"root = element root {" + LS + //
				"  text" + LS + //
				"}" + LS + //
				"name = element name { text }";
		// The flat list holds only the top-level definitions; the elements that are children in
		// the tree case are absent.
		testSymbolInformationsFor(rnc, //
				si("start", SymbolKind.Event, r(0, 0, 0, 12)), //
				si("root", SymbolKind.Variable, r(1, 0, 3, 1)), //
				si("name", SymbolKind.Variable, r(4, 0, 4, 28)));
	}

	@Test
	public void testSymbolInformationsNamespace() {
		testSymbolInformationsFor("namespace a = \"http://example.com\"", //
				si("namespace a", SymbolKind.Namespace, r(0, 0, 0, 34)));
	}

	@Test
	public void testSymbolInformationsElement() {
		testSymbolInformationsFor("element name { text }", //
				si("element name", SymbolKind.Field, r(0, 0, 0, 21)));
	}

	@Test
	public void testSymbolInformationsAttribute() {
		testSymbolInformationsFor("attribute id { text }", //
				si("attribute id", SymbolKind.Property, r(0, 0, 0, 21)));
	}

	@Test
	public void testSymbolInformationsEmpty() {
		testSymbolInformationsFor("");
	}

	@Test
	public void testSymbolInformationsFullSchema() {
		String rnc = "default namespace = \"http://example.com\"" + LS + //
				"datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS + //
				"start = root" + LS + //
				"root = element root {" + LS + //
				"  text" + LS + //
				"}";
		testSymbolInformationsFor(rnc, //
				si("default namespace", SymbolKind.Namespace, r(0, 0, 0, 40)), //
				si("datatypes xsd", SymbolKind.Namespace, r(1, 0, 1, 60)), //
				si("start", SymbolKind.Event, r(2, 0, 2, 12)), //
				si("root", SymbolKind.Variable, r(3, 0, 5, 1)));
	}

	@Test
	public void testSymbolInformationsInclude() {
		testSymbolInformationsFor("include \"base.rnc\"", //
				si("base.rnc", SymbolKind.Module, r(0, 0, 0, 18)));
	}
}
