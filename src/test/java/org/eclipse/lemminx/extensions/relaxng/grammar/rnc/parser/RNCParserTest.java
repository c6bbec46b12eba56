/*
 * Checks the compact-syntax RELAX NG parser by passing each source string through the parse helper
 * at the bottom and inspecting the document it returns. Each test reads the document's typed
 * collections (namespace and datatypes declarations, defines, includes, externals, start) or walks
 * the child node tree, and asserts names, unquoted URIs, assignment kinds, closed state, offsets
 * and the error list. The later groups cover brace tracking through anonymous blocks such as
 * mixed, list and grammar. They also cover recovery: a partial or unclosed construct must still
 * yield a node, report an error and leave the next token to be parsed. No test shares state with
 * another; each builds its own document from its own string.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser;

import java.util.List;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssignType;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAttribute;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDatatypesDecl;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDiv;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCElement;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCExternal;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCInclude;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNamespaceDecl;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCStart;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Tests for RNCParser.
 */
public class RNCParserTest {

	@Test
	public void testNamespaceDecl() {
		// Without the default keyword the declaration is non-default and keeps its prefix; the
		// quoted URI completes it, which is why isClosed is true here but the URI is null in the
		// partial form further down.
		RNCDocument doc = parse("namespace foo = \"http://example.com\"");
		List<RNCNamespaceDecl> nsDecls = doc.getNamespaceDecls();
		Assertions.assertEquals(1, nsDecls.size());
		RNCNamespaceDecl ns = nsDecls.get(0);
		Assertions.assertFalse(ns.isDefault());
		Assertions.assertEquals("foo", ns.getPrefix());
		Assertions.assertEquals("http://example.com", ns.getUri());
		Assertions.assertTrue(ns.isClosed());
	}

	@Test
	public void testDefaultNamespaceDecl() {
		RNCDocument doc = parse("default namespace = \"http://example.com\"");
		List<RNCNamespaceDecl> nsDecls = doc.getNamespaceDecls();
		Assertions.assertEquals(1, nsDecls.size());
		RNCNamespaceDecl ns = nsDecls.get(0);
		Assertions.assertTrue(ns.isDefault());
		// With the default keyword and no identifier before '=', the prefix is null rather than an
		// empty string, so callers must null-check it.
		Assertions.assertNull(ns.getPrefix());
		Assertions.assertEquals("http://example.com", ns.getUri());
		Assertions.assertTrue(ns.isClosed());
	}

