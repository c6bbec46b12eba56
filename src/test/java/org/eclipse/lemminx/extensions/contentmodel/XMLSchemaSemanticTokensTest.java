/*
 * Tests the semantic tokens reported for XML documents that are bound to an XSD through
 * xsi:schemaLocation. Each test builds the XML text, often from the shared TEAM_HEADER and
 * TEAM_FOOTER pieces, and passes it to XMLAssert.testSemanticTokensFor together with a file URI
 * and the tokens it expects, listed in document order. Each expected token is built with
 * XMLAssert.st from a zero-based line, a zero-based column, a length, a token-type index and a
 * modifier value. In the expectations, tag names such as team, member, skills, focus, root and
 * required get TYPE with modifier 0, and attributes such as name, role, badgeNumber, language, ide
 * and id get PROPERTY with READONLY. Attributes on team, and elements such as skill, server,
 * client, optional, choiceA and inOptionalGroup, appear in no expected list, and documents tested
 * without a URI are given no expected tokens at all.
 */
package org.eclipse.lemminx.extensions.contentmodel;

import org.eclipse.lemminx.XMLAssert;
import org.junit.jupiter.api.Test;

/**
 * The tests share no mutable state; each one builds its own XML string from the constant pieces
 * and makes a single assertion call.
 */
public class XMLSchemaSemanticTokensTest extends BaseFileTempTest {

    // Token type and modifier indices
    private static final int PROPERTY = 0;
    /**
     * Passed as the fourth argument of st on every expected tag-name token; the modifier passed
     * with it is always 0.
     */
    private static final int TYPE = 2;
    /**
     * Passed as the fifth argument of st, and only together with PROPERTY, so every expected
     * attribute token carries this modifier value.
     */
    private static final int READONLY = 1;

    /**
     * Passed as the document URI, which gives the relative location xsd/team.xsd in TEAM_HEADER a
     * base to resolve against; tests that omit it expect no tokens.
     */
    private static final String XSD_FILE_URI = "src/test/resources/team.xml";
    private static final String TEAM_HEADER = """
            <team xmlns="team_namespace"
                  xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                  xsi:schemaLocation="team_namespace xsd/team.xsd">
            """;
    /**
     * The closing delimiter sits on the content line, so this is exactly "</team>" with no
     * trailing newline; after a body ending in a newline, its tag name always lands at column 2 of
     * the last line.
     */
    private static final String TEAM_FOOTER = """
            </team>""";

    /**
     * Each required attribute on {@code member} occupies its own token.
     * name at col 10, role at col 22, badgeNumber at col 39.
     */
    @Test
    public void requiredAttributesOnMember() {
        String xml = TEAM_HEADER + """
                  <member name="John" role="developer" badgeNumber="1">
                    <skills></skills>
                    <focus><server language="Java" /></focus>
                  </member>
                """ + TEAM_FOOTER;

        XMLAssert.testSemanticTokensFor(xml, XSD_FILE_URI,
                XMLAssert.st(0, 1, "team".length(), TYPE, 0),                                                                  // team
                XMLAssert.st(3, 3, "member".length(), TYPE, 0),                                                                // member
                XMLAssert.st(3, 10, "name".length(), PROPERTY, READONLY),                                                    // name
                XMLAssert.st(3, 22, "role".length(), PROPERTY, READONLY),                                                    // role
                XMLAssert.st(3, 39, "badgeNumber".length(), PROPERTY, READONLY),                                               // badgeNumber
                XMLAssert.st(4, 5, "skills".length(), TYPE, 0),                                                                 // skills
                XMLAssert.st(4, 14, "skills".length(), TYPE, 0),                                                                // skills (closing)
                XMLAssert.st(5, 5, "focus".length(), TYPE, 0),                                                                   // focus
                XMLAssert.st(5, 19, "language".length(), PROPERTY, READONLY),                                                 // language
                XMLAssert.st(5, 39, "focus".length(), TYPE, 0),                                                                  // focus (closing)
                XMLAssert.st(6, 4, "member".length(), TYPE, 0),                                                                 // member (closing)
                XMLAssert.st(7, 2, "team".length(), TYPE, 0)                                                                   // team (closing)
        );
    }

