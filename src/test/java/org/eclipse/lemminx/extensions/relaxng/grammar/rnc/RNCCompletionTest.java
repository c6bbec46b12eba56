/*
 * Exercises completion and completion-item resolve for RELAX NG compact documents through the
 * RNCAssert helpers. Each test builds a document string with a single "|" at the cursor. It passes
 * an optional snippet flag (the boolean after the text), an optional expected total item count and
 * an optional file URI for include lookup, then lists items made with c and te that must appear
 * with those exact edit ranges and inserted texts. Tests that prove an item is absent, or that
 * check a command, kind or detail, keep the returned CompletionList and search its items with
 * streams. The class has no fields, so each test parses only its own text.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.XMLAssert.c;
import static org.eclipse.lemminx.XMLAssert.te;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.LS;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.testFileUri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionList;
import org.junit.jupiter.api.Test;

/**
 * Counts in these tests follow one pattern: a position where a pattern may begin yields 12 items
 * when the document has no defines, and each define other than start adds one. A position right
 * after "start =" yields the three items element, external and grammar, plus one per define. Plain
 * top-level positions yield 11 items.
 */
public class RNCCompletionTest {

	@Test
	public void testCompletionTopLevel() throws BadLocationException {
		String value = "|";
		// Plain mode expects 11 items, but only seven are listed, so the remaining four are
		// checked only through the total.
		RNCAssert.testCompletionFor(value, //
				11, //
				c("namespace", te(0, 0, 0, 0, "namespace"), "namespace"),
				c("default", te(0, 0, 0, 0, "default"), "default"),
				c("datatypes", te(0, 0, 0, 0, "datatypes"), "datatypes"),
				c("start", te(0, 0, 0, 0, "start"), "start"), c("include", te(0, 0, 0, 0, "include"), "include"),
				c("div", te(0, 0, 0, 0, "div"), "div"),
				c("element", te(0, 0, 0, 0, "element"), "element"));

		// In snippet mode the count rises to 14 because variants such as "default namespace" and
		// "include { }" are added, and keywords become templates with ${n:...} tab stops. With no
		// defines present, the start choice list holds only element, external and grammar.
		RNCAssert.testCompletionFor(value, true, //
				14, //
				c("namespace", te(0, 0, 0, 0, "namespace ${1:prefix} = \"${2:uri}\""), "namespace"),
				c("default namespace", te(0, 0, 0, 0, "default namespace = \"${1:uri}\""), "default namespace"),
				c("datatypes", te(0, 0, 0, 0, "datatypes ${1:prefix} = \"${2:uri}\""), "datatypes"),
				c("start", te(0, 0, 0, 0, "start = ${1|element,external,grammar|}"), "start"),
				c("include", te(0, 0, 0, 0, "include \"$1\"$0"), "include"),
				c("include { }", te(0, 0, 0, 0, "include \"$0\" {" + LS + "  " + LS + "}"), "include"),
				c("div", te(0, 0, 0, 0, "div {" + LS + "  $0" + LS + "}"), "div"),
				c("element", te(0, 0, 0, 0, "element ${1:name} {" + LS + "  $0" + LS + "}"), "element"));
	}

	@Test
	public void testCompletionAfterStartAssign() throws BadLocationException {
		String value = "start = |";
		// Only three items follow "start =". Pattern keywords such as text or attribute are not
		// offered here, unlike after an ordinary define name.
		RNCAssert.testCompletionFor(value, //
				3, //
				c("element", te(0, 8, 0, 8, "element"), "element"),
				c("external", te(0, 8, 0, 8, "external"), "external"),
				c("grammar", te(0, 8, 0, 8, "grammar"), "grammar"));

		// The same three items in snippet form: element and grammar open a brace block with the
		// final cursor $0 inside, while external places tab stop $1 between the quotes for the
		// href.
		RNCAssert.testCompletionFor(value, true, //
				3, //
				c("element", te(0, 8, 0, 8, "element ${1:name} {" + LS + "  $0" + LS + "}"), "element"),
				c("external", te(0, 8, 0, 8, "external \"$1\"$0"), "external"),
				c("grammar", te(0, 8, 0, 8, "grammar {" + LS + "  $0" + LS + "}"), "grammar"));
	}

	@Test
	public void testCompletionAfterDefineAssign() throws BadLocationException {
		// "foo = " is six characters, so edits land at 0,6. The count of 13 is the 12 pattern
		// items plus foo itself, because the define being written is also proposed as a reference.
		String value = "foo = |";
		RNCAssert.testCompletionFor(value, //
				13, //
				c("element", te(0, 6, 0, 6, "element"), "element"),
				c("attribute", te(0, 6, 0, 6, "attribute"), "attribute"),
				c("text", te(0, 6, 0, 6, "text"), "text"),
				c("empty", te(0, 6, 0, 6, "empty"), "empty"), c("foo", te(0, 6, 0, 6, "foo"), "foo"));

		// The attribute snippet's second tab stop is a choice list of content patterns, so the
		// body can be picked without typing.
		RNCAssert.testCompletionFor(value, true, //
				13, //
				c("element", te(0, 6, 0, 6, "element ${1:name} {" + LS + "  $0" + LS + "}"), "element"),
				c("attribute", te(0, 6, 0, 6, "attribute ${1:name} { ${2|text,string,token,empty,notAllowed|} }"),
						"attribute"));
	}

	@Test
	public void testCompletionAfterChoiceAssign() throws BadLocationException {
		// "content |= " is 11 characters long. The choice-combine operator opens the same pattern
		// position as a plain "=", so it gives the same 13 items, including content itself.
		RNCAssert.testCompletionFor("content |= |", //
				13, //
				c("element", te(0, 11, 0, 11, "element"), "element"),
				c("text", te(0, 11, 0, 11, "text"), "text"),
				c("content", te(0, 11, 0, 11, "content"), "content"));
	}

	@Test
	public void testCompletionAfterInterleaveAssign() throws BadLocationException {
		// The interleave-combine operator "&=" behaves like "|=": 12 pattern items plus the define
		// content.
		RNCAssert.testCompletionFor("content &= |",
				13, //
				c("element", te(0, 11, 0, 11, "element"), "element"),
				c("content", te(0, 11, 0, 11, "content"), "content"));
	}

	@Test
	public void testCompletionInPattern() throws BadLocationException {
		// The cursor sits after two spaces of indentation on the second line inside an element
		// block, hence 1,2. No defines exist, so the count is the base 12.
		String value = "element root {" + LS + "  |" + LS + "}";
		RNCAssert.testCompletionFor(value,
				12, //
				c("element", te(1, 2, 1, 2, "element"), "element"),
				c("attribute", te(1, 2, 1, 2, "attribute"), "attribute"),
				c("text", te(1, 2, 1, 2, "text"), "text"));
	}

