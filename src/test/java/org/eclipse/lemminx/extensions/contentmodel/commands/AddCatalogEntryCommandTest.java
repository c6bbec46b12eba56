/*
 * Tests a command that adds or replaces an entry in an XML catalog, checking the text edit it
 * produces rather than changing any file. Each test parses a catalog string into a DOMDocument and
 * serves it through a lambda document provider keyed on the catalog URI. It then runs the command
 * with four arguments: catalog URI, entry type, identifier and grammar URI. The single TextEdit
 * returned is checked for its range and new text, and the expected uri attribute is the grammar
 * path relative to the catalog's folder or its xml:base. The cases cover an empty catalog, a
 * catalog with other children, a self-closed catalog, replacement of an entry with the same
 * identifier, and carrying over the document version.
 */
package org.eclipse.lemminx.extensions.contentmodel.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.util.Arrays;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.services.IXMLDocumentProvider;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.junit.jupiter.api.Test;

public class AddCatalogEntryCommandTest {

	/**
	 * A no-op cancel checker, so the command is never cancelled and always runs to completion.
	 */
	private static final CancelChecker NULL_CHECKER = () -> {
	};

	@Test
	public void addPublicEntry() throws Exception {
		String catalog = "<?xml version=\"1.0\"?>\r\n" +
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\r\n" +
				"</catalog>";

		String catalogURI = getFileURI("src/test/resources/catalogs/test-catalog.xml");
		String grammarURI = getFileURI("src/test/resources/dtd/web-app_2_3.dtd");

		TextDocumentEdit actual = executeAddCatalogEntry(catalog, catalogURI, "public",
				"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN", grammarURI);
		assertNotNull(actual);

		String expectedUri = "../dtd/web-app_2_3.dtd";
		// With no children, the entry is inserted at position 2:0, just before the closing catalog
		// tag. The inserted text starts with CRLF and a two-space indent.
		assertTextEdit(actual, 2, 0, 2, 0, "\r\n  <public publicId=\"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" uri=\"" + expectedUri + "\" />");
	}

	@Test
	public void addSystemEntry() throws Exception {
		String catalog = "<?xml version=\"1.0\"?>\r\n" +
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\r\n" +
				"</catalog>";

		String catalogURI = getFileURI("src/test/resources/catalogs/test-catalog.xml");
		String grammarURI = getFileURI("src/test/resources/xsd/spring-beans-3.0.xsd");

		TextDocumentEdit actual = executeAddCatalogEntry(catalog, catalogURI, "system",
				"http://www.springframework.org/schema/beans/spring-beans-3.0.xsd", grammarURI);
		assertNotNull(actual);

		String expectedUri = "../xsd/spring-beans-3.0.xsd";
		assertTextEdit(actual, 2, 0, 2, 0, "\r\n  <system systemId=\"http://www.springframework.org/schema/beans/spring-beans-3.0.xsd\" uri=\"" + expectedUri + "\" />");
	}

	@Test
	public void addUriEntry() throws Exception {
		String catalog = "<?xml version=\"1.0\"?>\r\n" +
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\r\n" +
				"</catalog>";

		String catalogURI = getFileURI("src/test/resources/catalogs/test-catalog.xml");
		String grammarURI = getFileURI("src/test/resources/xsd/tag.xsd");

		TextDocumentEdit actual = executeAddCatalogEntry(catalog, catalogURI, "uri",
				"http://example.org/schema/tag", grammarURI);
		assertNotNull(actual);

		String expectedUri = "../xsd/tag.xsd";
		assertTextEdit(actual, 2, 0, 2, 0, "\r\n  <uri name=\"http://example.org/schema/tag\" uri=\"" + expectedUri + "\" />");
	}

	@Test
	public void addEntryToNonEmptyCatalog() throws Exception {
		String catalog = "<?xml version=\"1.0\"?>\r\n" +
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\r\n" +
				"  <system systemId=\"http://existing.xsd\" uri=\"existing.xsd\" />\r\n" +
				"</catalog>";

		String catalogURI = getFileURI("src/test/resources/catalogs/test-catalog.xml");
		String grammarURI = getFileURI("src/test/resources/xsd/tag.xsd");

		TextDocumentEdit actual = executeAddCatalogEntry(catalog, catalogURI, "uri",
				"http://example.org/schema/tag", grammarURI);
		assertNotNull(actual);

		String expectedUri = "../xsd/tag.xsd";
		// Column 62 is the full length of the existing system line, so the new entry goes right
		// after the last child element.
		assertTextEdit(actual, 2, 62, 2, 62, "\r\n  <uri name=\"http://example.org/schema/tag\" uri=\"" + expectedUri + "\" />");
	}

