/*
 * Checks the snippet text that SnippetsBuilder produces: tabstops as "$n", placeholders as
 * "${n:text}" and choices as "${n|a,b|}". Most helpers can be called in two ways: one returns a
 * String, the other appends to a StringBuilder the caller passes in, keeping any text already
 * there. Placeholders escape backslash, dollar and closing brace. Choices also escape pipe and
 * comma, because those two characters split and end the list of values. The last tests build whole
 * XML element snippets by mixing helper calls with plain appends, so the order of the calls
 * decides the final text.
 */
package org.eclipse.lemminx.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Each test makes its own StringBuilder or checks a returned String, so no state is shared and the
 * tests can run in any order.
 */
public class SnippetsBuilderTest {

	// ---------- tabstops() single value ----------

	@Test
	public void tabstopZero() {
		// Index 0 gives "$0" with no braces. The index is written as a plain decimal number, so 99
		// gives "$99", as the large-index test checks.
		assertEquals("$0", SnippetsBuilder.tabstops(0));
	}

	@Test
	public void tabstopOne() {
		assertEquals("$1", SnippetsBuilder.tabstops(1));
	}

	@Test
	public void tabstopLargeIndex() {
		assertEquals("$99", SnippetsBuilder.tabstops(99));
	}

	@Test
	public void tabstopAppendToEmpty() {
		StringBuilder sb = new StringBuilder();
		// The builder overload's result is read back from the builder, so this test relies on the
		// call appending in place.
		SnippetsBuilder.tabstops(1, sb);
		assertEquals("$1", sb.toString());
	}

	@Test
	public void tabstopAppendToExisting() {
		StringBuilder sb = new StringBuilder("<element>");
		// Existing text is kept and the tabstop goes after it, giving "<element>$0" rather than
		// replacing the builder's content.
		SnippetsBuilder.tabstops(0, sb);
		assertEquals("<element>$0", sb.toString());
	}

	@Test
	public void tabstopAppendMultiple() {
		StringBuilder sb = new StringBuilder();
		SnippetsBuilder.tabstops(1, sb);
		// The separator is added by the test between the two calls, which shows that each call
		// writes at the builder's current end, in call order.
		sb.append(" ");
		SnippetsBuilder.tabstops(2, sb);
		assertEquals("$1 $2", sb.toString());
	}

	// ---------- placeholders() simple values ----------

	@Test
	public void placeholderBasic() {
		StringBuilder sb = new StringBuilder();
		// The placeholder helper is only used here in its builder form. It writes "${", the index,
		// ":", the text and "}".
		SnippetsBuilder.placeholders(1, "text", sb);
		assertEquals("${1:text}", sb.toString());
	}

	@Test
	public void placeholderIndexZero() {
		StringBuilder sb = new StringBuilder();
		SnippetsBuilder.placeholders(0, "final", sb);
		assertEquals("${0:final}", sb.toString());
	}

	@Test
	public void placeholderLargeIndex() {
		StringBuilder sb = new StringBuilder();
		SnippetsBuilder.placeholders(42, "value", sb);
		assertEquals("${42:value}", sb.toString());
	}

	@Test
	public void placeholderEmptyText() {
		StringBuilder sb = new StringBuilder();
		// Empty text still keeps the colon, so the result is "${1:}" and not a bare tabstop.
		SnippetsBuilder.placeholders(1, "", sb);
		assertEquals("${1:}", sb.toString());
	}

	@Test
	public void placeholderAppendToExisting() {
		StringBuilder sb = new StringBuilder("<tag>");
		SnippetsBuilder.placeholders(1, "val", sb);
		assertEquals("<tag>${1:val}", sb.toString());
	}

	@Test
	public void placeholderMultiple() {
		StringBuilder sb = new StringBuilder();
		SnippetsBuilder.placeholders(1, "first", sb);
		sb.append(" ");
		SnippetsBuilder.placeholders(2, "second", sb);
		assertEquals("${1:first} ${2:second}", sb.toString());
	}

