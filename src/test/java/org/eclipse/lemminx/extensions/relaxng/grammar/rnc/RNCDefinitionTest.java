/*
 * Checks go-to-definition in RNC schemas. The "|" in each string marks the cursor and is not part
 * of the schema: in "start = ro|ot" the origin spans all of root, columns 8 to 12, after the
 * marker is gone. Each expected link pairs the word under the cursor with a define's name. An
 * unknown name, a keyword or a spot off any name expects no link. The include cases pass a file
 * URI so the target can be found in include-base.rnc.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.XMLAssert.ll;
import static org.eclipse.lemminx.XMLAssert.r;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.testFileUri;

import org.eclipse.lemminx.commons.BadLocationException;
import org.junit.jupiter.api.Test;

public class RNCDefinitionTest {

	@Test
	public void testDefinitionGoToDefine() throws BadLocationException {
		String value = "start = ro|ot" + RNCAssert.LS + "root = element root { text }";
		RNCAssert.testDefinitionFor(value, ll("test.rnc", r(0, 8, 0, 12), r(1, 0, 1, 4)));
	}

	@Test
	public void testDefinitionOnDefineItself() throws BadLocationException {
		// Going to the definition of the define name itself should navigate to the same location
		RNCAssert.testDefinitionFor("ro|ot = element root { text }",
				ll("test.rnc", r(0, 0, 0, 4), r(0, 0, 0, 4)));
	}

	@Test
	public void testDefinitionNotFound() throws BadLocationException {
		// foo has no define anywhere, so no link is expected.
		RNCAssert.testDefinitionFor("start = fo|o");
	}

	@Test
	public void testDefinitionOnKeyword() throws BadLocationException {
		// element is a pattern keyword, not a reference to a define.
		RNCAssert.testDefinitionFor("start = ele|ment root { text }");
	}

	@Test
	public void testDefinitionOnWhitespace() throws BadLocationException {
		// With the cursor between start and the following space, no link is expected.
		RNCAssert.testDefinitionFor("start| = root");
	}

	@Test
	public void testDefinitionMultipleDefines() throws BadLocationException {
		String value = "start = a" + RNCAssert.LS + "a = text" + RNCAssert.LS + "b = text" + RNCAssert.LS + "c = |a";
		// The a used on the last line resolves to its define on the second line, not to the other
		// defines around it.
		RNCAssert.testDefinitionFor(value, ll("test.rnc", r(3, 4, 3, 5), r(1, 0, 1, 1)));
	}

	@Test
	public void testDefinitionIncludeOverrideGoToOriginal() throws BadLocationException {
		String fileUrl = testFileUri("include-valid.rnc");
		String baseFileUrl = testFileUri("include-base.rnc");
		// paragraph is overridden inside the include block, yet the expected target is its
		// original define in include-base.rnc rather than the override itself.
		String value = "include \"include-base.rnc\" {" + RNCAssert.LS + "  par|agraph = element p {" + RNCAssert.LS
				+ "    mixed { inline* }" + RNCAssert.LS + "  }" + RNCAssert.LS + "}" + RNCAssert.LS + RNCAssert.LS
				+ "inline =" + RNCAssert.LS + "  element bold { text }" + RNCAssert.LS + "  | element italic { text }";
		RNCAssert.testDefinitionFor(value, fileUrl, ll(baseFileUrl, r(1, 2, 1, 11), r(2, 0, 2, 9)));
	}

	@Test
	public void testDefinitionReferenceToIncludedDefine() throws BadLocationException {
		String fileUrl = testFileUri("include-valid.rnc");
		String baseFileUrl = testFileUri("include-base.rnc");
		// paragraph is defined only in the included file, so a plain reference to it resolves into
		// that file.
		String value = "include \"include-base.rnc\"" + RNCAssert.LS + "foo = par|agraph";
		RNCAssert.testDefinitionFor(value, fileUrl, ll(baseFileUrl, r(1, 6, 1, 15), r(2, 0, 2, 9)));
	}
}
