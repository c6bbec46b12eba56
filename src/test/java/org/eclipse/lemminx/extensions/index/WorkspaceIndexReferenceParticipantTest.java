/*
 * Tests drive WorkspaceIndexReferenceParticipant and WorkspaceIndexCodeLensParticipant against a
 * fresh WorkspaceIndex. Each test writes small XML files into a temporary directory that point to
 * a grammar through noNamespaceSchemaLocation or an xml-model processing instruction, indexes them
 * with indexFile, and then asks a participant for references or code lenses on a grammar document
 * parsed from a string. findReferenceByUri returns a future that stays pending until
 * markScanCompleted is called, so those tests mark the scan first or check the waiting directly.
 * The static helpers fileNameOf, isGrammarFile and collectCrossFileReferences are called directly.
 */
package org.eclipse.lemminx.extensions.index;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.services.extensions.codelens.ICodeLensRequest;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WorkspaceIndexReferenceParticipantTest {

	/**
	 * JUnit injects a new temporary directory for each test. The grammar files named here are
	 * never written to disk; the tests only resolve their paths, so every match comes from what
	 * the indexed XML files declare.
	 */
	@TempDir
	Path tempDir;

	/**
	 * Both participants are built on this one index, so they see whatever the current test has
	 * indexed.
	 */
	private WorkspaceIndex index;
	private WorkspaceIndexReferenceParticipant refParticipant;
	private WorkspaceIndexCodeLensParticipant lensParticipant;

	/**
	 * A CancelChecker whose check never throws, so no request is ever cancelled.
	 */
	private static final CancelChecker NO_CANCEL = () -> { };
	/**
	 * The false argument sets includeDeclaration off in the LSP reference context.
	 */
	private static final ReferenceContext CONTEXT = new ReferenceContext(false);

	/**
	 * Runs before each test, so each test starts with an empty index whose scan is not yet marked
	 * completed; testFindReferenceByUri_waitsForScan depends on that starting state.
	 */
	@BeforeEach
	public void setUp() {
		index = new WorkspaceIndex();
		refParticipant = new WorkspaceIndexReferenceParticipant(index);
		lensParticipant = new WorkspaceIndexCodeLensParticipant(index);
	}

	// --- findReferenceByUri tests ---

	@Test
	public void testFindReferenceByUri_returnsReferences() throws Exception {
		// Two XML files that both name schema.xsd give the expected count of 2, one location per
		// referencing file.
		Path xml1 = tempDir.resolve("order.xml");
		Path xml2 = tempDir.resolve("invoice.xml");
		Files.writeString(xml1, "<root xsi:noNamespaceSchemaLocation=\"schema.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
		Files.writeString(xml2, "<root xsi:noNamespaceSchemaLocation=\"schema.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
		index.indexFile(xml1);
		index.indexFile(xml2);
		// The scan must be marked completed before calling get(), or the future would not complete
		// and get() would block.
		index.markScanCompleted();

		// The grammar URI is built in the same directory as the XML files, so their relative
		// location "schema.xsd" points to it.
		String xsdUri = tempDir.resolve("schema.xsd").toUri().toString();
		List<Location> locations = refParticipant.findReferenceByUri(xsdUri, new Position(0, 1), CONTEXT, NO_CANCEL).get();
		Assertions.assertEquals(2, locations.size());
	}

	@Test
	public void testFindReferenceByUri_nonGrammarFileReturnsEmpty() throws Exception {
		// The query uses the XML file's own URI; since .xml is not a grammar extension, the result
		// is empty even though the file is indexed.
		index.markScanCompleted();
		Path xml = tempDir.resolve("order.xml");
		Files.writeString(xml, "<root xsi:noNamespaceSchemaLocation=\"schema.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
		index.indexFile(xml);

		String xmlUri = xml.toUri().toString();
		List<Location> locations = refParticipant.findReferenceByUri(xmlUri, new Position(0, 1), CONTEXT, NO_CANCEL).get();
		Assertions.assertTrue(locations.isEmpty(), "Non-grammar file must return no references");
	}

	@Test
	public void testFindReferenceByUri_noReferencesReturnsEmpty() throws Exception {
		// With nothing indexed, the future completes with an empty list rather than null.
		index.markScanCompleted();
		String xsdUri = tempDir.resolve("schema.xsd").toUri().toString();
		List<Location> locations = refParticipant.findReferenceByUri(xsdUri, new Position(0, 1), CONTEXT, NO_CANCEL).get();
		Assertions.assertTrue(locations.isEmpty());
	}

	@Test
	public void testFindReferenceByUri_waitsForScan() throws Exception {
		Path xml = tempDir.resolve("order.xml");
		Files.writeString(xml, "<root xsi:noNamespaceSchemaLocation=\"schema.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
		index.indexFile(xml);

		String xsdUri = tempDir.resolve("schema.xsd").toUri().toString();
		CompletableFuture<List<Location>> future = refParticipant.findReferenceByUri(xsdUri, new Position(0, 1), CONTEXT, NO_CANCEL);

		// Checked right after the call, before markScanCompleted, so the future must still be
		// pending here.
		Assertions.assertFalse(future.isDone(), "Future must wait for scan completion");

		index.markScanCompleted();
		// get() returns once markScanCompleted releases the future; the one indexed file gives one
		// location.
		List<Location> locations = future.get();
		Assertions.assertEquals(1, locations.size(), "Must find the reference after scan completes");
	}

	@Test
	public void testFileNameOfSimple() {
		// fileNameOf keeps only the text after the last slash; these three tests feed it a bare
		// name, a relative path and a file URI.
		Assertions.assertEquals("schema.xsd", WorkspaceIndexReferenceParticipant.fileNameOf("schema.xsd"));
	}

	@Test
	public void testFileNameOfWithPath() {
		Assertions.assertEquals("schema.xsd", WorkspaceIndexReferenceParticipant.fileNameOf("schemas/schema.xsd"));
	}

	@Test
	public void testFileNameOfWithUri() {
		Assertions.assertEquals("schema.xsd", WorkspaceIndexReferenceParticipant.fileNameOf("file:///workspace/schemas/schema.xsd"));
	}

	@Test
	public void testIsGrammarFileXsd() {
		// isGrammarFile decides by file extension and accepts either a URI or a bare name: xsd,
		// dtd, rng and rnc are grammars, xml is not.
		Assertions.assertTrue(WorkspaceIndexReferenceParticipant.isGrammarFile("file:///schemas/types.xsd"));
	}

	@Test
	public void testIsGrammarFileDtd() {
		Assertions.assertTrue(WorkspaceIndexReferenceParticipant.isGrammarFile("config.dtd"));
	}

	@Test
	public void testIsGrammarFileRng() {
		Assertions.assertTrue(WorkspaceIndexReferenceParticipant.isGrammarFile("book.rng"));
	}

	@Test
	public void testIsGrammarFileRnc() {
		Assertions.assertTrue(WorkspaceIndexReferenceParticipant.isGrammarFile("book.rnc"));
	}

	@Test
	public void testIsGrammarFileXml() {
		Assertions.assertFalse(WorkspaceIndexReferenceParticipant.isGrammarFile("order.xml"));
	}

	// --- findReference tests ---

	@Test
	public void testFindReferenceCursorOnAttributeValue() throws IOException, BadLocationException {
		String schema = "file:///" + tempDir.toString().replace('\\', '/') + "/schema.xsd";
		Path xml1 = tempDir.resolve("order.xml");
		Path xml2 = tempDir.resolve("invoice.xml");
		Files.writeString(xml1, "<root xsi:noNamespaceSchemaLocation=\"schema.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
		Files.writeString(xml2, "<root xsi:noNamespaceSchemaLocation=\"schema.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
		// The scan is not marked completed here; findReference fills the passed list during the
		// call itself, which the assertion right after it relies on.
		index.indexFile(xml1);
		index.indexFile(xml2);

		String content = Files.readString(xml1);
		// Adding 1 skips the opening quote so the offset falls on the first character of the
		// value: the quote sits at index 36 after the 36 characters "<root
		// xsi:noNamespaceSchemaLocation=", giving offset 37.
		int attrValueOffset = content.indexOf("\"schema.xsd\"") + 1;
		DOMDocument doc = DOMParser.getInstance().parse(content, xml1.toUri().toString(), null);
		Position position = doc.getTextDocument().positionAt(attrValueOffset);

		List<Location> locations = new ArrayList<>();
		refParticipant.findReference(doc, position, CONTEXT, locations, NO_CANCEL);
		Assertions.assertEquals(2, locations.size());
	}

	@Test
	public void testFindReferenceCursorInGrammarFile() throws IOException {
		Path xml1 = tempDir.resolve("order.xml");
		Path xml2 = tempDir.resolve("invoice.xml");
		Files.writeString(xml1, "<root xsi:noNamespaceSchemaLocation=\"schema.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
		Files.writeString(xml2, "<root xsi:noNamespaceSchemaLocation=\"schema.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
		index.indexFile(xml1);
		index.indexFile(xml2);

		String xsdContent = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"/>";
		String xsdUri = "file:///" + tempDir.toString().replace('\\', '/') + "/schema.xsd";
		// The grammar document exists only in memory; its URI alone ties it to the XML files
		// indexed above.
		DOMDocument xsdDoc = DOMParser.getInstance().parse(xsdContent, xsdUri, null);

		// Position (0, 0) sits at the start of the schema element; with the cursor inside a
		// grammar file, references to the whole file are returned, so both XML files count.
		Position position = new Position(0, 0);

		List<Location> locations = new ArrayList<>();
		refParticipant.findReference(xsdDoc, position, CONTEXT, locations, NO_CANCEL);
		Assertions.assertEquals(2, locations.size());
	}

	@Test
	public void testFindReferenceNoMatch() throws IOException {
		Path xml = tempDir.resolve("order.xml");
		// This file points to other.xsd, so a query on schema.xsd must find nothing.
		Files.writeString(xml, "<root xsi:noNamespaceSchemaLocation=\"other.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
		index.indexFile(xml);

		String xsdContent = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"/>";
		String xsdUri = "file:///" + tempDir.toString().replace('\\', '/') + "/schema.xsd";
		DOMDocument xsdDoc = DOMParser.getInstance().parse(xsdContent, xsdUri, null);

		List<Location> locations = new ArrayList<>();
		refParticipant.findReference(xsdDoc, new Position(0, 0), CONTEXT, locations, NO_CANCEL);
		Assertions.assertTrue(locations.isEmpty());
	}

	// --- doCodeLens tests ---

	@Test
	public void testCodeLensPositionIsInsideTagName() throws IOException, BadLocationException {
		// Verifies that findReference at the code lens position finds the element
		// in the grammar file by tag name.
		String xsdContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n" +
				"  <xs:element name=\"catalog\">\n" +
				"    <xs:complexType><xs:sequence>\n" +
				"      <xs:element ref=\"catalog\"/>\n" +
				"    </xs:sequence></xs:complexType>\n" +
				"  </xs:element>\n" +
				"</xs:schema>";
		// The XML root is named catalog, matching the element that the XSD above declares.
		Path xml = tempDir.resolve("test.xml");
		Files.writeString(xml, "<catalog xsi:noNamespaceSchemaLocation=\"schema.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
		index.indexFile(xml);

		String xsdUri = "file:///" + tempDir.toString().replace('\\', '/') + "/schema.xsd";
		DOMDocument xsdDoc = DOMParser.getInstance().parse(xsdContent, xsdUri, null);

		List<CodeLens> lenses = new ArrayList<>();
		// The mock request reports no client support for any kind, so doCodeLens works only from
		// the document.
		lensParticipant.doCodeLens(mockRequest(xsdDoc), lenses, NO_CANCEL);

		Assertions.assertEquals(1, lenses.size(), "Expected 1 code lens on schema.xsd");
		// The test reads the Position from command argument index 1; the cast depends on the lens
		// command keeping that argument layout.
		List<Object> args = lenses.get(0).getCommand().getArguments();
		Position codeLensPos = (Position) args.get(1);

		// Position must be inside the tag name so findNodeAt finds the element, not DOCUMENT.
		Assertions.assertTrue(codeLensPos.getCharacter() > 0,
			"Code lens position character must be > 0 to avoid findNodeAt returning DOCUMENT node; got: " + codeLensPos);

		List<Location> locations = new ArrayList<>();
		refParticipant.findReference(xsdDoc, codeLensPos, CONTEXT, locations, NO_CANCEL);
		// Exactly one location is expected, from test.xml; the ref="catalog" inside the XSD itself
		// is not counted as a cross-file reference.
		Assertions.assertEquals(1, locations.size(), "Expected exactly 1 cross-file reference");
		Assertions.assertTrue(locations.get(0).getUri().contains("test.xml"));
	}

	@Test
	public void testCodeLensGrammarFile() throws IOException {
		Path xml1 = tempDir.resolve("a.xml");
		Path xml2 = tempDir.resolve("b.xml");
		Files.writeString(xml1, "<root xsi:noNamespaceSchemaLocation=\"types.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
		Files.writeString(xml2, "<root xsi:noNamespaceSchemaLocation=\"types.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
		index.indexFile(xml1);
		index.indexFile(xml2);

		String xsdContent = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"/>";
		String xsdUri = "file:///" + tempDir.toString().replace('\\', '/') + "/types.xsd";
		DOMDocument xsdDoc = DOMParser.getInstance().parse(xsdContent, xsdUri, null);

		List<CodeLens> lenses = new ArrayList<>();
		lensParticipant.doCodeLens(mockRequest(xsdDoc), lenses, NO_CANCEL);

		Assertions.assertEquals(1, lenses.size());
		// Two XML files naming types.xsd give a single lens on the grammar whose title carries the
		// count, "2 references".
		Assertions.assertEquals("2 references", lenses.get(0).getCommand().getTitle());
	}

	@Test
	public void testCodeLensNonGrammarFile() throws IOException {
		String xmlContent = "<root/>";
		// A .xml URI outside the temporary directory is not a grammar file, so no lens is
		// produced.
		String xmlUri = "file:///order.xml";
		DOMDocument xmlDoc = DOMParser.getInstance().parse(xmlContent, xmlUri, null);

		List<CodeLens> lenses = new ArrayList<>();
		lensParticipant.doCodeLens(mockRequest(xmlDoc), lenses, NO_CANCEL);
		Assertions.assertTrue(lenses.isEmpty());
	}

	@Test
	public void testCodeLensNoReferences() throws IOException {
		String xsdContent = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"/>";
		// No indexed file names orphan.xsd, so no lens is added at all rather than one reading
		// zero references.
		String xsdUri = "file:///" + tempDir.toString().replace('\\', '/') + "/orphan.xsd";
		DOMDocument xsdDoc = DOMParser.getInstance().parse(xsdContent, xsdUri, null);

		List<CodeLens> lenses = new ArrayList<>();
		lensParticipant.doCodeLens(mockRequest(xsdDoc), lenses, NO_CANCEL);
		Assertions.assertTrue(lenses.isEmpty());
	}

	// --- collectCrossFileReferences content provider tests ---

	@Test
	public void testCollectCrossFileReferences_usesLiveContentWhenDocumentIsOpen() throws IOException {
		// Index XML file with a PI at line 1
		String savedContent = "<?xml version=\"1.0\"?>\n<?xml-model href=\"schema.xsd\"?>\n<order/>";
		Path xml = tempDir.resolve("order.xml");
		Files.writeString(xml, savedContent);
		index.indexFile(xml);
		index.markScanCompleted();

		// Simulate unsaved edits: two added lines push the PI to line 3
		String liveContent = "<?xml version=\"1.0\"?>\n<!-- added line 1 -->\n<!-- added line 2 -->\n<?xml-model href=\"schema.xsd\"?>\n<order/>";
		String xmlUri = xml.toUri().toString();
		Path targetPath = tempDir.resolve("schema.xsd");

		// The content provider maps a URI to the editor's current text, or null when the document
		// is not open; here only the XML file's URI gets live text.
		List<Location> locations = WorkspaceIndexReferenceParticipant.collectCrossFileReferences(
				index, targetPath, uri -> uri.equals(xmlUri) ? liveContent : null, NO_CANCEL);

		Assertions.assertEquals(1, locations.size());
		Assertions.assertEquals(3, locations.get(0).getRange().getStart().getLine(),
				"References must use live content positions, not cached positions");
	}

	@Test
	public void testCollectCrossFileReferences_usesCachedPositionsWhenDocumentIsClosed() throws IOException {
		// Index XML file with a PI at line 1
		String content = "<?xml version=\"1.0\"?>\n<?xml-model href=\"schema.xsd\"?>\n<order/>";
		Path xml = tempDir.resolve("order.xml");
		Files.writeString(xml, content);
		index.indexFile(xml);
		index.markScanCompleted();

		Path targetPath = tempDir.resolve("schema.xsd");

		// Provider returns null = file not open in editor, use cached positions
		List<Location> locations = WorkspaceIndexReferenceParticipant.collectCrossFileReferences(
				index, targetPath, uri -> null, NO_CANCEL);

		Assertions.assertEquals(1, locations.size());
		Assertions.assertEquals(1, locations.get(0).getRange().getStart().getLine(),
				"Closed file must use cached line from index");
	}

	/**
	 * A minimal ICodeLensRequest that only hands back the given document and answers false to
	 * every isSupportedByClient check.
	 */
	private static ICodeLensRequest mockRequest(DOMDocument document) {
		return new ICodeLensRequest() {
			@Override
			public DOMDocument getDocument() { return document; }
			@Override
			public boolean isSupportedByClient(String kind) { return false; }
		};
	}
}
