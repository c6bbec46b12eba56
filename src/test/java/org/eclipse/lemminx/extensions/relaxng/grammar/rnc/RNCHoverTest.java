/*
 * Checks hover results for RELAX NG compact syntax text through the RNCAssert helpers. Each test
 * builds a document with a pipe marking the hover position, then compares the returned markdown
 * and the highlighted range. Three kinds of target are covered. References to defines, and define
 * names, quote the define's source in an rnc code block. Reserved keywords give a fixed syntax
 * line, a description and examples. Prefixed datatype names are resolved through a datatypes
 * declaration. Include cases also pass a URI from testFileUri, which adds the list of included
 * definitions and the Override/Original view; the class keeps no fields, so the tests share no
 * state.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.XMLAssert.r;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.LS;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.assertHover;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.testFileUri;

import org.eclipse.lemminx.commons.BadLocationException;
import org.junit.jupiter.api.Test;

/**
 * Every case calls assertHover once, so each test method checks exactly one cursor position.
 */
public class RNCHoverTest {

	@Test
	public void testHoverOnDefineRef() throws BadLocationException {
		// The pipe sits inside the reference "content" on the first line, and LS joins the two
		// lines of source.
		String value = "root = element root { con|tent }" + LS
				+ "content = text";

		// The range shows that the pipe is not counted. "root = element root { " is 22 characters,
		// so "content" runs from column 22 to 29. The hover quotes the referenced define's whole
		// line, not the element that contains the cursor.
		assertHover(value,
				"```rnc\ncontent = text\n```",
				r(0, 22, 0, 29));
	}

	@Test
	public void testHoverOnDefineRefShowsMarkdown() throws BadLocationException {
		// The reference resolves forward to a define on a later line. Its range of 8 to 12 covers
		// "root" after the eight characters of "start = ".
		String value = "start = ro|ot" + LS
				+ "root = element root { text }";

		assertHover(value,
				"```rnc\nroot = element root { text }\n```",
				r(0, 8, 0, 12));
	}

	@Test
	public void testHoverOnKeywordElement() throws BadLocationException {
		// The keyword hover returns fixed text: a bold syntax line with a spec link, a description
		// and an rnc examples block. The range spans the whole keyword, 0 to 7 for the seven
		// letters of element, although the pipe falls in its middle.
		assertHover("ele|ment root { text }",
				"**element** *nameClass* `{` *pattern* `}` — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2814100)\n\nDefines an element pattern that matches an XML element. The *nameClass* specifies which element names match, and the *pattern* describes the allowed content.\n\nA *nameClass* can be a simple name (`element root { ... }`), a choice (`element (a | b) { ... }`), a wildcard (`element * { ... }`), or a wildcard with exclusions (`element * - local:* { ... }`).\n\n**Examples:**\n```rnc\nelement root { text }\nelement name { xsd:string }\nelement (bold | italic) { text }\n```",
				r(0, 0, 0, 7));
	}

	@Test
	public void testHoverOnKeywordAttribute() throws BadLocationException {
		assertHover("attr|ibute id { text }",
				"**attribute** *nameClass* `{` *pattern* `}` — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2814218)\n\nDefines an attribute pattern that matches an XML attribute. The *nameClass* specifies which attribute names match, and the *pattern* describes the allowed value.\n\nBy default, attributes are required. Use `?` to make them optional: `attribute id { text }?`.\n\n**Examples:**\n```rnc\nattribute href { xsd:anyURI }\nattribute type { \"simple\" | \"complex\" }\nattribute id { text }?\n```",
				r(0, 0, 0, 9));
	}

	@Test
	public void testHoverOnKeywordEmpty() throws BadLocationException {
		// empty and notAllowed are hovered as bare words with no surrounding pattern, so the
		// keyword is recognised from the token alone.
		assertHover("em|pty",
				"**empty** — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2819693)\n\nMatches empty content: no text, no child elements. An element with the `empty` pattern may only contain attributes (if specified separately).\n\n**Examples:**\n```rnc\nelement br { empty }\nelement img { attribute src { xsd:anyURI }, empty }\n```",
				r(0, 0, 0, 5));
	}

