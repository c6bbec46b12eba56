/*
 * These tests check that a catalog reference participant, given a parsed XML catalog and a cursor
 * on one of its entries, reports the workspace files whose grammar references use that entry's
 * identifier. Each test writes small XML files into a temporary directory and indexes them into a
 * fresh WorkspaceIndex. It then wraps one entry in a catalog document, works out the cursor
 * position from the source text, and collects the Locations that findReference adds to a list. The
 * live-document tests also hand the participant a supplier of document providers, so that
 * open-file content can override the positions cached in the index.
 */
package org.eclipse.lemminx.extensions.index;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.services.IXMLDocumentProvider;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests for {@link WorkspaceIndexCatalogReferenceParticipant}.
 *
 * The participant finds which workspace files use the catalog *identifier*
 * referenced at the cursor position in the currently open catalog document.
 * Only files whose grammar reference references the identifier by value are
 * returned — direct file-to-file references (noNamespaceSchemaLocation without
 * namespace, for example) are not returned.
 */
public class WorkspaceIndexCatalogReferenceParticipantTest {

	/**
	 * JUnit gives each test its own directory, so files indexed in one test never show up in
	 * another, and the endsWith checks on file names are unambiguous.
	 */
	@TempDir
	Path tempDir;

	/**
	 * Recreated in setUp for every test, so the index starts empty each time.
	 */
	private WorkspaceIndex index;
	private WorkspaceIndexCatalogReferenceParticipant participant;

	/**
	 * Never throws, so each search runs to completion.
	 */
	private static final CancelChecker NO_CANCEL = () -> {
		// no-op
	};

	/**
	 * The flag passed as true asks for the declaration to be included in the results.
	 */
	private static final ReferenceContext INCLUDE_DECL = new ReferenceContext(true);

	@BeforeEach
	public void setUp() {
		index = new WorkspaceIndex();
		// The participant is built before any file is indexed, so the tests rely on it reading the
		// shared index when queried rather than copying it at construction.
		participant = new WorkspaceIndexCatalogReferenceParticipant(index);
	}

	// ===== URI entry =====

	@Test
	public void testFindReferenceOnUriEntry_viaXmlns() throws IOException {
		// Referencing doc: default namespace is "http://foo".
		Path xml = tempDir.resolve("data.xml");
		Files.writeString(xml, "<data xmlns=\"http://foo\"/>");
		index.indexFile(xml);

		// A schema importing the namespace is not expected among the results.
		Path xsd = tempDir.resolve("schema.xsd");
		// This schema imports the same namespace as the catalog entry's name, but the assertion
		// below expects only data.xml.
		Files.writeString(xsd,
				"<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<xs:import namespace=\"http://foo\" schemaLocation=\"data2.xsd\"/>"
				+ "</xs:schema>");
		index.indexFile(xsd);

		List<Location> locations = findReferencesOnEntry(
				"<uri name=\"http://foo\" uri=\"data2.xsd\"/>", "uri");

		Assertions.assertEquals(1, locations.size());
		Assertions.assertTrue(locations.get(0).getUri().endsWith("data.xml"),
				"Expected data.xml, got: " + locations.get(0).getUri());
	}

	@Test
	public void testFindReferenceOnUriEntry_viaPrefixedXmlns() throws IOException {
		// xmlns:ns declares a prefix, but the namespace URI is still "http://foo".
		Path xml = tempDir.resolve("data.xml");
		Files.writeString(xml, "<ns:data xmlns:ns=\"http://foo\"/>");
		index.indexFile(xml);

		List<Location> locations = findReferencesOnEntry(
				"<uri name=\"http://foo\" uri=\"data2.xsd\"/>", "uri");

		Assertions.assertEquals(1, locations.size());
		Assertions.assertTrue(locations.get(0).getUri().endsWith("data.xml"));
	}

	@Test
	public void testFindReferenceOnUriEntry_viaSchemaLocation_namespace() throws IOException {
		// xsi:schemaLocation="http://foo schema.xsd" → entry.schemaLocations includes "http://foo".
		Path xml = tempDir.resolve("data.xml");
		// The schemaLocation pair lists the namespace first and the location second, and here the
		// namespace equals the entry's name.
		Files.writeString(xml,
				"<data xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xsi:schemaLocation=\"http://foo schema.xsd\"/>");
		index.indexFile(xml);

		List<Location> locations = findReferencesOnEntry(
				"<uri name=\"http://foo\" uri=\"data2.xsd\"/>", "uri");

		Assertions.assertEquals(1, locations.size());
		Assertions.assertTrue(locations.get(0).getUri().endsWith("data.xml"));
	}