	@Test
	public void testCompletionAfterComma() throws BadLocationException {
		String value = "element root {" + LS + "  attribute id { text }," + LS + "  |" + LS + "}";
		RNCAssert.testCompletionFor(value,
				12, //
				c("element", te(2, 2, 2, 2, "element"), "element"), c("text", te(2, 2, 2, 2, "text"), "text"));
	}

	@Test
	public void testCompletionAfterPipe() throws BadLocationException {
		// "start = a | " is 12 characters long. The name a is referenced but never defined, so
		// nothing is added to the 12; testCompletionAfterPipeWithDefines shows the count once a
		// exists.
		RNCAssert.testCompletionFor("start = a | |",
				12, //
				c("element", te(0, 12, 0, 12, "element"), "element"), c("text", te(0, 12, 0, 12, "text"), "text"));
	}

	@Test
	public void testCompletionIncludesDefineRefs() throws BadLocationException {
		String value = "root = element root { content }" + LS + //
				"content = text" + LS + //
				"start = |";
		// 5 = element, external and grammar plus root and content; the existing start define adds
		// no item.
		RNCAssert.testCompletionFor(value, 5, //
				c("root", te(2, 8, 2, 8, "root"), "root"), //
				c("content", te(2, 8, 2, 8, "content"), "content"));
	}

	@Test
	public void testCompletionDefineRefsHaveReferenceKind() throws BadLocationException {
		String value = "myDefine = text" + LS + //
				"start = |";
		// The count of 4 is the three start keywords plus myDefine. The list is kept so that the
		// item's kind and detail can be read.
		CompletionList completionList = RNCAssert.testCompletionFor(value, 4, //
				c("myDefine", te(1, 8, 1, 8, "myDefine"), "myDefine"));
		// Verify the kind is Reference
		CompletionItem item = completionList.getItems().stream() //
				.filter(i -> "myDefine".equals(i.getLabel())) //
				.findFirst().orElseThrow();
		// Define references carry the Reference kind and the detail "define", which sets them
		// apart from keyword items offered at the same position.
		assertEquals(CompletionItemKind.Reference, item.getKind());
		assertEquals("define", item.getDetail());
	}

	@Test
	public void testCompletionDefineRefsInPattern() throws BadLocationException {
		// The second line defines inline after the line that holds the cursor.
		String value = "start = element root { | }" + LS + //
				"inline = element span { text }";
		// Cursor is after '{ ' at position 23 (0-indexed)
		RNCAssert.testCompletionFor(value, 13, //
				c("inline", te(0, 23, 0, 23, "inline"), "inline"));
	}

	@Test
	public void testCompletionDefineRefsAfterCursor() throws BadLocationException {
		String value = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS + //
				LS + //
				"start = |" + LS + //
				LS + //
				"fooContent = element foo {" + LS + //
				"  barContent," + LS + //
				"  attribute attr { xsd:integer }" + LS + //
				"}" + LS + //
				"barContent = element bar { empty }";
		// Defines declared after the cursor are proposed too
		RNCAssert.testCompletionFor(value, 5, //
				c("fooContent", te(2, 8, 2, 8, "fooContent"), "fooContent"),
				c("barContent", te(2, 8, 2, 8, "barContent"), "barContent"));
	}

	@Test
	public void testCompletionAfterPipeWithDefines() throws BadLocationException {
		// Same line as testCompletionAfterPipe, but a and b are now defined on the following
		// lines.
		String value = "start = a | |" + LS + //
				"a = text" + LS + //
				"b = element b { empty }";
		// 14 = the 12 from testCompletionAfterPipe plus a and b: the dangling reference a becomes
		// a proposal once its define exists.
		RNCAssert.testCompletionFor(value, 14, //
				c("a", te(0, 12, 0, 12, "a"), "a"), //
				c("b", te(0, 12, 0, 12, "b"), "b"));
	}

	@Test
	public void testCompletionAfterNamespaceAssign() throws BadLocationException {
		// "namespace foo = " is 16 characters long. Four namespace URIs are offered, and their
		// quotes are part of both the label and the inserted text, so the user does not type them.
		RNCAssert.testCompletionFor("namespace foo = |",
				4, //
				c("\"http://www.w3.org/XML/1998/namespace\"",
						te(0, 16, 0, 16, "\"http://www.w3.org/XML/1998/namespace\""),
						"\"http://www.w3.org/XML/1998/namespace\""),
				c("\"http://www.w3.org/1999/xhtml\"", te(0, 16, 0, 16, "\"http://www.w3.org/1999/xhtml\""),
						"\"http://www.w3.org/1999/xhtml\""),
				c("\"http://relaxng.org/ns/compatibility/annotations/1.0\"",
						te(0, 16, 0, 16, "\"http://relaxng.org/ns/compatibility/annotations/1.0\""),
						"\"http://relaxng.org/ns/compatibility/annotations/1.0\""),
				c("\"http://relaxng.org/ns/structure/1.0\"", te(0, 16, 0, 16, "\"http://relaxng.org/ns/structure/1.0\""),
						"\"http://relaxng.org/ns/structure/1.0\""));
	}

	@Test
	public void testCompletionAfterDatatypesAssign() throws BadLocationException {
		// After a datatypes prefix only two URIs are offered: the XML Schema datatypes library and
		// the compatibility datatypes library.
		RNCAssert.testCompletionFor("datatypes xsd = |",
				2, //
				c("\"http://www.w3.org/2001/XMLSchema-datatypes\"",
						te(0, 16, 0, 16, "\"http://www.w3.org/2001/XMLSchema-datatypes\""),
						"\"http://www.w3.org/2001/XMLSchema-datatypes\""),
				c("\"http://relaxng.org/ns/compatibility/datatypes/1.0\"",
						te(0, 16, 0, 16, "\"http://relaxng.org/ns/compatibility/datatypes/1.0\""),
						"\"http://relaxng.org/ns/compatibility/datatypes/1.0\""));
	}

	@Test
	public void testCompletionAfterDatatypesDecl() throws BadLocationException {
		// The datatypes declaration adds no reference item, so after "start =" the count of 4 is
		// the three keywords plus fooContent.
		String value = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS + //
				LS + //
				"start = |" + LS + //
				LS + //
				"fooContent = element foo { text }";
		RNCAssert.testCompletionFor(value, 4, //
				c("fooContent", te(2, 8, 2, 8, "fooContent"), "fooContent"));
	}