	@Test
	public void testHoverOnKeywordNotAllowed() throws BadLocationException {
		assertHover("not|Allowed",
				"**notAllowed** — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2819693)\n\nA pattern that never matches. Used as the identity element for choice (`|`) — combining anything with `notAllowed` via choice yields the other pattern unchanged.\n\nCommonly used for extensibility: a define starts as `notAllowed` and is extended via `|=` in including grammars.\n\n**Examples:**\n```rnc\nextra.content = notAllowed\nextra.content |= element note { text }\n```",
				r(0, 0, 0, 10));
	}

	@Test
	public void testHoverOnKeywordMixed() throws BadLocationException {
		// mixed and list are each followed only by a text block; their ranges of 0 to 5 and 0 to 4
		// match the keyword lengths.
		assertHover("mi|xed { text }",
				"**mixed** `{` *pattern* `}` — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2816748)\n\nAllows mixed content: text interspersed with child elements matching the inner *pattern*. Equivalent to `(text | pattern)*`.\n\n**Examples:**\n```rnc\nelement p {\n  mixed {\n    element b { text }*\n    & element i { text }*\n  }\n}\n```",
				r(0, 0, 0, 5));
	}

	@Test
	public void testHoverOnKeywordList() throws BadLocationException {
		assertHover("li|st { text }",
				"**list** `{` *pattern* `}` — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2816748)\n\nMatches a whitespace-separated list of tokens. The text content is split on whitespace, and each token must match the inner *pattern*.\n\n**Examples:**\n```rnc\nattribute points { list { xsd:double+ } }\nelement classes { list { xsd:token+ } }\n```",
				r(0, 0, 0, 4));
	}

	@Test
	public void testHoverOnKeywordStart() throws BadLocationException {
		// start begins a line shaped like a define, yet the cursor on it yields keyword text
		// rather than a quoted define.
		assertHover("sta|rt = root",
				"**start** `=` *pattern* — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2814100)\n\nDefines the start pattern of the grammar — the pattern that the root element must match.\n\nEvery grammar must have exactly one `start` declaration. Multiple `start` declarations can be combined using `|=` (choice) or `&=` (interleave).\n\n**Examples:**\n```rnc\nstart = element root { text }\nstart = myDefine\nstart |= element alternate { text }\n```",
				r(0, 0, 0, 5));
	}

	@Test
	public void testHoverOnKeywordInclude() throws BadLocationException {
		// No file URI is passed here, so the expected hover is only the generic keyword text. The
		// same string is expected again when the included file does not exist.
		assertHover("inc|lude \"foo.rnc\"",
				"**include** *anyURILiteral* (reference) — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2820475)\n\nMerges definitions from another RNC grammar file into the current grammar. The included defines become available as references.\n\n**Example:**\n```rnc\ninclude \"inline.rnc\"\n\nstart = element doc {\n  paragraph+\n}\n```",
				r(0, 0, 0, 7));
	}

	@Test
	public void testHoverOnKeywordNamespace() throws BadLocationException {
		assertHover("name|space foo = \"uri\"",
				"**namespace** *prefix* `=` *anyURILiteral* — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2819036)\n\nDeclares a namespace prefix for use in element and attribute names. The prefix can then be used with a colon to qualify names: `prefix:localName`.\n\n**Examples:**\n```rnc\nnamespace a = \"http://relaxng.org/ns/compatibility/annotations/1.0\"\nnamespace html = \"http://www.w3.org/1999/xhtml\"\nstart = element html:html { text }\n```",
				r(0, 0, 0, 9));
	}

