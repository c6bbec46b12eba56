/*
 * Checks the semantic tokens produced for standalone DTD documents. Each test passes DTD text and
 * a .dtd URI to XMLAssert.testSemanticTokensFor along with the tokens it expects. Each expected
 * token is built by XMLAssert.st from a zero-based line, a start column, a length, a token type
 * index and a modifier index.
 */
package org.eclipse.lemminx.extensions.dtd;

import org.eclipse.lemminx.AbstractCacheBasedTest;
import org.eclipse.lemminx.XMLAssert;
import org.junit.jupiter.api.Test;

public class DTDSemanticTokensTest extends AbstractCacheBasedTest {

	// Semantic token type and modifier indices
	private static final int TYPE = 2;
	/**
	 * TYPE and DECL share the value 2 but sit in different argument slots of st, so one picks a
	 * type and the other picks a modifier.
	 */
	private static final int VARIABLE = 1;
	private static final int PROPERTY = 0;
	private static final int DECL = 2;

    @Test
    public void standaloneDTDFile() {
        String dtd = 
            "<!ENTITY myEntity \"value\">\n" +
            "<!ENTITY otherEntity \"other\">\n" +
            "<!ELEMENT root (#PCDATA)>";

        // "<!ENTITY " is 9 characters, so myEntity starts at column 9 with length 8. "<!ELEMENT "
        // is 10 characters, so root starts at column 10.
        XMLAssert.testSemanticTokensFor(dtd, "test://test/test.dtd",
			XMLAssert.st(0, 9, 8, VARIABLE, DECL), // myEntity = entity
			XMLAssert.st(1, 9, 11, VARIABLE, DECL), // otherEntity = entity
			XMLAssert.st(2, 10, 4, TYPE, DECL)); // root = element
    }

    @Test
    public void standaloneDTDAllDeclarations() {
		String dtd = "<!ELEMENT note (to, from, body)>\n" +
					 "<!ATTLIST note priority CDATA #IMPLIED>\n" +
					 "<!ENTITY copyright \"2026 Example Org\">\n" +
					 "<!NOTATION xml SYSTEM \"text/xml\">";

        // The ATTLIST line yields two tokens: the element reference note at column 10, then
        // priority at column 15, which is 10 plus note's length of 4 plus one space.
        XMLAssert.testSemanticTokensFor(dtd, "test://test/test.dtd",
			XMLAssert.st(0, 10, 4, TYPE, DECL), // note = element
			XMLAssert.st(1, 10, 4, TYPE, PROPERTY), // note = element ref
			XMLAssert.st(1, 15, 8, PROPERTY, DECL), // priority = attribute
			XMLAssert.st(2, 9, 9, VARIABLE, DECL), // copyright = entity
			XMLAssert.st(3, 11, 3, TYPE, DECL)); // xml = notation
	}

    @Test
    public void standaloneDTDNoDeclarations() {
        String dtd = "<!-- just a comment -->";

        // No expected tokens are passed, so a DTD holding only a comment must produce none.
        XMLAssert.testSemanticTokensFor(dtd, "test://test/test.dtd");
    }
}