	@Test
	public void testCompletionStartWithoutDefines() throws BadLocationException {
		// No defines and no include
		String value = "|";
		// Without a count argument only the presence of the listed items is checked; plain mode
		// gives the bare keyword start.
		RNCAssert.testCompletionFor(value, //
				c("start", te(0, 0, 0, 0, "start"), "start"));

		// In snippet mode with no defines, the start choice list holds only element, external and
		// grammar.
		RNCAssert.testCompletionFor(value, true, //
				c("start", te(0, 0, 0, 0, "start = ${1|element,external,grammar|}"), "start"));

		// The added true turns on trigger-suggest support, as the trigger-suggest tests further
		// down show. The start snippet then ends at $0 with no choice list, leaving the follow-up
		// completion to offer the targets.
		RNCAssert.testCompletionFor(value, true, true, null, //
				c("start", te(0, 0, 0, 0, "start = $0"), "start"));
	}

	@Test
	public void testCompletionStartWithDefineChoice() throws BadLocationException {
		// Defines exist, start not yet defined, no include: "start", "|=", "&="
		String value = "|" + LS + //
				"fooContent = element foo { text }" + LS + //
				"barContent = element bar { empty }";
		// Even though start is not yet defined, the existing defines are offered with combine
		// operators, such as "fooContent |=" and "barContent &=", and the plain count is 13. In
		// the snippet call that follows, the count rises to 16 and the define names are inserted
		// into the start choice list between element and external.
		RNCAssert.testCompletionFor(value, 13, //
				c("start", te(0, 0, 0, 0, "start"), "start"), //
				c("fooContent |=", te(0, 0, 0, 0, "fooContent |="), "fooContent |="), //
				c("barContent &=", te(0, 0, 0, 0, "barContent &="), "barContent &="));

		// Snippet for start with filtered defines
		RNCAssert.testCompletionFor(value, true, 16, //
				c("start", te(0, 0, 0, 0, "start = ${1|element,fooContent,barContent,external,grammar|}"), "start"));
	}

	@Test
	public void testCompletionStartAlreadyDefined() throws BadLocationException {
		// "start" already defined: "start |=" is proposed
		String value = "start = foo" + LS + //
				"|" + LS + //
				"foo = element foo { text }" + LS + //
				"bar = element bar { empty }";
		// Because start is already defined above the cursor, "start |=" is proposed for extending
		// it. In snippet mode its choice list includes the defines foo and bar.
		RNCAssert.testCompletionFor(value, 13, //
				c("start |=", te(1, 0, 1, 0, "start |="), "start |="));

		// Snippet for start |= with filtered defines
		RNCAssert.testCompletionFor(value, true, 16, //
				c("start |=", te(1, 0, 1, 0, "start |= ${1|element,foo,bar,external,grammar|}"), "start |="));
	}

	/**
	 * An empty document in snippet mode offers four "New RelaxNG Compact" templates. The define
	 * variants reuse the same tab stop (${1:root} or ${2:root}) three times, so typing the name
	 * once fills the start reference, the define name and the element name. The namespace variants
	 * put the URI at ${1}, so the root name shifts to ${2}.
	 */
	@Test
	public void testCompletionNewFileSnippets() throws BadLocationException {
		// Empty document with includeSnippets: New file snippets
		RNCAssert.testCompletionFor("|", true, //
				c("New RelaxNG Compact",
						te(0, 0, 0, 0,
								"start = element ${1:root} {" + LS + "  ${0}" + LS + "}"),
						"start"), //
				c("New RelaxNG Compact with define",
						te(0, 0, 0, 0,
								"start = ${1:root}" + LS + LS + //
								"${1:root} = element ${1:root} {" + LS + "  ${0}" + LS + "}"),
						"start"), //
				c("New RelaxNG Compact with namespace",
						te(0, 0, 0, 0,
								"default namespace = \"${1:http://example.com}\"" + LS + //
								"datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS + LS + //
								"start = element ${2:root} {" + LS + "  ${0}" + LS + "}"),
						"default"),
				c("New RelaxNG Compact with namespace and define",
						te(0, 0, 0, 0,
								"default namespace = \"${1:http://example.com}\"" + LS + //
								"datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS + LS + //
								"start = ${2:root}" + LS + LS + //
								"${2:root} = element ${2:root} {" + LS + "  ${0}" + LS + "}"),
						"default"));

		// Non-empty document: no "New file" snippets
		String value = "start = element root { text }" + LS + "|";
		// A single line of content before the cursor is enough: the full snippet-mode list must
		// hold no label beginning with "New RelaxNG".
		CompletionList list = RNCAssert.testCompletionFor(value, true);
		assertTrue(list.getItems().stream().noneMatch(i -> i.getLabel().startsWith("New RelaxNG")),
				"New file snippets should not be proposed in non-empty documents");
	}

	/**
	 * A prefixed namespace declaration does not count as a default one, so "default" is still
	 * proposed on the next line.
	 */
	@Test
	public void testCompletionDefaultNamespace() throws BadLocationException {
		// Namespace declared but no default namespace: "default"
		String value = "namespace foo = \"http://example.com\"" + LS + //
				"|";
		RNCAssert.testCompletionFor(value, //
				c("default", te(1, 0, 1, 0, "default"), "default"));

		// Default namespace snippet
		RNCAssert.testCompletionFor(value, true, //
				c("default namespace", te(1, 0, 1, 0, "default namespace = \"${1:uri}\""), "default namespace"));

		// Default namespace already declared: no "default"
		String valueDeclared = "default namespace = \"http://example.com\"" + LS + //
				"|";
		// Once a default namespace is declared, the "default namespace" label must be missing from
		// the whole snippet-mode list.
		CompletionList listDeclared = RNCAssert.testCompletionFor(valueDeclared, true);
		assertTrue(listDeclared.getItems().stream().noneMatch(i -> "default namespace".equals(i.getLabel())),
				"default namespace should not be proposed when already declared");
	}

	/**
	 * Each define except start gets both combine operators, "|=" and "&=", at a new top-level
	 * line.
	 */
	@Test
	public void testCompletionDefineExtend() throws BadLocationException {
		// Multiple defines: both |= and &=
		String value = "start = root" + LS + //
				"root = element root { content }" + LS + //
				"content = text" + LS + //
				"|";
		RNCAssert.testCompletionFor(value, //
				c("content |=", te(3, 0, 3, 0, "content |="), "content |="), //
				c("content &=", te(3, 0, 3, 0, "content &="), "content &="), //
				c("root |=", te(3, 0, 3, 0, "root |="), "root |="), //
				c("root &=", te(3, 0, 3, 0, "root &="), "root &="));

		// Snippet for |= and &= with ${1:pattern}
		RNCAssert.testCompletionFor(value, true, //
				c("content |=", te(3, 0, 3, 0, "content |= ${1:pattern}"), "content |="), //
				c("content &=", te(3, 0, 3, 0, "content &= ${1:pattern}"), "content &="));
	}

