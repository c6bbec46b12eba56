/*
 * Holds a fixed table from RNC keyword to a markdown hover text, and wraps RNC source in a fenced
 * code block tagged rnc. Each text has the same shape: the keyword's syntax in bold and italics
 * with a link, a blank line, a description, and an examples fence that uses the same rnc tag as
 * fence(). keyword() is a plain lookup in that table, and fence() builds a string without touching
 * the table; neither method keeps state between calls.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.Map;

/**
 * The markdown documentation of the RNC keywords (syntax, a link to the
 * tutorial, a description and examples) and the code block that shows RNC
 * source.
 */
final class RNCDocumentation {

	/**
	 * Map.ofEntries builds an immutable map and rejects duplicate keys and null keys or values
	 * when the class is initialized, so a keyword added twice makes every use of the class fail.
	 * Keys are exact, case-sensitive words: notAllowed matches but notallowed does not. The entry
	 * for the word default documents the whole default namespace declaration. The keys string and
	 * token also appear as names in the XSD datatype table, where their descriptions differ. The
	 * iteration order of this map is unspecified, which does not matter because the map is only
	 * read through get.
	 */
	private static final Map<String, String> KEYWORDS = Map.ofEntries(
			Map.entry("attribute", "**attribute** *nameClass* `{` *pattern* `}` — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2814218)\n\n"
					+ "Defines an attribute pattern that matches an XML attribute. The *nameClass* specifies which attribute names match, and the *pattern* describes the allowed value.\n\n"
					+ "By default, attributes are required. Use `?` to make them optional: `attribute id { text }?`.\n\n"
					+ "**Examples:**\n```rnc\nattribute href { xsd:anyURI }\nattribute type { \"simple\" | \"complex\" }\nattribute id { text }?\n```"),
			Map.entry("datatypes", "**datatypes** *prefix* `=` *anyURILiteral* — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2817679)\n\n"
					+ "Declares a datatypes library prefix. The most common datatype library is XML Schema datatypes (`xsd`), which provides types like `xsd:string`, `xsd:integer`, `xsd:anyURI`, etc.\n\n"
					+ "**Examples:**\n```rnc\ndatatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"\nattribute age { xsd:positiveInteger }\n```"),
			Map.entry("default", "**default namespace** [ *prefix* ] `=` *anyURILiteral* — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2819036)\n\n"
					+ "Declares the default namespace: element names without a prefix belong to it. A prefix may be bound to the same namespace in the same declaration.\n\n"
					+ "**Examples:**\n```rnc\ndefault namespace = \"http://www.w3.org/1999/xhtml\"\ndefault namespace html = \"http://www.w3.org/1999/xhtml\"\n```"),
			Map.entry("div", "**div** `{` *grammarContent* `}` — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2820694)\n\n"
					+ "Groups grammar definitions for organizational purposes. Has no semantic effect — `div` blocks are transparent and their contents are treated as if written directly at the enclosing level.\n\n"
					+ "**Examples:**\n```rnc\ndiv {\n  heading = element h1 { text }\n  paragraph = element p { text }\n}\n```"),
			Map.entry("element", "**element** *nameClass* `{` *pattern* `}` — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2814100)\n\n"
					+ "Defines an element pattern that matches an XML element. The *nameClass* specifies which element names match, and the *pattern* describes the allowed content.\n\n"
					+ "A *nameClass* can be a simple name (`element root { ... }`), a choice (`element (a | b) { ... }`), a wildcard (`element * { ... }`), or a wildcard with exclusions (`element * - local:* { ... }`).\n\n"
					+ "**Examples:**\n```rnc\nelement root { text }\nelement name { xsd:string }\nelement (bold | italic) { text }\n```"),
			Map.entry("empty", "**empty** — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2819693)\n\n"
					+ "Matches empty content: no text, no child elements. An element with the `empty` pattern may only contain attributes (if specified separately).\n\n"
					+ "**Examples:**\n```rnc\nelement br { empty }\nelement img { attribute src { xsd:anyURI }, empty }\n```"),
			Map.entry("external", "**external** *anyURILiteral* [ *inherit* ] — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2820475)\n\n"
					+ "References an external RELAX NG grammar and uses its start pattern as a sub-pattern. Unlike `include`, which merges definitions, `external` simply uses the other grammar's content.\n\n"
					+ "**Examples:**\n```rnc\nstart = external \"other.rnc\"\nfoo = element foo { external \"bar-content.rnc\" }\n```"),
			Map.entry("grammar", "**grammar** `{` *grammarContent* `}` — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2820694)\n\n"
					+ "Defines an explicit grammar block containing `start` and named definitions. Every RNC file is implicitly a grammar, so `grammar { ... }` is mainly used for nested grammars.\n\n"
					+ "A nested grammar creates a new scope for definitions and has its own `start` pattern. Use `parent` to reference the enclosing grammar's definitions.\n\n"
					+ "**Examples:**\n```rnc\nelement root {\n  grammar {\n    start = element child { parent content }\n  }\n}\n```"),
			Map.entry("include", "**include** *anyURILiteral* (reference) — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2820475)\n\n"
					+ "Merges definitions from another RNC grammar file into the current grammar. The included defines become available as references.\n\n"
					+ "**Example:**\n```rnc\ninclude \"inline.rnc\"\n\n"
					+ "start = element doc {\n  paragraph+\n}\n```"),
			Map.entry("inherit", "**inherit** — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2819036)\n\n"
					+ "Used in namespace declarations to inherit the default namespace from the including grammar.\n\n"
					+ "**Examples:**\n```rnc\nnamespace local = inherit\ninclude \"other.rnc\" inherit\n```"),
			Map.entry("list", "**list** `{` *pattern* `}` — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2816748)\n\n"
					+ "Matches a whitespace-separated list of tokens. The text content is split on whitespace, and each token must match the inner *pattern*.\n\n"
					+ "**Examples:**\n```rnc\nattribute points { list { xsd:double+ } }\nelement classes { list { xsd:token+ } }\n```"),
			Map.entry("mixed", "**mixed** `{` *pattern* `}` — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2816748)\n\n"
					+ "Allows mixed content: text interspersed with child elements matching the inner *pattern*. Equivalent to `(text | pattern)*`.\n\n"
					+ "**Examples:**\n```rnc\nelement p {\n  mixed {\n    element b { text }*\n    & element i { text }*\n  }\n}\n```"),
			Map.entry("namespace", "**namespace** *prefix* `=` *anyURILiteral* — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2819036)\n\n"
					+ "Declares a namespace prefix for use in element and attribute names. The prefix can then be used with a colon to qualify names: `prefix:localName`.\n\n"
					+ "**Examples:**\n```rnc\nnamespace a = \"http://relaxng.org/ns/compatibility/annotations/1.0\"\nnamespace html = \"http://www.w3.org/1999/xhtml\"\nstart = element html:html { text }\n```"),
			Map.entry("notAllowed", "**notAllowed** — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2819693)\n\n"
					+ "A pattern that never matches. Used as the identity element for choice (`|`) — combining anything with `notAllowed` via choice yields the other pattern unchanged.\n\n"
					+ "Commonly used for extensibility: a define starts as `notAllowed` and is extended via `|=` in including grammars.\n\n"
					+ "**Examples:**\n```rnc\nextra.content = notAllowed\nextra.content |= element note { text }\n```"),
			Map.entry("parent", "**parent** *name* — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2820694)\n\n"
					+ "References a named definition in the parent grammar when used inside a nested `grammar { ... }` block.\n\n"
					+ "**Examples:**\n```rnc\ncommon = text\nstart = element root {\n  grammar {\n    start = element child { parent common }\n  }\n}\n```"),
			Map.entry("start", "**start** `=` *pattern* — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2814100)\n\n"
					+ "Defines the start pattern of the grammar — the pattern that the root element must match.\n\n"
					+ "Every grammar must have exactly one `start` declaration. Multiple `start` declarations can be combined using `|=` (choice) or `&=` (interleave).\n\n"
					+ "**Examples:**\n```rnc\nstart = element root { text }\nstart = myDefine\nstart |= element alternate { text }\n```"),
			Map.entry("string", "**string** [ *params* ] — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2817679)\n\n"
					+ "Built-in datatype that matches a string value with whitespace preserved. This is the default datatype when no library is specified.\n\n"
					+ "**Examples:**\n```rnc\nattribute type { string \"fixed\" }\nelement value { string }\n```"),
			Map.entry("text", "**text** — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2814100)\n\n"
					+ "Matches any text content, including the empty string. When used inside an element pattern, it allows the element to contain arbitrary character data.\n\n"
					+ "The `text` pattern is idempotent: `text, text` is equivalent to `text`.\n\n"
					+ "**Examples:**\n```rnc\nelement name { text }\nelement description { text }\n```"),
			Map.entry("token", "**token** [ *params* ] — [Spec](https://relaxng.org/compact-tutorial-20030326.html#id2817679)\n\n"
					+ "Built-in datatype that matches a tokenized string: leading and trailing whitespace is stripped, and internal whitespace is collapsed to single spaces before comparison.\n\n"
					+ "**Examples:**\n```rnc\nattribute class { token \"main\" }\nelement name { token }\n```"));

	/**
	 * Only static members; the class is not instantiated.
	 */
	private RNCDocumentation() {
	}

	/**
	 * Returns the documentation of a keyword, or null when the word is not one.
	 */
	static String keyword(String keyword) {
		// A plain get on the immutable map, so the argument must be the bare word exactly as
		// written. For example, element returns the element text, while Element or element{ return
		// null. Immutable maps built by Map.ofEntries throw NullPointerException on a null key
		// instead of returning null, so callers must not pass null.
		return KEYWORDS.get(keyword);
	}

	/**
	 * Returns the RNC source as a markdown code block.
	 */
	static String fence(String source) {
		// The source is inserted verbatim between the opening tag and a line break before the
		// closing fence. Example: a = text becomes the rnc tag line, then a = text, then the
		// closing fence, each on its own line. A source that already ends with a line break leaves
		// an empty line before the fence. A null source prints as the word null through string
		// concatenation.
		return "```rnc\n" + source + "\n```";
	}
}
