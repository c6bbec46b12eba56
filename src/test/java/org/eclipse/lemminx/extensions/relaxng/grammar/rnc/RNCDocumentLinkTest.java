/*
 * Checks the document links for the quoted hrefs of include and external. Each link covers only
 * the text between the quotes. For "include \"other.rnc\"" the eight characters "include " and the
 * opening quote put the link at columns 9 to 18, the nine characters of other.rnc. A schema with
 * neither construct expects no links.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.XMLAssert.r;

import org.junit.jupiter.api.Test;

public class RNCDocumentLinkTest {

	@Test
	public void testIncludeDocumentLink() {
		String value = "include \"other.rnc\"";

		RNCAssert.testDocumentLinksFor(value, RNCAssert.dl(r(0, 9, 0, 18)));
	}

	@Test
	public void testIncludeWithBodyDocumentLink() {
		// The body after the include adds no link; only the href does.
		String value = "include \"base.rnc\" {\n" + "  start = element root { text }\n" + "}";

		RNCAssert.testDocumentLinksFor(value, RNCAssert.dl(r(0, 9, 0, 17)));
	}

	@Test
	public void testMultipleIncludes() {
		String value = "include \"a.rnc\"\n" + "\n" + "include \"b.rnc\"";

		RNCAssert.testDocumentLinksFor(value, RNCAssert.dl(r(0, 9, 0, 14)), RNCAssert.dl(r(2, 9, 2, 14)));
	}

	@Test
	public void testNoInclude() {
		String value = "start = element root { text }";

		RNCAssert.testDocumentLinksFor(value);
	}

	@Test
	public void testExternalDocumentLink() {
		String value = "start = external \"other.rnc\"";

		// "start = external " is 17 characters, so after the quote the link runs from column 18 to
		// 27.
		RNCAssert.testDocumentLinksFor(value, RNCAssert.dl(r(0, 18, 0, 27)));
	}

	@Test
	public void testExternalInsideDefine() {
		String value = "start = root\n" + "root = external \"content.rnc\"";

		// external is found inside another define as well: "root = external " plus the quote puts
		// content.rnc at columns 17 to 28.
		RNCAssert.testDocumentLinksFor(value, RNCAssert.dl(r(1, 17, 1, 28)));
	}

	@Test
	public void testIncludeAndExternal() {
		String value = "include \"base.rnc\"\n" + "\n" + "start = external \"other.rnc\"";

		// Links from include and from external are both returned, in document order.
		RNCAssert.testDocumentLinksFor(value, RNCAssert.dl(r(0, 9, 0, 17)), RNCAssert.dl(r(2, 18, 2, 27)));
	}
}
