/*
 * Checks find-references for RNC define names, first inside one document and then across a
 * workspace index built from XML files. The intra-file tests mark the cursor with | and expect
 * only the usages of a name. They never expect its declaration, a combine declaration with |= or
 * &=, an element name that spells the same word, or a keyword. The workspace tests set up a
 * grammar and an XML instance under a temporary folder and index the instance. They then expect
 * the xml-model href that points at the grammar to come back as a location.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.XMLAssert.r;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.LS;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.fi;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.l;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.FileInfo;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RNCReferencesTest {

    /**
     * JUnit gives each test method a fresh directory, so tests can reuse names such as
     * instance.xml without seeing each other's files.
     */
    @TempDir
    Path tempDir;

    @Test
    public void testReferencesFromDefineDeclaration() throws BadLocationException {
        String rnc = "|root = element root { text }" + LS +
                "start = root";
        RNCAssert.testReferencesFor(rnc,
                l(r(1, 8, 1, 12)));
    }

    @Test
    public void testReferencesFromReference() throws BadLocationException {
        String rnc = "root = element root { text }" + LS +
                "start = |root";
        RNCAssert.testReferencesFor(rnc,
                l(r(1, 8, 1, 12)));
    }

    @Test
    public void testReferencesMultiple() throws BadLocationException {
        String rnc = "|inline = text" + LS +
                "root = element root { inline, inline }";
        RNCAssert.testReferencesFor(rnc,
                l(r(1, 22, 1, 28)),
                l(r(1, 30, 1, 36)));
    }

    @Test
    public void testReferencesNoMatch() throws BadLocationException {
        String rnc = "root = |element root { text }";
        RNCAssert.testReferencesFor(rnc);
    }

    @Test
    public void testReferencesDefineAfterCursor() throws BadLocationException {
        String rnc = "start = |content" + LS +
                "content = element content { text }";
        RNCAssert.testReferencesFor(rnc,
                l(r(0, 8, 0, 15)));
    }

    @Test
    public void testReferencesWithDatatypes() throws BadLocationException {
        // The datatypes declaration and the prefixed xsd:integer are not counted as names. Only
        // the usage on the start line, at 2:8-2:18, is expected, and barContent is a different
        // define.
        String rnc = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS +
                LS +
                "start = fooContent" + LS +
                LS +
                "|fooContent = element foo {" + LS +
                "  barContent," + LS +
                "  attribute attr { xsd:integer }" + LS +
                "}" + LS +
                "barContent = element bar { empty }";
        RNCAssert.testReferencesFor(rnc,
                l(r(2, 8, 2, 18)));
    }

    @Test
    public void testReferencesExcludeElementName() throws BadLocationException {
        // element names should not be included in references
        String rnc = "|root = element root { text }" + LS +
                "start = root";
        RNCAssert.testReferencesFor(rnc,
                l(r(1, 8, 1, 12)));
    }

    @Test
    public void testReferencesExcludeOtherDefineDeclarations() throws BadLocationException {
        // other define declarations should not be included
        String rnc = "|root = text" + LS +
                "root |= element bar { empty }";
        // Both lines declare root and nothing uses it, so the expected list is empty.
        RNCAssert.testReferencesFor(rnc);
    }

    @Test
    public void testReferencesOnKeyword() throws BadLocationException {
        // keywords don't have references
        String rnc = "root = |text";
        RNCAssert.testReferencesFor(rnc);
    }

    @Test
    public void testReferencesExtendPlusUsage() throws BadLocationException {
        // should find references after |= declaration
        String rnc = "|root = text" + LS +
                "root |= element bar { empty }" + LS +
                "start = root";
        // The |= line combines into the same define and is not listed, so only the usage on the
        // start line at 2:8-2:12 is expected.
        RNCAssert.testReferencesFor(rnc,
                l(r(2, 8, 2, 12)));
    }

    @Test
    public void testReferencesInterleavePlusUsage() throws BadLocationException {
        // should find references after &= declaration
        String rnc = "|root = text" + LS +
                "root &= element bar { empty }" + LS +
                "start = root";
        // The &= combine declaration is skipped in the same way as |=.
        RNCAssert.testReferencesFor(rnc,
                l(r(2, 8, 2, 12)));
    }

    @Test
    public void testReferencesOnStartKeyword() throws BadLocationException {
        // 'start' is a keyword - no references
        String rnc = "|start = root";
        // start names the grammar's start pattern rather than a define, so no references are
        // expected even though root is used.
        RNCAssert.testReferencesFor(rnc);
    }

    @Test
    public void testReferencesOnStartChoice() throws BadLocationException {
        // 'start' keyword in |= operator - no references
        String rnc = "|start |= root";
        RNCAssert.testReferencesFor(rnc);
    }

    // Workspace-wide reference tests

    @Test
    public void testWorkspaceReferencesFromCodeLensPosition() throws IOException, BadLocationException {
        // simulate opening the .rnc file on disk with the cursor on the
        // grammar's first element (such as the codeLens on "element addressBook")
        // and the workspace index has been populated from a .xml.
        // Result: one location pointing at the referencing .xml file even
        // though there are no intra-file callers.
        FileInfo rncFile = fi(tempDir.resolve("addressbook.rnc"),
                "element addressBook { element card { text } }");
        // The xml-model processing instruction links the instance to the grammar through its
        // relative href, and its type marks the compact syntax.
        FileInfo xmlFile = fi(tempDir.resolve("instance.xml"),
                "<?xml-model href=\"addressbook.rnc\" type=\"application/relax-ng-compact-syntax\"?>\n" +
                        "<addressBook/>");

        WorkspaceIndex index = new WorkspaceIndex();
        // Only the instance is indexed, and that is what the test relies on to find it as a
        // referrer.
        index.indexFile(xmlFile.path);

        // Position 0:0 is the start of the element pattern. The expected range 0:18-0:33 is the
        // href value without its quotes: <?xml-model href=" is 18 characters and addressbook.rnc
        // is 15.
        RNCAssert.testReferencesFor(rncFile, new Position(0, 0), index,
                new Location(xmlFile.uri, r(0, 18, 0, 33)));
    }

    @Test
    public void testWorkspaceReferencesWhenDefineAtPosition0HasNoIntraFileRefs() throws IOException, BadLocationException {
        // Symmetric case to testWorkspaceReferencesFromCodeLensPosition:
        // a RNC whose define starts at 0:0 and has no internal callers.
        FileInfo rncFile = fi(tempDir.resolve("inline.rnc"),
                "inline = element span { text }");
        FileInfo xmlFile = fi(tempDir.resolve("instance.xml"),
                "<?xml-model href=\"inline.rnc\" type=\"application/relax-ng-compact-syntax\"?>\n" +
                        "<span/>");

        WorkspaceIndex index = new WorkspaceIndex();
        index.indexFile(xmlFile.path);

        // The layout is the same as above, and inline.rnc is 10 characters, so the href value
        // spans columns 18 to 28.
        RNCAssert.testReferencesFor(rncFile, new Position(0, 0), index,
                new Location(xmlFile.uri, r(0, 18, 0, 28)));
    }

    @Test
    public void testWorkspaceReferencesNoIndexReturnsEmpty() throws IOException, BadLocationException {
        // When no workspace index is provided, intra-file fallback returns nothing
        // if the definition has no callers.
        FileInfo rncFile = fi(tempDir.resolve("addressbook.rnc"),
                "element addressBook { element card { text } }");

        // A null index leaves only the intra-file search, and nothing in the grammar refers to the
        // pattern, so no locations are expected.
        RNCAssert.testReferencesFor(rncFile, new Position(0, 0), null);
    }
}