	@Test
	public void addEntryToSelfClosedCatalog() throws Exception {
		String catalog = "<?xml version=\"1.0\"?>\r\n" +
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\" />";

		String catalogURI = getFileURI("src/test/resources/catalogs/test-catalog.xml");
		String grammarURI = getFileURI("src/test/resources/xsd/tag.xsd");

		TextDocumentEdit actual = executeAddCatalogEntry(catalog, catalogURI, "uri",
				"http://example.org/schema/tag", grammarURI);
		assertNotNull(actual);

		String expectedUri = "../xsd/tag.xsd";
		// The catalog line is 63 characters long and its "/>" occupies columns 61 to 63. That span
		// is replaced by ">", the new entry and an explicit end tag, which turns the self-closed
		// element into an open and close pair.
		assertTextEdit(actual, 1, 61, 1, 63,
				">\r\n  <uri name=\"http://example.org/schema/tag\" uri=\"" + expectedUri + "\" />\r\n</catalog>");
	}

	@Test
	public void addEntryWithXmlBase() throws Exception {
		String catalog = "<?xml version=\"1.0\"?>\r\n" +
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\" xml:base=\"../\">\r\n" +
				"</catalog>";

		String catalogURI = getFileURI("src/test/resources/catalogs/test-catalog.xml");
		String grammarURI = getFileURI("src/test/resources/xsd/tag.xsd");

		TextDocumentEdit actual = executeAddCatalogEntry(catalog, catalogURI, "uri",
				"http://example.org/schema/tag", grammarURI);
		assertNotNull(actual);

		// xml:base="../" moves the base from src/test/resources/catalogs/ up to
		// src/test/resources/, so the grammar path loses its leading "../".
		String expectedUri = "xsd/tag.xsd";
		assertTextEdit(actual, 2, 0, 2, 0, "\r\n  <uri name=\"http://example.org/schema/tag\" uri=\"" + expectedUri + "\" />");
	}

	@Test
	public void replaceDuplicateUriEntry() throws Exception {
		String catalog = "<?xml version=\"1.0\"?>\r\n" +
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\r\n" +
				"  <uri name=\"http://example.org/schema/tag\" uri=\"old/path.xsd\" />\r\n" +
				"</catalog>";

		String catalogURI = getFileURI("src/test/resources/catalogs/test-catalog.xml");
		String grammarURI = getFileURI("src/test/resources/xsd/tag.xsd");

		TextDocumentEdit actual = executeAddCatalogEntry(catalog, catalogURI, "uri",
				"http://example.org/schema/tag", grammarURI);
		assertNotNull(actual);

		String expectedUri = "../xsd/tag.xsd";
		// The range 2..65 covers the old element from its "<" through its "/>", leaving the
		// two-space indent in place. That is why the new text has no leading line break.
		assertTextEdit(actual, 2, 2, 2, 65, "<uri name=\"http://example.org/schema/tag\" uri=\"" + expectedUri + "\" />");
	}

	@Test
	public void replaceDuplicateSystemEntry() throws Exception {
		String catalog = "<?xml version=\"1.0\"?>\r\n" +
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\r\n" +
				"  <system systemId=\"http://example.org/old.xsd\" uri=\"old.xsd\" />\r\n" +
				"</catalog>";

		String catalogURI = getFileURI("src/test/resources/catalogs/test-catalog.xml");
		String grammarURI = getFileURI("src/test/resources/xsd/tag.xsd");

		TextDocumentEdit actual = executeAddCatalogEntry(catalog, catalogURI, "system",
				"http://example.org/old.xsd", grammarURI);
		assertNotNull(actual);

		String expectedUri = "../xsd/tag.xsd";
		// The match is on systemId alone, so the old entry is replaced even though the new uri
		// points to a different file name.
		assertTextEdit(actual, 2, 2, 2, 64, "<system systemId=\"http://example.org/old.xsd\" uri=\"" + expectedUri + "\" />");
	}

	@Test
	public void replaceDuplicatePublicEntry() throws Exception {
		String catalog = "<?xml version=\"1.0\"?>\r\n" +
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\r\n" +
				"  <public publicId=\"-//Example//DTD Test//EN\" uri=\"old.dtd\" />\r\n" +
				"</catalog>";

		String catalogURI = getFileURI("src/test/resources/catalogs/test-catalog.xml");
		String grammarURI = getFileURI("src/test/resources/dtd/web-app_2_3.dtd");

		TextDocumentEdit actual = executeAddCatalogEntry(catalog, catalogURI, "public",
				"-//Example//DTD Test//EN", grammarURI);
		assertNotNull(actual);

		String expectedUri = "../dtd/web-app_2_3.dtd";
		// As with system entries, a public entry is matched by its publicId value and replaced in
		// place over columns 2 to 62.
		assertTextEdit(actual, 2, 2, 2, 62, "<public publicId=\"-//Example//DTD Test//EN\" uri=\"" + expectedUri + "\" />");
	}