	// ---------- placeholders() escaping: dollar sign ----------

	@Test
	public void placeholderEscapesDollar() {
		StringBuilder sb = new StringBuilder();
		// In Java source "\\$" is one backslash followed by a dollar, so the expected text is
		// ${1:\$100}. The dollar in the value gets a backslash so it cannot start a tabstop or a
		// variable.
		SnippetsBuilder.placeholders(1, "$100", sb);
		assertEquals("${1:\\$100}", sb.toString());
	}

	@Test
	public void placeholderEscapesDollarAtEnd() {
		StringBuilder sb = new StringBuilder();
		SnippetsBuilder.placeholders(1, "price$", sb);
		assertEquals("${1:price\\$}", sb.toString());
	}

	// ---------- placeholders() escaping: closing brace ----------

	@Test
	public void placeholderEscapesClosingBrace() {
		StringBuilder sb = new StringBuilder();
		// An unescaped closing brace would end the placeholder early, so "a}b" comes out as a\}b
		// inside the outer braces.
		SnippetsBuilder.placeholders(1, "a}b", sb);
		assertEquals("${1:a\\}b}", sb.toString());
	}

	@Test
	public void placeholderEscapesClosingBraceAtStart() {
		StringBuilder sb = new StringBuilder();
		SnippetsBuilder.placeholders(1, "}start", sb);
		assertEquals("${1:\\}start}", sb.toString());
	}

	// ---------- placeholders() escaping: backslash ----------

	@Test
	public void placeholderEscapesBackslash() {
		StringBuilder sb = new StringBuilder();
		// The value holds one backslash, and it is doubled to a\\b so it is not read as an escape
		// of the next character.
		SnippetsBuilder.placeholders(1, "a\\b", sb);
		assertEquals("${1:a\\\\b}", sb.toString());
	}

	@Test
	public void placeholderEscapesBackslashAtStart() {
		StringBuilder sb = new StringBuilder();
		SnippetsBuilder.placeholders(1, "\\start", sb);
		assertEquals("${1:\\\\start}", sb.toString());
	}

	@Test
	public void placeholderEscapesBackslashAtEnd() {
		StringBuilder sb = new StringBuilder();
		SnippetsBuilder.placeholders(1, "end\\", sb);
		assertEquals("${1:end\\\\}", sb.toString());
	}

	// ---------- placeholders() combined escaping ----------

	@Test
	public void placeholderEscapesMultipleDollars() {
		StringBuilder sb = new StringBuilder();
		SnippetsBuilder.placeholders(1, "$a$b$c", sb);
		assertEquals("${1:\\$a\\$b\\$c}", sb.toString());
	}

	@Test
	public void placeholderEscapesConsecutiveSpecialChars() {
		StringBuilder sb = new StringBuilder();
		// Traced: the value is a backslash then a dollar. The backslash becomes \\ and the dollar
		// becomes \$, so the output is \\\$, which is six backslashes and a dollar in the Java
		// literal.
		SnippetsBuilder.placeholders(1, "\\$", sb);
		assertEquals("${1:\\\\\\$}", sb.toString());
	}

	@Test
	public void placeholderEscapesSnippetVariable() {
		StringBuilder sb = new StringBuilder();
		// Only the dollar and the closing brace are escaped; the opening brace stays as it is,
		// giving \${name\}.
		SnippetsBuilder.placeholders(1, "${name}", sb);
		assertEquals("${1:\\${name\\}}", sb.toString());
	}

	@Test
	public void placeholderEscapesSnippetTabstop() {
		StringBuilder sb = new StringBuilder();
		SnippetsBuilder.placeholders(1, "$0", sb);
		assertEquals("${1:\\$0}", sb.toString());
	}

	@Test
	public void placeholderEscapesAllThreeSpecialChars() {
		StringBuilder sb = new StringBuilder();
		SnippetsBuilder.placeholders(1, "\\$}", sb);
		assertEquals("${1:\\\\\\$\\}}", sb.toString());
	}