	@Test
	public void testHoverOnKeywordDatatypes() throws BadLocationException {
		assertHover("data|types xsd = \"uri\"",
				"**datatypes** *prefix* `=` *anyURILiteral* — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2817679)\n\nDeclares a datatypes library prefix. The most common datatype library is XML Schema datatypes (`xsd`), which provides types like `xsd:string`, `xsd:integer`, `xsd:anyURI`, etc.\n\n**Examples:**\n```rnc\ndatatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"\nattribute age { xsd:positiveInteger }\n```",
				r(0, 0, 0, 9));
	}

	@Test
	public void testHoverOnKeywordExternal() throws BadLocationException {
		assertHover("ext|ernal \"foo.rnc\"",
				"**external** *anyURILiteral* [ *inherit* ] — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2820475)\n\nReferences an external RELAX NG grammar and uses its start pattern as a sub-pattern. Unlike `include`, which merges definitions, `external` simply uses the other grammar's content.\n\n**Examples:**\n```rnc\nstart = external \"other.rnc\"\nfoo = element foo { external \"bar-content.rnc\" }\n```",
				r(0, 0, 0, 8));
	}

	@Test
	public void testHoverOnKeywordGrammar() throws BadLocationException {
		// grammar and div are given empty block bodies; only the keyword's own range, 0 to 7 for
		// grammar, is expected.
		assertHover("gra|mmar { }",
				"**grammar** `{` *grammarContent* `}` — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2820694)\n\nDefines an explicit grammar block containing `start` and named definitions. Every RNC file is implicitly a grammar, so `grammar { ... }` is mainly used for nested grammars.\n\nA nested grammar creates a new scope for definitions and has its own `start` pattern. Use `parent` to reference the enclosing grammar's definitions.\n\n**Examples:**\n```rnc\nelement root {\n  grammar {\n    start = element child { parent content }\n  }\n}\n```",
				r(0, 0, 0, 7));
	}

	@Test
	public void testHoverOnKeywordText() throws BadLocationException {
		assertHover("te|xt",
				"**text** — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2814100)\n\nMatches any text content, including the empty string. When used inside an element pattern, it allows the element to contain arbitrary character data.\n\nThe `text` pattern is idempotent: `text, text` is equivalent to `text`.\n\n**Examples:**\n```rnc\nelement name { text }\nelement description { text }\n```",
				r(0, 0, 0, 4));
	}

	@Test
	public void testHoverOnKeywordDiv() throws BadLocationException {
		assertHover("di|v { }",
				"**div** `{` *grammarContent* `}` — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2820694)\n\nGroups grammar definitions for organizational purposes. Has no semantic effect — `div` blocks are transparent and their contents are treated as if written directly at the enclosing level.\n\n**Examples:**\n```rnc\ndiv {\n  heading = element h1 { text }\n  paragraph = element p { text }\n}\n```",
				r(0, 0, 0, 3));
	}

	@Test
	public void testHoverOnKeywordParent() throws BadLocationException {
		assertHover("par|ent foo",
				"**parent** *name* — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2820694)\n\nReferences a named definition in the parent grammar when used inside a nested `grammar { ... }` block.\n\n**Examples:**\n```rnc\ncommon = text\nstart = element root {\n  grammar {\n    start = element child { parent common }\n  }\n}\n```",
				r(0, 0, 0, 6));
	}

	@Test
	public void testHoverOnKeywordInherit() throws BadLocationException {
		// inherit, string and token are hovered as isolated words, outside the declarations or
		// patterns in which they would normally appear.
		assertHover("inh|erit",
				"**inherit** — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2819036)\n\nUsed in namespace declarations to inherit the default namespace from the including grammar.\n\n**Examples:**\n```rnc\nnamespace local = inherit\ninclude \"other.rnc\" inherit\n```",
				r(0, 0, 0, 7));
	}

	@Test
	public void testHoverOnKeywordString() throws BadLocationException {
		assertHover("str|ing",
				"**string** [ *params* ] — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2817679)\n\nBuilt-in datatype that matches a string value with whitespace preserved. This is the default datatype when no library is specified.\n\n**Examples:**\n```rnc\nattribute type { string \"fixed\" }\nelement value { string }\n```",
				r(0, 0, 0, 6));
	}