    /**
     * Same tag shapes as the schema tests but with no schemaLocation.
     */
    @Test
    public void noTokensWithoutSchema() {
        String xml = """
                <root attr1="value1" attr2="value2">
                  <child attr3="value3" />
                </root>""";

        // Only the text is passed, with neither a file URI nor expected tokens, so the expected
        // token list is empty.
        XMLAssert.testSemanticTokensFor(xml);
    }

    /**
     * The optional attribute {@code name} on {@code team} gets no token.
     */
    @Test
    public void optionalAttributeNotHighlighted() {
        String xml = """
                <team xmlns="team_namespace"
                      xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                      xsi:schemaLocation="team_namespace xsd/team.xsd">
                  """.replace(">", "") + // keep the start tag open for the extra attribute
                """
                      name="myteam">
                </team>""";

        XMLAssert.testSemanticTokensFor(xml, XSD_FILE_URI,
                XMLAssert.st(0, 1, "team".length(), TYPE, 0),  // team
                XMLAssert.st(4, 2, "team".length(), TYPE, 0)  // team (closing)
        );
    }

    /**
     * Like requiredAttributesOnMember, except focus holds client with an ide attribute instead of
     * server with language.
     */
    @Test
    public void clientElementRequiredIde() {
        String xml = TEAM_HEADER + """
                  <member name="John" role="developer" badgeNumber="1">
                    <skills></skills>
                    <focus><client ide="Eclipse" /></focus>
                  </member>
                """ + TEAM_FOOTER;

        XMLAssert.testSemanticTokensFor(xml, XSD_FILE_URI,
                XMLAssert.st(0, 1, "team".length(), TYPE, 0),
                XMLAssert.st(3, 3, "member".length(), TYPE, 0),
                XMLAssert.st(3, 10, "name".length(), PROPERTY, READONLY),
                XMLAssert.st(3, 22, "role".length(), PROPERTY, READONLY),
                XMLAssert.st(3, 39, "badgeNumber".length(), PROPERTY, READONLY),
                XMLAssert.st(4, 5, "skills".length(), TYPE, 0),
                XMLAssert.st(4, 14, "skills".length(), TYPE, 0),
                XMLAssert.st(5, 5, "focus".length(), TYPE, 0),
                XMLAssert.st(5, 19, "ide".length(), PROPERTY, READONLY),                                                    // ide
                XMLAssert.st(5, 37, "focus".length(), TYPE, 0),
                XMLAssert.st(6, 4, "member".length(), TYPE, 0),
                XMLAssert.st(7, 2, "team".length(), TYPE, 0)
        );
    }

    /**
     * Multiple member elements, each with its own set of required attribute tokens.
     */
    @Test
    public void multipleMembers() {
        String xml = TEAM_HEADER + """
                  <member name="John" role="developer" badgeNumber="1">
                    <skills></skills>
                    <focus><server language="Java" /></focus>
                  </member>
                  <member name="Jane" role="manager" badgeNumber="2">
                    <skills></skills>
                    <focus><server language="Go" /></focus>
                  </member>
                """ + TEAM_FOOTER;

        // The second member differs only in its values. role="manager" plus a space is 15
        // characters, so its badgeNumber starts at 37 instead of 39. language="Go" is 13
        // characters (19 to 31), so its closing focus name is at 37.
        XMLAssert.testSemanticTokensFor(xml, XSD_FILE_URI,
                XMLAssert.st(0, 1, "team".length(), TYPE, 0),                                                                  // team
                XMLAssert.st(3, 3, "member".length(), TYPE, 0),                                                                // member
                XMLAssert.st(3, 10, "name".length(), PROPERTY, READONLY),                                                    // name
                XMLAssert.st(3, 22, "role".length(), PROPERTY, READONLY),                                                    // role
                XMLAssert.st(3, 39, "badgeNumber".length(), PROPERTY, READONLY),                                               // badgeNumber
                XMLAssert.st(4, 5, "skills".length(), TYPE, 0),                                                                 // skills
                XMLAssert.st(4, 14, "skills".length(), TYPE, 0),                                                                // skills
                XMLAssert.st(5, 5, "focus".length(), TYPE, 0),                                                                   // focus
                XMLAssert.st(5, 19, "language".length(), PROPERTY, READONLY),                                                 // language
                XMLAssert.st(5, 39, "focus".length(), TYPE, 0),                                                                  // focus
                XMLAssert.st(6, 4, "member".length(), TYPE, 0),                                                                 // member
                XMLAssert.st(7, 3, "member".length(), TYPE, 0),                                                                // member
                XMLAssert.st(7, 10, "name".length(), PROPERTY, READONLY),                                                    // name
                XMLAssert.st(7, 22, "role".length(), PROPERTY, READONLY),                                                    // role
                XMLAssert.st(7, 37, "badgeNumber".length(), PROPERTY, READONLY),                                               // badgeNumber
                XMLAssert.st(8, 5, "skills".length(), TYPE, 0),                                                                 // skills
                XMLAssert.st(8, 14, "skills".length(), TYPE, 0),                                                                // skills
                XMLAssert.st(9, 5, "focus".length(), TYPE, 0),                                                                   // focus
                XMLAssert.st(9, 19, "language".length(), PROPERTY, READONLY),                                                 // language
                XMLAssert.st(9, 37, "focus".length(), TYPE, 0),                                                                  // focus
                XMLAssert.st(10, 4, "member".length(), TYPE, 0),                                                                // member
                XMLAssert.st(11, 2, "team".length(), TYPE, 0)                                                                  // team (closing)
        );
    }