	// ---------- placeholders() does NOT escape pipe and comma ----------

	@Test
	public void placeholderDoesNotEscapePipe() {
		StringBuilder sb = new StringBuilder();
		// Pipe and comma are special only inside choices, so placeholders pass them through
		// unchanged.
		SnippetsBuilder.placeholders(1, "a|b", sb);
		assertEquals("${1:a|b}", sb.toString());
	}

	@Test
	public void placeholderDoesNotEscapeComma() {
		StringBuilder sb = new StringBuilder();
		SnippetsBuilder.placeholders(1, "a,b", sb);
		assertEquals("${1:a,b}", sb.toString());
	}

	@Test
	public void placeholderDoesNotEscapePipeAndComma() {
		StringBuilder sb = new StringBuilder();
		SnippetsBuilder.placeholders(1, "a|b,c", sb);
		assertEquals("${1:a|b,c}", sb.toString());
	}

	// ---------- placeholders() realistic content ----------

	@Test
	public void placeholderWithXmlContent() {
		StringBuilder sb = new StringBuilder();
		// Angle brackets, quotes, the equals sign and the slash are not snippet syntax and stay as
		// they are.
		SnippetsBuilder.placeholders(1, "<element attr=\"value\"/>", sb);
		assertEquals("${1:<element attr=\"value\"/>}", sb.toString());
	}

	@Test
	public void placeholderWithNewlines() {
		StringBuilder sb = new StringBuilder();
		SnippetsBuilder.placeholders(1, "line1\nline2", sb);
		assertEquals("${1:line1\nline2}", sb.toString());
	}

	@Test
	public void placeholderOnlySpecialChars() {
		StringBuilder sb = new StringBuilder();
		SnippetsBuilder.placeholders(1, "$}\\", sb);
		// Traced: "$" becomes \$, "}" becomes \} and the backslash becomes \\, so the result is
		// ${1:\$\}\\}.
		assertEquals("${1:\\$\\}\\\\}", sb.toString());
	}

	// ---------- choice() basic values ----------

	@Test
	public void choiceThreeValues() {
		// The values are joined with commas in list order and wrapped as "${", the index, "|", the
		// values, "|}".
		assertEquals("${1|one,two,three|}",
				SnippetsBuilder.choice(1, Arrays.asList("one", "two", "three")));
	}

	@Test
	public void choiceSingleValue() {
		// A single value produces no comma at all.
		assertEquals("${1|only|}",
				SnippetsBuilder.choice(1, Collections.singletonList("only")));
	}

	@Test
	public void choiceTwoValues() {
		assertEquals("${1|a,b|}",
				SnippetsBuilder.choice(1, Arrays.asList("a", "b")));
	}

	@Test
	public void choiceLargeIndex() {
		assertEquals("${10|x,y|}",
				SnippetsBuilder.choice(10, Arrays.asList("x", "y")));
	}

	@Test
	public void choiceAppendToEmpty() {
		StringBuilder sb = new StringBuilder();
		// The three-argument overload appends to the builder. It should give the same text that
		// the two-argument form returns in choiceTwoValues.
		SnippetsBuilder.choice(1, Arrays.asList("a", "b"), sb);
		assertEquals("${1|a,b|}", sb.toString());
	}

	@Test
	public void choiceAppendToExisting() {
		StringBuilder sb = new StringBuilder("<attr=");
		SnippetsBuilder.choice(2, Arrays.asList("true", "false"), sb);
		assertEquals("<attr=${2|true,false|}", sb.toString());
	}

	// ---------- choice() escaping: dollar sign ----------

	@Test
	public void choiceEscapesDollar() {
		// Each value is escaped on its own before the values are joined. The comma between "$100"
		// and "$200" therefore stays a separator, while each dollar gets a backslash.
		assertEquals("${1|\\$100,\\$200|}",
				SnippetsBuilder.choice(1, Arrays.asList("$100", "$200")));
	}