	@Test
	public void testHoverOnKeywordToken() throws BadLocationException {
		assertHover("to|ken",
				"**token** [ *params* ] — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2817679)\n\nBuilt-in datatype that matches a tokenized string: leading and trailing whitespace is stripped, and internal whitespace is collapsed to single spaces before comparison.\n\n**Examples:**\n```rnc\nattribute class { token \"main\" }\nelement name { token }\n```",
				r(0, 0, 0, 5));
	}

	@Test
	public void testHoverOnIncludeShowsDefinitions() throws BadLocationException {
		// The URI names a test resource so that the relative path include-base.rnc can be located.
		// The expected text shows that this file defines start and paragraph.
		String fileUri = testFileUri("include-valid.rnc");
		String value = "inc|lude \"include-base.rnc\" {" + LS
				+ "  paragraph = element p {" + LS
				+ "    mixed { inline* }" + LS
				+ "  }" + LS
				+ "}";

		// Once the included file is read, the generic keyword text is replaced by a list of its
		// defines. start is marked inherited because the include block does not redefine it.
		// paragraph is struck through and marked overridden because the block gives it a new body.
		// The range still covers only the keyword.
		assertHover(value, fileUri,
				"**include** `include-base.rnc`\n\n**Definitions from included file:**\n\n- `start` — inherited\n- ~~`paragraph`~~ — *overridden*\n",
				r(0, 0, 0, 7));
	}

	@Test
	public void testHoverOnIncludeShowsOverridden() throws BadLocationException {
		String fileUri = testFileUri("include-valid.rnc");
		String value = "inc|lude \"include-base.rnc\" {" + LS
				+ "  paragraph = element p {" + LS
				+ "    mixed { inline* }" + LS
				+ "  }" + LS
				+ "}";

		// This test uses the same input and expected markdown as the previous one; its name points
		// at the overridden entry.
		assertHover(value, fileUri,
				"**include** `include-base.rnc`\n\n**Definitions from included file:**\n\n- `start` — inherited\n- ~~`paragraph`~~ — *overridden*\n",
				r(0, 0, 0, 7));
	}

	@Test
	public void testHoverOnIncludeNoFileFallsBackToKeyword() throws BadLocationException {
		// No testFileUri is given and the path names no resource, so the hover falls back to
		// exactly the text expected in testHoverOnKeywordInclude.
		assertHover("inc|lude \"nonexistent.rnc\"",
				"**include** *anyURILiteral* (reference) — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2820475)\n\nMerges definitions from another RNC grammar file into the current grammar. The included defines become available as references.\n\n**Example:**\n```rnc\ninclude \"inline.rnc\"\n\nstart = element doc {\n  paragraph+\n}\n```",
				r(0, 0, 0, 7));
	}

	@Test
	public void testHoverOnDefineRefInDiv() throws BadLocationException {
		// The define sits inside a div block, and the reference at the top level still finds it.
		String value = "start = meta|data" + LS
				+ "div {" + LS
				+ "  metadata = element metadata {" + LS
				+ "    element title { text }," + LS
				+ "    element author { text }" + LS
				+ "  }";

		// The quoted define spans several lines. The expected body joins them with LS, as they
		// appear in the source, while the code fences use a plain newline. Inner indentation is
		// kept, but the first line starts at the define name without the two leading spaces.
		assertHover(value,
				"```rnc\nmetadata = element metadata {" + LS
						+ "    element title { text }," + LS
						+ "    element author { text }" + LS
						+ "  }\n```",
				r(0, 8, 0, 16));
	}

	@Test
	public void testHoverOnDefineInDiv() throws BadLocationException {
		// Here the pipe is on the declared name inside the div rather than on a reference to it.
		String value = "start = metadata" + LS
				+ "div {" + LS
				+ "  meta|data = element metadata {" + LS
				+ "    element title { text }," + LS
				+ "    element author { text }" + LS
				+ "  }" + LS
				+ "}";

		assertHover(value,
				"```rnc\nmetadata = element metadata {" + LS
						+ "    element title { text }," + LS
						+ "    element author { text }" + LS
						+ "  }\n```",
				r(2, 2, 2, 10));
	}