	@Test
	public void noReplacementForDifferentIdentifier() throws Exception {
		String catalog = "<?xml version=\"1.0\"?>\r\n" +
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\r\n" +
				"  <uri name=\"http://example.org/schema/other\" uri=\"other.xsd\" />\r\n" +
				"</catalog>";

		String catalogURI = getFileURI("src/test/resources/catalogs/test-catalog.xml");
		String grammarURI = getFileURI("src/test/resources/xsd/tag.xsd");

		TextDocumentEdit actual = executeAddCatalogEntry(catalog, catalogURI, "uri",
				"http://example.org/schema/tag", grammarURI);
		assertNotNull(actual);

		String expectedUri = "../xsd/tag.xsd";
		// The existing uri entry has a different name, so nothing is replaced. The new entry is
		// appended at column 64, the end of that line.
		assertTextEdit(actual, 2, 64, 2, 64, "\r\n  <uri name=\"http://example.org/schema/tag\" uri=\"" + expectedUri + "\" />");
	}

	@Test
	public void addEntryUsesDocumentVersion() throws Exception {
		String catalog = "<?xml version=\"1.0\"?>\r\n" +
				"<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\r\n" +
				"</catalog>";

		String catalogURI = getFileURI("src/test/resources/catalogs/test-catalog.xml");
		String grammarURI = getFileURI("src/test/resources/xsd/tag.xsd");

		DOMDocument document = DOMParser.getInstance().parse(catalog, catalogURI, null);
		// This version must reach the edit's versioned document identifier, which the assertion
		// below checks.
		document.getTextDocument().setVersion(42);

		TextDocumentEdit actual = executeAddCatalogEntryWithDocument(document, catalogURI, "uri",
				"http://example.org/schema/tag", grammarURI);

		assertNotNull(actual);
		assertEquals(42, actual.getTextDocument().getVersion());
	}

	private static TextDocumentEdit executeAddCatalogEntry(String catalogContent, String catalogURI, String entryType,
			String identifier, String grammarURI) throws Exception {
		// The same URI string is used to parse the document and, in the helper below, to look it
		// up, so both must come from getFileURI.
		DOMDocument document = DOMParser.getInstance().parse(catalogContent, catalogURI, null);
		return executeAddCatalogEntryWithDocument(document, catalogURI, entryType, identifier, grammarURI);
	}

	private static TextDocumentEdit executeAddCatalogEntryWithDocument(DOMDocument document, String catalogURI,
			String entryType, String identifier, String grammarURI) throws Exception {
		// The provider returns the parsed document only for an exact string match on the catalog
		// URI, and null for any other URI.
		IXMLDocumentProvider documentProvider = uri -> {
			if (catalogURI.equals(uri)) {
				return document;
			}
			return null;
		};
		AddCatalogEntryCommand command = new AddCatalogEntryCommand(documentProvider);
		// The command reads its arguments by position in this order: catalog URI, entry type
		// (public, system or uri), identifier, then the grammar URI that becomes the uri
		// attribute.
		ExecuteCommandParams params = new ExecuteCommandParams("xml.catalog.entry.add",
				Arrays.asList(catalogURI, entryType, identifier, grammarURI));
		SharedSettings sharedSettings = new SharedSettings();
		// The cast expects the command to return a TextDocumentEdit for every case tested here.
		return (TextDocumentEdit) command.executeCommand(params, sharedSettings, NULL_CHECKER);
	}

	private static void assertTextEdit(TextDocumentEdit actual, int startLine, int startChar, int endLine, int endChar,
			String expectedText) {
		// Exactly one edit is expected: either a single insertion or a single replacement.
		assertEquals(1, actual.getEdits().size());
		// Each edit is held as an Either, and the left side is the plain TextEdit carrying the
		// range and new text.
		TextEdit edit = actual.getEdits().get(0).getLeft();
		assertEquals(new Range(new Position(startLine, startChar), new Position(endLine, endChar)), edit.getRange());
		assertEquals(expectedText, edit.getNewText());
	}

	private static String getFileURI(String fileName) {
		// File.toURI gives an absolute file URI, so the catalog and grammar URIs share a root and
		// their relative path can be worked out.
		String uri = new File(fileName).toURI().toString();
		boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("win");
		if (isWindows && !uri.startsWith("file://")) {
			uri = uri.replace("file:/", "file:///");
		}
		return uri;
	}
}