    /**
     * Self-closing {@code skills} element gets a single token.
     */
    @Test
    public void selfClosingElementWithRequiredAttributes() {
        String xml = TEAM_HEADER + """
                  <member name="John" role="developer" badgeNumber="1">
                    <skills />
                    <focus>
                      <server language="Java" />
                    </focus>
                  </member>
                """ + TEAM_FOOTER;

        XMLAssert.testSemanticTokensFor(xml, XSD_FILE_URI,
                XMLAssert.st(0, 1, "team".length(), TYPE, 0),
                XMLAssert.st(3, 3, "member".length(), TYPE, 0),
                XMLAssert.st(3, 10, "name".length(), PROPERTY, READONLY),
                XMLAssert.st(3, 22, "role".length(), PROPERTY, READONLY),
                XMLAssert.st(3, 39, "badgeNumber".length(), PROPERTY, READONLY),
                XMLAssert.st(4, 5, "skills".length(), TYPE, 0),    // skills
                XMLAssert.st(5, 5, "focus".length(), TYPE, 0),      // focus (TagName col)
                XMLAssert.st(6, 14, "language".length(), PROPERTY, READONLY),       // language
                XMLAssert.st(7, 6, "focus".length(), TYPE, 0),        // focus
                XMLAssert.st(8, 4, "member".length(), TYPE, 0),         // member
                XMLAssert.st(9, 2, "team".length(), TYPE, 0)
        );
    }

    /**
     * {@code skill} elements inside {@code skills} get no token.
     */
    @Test
    public void elementWithNoAttributes() {
        String xml = TEAM_HEADER + """
                  <member name="John" role="developer" badgeNumber="1">
                    <skills><skill>Java</skill></skills>
                    <focus><server language="Java" /></focus>
                  </member>
                """ + TEAM_FOOTER;

        XMLAssert.testSemanticTokensFor(xml, XSD_FILE_URI,
                XMLAssert.st(0, 1, "team".length(), TYPE, 0),
                XMLAssert.st(3, 3, "member".length(), TYPE, 0),
                XMLAssert.st(3, 10, "name".length(), PROPERTY, READONLY),
                XMLAssert.st(3, 22, "role".length(), PROPERTY, READONLY),
                XMLAssert.st(3, 39, "badgeNumber".length(), PROPERTY, READONLY),
                XMLAssert.st(4, 5, "skills".length(), TYPE, 0),    // skills open tag
                XMLAssert.st(4, 33, "skills".length(), TYPE, 0),   // skills closing tag
                XMLAssert.st(5, 5, "focus".length(), TYPE, 0),      // focus
                XMLAssert.st(5, 19, "language".length(), PROPERTY, READONLY),
                XMLAssert.st(5, 39, "focus".length(), TYPE, 0),
                XMLAssert.st(6, 4, "member".length(), TYPE, 0),
                XMLAssert.st(7, 2, "team".length(), TYPE, 0)
        );
    }

    /**
     * The boundary case of no input at all.
     */
    @Test
    public void emptyDocument() {
        // An empty string with no URI and no expected tokens means the expected token list is
        // empty.
        XMLAssert.testSemanticTokensFor("");
    }

