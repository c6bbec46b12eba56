/*
 * Unit tests that feed small XML strings to GrammarReferenceLocator.locate and locateReferencesTo
 * and check the GrammarReference records they return. Each test builds a document and picks out
 * references by Kind, through findByKind or a stream filter. It then asserts the decoded value,
 * and that offset and length select exactly the raw source text, so an edit over that span
 * replaces the attribute value as written. Later groups check line, startChar and endChar, entity
 * and character reference decoding, and wsdl:import support. The tests share no state.
 */
package org.eclipse.lemminx.extensions.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Tests for {@link GrammarReferenceLocator}.
 */
public class GrammarReferenceLocatorTest {

    @Test
    public void testLocateXmlModelHref() {
        String xml = "<?xml version=\"1.0\"?>\n" +
                     "<?xml-model href=\"schema.xsd\"?>\n" +
                     "<root/>";
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.XML_MODEL_HREF);
        assertEquals("schema.xsd", ref.value());
        // Verify coordinates point to the correct text in the source
        assertEquals("schema.xsd",
                xml.substring(ref.offset(), ref.offset() + ref.length()));
    }

    /**
     * locate keeps the directory part in value(), slash included; matching by bare file name is
     * tested separately through locateReferencesTo.
     */
    @Test
    public void testLocateXmlModelHrefWithPath() {
        String xml = "<?xml-model href=\"schemas/types.xsd\"?>\n" +
                     "<root/>";
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.XML_MODEL_HREF);
        assertEquals("schemas/types.xsd", ref.value());
        assertEquals("schemas/types.xsd",
            xml.substring(ref.offset(), ref.offset() + ref.length()));
    }

    @Test
    public void testLocateXmlModelHrefWithSpacesAroundEquals() {
        // Spaces around '=' are valid XML and must not cause a missed reference.
        String xml = "<?xml-model href = \"schema.xsd\"?><root/>";
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.XML_MODEL_HREF);
        assertEquals("schema.xsd", ref.value(), "href with spaces around '=' must be located");
        assertEquals("schema.xsd",
            xml.substring(ref.offset(), ref.offset() + ref.length()));
    }

    /**
     * Two spaces on each side of '=' plus a later type pseudo-attribute check that the value stops
     * at its closing quote and that the type value is not taken as the href.
     */
    @Test
    public void testLocateXmlModelHrefWithMultipleSpacesAroundEquals() {
        String xml = "<?xml-model href  =  \"schema.xsd\" type=\"application/xml\"?><root/>";
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.XML_MODEL_HREF);
        assertEquals("schema.xsd", ref.value());
    }

    /**
     * The value sits on the second line after six indent spaces, so the offset must count the
     * newline and that indent to land on schema.xsd.
     */
    @Test
    public void testLocateNoNamespaceSchemaLocation() {
        String xml = "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                     "      xsi:noNamespaceSchemaLocation=\"schema.xsd\"/>";
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.NO_NS_SCHEMA_LOCATION);
        assertEquals("schema.xsd", ref.value());
        assertEquals("schema.xsd",
                xml.substring(ref.offset(), ref.offset() + ref.length()));
    }

    /**
     * schemaLocation holds whitespace-separated namespace and location pairs; only the location
     * half, schema.xsd, is expected, so the offset must skip the namespace URI and the space
     * inside the quotes.
     */
    @Test
    public void testLocateSchemaLocation() {
        String xml = "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                     "      xsi:schemaLocation=\"http://example.com schema.xsd\"/>";
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.SCHEMA_LOCATION);
        assertEquals("schema.xsd", ref.value());
        assertEquals("schema.xsd",
                xml.substring(ref.offset(), ref.offset() + ref.length()));
    }

    @Test
    public void testLocateSchemaLocationMultiplePairs() {
        String xml = "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                     "      xsi:schemaLocation=\"http://ns1 types.xsd http://ns2 common.xsd\"/>";
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        List<GrammarReference> slRefs = refs.stream()
                .filter(r -> r.kind() == GrammarReference.Kind.SCHEMA_LOCATION)
                .collect(Collectors.toList());
        assertEquals(2, slRefs.size());
        assertEquals("types.xsd", slRefs.get(0).value());
        assertEquals("common.xsd", slRefs.get(1).value());
        assertEquals("types.xsd",
                xml.substring(slRefs.get(0).offset(), slRefs.get(0).offset() + slRefs.get(0).length()));
        assertEquals("common.xsd",
                xml.substring(slRefs.get(1).offset(), slRefs.get(1).offset() + slRefs.get(1).length()));
    }

    @Test
    public void testLocateBareSchemaLocationOnGenericElementNotLocated() {
        // A bare schemaLocation attribute on a non-XSD element must NOT be treated
        // as a schema reference; only xs:include / xs:import handle schemaLocation.
        String xml = "<root schemaLocation=\"schema.xsd\"/>";
        // Only the INCLUDE_SCHEMA_LOCATION kind is filtered; the test makes no claim about other
        // kinds for this input.
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        List<GrammarReference> includeRefs = refs.stream()
                .filter(r -> r.kind() == GrammarReference.Kind.INCLUDE_SCHEMA_LOCATION)
                .collect(Collectors.toList());
        assertTrue(includeRefs.isEmpty(),
                "Bare schemaLocation on a generic element must not produce INCLUDE_SCHEMA_LOCATION references");
    }

    @Test
    public void testLocateBareSchemaLocationOnXsdInclude() {
        // xs:include uses a bare schemaLocation attribute (not xsi:schemaLocation).
        String xml = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n" +
                     "  <xs:include schemaLocation=\"common.xsd\"/>\n" +
                     "</xs:schema>";
        // Same input as testLocateIncludeSchemaLocation; both expect the bare schemaLocation on
        // xs:include to yield INCLUDE_SCHEMA_LOCATION with exact source coordinates.
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.INCLUDE_SCHEMA_LOCATION);
        assertEquals("common.xsd", ref.value());
        assertEquals("common.xsd",
                xml.substring(ref.offset(), ref.offset() + ref.length()));
    }

    @Test
    public void testLocateBareSchemaLocationOnXsdImport() {
        // xs:import uses a bare schemaLocation attribute with a namespace.
        String xml = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n" +
                     "  <xs:import namespace=\"http://example.com\" schemaLocation=\"external.xsd\"/>\n" +
                     "</xs:schema>";
        // The namespace attribute precedes schemaLocation on xs:import; only the location becomes
        // the value, and import shares the INCLUDE_SCHEMA_LOCATION kind with include.
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.INCLUDE_SCHEMA_LOCATION);
        assertEquals("external.xsd", ref.value());
    }

    /**
     * The quoted SYSTEM identifier of a DOCTYPE is reported as DOCTYPE_SYSTEM, with its offset
     * inside the quotes after the root name and the SYSTEM keyword.
     */
    @Test
    public void testLocateDoctypeSystem() {
        String xml = "<!DOCTYPE config SYSTEM \"config.dtd\">\n" +
                     "<config/>";
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.DOCTYPE_SYSTEM);
        assertEquals("config.dtd", ref.value());
        assertEquals("config.dtd",
                xml.substring(ref.offset(), ref.offset() + ref.length()));
    }

    @Test
    public void testLocateIncludeSchemaLocation() {
        String xml = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n" +
                     "  <xs:include schemaLocation=\"common.xsd\"/>\n" +
                     "</xs:schema>";
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.INCLUDE_SCHEMA_LOCATION);
        assertEquals("common.xsd", ref.value());
        assertEquals("common.xsd",
                xml.substring(ref.offset(), ref.offset() + ref.length()));
    }

    @Test
    public void testLocateXIncludeHref() {
        String xml = "<doc xmlns:xi=\"http://www.w3.org/2001/XInclude\">\n" +
                     "  <xi:include href=\"chapter1.xml\"/>\n" +
                     "</doc>";
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        // An xi:include href is reported with the general HREF kind, not XML_MODEL_HREF;
        // findByKind takes the first HREF in list order.
        GrammarReference firstHref = findByKind(refs, GrammarReference.Kind.HREF);
        assertEquals("chapter1.xml", firstHref.value());
        assertEquals("chapter1.xml",
                xml.substring(firstHref.offset(), firstHref.offset() + firstHref.length()));
    }

    @Test
    public void testLocateReferencesToFileName() {
        // The count of 2 shows matching by file name: the PI value schemas/order.xsd matches the
        // search name order.xsd even though the two strings differ.
        String xml = "<?xml-model href=\"schemas/order.xsd\"?>\n" +
                     "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                     "      xsi:noNamespaceSchemaLocation=\"order.xsd\"/>";
        // Search by just the file name
        List<GrammarReference> refs = GrammarReferenceLocator.locateReferencesTo(xml, "order.xsd");
        // Both the xml-model PI (schemas/order.xsd) and xsi:noNamespaceSchemaLocation (order.xsd) ref "order.xsd"
        assertEquals(2, refs.size());
    }

    @Test
    public void testLocateReferencesToNoMatch() {
        String xml = "<?xml-model href=\"schema.xsd\"?>\n<root/>";
        // With no reference whose file name is other.xsd, the result is expected to be an empty
        // list.
        List<GrammarReference> refs = GrammarReferenceLocator.locateReferencesTo(xml, "other.xsd");
        assertTrue(refs.isEmpty());
    }

    @Test
    public void testLocateReferencesToWithPath() {
        // A relative path with '..' still matches on its last segment, and value() returns the
        // whole path as written rather than the bare name.
        String xml = "<?xml-model href=\"../shared/types.xsd\"?>\n<root/>";
        List<GrammarReference> refs = GrammarReferenceLocator.locateReferencesTo(xml, "types.xsd");
        assertEquals(1, refs.size());
        assertEquals("../shared/types.xsd", refs.get(0).value());
    }

    @Test
    public void testRealisticDocumentAllRefTypes() {
        String xml = "<?xml version=\"1.0\"?>\n" +
                     "<?xml-model href=\"purchase-order.xsd\"?>\n" +
                     "<po:purchaseOrder\n" +
                     "    xmlns:po=\"http://example.com/po\"\n" +
                     "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                     "    xsi:schemaLocation=\"http://example.com/po purchase-order.xsd\">\n" +
                     "  <po:item/>\n" +
                     "</po:purchaseOrder>";
        List<GrammarReference> refs = GrammarReferenceLocator.locateReferencesTo(xml, "purchase-order.xsd");
        // Two references: from xml-model and from xsi:schemaLocation
        assertEquals(2, refs.size());
        // All refs must point to the text at their coordinates
        for (GrammarReference ref : refs) {
            assertEquals("purchase-order.xsd",
                    xml.substring(ref.offset(), ref.offset() + ref.length()));
        }
    }

    @Test
    public void testMalformedXml() {
        // The root and unclosed elements never close; locate must still return the PI reference,
        // and exactly one reference is expected, so the broken tail adds no entries.
        String xml = "<?xml-model href=\"schema.xsd\"?>\n<root><unclosed>";
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        assertEquals(1, refs.size());
        assertEquals("schema.xsd", refs.get(0).value());
    }

    // ================================================================
    //  Tests for line()/startChar()/endChar() correctness
    // ================================================================

    @Test
    public void testLineAndCharPositionsOnLine0() {
        String xml = "<?xml-model href=\"schema.xsd\"?>\n<root/>";
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.XML_MODEL_HREF);

        assertEquals(0, ref.line());
        // startChar must equal raw offset on line 0 (no \n before it)
        assertEquals(ref.startChar(), ref.offset());
        // endChar is exclusive: the start column plus the raw length, here 18 plus 10.
        assertEquals(ref.startChar() + ref.length(), ref.endChar());
        assertEquals("schema.xsd",
                xml.substring(ref.offset(), ref.offset() + ref.length()));
    }

    @Test
    public void testLineAndCharPositionsOnLine1() {
        String line0 = "<?xml version=\"1.0\"?>";  // line 0
        String xml = line0 + "\n" +
                     "<?xml-model href=\"schema.xsd\"?>\n" +      // line 1
                     "<root/>";

        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.XML_MODEL_HREF);

        assertEquals(1, ref.line());
        // startChar is column within line 1
        int expectedCol = "<?xml-model href=\"".length();
        assertEquals(expectedCol, ref.startChar());
        assertEquals(expectedCol + "schema.xsd".length(), ref.endChar());
        // Verify the text at the coordinates
        assertEquals("schema.xsd",
                xml.substring(ref.offset(), ref.offset() + ref.length()));
    }

    @Test
    public void testLineAndCharPositionsAttributeOnSecondLine() {
        // No xmlns:xsi declaration is present, yet the prefixed attribute name alone is expected
        // to be found; line is 1 because one newline precedes it.
        String xml = "<root\n" +
                     "      xsi:noNamespaceSchemaLocation=\"schema.xsd\"/>";
        // line 0: <root
        // line 1: <spaces>xsi:noNamespaceSchemaLocation="schema.xsd"/>

        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.NO_NS_SCHEMA_LOCATION);

        assertEquals(1, ref.line());
        assertEquals("schema.xsd", ref.value());
        assertEquals("schema.xsd",
                xml.substring(ref.offset(), ref.offset() + ref.length()));
    }

    // ================================================================
    //  Tests for XML entity/character reference decoding
    // ================================================================

    @Test
    public void testXmlModelHrefWithAmpersandEntity() {
        // href value uses the &amp; entity: raw text is a&amp;b.xsd
        String xml = "<?xml-model href=\"a&amp;b.xsd\"?>\n<root/>";
        // The raw span runs from offset 18 to 29, because value() is decoded while offset and
        // length follow the source, including the four extra characters of the entity.
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.XML_MODEL_HREF);

        // value() must be decoded: a&b.xsd
        assertEquals("a&b.xsd", ref.value(), "value() must be decoded");
        // length() must reflect the raw source span (with &amp;)
        assertEquals("a&amp;b.xsd".length(), ref.length(),
                "length() must reflect raw source span including &amp;");
        // offset+length must point to the raw text in the source
        assertEquals("a&amp;b.xsd",
                xml.substring(ref.offset(), ref.offset() + ref.length()),
                "offset()+length() must point to raw source text");
    }

    @Test
    public void testNoNamespaceSchemaLocationWithAmpersandEntity() {
        // The same decoding rule applies to an attribute on an element, not only to a
        // pseudo-attribute inside the xml-model instruction.
        String xml = "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                     "      xsi:noNamespaceSchemaLocation=\"a&amp;b.xsd\"/>";
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.NO_NS_SCHEMA_LOCATION);

        assertEquals("a&b.xsd", ref.value(), "value() must be decoded");
        // The decoded value "a&b.xsd" is 7 characters, while the raw span "a&amp;b.xsd" is 11.
        // length() must follow the raw span so that edits replace the exact source text.
        assertEquals("a&amp;b.xsd".length(), ref.length(),
                "length() must reflect raw source span including &amp;");
    }

    @Test
    public void testNumericCharacterReference() {
        // &#46; is '.', so href is schema.xsd written as schema&#46;xsd
        String xml = "<?xml-model href=\"schema&#46;xsd\"?>\n<root/>";
        // Only the decoded value is checked here; the span is not asserted for numeric references.
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.XML_MODEL_HREF);

        assertEquals("schema.xsd", ref.value(), "numeric decimal character reference must be decoded");
    }

    /**
     * The hex form uses a lowercase x with uppercase hex digits and must decode to the same value
     * as the decimal form.
     */
    @Test
    public void testHexCharacterReference() {
        // &#x2E; is '.', so href is schema.xsd written as schema&#x2E;xsd
        String xml = "<?xml-model href=\"schema&#x2E;xsd\"?>\n<root/>";
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.XML_MODEL_HREF);

        assertEquals("schema.xsd", ref.value(), "hex character reference must be decoded");
    }

    @Test
    public void testLocateWsdlImportLocation() {
        // wsdl:import with a location attribute that should be treated as an HREF reference.
        String xml = "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\">\n" +
                "  <wsdl:import location=\"types.wsdl\" namespace=\"http://example.com/types\"/>\n" +
                "</wsdl:definitions>";
        // wsdl:import's location attribute is reported with the HREF kind, like xi:include href;
        // the namespace attribute after it is not taken as the value.
        List<GrammarReference> refs = GrammarReferenceLocator.locate(xml);
        GrammarReference ref = findByKind(refs, GrammarReference.Kind.HREF);
        assertEquals("types.wsdl", ref.value());
        assertEquals("types.wsdl",
                xml.substring(ref.offset(), ref.offset() + ref.length()));
    }

    @Test
    public void testLocateWsdlImportLocationRename() {
        // locateReferencesTo must find the wsdl:import location for rename support.
        String xml = "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\">\n" +
                "  <wsdl:import location=\"types.wsdl\"/>\n" +
                "</wsdl:definitions>";
        // locateReferencesTo must also search HREF references, so a rename of types.wsdl finds
        // this import.
        List<GrammarReference> refs = GrammarReferenceLocator.locateReferencesTo(xml, "types.wsdl");
        assertEquals(1, refs.size(), "Must find 1 reference to types.wsdl for rename support");
        assertEquals("types.wsdl", refs.get(0).value());
    }

    @Test
    public void testEmptyDocument() {
        // A document with no reference attribute, processing instruction or DOCTYPE yields an
        // empty list; the test name refers to having no references, not to an empty string.
        List<GrammarReference> refs = GrammarReferenceLocator.locate("<root/>");
        assertTrue(refs.isEmpty());
    }

    /**
     * Returns the first reference of the given kind in list order, or fails the test with an
     * AssertionError naming the kind, so a missing reference reads as a clear failure instead of a
     * null later.
     */
    private static GrammarReference findByKind(List<GrammarReference> refs, GrammarReference.Kind kind) {
        return refs.stream().filter(r -> r.kind() == kind).findFirst()
                .orElseThrow(() -> new AssertionError("No reference of kind " + kind));
    }
}