	/**
	 * Unlike "default", which disappears after a default namespace is declared, namespace stays on
	 * offer after a prefixed namespace declaration.
	 */
	@Test
	public void testCompletionNamespaceAlwaysProposed() throws BadLocationException {
		String value = "namespace foo = \"http://example.com\"" + LS + //
				"|";
		RNCAssert.testCompletionFor(value, //
				c("namespace", te(1, 0, 1, 0, "namespace"), "namespace"));
	}

	/**
	 * datatypes also remains on offer after one datatypes declaration.
	 */
	@Test
	public void testCompletionDatatypesAlwaysProposed() throws BadLocationException {
		String value = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS + //
				"|";
		RNCAssert.testCompletionFor(value, //
				c("datatypes", te(1, 0, 1, 0, "datatypes"), "datatypes"));
	}

	/**
	 * include remains on offer after an existing include line.
	 */
	@Test
	public void testCompletionIncludeAlwaysProposed() throws BadLocationException {
		String value = "include \"other.rnc\"" + LS + //
				"|";
		RNCAssert.testCompletionFor(value, //
				c("include", te(1, 0, 1, 0, "include"), "include"));
	}

	@Test
	public void testCompletionAttributeNotAtTopLevel() throws BadLocationException {
		// attribute is not valid at top-level
		String value = "|";
		// In the plain list for an empty document, no item may be labelled attribute, since
		// attributes only belong inside patterns.
		CompletionList list = RNCAssert.testCompletionFor(value);
		assertTrue(list.getItems().stream().noneMatch(i -> "attribute".equals(i.getLabel())),
				"attribute should not be proposed at top level");
	}

	/**
	 * The same keyword that is refused at top level is accepted once the cursor follows "=" in a
	 * define.
	 */
	@Test
	public void testCompletionAttributeAfterDefineAssign() throws BadLocationException {
		// attribute is valid after = in a define
		RNCAssert.testCompletionFor("foo = |", //
				c("attribute", te(0, 6, 0, 6, "attribute"), "attribute"));
	}

	@Test
	public void testCompletionAttributeInPattern() throws BadLocationException {
		// attribute is valid inside pattern context
		String value = "start = element root {" + LS + "  |" + LS + "}";
		// Inside an element block the cursor is at 1,2 after indentation, where attribute is
		// allowed.
		RNCAssert.testCompletionFor(value, //
				c("attribute", te(1, 2, 1, 2, "attribute"), "attribute"));
	}

	/**
	 * The partial word does not change the context: the cursor still counts as following "=", so
	 * the define fooContent is proposed, and it replaces the typed prefix.
	 */
	@Test
	public void testCompletionWhileTypingAfterAssign() throws BadLocationException {
		// When user is typing after '=', fullRange should cover the partial word
		String value = "start = f|" + LS + //
				"fooContent = element foo { empty }";
		// Text replacement range covers 'f' (character 8 to 9)
		RNCAssert.testCompletionFor(value, //
				c("fooContent", te(0, 8, 0, 9, "fooContent"), "fooContent"));
	}

	@Test
	public void testCompletionWhileTypingInPattern() throws BadLocationException {
		// When user is typing in pattern context, fullRange should cover the partial word
		String value = "start = element root {" + LS + //
				"  f|" + LS + //
				"}" + LS + //
				"foo = text";
		// Text replacement range covers 'f' (character 2 to 3)
		RNCAssert.testCompletionFor(value, //
				c("foo", te(1, 2, 1, 3, "foo"), "foo"));
	}

	/**
	 * A bare element pattern on the first line does not switch the next top-level position to
	 * define form; compare testCompletionElementDefineFormAfterDefine.
	 */
	@Test
	public void testCompletionElementInlineInPatternForm() throws BadLocationException {
		// When in pattern form (not define form), element snippet is inline
		String value = "element root { text }" + LS + //
				"|";
		// This tests that inline form is used after existing content
		RNCAssert.testCompletionFor(value, true, //
				c("element", te(1, 0, 1, 0, "element ${1:name} {" + LS + "  $0" + LS + "}"), "element"));
	}

	/**
	 * Once the document has defines, the top-level element snippet becomes a new define.
	 */
	@Test
	public void testCompletionElementDefineFormAfterDefine() throws BadLocationException {
		// At top-level after defines, element uses define form
		String value = "start = root" + LS + //
				"root = element root { text }" + LS + //
				"|";
		// The shared ${1:name} tab stop writes both the define name and the element name in one
		// go.
		RNCAssert.testCompletionFor(value, true, //
				c("element",
						te(2, 0, 2, 0, "${1:name} = element ${1:name} {" + LS + "  $0" + LS + "}"),
						"element"));
	}

	/**
	 * "child = " is eight characters long, so the inline element snippet is inserted at 1,8.
	 */
	@Test
	public void testCompletionElementInlineAfterAssign() throws BadLocationException {
		// After = in a define, element uses inline form
		String value = "root = element root { text }" + LS + //
				"child = |";
		RNCAssert.testCompletionFor(value, true, //
				c("element", te(1, 8, 1, 8, "element ${1:name} {" + LS + "  $0" + LS + "}"), "element"));
	}

	@Test
	public void testCompletionElementInlineInPattern() throws BadLocationException {
		// element inside pattern context uses inline form
		String value = "start = element root {" + LS + //
				"  |" + LS + //
				"}";
		// Inside a pattern block the element snippet is always inline here, regardless of the
		// defines before it.
		RNCAssert.testCompletionFor(value, true, //
				c("element", te(1, 2, 1, 2, "element ${1:name} {" + LS + "  $0" + LS + "}"), "element"));
	}

	/**
	 * With nothing else in the file, the element snippet stays inline.
	 */
	@Test
	public void testCompletionElementInlineEmptyFile() throws BadLocationException {
		// Empty file with snippets: element should be inline
		RNCAssert.testCompletionFor("|", true, //
				c("element", te(0, 0, 0, 0, "element ${1:name} {" + LS + "  $0" + LS + "}"), "element"));
	}

	/**
	 * The typed prefix "ele" spans characters 0..3, and the whole inline snippet replaces it.
	 */
	@Test
	public void testCompletionElementInlineWhileTypingInEmptyFile() throws BadLocationException {
		// While typing in empty file
		RNCAssert.testCompletionFor("ele|", true, //
				c("element", te(0, 0, 0, 3, "element ${1:name} {" + LS + "  $0" + LS + "}"), "element"));
	}

