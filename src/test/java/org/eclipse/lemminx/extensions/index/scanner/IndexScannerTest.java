/*
 * Exercises IndexScanner as a pull tokenizer: each next() call returns one IndexTokenType, and
 * getValue(), getLine(), getStartChar() and getEndChar() then describe that token until the
 * following call. EOS marks the end of input, and isPartial() reports whether a maxChars limit cut
 * the scan short. The two scanner helpers wrap a literal string in a StringReader, and tokenTypes
 * drains a scanner into a list so that whole token sequences can be compared. Each test opens its
 * scanner in try-with-resources so that it is closed even when an assertion fails.
 */
package org.eclipse.lemminx.extensions.index.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Unit tests for {@link IndexScanner}.
 *
 * Focus areas:
 * <ul>
 *   <li>Token types produced for all supported constructs</li>
 *   <li>localName derivation (namespace prefix stripping)</li>
 *   <li>Attribute name and value capture</li>
 *   <li>Partial-indexing truncation via maxChars</li>
 *   <li>Comments and CDATA are silently discarded</li>
 *   <li>Start/end character offsets for basic tokens</li>
 * </ul>
 */
public class IndexScannerTest {

	// ---- helpers ------------------------------------------------------------

	private static IndexScanner scanner(String xml) {
		// The one-argument constructor sets no character limit; testNoLimitFullScan expects such a
		// scan never to be partial.
		return new IndexScanner(new StringReader(xml));
	}

	private static IndexScanner scanner(String xml, int maxChars) {
		// maxChars is passed straight through; the tests below use 0, 10, the file length plus
		// 100, and half the file length.
		return new IndexScanner(new StringReader(xml), maxChars);
	}

	/**
	 * Records every token type up to but excluding EOS and ignores values and positions, so list
	 * equality checks both the order and the absence of extra tokens.
	 */
	private static List<IndexTokenType> tokenTypes(String xml) throws IOException {
		List<IndexTokenType> result = new ArrayList<>();
		try (IndexScanner s = scanner(xml)) {
			IndexTokenType t;
			// The loop ends only when next() returns EOS, so it relies on the scanner reaching EOS
			// on every input.
			while ((t = s.next()) != IndexTokenType.EOS) {
				result.add(t);
			}
		}
		return result;
	}

	// ---- empty / end-of-stream ----------------------------------------------

	@Test
	public void testEmptyDocument() throws IOException {
		try (IndexScanner s = scanner("")) {
			// Empty input produces EOS on the very first call, and the scan is not partial because
			// no characters were skipped.
			assertEquals(IndexTokenType.EOS, s.next());
			assertFalse(s.isPartial());
		}
	}

	// ---- processing instructions --------------------------------------------

