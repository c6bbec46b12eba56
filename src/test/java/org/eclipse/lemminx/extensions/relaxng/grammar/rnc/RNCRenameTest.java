/*
 * Checks prepare-rename and rename for RNC define names. The prepare-rename tests mark the cursor
 * with | and expect either the range and current text of the name under it, or null. Null is
 * expected on keywords, whitespace, element names, attribute names and names with no define. The
 * rename tests expect one text edit for each declaration, combine declarations with |= included,
 * and one for each usage, while element names that spell the same word keep their text.
 * testRenameNullFor expects a null result at the positions where rename is refused.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.XMLAssert.r;
import static org.eclipse.lemminx.XMLAssert.te;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.LS;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.pr;

import org.eclipse.lemminx.commons.BadLocationException;
import org.junit.jupiter.api.Test;

public class RNCRenameTest {

    @Test
    public void testPrepareRenameOnDefineName() throws BadLocationException {
        // The range 0:0-0:4 covers just root in the declaration, and the placeholder is the
        // current text.
        String rnc = "|root = element root { text }" + LS +
                "start = root";
        RNCAssert.testPrepareRenameFor(rnc,
                pr(r(0, 0, 0, 4), "root"));
    }

    @Test
    public void testPrepareRenameOnReference() throws BadLocationException {
        String rnc = "root = element root { text }" + LS +
                "start = |root";
        RNCAssert.testPrepareRenameFor(rnc,
                pr(r(1, 8, 1, 12), "root"));
    }

    @Test
    public void testPrepareRenameOnKeyword() throws BadLocationException {
        String rnc = "|start = root";
        RNCAssert.testPrepareRenameFor(rnc, null);
    }

    @Test
    public void testPrepareRenameOnStartChoice() throws BadLocationException {
        String rnc = "|start |= root";
        RNCAssert.testPrepareRenameFor(rnc, null);
    }

    @Test
    public void testPrepareRenameOnWhitespace() throws BadLocationException {
        // Column 8 falls on the spaces before root, not inside a word, so null is expected.
        String rnc = "start = |  root";
        RNCAssert.testPrepareRenameFor(rnc, null);
    }

    @Test
    public void testPrepareRenameOnElementName() throws BadLocationException {
        // element names are not renameable
        String rnc = "start = element |root { text }";
        RNCAssert.testPrepareRenameFor(rnc, null);
    }

    @Test
    public void testPrepareRenameOnElementNameMatchingDefine() throws BadLocationException {
        // element name matching a define name is not renameable
        String rnc = "tune = element |tune { text }" + LS +
                "start = tune";
        // The cursor is on the element name tune, which has the same text as the define on the
        // same line. Its position as an element name, not its spelling, decides the result, so
        // null is expected.
        RNCAssert.testPrepareRenameFor(rnc, null);
    }

    @Test
    public void testPrepareRenameOnAttributeNameMatchingDefine() throws BadLocationException {
        // attribute name matching a define name is not renameable
        String rnc = "name = text" + LS +
                "start = element root { attribute |name { text } }";
        RNCAssert.testPrepareRenameFor(rnc, null);
    }

    @Test
    public void testPrepareRenameOnElementNameWithExtend() throws BadLocationException {
        // element name inside a |= definition is not renameable
        String rnc = "start = element songs { tune* }" + LS +
                "tune = element tune { attribute name { text } }" + LS +
                "tune |= element |tune { text }";
        // Inside the |= declaration the element name is still not a define name, even though that
        // line combines into tune.
        RNCAssert.testPrepareRenameFor(rnc, null);
    }

    @Test
    public void testPrepareRenameOnUndefinedName() throws BadLocationException {
        // trying to rename undefined references should return null
        String rnc = "start = |unknown";
        // No define named unknown exists in the document, so null is expected.
        RNCAssert.testPrepareRenameFor(rnc, null);
    }

    @Test
    public void testPrepareRenameInMiddleOfWord() throws BadLocationException {
        // Column 13 is inside fooContent, and the range widens to the whole word: from 8 (just
        // after start = ) to 18 (8 plus its 10 letters).
        String rnc = "fooContent = text" + LS +
                "start = fooCo|ntent";
        RNCAssert.testPrepareRenameFor(rnc,
                pr(r(1, 8, 1, 18), "fooContent"));
    }

    @Test
    public void testRenameDefine() throws BadLocationException {
        String rnc = "|root = element root { text }" + LS +
                "start = root";
        // The declaration at 0:0-0:4 and the usage at 1:8-1:12 are both edited, and the element
        // name root at 0:15-0:19 keeps its text.
        RNCAssert.testRenameFor(rnc, "newName",
                te(0, 0, 0, 4, "newName"),
                te(1, 8, 1, 12, "newName"));
    }

    @Test
    public void testRenameFromReference() throws BadLocationException {
        String rnc = "root = element root { text }" + LS +
                "start = |root";
        RNCAssert.testRenameFor(rnc, "newName",
                te(0, 0, 0, 4, "newName"),
                te(1, 8, 1, 12, "newName"));
    }

    @Test
    public void testRenameMultipleReferences() throws BadLocationException {
        String rnc = "|inline = text" + LS +
                "root = element root { inline, inline }";
        // The declaration is 6 characters wide. The two usages follow root = element root { (22
        // characters), at 22-28 and 30-36.
        RNCAssert.testRenameFor(rnc, "content",
                te(0, 0, 0, 6, "content"),
                te(1, 22, 1, 28, "content"),
                te(1, 30, 1, 36, "content"));
    }

    @Test
    public void testRenameDefineAfterCursor() throws BadLocationException {
        // define use before definition
        String rnc = "start = |content" + LS +
                "content = element content { text }";
        RNCAssert.testRenameFor(rnc, "body",
                te(1, 0, 1, 7, "body"),
                te(0, 8, 0, 15, "body"));
    }

    @Test
    public void testRenameWithDatatypes() throws BadLocationException {
        String rnc = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS +
                LS +
                "start = fooContent" + LS +
                LS +
                "|fooContent = element foo {" + LS +
                "  barContent," + LS +
                "  attribute attr { xsd:integer }" + LS +
                "}" + LS +
                "barContent = element bar { empty }";
        // Only fooContent changes, at its declaration 4:0-4:10 and its usage 2:8-2:18. barContent,
        // the datatypes prefix and the element name foo stay as they are.
        RNCAssert.testRenameFor(rnc, "fooBody",
                te(4, 0, 4, 10, "fooBody"),
                te(2, 8, 2, 18, "fooBody"));
    }

    @Test
    public void testRenameWithExtend() throws BadLocationException {
        // should rename both define and all extend declarations
        String rnc = "|root = text" + LS +
                "root |= element bar { empty }" + LS +
                "start = root";
        // Unlike find-references, rename also edits the |= declaration at 1:0-1:4, so all three
        // places where root appears get the new name.
        RNCAssert.testRenameFor(rnc, "newName",
                te(0, 0, 0, 4, "newName"),
                te(1, 0, 1, 4, "newName"),
                te(2, 8, 2, 12, "newName"));
    }

    @Test
    public void testRenameExcludesElementName() throws BadLocationException {
        String rnc = "|root = element root { text }" + LS +
                "start = root";
        RNCAssert.testRenameFor(rnc, "newRoot",
                te(0, 0, 0, 4, "newRoot"),
                te(1, 8, 1, 12, "newRoot"));
    }

    @Test
    public void testRenameFromElementNameMatchingDefineNotAllowed() throws BadLocationException {
        // element name matching defined name should not be renameable
        String rnc = "tune = element |tune { text }" + LS +
                "start = tune";
        // A rename started from the element name position is expected to return null, so the
        // define tune is not renamed either.
        RNCAssert.testRenameNullFor(rnc, "newTune");
    }

    @Test
    public void testRenameFromAttributeNameMatchingDefineNotAllowed() throws BadLocationException {
        // attribute name matching defined name should not be renameable
        String rnc = "name = text" + LS +
                "start = element root { attribute |name { text } }";
        RNCAssert.testRenameNullFor(rnc, "newName");
    }

    @Test
    public void testRenameFromElementNameInExtendNotAllowed() throws BadLocationException {
        // element name in |= definition should not be renameable
        String rnc = "tune = element tune { attribute name { text } }" + LS +
                "tune |= element |tune { text }" + LS +
                "start = tune";
        RNCAssert.testRenameNullFor(rnc, "newTune");
    }
}