	/**
	 * A default namespace declaration alone is enough to switch the next line to the define form
	 * of element, unlike a bare element pattern in testCompletionElementInlineInPatternForm.
	 */
	@Test
	public void testCompletionElementDefineFormWithNamespace() throws BadLocationException {
		// At top-level after namespace declaration, element uses define form
		String value = "default namespace = \"http://example.com\"" + LS + //
				"|";
		RNCAssert.testCompletionFor(value, true, //
				c("element", te(1, 0, 1, 0, "${1:name} = element ${1:name} {" + LS + "  $0" + LS + "}"), "element"));
	}

	/**
	 * After "start =" the grammar keyword expands into an empty brace block with the final cursor
	 * inside.
	 */
	@Test
	public void testCompletionGrammarSnippet() throws BadLocationException {
		// After = in a define, grammar snippet is proposed
		String value = "start = |";
		RNCAssert.testCompletionFor(value, true, //
				c("grammar", te(0, 8, 0, 8, "grammar {" + LS + "  $0" + LS + "}"), "grammar"));
	}

	/**
	 * After an ordinary define the external snippet puts $1 between the quotes for the href.
	 */
	@Test
	public void testCompletionExternalSnippet() throws BadLocationException {
		// After = in a define, external snippet is proposed
		String value = "foo = |";
		RNCAssert.testCompletionFor(value, true, //
				c("external", te(0, 6, 0, 6, "external \"$1\"$0"), "external"));
	}

	/**
	 * Passing false keeps plain keyword mode, so external inserts only its name.
	 */
	@Test
	public void testCompletionExternalKeywordOnly() throws BadLocationException {
		// Without snippets, external is still proposed as simple keyword
		String value = "foo = |";
		RNCAssert.testCompletionFor(value, false, //
				c("external", te(0, 6, 0, 6, "external"), "external"));
	}

	/**
	 * Giving the document the URI of include-valid.rnc lets the relative href "include-base.rnc"
	 * be found. The expected texts show that this included file defines start and paragraph, and
	 * each one is offered as its full source text for overriding.
	 */
	@Test
	public void testCompletionIncludeBodyOverrides() throws BadLocationException {
		// Include with { } allows proposing override patterns
		String fileUri = testFileUri("include-valid.rnc");
		String value = "include \"include-base.rnc\" {" + LS + //
				"  |" + LS + //
				"}";
		// Should propose patterns from the included file
		RNCAssert.testCompletionFor(value, fileUri, true, null, //
				c("start", te(1, 2, 1, 2, "start = element doc { paragraph+ }"), "start"), //
				c("paragraph", te(1, 2, 1, 2, "paragraph = element p { text }"), "paragraph"));
	}

	@Test
	public void testCompletionIncludeBodyAlreadyOverridden() throws BadLocationException {
		// Include body with already overridden define: not proposed
		String fileUri = testFileUri("include-valid.rnc");
		// The body of the include already overrides paragraph, and the cursor is on the following
		// line, at 2,2.
		String value = "include \"include-base.rnc\" {" + LS + //
				"  paragraph = element p { text }" + LS + //
				"  |" + LS + //
				"}";
		// paragraph already overridden, should not be proposed
		CompletionList list = RNCAssert.testCompletionFor(value, fileUri, true, null);
		// The check matches on both the label and the detail "Override from included file", so a
		// paragraph item with a different detail would not make it fail.
		assertTrue(list.getItems().stream().noneMatch(i -> "paragraph".equals(i.getLabel())
				&& "Override from included file".equals(i.getDetail())),
				"paragraph should not be proposed since it's already overridden");
		// But start should still be proposed
		RNCAssert.testCompletionFor(value, fileUri, true, null, //
				c("start", te(2, 2, 2, 2, "start = element doc { paragraph+ }"), "start"));
	}

	// --- completionItem/resolve tests ---

	@Test
	public void testResolveDefineRef() throws BadLocationException {
		// The define root is written after the line holding the cursor.
		String value = "start = |" + LS + //
				"root = element root { text }";
		// assertResolveCompl takes the document, the label of the item to resolve and the expected
		// text. For a define reference, that text is the define's source line.
		RNCAssert.assertResolveCompl(value, "root", "root = element root { text }");
	}

	@Test
	public void testResolveKeyword() throws BadLocationException {
		// Resolving a keyword item yields a short description of the keyword instead of source
		// text.
		RNCAssert.assertResolveCompl("start = |", "element", "Defines an element pattern");
	}

	@Test
	public void testResolveIncludeOverride() throws BadLocationException {
		String fileUri = testFileUri("include-valid.rnc");
		String value = "include \"include-base.rnc\" {" + LS + //
				"  |" + LS + //
				"}";
		// For override items from an included file, the resolved text is the same define source
		// that the completion inserts.
		RNCAssert.assertResolveCompl(value, fileUri, "start", "start = element doc { paragraph+ }");
		RNCAssert.assertResolveCompl(value, fileUri, "paragraph", "paragraph = element p { text }");
	}

	// --- Containment tests ---

