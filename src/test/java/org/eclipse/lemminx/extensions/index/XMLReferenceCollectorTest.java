/*
 * Exercises the static XMLReferenceCollector.collect entry point by feeding it small XML, XSD,
 * DTD-bearing and XSLT snippets as plain strings and checking membership in the returned set of
 * names. Each test builds one document, passes it through the private collect helper, and asserts
 * only with contains, so presence or absence is checked but never set size or order. Reference
 * paths are expected both in full and as their last path segment, and prefixed XSD names both with
 * and without the prefix. Tests share no state and may run in any order.
 */
package org.eclipse.lemminx.extensions.index;

import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Tests for {@link XMLReferenceCollector}.
 */
public class XMLReferenceCollectorTest {

	// ---------------------------------------------------------------
	// xml-model PI
	// ---------------------------------------------------------------

	@Test
	public void testXmlModelHref() {
		// The XML declaration is itself a processing instruction placed before xml-model, so the
		// collector is expected to look past it rather than stop at the first PI.
		String xml = "<?xml version=\"1.0\"?>\n<?xml-model href=\"schema.xsd\"?>\n<root/>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("schema.xsd"));
	}

	@Test
	public void testXmlModelHrefWithPath() {
		String xml = "<?xml version=\"1.0\"?>\n" + "<?xml-model href=\"schemas/common/types.xsd\"?>\n"
				+ "<root/>";
		// Worked example: "schemas/common/types.xsd" should yield both the whole string and
		// "types.xsd", the segment after the final '/'.
		Set<String> names = collect(xml);
		// Full path
		Assertions.assertTrue(names.contains("schemas/common/types.xsd"));
		// Basename fallback
		Assertions.assertTrue(names.contains("types.xsd"));
	}

	@Test
	public void testXmlModelHrefWithSingleQuotes() {
		// Single-quoted attribute values are legal XML, so the href must be read whether it is
		// delimited by ' or ".
		String xml = "<?xml version=\"1.0\"?>\n<?xml-model href='grammar.rng'?>\n<root/>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("grammar.rng"));
	}

	@Test
	public void testMultipleXmlModelPIs() {
		// Two separate xml-model PIs are given; both hrefs are expected, so collection must
		// continue after the first match.
		String xml = "<?xml version=\"1.0\"?>\n" + "<?xml-model href=\"types.xsd\"?>\n"
				+ "<?xml-model href=\"constraints.xsd\"?>\n" + "<root/>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("types.xsd"));
		Assertions.assertTrue(names.contains("constraints.xsd"));
	}

	// ---------------------------------------------------------------
	// xml-model PI: spaces around '=' (valid XML PI syntax)
	// ---------------------------------------------------------------