	@Test
	public void testHoverOnOverrideShowsOverrideLabel() throws BadLocationException {
		String fileUri = testFileUri("include-valid.rnc");
		// The pipe is on the name of a define inside the include block, which replaces a define of
		// the same name in the included file.
		String value = "include \"include-base.rnc\" {" + LS
				+ "  para|graph = element p {" + LS
				+ "    mixed { inline* }" + LS
				+ "  }" + LS
				+ "}";

		assertHover(value, fileUri,
				"**Override:**\n```rnc\nparagraph = element p {" + LS
						+ "    mixed { inline* }" + LS
						+ "  }\n```\n\n**Original:**\n```rnc\nparagraph = element p { text }\n```",
				r(1, 2, 1, 11));
	}

	@Test
	public void testHoverOnOverrideShowsOriginal() throws BadLocationException {
		String fileUri = testFileUri("include-valid.rnc");
		String value = "include \"include-base.rnc\" {" + LS
				+ "  para|graph = element p {" + LS
				+ "    mixed { inline* }" + LS
				+ "  }" + LS
				+ "}";

		// This test repeats the input and expectation above, under a name that stresses the
		// Original section.
		assertHover(value, fileUri,
				"**Override:**\n```rnc\nparagraph = element p {" + LS
						+ "    mixed { inline* }" + LS
						+ "  }\n```\n\n**Original:**\n```rnc\nparagraph = element p { text }\n```",
				r(1, 2, 1, 11));
	}

	@Test
	public void testHoverOnOverrideShowsOriginalContent() throws BadLocationException {
		String fileUri = testFileUri("include-valid.rnc");
		String value = "include \"include-base.rnc\" {" + LS
				+ "  para|graph = element p {" + LS
				+ "    mixed { inline* }" + LS
				+ "  }" + LS
				+ "}";

		// The same input again; this name points at the original body text, element p { text }.
		assertHover(value, fileUri,
				"**Override:**\n```rnc\nparagraph = element p {" + LS
						+ "    mixed { inline* }" + LS
						+ "  }\n```\n\n**Original:**\n```rnc\nparagraph = element p { text }\n```",
				r(1, 2, 1, 11));
	}

	@Test
	public void testHoverOnOverrideShowsOverrideContent() throws BadLocationException {
		String fileUri = testFileUri("include-valid.rnc");
		String value = "include \"include-base.rnc\" {" + LS
				+ "  para|graph = element p {" + LS
				+ "    mixed { inline* }" + LS
				+ "  }" + LS
				+ "}";

		// The same input again; this name points at the overriding body, the mixed block quoted
		// across three lines.
		assertHover(value, fileUri,
				"**Override:**\n```rnc\nparagraph = element p {" + LS
						+ "    mixed { inline* }" + LS
						+ "  }\n```\n\n**Original:**\n```rnc\nparagraph = element p { text }\n```",
				r(1, 2, 1, 11));
	}

	@Test
	public void testHoverOnNonOverrideDefineNoOverrideLabel() throws BadLocationException {
		// A define that comes from no include gets only the plain code block, with neither the
		// Override nor the Original heading.
		String value = "start = con|tent" + LS
				+ "content = element content { text }";

		assertHover(value,
				"```rnc\ncontent = element content { text }\n```",
				r(0, 8, 0, 15));
	}

