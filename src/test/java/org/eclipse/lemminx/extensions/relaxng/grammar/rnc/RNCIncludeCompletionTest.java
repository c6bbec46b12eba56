/*
 * Checks file path completion inside the quoted target of an RNC include directive. Each test
 * marks the cursor with |, gives main.rnc in the filePathCompletion test resources as the document
 * location, and compares the offered items with expected text edits. Every edit range starts right
 * after the opening quote, and the expected names come from the fixture folder that holds main.rnc
 * and from its subfolders.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.XMLAssert.c;
import static org.eclipse.lemminx.XMLAssert.te;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.utils.FilesUtils;
import org.eclipse.lsp4j.CompletionItem;
import org.junit.jupiter.api.Test;

public class RNCIncludeCompletionTest {

    /**
     * The fixture path below is built from the working directory, so the tests expect to run from
     * the project root.
     */
    private static final String userDir = FilesUtils.encodePath(System.getProperty("user.dir"));
    /**
     * Backslashes become forward slashes, so a Windows path still forms a usable file URI path.
     */
    private static final String userDirForwardSlash = userDir.replace("\\", "/");

    private static String getFileUri(String fileName) {
        return "file://" + userDirForwardSlash + "/src/test/resources/filePathCompletion/" + fileName;
    }

    @Test
    public void includeEmptyLiteral() throws BadLocationException {
        // The cursor sits right after the opening quote: include plus a space is 8 characters and
        // the quote makes 9, so each edit is the empty range 0:9-0:9, which inserts the name.
        String value = "include \"|\"";
        CompletionItem[] expectedItems = new CompletionItem[]{
                c("folderA", te(0, 9, 0, 9, "folderA"), "folderA"),
                c("folderB", te(0, 9, 0, 9, "folderB"), "folderB"),
                c("main.rnc", te(0, 9, 0, 9, "main.rnc"), "main.rnc")
        };
        RNCAssert.testCompletionFor(value, getFileUri("main.rnc"), false, null, expectedItems);
    }

    @Test
    public void includeWithPartialPath() throws BadLocationException {
        // With folderA/ already typed, the insertion point moves to column 17 (9 plus the 8
        // characters of folderA/), and the entries of that subfolder are proposed.
        String value = "include \"folderA/|\"";
        CompletionItem[] expectedItems = new CompletionItem[]{
                c("rncA1.rnc", te(0, 17, 0, 17, "rncA1.rnc"), "rncA1.rnc")
        };
        RNCAssert.testCompletionFor(value, getFileUri("main.rnc"), false, null, expectedItems);
    }

    @Test
    public void includeOnlyShowsRncFiles() throws BadLocationException {
        String value = "include \"folderA/|\"";
        // only .rnc files should be suggested in RNC
        CompletionItem[] expectedItems = new CompletionItem[]{
                c("rncA1.rnc", te(0, 17, 0, 17, "rncA1.rnc"), "rncA1.rnc")
        };
        RNCAssert.testCompletionFor(value, getFileUri("main.rnc"), false, 1, expectedItems);
    }

    @Test
    public void includeShowsFoldersAndRncFiles() throws BadLocationException {
        String value = "include \"folderB/|\"";
        CompletionItem[] expectedItems = new CompletionItem[]{
                c("rncB1.rnc", te(0, 17, 0, 17, "rncB1.rnc"), "rncB1.rnc")
        };
        RNCAssert.testCompletionFor(value, getFileUri("main.rnc"), false, 1, expectedItems);
    }

    @Test
    public void includeAtRootLevel() throws BadLocationException {
        String value = "include \"|\"";
        CompletionItem[] expectedItems = new CompletionItem[]{
                c("main.rnc", te(0, 9, 0, 9, "main.rnc"), "main.rnc")
        };
        RNCAssert.testCompletionFor(value, getFileUri("main.rnc"), false, null, expectedItems);
    }

    @Test
    public void includeAfterContent() throws BadLocationException {
        String value = "start = element root { text }" + RNCAssert.LS + "include \"|\"";
        CompletionItem[] expectedItems = new CompletionItem[]{
                c("main.rnc", te(1, 9, 1, 9, "main.rnc"), "main.rnc")
        };
        RNCAssert.testCompletionFor(value, getFileUri("main.rnc"), false, null, expectedItems);
    }

    @Test
    public void includeReplacesExistingText() throws BadLocationException {
        // The typed prefix mai spans columns 9 to 12, so the edit replaces it rather than
        // inserting at the cursor.
        String value = "include \"mai|\"";
        CompletionItem[] expectedItems = new CompletionItem[]{
                c("main.rnc", te(0, 9, 0, 12, "main.rnc"), "main.rnc")
        };
        RNCAssert.testCompletionFor(value, getFileUri("main.rnc"), false, null, expectedItems);
    }

    @Test
    public void includeFiltersOnlyRncNotXsd() throws BadLocationException {
        // Verify that non-RNC files in folderA are NOT suggested for RNC grammar
        String value = "include \"folderA/|\"";
        CompletionItem[] expectedItems = new CompletionItem[0];
        RNCAssert.testCompletionFor(value, getFileUri("main.rnc"), false, 1, expectedItems);
    }
}
