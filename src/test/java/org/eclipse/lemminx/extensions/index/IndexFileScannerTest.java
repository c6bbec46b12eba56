/*
 * Tests IndexFileScanner.scan by writing small XML, XSD and WSDL texts into a per-test temporary
 * directory, scanning each file, and checking the two outputs the scan fills in place: a list of
 * GrammarReference values and an ordered set of names. Each reference carries a kind, a zero-based
 * line, and start and end columns counted over the raw file text, with the end exclusive. Editing
 * a fixture string therefore shifts the expected numbers. The helpers wrap scan with an
 * effectively unlimited limit and empty extra lists, so only the partial-scan test passes its own
 * limit. Names are compared as sets, ignoring order.
 */
package org.eclipse.lemminx.extensions.index;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests for {@link IndexFileScanner}.
 */
public class IndexFileScannerTest {

	/**
	 * JUnit injects a fresh temporary directory for each test, so tests can reuse file names such
	 * as test.xml without seeing each other's files.
	 */
	@TempDir
	Path tempDir;

	/**
	 * Files.writeString writes the content as UTF-8, creating or replacing the file; the returned
	 * path is what the tests hand to the scanner.
	 */
	private Path writeFile(String name, String content) throws IOException {
		Path file = tempDir.resolve(name);
		Files.writeString(file, content);
		return file;
	}

	/**
	 * Runs a scan with Integer.MAX_VALUE as the limit and empty lists for the two parameters
	 * before the outputs, filling refs and names in place. The returned flag is the scanner's
	 * partial indicator, which is false when the whole file was read.
	 */
	private static boolean scan(Path path, List<GrammarReference> refs, Set<String> names) throws IOException {
		return IndexFileScanner.scan(path, Integer.MAX_VALUE, Collections.emptyList(), Collections.emptyList(), refs,
				names);
	}

	/**
	 * Scans once and keeps only the references, discarding the names into a throwaway set; names()
	 * does the reverse, so using both scans the file twice.
	 */
	private static List<GrammarReference> refs(Path path) throws IOException {
		List<GrammarReference> refs = new ArrayList<>();
		scan(path, refs, new LinkedHashSet<>());
		return refs;
	}

	private static Set<String> names(Path path) throws IOException {
		Set<String> names = new LinkedHashSet<>();
		scan(path, new ArrayList<>(), names);
		return names;
	}

	/**
	 * Returns the first reference of the given kind in list order, or fails with an AssertionError
	 * naming the kind when there is none.
	 */
	private static GrammarReference refOfKind(List<GrammarReference> refs, GrammarReference.Kind kind) {
		return refs.stream().filter(r -> r.kind() == kind).findFirst()
				.orElseThrow(() -> new AssertionError("No ref of kind " + kind));
	}

	/**
	 * Checks all five fields inside assertAll, so one failure report lists every wrong field
	 * rather than stopping at the first.
	 */
	private static void assertRef(GrammarReference ref, String value, GrammarReference.Kind kind, int line,
			int startChar, int endChar) {
		assertAll(() -> assertEquals(value, ref.value(), "value"), () -> assertEquals(kind, ref.kind(), "kind"),
				() -> assertEquals(line, ref.line(), "line"), () -> assertEquals(startChar, ref.startChar(), "startChar"),
				() -> assertEquals(endChar, ref.endChar(), "endChar"));
	}

	private static void assertNames(Set<String> names, String... expected) {
		// Set.of throws IllegalArgumentException on duplicate arguments, so each expected name
		// must be passed only once.
		Set<String> expectedSet = Set.of(expected);
		// The two directions are checked separately, so a failure names the missing and the
		// unexpected entries instead of only saying the sets differ.
		assertAll(() -> {
			Set<String> missing = new LinkedHashSet<>(expectedSet);
			missing.removeAll(names);
			assertTrue(missing.isEmpty(), "Missing names: " + missing);
		}, () -> {
			Set<String> extra = new LinkedHashSet<>(names);
			extra.removeAll(expectedSet);
			assertTrue(extra.isEmpty(), "Unexpected names: " + extra);
		});
	}