	@Test
	public void testXmlDeclarationPI() throws IOException {
		try (IndexScanner s = scanner("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
			// The XML declaration is reported as an ordinary PI named "xml" rather than as a token
			// type of its own.
			assertEquals(IndexTokenType.PI_NAME, s.next());
			assertEquals("xml", s.getValue());
			assertEquals(IndexTokenType.PI_CONTENT, s.next());
			// Only a substring is checked here, so the exact spacing of the declaration content is
			// not pinned down.
			assertTrue(s.getValue().contains("version"));
			assertEquals(IndexTokenType.EOS, s.next());
		}
	}

	@Test
	public void testXmlModelPINameAndContent() throws IOException {
		try (IndexScanner s = scanner("<?xml-model href=\"schema.xsd\"?>")) {
			assertEquals(IndexTokenType.PI_NAME, s.next());
			assertEquals("xml-model", s.getValue());
			assertEquals(IndexTokenType.PI_CONTENT, s.next());
			// The content excludes the target name, the separating space and the closing "?>", but
			// keeps the quotes around the href value, unlike attribute values.
			assertEquals("href=\"schema.xsd\"", s.getValue());
			assertEquals(IndexTokenType.EOS, s.next());
		}
	}

	@Test
	public void testXmlModelPIWithSingleQuotedHref() throws IOException {
		try (IndexScanner s = scanner("<?xml-model href='schema.xsd'?>")) {
			// This call only steps past the PI_NAME token so that the content token can be
			// checked.
			s.next(); // PI_NAME
			assertEquals(IndexTokenType.PI_CONTENT, s.next());
			assertEquals("href='schema.xsd'", s.getValue());
		}
	}

	@Test
	public void testPIFollowedByElement() throws IOException {
		List<IndexTokenType> types = tokenTypes("<?xml-model href=\"s.xsd\"?><root/>");
		// Because the whole list is compared, this also shows that the self-closing "/>" produces
		// no end-tag token.
		assertEquals(List.of(
				IndexTokenType.PI_NAME,
				IndexTokenType.PI_CONTENT,
				IndexTokenType.START_TAG
		), types);
	}

	// ---- start tags: localName derivation -----------------------------------

	@Test
	public void testStartTagLocalName() throws IOException {
		try (IndexScanner s = scanner("<root/>")) {
			assertEquals(IndexTokenType.START_TAG, s.next());
			assertEquals("root", s.getValue());
			// A self-closing tag is followed directly by EOS, with no end-tag token.
			assertEquals(IndexTokenType.EOS, s.next());
		}
	}

	@Test
	public void testStartTagStripsNamespacePrefix() throws IOException {
		try (IndexScanner s = scanner("<xs:element/>")) {
			assertEquals(IndexTokenType.START_TAG, s.next());
			// The local name is the text after the colon, so the "xs" prefix does not appear in
			// the value.
			assertEquals("element", s.getValue()); // prefix xs: stripped
		}
	}

	@Test
	public void testStartTagStripsLongPrefix() throws IOException {
		try (IndexScanner s = scanner("<wsdl:definitions/>")) {
			assertEquals(IndexTokenType.START_TAG, s.next());
			assertEquals("definitions", s.getValue());
		}
	}

	@Test
	public void testMultipleStartTags() throws IOException {
		// The end tags </b> and </a> produce no tokens, so exactly three START_TAG tokens come
		// before EOS.
		try (IndexScanner s = scanner("<a><b><c/></b></a>")) {
			assertEquals(IndexTokenType.START_TAG, s.next());
			assertEquals("a", s.getValue());
			assertEquals(IndexTokenType.START_TAG, s.next());
			assertEquals("b", s.getValue());
			assertEquals(IndexTokenType.START_TAG, s.next());
			assertEquals("c", s.getValue());
			assertEquals(IndexTokenType.EOS, s.next());
		}
	}

	// ---- attributes ---------------------------------------------------------

	@Test
	public void testAttributeNameAndValue() throws IOException {
		// Attribute tokens come after the START_TAG of the element they belong to, always as a
		// name token followed by its value token.
		try (IndexScanner s = scanner("<root attr=\"value\"/>")) {
			assertEquals(IndexTokenType.START_TAG, s.next());
			assertEquals(IndexTokenType.ATTRIBUTE_NAME, s.next());
			assertEquals("attr", s.getValue());
			assertEquals(IndexTokenType.ATTRIBUTE_VALUE, s.next());
			assertEquals("value", s.getValue());
			assertEquals(IndexTokenType.EOS, s.next());
		}
	}

	@Test
	public void testAttributeNamePreservesNamespacePrefix() throws IOException {
		// Attribute names are NOT stripped of namespace prefixes
		try (IndexScanner s = scanner("<root xsi:schemaLocation=\"ns path\"/>")) {
			s.next(); // START_TAG
			assertEquals(IndexTokenType.ATTRIBUTE_NAME, s.next());
			assertEquals("xsi:schemaLocation", s.getValue());
			assertEquals(IndexTokenType.ATTRIBUTE_VALUE, s.next());
			// The value is returned whole, including its inner space; the scanner does not split
			// schemaLocation pairs.
			assertEquals("ns path", s.getValue());
		}
	}

	@Test
	public void testXmlnsAttribute() throws IOException {
		// Namespace declarations are emitted as plain attributes with the xmlns prefix kept and no
		// namespace resolution.
		try (IndexScanner s = scanner("<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>")) {
			s.next(); // START_TAG
			assertEquals(IndexTokenType.ATTRIBUTE_NAME, s.next());
			assertEquals("xmlns:xsi", s.getValue());
			assertEquals(IndexTokenType.ATTRIBUTE_VALUE, s.next());
			assertEquals("http://www.w3.org/2001/XMLSchema-instance", s.getValue());
		}
	}

	@Test
	public void testMultipleAttributes() throws IOException {
		// Attributes are emitted in source order, with each name immediately followed by its
		// value.
		try (IndexScanner s = scanner("<root a=\"1\" b=\"2\" c=\"3\"/>")) {
			s.next(); // START_TAG
			assertEquals(IndexTokenType.ATTRIBUTE_NAME, s.next());
			assertEquals("a", s.getValue());
			assertEquals(IndexTokenType.ATTRIBUTE_VALUE, s.next());
			assertEquals("1", s.getValue());
			assertEquals(IndexTokenType.ATTRIBUTE_NAME, s.next());
			assertEquals("b", s.getValue());
			assertEquals(IndexTokenType.ATTRIBUTE_VALUE, s.next());
			assertEquals("2", s.getValue());
			assertEquals(IndexTokenType.ATTRIBUTE_NAME, s.next());
			assertEquals("c", s.getValue());
			assertEquals(IndexTokenType.ATTRIBUTE_VALUE, s.next());
			assertEquals("3", s.getValue());
			assertEquals(IndexTokenType.EOS, s.next());
		}
	}

	@Test
	public void testSingleQuotedAttributeValue() throws IOException {
		try (IndexScanner s = scanner("<root attr='hello'/>")) {
			s.next(); // START_TAG
			s.next(); // ATTRIBUTE_NAME
			assertEquals(IndexTokenType.ATTRIBUTE_VALUE, s.next());
			// Single and double quotes are both removed from attribute values.
			assertEquals("hello", s.getValue());
		}
	}

	@Test
	public void testAttributeWithEmptyValue() throws IOException {
		try (IndexScanner s = scanner("<root attr=\"\"/>")) {
			s.next(); // START_TAG
			s.next(); // ATTRIBUTE_NAME
			assertEquals(IndexTokenType.ATTRIBUTE_VALUE, s.next());
			// An empty value still yields an ATTRIBUTE_VALUE token, whose value is the empty
			// string.
			assertEquals("", s.getValue());
		}
	}

	// ---- DOCTYPE ------------------------------------------------------------

	@Test
	public void testDoctypeSystemId() throws IOException {
		try (IndexScanner s = scanner("<!DOCTYPE root SYSTEM \"file.dtd\"><root/>")) {
			// A DOCTYPE with only a SYSTEM id yields one token; the root name "root" gets no token
			// of its own.
			assertEquals(IndexTokenType.DOCTYPE_SYSTEM_ID, s.next());
			assertEquals("file.dtd", s.getValue());
			assertEquals(IndexTokenType.START_TAG, s.next());
		}
	}

	@Test
	public void testDoctypePublicAndSystemId() throws IOException {
		try (IndexScanner s = scanner("<!DOCTYPE root PUBLIC \"-//W3C//DTD//EN\" \"file.dtd\"><root/>")) {
			// The PUBLIC id comes before the SYSTEM id, matching their order in the declaration.
			assertEquals(IndexTokenType.DOCTYPE_PUBLIC_ID, s.next());
			assertEquals("-//W3C//DTD//EN", s.getValue());
			assertEquals(IndexTokenType.DOCTYPE_SYSTEM_ID, s.next());
			assertEquals("file.dtd", s.getValue());
			assertEquals(IndexTokenType.START_TAG, s.next());
		}
	}

	@Test
	public void testDoctypeWithInternalSubset() throws IOException {
		// Internal subset '[ ... ]' must be skipped without affecting SYSTEM ID scanning
		try (IndexScanner s = scanner("<!DOCTYPE root SYSTEM \"file.dtd\" [<!ELEMENT root EMPTY>]><root/>")) {
			assertEquals(IndexTokenType.DOCTYPE_SYSTEM_ID, s.next());
			assertEquals("file.dtd", s.getValue());
			// The <!ELEMENT ...> inside the subset is not reported as a START_TAG; the next tag
			// token is the real root element.
			assertEquals(IndexTokenType.START_TAG, s.next());
		}
	}

	// ---- comments & CDATA (skipped silently) --------------------------------

	@Test
	public void testCommentSkipped() throws IOException {
		try (IndexScanner s = scanner("<!-- comment --><root/>")) {
			// The comment produces no token, so the first token is the element that follows it.
			assertEquals(IndexTokenType.START_TAG, s.next());
			assertEquals("root", s.getValue());
			assertEquals(IndexTokenType.EOS, s.next());
		}
	}

	@Test
	public void testCommentBetweenElements() throws IOException {
		try (IndexScanner s = scanner("<a><!-- skip --><b/></a>")) {
			assertEquals(IndexTokenType.START_TAG, s.next());
			assertEquals("a", s.getValue());
			assertEquals(IndexTokenType.START_TAG, s.next());
			assertEquals("b", s.getValue());
			assertEquals(IndexTokenType.EOS, s.next());
		}
	}

	@Test
	public void testCDATASkipped() throws IOException {
		// Markup-like text inside CDATA, such as "<inner/>" and "&", is not tokenized, so only the
		// outer root tag is reported.
		try (IndexScanner s = scanner("<root><![CDATA[some & content <inner/>]]></root>")) {
			assertEquals(IndexTokenType.START_TAG, s.next());
			assertEquals("root", s.getValue());
			assertEquals(IndexTokenType.EOS, s.next());
		}
	}

	// ---- maxChars / partial indexing ----------------------------------------

	@Test
	public void testNoLimitFullScan() throws IOException {
		try (IndexScanner s = scanner("<root attr=\"val\"/>")) {
			// The empty loop drains every token, so isPartial() is read only after EOS.
			while (s.next() != IndexTokenType.EOS) {}
			assertFalse(s.isPartial(), "Full scan must not be partial");
		}
	}

	@Test
	public void testMaxCharsZeroIsAlwaysPartial() throws IOException {
		// a 0-char limit always marks the scan as partial
		try (IndexScanner s = scanner("<root/>", 0)) {
			// Even this 7-character document is marked partial when the limit is 0.
			while (s.next() != IndexTokenType.EOS) {}
			assertTrue(s.isPartial(), "0-char limit must trigger partial");
		}
	}

	@Test
	public void testMaxCharsLimitTriggersPartial() throws IOException {
		// Enough text to exceed a 10-char limit
		String xml = "<root attr=\"value\" other=\"data\"/>";
		// The document is 33 characters long, more than three times the 10-character limit.
		try (IndexScanner s = scanner(xml, 10)) {
			while (s.next() != IndexTokenType.EOS) {}
			assertTrue(s.isPartial(), "Short limit must trigger partial");
		}
	}

	@Test
	public void testMaxCharsExceedsFileLengthIsNotPartial() throws IOException {
		// Limit is larger than the whole file — full scan
		String xml = "<root/>";
		// Here the limit is 107 characters against a 7-character document, so the whole input
		// fits.
		try (IndexScanner s = scanner(xml, xml.length() + 100)) {
			while (s.next() != IndexTokenType.EOS) {}
			assertFalse(s.isPartial(), "Limit beyond file length must not be partial");
		}
	}

	@Test
	public void testMaxCharsLargeFileCutsEarly() throws IOException {
		// Build a file whose later tokens (near end) should be excluded by a mid-file limit
		StringBuilder sb = new StringBuilder("<root>");
		for (int i = 0; i < 100; i++) {
			// Items 0 to 9 are 14 characters each and items 10 to 99 are 15, so the document is 6
			// + 140 + 1350 + 7 = 1503 characters and the limit below is 751.
			sb.append("<item a=\"v").append(i).append("\"/>");
		}
		sb.append("</root>");
		String xml = sb.toString();

		// Limit halfway through the document
		int limit = xml.length() / 2;
		try (IndexScanner s = scanner(xml, limit)) {
			while (s.next() != IndexTokenType.EOS) {}
			assertTrue(s.isPartial(), "Half-file limit must trigger partial");
		}
	}

	// ---- position tracking --------------------------------------------------

	@Test
	public void testStartTagPosition() throws IOException {
		try (IndexScanner s = scanner("<root/>")) {
			assertEquals(IndexTokenType.START_TAG, s.next());
			// Line numbers start at 0, and the span covers only the name, without the leading '<'.
			assertEquals(0, s.getLine());
			assertEquals(1, s.getStartChar()); // 'r' of "root" is at char 1
			assertEquals(5, s.getEndChar());   // 1 after last char of "root" (index 4) = 5
		}
	}

	@Test
	public void testAttributeNamePosition() throws IOException {
		try (IndexScanner s = scanner("<root attr=\"val\"/>")) {
			s.next(); // START_TAG
			assertEquals(IndexTokenType.ATTRIBUTE_NAME, s.next());
			// The name span ends at the '=' position, which keeps the end-exclusive convention
			// used for tag names.
			assertEquals(0, s.getLine());
			assertEquals(6, s.getStartChar());  // 'a' of "attr"
			assertEquals(10, s.getEndChar());   // 1 after 'r' = 10
		}
	}

	@Test
	public void testAttributeValuePosition() throws IOException {
		// "<root attr=\"val\"/>"
		// col 11 = '"',   col 12 = 'v',   col 15 = '"'
		// startChar = position after opening '"' = 12
		// endChar   = position of closing '"'    = 15
		try (IndexScanner s = scanner("<root attr=\"val\"/>")) {
			s.next(); // START_TAG
			s.next(); // ATTRIBUTE_NAME
			assertEquals(IndexTokenType.ATTRIBUTE_VALUE, s.next());
			assertEquals(0, s.getLine());
			assertEquals(12, s.getStartChar());  // 'v' of "val"
			// Both quotes fall outside the span: 15 - 12 = 3, which is the length of "val".
			assertEquals(15, s.getEndChar());    // closing '"' at index 15
		}
	}

	@Test
	public void testDoctypeSystemIdPosition() throws IOException {
		// "<!DOCTYPE root SYSTEM \"file.dtd\">"
		//  0123456789...
		// 'f' of "file.dtd" is at col 23
		// closing '"' is at col 31
		// startChar = 23, endChar = 31
		try (IndexScanner s = scanner("<!DOCTYPE root SYSTEM \"file.dtd\">")) {
			assertEquals(IndexTokenType.DOCTYPE_SYSTEM_ID, s.next());
			assertEquals(0, s.getLine());
			// 31 - 23 = 8, which is the length of "file.dtd"; as with attribute values, the quotes
			// are excluded.
			assertEquals(23, s.getStartChar());
			assertEquals(31, s.getEndChar());
			assertEquals("file.dtd", s.getValue());
		}
	}

	@Test
	public void testLineTrackingAfterNewline() throws IOException {
		// Line 0: "<root"
		// Line 1: "  attr=\"val\"/>"  — 'a' of "attr" is at line=1, col=2
		try (IndexScanner s = scanner("<root\n  attr=\"val\"/>")) {
			s.next(); // START_TAG on line 0
			assertEquals(IndexTokenType.ATTRIBUTE_NAME, s.next());
			// The newline moves the line counter to 1 before the attribute name is reached.
			assertEquals(1, s.getLine());
			assertEquals(IndexTokenType.ATTRIBUTE_VALUE, s.next());
			// attribute value is also on line 1
			assertEquals(1, s.getLine());
		}
	}

	@Test
	public void testXmlModelPIContentPosition() throws IOException {
		// "<?xml-model href=\"schema.xsd\"?>"
		//  col 11 is ' ', col 12 is 'h' start of content
		try (IndexScanner s = scanner("<?xml-model href=\"schema.xsd\"?>")) {
			s.next(); // PI_NAME
			assertEquals(IndexTokenType.PI_CONTENT, s.next());
			assertEquals(0, s.getLine());
			// "<?" takes columns 0 and 1 and "xml-model" takes columns 2 to 10, so after the space
			// at column 11 the content starts at 12.
			assertEquals(12, s.getStartChar()); // 'h' of "href"
		}
	}
}
