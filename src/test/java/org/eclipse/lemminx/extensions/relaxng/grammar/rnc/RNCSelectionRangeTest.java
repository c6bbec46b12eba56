package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.XMLAssert.r;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.LS;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.sr;
import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.testSelectionRangeFor;

import org.eclipse.lemminx.commons.BadLocationException;
import org.junit.jupiter.api.Test;

/**
 * Tests for RNC selection ranges: from the name under the cursor out to the
 * whole document.
 */
public class RNCSelectionRangeTest {

	@Test
	public void testSelectionRangeNested() throws BadLocationException {
		String rnc = "root = element root {" + LS + //
				"  attribute i|d { te|xt }" + LS + //
				"}" + LS + //
				"other = empty";
		// Attribute name, attribute, element root, define root, document; a keyword under the
		// cursor has no name range of its own.
		testSelectionRangeFor(rnc, //
				sr(r(1, 12, 1, 14), r(1, 2, 1, 23), r(0, 7, 2, 1), r(0, 0, 2, 1), r(0, 0, 3, 13)), //
				sr(r(1, 2, 1, 23), r(0, 7, 2, 1), r(0, 0, 2, 1), r(0, 0, 3, 13)));
	}
}
