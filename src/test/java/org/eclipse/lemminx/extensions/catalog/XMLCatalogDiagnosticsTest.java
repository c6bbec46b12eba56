/*
 * Tests the diagnostics reported for an XML catalog document. A hint marks the root element name
 * when the catalog is not among the configured catalogs. An error marks a uri value that does not
 * resolve to a file, including when resolved against xml:base. A warning marks each system, uri or
 * public entry that no indexed workspace file uses. Each test passes catalog text and the expected
 * diagnostics to testDiagnosticsFor; index-based tests also pass a Consumer that registers the
 * temp catalog.xml through saved settings, optionally indexes files, and then marks the workspace
 * scan complete.
 */
package org.eclipse.lemminx.extensions.catalog;

import static org.eclipse.lemminx.XMLAssert.d;
import static org.eclipse.lemminx.XMLAssert.testDiagnosticsFor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.lemminx.AbstractCacheBasedTest;
import org.eclipse.lemminx.XMLAssert.SettingsSaveContext;
import org.eclipse.lemminx.extensions.contentmodel.settings.ContentModelSettings;
import org.eclipse.lemminx.extensions.contentmodel.settings.XMLValidationRootSettings;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.services.XMLLanguageService;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticTag;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class XMLCatalogDiagnosticsTest extends AbstractCacheBasedTest {

	/**
	 * JUnit injects a temporary directory for each test; catalogUri and every indexed file resolve
	 * inside it, so relative uri values such as "schema.xsd" resolve against this directory.
	 */
	@TempDir
	Path tempDir;

	/**
	 * Seeds the directory before each test: catalog.xml holds an empty catalog so its URI can be
	 * registered, and the empty grammar files exist so entries pointing at them are expected to
	 * produce no catalog_uri error.
	 */
	@BeforeEach
	public void createGrammarFiles() throws IOException {
		Files.writeString(tempDir.resolve("catalog.xml"), "<?xml version=\"1.0\"?><catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\"/>");
		Files.createFile(tempDir.resolve("schema.xsd"));
		Files.createFile(tempDir.resolve("other.xsd"));
		Files.createFile(tempDir.resolve("schema.dtd"));
		Files.createFile(tempDir.resolve("data2.xsd"));
	}

	private static Diagnostic unregistered() {
		return d(1, 1, 1, 8, XMLCatalogErrorCode.catalog_not_registered);
	}

	/**
	 * Same hint for the xml:base tests, where the text block leaves "  <catalog" indented by two
	 * spaces, shifting the name to columns 3 to 10.
	 */
	private static Diagnostic unregisteredIndented() {
		return d(1, 3, 1, 10, XMLCatalogErrorCode.catalog_not_registered);
	}

	@Test
	public void testCatalogWithValidFile() {
		String xml = """
				<?xml version="1.0"?>
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				<system systemId="http://www.springframework.org/schema/beans/spring-beans-3.0.xsd"
				uri="src/test/resources/xsd/spring-beans-3.0.xsd" /></catalog>""";

		testDiagnosticsFor(xml, unregistered());
	}

	@Test
	public void testCatalogWithInvalidFile() {
		String xml = """
				<?xml version="1.0"?>
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				<system systemId="http://www.springframework.org/schema/beans/spring-beans-3.0.xsd"
				uri="src/test/resources/xsd/spring-beans-3.0ABCDE.xsd" /></catalog>""";

		// The error range covers only the attribute value: "uri=" plus the quote puts the value at
		// column 5, and the 48-character path ends at column 53.
		testDiagnosticsFor(xml, d(3, 5, 3, 53, XMLCatalogErrorCode.catalog_uri), unregistered());
	}

	@Test
	public void testCatalogWithHttpLink() {
		String xml = """
				<?xml version="1.0"?>
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				<system systemId="http://www.springframework.org/schema/beans/spring-beans-3.0.xsd"
				uri="http://www.springframework.org/schema/beans/spring-beans-3.0.xsd" /></catalog>""";

		testDiagnosticsFor(xml, unregistered());
	}

	@Test
	public void testCatalogEntryWithXMLBaseGroupValidFile() {
		String xml = """
				<?xml version="1.0"?>
				  <catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog" xml:base= "src">
				    <group xml:base="test/resources/xsd/">
				      <system systemId="http://www.springframework.org/schema/beans/spring-beans-3.0.xsd"
				      uri="spring-beans-3.0.xsd" />\
				    </group>\
				  </catalog>""";

		testDiagnosticsFor(xml, unregisteredIndented());
	}

	@Test
	public void testCatalogEntryWithXMLBaseGroupInvalidFile() {
		String xml = """
				<?xml version="1.0"?>
				  <catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog" xml:base= "src">
				    <group xml:base="test/resources/xsd/">
				      <system systemId="http://www.springframework.org/schema/beans/spring-beans-3.0.xsd"
				      uri="spring-beans-3.0ABCDE.xsd" />\
				    </group>\
				  </catalog>""";
		// The trailing backslashes join the group and catalog end tags onto this line, but the
		// range still starts after six spaces and uri=" at column 11; the 25-character name ends
		// at 36.
		testDiagnosticsFor(xml, d(4, 11, 4, 36, XMLCatalogErrorCode.catalog_uri), unregisteredIndented());
	}

	@Test
	public void testCatalogEntryWithXMLBaseGroupInvalidBase() {
		String xml = """
				<?xml version="1.0"?>
				  <catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog" xml:base= "srcABCDE">
				    <group xml:base="test/resources/xsd/">
				      <system systemId="http://www.springframework.org/schema/beans/spring-beans-3.0.xsd"
				      uri="spring-beans-3.0.xsd" />\
				    </group>\
				  </catalog>""";

		// The file name exists, but resolving it under the bad catalog xml:base yields no file;
		// the 20-character value spans columns 11 to 31.
		testDiagnosticsFor(xml, d(4, 11, 4, 31, XMLCatalogErrorCode.catalog_uri), unregisteredIndented());
	}

	@Test
	public void testNoDiagnosticsWhenCatalogIsRegistered() {
		String catalogUri = resolveUri("catalog.xml");
		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <system systemId="http://example.org/schema" uri="schema.xsd"/>
				</catalog>""";

		// Only registers the catalog and never marks the index scan complete; the test expects no
		// diagnostics at all, neither the not-registered hint nor an unused-entry warning.
		testDiagnosticsFor(xml,
				catalogUri,
				service -> registerCatalog(service, catalogUri),
				catalogUri);
	}

	@Test
	public void testUnregisteredCatalogHintWithUnnecessaryTag() {
		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <system systemId="http://example.org/schema" uri="http://example.org/schema.xsd"/>
				</catalog>""";

		// Passing null leaves catalogs unset, so the document stays unregistered while the client
		// still advertises Unnecessary tag support.
		ContentModelSettings settings = settingsWithUnnecessaryTagSupport(null);
		testDiagnosticsFor(xml, null,
				XMLCatalogDiagnosticsTest::scanOnly,
				null, true, settings,
				d(0, 1, 0, 8, XMLCatalogErrorCode.catalog_not_registered, DiagnosticTag.Unnecessary));
	}

	@Test
	public void testWarningForUnusedSystemEntry() {
		String catalogUri = resolveUri("catalog.xml");
		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <system systemId="http://example.org/schema" uri="schema.xsd"/>
				</catalog>""";

		// The index is marked complete without indexing any file, so nothing references the entry.
		// The range spans the whole element: it starts at column 2, and the 63-character element
		// ends at column 65.
		testDiagnosticsFor(xml,
				catalogUri,
				scanOnly(catalogUri),
				catalogUri,
				d(1, 2, 1, 65, XMLCatalogErrorCode.catalog_entry_unused));
	}

	@Test
	public void testWarningForUnusedUriEntry() {
		String catalogUri = resolveUri("catalog.xml");
		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <uri name="http://foo" uri="data2.xsd"/>
				</catalog>""";

		testDiagnosticsFor(xml,
				catalogUri,
				scanOnly(catalogUri),
				catalogUri,
				d(1, 2, 1, 42, XMLCatalogErrorCode.catalog_entry_unused));
	}

	@Test
	public void testWarningForUnusedPublicEntry() {
		String catalogUri = resolveUri("catalog.xml");
		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <public publicId="-//Example//DTD//EN" uri="schema.dtd"/>
				</catalog>""";

		testDiagnosticsFor(xml,
				catalogUri,
				scanOnly(catalogUri),
				catalogUri,
				d(1, 2, 1, 59, XMLCatalogErrorCode.catalog_entry_unused));
	}

	@Test
	public void testHintWithUnnecessaryTagWhenClientSupports() {
		String catalogUri = resolveUri("catalog.xml");
		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <system systemId="http://example.org/schema" uri="schema.xsd"/>
				</catalog>""";

		ContentModelSettings settings = settingsWithUnnecessaryTagSupport(catalogUri);

		// Same scenario as the unused system entry, but the settings advertise Unnecessary tag
		// support, so the expected warning carries that tag.
		testDiagnosticsFor(xml,
				catalogUri,
				scanOnly(catalogUri),
				catalogUri,
				true, settings,
				d(1, 2, 1, 65, XMLCatalogErrorCode.catalog_entry_unused, DiagnosticTag.Unnecessary));
	}

	@Test
	public void testSkipsRewriteSystemEntry() {
		String catalogUri = resolveUri("catalog.xml");
		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <rewriteSystem systemIdStartString="http://example.org/" rewritePrefix="./"/>
				</catalog>""";

		// A rewrite entry maps a prefix rather than a single identifier, and the test expects it
		// to get no unused warning even though nothing is indexed.
		testDiagnosticsFor(xml,
				catalogUri,
				scanOnly(catalogUri),
				catalogUri);
	}

	@Test
	public void testSkipsRewriteUriEntry() {
		String catalogUri = resolveUri("catalog.xml");
		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <rewriteURI uriStartString="http://example.org/" rewritePrefix="./"/>
				</catalog>""";

		testDiagnosticsFor(xml,
				catalogUri,
				scanOnly(catalogUri),
				catalogUri);
	}

	@Test
	public void testUnusedWhenUriIsEmpty() {
		// <uri name="..." uri=""/> with no real file reference should warn
		String catalogUri = resolveUri("catalog.xml");
		// An empty uri attribute still yields the unused warning; the element "<uri name="ccc"
		// uri=""/>" is 24 characters long, so it ends at column 26.
		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <uri name="ccc" uri=""/>
				</catalog>""";

		testDiagnosticsFor(xml,
				catalogUri,
				scanOnly(catalogUri),
				catalogUri,
				d(1, 2, 1, 26, XMLCatalogErrorCode.catalog_entry_unused));
	}

	@Test
	public void testUnusedRemoteUri() {
		// "myschema" maps to a remote http:// uri and no indexed file references it - warn
		String catalogUri = resolveUri("catalog.xml");
		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <uri name="myschema" uri="http://remote.example.org/schema.xsd"/>
				</catalog>""";

		testDiagnosticsFor(xml,
				catalogUri,
				scanOnly(catalogUri),
				catalogUri,
				d(1, 2, 1, 67, XMLCatalogErrorCode.catalog_entry_unused));
	}

	@Test
	public void testNoDiagnosticsWhenRemoteUriEntryIsReferenced() throws IOException {
		// model.xml references "myschema" in its xml-model href -> used, no warning
		String catalogUri = resolveUri("catalog.xml");
		// The file is written into tempDir before the hook runs, because withIndexedFiles reads it
		// from disk when indexing.
		Path modelXml = writeFile("model.xml", "<?xml-model href=\"myschema\"?><root/>");

		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <uri name="myschema" uri="http://remote.example.org/schema.xsd"/>
				</catalog>""";

		testDiagnosticsFor(xml,
				catalogUri,
				withIndexedFiles(catalogUri, modelXml),
				catalogUri);
	}

	@Test
	public void testNoDiagnosticsWhenSystemEntryIsReferencedViaCatalogId() throws IOException {
		// order.xml uses DOCTYPE system - resolving the local schema.xsd means the entry is mapped
		String catalogUri = resolveUri("catalog.xml");
		// The DOCTYPE system identifier equals the catalog systemId, which is how the entry counts
		// as used.
		Path orderXml = writeFile("order.xml", "<!DOCTYPE order SYSTEM \"http://example.org/schema\"><order/>");

		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <system systemId="http://example.org/schema" uri="schema.xsd"/>
				</catalog>""";

		testDiagnosticsFor(xml,
				catalogUri,
				withIndexedFiles(catalogUri, orderXml), catalogUri);
	}

	@Test
	public void testNoDiagnosticsWhenUriEntryIsReferencedViaNamespace() throws IOException {
		// data.xml uses xmlns referencing a uri entry / name attribute
		String catalogUri = resolveUri("catalog.xml");
		// The root namespace equals the uri entry's name attribute, and the test expects that
		// match to mark the entry as used.
		Path dataXml = writeFile("data.xml", "<data xmlns=\"http://foo\"/>");

		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <uri name="http://foo" uri="data2.xsd"/>
				</catalog>""";

		testDiagnosticsFor(xml,
				catalogUri,
				withIndexedFiles(catalogUri, dataXml),
				catalogUri);
	}

	@Test
	public void testDiagnosticWhenXmlUsesFilenameDirectly() throws IOException {
		// data.xml uses "data2.xsd" directly without the catalog - should still warn
		String catalogUri = resolveUri("catalog.xml");
		Path dataXml = writeFile("data.xml", "<data xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"data2.xsd\"/>");

		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <uri name="http://foo" uri="data2.xsd"/>
				</catalog>""";

		testDiagnosticsFor(xml,
				catalogUri,
				withIndexedFiles(catalogUri, dataXml),
				catalogUri,
				d(1, 2, 1, 42, XMLCatalogErrorCode.catalog_entry_unused));
	}

	@Test
	public void testNoDiagnosticsWhenPublicEntryIsReferenced() throws IOException {
		// order.xml uses DOCTYPE public id - resolving schema.dtd means the entry is mapped
		String catalogUri = resolveUri("catalog.xml");
		// The public identifier matches the catalog publicId; the system literal after it is also
		// present in the DOCTYPE.
		Path orderXml = writeFile("order.xml", "<!DOCTYPE order PUBLIC \"-//Example//DTD//EN\" \"schema.dtd\"><order/>");

		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <public publicId="-//Example//DTD//EN" uri="schema.dtd"/>
				</catalog>""";

		testDiagnosticsFor(xml,
				catalogUri,
				withIndexedFiles(catalogUri, orderXml),
				catalogUri);
	}

	@Test
	public void testMultipleEntries_partiallyUnused() throws IOException {
		// order.xml uses first entry, second entry is unused
		String catalogUri = resolveUri("catalog.xml");
		Path orderXml = writeFile("order.xml", "<!DOCTYPE order SYSTEM \"http://example.org/schema\"><order/>");

		String xml = """
				<catalog xmlns="urn:oasis:names:tc:entity:xmlns:xml:catalog">
				  <system systemId="http://example.org/schema" uri="schema.xsd"/>
				  <system systemId="http://example.org/other" uri="other.xsd"/>
				</catalog>""";

		testDiagnosticsFor(xml,
				catalogUri,
				withIndexedFiles(catalogUri, orderXml),
				catalogUri,
				d(2, 2, 2, 63, XMLCatalogErrorCode.catalog_entry_unused));
	}

	// --- helpers ---

	private Path writeFile(String filename, String content) throws IOException {
		// Writes into the per-test temporary directory and returns the path so it can be passed to
		// withIndexedFiles.
		Path path = resolvePath(filename);
		Files.writeString(path, content);
		return path;
	}

	private Path resolvePath(String filename) {
		return tempDir.resolve(filename);
	}

	/**
	 * Converts the temp path to a file URI string; the same string is passed as the document URI
	 * and as the registered catalog, so the test document is the registered catalog.
	 */
	private String resolveUri(String filename) {
		return resolvePath(filename).toUri().toString();
	}

	/**
	 * Applies a catalog list through the service's save path, the same route a settings change
	 * takes; the cache is switched off in these settings.
	 */
	private static void registerCatalog(XMLLanguageService service, String catalogUri) {
		ContentModelSettings settings = new ContentModelSettings();
		settings.setUseCache(false);
		settings.setCatalogs(new String[] { catalogUri });
		service.doSave(new SettingsSaveContext(settings));
	}

	/**
	 * Hook that registers the catalog and then declares the workspace scan finished with an empty
	 * index, so every non-rewrite entry is expected to be unused.
	 */
	private static Consumer<XMLLanguageService> scanOnly(String catalogUri) {
		return service -> {
			registerCatalog(service, catalogUri);
			scanOnly(service);
		};
	}

	/**
	 * Marks the scan complete without indexing; the no-diagnostics test that skips this call
	 * expects no unused warnings.
	 */
	private static void scanOnly(XMLLanguageService service) {
		service.getComponent(WorkspaceIndex.class).markScanCompleted();
	}

	/**
	 * Registers the catalog, indexes each given file, and only then marks the scan complete, so
	 * entry usage is judged against the indexed files.
	 */
	private static Consumer<XMLLanguageService> withIndexedFiles(String catalogUri, Path... files) {
		return service -> {
			registerCatalog(service, catalogUri);
			WorkspaceIndex index = service.getComponent(WorkspaceIndex.class);
			for (Path file : files) {
				try {
					index.indexFile(file);
				} catch (IOException e) {
					// The Consumer accept method cannot throw checked exceptions, so indexing
					// failures are rethrown unchecked and fail the test.
					throw new UncheckedIOException(e);
				}
			}
			index.markScanCompleted();
		};
	}

	/**
	 * Builds settings with the cache off, optional catalog registration, no-grammar problems set
	 * to "ignore", and client capabilities that list only the Unnecessary diagnostic tag.
	 */
	private static ContentModelSettings settingsWithUnnecessaryTagSupport(String catalogUri) {
		ContentModelSettings settings = new ContentModelSettings();
		settings.setUseCache(false);
		if (catalogUri != null) {
			settings.setCatalogs(new String[] { catalogUri });
		}
		XMLValidationRootSettings problems = new XMLValidationRootSettings();
		problems.setNoGrammar("ignore");
		PublishDiagnosticsCapabilities caps = new PublishDiagnosticsCapabilities();
		DiagnosticsTagSupport tagSupport = new DiagnosticsTagSupport();
		// Only Unnecessary is advertised; tests that expect a tagged diagnostic all build their
		// settings here.
		tagSupport.setValueSet(List.of(DiagnosticTag.Unnecessary));
		caps.setTagSupport(tagSupport);
		problems.setCapabilities(caps);
		settings.setValidation(problems);
		return settings;
	}

}