	@Test
	public void testCompletionInsideGrammarBlock() throws BadLocationException {
		// A grammar block accepts the same content as the document root, so start, include, div
		// and element are offered inside it at 1,2.
		String value = "grammar {" + LS + //
				"  |" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, //
				c("start", te(1, 2, 1, 2, "start"), "start"), //
				c("include", te(1, 2, 1, 2, "include"), "include"), //
				c("div", te(1, 2, 1, 2, "div"), "div"), //
				c("element", te(1, 2, 1, 2, "element"), "element"));
	}

	@Test
	public void testCompletionInsideDivBlock() throws BadLocationException {
		// A div block is treated like the grammar root as well.
		String value = "div {" + LS + //
				"  |" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, //
				c("start", te(1, 2, 1, 2, "start"), "start"), //
				c("include", te(1, 2, 1, 2, "include"), "include"), //
				c("div", te(1, 2, 1, 2, "div"), "div"), //
				c("element", te(1, 2, 1, 2, "element"), "element"));
	}

	@Test
	public void testCompletionInsideDivBlockWithExistingDefines() throws BadLocationException {
		String value = "start = root" + LS + //
				"root = element root { text }" + LS + //
				"div {" + LS + //
				"  |" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, //
				c("element", te(3, 2, 3, 2, "element"), "element"), //
				c("include", te(3, 2, 3, 2, "include"), "include"));
	}

	@Test
	public void testCompletionInsideListBlock() throws BadLocationException {
		// "  list { " is nine characters long, so the edit lands at 1,9. Inside list the datatype
		// token is offered along with the pattern keywords.
		String value = "start = element foo {" + LS + //
				"  list { | }" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, //
				c("element", te(1, 9, 1, 9, "element"), "element"), //
				c("attribute", te(1, 9, 1, 9, "attribute"), "attribute"), //
				c("text", te(1, 9, 1, 9, "text"), "text"), //
				c("token", te(1, 9, 1, 9, "token"), "token"));
	}

	@Test
	public void testCompletionInsideMixedBlock() throws BadLocationException {
		// "  mixed { " is ten characters long, hence 1,10.
		String value = "start = element foo {" + LS + //
				"  mixed { | }" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, //
				c("element", te(1, 10, 1, 10, "element"), "element"), //
				c("attribute", te(1, 10, 1, 10, "attribute"), "attribute"), //
				c("text", te(1, 10, 1, 10, "text"), "text"));
	}

	// --- list/mixed snippet tests ---

	@Test
	public void testCompletionListSnippet() throws BadLocationException {
		// In snippet mode inside an element block, list expands into a brace block with $0 on an
		// indented line.
		String value = "start = element foo {" + LS + //
				"  |" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, true, //
				c("list", te(1, 2, 1, 2, "list {" + LS + "  $0" + LS + "}"), "list"));
	}

	@Test
	public void testCompletionMixedSnippet() throws BadLocationException {
		// mixed uses the same brace-block snippet shape as list.
		String value = "start = element foo {" + LS + //
				"  |" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, true, //
				c("mixed", te(1, 2, 1, 2, "mixed {" + LS + "  $0" + LS + "}"), "mixed"));
	}

	@Test
	public void testCompletionListKeywordWithoutSnippets() throws BadLocationException {
		// With snippets off, list inserts only its keyword.
		String value = "start = element foo {" + LS + //
				"  |" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, false, //
				c("list", te(1, 2, 1, 2, "list"), "list"));
	}

	@Test
	public void testCompletionMixedKeywordWithoutSnippets() throws BadLocationException {
		// With snippets off, mixed inserts only its keyword.
		String value = "start = element foo {" + LS + //
				"  |" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, false, //
				c("mixed", te(1, 2, 1, 2, "mixed"), "mixed"));
	}

	// --- Nested block tests ---

	@Test
	public void testCompletionNestedElement() throws BadLocationException {
		// The cursor sits four spaces deep inside a nested element, at 2,4. The count is still 12,
		// so the depth of nesting does not change the set of items.
		String value = "start = element root {" + LS + //
				"  element child {" + LS + //
				"    |" + LS + //
				"  }" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, //
				12, //
				c("element", te(2, 4, 2, 4, "element"), "element"), //
				c("attribute", te(2, 4, 2, 4, "attribute"), "attribute"), //
				c("text", te(2, 4, 2, 4, "text"), "text"), //
				c("empty", te(2, 4, 2, 4, "empty"), "empty"));
	}

	@Test
	public void testCompletionNestedElementWithDefineRefs() throws BadLocationException {
		// inline is defined after the nested blocks close.
		String value = "start = element root {" + LS + //
				"  element child {" + LS + //
				"    |" + LS + //
				"  }" + LS + //
				"}" + LS + //
				"inline = text";
		// 13 = the base 12 plus inline; start adds nothing.
		RNCAssert.testCompletionFor(value, //
				13, //
				c("element", te(2, 4, 2, 4, "element"), "element"), //
				c("inline", te(2, 4, 2, 4, "inline"), "inline"));
	}

	// --- Partial pipe/comma tests ---

	@Test
	public void testCompletionAfterInterleaveOperator() throws BadLocationException {
		// "  element a { text } & " is 23 characters long, so the edit lands at 1,23 after the
		// interleave operator.
		String value = "start = element root {" + LS + //
				"  element a { text } & |" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, //
				12, //
				c("element", te(1, 23, 1, 23, "element"), "element"), //
				c("text", te(1, 23, 1, 23, "text"), "text"));
	}

	@Test
	public void testCompletionAfterInterleaveOperatorWithDefines() throws BadLocationException {
		// The same line as the previous test, followed by the define foo.
		String value = "start = element root {" + LS + //
				"  element a { text } & |" + LS + //
				"}" + LS + //
				"foo = text";
		// 13 = the base 12 plus foo.
		RNCAssert.testCompletionFor(value, //
				13, //
				c("element", te(1, 23, 1, 23, "element"), "element"), //
				c("foo", te(1, 23, 1, 23, "foo"), "foo"));
	}

	@Test
	public void testCompletionAfterChoiceOperatorInPattern() throws BadLocationException {
		// "  text | " is nine characters long; a choice operator inside the block opens a pattern
		// position at 1,9.
		String value = "start = element root {" + LS + //
				"  text | |" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, //
				12, //
				c("element", te(1, 9, 1, 9, "element"), "element"), //
				c("empty", te(1, 9, 1, 9, "empty"), "empty"));
	}

	@Test
	public void testCompletionAfterCommaWithDefineRefs() throws BadLocationException {
		String value = "start = element root {" + LS + //
				"  attribute id { text }," + LS + //
				"  |" + LS + //
				"}" + LS + //
				"content = text";
		// 13 = the base 12 plus content.
		RNCAssert.testCompletionFor(value, //
				13, //
				c("element", te(2, 2, 2, 2, "element"), "element"), //
				c("content", te(2, 2, 2, 2, "content"), "content"));
	}

	// --- start with external/grammar tests ---

	@Test
	public void testCompletionAfterStartChoiceAssign() throws BadLocationException {
		// "start |= " is nine characters long. Extending start offers what "start =" offers, not
		// the 13 items that follow an ordinary define's "|=".
		String value = "start = foo" + LS + //
				"foo = element foo { text }" + LS + //
				"bar = element bar { empty }" + LS + //
				"start |= |";
		// 5 = foo, bar, element, external and grammar.
		RNCAssert.testCompletionFor(value, //
				5, //
				c("foo", te(3, 9, 3, 9, "foo"), "foo"), //
				c("bar", te(3, 9, 3, 9, "bar"), "bar"), //
				c("element", te(3, 9, 3, 9, "element"), "element"), //
				c("external", te(3, 9, 3, 9, "external"), "external"), //
				c("grammar", te(3, 9, 3, 9, "grammar"), "grammar"));
		// The list is fetched again in plain mode to prove that pattern keywords valid elsewhere
		// are missing here.
		CompletionList list = RNCAssert.testCompletionFor(value);
		assertTrue(list.getItems().stream().noneMatch(i -> "attribute".equals(i.getLabel())),
				"attribute should not be proposed after start |=");
		assertTrue(list.getItems().stream().noneMatch(i -> "text".equals(i.getLabel())),
				"text should not be proposed after start |=");
	}

	@Test
	public void testCompletionAfterStartInterleaveAssign() throws BadLocationException {
		// The interleave form of extending start, with the cursor again at 3,9.
		String value = "start = foo" + LS + //
				"foo = element foo { text }" + LS + //
				"bar = element bar { empty }" + LS + //
				"start &= |";
		// 5 = foo, bar, element, external and grammar, the same as after "start |=".
		RNCAssert.testCompletionFor(value, //
				5, //
				c("foo", te(3, 9, 3, 9, "foo"), "foo"), //
				c("bar", te(3, 9, 3, 9, "bar"), "bar"), //
				c("element", te(3, 9, 3, 9, "element"), "element"), //
				c("external", te(3, 9, 3, 9, "external"), "external"), //
				c("grammar", te(3, 9, 3, 9, "grammar"), "grammar"));
		// Plain mode again, to assert that attribute and text are absent.
		CompletionList list = RNCAssert.testCompletionFor(value);
		assertTrue(list.getItems().stream().noneMatch(i -> "attribute".equals(i.getLabel())),
				"attribute should not be proposed after start &=");
		assertTrue(list.getItems().stream().noneMatch(i -> "text".equals(i.getLabel())),
				"text should not be proposed after start &=");
	}

	// --- Comment context tests ---

	@Test
	public void testNoCompletionInComment() throws BadLocationException {
		// A count of 0 with an empty expected array means nothing may be proposed after "#".
		RNCAssert.testCompletionFor("# |", 0, new CompletionItem[] {});
	}

	@Test
	public void testNoCompletionInCommentAfterCode() throws BadLocationException {
		String value = "start = element root { text }" + LS + //
				"# a comment |";
		RNCAssert.testCompletionFor(value, 0, new CompletionItem[] {});
	}

	@Test
	public void testNoCompletionInCommentInsideBlock() throws BadLocationException {
		// A comment line inside a block also suppresses completion, even though the block is a
		// pattern position.
		String value = "start = element root {" + LS + //
				"  # comment |" + LS + //
				"  text" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, 0, new CompletionItem[] {});
	}

	@Test
	public void testNoCompletionInDocumentationComment() throws BadLocationException {
		// A "##" documentation comment suppresses completion just as a plain comment does.
		RNCAssert.testCompletionFor("## |", 0, new CompletionItem[] {});
	}

	@Test
	public void testCompletionAfterComment() throws BadLocationException {
		// The empty expected array means only the count is checked. Eleven items match the empty
		// document in testCompletionTopLevel, so a comment line before the cursor leaves the
		// top-level context unchanged.
		String value = "# comment" + LS + //
				"|";
		// Top-level keywords should be proposed after a comment line
		RNCAssert.testCompletionFor(value, 11, new CompletionItem[] {});
	}

	// --- Trigger suggest tests ---

	@Test
	public void testCompletionStartTriggerSuggest() throws BadLocationException {
		// With trigger-suggest support on, the start snippet stops at $0.
		String value = "|";
		CompletionList list = RNCAssert.testCompletionFor(value, true, true, null, //
				c("start", te(0, 0, 0, 0, "start = $0"), "start"));
		// Verify the start item has a triggerSuggest command
		CompletionItem startItem = list.getItems().stream() //
				.filter(i -> "start".equals(i.getLabel())) //
				.findFirst().orElseThrow();
		// Only the presence of a command is checked, not its identity or arguments.
		assertNotNull(startItem.getCommand(),
				"start should have triggerSuggest command");
	}

	@Test
	public void testCompletionStartAlreadyDefinedTriggerSuggest() throws BadLocationException {
		String value = "start = foo" + LS + //
				"|" + LS + //
				"foo = element foo { text }";
		CompletionList list = RNCAssert.testCompletionFor(value, true, true, null, //
				c("start |=", te(1, 0, 1, 0, "start |= $0"), "start |="));
		// Verify the start |= item has a triggerSuggest command
		CompletionItem startItem = list.getItems().stream() //
				.filter(i -> "start |=".equals(i.getLabel())) //
				.findFirst().orElseThrow();
		assertNotNull(startItem.getCommand(),
				"start |= should have triggerSuggest command");
	}

	@Test
	public void testCompletionIncludeTriggerSuggest() throws BadLocationException {
		String value = "|";
		// No expected items are passed; the list is fetched so that both include variants can be
		// looked up, and orElseThrow fails the test if either label is missing.
		CompletionList list = RNCAssert.testCompletionFor(value, true, true, null);
		// Verify include and include { } items have triggerSuggest commands
		CompletionItem includeItem = list.getItems().stream() //
				.filter(i -> "include".equals(i.getLabel())) //
				.findFirst().orElseThrow();
		assertNotNull(includeItem.getCommand(),
				"include should have triggerSuggest command");
		CompletionItem includeBodyItem = list.getItems().stream() //
				.filter(i -> "include { }".equals(i.getLabel())) //
				.findFirst().orElseThrow();
		assertNotNull(includeBodyItem.getCommand(),
				"include { } should have triggerSuggest command");
	}

	@Test
	public void testCompletionNoTriggerSuggestWithoutSupport() throws BadLocationException {
		// Snippet mode alone, without the trigger-suggest flag.
		String value = "|";
		// Without triggerSuggest, items should have no command
		CompletionList list = RNCAssert.testCompletionFor(value, true);
		CompletionItem startItem = list.getItems().stream() //
				.filter(i -> "start".equals(i.getLabel())) //
				.findFirst().orElseThrow();
		// Without trigger-suggest support, the start item carries no command, even in snippet
		// mode.
		assertNull(startItem.getCommand(),
				"start should not have command without triggerSuggest");
	}

	// --- Include completion tests ---

	@Test
	public void testCompletionIncludeWithBody() throws BadLocationException {
		// In snippet mode the two include variants differ: "include" leaves $1 in the quotes and
		// then $0 after them, while "include { }" puts $0 in the quotes and adds an empty indented
		// body.
		String value = "|";
		RNCAssert.testCompletionFor(value, true, //
				c("include", te(0, 0, 0, 0, "include \"$1\"$0"), "include"), //
				c("include { }",
						te(0, 0, 0, 0, "include \"$0\" {" + LS + "  " + LS + "}"),
						"include"));
	}

	@Test
	public void testCompletionIncludeNoBodyWithoutSnippets() throws BadLocationException {
		String value = "|";
		// Plain mode for an empty document, searched for every label that begins with "include".
		CompletionList list = RNCAssert.testCompletionFor(value);
		// The null check on the label comes before startsWith, so items without a label are
		// skipped instead of throwing.
		long includeCount = list.getItems().stream().filter(i -> i.getLabel() != null &&
				i.getLabel().startsWith("include")).count();
		// Only the bare keyword remains in plain mode; "include { }" is a snippet-only variant.
		assertEquals(1, includeCount, "Only one include item without snippets");
	}

	@Test
	public void testCompletionDefineRefFromIncludedFile() throws BadLocationException {
		// Definitions from included files should be proposed as define refs
		String fileUri = testFileUri("include-valid.rnc");
		// An include without a body, then a start block with the cursor at 3,2.
		String value = "include \"include-base.rnc\"" + LS + //
				LS + //
				"start = element doc {" + LS + //
				"  |" + LS + //
				"}";
		// With snippets off, paragraph from the included file is inserted as a plain name
		// reference instead of as override source text.
		RNCAssert.testCompletionFor(value, fileUri, false, null,
				c("paragraph", te(3, 2, 3, 2, "paragraph"), "paragraph"));
	}

	// --- Datatypes / XSD completion tests ---

	@Test
	public void testCompletionInsideElementBlockWithDatatypes() throws BadLocationException {
		// Once the xsd prefix is declared, prefixed datatype names are offered inside an element
		// block beside the pattern keywords.
		String value = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS + //
				"start = element foo {" + LS + //
				"  |" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, //
				c("element", te(2, 2, 2, 2, "element"), "element"), //
				c("attribute", te(2, 2, 2, 2, "attribute"), "attribute"), //
				c("text", te(2, 2, 2, 2, "text"), "text"), //
				c("xsd:integer", te(2, 2, 2, 2, "xsd:integer"), "xsd:integer"), //
				c("xsd:string", te(2, 2, 2, 2, "xsd:string"), "xsd:string"), //
				c("xsd:boolean", te(2, 2, 2, 2, "xsd:boolean"), "xsd:boolean"));
	}

	@Test
	public void testCompletionXsdDatatypeAfterColon() throws BadLocationException {
		// "  attribute id { " is 17 characters long and "xsd:" fills 17..20, so every datatype
		// item replaces the typed prefix over the range 17..21.
		String value = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS + //
				"start = element root {" + LS + //
				"  attribute id { xsd:| }" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, //
				c("xsd:integer", te(2, 17, 2, 21, "xsd:integer"), "xsd:integer"), //
				c("xsd:string", te(2, 17, 2, 21, "xsd:string"), "xsd:string"), //
				c("xsd:boolean", te(2, 17, 2, 21, "xsd:boolean"), "xsd:boolean"));
	}

	@Test
	public void testCompletionXsdDatatypeWithPartial() throws BadLocationException {
		// With "xsd:in" typed, the replaced range grows to 17..23.
		String value = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS + //
				"start = element root {" + LS + //
				"  attribute id { xsd:in| }" + LS + //
				"}";
		// integer and int match "in"
		RNCAssert.testCompletionFor(value, //
				c("xsd:integer", te(2, 17, 2, 23, "xsd:integer"), "xsd:integer"), //
				c("xsd:int", te(2, 17, 2, 23, "xsd:int"), "xsd:int"));
	}

	@Test
	public void testCompletionNoDatatypeWithoutDecl() throws BadLocationException {
		// No datatypes declaration exists here, so xsd: is treated as an ordinary partial word.
		String value = "start = element root {" + LS + //
				"  attribute id { xsd:| }" + LS + //
				"}";
		// Without datatypes declaration, xsd: prefix is not recognized
		// Should fall through to regular pattern completion
		RNCAssert.testCompletionFor(value, true, 8, //
				c("text", te(1, 17, 1, 21, "text"), "text"));
	}

	/**
	 * The xsd datatypes snippet fills in the XML Schema datatypes URI and leaves the prefix
	 * editable as ${1:xsd}.
	 */
	@Test
	public void testCompletionDatatypesXsdSnippet() throws BadLocationException {
		// When typing at top-level, datatypes xsd should be proposed as a snippet
		RNCAssert.testCompletionFor("|", true, //
				c("datatypes xsd", te(0, 0, 0, 0, "datatypes ${1:xsd} = \"http://www.w3.org/2001/XMLSchema-datatypes\"$0"), "datatypes"));
	}

	/**
	 * The compat snippet works the same way with the compatibility datatypes URI.
	 */
	@Test
	public void testCompletionDatatypesCompatSnippet() throws BadLocationException {
		// datatypes compat snippet
		RNCAssert.testCompletionFor("|", true, //
				c("datatypes compat", te(0, 0, 0, 0, "datatypes ${1:compat} = \"http://relaxng.org/ns/compatibility/datatypes/1.0\"$0"), "datatypes"));
	}

	/**
	 * The generic form leaves both the prefix and the URI as tab stops.
	 */
	@Test
	public void testCompletionDatatypesGenericSnippet() throws BadLocationException {
		// Generic datatypes NCName prefix = snippet
		RNCAssert.testCompletionFor("|", true, //
				c("datatypes", te(0, 0, 0, 0, "datatypes ${1:prefix} = \"${2:uri}\""), "datatypes"));
	}

	/**
	 * Only the count is checked: it matches the two URIs listed in
	 * testCompletionAfterDatatypesAssign.
	 */
	@Test
	public void testCompletionDatatypesUriDetail() throws BadLocationException {
		// Two datatypes URIs are proposed
		RNCAssert.testCompletionFor("datatypes xsd = |", 2, new CompletionItem[] {});
	}

	@Test
	public void testCompletionCompatDatatypeAfterColon() throws BadLocationException {
		// "compat:" is seven characters long, so the replaced range is 17..24. The compatibility
		// library offers ID, IDREF and IDREFS.
		String value = "datatypes compat = \"http://relaxng.org/ns/compatibility/datatypes/1.0\"" + LS + //
				"start = element root {" + LS + //
				"  attribute id { compat:| }" + LS + //
				"}";
		RNCAssert.testCompletionFor(value, //
				c("compat:ID", te(2, 17, 2, 24, "compat:ID"), "compat:ID"), //
				c("compat:IDREF", te(2, 17, 2, 24, "compat:IDREF"), "compat:IDREF"), //
				c("compat:IDREFS", te(2, 17, 2, 24, "compat:IDREFS"), "compat:IDREFS"));
	}

	@Test
	public void testResolveDatatypeDoc() throws BadLocationException {
		// The cursor follows "xsd:" inside the attribute body, where the datatype items from
		// testCompletionXsdDatatypeAfterColon are offered.
		String value = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS + //
				"start = element root {" + LS + //
				"  attribute id { xsd:| }" + LS + //
				"}";
		// Resolving the xsd:integer item is expected to produce the documentation text "integer".
		RNCAssert.assertResolveCompl(value, "xsd:integer",
				"integer");
	}
}