	@Test
	public void choiceEscapesDollarAtEnd() {
		assertEquals("${1|price\\$|}",
				SnippetsBuilder.choice(1, Collections.singletonList("price$")));
	}

	// ---------- choice() escaping: comma ----------

	@Test
	public void choiceEscapesComma() {
		// A comma inside a value becomes \, so "a,b" stays one choice. Only the bare comma before
		// "c" separates values.
		assertEquals("${1|a\\,b,c|}",
				SnippetsBuilder.choice(1, Arrays.asList("a,b", "c")));
	}

	@Test
	public void choiceEscapesCommaAtStart() {
		assertEquals("${1|\\,start,end|}",
				SnippetsBuilder.choice(1, Arrays.asList(",start", "end")));
	}

	@Test
	public void choiceEscapesCommaAtEnd() {
		assertEquals("${1|end\\,,other|}",
				SnippetsBuilder.choice(1, Arrays.asList("end,", "other")));
	}

	// ---------- choice() escaping: pipe ----------

	@Test
	public void choiceEscapesPipe() {
		// A pipe inside a value is escaped, because a bare pipe would end the list of values
		// early.
		assertEquals("${1|a\\|b,c|}",
				SnippetsBuilder.choice(1, Arrays.asList("a|b", "c")));
	}

	@Test
	public void choiceEscapesPipeAtStart() {
		assertEquals("${1|\\|start,end|}",
				SnippetsBuilder.choice(1, Arrays.asList("|start", "end")));
	}

	@Test
	public void choiceEscapesPipeAtEnd() {
		assertEquals("${1|end\\|,other|}",
				SnippetsBuilder.choice(1, Arrays.asList("end|", "other")));
	}

	// ---------- choice() escaping: closing brace ----------

	@Test
	public void choiceEscapesClosingBrace() {
		assertEquals("${1|a\\}b|}",
				SnippetsBuilder.choice(1, Collections.singletonList("a}b")));
	}

	@Test
	public void choiceEscapesClosingBraceAtStart() {
		assertEquals("${1|\\}start|}",
				SnippetsBuilder.choice(1, Collections.singletonList("}start")));
	}

	// ---------- choice() escaping: backslash ----------

	@Test
	public void choiceEscapesBackslash() {
		assertEquals("${1|a\\\\b|}",
				SnippetsBuilder.choice(1, Collections.singletonList("a\\b")));
	}

	@Test
	public void choiceEscapesBackslashAtStart() {
		assertEquals("${1|\\\\start|}",
				SnippetsBuilder.choice(1, Collections.singletonList("\\start")));
	}

	@Test
	public void choiceEscapesBackslashAtEnd() {
		assertEquals("${1|end\\\\|}",
				SnippetsBuilder.choice(1, Collections.singletonList("end\\")));
	}

	@Test
	public void choiceEscapesConsecutiveBackslashes() {
		// The value has two backslashes. Each one is doubled, giving four in the output and eight
		// in the Java literal.
		assertEquals("${1|a\\\\\\\\b|}",
				SnippetsBuilder.choice(1, Collections.singletonList("a\\\\b")));
	}

	@Test
	public void choiceEscapesBackslashDollar() {
		assertEquals("${1|\\\\\\$|}",
				SnippetsBuilder.choice(1, Collections.singletonList("\\$")));
	}

	// ---------- choice() multiple specials ----------

	@Test
	public void choiceEscapesAllFiveSpecialChars() {
		// Traced: the five specials are backslash, dollar, closing brace, pipe and comma. Each one
		// gets a leading backslash, giving \\ \$ \} \| \, written with no spaces.
		assertEquals("${1|\\\\\\$\\}\\|\\,|}",
				SnippetsBuilder.choice(1, Collections.singletonList("\\$}|,")));
	}