	@Test
	public void testXmlModelHrefWithSpacesAroundEquals() {
		// No XML declaration and no whitespace before the root, so the PI is the first token of
		// the input.
		String xml = "<?xml-model href = \"schema.xsd\"?><root/>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("schema.xsd"),
				"href with spaces around '=' must be collected");
	}

	@Test
	public void testXmlModelHrefWithMultipleSpacesAroundEquals() {
		// A second pseudo-attribute follows href; the value must end at its closing quote, giving
		// "schema.xsd" rather than text running into type=.
		String xml = "<?xml-model href  =  \"schema.xsd\" type=\"application/xml\"?><root/>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("schema.xsd"),
				"href with multiple spaces around '=' must be collected");
	}

	// ---------------------------------------------------------------
	// xsi:noNamespaceSchemaLocation
	// ---------------------------------------------------------------

	@Test
	public void testNoNamespaceSchemaLocation() {
		// The xsi prefix is bound to the XML Schema instance namespace; the attribute holds a
		// single location with no namespace token in front of it.
		String xml = "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ "      xsi:noNamespaceSchemaLocation=\"schema.xsd\"/>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("schema.xsd"));
	}

	@Test
	public void testNoNamespaceSchemaLocationWithPath() {
		String xml = "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ "      xsi:noNamespaceSchemaLocation=\"../schemas/types.xsd\"/>";
		// The relative ".." path is expected both exactly as written and reduced to its final
		// segment "types.xsd".
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("../schemas/types.xsd"));
		Assertions.assertTrue(names.contains("types.xsd"));
	}

	// ---------------------------------------------------------------
	// xsi:schemaLocation
	// ---------------------------------------------------------------

	@Test
	public void testSchemaLocation() {
		String xml = "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ "      xsi:schemaLocation=\"http://example.com schema.xsd\"/>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("schema.xsd"));
	}

	@Test
	public void testSchemaLocationMultiplePairs() {
		// Four tokens form two pairs, so tokens two and four ("types.xsd" and "common.xsd") are
		// the locations; the test does not check whether the namespace URIs are also present.
		String xml = "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ "      xsi:schemaLocation=\"http://ns1 types.xsd http://ns2 common.xsd\"/>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("types.xsd"));
		Assertions.assertTrue(names.contains("common.xsd"));
	}

	@Test
	public void testSchemaLocationWithPaths() {
		String xml = "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ "      xsi:schemaLocation=\"http://ns schemas/order.xsd\"/>";
		// The location token of the pair carries a directory, so both "schemas/order.xsd" and
		// "order.xsd" are expected.
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("schemas/order.xsd"));
		Assertions.assertTrue(names.contains("order.xsd"));
	}

	// ---------------------------------------------------------------
	// Bare schemaLocation attribute on generic XML element (no xsi prefix)
	// ---------------------------------------------------------------

	@Test
	public void testBareSchemaLocationOnGenericElementNotCollected() {
		// A plain (non-namespaced) schemaLocation attribute on a generic element
		// must NOT be treated as an XSD grammar reference.
		String xml = "<root schemaLocation=\"schema.xsd\"/>";
		// Same attribute name as the xs:include case further down; what differs is the element,
		// since root is neither xs:include nor xs:import.
		Set<String> names = collect(xml);
		// assertFalse makes this a negative check: the value must be absent from the set, not
		// merely ignored in some other way.
		Assertions.assertFalse(names.contains("schema.xsd"),
				"Bare schemaLocation on a generic element must not be treated as a grammar reference");
	}

	// ---------------------------------------------------------------
	// Bare schemaLocation attribute on XSD include/import elements (no xsi: prefix)
	// ---------------------------------------------------------------

	@Test
	public void testBareSchemaLocationOnXsdIncludeIsCollected() {
		// In XSD documents, xs:include / xs:import elements use a bare 'schemaLocation'
		// attribute without any namespace prefix -- this is valid XSD and must be collected.
		String xml = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "  <xs:include schemaLocation=\"types.xsd\"/>\n" + "</xs:schema>";
		// The attribute has no prefix here, so acceptance must depend on the enclosing xs:include
		// element rather than on an xsi prefix.
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("types.xsd"), "schemaLocation on xs:include must be collected");
	}

	@Test
	public void testBareSchemaLocationOnXsdImportIsCollected() {
		// The namespace attribute comes before schemaLocation; only the schemaLocation value is
		// asserted.
		String xml = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "  <xs:import namespace=\"http://example.com\" schemaLocation=\"external.xsd\"/>\n"
				+ "</xs:schema>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("external.xsd"), "schemaLocation on xs:import must be collected");
	}

	// ---------------------------------------------------------------
	// DOCTYPE SYSTEM / PUBLIC
	// ---------------------------------------------------------------

	@Test
	public void testDoctypeSystem() {
		// For SYSTEM, the system identifier is the single quoted literal after the keyword.
		String xml = "<!DOCTYPE root SYSTEM \"grammar.dtd\">\n<root/>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("grammar.dtd"));
	}

	@Test
	public void testDoctypePublic() {
		// PUBLIC takes two literals, the public identifier then the system identifier; only the
		// second, "test.dtd", is asserted.
		String xml = "<!DOCTYPE root PUBLIC \"-//Example//DTD Test//EN\" \"test.dtd\">\n<root/>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("test.dtd"));
	}

	@Test
	public void testDoctypeWithPath() {
		// The system literal carries two directory levels; both the full path and "grammar.dtd"
		// are expected.
		String xml = "<!DOCTYPE root SYSTEM \"dtds/common/grammar.dtd\">\n<root/>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("dtds/common/grammar.dtd"));
		Assertions.assertTrue(names.contains("grammar.dtd"));
	}

	// ---------------------------------------------------------------
	// XSD: type references
	// ---------------------------------------------------------------

	@Test
	public void testXsdComplexType() {
		String xml = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "  <xs:element name=\"person\" type=\"PersonType\"/>\n" + "</xs:schema>";
		// Declared names (name="person") and referenced names (type="PersonType") land in the same
		// set, with nothing marking which is which.
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("PersonType"));
		// Element name collected
		Assertions.assertTrue(names.contains("person"));
	}

	@Test
	public void testXsdElementRef() {
		// A ref attribute with no name attribute on the same element; the ref value alone must be
		// collected.
		String xml = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "  <xs:element ref=\"address\"/>\n" + "</xs:schema>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("address"));
	}

	@Test
	public void testXsdExtensionBase() {
		// The extension sits four levels below the schema root, so collecting "department" and
		// "PersonType" requires visiting nested descendants, not only top-level children.
		String xml = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "  <xs:complexType name=\"EmployeeType\">\n" + "    <xs:complexContent>\n"
				+ "      <xs:extension base=\"PersonType\">\n" + "        <xs:sequence>\n"
				+ "          <xs:element name=\"department\" type=\"xs:string\"/>\n"
				+ "        </xs:sequence>\n" + "      </xs:extension>\n" + "    </xs:complexContent>\n"
				+ "  </xs:complexType>\n" + "</xs:schema>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("EmployeeType"));
		Assertions.assertTrue(names.contains("PersonType"));
		Assertions.assertTrue(names.contains("department"));
		// Prefixed type reference
		Assertions.assertTrue(names.contains("xs:string"));
		// Basename of prefixed reference
		Assertions.assertTrue(names.contains("string"));
	}

	@Test
	public void testXsdSubstitutionGroup() {
		// substitutionGroup names another element; both it and the declaring element's own name
		// are expected.
		String xml = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "  <xs:element name=\"shipTo\" substitutionGroup=\"address\"/>\n" + "</xs:schema>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("address"));
		Assertions.assertTrue(names.contains("shipTo"));
	}

	@Test
	public void testXsdRestrictionBase() {
		// The restriction is self-closing with no facets; its base attribute is still expected to
		// be read.
		String xml = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "  <xs:simpleType name=\"ShortString\">\n" + "    <xs:restriction base=\"xs:string\"/>\n"
				+ "  </xs:simpleType>\n" + "</xs:schema>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("ShortString"));
		// Full prefixed form collected
		Assertions.assertTrue(names.contains("xs:string"));
		// Basename of the prefixed reference is also collected
		Assertions.assertTrue(names.contains("string"));
	}

	// ---------------------------------------------------------------
	// XSD: prefixed type references
	// ---------------------------------------------------------------

	@Test
	public void testXsdPrefixedType() {
		String xml = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"\n"
				+ "           xmlns:tns=\"http://example.com\">\n"
				+ "  <xs:element name=\"order\" type=\"tns:OrderType\"/>\n" + "</xs:schema>";
		// Worked example: "tns:OrderType" splits at the colon into prefix "tns" and local part
		// "OrderType", and both the full and the local form are expected.
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("tns:OrderType"));
		// Basename is also collected
		Assertions.assertTrue(names.contains("OrderType"));
	}

	// ---------------------------------------------------------------
	// XSD: xs:include / xs:import schemaLocation
	// ---------------------------------------------------------------

	@Test
	public void testXsdIncludeSchemaLocation() {
		// The hyphen in "common-types.xsd" must survive intact, so the value is not split on '-'.
		String xml = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "  <xs:include schemaLocation=\"common-types.xsd\"/>\n" + "</xs:schema>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("common-types.xsd"));
	}

	@Test
	public void testXsdImportSchemaLocation() {
		String xml = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "  <xs:import namespace=\"http://example.com\" schemaLocation=\"external.xsd\"/>\n"
				+ "</xs:schema>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("external.xsd"));
	}

	@Test
	public void testXsdImportSchemaLocationWithPath() {
		// This xs:import has no namespace attribute; schemaLocation alone is enough, and
		// "../shared/common.xsd" also yields "common.xsd".
		String xml = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "  <xs:import schemaLocation=\"../shared/common.xsd\"/>\n" + "</xs:schema>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("../shared/common.xsd"));
		Assertions.assertTrue(names.contains("common.xsd"));
	}

	// ---------------------------------------------------------------
	// XInclude
	// ---------------------------------------------------------------

	@Test
	public void testXIncludeHref() {
		// Standard XInclude prefix
		String xml = "<doc xmlns:xi=\"http://www.w3.org/2001/XInclude\">\n"
				+ "  <xi:include href=\"chapter1.xml\"/>\n"
				+ "  <xi:include href=\"chapter2.xml\"/>\n"
				+ "</doc>";
		// Here href sits on ordinary elements rather than in a PI; both chapters are expected, so
		// repeated xi:include elements each contribute.
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("chapter1.xml"));
		Assertions.assertTrue(names.contains("chapter2.xml"));
	}

	// ---------------------------------------------------------------
	// XSLT stylesheet references (xsl:import / xsl:include href)
	// ---------------------------------------------------------------

	@Test
	public void testXsltImportHref() {
		// XSLT uses href on both xsl:import and xsl:include; the stylesheet's version attribute is
		// not expected to matter.
		String xml = "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">\n"
				+ "  <xsl:import href=\"common-templates.xsl\"/>\n"
				+ "  <xsl:include href=\"utils.xsl\"/>\n"
				+ "</xsl:stylesheet>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("common-templates.xsl"));
		Assertions.assertTrue(names.contains("utils.xsl"));
	}

	// ---------------------------------------------------------------
	// Element names
	// ---------------------------------------------------------------

	@Test
	public void testElementNames() {
		// Element text such as "Test" and "Author" is neither asserted present nor absent; only
		// the tag names are checked.
		String xml = "<catalog>\n" + "  <book>\n" + "    <title>Test</title>\n"
				+ "    <author>Author</author>\n" + "  </book>\n" + "</catalog>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("catalog"));
		Assertions.assertTrue(names.contains("book"));
		Assertions.assertTrue(names.contains("title"));
		Assertions.assertTrue(names.contains("author"));
	}

	// ---------------------------------------------------------------
	// Realistic documents
	// ---------------------------------------------------------------

	@Test
	public void testRealisticXmlDocument() {
		// Combines a PI reference, xsi:schemaLocation and prefixed element names in one document,
		// so several collection paths must work together on a single input.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<?xml-model href=\"../schemas/purchase-order.xsd\"?>\n"
				+ "<po:purchaseOrder xmlns:po=\"http://example.com/po\"\n"
				+ "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ "    xsi:schemaLocation=\"http://example.com/po po.xsd\">\n"
				+ "  <po:shipTo>\n"
				+ "    <po:name>Alice</po:name>\n"
				+ "    <po:street>123 Main St</po:street>\n"
				+ "  </po:shipTo>\n"
				+ "  <po:items>\n"
				+ "    <po:item partNum=\"926-AA\">\n"
				+ "      <po:productName>Widget</po:productName>\n"
				+ "      <po:quantity>1</po:quantity>\n"
				+ "    </po:item>\n"
				+ "  </po:items>\n"
				+ "</po:purchaseOrder>";

		Set<String> names = collect(xml);
		// xml-model PI with path and basename
		Assertions.assertTrue(names.contains("../schemas/purchase-order.xsd"));
		// The leading "../schemas/" is dropped to give the basename; the full relative form is
		// asserted on the previous line.
		Assertions.assertTrue(names.contains("purchase-order.xsd"));
		// xsi:schemaLocation
		Assertions.assertTrue(names.contains("po.xsd"));
		// Element names
		Assertions.assertTrue(names.contains("purchaseOrder"));
		// Elements are written as "po:shipTo" but asserted by local name, so the prefix is
		// expected to be stripped for element names too.
		Assertions.assertTrue(names.contains("shipTo"));
		Assertions.assertTrue(names.contains("items"));
		// "item" and "items" are distinct strings and both must be present; a prefix match would
		// not satisfy contains.
		Assertions.assertTrue(names.contains("item"));
	}

	@Test
	public void testRealisticXsdDocument() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"\n"
				+ "           xmlns:tns=\"http://example.com/types\">\n"
				+ "  <xs:include schemaLocation=\"common-types.xsd\"/>\n"
				+ "  <xs:complexType name=\"AddressType\">\n"
				+ "    <xs:sequence>\n"
				+ "      <xs:element name=\"street\" type=\"xs:string\"/>\n"
				+ "      <xs:element name=\"city\" type=\"xs:string\"/>\n"
				+ "      <xs:element name=\"country\" type=\"tns:CountryCode\"/>\n"
				+ "    </xs:sequence>\n"
				+ "  </xs:complexType>\n"
				+ "  <xs:element name=\"address\" type=\"tns:AddressType\"/>\n"
				+ "</xs:schema>";

		// "xs:string" appears twice in the schema, but as a set the result holds it once; only
		// membership is checked.
		Set<String> names = collect(xml);
		// xs:include
		Assertions.assertTrue(names.contains("common-types.xsd"));
		// complexType name
		Assertions.assertTrue(names.contains("AddressType"));
		// prefixed type reference (full + basename)
		Assertions.assertTrue(names.contains("tns:CountryCode"));
		// The local part of "tns:CountryCode", following the same colon split as other prefixed
		// type references.
		Assertions.assertTrue(names.contains("CountryCode"));
		// element names
		Assertions.assertTrue(names.contains("street"));
		Assertions.assertTrue(names.contains("city"));
		Assertions.assertTrue(names.contains("address"));
	}

	// ---------------------------------------------------------------
	// Edge cases
	// ---------------------------------------------------------------

	@Test
	public void testMalformedXml() {
		// Only the PI href and the root element name are asserted for malformed input.
		String xml = "<?xml-model href=\"schema.xsd\"?>\n" + "<root>\n" + "  <unclosed>\n";
		// Neither <unclosed> nor <root> is ever closed; any exception from collect would fail the
		// test, so collection must tolerate truncated input.
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("schema.xsd"));
		Assertions.assertTrue(names.contains("root"));
	}

	@Test
	public void testEmptyDocument() {
		// "Empty" here means no grammar references at all, just a declaration and a self-closing
		// root.
		String xml = "<?xml version=\"1.0\"?>\n<root/>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("root"));
		// Negative control: with no PI, DOCTYPE or schema attribute, no schema location may
		// appear.
		Assertions.assertFalse(names.contains("schema.xsd"));
	}

	@Test
	public void testNoGrammarReferences() {
		// Plain elements with text content and no namespaces, grammar PIs or DOCTYPE.
		String xml = "<note>\n" + "  <to>User</to>\n"
				+ "  <body>Hello</body>\n" + "</note>";
		Set<String> names = collect(xml);
		Assertions.assertTrue(names.contains("note"));
		Assertions.assertTrue(names.contains("to"));
		Assertions.assertTrue(names.contains("body"));
		// Guards against the collector inserting a default schema name when the document
		// references none.
		Assertions.assertFalse(names.contains("schema.xsd"));
	}

	// ---------------------------------------------------------------
	// Helper
	// ---------------------------------------------------------------

	private static Set<String> collect(String xml) {
		// Keeps each test body to one call; the collector takes only the raw text, with no
		// document URI or parsed model.
		return XMLReferenceCollector.collect(xml);
	}
}