	@Test
	public void testDefaultNamespaceDeclWithPrefix() {
		// Default plus a prefix: isDefault must be true and the identifier "db" must still be
		// kept, so seeing the default keyword must not make the parser drop the prefix.
		RNCDocument doc = parse("default namespace db = \"http://docbook.org\"");
		List<RNCNamespaceDecl> nsDecls = doc.getNamespaceDecls();
		Assertions.assertEquals(1, nsDecls.size());
		RNCNamespaceDecl ns = nsDecls.get(0);
		Assertions.assertTrue(ns.isDefault());
		Assertions.assertEquals("db", ns.getPrefix());
		Assertions.assertEquals("http://docbook.org", ns.getUri());
		Assertions.assertTrue(ns.isClosed());
		// getStart() must account for the "default" keyword prefix
		Assertions.assertEquals(0, ns.getStart());
		// An empty error list confirms this combined form is accepted as valid, not as a recovered
		// partial declaration.
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testMultipleNamespaceDecls() {
		// The two declarations are split only by a newline; the list follows source order, so
		// index 0 is foo and index 1 is bar.
		RNCDocument doc = parse(
				"namespace foo = \"http://foo.com\"\nnamespace bar = \"http://bar.com\"");
		List<RNCNamespaceDecl> nsDecls = doc.getNamespaceDecls();
		Assertions.assertEquals(2, nsDecls.size());
		Assertions.assertEquals("foo", nsDecls.get(0).getPrefix());
		Assertions.assertEquals("http://foo.com", nsDecls.get(0).getUri());
		Assertions.assertEquals("bar", nsDecls.get(1).getPrefix());
		Assertions.assertEquals("http://bar.com", nsDecls.get(1).getUri());
	}

	@Test
	public void testDatatypesDecl() {
		// Datatypes declarations go into their own list, apart from namespaces, with the same
		// prefix, URI and closed accessors.
		RNCDocument doc = parse("datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"");
		List<RNCDatatypesDecl> dtDecls = doc.getDatatypesDecls();
		Assertions.assertEquals(1, dtDecls.size());
		RNCDatatypesDecl dt = dtDecls.get(0);
		Assertions.assertEquals("xsd", dt.getPrefix());
		Assertions.assertEquals("http://www.w3.org/2001/XMLSchema-datatypes", dt.getUri());
		Assertions.assertTrue(dt.isClosed());
	}

	@Test
	public void testStartDecl() {
		// The right-hand side is only a name reference, yet getStartDecl must still return a node,
		// and plain '=' maps to ASSIGN.
		RNCDocument doc = parse("start = root");
		RNCStart start = doc.getStartDecl();
		Assertions.assertNotNull(start);
		Assertions.assertEquals(RNCAssignType.ASSIGN, start.getAssignType());
	}

	@Test
	public void testStartDeclWithChoice() {
		// The "|=" operator must map to CHOICE for start just as it does for named defines.
		RNCDocument doc = parse("start |= root");
		RNCStart start = doc.getStartDecl();
		Assertions.assertNotNull(start);
		Assertions.assertEquals(RNCAssignType.CHOICE, start.getAssignType());
	}

	@Test
	public void testDefine() {
		// A named define records its name and assignment kind; the element on its right-hand side
		// is its body.
		RNCDocument doc = parse("myPattern = element foo { text }");
		List<RNCDefine> defines = doc.getDefines();
		Assertions.assertEquals(1, defines.size());
		RNCDefine define = defines.get(0);
		Assertions.assertEquals("myPattern", define.getName());
		Assertions.assertEquals(RNCAssignType.ASSIGN, define.getAssignType());
	}

	@Test
	public void testDefineWithChoiceAssign() {
		// "|=" on a define maps to CHOICE; together with the ASSIGN and INTERLEAVE cases, each of
		// the three operators gives a distinct RNCAssignType.
		RNCDocument doc = parse("content |= element img { empty }");
		List<RNCDefine> defines = doc.getDefines();
		Assertions.assertEquals(1, defines.size());
		RNCDefine define = defines.get(0);
		Assertions.assertEquals("content", define.getName());
		Assertions.assertEquals(RNCAssignType.CHOICE, define.getAssignType());
	}

	@Test
	public void testDefineWithInterleaveAssign() {
		// "&=" maps to INTERLEAVE.
		RNCDocument doc = parse("content &= element extra { text }");
		List<RNCDefine> defines = doc.getDefines();
		Assertions.assertEquals(1, defines.size());
		RNCDefine define = defines.get(0);
		Assertions.assertEquals("content", define.getName());
		Assertions.assertEquals(RNCAssignType.INTERLEAVE, define.getAssignType());
	}

	@Test
	public void testFindDefine() {
		// findDefine looks defines up by name: both "a" and "b" resolve, and an unknown name gives
		// null rather than an exception.
		RNCDocument doc = parse("a = element a { text }\nb = element b { text }");
		Assertions.assertNotNull(doc.findDefine("a"));
		Assertions.assertNotNull(doc.findDefine("b"));
		Assertions.assertNull(doc.findDefine("c"));
	}

	@Test
	public void testElementPattern() {
		// A top-level element pattern with no define around it becomes a direct child of the
		// document; its closing brace sets isClosed.
		RNCDocument doc = parse("element root { text }");
		List<RNCNode> children = doc.getChildren();
		Assertions.assertEquals(1, children.size());
		Assertions.assertTrue(children.get(0) instanceof RNCElement);
		RNCElement element = (RNCElement) children.get(0);
		Assertions.assertEquals("root", element.getName());
		Assertions.assertTrue(element.isClosed());
	}

	@Test
	public void testNestedElements() {
		// The inner element hangs under the outer one, not under the document, so the document and
		// root each have exactly one child.
		RNCDocument doc = parse("element root {\n  element child { text }\n}");
		List<RNCNode> children = doc.getChildren();
		Assertions.assertEquals(1, children.size());
		RNCElement root = (RNCElement) children.get(0);
		Assertions.assertEquals("root", root.getName());
		Assertions.assertTrue(root.isClosed());
		List<RNCNode> rootChildren = root.getChildren();
		Assertions.assertEquals(1, rootChildren.size());
		Assertions.assertTrue(rootChildren.get(0) instanceof RNCElement);
		RNCElement child = (RNCElement) rootChildren.get(0);
		Assertions.assertEquals("child", child.getName());
		Assertions.assertTrue(child.isClosed());
	}

	@Test
	public void testElementWithAttribute() {
		// Only the attribute becomes a child node; the comma and the trailing bare "text" pattern
		// add none, which is why the size is 1.
		RNCDocument doc = parse("element root {\n  attribute id { text },\n  text\n}");
		List<RNCNode> children = doc.getChildren();
		Assertions.assertEquals(1, children.size());
		RNCElement root = (RNCElement) children.get(0);
		Assertions.assertEquals("root", root.getName());
		List<RNCNode> rootChildren = root.getChildren();
		Assertions.assertEquals(1, rootChildren.size());
		Assertions.assertTrue(rootChildren.get(0) instanceof RNCAttribute);
		RNCAttribute attr = (RNCAttribute) rootChildren.get(0);
		Assertions.assertEquals("id", attr.getName());
	}

	@Test
	public void testInclude() {
		// An include without braces has no body but still counts as closed once its quoted URI is
		// read; the URI is stored without its quotes.
		RNCDocument doc = parse("include \"other.rnc\"");
		List<RNCInclude> includes = doc.getIncludes();
		Assertions.assertEquals(1, includes.size());
		RNCInclude include = includes.get(0);
		Assertions.assertEquals("other.rnc", include.getUri());
		Assertions.assertFalse(include.hasBody());
		Assertions.assertTrue(include.isClosed());
	}

	@Test
	public void testIncludeWithBody() {
		// The braces after the URI give the include a body; the start override inside must not
		// stop the include from closing on the final brace.
		RNCDocument doc = parse("include \"other.rnc\" {\n  start = foo\n}");
		List<RNCInclude> includes = doc.getIncludes();
		Assertions.assertEquals(1, includes.size());
		RNCInclude include = includes.get(0);
		Assertions.assertEquals("other.rnc", include.getUri());
		Assertions.assertTrue(include.hasBody());
		Assertions.assertTrue(include.isClosed());
	}

	@Test
	public void testDiv() {
		// The define inside the div does not show up as a second document child; the document
		// holds only the div, closed by its brace.
		RNCDocument doc = parse("div {\n  a = element a { text }\n}");
		List<RNCNode> children = doc.getChildren();
		Assertions.assertEquals(1, children.size());
		Assertions.assertTrue(children.get(0) instanceof RNCDiv);
		RNCDiv div = (RNCDiv) children.get(0);
		Assertions.assertTrue(div.isClosed());
	}

	@Test
	public void testFullSchema() {
		// The schema mixes a default namespace, a datatypes declaration, a start declaration and
		// two defines across blank lines, to check that each kind lands in its own collection.
		String schema = "default namespace = \"http://example.com\"\n" +
				"datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"\n" +
				"\n" +
				"start = root\n" +
				"\n" +
				"root = element root {\n" +
				"  attribute id { text },\n" +
				"  name+\n" +
				"}\n" +
				"\n" +
				"name = element name { text }";
		RNCDocument doc = parse(schema);

		Assertions.assertEquals(1, doc.getNamespaceDecls().size());
		Assertions.assertTrue(doc.getNamespaceDecls().get(0).isDefault());
		Assertions.assertEquals("http://example.com", doc.getNamespaceDecls().get(0).getUri());

		Assertions.assertEquals(1, doc.getDatatypesDecls().size());
		Assertions.assertEquals("xsd", doc.getDatatypesDecls().get(0).getPrefix());

		Assertions.assertNotNull(doc.getStartDecl());

		List<RNCDefine> defines = doc.getDefines();
		// Only a lower bound is checked, so extra defines would not fail it; the findDefine calls
		// below pin down that both named ones exist.
		Assertions.assertTrue(defines.size() >= 2);
		Assertions.assertNotNull(doc.findDefine("root"));
		Assertions.assertNotNull(doc.findDefine("name"));
	}

	@Test
	public void testEmptyDocument() {
		// Empty input must still return a document, with no child nodes.
		RNCDocument doc = parse("");
		Assertions.assertTrue(doc.getChildren().isEmpty());
	}

	@Test
	public void testUnclosedElement() {
		// End of input inside the braces still yields the element with its name, but isClosed
		// stays false.
		RNCDocument doc = parse("element root {");
		List<RNCNode> children = doc.getChildren();
		Assertions.assertEquals(1, children.size());
		Assertions.assertTrue(children.get(0) instanceof RNCElement);
		RNCElement element = (RNCElement) children.get(0);
		Assertions.assertEquals("root", element.getName());
		Assertions.assertFalse(element.isClosed());
	}

	@Test
	public void testPartialNamespace() {
		// A declaration cut off after '=' is still recorded with its prefix, and its URI is null
		// rather than empty.
		RNCDocument doc = parse("namespace foo =");
		List<RNCNamespaceDecl> nsDecls = doc.getNamespaceDecls();
		Assertions.assertEquals(1, nsDecls.size());
		Assertions.assertEquals("foo", nsDecls.get(0).getPrefix());
		Assertions.assertNull(nsDecls.get(0).getUri());
	}

	@Test
	public void testPartialDefine() {
		// A define missing its right-hand side is still recorded under its name.
		RNCDocument doc = parse("myPattern =");
		List<RNCDefine> defines = doc.getDefines();
		Assertions.assertEquals(1, defines.size());
		Assertions.assertEquals("myPattern", defines.get(0).getName());
	}

	@Test
	public void testCommentsAreSkipped() {
		// A '#' comment runs to the end of its line, so the start declaration on the next line
		// must still be parsed.
		RNCDocument doc = parse("# This is a comment\nstart = root");
		RNCStart start = doc.getStartDecl();
		Assertions.assertNotNull(start);
	}

	@Test
	public void testDocCommentBeforeDefine() {
		// A '##' doc comment before a define must neither hide nor duplicate it: exactly one
		// define, named root, results.
		RNCDocument doc = parse("## The root element\nroot = element root { text }");
		List<RNCDefine> defines = doc.getDefines();
		Assertions.assertEquals(1, defines.size());
		Assertions.assertEquals("root", defines.get(0).getName());
	}

	@Test
	public void testGrammarBlock() {
		// A start declaration inside a top-level grammar block is still reachable through
		// getStartDecl, and the block parses without errors.
		RNCDocument doc = parse("grammar {\n  start = text\n}");
		Assertions.assertNotNull(doc.getStartDecl());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testGrammarBlockWithDefines() {
		RNCDocument doc = parse("grammar {\n" +
				"  start = root\n" +
				"  root = element root { text }\n" +
				"}");
		Assertions.assertNotNull(doc.getStartDecl());
		// Defines inside the grammar block resolve through findDefine just as top-level ones do.
		Assertions.assertNotNull(doc.findDefine("root"));
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testDivWithDefines() {
		// The loop scans every child because the start declaration sits in the same list; at least
		// one div must exist and each div found must be closed.
		RNCDocument doc = parse("start = root\n" +
				"div {\n" +
				"  root = element root { text }\n" +
				"  child = element child { text }\n" +
				"}");
		List<RNCNode> children = doc.getChildren();
		boolean hasDiv = false;
		for (RNCNode child : children) {
			if (child instanceof RNCDiv) {
				hasDiv = true;
				Assertions.assertTrue(child.isClosed());
			}
		}
		Assertions.assertTrue(hasDiv);
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testIncludeWithOverrideDefine() {
		// The element in the override has its own braces; the include must close on the last
		// brace, not on the element's.
		RNCDocument doc = parse("include \"base.rnc\" {\n" +
				"  start = element doc { text }\n" +
				"}");
		List<RNCInclude> includes = doc.getIncludes();
		Assertions.assertEquals(1, includes.size());
		RNCInclude include = includes.get(0);
		Assertions.assertEquals("base.rnc", include.getUri());
		Assertions.assertTrue(include.hasBody());
		Assertions.assertTrue(include.isClosed());
	}

	@Test
	public void testElementWithMultipleAttributes() {
		// The "?" after the second attribute and the final "empty" pattern add no nodes, so
		// exactly two children result, in source order: src, then alt.
		RNCDocument doc = parse("element img {\n" +
				"  attribute src { text },\n" +
				"  attribute alt { text }?,\n" +
				"  empty\n" +
				"}");
		List<RNCNode> children = doc.getChildren();
		Assertions.assertEquals(1, children.size());
		RNCElement element = (RNCElement) children.get(0);
		Assertions.assertEquals("img", element.getName());
		Assertions.assertTrue(element.isClosed());
		List<RNCNode> elementChildren = element.getChildren();
		Assertions.assertEquals(2, elementChildren.size());
		Assertions.assertTrue(elementChildren.get(0) instanceof RNCAttribute);
		Assertions.assertTrue(elementChildren.get(1) instanceof RNCAttribute);
		Assertions.assertEquals("src", ((RNCAttribute) elementChildren.get(0)).getName());
		Assertions.assertEquals("alt", ((RNCAttribute) elementChildren.get(1)).getName());
	}

	@Test
	public void testDeeplyNestedElements() {
		// Three levels of braces must each close their own element; any missing level would make a
		// getChildren().get(0) call below throw.
		RNCDocument doc = parse("element a {\n" +
				"  element b {\n" +
				"    element c { text }\n" +
				"  }\n" +
				"}");
		RNCElement a = (RNCElement) doc.getChildren().get(0);
		Assertions.assertEquals("a", a.getName());
		Assertions.assertTrue(a.isClosed());
		RNCElement b = (RNCElement) a.getChildren().get(0);
		Assertions.assertEquals("b", b.getName());
		Assertions.assertTrue(b.isClosed());
		RNCElement c = (RNCElement) b.getChildren().get(0);
		Assertions.assertEquals("c", c.getName());
		Assertions.assertTrue(c.isClosed());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testExternal() {
		// An external reference on the right of start is collected in getExternals with its URI
		// unquoted.
		RNCDocument doc = parse("start = external \"other.rnc\"");
		List<RNCExternal> externals = doc.getExternals();
		Assertions.assertEquals(1, externals.size());
		Assertions.assertEquals("other.rnc", externals.get(0).getUri());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testExternalWithInherit() {
		// The trailing "inherit = ns" clause must parse without errors and leave the stored URI
		// unchanged.
		RNCDocument doc = parse("start = external \"other.rnc\" inherit = ns");
		List<RNCExternal> externals = doc.getExternals();
		Assertions.assertEquals(1, externals.size());
		Assertions.assertEquals("other.rnc", externals.get(0).getUri());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testNotAllowed() {
		// notAllowed is accepted as a start pattern without errors.
		RNCDocument doc = parse("start = notAllowed");
		Assertions.assertNotNull(doc.getStartDecl());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testMultipleNamespaceAndDatatypes() {
		// Two namespace and one datatypes declaration are counted in separate lists; the element
		// on the start line adds to neither.
		String schema = "namespace a = \"http://a.com\"\n" +
				"namespace b = \"http://b.com\"\n" +
				"datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"\n" +
				"start = element root { text }";
		RNCDocument doc = parse(schema);
		Assertions.assertEquals(2, doc.getNamespaceDecls().size());
		Assertions.assertEquals(1, doc.getDatatypesDecls().size());
		Assertions.assertNotNull(doc.getStartDecl());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testEscapedIdentifier() {
		// The Java literal "\\element" is the source text \element: the backslash escapes the
		// keyword so it is read as a define name, and one define with no errors shows it was not
		// taken as an element pattern.
		RNCDocument doc = parse("\\element = element foo { text }");
		List<RNCDefine> defines = doc.getDefines();
		Assertions.assertEquals(1, defines.size());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testPartialInclude() {
		// The bare keyword still produces an include node with a null URI, and the missing URI is
		// reported as an error.
		RNCDocument doc = parse("include");
		List<RNCInclude> includes = doc.getIncludes();
		Assertions.assertEquals(1, includes.size());
		Assertions.assertNull(includes.get(0).getUri());
		Assertions.assertFalse(doc.getErrors().isEmpty());
	}

	@Test
	public void testPartialExternal() {
		// Same rule for external: the node exists with a null URI, and an error is reported.
		RNCDocument doc = parse("start = external");
		List<RNCExternal> externals = doc.getExternals();
		Assertions.assertEquals(1, externals.size());
		Assertions.assertNull(externals.get(0).getUri());
		Assertions.assertFalse(doc.getErrors().isEmpty());
	}

	@Test
	public void testUnclosedDiv() {
		// The div's brace is never closed, so reaching end of input must produce an error.
		RNCDocument doc = parse("div {\n  a = element a { text }");
		Assertions.assertFalse(doc.getErrors().isEmpty());
	}

	@Test
	public void testUnclosedIncludeBody() {
		// The opening brace alone sets hasBody; with no closing brace isClosed stays false and an
		// error is reported.
		RNCDocument doc = parse("include \"base.rnc\" {\n  start = foo");
		List<RNCInclude> includes = doc.getIncludes();
		Assertions.assertEquals(1, includes.size());
		Assertions.assertTrue(includes.get(0).hasBody());
		Assertions.assertFalse(includes.get(0).isClosed());
		Assertions.assertFalse(doc.getErrors().isEmpty());
	}

	@Test
	public void testStartWithElementPattern() {
		// The attribute and the repeated child element with "*" inside the start pattern must not
		// cause errors.
		RNCDocument doc = parse("start = element root {\n  attribute id { text },\n  element child { text }*\n}");
		Assertions.assertNotNull(doc.getStartDecl());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testMultipleDefinesAndStart() {
		// Four defines result: root, head, title and body; start is kept apart and does not add to
		// getDefines.
		String schema = "start = root\n" +
				"root = element root { head, body }\n" +
				"head = element head { title }\n" +
				"title = element title { text }\n" +
				"body = element body { text }";
		RNCDocument doc = parse(schema);
		Assertions.assertNotNull(doc.getStartDecl());
		Assertions.assertEquals(4, doc.getDefines().size());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testCommentOnlyDocument() {
		// Comment lines alone create no child nodes and no errors.
		RNCDocument doc = parse("# Just a comment\n# Another comment");
		Assertions.assertTrue(doc.getChildren().isEmpty());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testDocCommentOnly() {
		// A lone doc comment with nothing after it to document must not raise an error.
		RNCDocument doc = parse("## Documentation only");
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	// --- Anonymous block boundaries (mixed / list / grammar) ---
	// mixed { ... }, list { ... } and grammar { ... } start no new element or
	// attribute, but their braces must still close grammar situations that are
	// currently open.

	@Test
	public void testMixedBlockInsideElement() {
		// The text is 28 characters, so getEnd must be 28, just past the last '}'; this holds only
		// if the '}' at offset 25 closed the mixed block and not a. Neither mixed nor text adds a
		// child node.
		String text = "element a { mixed { text } }";
		RNCDocument doc = parse(text);
		Assertions.assertEquals(1, doc.getChildren().size());
		RNCElement a = (RNCElement) doc.getChildren().get(0);
		Assertions.assertEquals("a", a.getName());
		Assertions.assertTrue(a.isClosed());
		Assertions.assertEquals(text.length(), a.getEnd());
		Assertions.assertTrue(a.getChildren().isEmpty());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testElementAfterMixedBlockStaysInParent() {
		// The '}' after "text" closes the mixed block only; 'b' must stay
		// inside 'a'.
		RNCDocument doc = parse("element a { mixed { text }, element b { text } }");
		Assertions.assertEquals(1, doc.getChildren().size());
		RNCElement a = (RNCElement) doc.getChildren().get(0);
		Assertions.assertTrue(a.isClosed());
		Assertions.assertEquals(1, a.getChildren().size());
		RNCElement b = (RNCElement) a.getChildren().get(0);
		Assertions.assertEquals("b", b.getName());
		Assertions.assertTrue(b.isClosed());
		// assertSame shows b was attached to the very instance a after the mixed block closed, not
		// to the document.
		Assertions.assertSame(a, b.getParent());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testListBlockInsideAttribute() {
		// The list block sits inside the attribute's braces: its '}' closes the list, the next '}'
		// closes the attribute, so element b becomes a's second child and both the attribute and a
		// are closed.
		RNCDocument doc = parse("element a { attribute x { list { text } }, element b { text } }");
		Assertions.assertEquals(1, doc.getChildren().size());
		RNCElement a = (RNCElement) doc.getChildren().get(0);
		Assertions.assertTrue(a.isClosed());
		Assertions.assertEquals(2, a.getChildren().size());
		Assertions.assertTrue(a.getChildren().get(0) instanceof RNCAttribute);
		Assertions.assertTrue(a.getChildren().get(0).isClosed());
		Assertions.assertTrue(a.getChildren().get(1) instanceof RNCElement);
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testNestedAnonymousBlocks() {
		// The text is 37 characters with three openers; the first two '}' must each close an
		// anonymous block, so a ends at 37, just past the final '}'.
		String text = "element a { mixed { list { text } } }";
		RNCDocument doc = parse(text);
		Assertions.assertEquals(1, doc.getChildren().size());
		RNCElement a = (RNCElement) doc.getChildren().get(0);
		Assertions.assertTrue(a.isClosed());
		Assertions.assertEquals(text.length(), a.getEnd());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testGrammarBlockInsideElement() {
		// The text is 38 characters; a must still end at 38 even though the grammar block in
		// between holds a start declaration with '='.
		String text = "element a { grammar { start = text } }";
		RNCDocument doc = parse(text);
		Assertions.assertEquals(1, doc.getChildren().size());
		RNCElement a = (RNCElement) doc.getChildren().get(0);
		Assertions.assertTrue(a.isClosed());
		Assertions.assertEquals(text.length(), a.getEnd());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testUnclosedAnonymousBlockAtRoot() {
		// One unclosed anonymous block at root gives exactly one error.
		RNCDocument doc = parse("grammar {");
		Assertions.assertEquals(1, doc.getErrors().size());
	}

	@Test
	public void testUnclosedElementAfterClosedMixedBlock() {
		// The mixed block closes, but 'a' stays open and must be diagnosed.
		RNCDocument doc = parse("element a { mixed { text }");
		RNCElement a = (RNCElement) doc.getChildren().get(0);
		Assertions.assertFalse(a.isClosed());
		Assertions.assertEquals(1, doc.getErrors().size());
	}

	@Test
	public void testUnclosedElementAndUnclosedMixedBlock() {
		// Two errors, one more than when the mixed block is closed, so each unclosed opener
		// counts.
		RNCDocument doc = parse("element a { mixed { text");
		RNCElement a = (RNCElement) doc.getChildren().get(0);
		Assertions.assertFalse(a.isClosed());
		Assertions.assertEquals(2, doc.getErrors().size());
	}

	@Test
	public void testExtraClosingBraceAtRootIsIgnored() {
		// Must not throw; the extra brace is dropped.
		RNCDocument doc = parse("element a { text } }");
		Assertions.assertEquals(1, doc.getChildren().size());
		Assertions.assertTrue(doc.getChildren().get(0).isClosed());
	}

	@Test
	public void testParenthesizedNameClassKeepsBracesBalanced() {
		// The parentheses around the name class must not disturb brace tracking; the define x on
		// the next line must still be found.
		RNCDocument doc = parse("element (a|b) { text }\nx = element x { text }");
		Assertions.assertNotNull(doc.findDefine("x"));
	}

	@Test
	public void testDatatypeParametersInsideElementAreNotDefines() {
		// The braces after xsd:string hold datatype parameters; maxLength = "5" looks like a
		// define but must add no child and must leave a's braces balanced.
		RNCDocument doc = parse("element a { xsd:string { maxLength = \"5\" } }");
		Assertions.assertEquals(1, doc.getChildren().size());
		RNCElement a = (RNCElement) doc.getChildren().get(0);
		Assertions.assertTrue(a.isClosed());
		Assertions.assertTrue(a.getChildren().isEmpty());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testDatatypeParametersAtRootAreNotDefines() {
		// Parameters after a root-level datatype must not register maxLength as a define, so
		// exactly t and u are counted.
		RNCDocument doc = parse("t = xsd:string { maxLength = \"5\" }\nu = element u { text }");
		Assertions.assertEquals(2, doc.getDefines().size());
		Assertions.assertNotNull(doc.findDefine("t"));
		Assertions.assertNotNull(doc.findDefine("u"));
		Assertions.assertNull(doc.findDefine("maxLength"));
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testDefinesInsideGrammarBlockInsideElementAreKept() {
		// A define inside a grammar that is nested in an element is attached to that element as
		// its one child, typed RNCDefine.
		RNCDocument doc = parse("element a { grammar { b = text } }");
		RNCElement a = (RNCElement) doc.getChildren().get(0);
		Assertions.assertTrue(a.isClosed());
		Assertions.assertEquals(1, a.getChildren().size());
		Assertions.assertTrue(a.getChildren().get(0) instanceof RNCDefine);
	}

	@Test
	public void testDefineInsideNestedGrammarAtRoot() {
		// With a grammar as a define's right-hand side, both the outer define x and the inner
		// define a must resolve by name, without errors.
		RNCDocument doc = parse("x = grammar {\n  start = a\n  a = element a { text }\n}");
		Assertions.assertNotNull(doc.findDefine("x"));
		Assertions.assertNotNull(doc.findDefine("a"));
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testElementMissingOpenBraceKeepsNextToken() {
		// The element on the x line has no braces; an error is reported, yet "y" must start the
		// next define rather than be consumed by x.
		RNCDocument doc = parse("x = element a\ny = element b { text }");
		Assertions.assertNotNull(doc.findDefine("x"));
		Assertions.assertNotNull(doc.findDefine("y"));
		Assertions.assertFalse(doc.getErrors().isEmpty());
	}

	@Test
	public void testElementMissingNameKeepsClosingBrace() {
		// The inner element keyword has no name; the '}' after it must still close a, giving
		// exactly one error.
		RNCDocument doc = parse("element a { element }");
		RNCElement a = (RNCElement) doc.getChildren().get(0);
		Assertions.assertTrue(a.isClosed());
		Assertions.assertEquals(1, doc.getErrors().size());
	}

	@Test
	public void testAttributeMissingNameKeepsClosingBrace() {
		// Same as the element case: a nameless attribute gives one error and the '}' still closes
		// a.
		RNCDocument doc = parse("element a { attribute }");
		RNCElement a = (RNCElement) doc.getChildren().get(0);
		Assertions.assertTrue(a.isClosed());
		Assertions.assertEquals(1, doc.getErrors().size());
	}

	@Test
	public void testStartMissingAssignKeepsNextToken() {
		// Without '=' an error is reported, yet the element after start must still be parsed; the
		// loop scans all children because the element's position is not fixed.
		RNCDocument doc = parse("start element root { text }");
		Assertions.assertFalse(doc.getErrors().isEmpty());
		boolean hasElement = false;
		for (RNCNode child : doc.getChildren()) {
			if (child instanceof RNCElement) {
				hasElement = true;
			}
		}
		Assertions.assertTrue(hasElement);
	}

	@Test
	public void testDivMissingBraceKeepsNextToken() {
		// A div without its brace reports an error, but x on the next line still parses as a
		// define.
		RNCDocument doc = parse("div\nx = text");
		Assertions.assertFalse(doc.getErrors().isEmpty());
		Assertions.assertNotNull(doc.findDefine("x"));
	}

	@Test
	public void testExternalMissingUriKeepsNextToken() {
		// A missing URI after external gives an error without swallowing the define on the next
		// line.
		RNCDocument doc = parse("start = external\nx = text");
		Assertions.assertFalse(doc.getErrors().isEmpty());
		Assertions.assertNotNull(doc.findDefine("x"));
	}

	@Test
	public void testNamespaceMissingUriKeepsNextToken() {
		// A namespace declaration ending at '=' gives an error, and the newline-separated define
		// after it still parses.
		RNCDocument doc = parse("namespace foo =\nx = text");
		Assertions.assertFalse(doc.getErrors().isEmpty());
		Assertions.assertNotNull(doc.findDefine("x"));
	}

	@Test
	public void testDatatypesMissingUriKeepsNextToken() {
		// Same for datatypes: error for the missing URI, and x still parses.
		RNCDocument doc = parse("datatypes xsd =\nx = text");
		Assertions.assertFalse(doc.getErrors().isEmpty());
		Assertions.assertNotNull(doc.findDefine("x"));
	}

	@Test
	public void testIncludeMissingUriKeepsNextToken() {
		// Same for include: error for the missing URI, and x still parses.
		RNCDocument doc = parse("include\nx = text");
		Assertions.assertFalse(doc.getErrors().isEmpty());
		Assertions.assertNotNull(doc.findDefine("x"));
	}

	@Test
	public void testElementNameWithTrailingColonKeepsBrace() {
		// A colon after the name with no local part must not swallow the brace: the name reads as
		// "a" and the element closes.
		RNCDocument doc = parse("element a: { text }");
		RNCElement a = (RNCElement) doc.getChildren().get(0);
		Assertions.assertEquals("a", a.getName());
		Assertions.assertTrue(a.isClosed());
	}

	@Test
	public void testCommentBetweenElementNameAndBrace() {
		// The comment between name and '{' is skipped, so the brace is still found and no error
		// arises.
		RNCDocument doc = parse("element a # comment\n{ text }");
		RNCElement a = (RNCElement) doc.getChildren().get(0);
		Assertions.assertTrue(a.isClosed());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testDefaultNamespaceStartsAtDefaultKeyword() {
		// "default " is eight characters, so the namespace keyword begins at offset 8; the start
		// must be 0, the 'd' of default.
		RNCDocument doc = parse("default namespace = \"http://example.com\"");
		Assertions.assertEquals(0, doc.getNamespaceDecls().get(0).getStart());
	}

	@Test
	public void testDefaultNamespaceWithCommentBetweenKeywords() {
		// Here the namespace keyword begins at offset 18, after "default", a space, the
		// nine-character comment and the newline; the start must still be 0 and the declaration
		// still default.
		RNCDocument doc = parse("default # comment\nnamespace = \"http://example.com\"");
		Assertions.assertEquals(1, doc.getNamespaceDecls().size());
		Assertions.assertTrue(doc.getNamespaceDecls().get(0).isDefault());
		Assertions.assertEquals(0, doc.getNamespaceDecls().get(0).getStart());
	}

	@Test
	public void testDefaultNotFollowedByNamespaceKeepsNextToken() {
		// "default" with no namespace keyword after it yields no namespace declaration, and x
		// still parses as a define.
		RNCDocument doc = parse("default\nx = text");
		Assertions.assertTrue(doc.getNamespaceDecls().isEmpty());
		Assertions.assertNotNull(doc.findDefine("x"));
	}

	@Test
	public void testIncludeWithoutBodyFollowedByDefine() {
		// The include text is 15 characters; getEnd must be 15, at the closing quote, so neither
		// the newline nor the define after it counts as part of the include.
		String include = "include \"a.rnc\"";
		RNCDocument doc = parse(include + "\nx = text");
		Assertions.assertEquals(1, doc.getIncludes().size());
		RNCInclude inc = doc.getIncludes().get(0);
		Assertions.assertFalse(inc.hasBody());
		Assertions.assertTrue(inc.isClosed());
		Assertions.assertEquals(include.length(), inc.getEnd());
		Assertions.assertNotNull(doc.findDefine("x"));
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testIncludeWithCommentBeforeBody() {
		// A comment between the URI and '{' must not stop the brace from being read as the
		// include's body.
		RNCDocument doc = parse("include \"a.rnc\" # comment\n{ x = text }");
		Assertions.assertEquals(1, doc.getIncludes().size());
		Assertions.assertTrue(doc.getIncludes().get(0).hasBody());
		Assertions.assertTrue(doc.getIncludes().get(0).isClosed());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void testIncludeWithBodyInsideDiv() {
		// The include's body braces nest inside the div's; the include is the div's one child, and
		// both close.
		RNCDocument doc = parse("div { include \"a.rnc\" { x = text } }");
		Assertions.assertEquals(1, doc.getChildren().size());
		RNCDiv div = (RNCDiv) doc.getChildren().get(0);
		Assertions.assertTrue(div.isClosed());
		Assertions.assertEquals(1, div.getChildren().size());
		RNCInclude include = (RNCInclude) div.getChildren().get(0);
		Assertions.assertTrue(include.hasBody());
		Assertions.assertTrue(include.isClosed());
		Assertions.assertTrue(doc.getErrors().isEmpty());
	}

	// --- hasNoContent tests ---

	@Test
	public void testHasNoContentEmptyString() {
		// hasNoContent is true for empty input.
		RNCDocument doc = parse("");
		Assertions.assertTrue(doc.hasNoContent());
	}

	@Test
	public void testHasNoContentWhitespaceOnly() {
		// Spaces, tabs and newlines alone still count as no content.
		RNCDocument doc = parse("   \n\t  \n  ");
		Assertions.assertTrue(doc.hasNoContent());
	}

	@Test
	public void testHasNoContentCommentsOnly() {
		// Lines holding only '#' comments count as no content.
		RNCDocument doc = parse("# This is a comment\n# Another comment\n");
		Assertions.assertTrue(doc.hasNoContent());
	}

	@Test
	public void testHasNoContentDocCommentOnly() {
		// A doc comment alone also counts as no content.
		RNCDocument doc = parse("## Documentation comment\n");
		Assertions.assertTrue(doc.hasNoContent());
	}

	@Test
	public void testHasNoContentWhitespaceAndComments() {
		// Whitespace, '#' comments and '##' doc comments mixed together still count as no content.
		RNCDocument doc = parse("  \n# comment\n  \n## doc\n  ");
		Assertions.assertTrue(doc.hasNoContent());
	}

	@Test
	public void testHasNoContentWithStart() {
		// Any real declaration makes hasNoContent false; the checks below repeat this for
		// namespace, datatypes, define and include.
		RNCDocument doc = parse("start = element root { text }");
		Assertions.assertFalse(doc.hasNoContent());
	}

	@Test
	public void testHasNoContentWithNamespace() {
		RNCDocument doc = parse("namespace ns = \"http://example.com\"");
		Assertions.assertFalse(doc.hasNoContent());
	}

	@Test
	public void testHasNoContentWithDatatypes() {
		RNCDocument doc = parse("datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"");
		Assertions.assertFalse(doc.hasNoContent());
	}

	@Test
	public void testHasNoContentWithDefine() {
		RNCDocument doc = parse("root = element root { text }");
		Assertions.assertFalse(doc.hasNoContent());
	}

	@Test
	public void testHasNoContentWithInclude() {
		RNCDocument doc = parse("include \"other.rnc\"");
		Assertions.assertFalse(doc.hasNoContent());
	}

	private RNCDocument parse(String text) {
		// Every test goes through this helper, so all parsing uses the instance from getInstance
		// and the same fixed name "test.rnc"; changing the call here changes every test.
		return RNCParser.getInstance().parse(text, "test.rnc");
	}
}
