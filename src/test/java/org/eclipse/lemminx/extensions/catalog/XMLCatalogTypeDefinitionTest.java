package org.eclipse.lemminx.extensions.catalog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.lemminx.AbstractCacheBasedTest;
import org.eclipse.lemminx.XMLAssert;
import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.services.XMLLanguageService;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.Range;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests for OASIS Catalog type-definition support: {@code textDocument/typeDefinition} on an
 * element whose namespace matches a catalog entry returns a location pointing at that entry and
 * its identifier value.
 */
public class XMLCatalogTypeDefinitionTest extends AbstractCacheBasedTest {

	private static final String CATALOG_NS = "urn:oasis:names:tc:entity:xmlns:xml:catalog";

	/**
	 * JUnit creates a fresh directory per test, so each test's catalog.xml never sees one from
	 * another test.
	 */
	@TempDir
	Path tempDir;

	/**
	 * An element whose namespace has a matching {@code <uri>} catalog entry navigates to the
	 * catalog identifier value.
	 */
	@Test
	public void testTypeDefinitionNavigatesToUriEntry() throws BadLocationException, IOException {
		String catalogContent =
				"<?xml version=\"1.0\"?>\n" +
				"<catalog xmlns=\"" + CATALOG_NS + "\">\n" +
				"  <uri name=\"http://example.org/ns\" uri=\"s.xsd\"/>\n" +
				"</catalog>";
		// The catalog goes to disk because the service gets only its URI, never its content.
		Path catalogFile = writeFile("catalog.xml", catalogContent);
		String catalogUri = catalogFile.toUri().toString();

		// data.xml is never written; its URI only names the document under test and sets the
		// origin range's file.
		String xmlFileUri = tempDir.resolve("data.xml").toUri().toString();
		XMLAssert.testTypeDefinitionFor(new XMLLanguageService(), catalogUri,
				"<da|ta xmlns=\"http://example.org/ns\"/>",
				xmlFileUri,
				XMLAssert.ll(catalogUri,
						originRange("<data xmlns=\"http://example.org/ns\"/>", xmlFileUri),
						entryRange(catalogContent, catalogUri),
						identifierValueRange(catalogContent, catalogUri)));
	}

	/**
	 * An element whose namespace has a matching {@code <namespace>} catalog entry navigates to the
	 * catalog identifier value.
	 */
	@Test
	public void testTypeDefinitionNavigatesToNamespaceEntry() throws BadLocationException, IOException {
		String catalogContent =
				"<?xml version=\"1.0\"?>\n" +
				"<catalog xmlns=\"" + CATALOG_NS + "\">\n" +
				"  <namespace name=\"http://example.org/ns\" uri=\"s.xsd\"/>\n" +
				"</catalog>";
		Path catalogFile = writeFile("catalog.xml", catalogContent);
		String catalogUri = catalogFile.toUri().toString();

		String xmlFileUri = tempDir.resolve("data.xml").toUri().toString();
		XMLAssert.testTypeDefinitionFor(new XMLLanguageService(), catalogUri,
				"<da|ta xmlns=\"http://example.org/ns\"/>",
				xmlFileUri,
				XMLAssert.ll(catalogUri,
						originRange("<data xmlns=\"http://example.org/ns\"/>", xmlFileUri),
						entryRange(catalogContent, catalogUri),
						identifierValueRange(catalogContent, catalogUri)));
	}

	/**
	 * A namespace that has no matching catalog entry has no type definition -> no result.
	 */
	@Test
	public void testTypeDefinitionNoResultWhenNamespaceNotInCatalog() throws BadLocationException, IOException {
		String catalogContent =
				"<?xml version=\"1.0\"?>\n" +
				"<catalog xmlns=\"" + CATALOG_NS + "\">\n" +
				"  <uri name=\"http://other.org/ns\" uri=\"other.xsd\"/>\n" +
				"</catalog>";
		Path catalogFile = writeFile("catalog.xml", catalogContent);
		String catalogUri = catalogFile.toUri().toString();

		String xmlFileUri = tempDir.resolve("data.xml").toUri().toString();
		// No locations are listed as expected: the only entry's name differs from the element's
		// namespace.
		XMLAssert.testTypeDefinitionFor(new XMLLanguageService(), catalogUri,
				"<da|ta xmlns=\"http://example.org/ns\"/>",
				xmlFileUri);
	}

	/**
	 * An element with no namespace has no type definition -> no result.
	 */
	@Test
	public void testTypeDefinitionNoResultForElementWithoutNamespace() throws BadLocationException, IOException {
		String catalogContent =
				"<?xml version=\"1.0\"?>\n" +
				"<catalog xmlns=\"" + CATALOG_NS + "\">\n" +
				"  <uri name=\"http://example.org/ns\" uri=\"s.xsd\"/>\n" +
				"</catalog>";
		Path catalogFile = writeFile("catalog.xml", catalogContent);
		String catalogUri = catalogFile.toUri().toString();

		String xmlFileUri = tempDir.resolve("data.xml").toUri().toString();
		// The catalog has a matching entry, so the empty result here comes only from the element
		// having no namespace.
		XMLAssert.testTypeDefinitionFor(new XMLLanguageService(), catalogUri, "<da|ta/>", xmlFileUri);
	}

	private Path writeFile(String filename, String content) throws IOException {
		Path path = tempDir.resolve(filename);
		// This overwrites any existing file and writes UTF-8 by default.
		Files.writeString(path, content);
		return path;
	}

	/** The range of the first catalog entry element of {@code catalogContent}. */
	private static Range entryRange(String catalogContent, String catalogUri) {
		DOMElement entry = firstEntry(catalogContent, catalogUri);
		return XMLPositionUtility.createRange(entry);
	}

	/** The range of the first catalog entry's identifier attribute value. */
	private static Range identifierValueRange(String catalogContent, String catalogUri) {
		// This re-parses the catalog rather than reusing one DOM; offsets depend only on the text,
		// so both ranges agree.
		DOMElement entry = firstEntry(catalogContent, catalogUri);
		DOMAttr identifierAttr = CatalogUtils.getCatalogIdentifierAttr(entry);
		return XMLPositionUtility.selectAttributeValue(identifierAttr, true);
	}

	/** The selection range of the document element of {@code xmlContent}. */
	private static Range originRange(String xmlContent, String xmlFileUri) {
		// This parses with the data file's URI so the range describes the origin document, not the
		// catalog.
		DOMDocument xmlDoc = DOMParser.getInstance().parse(xmlContent, xmlFileUri, null);
		return XMLPositionUtility.createSelectionRange(xmlDoc.getDocumentElement());
	}

	/** Parses {@code catalogContent} and returns the first catalog entry element. */
	private static DOMElement firstEntry(String catalogContent, String catalogUri) {
		DOMDocument catalogDoc = DOMParser.getInstance().parse(catalogContent, catalogUri, null);
		List<CatalogEntry> entries = CatalogUtils.getCatalogEntries(catalogDoc);
		// Callers rely on at least one entry. An empty catalog throws IndexOutOfBoundsException
		// here.
		return entries.get(0).getEntryElement();
	}
}