	@Test
	public void testXmlModelHref() throws IOException {
		Path file = writeFile("test.xml", "<?xml-model href=\"schema.xsd\"?>\n<root/>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		boolean partial = scan(file, refs, names);
		assertFalse(partial);
		assertEquals(1, refs.size());
		assertRef(refs.get(0), "schema.xsd", GrammarReference.Kind.XML_MODEL_HREF, 0, 18, 28);
		// "schema.xsd" has no slash, so its part after the last slash equals the whole path and
		// the set holds it once, beside the root element name.
		assertNames(names, "schema.xsd", "root");
	}

	@Test
	public void testXmlModelHrefWithType() throws IOException {
		Path file = writeFile("test.xml", "<?xml-model href=\"order.xsd\" type=\"application/xml\"?>\n<order/>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);
		assertEquals(1, refs.size());
		assertRef(refs.get(0), "order.xsd", GrammarReference.Kind.XML_MODEL_HREF, 0, 18, 27);
		// The type pseudo-attribute produces neither a reference nor a name; only the href value
		// is recorded.
		assertNames(names, "order.xsd", "order");
	}

	@Test
	public void testXmlModelHrefRelativePath() throws IOException {
		Path file = writeFile("test.xml", "<?xml-model href=\"../schemas/base.xsd\"?><root/>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);
		assertEquals(1, refs.size());
		assertRef(refs.get(0), "../schemas/base.xsd", GrammarReference.Kind.XML_MODEL_HREF, 0, 18, 37);
		// Both the relative path and its part after the last slash, "base.xsd", land in names.
		assertNames(names, "../schemas/base.xsd", "base.xsd", "root");
	}

	@Test
	public void testNoNamespaceSchemaLocation() throws IOException {
		Path file = writeFile("test.xml",
				"<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" + "      xsi:noNamespaceSchemaLocation=\"schema.xsd\"/>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);
		assertEquals(2, refs.size());
		assertRef(refs.get(0), "http://www.w3.org/2001/XMLSchema-instance", GrammarReference.Kind.NAMESPACE_DECL, 0, 17,
				58);
		assertRef(refs.get(1), "schema.xsd", GrammarReference.Kind.NO_NS_SCHEMA_LOCATION, 1, 37, 47);
		assertNames(names, "root", "http://www.w3.org/2001/XMLSchema-instance", "schema.xsd");
	}

	@Test
	public void testSchemaLocationPairs() throws IOException {
		// <root xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
		// xsi:schemaLocation="http://example.com/ns invoice.xsd"/>
		Path file = writeFile("test.xml",
				"<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
						+ "      xsi:schemaLocation=\"http://example.com/ns invoice.xsd\"/>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);
		// The schemaLocation value splits on whitespace into pairs. The first token of each pair
		// becomes a NAMESPACE_DECL and the second a SCHEMA_LOCATION, both on the attribute's line,
		// after the xmlns:xsi declaration.
		assertEquals(3, refs.size());
		assertRef(refs.get(0), "http://www.w3.org/2001/XMLSchema-instance", GrammarReference.Kind.NAMESPACE_DECL, 0, 17,
				58);
		// 6 spaces + `xsi:schemaLocation="` → ns starts 6+20=26, len 21 → 47
		assertRef(refs.get(1), "http://example.com/ns", GrammarReference.Kind.NAMESPACE_DECL, 1, 26, 47);
		// location starts 48, len 11 → 59
		assertRef(refs.get(2), "invoice.xsd", GrammarReference.Kind.SCHEMA_LOCATION, 1, 48, 59);
		assertNames(names, "root", "http://www.w3.org/2001/XMLSchema-instance", "http://example.com/ns", "invoice.xsd");
	}

	@Test
	public void testSchemaLocationMultiplePairs() throws IOException {
		Path file = writeFile("test.xml",
				"<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
						+ "      xsi:schemaLocation=\"http://ns1 a.xsd  http://ns2 b.xsd\"/>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);
		assertEquals(5, refs.size());
		assertRef(refs.get(0), "http://www.w3.org/2001/XMLSchema-instance", GrammarReference.Kind.NAMESPACE_DECL, 0, 17,
				58);
		assertRef(refs.get(1), "http://ns1", GrammarReference.Kind.NAMESPACE_DECL, 1, 26, 36);
		assertRef(refs.get(2), "a.xsd", GrammarReference.Kind.SCHEMA_LOCATION, 1, 37, 42);
		assertRef(refs.get(3), "http://ns2", GrammarReference.Kind.NAMESPACE_DECL, 1, 44, 54);
		assertRef(refs.get(4), "b.xsd", GrammarReference.Kind.SCHEMA_LOCATION, 1, 55, 60);
		assertNames(names, "root", "http://www.w3.org/2001/XMLSchema-instance", "http://ns1", "a.xsd", "http://ns2",
				"b.xsd");
	}

	@Test
	public void testXsIncludeSchemaLocation() throws IOException {
		// <xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema">
		//   <xs:include schemaLocation="common.xsd"/>
		// </xs:schema>
		// Line 0: `<xs:schema xmlns:xs="` (21) + `http://www.w3.org/2001/XMLSchema` (32) + `">` → 21-53, endChar 53
		// Line 1: 2 spaces + `<xs:include schemaLocation="` (28) → value starts at 30, len 10 → 40
		Path file = writeFile("types.xsd",
				"<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
						+ "  <xs:include schemaLocation=\"common.xsd\"/>\n" + "</xs:schema>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);
		assertEquals(2, refs.size());
		assertRef(refs.get(0), "http://www.w3.org/2001/XMLSchema", GrammarReference.Kind.NAMESPACE_DECL, 0, 21, 53);
		assertRef(refs.get(1), "common.xsd", GrammarReference.Kind.INCLUDE_SCHEMA_LOCATION, 1, 30, 40);
		// Element names enter the set without their prefix, so xs:schema and xs:include contribute
		// "schema" and "include".
		assertNames(names, "schema", "http://www.w3.org/2001/XMLSchema", "include", "common.xsd");
	}

	@Test
	public void testXsImportSchemaLocation() throws IOException {
		// <xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema">
		//   <xs:import namespace="http://example.com" schemaLocation="types.xsd"/>
		// </xs:schema>
		Path file = writeFile("service.xsd",
				"<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
						+ "  <xs:import namespace=\"http://example.com\" schemaLocation=\"types.xsd\"/>\n"
						+ "</xs:schema>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);
		assertEquals(2, refs.size());
		assertRef(refs.get(0), "http://www.w3.org/2001/XMLSchema", GrammarReference.Kind.NAMESPACE_DECL, 0, 21, 53);
		assertRef(refs.get(1), "types.xsd", GrammarReference.Kind.INCLUDE_SCHEMA_LOCATION, 1, 60, 69);
		assertNames(names, "schema", "http://www.w3.org/2001/XMLSchema", "import", "types.xsd");
	}

	@Test
	public void testHrefAttribute() throws IOException {
		// <xi:include xmlns:xi="http://www.w3.org/2001/XInclude"
		//             href="fragment.xml"/>
		// Line 1: 12 spaces + `href="` (6) → value at 18, len 12 → 30
		Path file = writeFile("doc.xml",
				"<xi:include xmlns:xi=\"http://www.w3.org/2001/XInclude\"\n" + "            href=\"fragment.xml\"/>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);
		assertEquals(2, refs.size());
		assertRef(refs.get(0), "http://www.w3.org/2001/XInclude", GrammarReference.Kind.NAMESPACE_DECL, 0, 22, 53);
		// The href value starts after 12 spaces and `href="` at column 18, and the 12-character
		// "fragment.xml" ends at 30.
		assertRef(refs.get(1), "fragment.xml", GrammarReference.Kind.HREF, 1, 18, 30);
		assertNames(names, "include", "http://www.w3.org/2001/XInclude", "fragment.xml");
	}

	@Test
	public void testWsdlImportLocation() throws IOException {
		// <wsdl:definitions xmlns:wsdl="http://schemas.xmlsoap.org/wsdl/">
		//   <wsdl:import location="types.wsdl" namespace="http://example.com/types"/>
		// </wsdl:definitions>
		Path file = writeFile("service.wsdl",
				"<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\">\n"
						+ "  <wsdl:import location=\"types.wsdl\" namespace=\"http://example.com/types\"/>\n"
						+ "</wsdl:definitions>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);
		assertEquals(2, refs.size());
		assertRef(refs.get(0), "http://schemas.xmlsoap.org/wsdl/", GrammarReference.Kind.NAMESPACE_DECL, 0, 30, 62);
		// A wsdl:import location is reported with the HREF kind, starting at 25, which is 2 spaces
		// plus `<wsdl:import location="` (23). Its namespace attribute, like the one on xs:import,
		// adds nothing.
		assertRef(refs.get(1), "types.wsdl", GrammarReference.Kind.HREF, 1, 25, 35);
		assertNames(names, "definitions", "http://schemas.xmlsoap.org/wsdl/", "import", "types.wsdl");
	}

	// ── DOCTYPE ───────────────────────────────────────────────────────────────

	@Test
	public void testDoctypeSystem() throws IOException {
		Path file = writeFile("config.xml", "<!DOCTYPE config SYSTEM \"config.dtd\">\n<config/>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);
		assertEquals(1, refs.size());
		// `<!DOCTYPE config SYSTEM "` is 25 characters, so "config.dtd" spans 25 to 35; the
		// doctype name and the root element share the name "config".
		assertRef(refs.get(0), "config.dtd", GrammarReference.Kind.DOCTYPE_SYSTEM, 0, 25, 35);
		assertNames(names, "config.dtd", "config");
	}

	@Test
	public void testDoctypePublicAndSystem() throws IOException {
		Path file = writeFile("page.xml", "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0//EN\" \"xhtml1.dtd\">\n"
				+ "<html/>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);
		assertEquals(2, refs.size());
		// With PUBLIC, both identifiers are reported in document order. The public id spans 23 to
		// 48, and the `" "` between the quoted literals moves the system id to 51, ending at 61.
		assertRef(refs.get(0), "-//W3C//DTD XHTML 1.0//EN", GrammarReference.Kind.DOCTYPE_PUBLIC, 0, 23, 48);
		assertRef(refs.get(1), "xhtml1.dtd", GrammarReference.Kind.DOCTYPE_SYSTEM, 0, 51, 61);
		assertNames(names, "-//W3C//DTD XHTML 1.0//EN", "xhtml1.dtd", "html");
	}

	@Test
	public void testXmlnsDeclaration() throws IOException {
		// Cols: `<root ` + `xmlns="` → ns starts at 13, len 21 → 34
		Path file = writeFile("test.xml", "<root xmlns=\"http://example.com/ns\"/>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);
		assertEquals(1, refs.size());
		// A default xmlns with no prefix still yields a NAMESPACE_DECL.
		assertRef(refs.get(0), "http://example.com/ns", GrammarReference.Kind.NAMESPACE_DECL, 0, 13, 34);
		assertNames(names, "root", "http://example.com/ns");
	}

	@Test
	public void testElementNamesInBloomFilter() throws IOException {
		Path file = writeFile("types.xsd",
				"<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
						+ "  <xs:element name=\"person\"/>\n" + "  <xs:complexType name=\"PersonType\"/>\n"
						+ "</xs:schema>");
		// Values of name attributes join the set, while the attribute names themselves, such as
		// name, do not.
		assertNames(names(file), "schema", "http://www.w3.org/2001/XMLSchema", "element", "person", "complexType",
				"PersonType");
	}

	@Test
	public void testSymbolNamesForXsdAttributes() throws IOException {
		Path file = writeFile("service.xsd",
				"<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
						+ "  <xs:element name=\"person\" type=\"PersonType\"\n"
						+ "              substitutionGroup=\"entity\"/>\n" + "  <xs:complexType name=\"employee\">\n"
						+ "    <xs:extension base=\"PersonType\"/>\n" + "  </xs:complexType>\n" + "</xs:schema>");
		// Values of type, substitutionGroup and base also join the set, and the duplicate
		// "PersonType" is kept once.
		assertNames(names(file), "schema", "http://www.w3.org/2001/XMLSchema", "element", "person", "PersonType",
				"entity", "complexType", "employee", "extension");
	}

	@Test
	public void testSymbolNamesStripPrefixToo() throws IOException {
		Path file = writeFile("service.xsd",
				"<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
						+ "  <xs:element type=\"tns:PersonType\"/>\n" + "</xs:schema>");
		// A prefixed value adds both its full form and the part after the colon.
		assertNames(names(file), "schema", "http://www.w3.org/2001/XMLSchema", "element", "tns:PersonType",
				"PersonType");
	}

	// ── File paths in bloom filter ────────────────────────────────────────────

	@Test
	public void testFilePathAndBasenameInNames() throws IOException {
		Path file = writeFile("test.xml",
				"<root xsi:noNamespaceSchemaLocation=\"schemas/types.xsd\"\n"
						+ "      xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
		// The location attribute precedes the xmlns:xsi declaration and is still recognised; its
		// path contributes itself and "types.xsd".
		assertNames(names(file), "root", "schemas/types.xsd", "types.xsd",
				"http://www.w3.org/2001/XMLSchema-instance");
	}

	// ── Multiple grammar refs ─────────────────────────────────────────────────

	@Test
	public void testMultipleGrammarRefs() throws IOException {
		// Line 1: processing instruction — Line 2: namespace decl — Line 3:
		// noNamespaceSchemaLocation
		Path file = writeFile("complex.xml",
				"<?xml version=\"1.0\"?>\n" + "<?xml-model href=\"model.rng\"?>\n"
						+ "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
						+ "      xsi:noNamespaceSchemaLocation=\"schema.xsd\"/>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();

		scan(file, refs, names);
		assertEquals(3, refs.size());

		assertRef(refs.get(0), "model.rng", GrammarReference.Kind.XML_MODEL_HREF, 1, 18, 27);
		assertRef(refs.get(1), "http://www.w3.org/2001/XMLSchema-instance", GrammarReference.Kind.NAMESPACE_DECL, 2,
				17, 58);
		assertRef(refs.get(2), "schema.xsd", GrammarReference.Kind.NO_NS_SCHEMA_LOCATION, 3, 37, 47);

		assertNames(names, "model.rng", "root", "http://www.w3.org/2001/XMLSchema-instance", "schema.xsd");
	}

	// ── Position details ──────────────────────────────────────────────────────

	@Test
	public void testXmlModelHrefPositions() throws IOException {
		Path file = writeFile("test.xml", "<?xml-model href=\"schema.xsd\"?><root/>");
		GrammarReference ref = refOfKind(refs(file), GrammarReference.Kind.XML_MODEL_HREF);
		assertRef(ref, "schema.xsd", GrammarReference.Kind.XML_MODEL_HREF, 0, 18, 28);
		// For an undecoded value, length() equals endChar minus startChar: 28 - 18 = 10.
		assertEquals(10, ref.length());
	}

	@Test
	public void testNoNamespaceSchemaLocationPositions() throws IOException {
		Path file = writeFile("test.xml", "<root xsi:noNamespaceSchemaLocation=\"schema.xsd\"/>");
		GrammarReference ref = refOfKind(refs(file), GrammarReference.Kind.NO_NS_SCHEMA_LOCATION);
		// No xmlns:xsi declaration exists here, yet the xsi-prefixed attribute is still reported;
		// 37 is `<root ` (6) plus `xsi:noNamespaceSchemaLocation="` (31).
		assertRef(ref, "schema.xsd", GrammarReference.Kind.NO_NS_SCHEMA_LOCATION, 0, 37, 47);
	}

	@Test
	public void testDoctypeSystemPositions() throws IOException {
		Path file = writeFile("test.xml", "<!DOCTYPE root SYSTEM \"file.dtd\"><root/>");
		GrammarReference ref = refOfKind(refs(file), GrammarReference.Kind.DOCTYPE_SYSTEM);
		// `<!DOCTYPE root SYSTEM "` is 23 characters, and the 8-character "file.dtd" ends at 31.
		assertRef(ref, "file.dtd", GrammarReference.Kind.DOCTYPE_SYSTEM, 0, 23, 31);
	}

	// ── XML entity decoding ───────────────────────────────────────────────────

	@Test
	public void testEntityDecodingInHref() throws IOException {
		Path file = writeFile("test.xml", "<?xml-model href=\"a&amp;b.xsd\"?><root/>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);
		assertEquals(1, refs.size());
		// value() is entity-decoded ("a&b.xsd", 7 characters), but the span covers the raw
		// `a&amp;b.xsd`: 18 + 11 = 29. length() follows the span, so it is 11, not 7.
		assertRef(refs.get(0), "a&b.xsd", GrammarReference.Kind.XML_MODEL_HREF, 0, 18, 29);
		assertEquals(11, refs.get(0).length());
		assertNames(names, "a&b.xsd", "root");
	}

	@Test
	public void testEntityDecodingInSchemaLocation() throws IOException {
		Path file = writeFile("test.xml",
				"<root xsi:noNamespaceSchemaLocation=\"a&amp;b.xsd\"\n"
						+ "      xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);
		assertEquals(2, refs.size());
		// The location attribute comes first in the tag, so its reference comes first. Its decoded
		// value is "a&b.xsd", while the span 37 to 48 covers the 11 raw characters.
		assertRef(refs.get(0), "a&b.xsd", GrammarReference.Kind.NO_NS_SCHEMA_LOCATION, 0, 37, 48);
		assertRef(refs.get(1), "http://www.w3.org/2001/XMLSchema-instance", GrammarReference.Kind.NAMESPACE_DECL,
				1, 17, 58);
		assertNames(names, "root", "a&b.xsd", "http://www.w3.org/2001/XMLSchema-instance");
	}

	// ── Partial scan ──────────────────────────────────────────────────────────

	@Test
	public void testPartialScanStopsEarly() throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml-model href=\"schema.xsd\"?>\n");
		sb.append("<root>\n");
		// Grows the body past 500 characters, far beyond the limit of 60 used below, while the
		// href sits within the first 31 characters.
		while (sb.length() < 500) {
			sb.append("  <item attr=\"value\"/>\n");
		}
		sb.append("</root>");

		Path file = writeFile("test.xml", sb.toString());
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		// Calls the scanner directly so it can pass 60 as the limit instead of the helper's
		// Integer.MAX_VALUE.
		boolean partial = IndexFileScanner.scan(file, 60, Collections.emptyList(), Collections.emptyList(), refs, names);
		assertTrue(partial, "Scan must be partial when limit is hit");
		// Only the early href is checked; nothing is asserted about what was or was not collected
		// past the cut.
		assertTrue(refs.stream().anyMatch(r -> "schema.xsd".equals(r.value())),
				"Ref before the limit must still be collected");
	}

	@Test
	public void testFullScanIsNotPartial() throws IOException {
		Path file = writeFile("test.xml", "<?xml-model href=\"schema.xsd\"?><root/>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		boolean partial = scan(file, refs, names);
		assertFalse(partial);
	}

	// ── Edge cases ────────────────────────────────────────────────────────────

	@Test
	public void testEmptyFile() throws IOException {
		Path file = writeFile("empty.xml", "");
		// Each helper runs its own scan, and an empty file yields neither references nor names.
		assertTrue(refs(file).isEmpty());
		assertTrue(names(file).isEmpty());
	}

	@Test
	public void testFileWithNoGrammarRefs() throws IOException {
		Path file = writeFile("plain.xml", "<root>\n" + "  <child attr=\"value\"/>\n" + "</root>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);
		// The value of attr is not a name; only the two element names enter the set.
		assertTrue(refs.isEmpty(), "No grammar refs expected");
		assertNames(names, "root", "child");
	}

	@Test
	public void testXsdWithTypeRefs() throws IOException {
		Path file = writeFile("schema.xsd",
				"<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n" + "  <xs:element name=\"person\" type=\"xs:string\"\n"
						+ "              ref=\"address\" substitutionGroup=\"entity\"/>\n"
						+ "  <xs:complexType>\n" + "    <xs:extension base=\"BaseType\"/>\n"
						+ "  </xs:complexType>\n" + "</xs:schema>");
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		scan(file, refs, names);

		// The complexType has no name attribute, so it contributes only its element name. The
		// values of type, ref, substitutionGroup and base all join the set, with "xs:string" also
		// stripped to "string".
		assertNames(names, "schema", "http://www.w3.org/2001/XMLSchema", "element", "person", "xs:string", "string",
				"address", "entity", "complexType", "extension", "BaseType");
		// None of those attributes produce references, so the xmlns:xs declaration is the only
		// one.
		assertEquals(1, refs.size());
		assertRef(refs.get(0), "http://www.w3.org/2001/XMLSchema", GrammarReference.Kind.NAMESPACE_DECL, 0, 21, 53);
	}
}
