/*
 * Checks the code lenses shown for RNC schemas. Each define that the same schema refers to gets a
 * lens on its name with the count of those references, while start and unreferenced defines get
 * none. The workspace cases write XML files into a temporary folder, feed them to a WorkspaceIndex
 * and pass that index with a schema URI. That schema then also gets a lens at its very start
 * counting the XML files whose xml-model href points to it.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.XMLAssert.r;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RNCCodeLensTest {

	/**
	 * JUnit injects a fresh directory for each test, so XML files written by one workspace test
	 * never reach another test's index.
	 */
	@TempDir
	Path tempDir;

	@Test
	public void testCodeLensReferences() {
		// Here content is used once inside root's body and root once by start, so each gets "1
		// reference". start is also a define but is expected to get no lens.
		String value = "start = root" + RNCAssert.LS + "root = element root { content }" + RNCAssert.LS
				+ "content = text";
		RNCAssert.testCodeLensFor(value, RNCAssert.cl(r(1, 0, 1, 4), "1 reference"),
				RNCAssert.cl(r(2, 0, 2, 7), "1 reference"));
	}

	@Test
	public void testCodeLensMultipleReferences() {
		// root is used by both start and a, giving the plural "2 references". Nothing uses a, so a
		// gets no lens.
		String value = "start = root" + RNCAssert.LS + "a = root" + RNCAssert.LS + "root = element root { text }";
		RNCAssert.testCodeLensFor(value, RNCAssert.cl(r(2, 0, 2, 4), "2 references"));
	}

	@Test
	public void testCodeLensNoReferences() {
		// A define that nothing refers to produces no lens at all, rather than one reading "0
		// references".
		RNCAssert.testCodeLensFor("unused = text");
	}

	@Test
	public void testCodeLensEmptyDocument() {
		// Empty text is expected to give an empty result, not an error.
		RNCAssert.testCodeLensFor("");
	}

	@Test
	public void testCodeLensNoDefines() {
		// The only define is start and its body has no named references, so no lens is expected.
		RNCAssert.testCodeLensFor("start = element root { text }");
	}

	@Test
	public void testCodeLensDoesNotCountDefinition() {
		// Definition of 'a' itself should NOT be counted — only body references
		String value = "a = text" + RNCAssert.LS + "start = a";
		RNCAssert.testCodeLensFor(value, RNCAssert.cl(r(0, 0, 0, 1), "1 reference"));
	}

	@Test
	public void testCodeLensWithExtendDefine() {
		// An extending define (|=) should count itself as a definition
		String value = "start = tune" + RNCAssert.LS + "tune = element tune { text }" + RNCAssert.LS
				+ "tune |= element tune { attribute name { text } }";
		// Each line defining tune gets its own lens, and both read 1: the use in start, not the
		// "|=" line.
		RNCAssert.testCodeLensFor(value, RNCAssert.cl(r(1, 0, 1, 4), "1 reference"),
				RNCAssert.cl(r(2, 0, 2, 4), "1 reference"));
	}

	@Test
	public void testCodeLensStartNotCounted() {
		// "start = root" body reference should NOT count as a reference to start
		String value = "start = root" + RNCAssert.LS + "root = element root { text }";
		RNCAssert.testCodeLensFor(value, RNCAssert.cl(r(1, 0, 1, 4), "1 reference"));
	}

	@Test
	public void testCodeLensStartChoiceNotCounted() {
		// "start |= root" should count as definition (not counted as start reference)
		String value = "start |= root" + RNCAssert.LS + "root = element root { text }";
		RNCAssert.testCodeLensFor(value, RNCAssert.cl(r(1, 0, 1, 4), "1 reference"));
	}

	@Test
	public void testCodeLensFullSchema() {
		// The namespace declaration shifts the defines down, and root's body spans several lines.
		// root is still counted once (from start) and name once (from "name+").
		String value = "default namespace = \"http://example.com\"" + RNCAssert.LS + "start = root" + RNCAssert.LS
				+ "root = element root {" + RNCAssert.LS + "  attribute id { text }," + RNCAssert.LS + "  name+"
				+ RNCAssert.LS + "}" + RNCAssert.LS + "name = element name { text }";
		// root: "start = root" body (1) — "start" excluded
		RNCAssert.testCodeLensFor(value, RNCAssert.cl(r(2, 0, 2, 4), "1 reference"),
				RNCAssert.cl(r(6, 0, 6, 4), "1 reference"));
	}

	// ---- workspace-wide reference lens tests ----

	@Test
	public void testWorkspaceReferenceLens_oneXmlFile() throws IOException {
		// Create an XML file that references an RNC schema
		Path xml = tempDir.resolve("order.xml");
		// The href is relative, so it resolves against the folder holding order.xml. The schema
		// URI below is built from that same folder for the match to work.
		Files.writeString(xml, "<?xml-model href=\"schema.rnc\"?><order/>");

		// The file is written before it is indexed, so its xml-model instruction is already on
		// disk when indexFile reads the path.
		WorkspaceIndex idx = new WorkspaceIndex();
		idx.indexFile(xml);

		// Path.toUri on an existing directory ends with a slash, so appending "schema.rnc" names a
		// sibling of order.xml.
		String rncUri = xml.getParent().toUri() + "schema.rnc";
		String rncContent = "start = element root { text }";

		// One indexed XML file points at this schema, so a single workspace lens at the document
		// start reads "1 reference". The inline start define adds no lens.
		RNCAssert.testCodeLensFor(rncContent, rncUri, idx, RNCAssert.cl(r(0, 0, 0, 0), "1 reference"));
	}

	@Test
	public void testWorkspaceReferenceLens_twoXmlFiles() throws IOException {
		// Two XML files reference the same RNC
		Path xml1 = tempDir.resolve("a.xml");
		Path xml2 = tempDir.resolve("b.xml");
		Files.writeString(xml1, "<?xml-model href=\"schema.rnc\"?><root/>");
		Files.writeString(xml2, "<?xml-model href=\"schema.rnc\"?><root/>");

		WorkspaceIndex idx = new WorkspaceIndex();
		idx.indexFile(xml1);
		idx.indexFile(xml2);

		String rncUri = xml1.getParent().toUri() + "schema.rnc";
		String rncContent = "start = element root { text }";

		// Both indexed files point at the same schema, so the one workspace lens counts 2.
		RNCAssert.testCodeLensFor(rncContent, rncUri, idx, RNCAssert.cl(r(0, 0, 0, 0), "2 references"));
	}

	@Test
	public void testWorkspaceReferenceLens_noReferences() throws IOException {
		WorkspaceIndex idx = new WorkspaceIndex();

		String rncUri = tempDir.toUri() + "orphan.rnc";
		String rncContent = "start = element root { text }";

		// With an empty index and no referenced defines, no lens is expected.
		RNCAssert.testCodeLensFor(rncContent, rncUri, idx);
	}

	@Test
	public void testWorkspaceReferenceLens_combinedWithDefineLenses() throws IOException {
		Path xml = tempDir.resolve("order.xml");
		Files.writeString(xml, "<?xml-model href=\"schema.rnc\"?><order/>");

		WorkspaceIndex idx = new WorkspaceIndex();
		idx.indexFile(xml);

		String rncUri = xml.getParent().toUri() + "schema.rnc";
		String rncContent = "start = root" + RNCAssert.LS + "root = element root { text }";

		// Both kinds of lens appear together: the workspace lens at the start of the document and
		// root's define lens, each counting 1.
		RNCAssert.testCodeLensFor(rncContent, rncUri, idx, RNCAssert.cl(r(0, 0, 0, 0), "1 reference"),
				RNCAssert.cl(r(1, 0, 1, 4), "1 reference"));
	}
}