	@Test
	public void testHoverOnXsdDatatype() throws BadLocationException {
		// The datatypes declaration binds xsd to the XML Schema datatypes namespace. The lookup
		// depends on that binding; compare testHoverOnDatatypeNoDecl, where it is missing.
		String value = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS
				+ "start = element root {" + LS
				+ "  attribute id { xsd:int|eger }" + LS
				+ "}";

		// The range covers the prefixed name, not just its local part. "  attribute id { " is 17
		// characters, so xsd:integer starts at column 17, and its 11 characters end at 28. The
		// markdown shows only the local name, a description and a spec link.
		assertHover(value,
				"**integer**\n\nArbitrary-precision integer (no fractional part).\n\nSee [XSD Spec](https://www.w3.org/TR/xmlschema11-2/#integer)",
				r(2, 17, 2, 28));
	}

	@Test
	public void testHoverOnXsdDatatypeShowsLink() throws BadLocationException {
		// The range here is one shorter than for integer because xsd:string is 10 characters,
		// giving 17 to 27.
		String value = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS
				+ "start = element root {" + LS
				+ "  attribute id { xsd:str|ing }" + LS
				+ "}";

		assertHover(value,
				"**string**\n\nFinite-length sequence of characters.\n\nSee [XSD Spec](https://www.w3.org/TR/xmlschema11-2/#string)",
				r(2, 17, 2, 27));
	}

	@Test
	public void testHoverOnDatatypeNoDecl() throws BadLocationException {
		// This uses xsd:integer as above but with no datatypes declaration, so the xsd prefix is
		// bound to nothing.
		String value = "start = element root {" + LS
				+ "  attribute id { xsd:int|eger }" + LS
				+ "}";

		// assertHover is called with only the text and no expected markdown or range. This form is
		// used for the cursor positions that should produce no hover content.
		assertHover(value);
	}

	@Test
	public void testHoverOnCompatDatatype() throws BadLocationException {
		// The compat prefix is bound to the compatibility datatypes namespace. Names in it get a
		// different description line and link from the XSD ones.
		String value = "datatypes compat = \"http://relaxng.org/ns/compatibility/datatypes/1.0\"" + LS
				+ "start = element root {" + LS
				+ "  attribute id { compat:I|D }" + LS
				+ "}";

		// compat:ID is 9 characters starting at column 17, so the range is 17 to 26.
		assertHover(value,
				"**ID**\n\nXML compatibility datatype. Unique identifier for an element.\n\nSee [RELAX NG DTD Compatibility](https://relaxng.org/compatibility-20011203.html)",
				r(2, 17, 2, 26));
	}

	@Test
	public void testHoverOnCompatDatatypeIdref() throws BadLocationException {
		String value = "datatypes compat = \"http://relaxng.org/ns/compatibility/datatypes/1.0\"" + LS
				+ "start = element root {" + LS
				+ "  attribute ref { compat:IDR|EF }" + LS
				+ "}";

		// The attribute name ref is one letter longer than id, which moves the start to column 18.
		// compat:IDREF is 12 characters, so the range ends at 30.
		assertHover(value,
				"**IDREF**\n\nXML compatibility datatype. Reference to an element's ID.\n\nSee [RELAX NG DTD Compatibility](https://relaxng.org/compatibility-20011203.html)",
				r(2, 18, 2, 30));
	}

	@Test
	public void testHoverOnXsdDatatypeBoolean() throws BadLocationException {
		String value = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS
				+ "start = element root {" + LS
				+ "  attribute flag { xsd:bool|ean }" + LS
				+ "}";

		// The four-letter attribute name flag moves the start to column 19. xsd:boolean is 11
		// characters, so the range ends at 30.
		assertHover(value,
				"**boolean**\n\nBinary-valued logic: `true`, `false`, `1`, `0`.\n\nSee [XSD Spec](https://www.w3.org/TR/xmlschema11-2/#boolean)",
				r(2, 19, 2, 30));
	}

	@Test
	public void testHoverOnWhitespace() throws BadLocationException {
		// The pipe is at offset 0, before the leading spaces, so no token lies under the cursor.
		assertHover("|   start = root");
	}

	@Test
	public void testHoverOnUndefinedRef() throws BadLocationException {
		// unknown is a reference with no matching define anywhere in the text, so there is no
		// define to quote.
		assertHover("start = unkno|wn");
	}

}