	@Test
	public void testFindReferenceOnUriEntry_viaXmlModel() throws IOException {
		// <?xml-model href="http://foo"?> → entry.schemaLocations includes "http://foo".
		Path xml = tempDir.resolve("data.xml");
		// The href value is exactly the catalog name, not a file path.
		Files.writeString(xml, "<?xml-model href=\"http://foo\"?><data/>");
		index.indexFile(xml);

		List<Location> locations = findReferencesOnEntry(
				"<uri name=\"http://foo\" uri=\"data2.xsd\"/>", "uri");

		Assertions.assertEquals(1, locations.size());
		Assertions.assertTrue(locations.get(0).getUri().endsWith("data.xml"));
	}

	@Test
	public void testFindReferenceOnUriEntry_viaNoNsSchemaLocation() throws IOException {
		// xsi:noNamespaceSchemaLocation="http://foo" → entry.noNamespaceSchemaLocation = "http://foo".
		Path xml = tempDir.resolve("data.xml");
		// Here the no-namespace location holds the catalog name itself, which is what makes it a
		// match; compare the negative case where it holds the entry's uri target.
		Files.writeString(xml,
				"<data xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xsi:noNamespaceSchemaLocation=\"http://foo\"/>");
		index.indexFile(xml);

		List<Location> locations = findReferencesOnEntry(
				"<uri name=\"http://foo\" uri=\"data2.xsd\"/>", "uri");

		Assertions.assertEquals(1, locations.size());
		Assertions.assertTrue(locations.get(0).getUri().endsWith("data.xml"));
	}

	// ===== System entry =====

	@Test
	public void testFindReferenceOnSystemEntry() throws IOException {
		Path xml = tempDir.resolve("order.xml");
		// The DOCTYPE system identifier is the same string as the entry's systemId attribute.
		Files.writeString(xml,
				"<!DOCTYPE order SYSTEM \"http://example.org/schema\"><order/>");
		index.indexFile(xml);

		List<Location> locations = findReferencesOnEntry(
				"<system systemId=\"http://example.org/schema\" uri=\"schema.xsd\"/>", "system");

		Assertions.assertEquals(1, locations.size());
		Assertions.assertTrue(locations.get(0).getUri().endsWith("order.xml"));
	}

	@Test
	public void testFindReferenceOnSystemEntry_multipleFiles() throws IOException {
		Path xml1 = tempDir.resolve("order.xml");
		Path xml2 = tempDir.resolve("invoice.xml");
		Files.writeString(xml1, "<!DOCTYPE order SYSTEM \"http://example.org/schema\"><order/>");
		Files.writeString(xml2, "<!DOCTYPE invoice SYSTEM \"http://example.org/schema\"><invoice/>");
		index.indexFile(xml1);
		index.indexFile(xml2);

		List<Location> locations = findReferencesOnEntry(
				"<system systemId=\"http://example.org/schema\" uri=\"schema.xsd\"/>", "system");

		// Both documents use the same systemId, so each contributes one location.
		Assertions.assertEquals(2, locations.size());
	}

	// ===== Public entry =====

	@Test
	public void testFindReferenceOnPublicEntry() throws IOException {
		Path xml = tempDir.resolve("order.xml");
		// The public identifier is what must match the entry's publicId; the system literal
		// schema.dtd is the same as the entry's uri but is not what is being matched.
		Files.writeString(xml,
				"<!DOCTYPE order PUBLIC \"-//Example//DTD//EN\" \"schema.dtd\"><order/>");
		index.indexFile(xml);

		List<Location> locations = findReferencesOnEntry(
				"<public publicId=\"-//Example//DTD//EN\" uri=\"schema.dtd\"/>", "public");

		Assertions.assertEquals(1, locations.size());
		Assertions.assertTrue(locations.get(0).getUri().endsWith("order.xml"));
	}

	// ===== Negative cases =====

	@Test
	public void testNoReferenceWhenDirectFilenameOnly() throws IOException {
		// noNamespaceSchemaLocation="data2.xsd" — direct file reference, not catalog-based.
		// Must NOT appear in "find references" for the uri="data2.xsd" catalog entry.
		Path xml = tempDir.resolve("data.xml");
		Files.writeString(xml,
				"<data xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xsi:noNamespaceSchemaLocation=\"data2.xsd\"/>");
		index.indexFile(xml);

		List<Location> locations = findReferencesOnEntry(
				"<uri name=\"http://foo\" uri=\"data2.xsd\"/>", "uri");

		Assertions.assertTrue(locations.isEmpty(),
				"Direct filename reference must not appear — it doesn't use the catalog identifier");
	}

	@Test
	public void testNoReferenceOnNonCatalogDocument() {
		// A plain root element outside the catalog namespace, queried at the very start of the
		// text.
		DOMDocument doc = DOMParser.getInstance().parse("<root/>", "file:///root.xml", null);
		List<Location> locations = new ArrayList<>();

		participant.findReference(doc, new Position(0, 0), INCLUDE_DECL, locations, NO_CANCEL);

		Assertions.assertTrue(locations.isEmpty());
	}