	@Test
	public void choiceEscapesMultipleSpecialCharsInContext() {
		// Traced: "$1|2,3}" becomes \$1\|2\,3\}. Digits after the escaped dollar are copied
		// unchanged.
		assertEquals("${1|\\$1\\|2\\,3\\}|}",
				SnippetsBuilder.choice(1, Collections.singletonList("$1|2,3}")));
	}

	// ---------- choice() mixed values: escaping applied per-value ----------

	@Test
	public void choiceEscapesOnlyInValues() {
		// When one value has specials, only that value is escaped
		assertEquals("${1|normal,with\\$dollar|}",
				SnippetsBuilder.choice(1, Arrays.asList("normal", "with$dollar")));
	}

	@Test
	public void choiceEscapesInAllValues() {
		assertEquals("${1|\\$a,b\\|c,d\\,e|}",
				SnippetsBuilder.choice(1, Arrays.asList("$a", "b|c", "d,e")));
	}

	// ---------- choice() edge cases ----------

	@Test
	public void choiceOnlySpecialChars() {
		// The space between the specials is copied as is; only the five special characters get
		// backslashes.
		assertEquals("${1|\\$\\}\\\\ \\|\\,|}",
				SnippetsBuilder.choice(1, Collections.singletonList("$}\\ |,")));
	}

	@Test
	public void choiceWithSnippetLikeSyntax() {
		// Text that looks like a snippet is escaped so it shows up literally as a choice instead
		// of nesting a placeholder: ${1:text} becomes \${1:text\}.
		assertEquals("${1|\\${1:text\\}|}",
				SnippetsBuilder.choice(1, Collections.singletonList("${1:text}")));
	}

	@Test
	public void choiceWithXmlContent() {
		assertEquals("${1|<a>,<b>|}",
				SnippetsBuilder.choice(1, Arrays.asList("<a>", "<b>")));
	}

	@Test
	public void choiceWithNewlines() {
		// A newline in a value is neither escaped nor treated as a separator.
		assertEquals("${1|line1\nline2|}",
				SnippetsBuilder.choice(1, Collections.singletonList("line1\nline2")));
	}

	// ---------- Combined: realistic snippets ----------

	@Test
	public void combinedSnippetWithTabstopAndPlaceholder() {
		// Each helper call and each plain append adds to the end of the builder, so the steps must
		// follow the order of the final text: <element ${1:attr}="$2">$0</element>.
		StringBuilder sb = new StringBuilder("<element ");
		SnippetsBuilder.placeholders(1, "attr", sb);
		sb.append("=\"");
		SnippetsBuilder.tabstops(2, sb);
		sb.append("\">");
		SnippetsBuilder.tabstops(0, sb);
		sb.append("</element>");
		assertEquals("<element ${1:attr}=\"$2\">$0</element>", sb.toString());
	}

	@Test
	public void combinedSnippetWithChoiceAndTabstop() {
		StringBuilder sb = new StringBuilder("<element type=\"");
		// The choice is appended inside the attribute's quotes, right after the builder's starting
		// text.
		SnippetsBuilder.choice(1, Arrays.asList("int", "string"), sb);
		sb.append("\">");
		SnippetsBuilder.tabstops(0, sb);
		sb.append("</element>");
		assertEquals("<element type=\"${1|int,string|}\">$0</element>", sb.toString());
	}

	@Test
	public void combinedSnippetWithPlaceholderAndChoice() {
		StringBuilder sb = new StringBuilder("<");
		SnippetsBuilder.placeholders(1, "element", sb);
		sb.append(" ");
		SnippetsBuilder.choice(2, Arrays.asList("required", "optional"), sb);
		sb.append(">");
		SnippetsBuilder.tabstops(0, sb);
		sb.append("</");
		// Index 1 is used twice and the builder writes ${1:element} both times without checking
		// for repeats. In snippet syntax, placeholders that share an index are linked, so editing
		// one changes the other.
		SnippetsBuilder.placeholders(1, "element", sb);
		sb.append(">");
		assertEquals("<${1:element} ${2|required,optional|}>$0</${1:element}>", sb.toString());
	}

}
