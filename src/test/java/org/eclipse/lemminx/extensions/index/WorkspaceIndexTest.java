/*
 * Tests WorkspaceIndex, which records for each XML, XSD, DTD or WSDL file the grammar locations
 * and type names it mentions. findReferencingFiles then returns the URI strings of the files that
 * mention a given name. Each test gets a fresh index from setUp, writes fixtures under the JUnit
 * temp directory through writeFile, and loads them with indexFile or scanDirectory before checking
 * lookups and size. The later groups set head-size limits first, with setHeadLimits called before
 * indexFile. They then expect any file larger than the limit matched by its path to come back for
 * every query. The rest check size-string parsing in XMLWorkspaceIndexSettings and the static
 * pattern helpers of HeadLimitRules.
 */
package org.eclipse.lemminx.extensions.index;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.lemminx.settings.XMLWorkspaceIndexSettings;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WorkspaceIndexTest {

    /**
     * JUnit creates a new directory for each test and deletes it afterwards, so
     * scanDirectory(tempDir) sees only the files the current test wrote.
     */
    @TempDir
    Path tempDir;

    private WorkspaceIndex index;

    /**
     * Runs before every test, so no indexed files, head limits or scan-completed flag carry over
     * from one test to the next.
     */
    @BeforeEach
    public void setUp() {
        index = new WorkspaceIndex();
    }

    @Test
    public void testFindFilesReferencingGrammarViaXmlModel() throws IOException {
        // The two files differ only in their xml-model href. The negative assertion on catalog.xml
        // shows that a lookup filters by the referenced name and does not simply return every
        // indexed file.
        Path xml1 = writeFile("order.xml",
                "<?xml version=\"1.0\"?>\n" +
                "<?xml-model href=\"order.xsd\"?>\n" +
                "<order/>");
        Path xml2 = writeFile("catalog.xml",
                "<?xml version=\"1.0\"?>\n" +
                "<?xml-model href=\"catalog.xsd\"?>\n" +
                "<catalog/>");

        index.indexFile(xml1);
        index.indexFile(xml2);

        // Results are compared with the string form of Path.toUri(), so the index must keep
        // reporting files in exactly that URI form or every contains check here fails.
        List<String> refs = index.findReferencingFiles("order.xsd");
        Assertions.assertTrue(refs.contains(xml1.toUri().toString()));
        Assertions.assertFalse(refs.contains(xml2.toUri().toString()));
    }

    @Test
    public void testFindFilesViaNoNamespaceSchemaLocation() throws IOException {
        // noNamespaceSchemaLocation holds a bare location with no namespace in front, and that
        // location is the lookup key.
        Path xml = writeFile("data.xml",
                "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                "      xsi:noNamespaceSchemaLocation=\"data-schema.xsd\">\n" +
                "  <item/>\n" +
                "</root>");

        index.indexFile(xml);

        List<String> refs = index.findReferencingFiles("data-schema.xsd");
        Assertions.assertTrue(refs.contains(xml.toUri().toString()));
    }

    @Test
    public void testFindFilesViaSchemaLocation() throws IOException {
        // schemaLocation holds a namespace URI followed by a location. The test expects the
        // location token, invoice.xsd, to be indexed as the reference.
        Path xml = writeFile("invoice.xml",
                "<inv:invoice xmlns:inv=\"http://example.com/inv\"\n" +
                "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                "    xsi:schemaLocation=\"http://example.com/inv invoice.xsd\">\n" +
                "  <inv:total>100</inv:total>\n" +
                "</inv:invoice>");

        index.indexFile(xml);

        List<String> refs = index.findReferencingFiles("invoice.xsd");
        Assertions.assertTrue(refs.contains(xml.toUri().toString()));
    }

    @Test
    public void testFindFilesViaDoctypeSystem() throws IOException {
        // The SYSTEM identifier of the DOCTYPE is the DTD reference that the lookup below must
        // find.
        Path xml = writeFile("config.xml",
                "<!DOCTYPE config SYSTEM \"config.dtd\">\n" +
                "<config>\n" +
                "  <setting name=\"debug\" value=\"true\"/>\n" +
                "</config>");

        index.indexFile(xml);

        List<String> refs = index.findReferencingFiles("config.dtd");
        Assertions.assertTrue(refs.contains(xml.toUri().toString()));
    }

    @Test
    public void testFindAllReferencesToGrammar() throws IOException {
        // a.xml and b.xml name the same grammar in two different ways, xml-model and
        // noNamespaceSchemaLocation. One query must return both, while c.xml, which points
        // elsewhere, must not appear.
        Path xml1 = writeFile("a.xml",
                "<?xml-model href=\"shared.xsd\"?>\n<a/>");
        Path xml2 = writeFile("b.xml",
                "<b xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                "   xsi:noNamespaceSchemaLocation=\"shared.xsd\"/>");
        Path xml3 = writeFile("c.xml",
                "<?xml-model href=\"other.xsd\"?>\n<c/>");

        index.indexFile(xml1);
        index.indexFile(xml2);
        index.indexFile(xml3);

        List<String> refs = index.findReferencingFiles("shared.xsd");
        Assertions.assertTrue(refs.contains(xml1.toUri().toString()));
        Assertions.assertTrue(refs.contains(xml2.toUri().toString()));
        Assertions.assertFalse(refs.contains(xml3.toUri().toString()));
    }

    @Test
    public void testFindXsdTypeUsage() throws IOException {
        // types.xsd declares PersonType, schema.xsd uses it through type="PersonType", and
        // other.xsd mentions neither. Here the lookup key is a type name, not a file location.
        Path types = writeFile("types.xsd",
                "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n" +
                "  <xs:complexType name=\"PersonType\">\n" +
                "    <xs:sequence>\n" +
                "      <xs:element name=\"firstName\" type=\"xs:string\"/>\n" +
                "    </xs:sequence>\n" +
                "  </xs:complexType>\n" +
                "</xs:schema>");
        Path schema = writeFile("schema.xsd",
                "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n" +
                "  <xs:include schemaLocation=\"types.xsd\"/>\n" +
                "  <xs:element name=\"person\" type=\"PersonType\"/>\n" +
                "</xs:schema>");
        Path unrelated = writeFile("other.xsd",
                "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n" +
                "  <xs:element name=\"item\" type=\"xs:string\"/>\n" +
                "</xs:schema>");

        index.indexFile(types);
        index.indexFile(schema);
        index.indexFile(unrelated);

        // Searching for PersonType should find where it's defined and where it's used
        List<String> refs = index.findReferencingFiles("PersonType");
        // Both the declaring file and the using file are expected. other.xsd must be left out even
        // though it is an XSD in the same index.
        Assertions.assertTrue(refs.contains(types.toUri().toString()));
        Assertions.assertTrue(refs.contains(schema.toUri().toString()));
        Assertions.assertFalse(refs.contains(unrelated.toUri().toString()));
    }

    @Test
    public void testScanDirectory() throws IOException {
        // Three files are written, but size must be 2, so the .txt file is expected to be skipped
        // during the scan while the .xml and .xsd files are indexed.
        writeFile("a.xml", "<?xml-model href=\"schema.xsd\"?>\n<a/>");
        writeFile("b.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n" +
                "  <xs:element name=\"test\"/>\n</xs:schema>");
        writeFile("c.txt", "This is not an XML file");

        index.scanDirectory(tempDir);

        // Should have indexed the XML/XSD files but not the TXT file
        Assertions.assertEquals(2, index.size());
    }

    @Test
    public void testScanDirectoryRecursive() throws IOException {
        // types.xsd is placed one directory below tempDir, so a count of 2 proves that
        // scanDirectory descends into subdirectories.
        Path subDir = tempDir.resolve("schemas");
        Files.createDirectories(subDir);
        writeFile("root.xml", "<?xml-model href=\"types.xsd\"?>\n<root/>");
        Files.writeString(subDir.resolve("types.xsd"),
                "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n" +
                "  <xs:complexType name=\"TestType\"/>\n</xs:schema>");

        index.scanDirectory(tempDir);

        Assertions.assertEquals(2, index.size());

        // root.xml refers to types.xsd by bare name while the file itself lives in schemas/. Only
        // a non-empty result is required here, not which files it contains.
        List<String> refs = index.findReferencingFiles("types.xsd");
        Assertions.assertFalse(refs.isEmpty());
    }

    @Test
    public void testReindexAfterFileChange() throws IOException {
        // The same path is indexed twice with different content. The second indexFile call must
        // replace the first set of references, not add to it, or the old.xsd check below fails.
        Path xml = writeFile("data.xml", "<?xml-model href=\"old.xsd\"?>\n<root/>");
        index.indexFile(xml);
        Assertions.assertTrue(index.findReferencingFiles("old.xsd").contains(xml.toUri().toString()));

        // Modify file
        Files.writeString(xml, "<?xml-model href=\"new.xsd\"?>\n<root/>");
        index.indexFile(xml);

        Assertions.assertTrue(index.findReferencingFiles("new.xsd").contains(xml.toUri().toString()));
        Assertions.assertFalse(index.findReferencingFiles("old.xsd").contains(xml.toUri().toString()));
    }

    @Test
    public void testRemoveFile() throws IOException {
        // removeFile must drop the file from both the size count and the reference lookup.
        Path xml = writeFile("data.xml", "<?xml-model href=\"schema.xsd\"?>\n<root/>");
        index.indexFile(xml);
        Assertions.assertEquals(1, index.size());

        index.removeFile(xml);
        Assertions.assertEquals(0, index.size());
        Assertions.assertTrue(index.findReferencingFiles("schema.xsd").isEmpty());
    }

    @Test
    public void testClear() throws IOException {
        // Neither file references a grammar, yet size must be above zero, so files without
        // references are still counted.
        writeFile("a.xml", "<a/>");
        writeFile("b.xml", "<b/>");
        index.scanDirectory(tempDir);
        Assertions.assertTrue(index.size() > 0);

        // clear must empty the index completely, bringing size back to 0.
        index.clear();
        Assertions.assertEquals(0, index.size());
    }

    @Test
    public void testRenameGrammarFindImpactedFiles() throws IOException {
        // Both references carry a schemas/ folder prefix, but the query is the bare file name. The
        // test expects that bare name to match both files and to exclude catalog.xml.
        Path xml1 = writeFile("order.xml",
                "<?xml-model href=\"schemas/order-schema.xsd\"?>\n<order/>");
        Path xml2 = writeFile("invoice.xml",
                "<inv xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                "     xsi:noNamespaceSchemaLocation=\"schemas/order-schema.xsd\"/>");
        Path xml3 = writeFile("catalog.xml",
                "<?xml-model href=\"catalog.xsd\"?>\n<catalog/>");

        index.indexFile(xml1);
        index.indexFile(xml2);
        index.indexFile(xml3);

        // Find all files that reference the grammar being renamed
        List<String> impacted = index.findReferencingFiles("order-schema.xsd");
        Assertions.assertTrue(impacted.contains(xml1.toUri().toString()));
        Assertions.assertTrue(impacted.contains(xml2.toUri().toString()));
        Assertions.assertFalse(impacted.contains(xml3.toUri().toString()));
    }

    @Test
    public void testFindDtdUsage() throws IOException {
        // Two files use the same root element with different DTDs. assertEquals(1, size) also
        // rules out page1.xml being listed twice.
        Path html1 = writeFile("page1.xml",
                "<!DOCTYPE html SYSTEM \"strict.dtd\">\n<html/>");
        Path html2 = writeFile("page2.xml",
                "<!DOCTYPE html SYSTEM \"transitional.dtd\">\n<html/>");

        index.indexFile(html1);
        index.indexFile(html2);

        List<String> refs = index.findReferencingFiles("strict.dtd");
        Assertions.assertEquals(1, refs.size());
        Assertions.assertTrue(refs.contains(html1.toUri().toString()));
    }

    @Test
    public void testMultipleGrammarTypesInOneFile() throws IOException {
        // A single file carries both an xml-model reference to a .rng grammar and a
        // noNamespaceSchemaLocation, and both must be found. One file can therefore hold several
        // references.
        Path xml = writeFile("complex.xml",
                "<?xml version=\"1.0\"?>\n" +
                "<?xml-model href=\"model.rng\"?>\n" +
                "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                "      xsi:noNamespaceSchemaLocation=\"schema.xsd\"/>");

        index.indexFile(xml);

        Assertions.assertTrue(index.findReferencingFiles("model.rng").contains(xml.toUri().toString()));
        Assertions.assertTrue(index.findReferencingFiles("schema.xsd").contains(xml.toUri().toString()));
    }

    @Test
    public void testEmptyIndex() {
        // A new index must report size 0 and return an empty list rather than null for any query.
        Assertions.assertEquals(0, index.size());
        Assertions.assertTrue(index.findReferencingFiles("anything").isEmpty());
    }

    @Test
    public void testLargeXmlFileOnlyHeadScanned() throws IOException {
        // The xml-model reference is at the beginning, so it should still be found
        StringBuilder sb = new StringBuilder();
        // The reference is written first, so it sits at the very start of the file. The loop then
        // pads the content to at least 200 * 1024 = 204800 ASCII characters, and the reference
        // must still be found.
        sb.append("<?xml-model href=\"schema.xsd\"?>\n");
        sb.append("<root>\n");
        // Pad the file to 200 KB
        while (sb.length() < 200 * 1024) {
            sb.append("  <item>data</item>\n");
        }
        sb.append("</root>");
        Path xml = writeFile("large.xml", sb.toString());

        index.indexFile(xml);

        List<String> refs = index.findReferencingFiles("schema.xsd");
        Assertions.assertTrue(refs.contains(xml.toUri().toString()));
    }

    @Test
    public void testSmallGrammarFileIndexedInHead() throws IOException {
        // A type declared near the end of a small XSD file is still found.
        StringBuilder sb = new StringBuilder();
        // 100 element lines of 43 or 44 characters each come first, about 4.4 KB in all, so
        // DeepType is declared near the end of the file. No head limit is set in this test.
        sb.append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n");
        for (int i = 0; i < 100; i++) {
            sb.append("  <xs:element name=\"e").append(i).append("\" type=\"xs:string\"/>\n");
        }
        sb.append("  <xs:complexType name=\"DeepType\"/>\n");
        sb.append("</xs:schema>");
        Path xsd = writeFile("deep.xsd", sb.toString());

        index.indexFile(xsd);

        List<String> refs = index.findReferencingFiles("DeepType");
        Assertions.assertTrue(refs.contains(xsd.toUri().toString()));
    }

    @Test
    public void testLargeGrammarFilePartiallyIndexed() throws IOException {
        // A large grammar file (exceeding its headLimits entry) is partially indexed:
        // its head is scanned but the file is always a candidate.
        int smallLimit = 1024;
        // Limits are passed as a map from glob pattern to size string. Here every .xsd file gets a
        // 1024-byte head.
        index.setHeadLimits(Map.of("**/*.xsd", String.valueOf(smallLimit)));

        StringBuilder sb = new StringBuilder();
        sb.append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n");
        // The padding stops at no less than 1024 + 512 = 1536 characters, so LateType lies past
        // the 1024-byte head. It can only be found because a file over its limit is returned for
        // every query.
        while (sb.length() < smallLimit + 512) {
            sb.append("  <xs:element name=\"padding\" type=\"xs:string\"/>\n");
        }
        sb.append("  <xs:complexType name=\"LateType\"/>\n");
        sb.append("</xs:schema>");
        Path xsd = writeFile("large.xsd", sb.toString());

        index.indexFile(xsd);

        // Even though the declaration is beyond the head limit,
        // large files are always candidates to avoid false negatives
        List<String> candidates = index.findReferencingFiles("LateType");
        Assertions.assertTrue(candidates.contains(xsd.toUri().toString()),
                "Files exceeding their headLimits entry must always be candidates (partiallyIndexed)");
    }

    @Test
    public void testPartiallyIndexedFileAlwaysCandidate() throws IOException {
        // A large XML file that has no grammar references should still be
        // treated as a candidate to avoid false negatives
        int limit = 64 * 1024;
        // 64 * 1024 = 65536 bytes is the limit for .xml files. Padding to 65536 + 6 * 1024 = 71680
        // characters puts big.xml over it.
        index.setHeadLimits(Map.of("**/*.xml", String.valueOf(limit)));

        StringBuilder sb = new StringBuilder();
        sb.append("<root>\n");
        while (sb.length() < limit + 6 * 1024) {
            sb.append("  <item>data-without-any-grammar-reference</item>\n");
        }
        sb.append("</root>");
        Path bigXml = writeFile("big.xml", sb.toString());

        // big.xml contains no grammar reference at all, so only its size can make it a match for
        // the query below.
        index.indexFile(bigXml);

        // Large files are always candidates
        List<String> candidates = index.findReferencingFiles("schema.xsd");
        Assertions.assertTrue(candidates.contains(bigXml.toUri().toString()),
                "Partially indexed large files must always be candidates to avoid false negatives");
    }

    @Test
    public void testRemovePartiallyIndexedFile() throws IOException {
        // removeFile should clean up partiallyIndexed as well
        int limit = 64 * 1024;
        // Same setup as above: a 65536-byte limit for .xml files and a file padded past it, so the
        // file is treated as partially indexed.
        index.setHeadLimits(Map.of("**/*.xml", String.valueOf(limit)));

        StringBuilder sb = new StringBuilder();
        sb.append("<root>\n");
        while (sb.length() < limit + 6 * 1024) {
            sb.append("  <item>data</item>\n");
        }
        sb.append("</root>");
        Path bigXml = writeFile("big.xml", sb.toString());

        // Right after indexing, an arbitrary query must return the file, which proves it was
        // recorded as over the limit before the removal is tested.
        index.indexFile(bigXml);

        // Before removal, large partially indexed file is a candidate
        Assertions.assertTrue(index.findReferencingFiles("anything").contains(bigXml.toUri().toString()));

        // After removal, no longer listed as a candidate
        index.removeFile(bigXml);
        // An empty result after removeFile shows that the record of files over their limit is
        // cleared too, not only the reference data.
        Assertions.assertTrue(index.findReferencingFiles("anything").isEmpty(),
                "Removed file must no longer be a candidate");
    }

    @Test
    public void testScanCompletedFalseByDefault() {
        // The scan-completed flag starts out false on a new index.
        Assertions.assertFalse(index.isScanCompleted());
    }

    @Test
    public void testMarkScanCompleted() {
        // The flag is raised only by this explicit call in these tests.
        index.markScanCompleted();
        Assertions.assertTrue(index.isScanCompleted());
    }

    @Test
    public void testClearResetsScanCompleted() {
        index.markScanCompleted();
        Assertions.assertTrue(index.isScanCompleted());

        // clear resets the flag as well as the contents, so a cleared index reports that no scan
        // has completed.
        index.clear();
        Assertions.assertFalse(index.isScanCompleted());
    }

    @Test
    public void testScanDirectoryExcludesDirectories() throws IOException {
        // Create excluded directory
        Path nodeModules = tempDir.resolve("node_modules");
        Files.createDirectories(nodeModules);
        Files.writeString(nodeModules.resolve("lib.xml"), "<lib/>");

        // Create a file outside the excluded directory
        writeFile("root.xml", "<root/>");

        // The set holds directory names to skip. lib.xml inside node_modules must be ignored,
        // leaving root.xml as the only indexed file.
        index.scanDirectory(tempDir, null, Set.of("node_modules"));

        Assertions.assertEquals(1, index.size());
    }

    @Test
    public void testScanDirectoryExcludesMultipleDirectories() throws IOException {
        Path target = tempDir.resolve("target");
        Path git = tempDir.resolve(".git");
        Files.createDirectories(target);
        Files.createDirectories(git);
        Files.writeString(target.resolve("compiled.xml"), "<compiled/>");
        Files.writeString(git.resolve("history.xml"), "<history/>");

        // Create a file outside the excluded directories
        writeFile("src.xml", "<src/>");

        // Both names, including the dot-prefixed .git, must be skipped for size to be exactly 1.
        index.scanDirectory(tempDir, null, Set.of("target", ".git"));

        Assertions.assertEquals(1, index.size());
    }

    @Test
    public void testFindFilesViaWsdlImportLocation() throws IOException {
        // The location attribute of wsdl:import counts as a reference, and a .wsdl file is
        // accepted by indexFile.
        Path wsdl = writeFile("service.wsdl",
                "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\">\n" +
                "  <wsdl:import location=\"types.wsdl\" namespace=\"http://example.com/types\"/>\n" +
                "</wsdl:definitions>");

        index.indexFile(wsdl);

        List<String> refs = index.findReferencingFiles("types.wsdl");
        Assertions.assertTrue(refs.contains(wsdl.toUri().toString()),
                "WSDL file with wsdl:import location must be indexed as referencing the imported WSDL");
    }

    @Test
    public void testScanDirectoryReportsDiscoveryProgress() throws IOException {
        // 100 XML files — triggers at least one discovery callback (threshold = 100)
        for (int i = 0; i < 100; i++) {
            // %03d gives the names file000.xml through file099.xml, exactly 100 files, which is
            // the discovery threshold named in the comment above.
            writeFile(String.format("file%03d.xml", i), "<root/>");
        }

        List<int[]> calls = new ArrayList<>();
        // The listener receives an indexed count, a total and a file. Each call is stored as an
        // {indexed, total} pair so the two phases can be told apart afterwards.
        index.scanDirectory(tempDir, (indexed, total, file) -> calls.add(new int[]{indexed, total}));

        // Discovery phase calls have total == 0
        boolean hasDiscoveryCall = calls.stream().anyMatch(c -> c[1] == 0 && c[0] == 100);
        Assertions.assertTrue(hasDiscoveryCall,
                "scanDirectory must call listener with total=0 during discovery phase every 100 files");

        // Indexing calls have total == 100
        calls.stream().filter(c -> c[1] > 0).forEach(c ->
                Assertions.assertEquals(100, c[1], "indexing calls must carry correct total"));
    }

    // --- parseSizeLimit unit tests ---

    @Test
    public void testParseSizeLimitNull() {
        // A null size string yields Integer.MAX_VALUE, the same result as a blank, zero or
        // unparseable string in the tests below.
        Assertions.assertEquals(Integer.MAX_VALUE, XMLWorkspaceIndexSettings.parseSizeLimit(null));
    }

    @Test
    public void testParseSizeLimitBlank() {
        // An empty string and a string of spaces both give Integer.MAX_VALUE, so surrounding
        // whitespace alone does not count as a size.
        Assertions.assertEquals(Integer.MAX_VALUE, XMLWorkspaceIndexSettings.parseSizeLimit(""));
        Assertions.assertEquals(Integer.MAX_VALUE, XMLWorkspaceIndexSettings.parseSizeLimit("  "));
    }

    @Test
    public void testParseSizeLimitZero() {
        // "0" gives Integer.MAX_VALUE, not 0, so a limit of zero cannot shrink the head to
        // nothing.
        Assertions.assertEquals(Integer.MAX_VALUE, XMLWorkspaceIndexSettings.parseSizeLimit("0"));
    }

    @Test
    public void testParseSizeLimitRawBytes() {
        // A plain number with no suffix is taken as bytes, so "1024" gives 1024.
        Assertions.assertEquals(1024, XMLWorkspaceIndexSettings.parseSizeLimit("1024"));
    }

    @Test
    public void testParseSizeLimitKB() {
        // The suffix is case-insensitive and may end in B or o. Every form of 512 kilo gives 512 *
        // 1024 = 524288.
        Assertions.assertEquals(512 * 1024, XMLWorkspaceIndexSettings.parseSizeLimit("512KB"));
        Assertions.assertEquals(512 * 1024, XMLWorkspaceIndexSettings.parseSizeLimit("512kb"));
        Assertions.assertEquals(512 * 1024, XMLWorkspaceIndexSettings.parseSizeLimit("512Ko"));
        Assertions.assertEquals(512 * 1024, XMLWorkspaceIndexSettings.parseSizeLimit("512ko"));
    }

    @Test
    public void testParseSizeLimitMB() {
        // 1MB and 1Mo both give 1024 * 1024 = 1048576.
        Assertions.assertEquals(1024 * 1024, XMLWorkspaceIndexSettings.parseSizeLimit("1MB"));
        Assertions.assertEquals(1024 * 1024, XMLWorkspaceIndexSettings.parseSizeLimit("1Mo"));
    }

    @Test
    public void testParseSizeLimitGB() {
        // 1GB gives 1073741824, which still fits in an int, whose maximum is 2147483647.
        Assertions.assertEquals(1024 * 1024 * 1024, XMLWorkspaceIndexSettings.parseSizeLimit("1GB"));
        Assertions.assertEquals(1024 * 1024 * 1024, XMLWorkspaceIndexSettings.parseSizeLimit("1Go"));
    }

    @Test
    public void testParseSizeLimitInvalid() {
        // Text that is not a size falls back to Integer.MAX_VALUE rather than throwing.
        Assertions.assertEquals(Integer.MAX_VALUE, XMLWorkspaceIndexSettings.parseSizeLimit("not-a-size"));
    }

    // --- HeadLimitRules tests ---

    @Test
    public void testHeadLimitRulesExtensionPattern() throws IOException {
        // Only **/*.xsd files are limited
        index.setHeadLimits(Map.of("**/*.xsd", "1024"));
        Path xml = writeFile("data.xml", "<root/>");

        // Small .xml file: indexed as usual
        index.indexFile(xml);
        Assertions.assertEquals(1, index.size());
    }

    @Test
    public void testHeadLimitRulesLongestPatternWins() throws IOException {
        int smallLimit = 1024;
        Map<String, String> limits = new HashMap<>();
        limits.put("**/*.xsd", String.valueOf(smallLimit));
        limits.put("**/vendor/**/*.xsd", null);
        index.setHeadLimits(limits);

        Path vendor = tempDir.resolve("vendor");
        Files.createDirectories(vendor);

        StringBuilder sb = new StringBuilder("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n");
        // Padding pushes VendorType past 1536 characters, well beyond the 1024-byte limit it would
        // get from the shorter pattern.
        while (sb.length() < smallLimit + 512) {
            sb.append("  <xs:element name=\"padding\" type=\"xs:string\"/>\n");
        }
        sb.append("  <xs:complexType name=\"VendorType\"/>\n");
        sb.append("</xs:schema>");
        Path vendorXsd = vendor.resolve("types.xsd");
        Files.writeString(vendorXsd, sb.toString());

        index.indexFile(vendorXsd);

        List<String> refs = index.findReferencingFiles("VendorType");
        Assertions.assertTrue(refs.contains(vendorXsd.toUri().toString()),
                "File matched by longer (no-limit) pattern must be fully indexed");
    }

    @Test
    public void testHeadLimitRulesMatchAllStar() throws IOException {
        // "*" catch-all: applies the limit to all files
        index.setHeadLimits(Map.of("*", "1024"));

        Path subDir = tempDir.resolve("deep").resolve("nested");
        Files.createDirectories(subDir);
        StringBuilder sb = new StringBuilder("<root>\n");
        // The content grows to at least 2048 characters, twice the 1024 limit, so the file counts
        // as over it and must match any query.
        while (sb.length() < 2048) {
            sb.append("  <item>data</item>\n");
        }
        sb.append("</root>");
        Path xml = subDir.resolve("data.xml");
        Files.writeString(xml, sb.toString());

        index.indexFile(xml);
        // Large file: partially indexed (always a candidate)
        Assertions.assertTrue(index.findReferencingFiles("anything").contains(xml.toUri().toString()),
                "\"*\" catch-all must apply to any file, including in subdirectories");
    }

    @Test
    public void testHeadLimitRulesIsMatchAll() {
        Assertions.assertTrue(HeadLimitRules.isMatchAll("*"));
        Assertions.assertTrue(HeadLimitRules.isMatchAll("**"));
        Assertions.assertTrue(HeadLimitRules.isMatchAll("**/*"));
        Assertions.assertFalse(HeadLimitRules.isMatchAll("**/*.xsd"));
        Assertions.assertFalse(HeadLimitRules.isMatchAll("**/vendor/**"));
    }

    @Test
    public void testHeadLimitRulesExtractGlobExtFilter() {
        // The extension after a trailing "*." wildcard is returned. null is returned when the last
        // segment is a folder glob or a fixed file name.
        Assertions.assertEquals("xsd", HeadLimitRules.extractGlobExtFilter("**/schemas/*.xsd"));
        Assertions.assertEquals("xml", HeadLimitRules.extractGlobExtFilter("src/**/*.xml"));
        Assertions.assertNull(HeadLimitRules.extractGlobExtFilter("**/vendor/**"));
        Assertions.assertNull(HeadLimitRules.extractGlobExtFilter("**/schemas/types.xsd")); // no extension wildcard
    }

    // --- XMLWorkspaceIndexSettings tests ---

    @Test
    public void testSetHeadLimitsNullRestoresDefaultEmpty() {
        // The settings object is tested on its own here, without going through the index.
        XMLWorkspaceIndexSettings settings = new XMLWorkspaceIndexSettings();
        // Passing null must leave an empty map, not null, so callers can read getHeadLimits
        // without a null check.
        settings.setHeadLimits(null);
        Assertions.assertTrue(settings.getHeadLimits().isEmpty(),
                "setHeadLimits(null) must restore the default empty map (no limits)");
    }

    // --- setHeadLimits tests ---

    @Test
    public void testHeadLimitsExtensionGlobPattern() throws IOException {
        // **/*.xml files are limited to 1024 bytes
        index.setHeadLimits(Map.of("**/*.xml", "1024"));

        StringBuilder sb = new StringBuilder();
        sb.append("<root>\n");
        while (sb.length() < 2048) {
            sb.append("  <item>data</item>\n");
        }
        sb.append("</root>");
        Path xml = writeFile("data.xml", sb.toString());

        index.indexFile(xml);
        // Large file: partially indexed (always a candidate)
        Assertions.assertTrue(index.findReferencingFiles("anything").contains(xml.toUri().toString()),
                "File exceeding path-based glob limit must be a candidate (partiallyIndexed)");
    }

    // --- helper ---

    private Path writeFile(String name, String content) throws IOException {
        // Fixtures are written directly under tempDir. Files.writeString creates the file or
        // truncates an existing one, and testReindexAfterFileChange relies on that when it
        // rewrites the same path.
        Path file = tempDir.resolve(name);
        Files.writeString(file, content);
        return file;
    }
}