	@Test
	public void testNoReferenceWhenCursorOutsideAnyEntry() {
		String src =
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\n" +
				"  <uri name=\"http://foo\" uri=\"data2.xsd\"/>\n" +
				"</catalog>";
		DOMDocument catalog = parseCatalog(src);
		List<Location> locations = new ArrayList<>();

		// Cursor on the <catalog> opening tag — not inside any entry.
		participant.findReference(catalog, new Position(0, 0), INCLUDE_DECL, locations, NO_CANCEL);

		Assertions.assertTrue(locations.isEmpty());
	}

	// ===== Live-document / cached index =====

	@Test
	public void testFindReference_usesLiveContentWhenDocumentIsOpen() throws IOException {
		// Index with content that has the DOCTYPE systemId at line 0.
		String savedContent = "<!DOCTYPE order SYSTEM \"http://example.org/schema\"><order/>";
		Path xml = tempDir.resolve("order.xml");
		Files.writeString(xml, savedContent);
		index.indexFile(xml);

		// Live content has an extra comment line pushing the same systemId to line 1.
		String liveContent = "<!-- comment -->\n<!DOCTYPE order SYSTEM \"http://example.org/schema\"><order/>";
		// The mock provider matches URIs with String.equals, so this string must be exactly the
		// URI the participant asks for.
		String xmlUri = xml.toUri().toString();
		// The supplier returns a new provider on each call, each one serving only the live content
		// for xmlUri.
		WorkspaceIndexCatalogReferenceParticipant liveParticipant =
				new WorkspaceIndexCatalogReferenceParticipant(index,
						() -> new MockDocumentProvider(xmlUri, liveContent));

		List<Location> locations = findReferencesOnEntryWithParticipant(liveParticipant,
				"<system systemId=\"http://example.org/schema\" uri=\"schema.xsd\"/>", "system");

		Assertions.assertEquals(1, locations.size());
		Assertions.assertEquals(1, locations.get(0).getRange().getStart().getLine(),
				"References must use live content positions, not cached positions");
	}

	@Test
	public void testFindReference_usesCachedPositionsWhenDocumentIsClosed() throws IOException {
		String content = "<!DOCTYPE order SYSTEM \"http://example.org/schema\"><order/>";
		Path xml = tempDir.resolve("order.xml");
		Files.writeString(xml, content);
		index.indexFile(xml);

		// Default participant has no live document provider.
		List<Location> locations = findReferencesOnEntry(
				"<system systemId=\"http://example.org/schema\" uri=\"schema.xsd\"/>", "system");

		Assertions.assertEquals(1, locations.size());
		// Without a provider, the reported line is the one cached at index time.
		Assertions.assertEquals(0, locations.get(0).getRange().getStart().getLine(),
				"Closed file must use cached line from index");
	}

	// ===== Helpers =====

	private List<Location> findReferencesOnEntry(String entryXml, String entryTag) {
		return findReferencesOnEntryWithParticipant(participant, entryXml, entryTag);
	}

	private List<Location> findReferencesOnEntryWithParticipant(
			WorkspaceIndexCatalogReferenceParticipant p, String entryXml, String entryTag) {
		String src =
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\n" +
				"  " + entryXml + "\n" +
				"</catalog>";

		DOMDocument catalog = parseCatalog(src);

		// Place the cursor near the start of the entry element name (first char after '<').
		int tagOffset = src.indexOf("<" + entryTag + " ");
		// One past the '<', so the cursor rests on the first letter of the tag name.
		int offset = tagOffset + 1;
		int line = 0;
		int col = 0;
		// Converts the character offset to a line and column: each newline starts a new line at
		// column 0, and every other character moves the column by one. For the uri entry, the loop
		// passes the whole first line, resets at the newline, then counts two spaces and '<',
		// giving position (1, 3) on the 'u'.
		for (int i = 0; i < offset; i++) {
			if (src.charAt(i) == '\n') {
				line++;
				col = 0;
			} else {
				col++;
			}
		}

		List<Location> locations = new ArrayList<>();
		p.findReference(catalog, new Position(line, col), INCLUDE_DECL, locations, NO_CANCEL);
		return locations;
	}

	private DOMDocument parseCatalog(String xml) {
		// Every catalog gets the same URI inside the temp directory, but its content comes from
		// the string passed in.
		String uri = tempDir.resolve("catalog.xml").toUri().toString();
		return DOMParser.getInstance().parse(xml, uri, null);
	}

	/**
	 * Stands in for the editor's open documents and knows exactly one URI; any other URI gets
	 * null.
	 */
	private static class MockDocumentProvider implements IXMLDocumentProvider {
		private final String uri;
		private final String content;

		MockDocumentProvider(String uri, String content) {
			this.uri = uri;
			this.content = content;
		}

		@Override
		public DOMDocument getDocument(String queryUri) {
			if (uri.equals(queryUri)) {
				// The content is parsed again on each call, so every lookup receives a new
				// DOMDocument.
				return DOMParser.getInstance().parse(content, uri, null);
			}
			return null;
		}
	}
}