    /**
     * A document made only of the XML declaration, with no elements.
     */
    @Test
    public void documentWithOnlyProlog() {
        // Passed without a URI or expected tokens, so the declaration is expected to yield none.
        XMLAssert.testSemanticTokensFor("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    /**
     * Repeated elements with several attributes but no schema binding.
     */
    @Test
    public void noTokensWithoutSchemaMultipleElements() {
        String xml = """
                <root>
                  <item id="1" name="test" />
                  <item id="2" name="other" />
                </root>""";

        // As with noTokensWithoutSchema, the expected list is empty.
        XMLAssert.testSemanticTokensFor(xml);
    }

    @Test
    public void mixOfRequiredAndOptionalOnTeam() {
        // team has optional name and version; member has required name, role and badgeNumber
        String xml = """
                <team xmlns="team_namespace"
                      xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                      xsi:schemaLocation="team_namespace xsd/team.xsd">
                  """.replace(">", "") +
                """
                      name="myteam" version="1">
                  <member name="John" role="developer" badgeNumber="1">
                    <skills></skills>
                    <focus><server language="Java" /></focus>
                  </member>
                </team>""";

        XMLAssert.testSemanticTokensFor(xml, XSD_FILE_URI,
                XMLAssert.st(0, 1, "team".length(), TYPE, 0),                                                                  // team
                XMLAssert.st(4, 3, "member".length(), TYPE, 0),                                                               // member
                XMLAssert.st(4, 10, "name".length(), PROPERTY, READONLY),                                                   // name
                XMLAssert.st(4, 22, "role".length(), PROPERTY, READONLY),                                                   // role
                XMLAssert.st(4, 39, "badgeNumber".length(), PROPERTY, READONLY),                                              // badgeNumber
                XMLAssert.st(5, 5, "skills".length(), TYPE, 0),                                                                // skills
                XMLAssert.st(5, 14, "skills".length(), TYPE, 0),                                                               // skills
                XMLAssert.st(6, 5, "focus".length(), TYPE, 0),                                                                  // focus
                XMLAssert.st(6, 19, "language".length(), PROPERTY, READONLY),                                                // language
                XMLAssert.st(6, 39, "focus".length(), TYPE, 0),                                                                 // focus
                XMLAssert.st(7, 4, "member".length(), TYPE, 0),                                                                // member
                XMLAssert.st(8, 2, "team".length(), TYPE, 0)                                                                  // team
        );
    }

    /**
     * Root element itself placed on first line with attributes inline.
     */
    @Test
    public void requiredAttributeOnFirstLine() {
        String xml =
                """
                <team xmlns="team_namespace" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="team_namespace xsd/team.xsd">
                  <member name="A" role="developer" badgeNumber="1">
                    <skills></skills>
                    <focus><server language="Java" /></focus>
                  </member>
                </team>""";

        XMLAssert.testSemanticTokensFor(xml, XSD_FILE_URI,
                XMLAssert.st(0, 1, "team".length(), TYPE, 0),                                                                  // team
                XMLAssert.st(1, 3, "member".length(), TYPE, 0),                                                                // member
                XMLAssert.st(1, 10, "name".length(), PROPERTY, READONLY),                                                    // name
                XMLAssert.st(1, 19, "role".length(), PROPERTY, READONLY),                                                    // role
                XMLAssert.st(1, 36, "badgeNumber".length(), PROPERTY, READONLY),                                               // badgeNumber
                XMLAssert.st(2, 5, "skills".length(), TYPE, 0),                                                                 // skills
                XMLAssert.st(2, 14, "skills".length(), TYPE, 0),                                                               // skills
                XMLAssert.st(3, 5, "focus".length(), TYPE, 0),                                                                  // focus
                XMLAssert.st(3, 19, "language".length(), PROPERTY, READONLY),                                                // language
                XMLAssert.st(3, 39, "focus".length(), TYPE, 0),                                                                 // focus
                XMLAssert.st(4, 4, "member".length(), TYPE, 0),                                                                // member
                XMLAssert.st(5, 2, "team".length(), TYPE, 0)                                                                  // team
        );
    }

    /**
     * Multiple skill entries inside skills get no tokens.
     */
    @Test
    public void multipleSkills() {
        String xml = TEAM_HEADER + """
                  <member name="John" role="developer" badgeNumber="1">
                    <skills>
                      <skill>Java</skill>
                      <skill>Node</skill>
                      <skill>XML</skill>
                    </skills>
                    <focus><server language="Java" /></focus>
                  </member>
                """ + TEAM_FOOTER;

        XMLAssert.testSemanticTokensFor(xml, XSD_FILE_URI,
                XMLAssert.st(0, 1, "team".length(), TYPE, 0),                                                                  // team
                XMLAssert.st(3, 3, "member".length(), TYPE, 0),                                                                // member
                XMLAssert.st(3, 10, "name".length(), PROPERTY, READONLY),                                                    // name
                XMLAssert.st(3, 22, "role".length(), PROPERTY, READONLY),                                                    // role
                XMLAssert.st(3, 39, "badgeNumber".length(), PROPERTY, READONLY),                                               // badgeNumber
                XMLAssert.st(4, 5, "skills".length(), TYPE, 0),                                                                 // skills (open)
                XMLAssert.st(8, 6, "skills".length(), TYPE, 0),                                                                 // skills (close)
                XMLAssert.st(9, 5, "focus".length(), TYPE, 0),                                                                   // focus
                XMLAssert.st(9, 19, "language".length(), PROPERTY, READONLY),                                                 // language
                XMLAssert.st(9, 39, "focus".length(), TYPE, 0),                                                                  // focus (close)
                XMLAssert.st(10, 4, "member".length(), TYPE, 0),                                                                // member (close)
                XMLAssert.st(11, 2, "team".length(), TYPE, 0)                                                                   // team (close)
        );
    }

    /**
     * Several delta-line stress: four-line opening with attrs spread across lines.
     */
    @Test
    public void deltaLineAcrossMultipleLines() {
        // <member
        //   name="John"      ← deltaStart for name
        //   role="developer" ← deltaStart to role
        //   badgeNumber="1"> ← deltaStart badgeNumber

        String xml = TEAM_HEADER +
                """
                        <member
                          name="John"
                          role="developer"
                          badgeNumber="1">
                          <skills></skills>
                          <focus><server language="Java" /></focus>
                        </member>
                      </team>""";

        XMLAssert.testSemanticTokensFor(xml, XSD_FILE_URI,
                XMLAssert.st(0, 1, "team".length(), TYPE, 0),
                XMLAssert.st(3, 3, "member".length(), TYPE, 0),
                XMLAssert.st(4, 4, "name".length(), PROPERTY, READONLY),                                                    // name (col 4)
                XMLAssert.st(5, 4, "role".length(), PROPERTY, READONLY),                                                    // role (col 4)
                XMLAssert.st(6, 4, "badgeNumber".length(), PROPERTY, READONLY),                                               // badgeNumber (col 4)
                XMLAssert.st(7, 5, "skills".length(), TYPE, 0),
                XMLAssert.st(7, 14, "skills".length(), TYPE, 0),
                XMLAssert.st(8, 5, "focus".length(), TYPE, 0),
                XMLAssert.st(8, 19, "language".length(), PROPERTY, READONLY),
                XMLAssert.st(8, 39, "focus".length(), TYPE, 0),
                XMLAssert.st(9, 4, "member".length(), TYPE, 0),
                XMLAssert.st(10, 2, "team".length(), TYPE, 0)
        );
    }
    /**
     * The team start tag gains version and name, with no member child, and the test expects no
     * tokens for either attribute.
     */
    @Test
    public void onlyRequiredNotImplied() {
       String xml = TEAM_HEADER.replace(">", "") +
                "      version=\"1\"\n      name=\"myteam\">\n" +
                TEAM_FOOTER;

        XMLAssert.testSemanticTokensFor(xml, XSD_FILE_URI,
                XMLAssert.st(0, 1, "team".length(), TYPE, 0),                                                                  // team
                XMLAssert.st(5, 2, "team".length(), TYPE, 0)                                                                   // team (close)
        );
    }

    // ---------------------------------------------------------------------------
    // Optionality tests — only required children of root get semantic tokens
    // ---------------------------------------------------------------------------

    private static final String OPTIONALITY_FILE_URI = "src/test/resources/optionality.xml";

    // Start tag of <root> left open so tests can append attributes
    private static final String OPTIONALITY_HEADER =
            "<root xmlns=\"optionality_ns\"\n"
            + "      xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
            + "      xsi:schemaLocation=\"optionality_ns xsd/optionality.xsd\"";

    /**
     * {@code <required>} gets a token; the required {@code id} attribute starts at col 62.
     */
    @Test
    public void requiredElementHighlighted() {
        String xml = OPTIONALITY_HEADER + " id=\"1\">\n" +
                "  <required>value</required>\n" +   // line 3
                "  <choiceA>value</choiceA>\n" +     // line 4
                "</root>";
        XMLAssert.testSemanticTokensFor(xml, OPTIONALITY_FILE_URI,
                XMLAssert.st(0, 1, "root".length(), TYPE, 0),
                XMLAssert.st(2, 62, "id".length(), PROPERTY, READONLY),
                XMLAssert.st(3, 3, "required".length(), TYPE, 0),
                XMLAssert.st(3, 19, "required".length(), TYPE, 0),
                XMLAssert.st(5, 2, "root".length(), TYPE, 0)
        );
    }

    /**
     * {@code <optional>} gets no token.
     */
    @Test
    public void optionalElementNotHighlighted() {
        // line 3: required  (col 3–10)  → token
        // line 4: optional  → NO token
        // line 5: choiceA   → NO token (choice)
        String xml = OPTIONALITY_HEADER + " id=\"1\">\n" +
                "  <required>value</required>\n" +   // line 3
                "  <optional>value</optional>\n" +    // line 4
                "  <choiceA>value</choiceA>\n" +      // line 5
                "</root>";
        XMLAssert.testSemanticTokensFor(xml, OPTIONALITY_FILE_URI,
                XMLAssert.st(0, 1, "root".length(), TYPE, 0),
                XMLAssert.st(2, 62, "id".length(), PROPERTY, READONLY),
                XMLAssert.st(3, 3, "required".length(), TYPE, 0),
                XMLAssert.st(3, 19, "required".length(), TYPE, 0),
                // optional not highlighted, choiceElements not highlighted
                XMLAssert.st(6, 2, "root".length(), TYPE, 0)
        );
    }

    /**
     * {@code <inOptionalGroup>}, which belongs to an optional group, gets no token.
     */
    @Test
    public void elementInOptionalGroupNotHighlighted() {
        // line 3: required (col 3–10)  → token
        // line 4: inOptionalGroup  → NO token
        String xml = OPTIONALITY_HEADER + " id=\"1\">\n" +
                "  <required>value</required>\n" +        // line 3
                "  <inOptionalGroup>value</inOptionalGroup>\n" +  // line 4
                "  <choiceA>value</choiceA>\n" +          // line 5
                "</root>";
        XMLAssert.testSemanticTokensFor(xml, OPTIONALITY_FILE_URI,
                XMLAssert.st(0, 1, "root".length(), TYPE, 0),
                XMLAssert.st(2, 62, "id".length(), PROPERTY, READONLY),
                XMLAssert.st(3, 3, "required".length(), TYPE, 0),
                XMLAssert.st(3, 19, "required".length(), TYPE, 0),
                // inOptionalGroup not highlighted, choiceElements not highlighted
                XMLAssert.st(6, 2, "root".length(), TYPE, 0)
        );
    }

    /**
     * Choice elements such as {@code <choiceA>} get no token.
     */
    @Test
    public void choiceElementsNotHighlighted() {
        // line 3: required (col 3–10)  → token
        // line 4: choiceA  → NO token
        String xml = OPTIONALITY_HEADER + " id=\"1\">\n" +
                "  <required>value</required>\n" +   // line 3
                "  <choiceA>value</choiceA>\n" +     // line 4
                "</root>";
        XMLAssert.testSemanticTokensFor(xml, OPTIONALITY_FILE_URI,
                XMLAssert.st(0, 1, "root".length(), TYPE, 0),
                XMLAssert.st(2, 62, "id".length(), PROPERTY, READONLY),
                XMLAssert.st(3, 3, "required".length(), TYPE, 0),
                XMLAssert.st(3, 19, "required".length(), TYPE, 0),
                XMLAssert.st(5, 2, "root".length(), TYPE, 0)
        );
    }

}
