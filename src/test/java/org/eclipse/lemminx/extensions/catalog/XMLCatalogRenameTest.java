/*
 * Checks that prepare-rename in a catalog document accepts only a catalog entry's identifier
 * value. Each test writes a catalog with a '|' marking the cursor and passes it to
 * XMLAssert.assertPrepareRename. The expected result comes from identifierPrepareRename, which
 * parses the same text without the marker and takes the value range of the first entry's
 * identifier attribute. The negative tests expect null: the cursor on an attribute name, the
 * cursor on an entry's uri attribute, or a document whose root lacks the catalog namespace.
 */
package org.eclipse.lemminx.extensions.catalog;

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
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.Range;
import org.junit.jupiter.api.Test;

/**
 * Tests for OASIS Catalog prepare-rename support: {@code textDocument/prepareRename} on a catalog
 * entry's identifier value returns the range and text of that value.
 */
public class XMLCatalogRenameTest extends AbstractCacheBasedTest {

	/**
	 * Declared as the default namespace on each catalog root; the plain-XML test leaves it out to
	 * show that prepare-rename is then not offered.
	 */
	private static final String CATALOG_NS = "urn:oasis:names:tc:entity:xmlns:xml:catalog";

	@Test
	public void testPrepareRenameOnNamespaceEntry() throws BadLocationException {
		String catalog =
				"<catalog xmlns=\"" + CATALOG_NS + "\">\n" +
				"  <namespace name=\"http://example.org/ns|\" uri=\"s.xsd\"/>\n" +
				"</catalog>";
		XMLAssert.assertPrepareRename(new XMLLanguageService(), catalog,
				identifierPrepareRename(catalog, "http://example.org/ns"));
	}

	@Test
	public void testPrepareRenameOnNamespaceEntry_cursorAtStart() throws BadLocationException {
		// The marker sits before the first character of the value, where the other tests put it
		// after the last one.
		String catalog =
				"<catalog xmlns=\"" + CATALOG_NS + "\">\n" +
				"  <namespace name=\"|http://example.org/ns\" uri=\"s.xsd\"/>\n" +
				"</catalog>";
		// The expected result is the same as with the cursor at the value's end, so the range
		// covers the whole value wherever the cursor sits inside it.
		XMLAssert.assertPrepareRename(new XMLLanguageService(), catalog,
				identifierPrepareRename(catalog, "http://example.org/ns"));
	}

	@Test
	public void testPrepareRenameOnUriEntry() throws BadLocationException {
		String catalog =
				"<catalog xmlns=\"" + CATALOG_NS + "\">\n" +
				"  <uri name=\"http://example.org/ns|\" uri=\"s.xsd\"/>\n" +
				"</catalog>";
		XMLAssert.assertPrepareRename(new XMLLanguageService(), catalog,
				identifierPrepareRename(catalog, "http://example.org/ns"));
	}

	/**
	 * For system entries the identifier is the systemId attribute, not a name attribute, as the
	 * expected value shows.
	 */
	@Test
	public void testPrepareRenameOnSystemEntry() throws BadLocationException {
		String catalog =
				"<catalog xmlns=\"" + CATALOG_NS + "\">\n" +
				"  <system systemId=\"http://example.org/dtd|\" uri=\"s.dtd\"/>\n" +
				"</catalog>";
		XMLAssert.assertPrepareRename(new XMLLanguageService(), catalog,
				identifierPrepareRename(catalog, "http://example.org/dtd"));
	}

	/**
	 * For public entries the identifier is publicId, and its value is a public identifier rather
	 * than a URI.
	 */
	@Test
	public void testPrepareRenameOnPublicEntry() throws BadLocationException {
		String catalog =
				"<catalog xmlns=\"" + CATALOG_NS + "\">\n" +
				"  <public publicId=\"-//Ex//DTD//EN|\" uri=\"s.dtd\"/>\n" +
				"</catalog>";
		XMLAssert.assertPrepareRename(new XMLLanguageService(), catalog,
				identifierPrepareRename(catalog, "-//Ex//DTD//EN"));
	}

	@Test
	public void testNoPrepareRenameOnAttributeName() throws BadLocationException {
		// cursor on the attribute name, not on its value -> not a rename position
		String catalog =
				"<catalog xmlns=\"" + CATALOG_NS + "\">\n" +
				"  <namespace na|me=\"http://example.org/ns\" uri=\"s.xsd\"/>\n" +
				"</catalog>";
		// The overload without a language service is used here; null means the position cannot be
		// renamed.
		XMLAssert.assertPrepareRename(catalog, null);
	}

	@Test
	public void testNoPrepareRenameOnNonCatalogDocument() throws BadLocationException {
		// plain XML document (no OASIS Catalog namespace) -> not supported
		String xml = "<root>|</root>";
		XMLAssert.assertPrepareRename(xml, null);
	}

	@Test
	public void testNoPrepareRenameOnUriAttributeOfEntry() throws BadLocationException {
		// the cursor is on the catalog entry's own uri attribute, not on an identifier
		String catalog =
				"<catalog xmlns=\"" + CATALOG_NS + "\">\n" +
				"  <namespace name=\"http://example.org/ns\" uri=\"s.x|sd\"/>\n" +
				"</catalog>";
		XMLAssert.assertPrepareRename(catalog, null);
	}

	/**
	 * Builds the expected {@link PrepareRenameResult} for the identifier attribute value of the
	 * first catalog entry, with {@code expectedValue} as the placeholder text.
	 */
	private static PrepareRenameResult identifierPrepareRename(String catalogWithCursor, String expectedValue) {
		// The marker must be removed so the offsets match the text the service parses; with it
		// left in, a value ending after the marker would end one character too late.
		String catalog = catalogWithCursor.replace("|", "");
		DOMDocument doc = DOMParser.getInstance().parse(catalog, "file:///catalog.xml", null);
		List<CatalogEntry> entries = CatalogUtils.getCatalogEntries(doc);
		// Each catalog in these tests has exactly one entry; an empty entry list would make get(0)
		// throw.
		DOMElement entryElement = entries.get(0).getEntryElement();
		DOMAttr attr = CatalogUtils.getCatalogIdentifierAttr(entryElement);
		Range range = XMLPositionUtility.selectAttributeValue(attr, true);
		return XMLAssert.pr(range, expectedValue);
	}
}
