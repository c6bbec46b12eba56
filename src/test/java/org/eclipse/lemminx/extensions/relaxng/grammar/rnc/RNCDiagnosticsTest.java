/*
 * Checks the diagnostics reported for RELAX NG compact syntax schemas. Each test builds schema
 * text, joining lines with LS, and hands it to RNCAssert. testDiagnosticsFor matches the reported
 * diagnostics against expected entries, which RNCAssert.d builds from a zero-based start line and
 * character, an end line and character, and an error code. testNoParserErrors is used where only
 * parsing matters, so a schema without a start rule passes there. Cases cover syntax errors,
 * post-parse checks, input that must not be misread, valid schemas, unused definitions and
 * cross-file includes resolved through a WorkspaceIndex.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.LS;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssert.FileInfo;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator.RNCErrorCode;
import org.eclipse.lsp4j.DiagnosticTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RNCDiagnosticsTest {

    /**
     * JUnit injects a fresh temporary directory here for each test. Only the cross-file tests use
     * it: they create fragment.rnc, main.rnc and other.rnc under it, so the relative include
     * "fragment.rnc" names a sibling file.
     */
    @TempDir Path tempDir;

    // ---- Simple document tests ----

    @Test
    public void testDiagnosticsUnclosedElement() {
        RNCAssert.testDiagnosticsFor("element root {", RNCAssert.d(0, 8, 0, 12, "unclosed-block"));
    }

    /**
     * A complete start rule with a closed body must give an empty list. Calling testDiagnosticsFor
     * with no expected diagnostics asserts that nothing at all is reported.
     */
    @Test
    public void testDiagnosticsValidDocument() {
        RNCAssert.testDiagnosticsFor("start = element root { text }");
    }

    /**
     * Empty input must not raise a parser error. This check does not ask for
     * missing-start-element, which testDiagnosticsFor does expect for a document with only
     * comments.
     */
    @Test
    public void testDiagnosticsEmptyDocument() {
        RNCAssert.testNoParserErrors("");
    }

    @Test
    public void testDiagnosticsValidFullSchema() {
        // LS joins the pieces, so each piece is one line when expected ranges count lines. These
        // seven lines hold a default namespace, a start reference, a define with an attribute and
        // a one-or-more reference, and the referenced define, and all of them must pass.
        String content = "default namespace = \"http://example.com\"" + LS +
                         "start = root" + LS +
                         "root = element root {" + LS +
                         "  attribute id { text }," + LS +
                         "  name+" + LS +
                         "}" + LS +
                         "name = element name { text }";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testDiagnosticsUnclosedAttribute() {
        // "attribute" is nine characters, so after the space the name "id" occupies characters 10
        // to 12. As with element, the unclosed block is anchored on the attribute name.
        RNCAssert.testDiagnosticsFor("attribute id {", RNCAssert.d(0, 10, 0, 12, "unclosed-block"));
    }

    @Test
    public void testDiagnosticsUnclosedDiv() {
        // A div has no name, so the range 0 to 5 covers the whole opener "div {".
        RNCAssert.testDiagnosticsFor("div {", RNCAssert.d(0, 0, 0, 5, "unclosed-block"));
    }

    @Test
    public void testDiagnosticsUnclosedInclude() {
        // The range 0 to 21 is the full length of the line: the keyword, the quoted "other.rnc"
        // and the brace. An unclosed include block therefore marks its entire header.
        RNCAssert.testDiagnosticsFor("include \"other.rnc\" {", RNCAssert.d(0, 0, 0, 21, "unclosed-block"));
    }

    @Test
    public void testDiagnosticsClosedBlocksAreOk() {
        // Three blocks that each close on their own line must not leave any block counted as open.
        String content = "element root { text }" + LS +
                         "attribute id { text }" + LS +
                         "div { }";
        RNCAssert.testNoParserErrors(content);
    }

    @Test
    public void testDiagnosticsMissingElementName() {
        // Without a name, two diagnostics appear in this order. The first is missing-name on the
        // keyword at 0 to 7. The second is unclosed-block, which falls back to the lone brace at 8
        // to 9 because there is no name to hold it.
        RNCAssert.testDiagnosticsFor("element {", RNCAssert.d(0, 0, 0, 7, "missing-name"),
                RNCAssert.d(0, 8, 0, 9, "unclosed-block"));
    }

    @Test
    public void testDiagnosticsMissingAttributeName() {
        // This has the same shape as the element case, shifted by the keyword length: "attribute"
        // spans 0 to 9 and the brace spans 10 to 11.
        RNCAssert.testDiagnosticsFor("attribute {", RNCAssert.d(0, 0, 0, 9, "missing-name"),
                RNCAssert.d(0, 10, 0, 11, "unclosed-block"));
    }

    @Test
    public void testDiagnosticsMissingElementNameEOS() {
        // When input ends right after the keyword, only missing-name is expected. There is no
        // brace, so nothing is reported as unclosed.
        RNCAssert.testDiagnosticsFor("element", RNCAssert.d(0, 0, 0, 7, "missing-name"));
    }

    @Test
    public void testDiagnosticsMissingAttributeNameEOS() {
        RNCAssert.testDiagnosticsFor("attribute", RNCAssert.d(0, 0, 0, 9, "missing-name"));
    }

    @Test
    public void testDiagnosticsMissingElementOpenBrace() {
        // "text" follows the name with no brace in between. The missing-open-brace range 8 to 12
        // lands on "root", and no unclosed-block is added.
        RNCAssert.testDiagnosticsFor("element root text",
                RNCAssert.d(0, 8, 0, 12, "missing-open-brace"));
    }

    @Test
    public void testDiagnosticsMissingAttributeOpenBrace() {
        // The range 10 to 12 is "id", the attribute name, matching the element case.
        RNCAssert.testDiagnosticsFor("attribute id text",
                RNCAssert.d(0, 10, 0, 12, "missing-open-brace"));
    }

    @Test
    public void testDiagnosticsMissingDivOpenBrace() {
        // Div has no name, so missing-open-brace falls on the keyword itself, characters 0 to 3.
        RNCAssert.testDiagnosticsFor("div text",
                RNCAssert.d(0, 0, 0, 3, "missing-open-brace"));
    }

    @Test
    public void testDiagnosticsMissingStartAssign() {
        // "start" followed by a pattern with no assignment operator is reported on the keyword,
        // range 0 to 5.
        RNCAssert.testDiagnosticsFor("start root",
                RNCAssert.d(0, 0, 0, 5, "missing-assign"));
    }

    @Test
    public void testDiagnosticsMissingNamespaceAssign() {
        // The range 0 to 13 covers "namespace foo", meaning the keyword plus the prefix that
        // should be followed by "=". The URI literal after it does not suppress the diagnostic.
        RNCAssert.testDiagnosticsFor("namespace foo \"uri\"",
                RNCAssert.d(0, 0, 0, 13, "missing-assign"));
    }

    @Test
    public void testDiagnosticsMissingDatatypesAssign() {
        // Datatypes declarations follow the same rule, with "datatypes xsd" also spanning 0 to 13.
        RNCAssert.testDiagnosticsFor("datatypes xsd \"uri\"",
                RNCAssert.d(0, 0, 0, 13, "missing-assign"));
    }

    @Test
    public void testDiagnosticsMissingNamespaceUri() {
        // Here the "=" is present but no literal follows it, so missing-uri spans the whole
        // 15-character line "namespace foo =".
        RNCAssert.testDiagnosticsFor("namespace foo =",
                RNCAssert.d(0, 0, 0, 15, "missing-uri"));
    }

    @Test
    public void testDiagnosticsMissingDatatypesUri() {
        RNCAssert.testDiagnosticsFor("datatypes xsd =",
                RNCAssert.d(0, 0, 0, 15, "missing-uri"));
    }

    @Test
    public void testDiagnosticsMissingIncludeUri() {
        // A bare include keyword reports missing-uri on the keyword, characters 0 to 7.
        RNCAssert.testDiagnosticsFor("include",
                RNCAssert.d(0, 0, 0, 7, "missing-uri"));
    }

    @Test
    public void testDiagnosticsMissingIncludeUriWithOther() {
        String snippet = "include" + LS + "start = root";
        RNCAssert.testDiagnosticsFor(snippet,
                RNCAssert.d(0, 0, 0, 7, "missing-uri"));
    }

    @Test
    public void testDiagnosticsMissingExternalUri() {
        // External used as a pattern also needs a URI. The range 8 to 16 covers just "external",
        // which comes after "start = ".
        RNCAssert.testDiagnosticsFor("start = external",
                RNCAssert.d(0, 8, 0, 16, "missing-uri"));
    }

    @Test
    public void testDiagnosticsValidExternal() {
        // With the literal present, external is accepted directly in start and, in the next test,
        // as the body of a named define.
        RNCAssert.testNoParserErrors("start = external \"other.rnc\"");
    }

    @Test
    public void testDiagnosticsValidExternalInsideDefine() {
        String snippet = "start = root" + LS +
                         "root = external \"content.rnc\"";
        RNCAssert.testNoParserErrors(snippet);
    }

    @Test
    public void testDiagnosticsValidNamespace() {
        // A namespace declaration alone is checked with testNoParserErrors. The same kind of line
        // given to testDiagnosticsFor draws missing-start-element, as testDiagnosticsOnlyNamespace
        // shows.
        RNCAssert.testNoParserErrors("namespace foo = \"http://example.com\"");
    }

    @Test
    public void testDiagnosticsValidDefaultNamespace() {
        RNCAssert.testNoParserErrors("default namespace = \"http://example.com\"");
    }

    @Test
    public void testDiagnosticsValidDatatypes() {
        RNCAssert.testNoParserErrors("datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"");
    }

    @Test
    public void testDiagnosticsValidInclude() {
        // A bare include and no start give no diagnostics, so the include lifts the missing-start
        // check.
        RNCAssert.testDiagnosticsFor("include \"base.rnc\"");
    }

    @Test
    public void testDiagnosticsValidIncludeWithBody() {
        String snippet = "include \"other.rnc\" {" + LS +
                         "  start = foo" + LS +
                         "}";
        // A start rule placed inside the include body is parsed as an override, not as an error.
        RNCAssert.testDiagnosticsFor(snippet);
    }

    @Test
    public void testDiagnosticsNoMissingStartWithInclude() {
        String content = "include \"base.rnc\" {" + LS +
                         "  paragraph = element p { text }" + LS +
                         "}" + LS + LS +
                         "inline = element bold { text }";
        // The second argument is a URI from RNCAssert.testFileUri. With nothing expected, the
        // snippet draws no missing-start-element, and "inline" draws no unused-define warning,
        // even though no start rule references it.
        RNCAssert.testDiagnosticsFor(content, RNCAssert.testFileUri("base.rnc"));
    }

    @Test
    public void testDiagnosticsValidDiv() {
        String content = "div {" + LS +
                         "  a = text" + LS +
                         "}";
        RNCAssert.testNoParserErrors(content);
    }

    @Test
    public void testDiagnosticsValidStart() {
        // Both a plain start assignment and the choice-combine form "|=" must parse.
        RNCAssert.testNoParserErrors("start = root");
    }

    @Test
    public void testDiagnosticsValidStartChoice() {
        RNCAssert.testNoParserErrors("start |= root");
    }

    // ---- Post-parse validation tests ----

    @Test
    public void testDiagnosticsMissingPatternInElement() {
        // An element whose braces hold no pattern is reported on its name. The range is 16 to 20,
        // for "root" after "start = element ".
        RNCAssert.testDiagnosticsFor("start = element root { }",
                RNCAssert.d(0, 16, 0, 20, "missing-pattern"));
    }

    @Test
    public void testDiagnosticsMissingPatternInAttribute() {
        // For the nested attribute, "id" begins at character 33 after "start = element root {
        // attribute ", so missing-pattern covers 33 to 35.
        RNCAssert.testDiagnosticsFor("start = element root { attribute id { } }",
                RNCAssert.d(0, 33, 0, 35, "missing-pattern"));
    }

    @Test
    public void testDiagnosticsUndefinedPattern() {
        // A reference to a name with no definition is marked on the reference itself, characters 8
        // to 11 for "foo".
        RNCAssert.testDiagnosticsFor("start = foo",
                RNCAssert.d(0, 8, 0, 11, "undefined-pattern"));
    }

    @Test
    public void testDiagnosticsDuplicateDefinition() {
        String content = "start = a" + LS +
                         "a = text" + LS +
                         "a = element x { empty }";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(2, 0, 2, 1, "duplicate-definition"));
    }

    @Test
    public void testDiagnosticsMissingStartElement() {
        // With no start rule, the diagnostic attaches to the first define's name, "root" at 0 to
        // 4. The expected list has no unused-define warning for that define.
        String content = "root = element root { text }";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(0, 0, 0, 4, "missing-start-element"));
    }

    @Test
    public void testDiagnosticsValidSchema() {
        RNCAssert.testDiagnosticsFor("start = element root { text }");
    }

    @Test
    public void testDiagnosticsValidSchemaWithDefines() {
        String content = "start = rootContent" + LS +
                         "rootContent = element root {" + LS +
                         "  barContent" + LS +
                         "}" + LS +
                         "barContent = element bar { empty }";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testDiagnosticsValidSchemaWithDatatypes() {
        // The xsd prefix declared by the datatypes line lets "xsd:integer" resolve, so no
        // undefined-pattern arises.
        String content = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS +
                         "start = element root { attribute id { xsd:integer } }";
        RNCAssert.testDiagnosticsFor(content);
    }

    // ---- False positive tests ----

    @Test
    public void testNoFalsePositiveDefaultNamespaceWithPrefix() {
        // "default namespace" may carry a prefix before its "=", and this must not be read as a
        // missing assignment.
        RNCAssert.testNoParserErrors("default namespace rng = \"http://relaxng.org/ns/structure/1.0\"");
    }

    @Test
    public void testNoFalsePositiveWildcardElementName() {
        // "*" is a valid name class in name position, so missing-name must not fire.
        RNCAssert.testNoParserErrors("start = element * { text }");
    }

    @Test
    public void testNoFalsePositiveWildcardAttributeName() {
        RNCAssert.testNoParserErrors("start = element root { attribute * { text } }");
    }

    @Test
    public void testNoFalsePositiveMultiNameAlternatives() {
        // Names joined by "|" form one name class. "a|b|c" must be read as the name, followed by
        // the brace.
        String content = "start = element root {" + LS +
                         "  element a|b|c { text }" + LS +
                         "}";
        RNCAssert.testNoParserErrors(content);
    }

    @Test
    public void testNoFalsePositiveMultiNameAlternativesWithKeywords() {
        // Keywords such as group or mixed are plain names when joined by "|" in name position.
        // They must not open a new pattern.
        String content = "start = element root {" + LS +
                         "  element group|interleave|choice|optional|zeroOrMore|oneOrMore|list|mixed { text }" + LS +
                         "}";
        RNCAssert.testNoParserErrors(content);
    }

    @Test
    public void testNoFalsePositiveWildcardExclusion() {
        // A wildcard with an exclusion sits between the keyword and the brace. The brace must
        // still be found after "- ns:foo".
        String content = "namespace ns = \"http://example.com\"" + LS +
                         "start = element * - ns:foo { text }";
        RNCAssert.testNoParserErrors(content);
    }

    @Test
    public void testNoFalsePositiveWildcardExclusionParenthesized() {
        // The exclusion here is itself a prefixed wildcard, "rng:*". A namespace with an empty URI
        // literal must not be reported as missing-uri.
        String content = "namespace rng = \"http://relaxng.org/ns/structure/1.0\"" + LS +
                         "namespace local = \"\"" + LS +
                         "start = element * - rng:* { text }";
        RNCAssert.testNoParserErrors(content);
    }

    @Test
    public void testNoFalsePositiveAttributeWildcardExclusionParenthesized() {
        // Parenthesised alternatives in an attribute's exclusion must not be taken for the
        // attribute body.
        String content = "namespace rng = \"http://relaxng.org/ns/structure/1.0\"" + LS +
                         "namespace local = \"\"" + LS +
                         "start = element root {" + LS +
                         "  attribute * - (rng:*|local:*) { text }" + LS +
                         "}";
        RNCAssert.testNoParserErrors(content);
    }

    /**
     * A prefix followed by ":*" is a complete name in its own right.
     */
    @Test
    public void testNoFalsePositiveNamespacePrefixedWildcard() {
        String content = "namespace rng = \"http://relaxng.org/ns/structure/1.0\"" + LS +
                         "start = element rng:* { text }";
        RNCAssert.testNoParserErrors(content);
    }

    @Test
    public void testNoFalsePositiveRelaxNGCompactSyntaxSpec() {
        // One grammar combines the cases above: a prefixed default namespace, an empty namespace
        // URI, keyword names, name alternatives wrapped across two lines and wildcard exclusions.
        // All of it must parse without error.
        String content = "default namespace rng = \"http://relaxng.org/ns/structure/1.0\"" + LS +
                         "namespace local = \"\"" + LS +
                         "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS +
                         LS +
                         "start = pattern" + LS +
                         LS +
                         "pattern =" + LS +
                         "  element element { text }" + LS +
                         "  | element attribute { text }" + LS +
                         "  | element group|interleave|choice|optional" + LS +
                         "            |zeroOrMore|oneOrMore|list|mixed { text }" + LS +
                         "  | element ref|parentRef { text }" + LS +
                         "  | element empty|notAllowed|text { text }" + LS +
                         "  | element data { text }" + LS +
                         "  | element value { text }" + LS +
                         "  | element externalRef { text }" + LS +
                         "  | element grammar { text }" + LS +
                         LS +
                         "nameClass =" + LS +
                         "  element name { text }" + LS +
                         "  | element anyName { text }" + LS +
                         "  | element nsName { text }" + LS +
                         "  | element choice { text }" + LS +
                         LS +
                         "foreignElement = element * - rng:* { text }" + LS +
                         "foreignAttribute = attribute * - (rng:*|local:*) { text }" + LS +
                         "anyElement = element * { text }" + LS +
                         "anyAttribute = attribute * { text }";
        RNCAssert.testNoParserErrors(content);
    }

    @Test
    public void testNoFalsePositiveKeywordAsElementName() {
        // "element" is itself an RNC keyword used as a name — valid
        RNCAssert.testNoParserErrors("start = element element { text }");
    }

    @Test
    public void testNoFalsePositiveKeywordAsAttributeName() {
        // "attribute attribute {" must not be misidentified
        RNCAssert.testNoParserErrors("start = element root { attribute attribute { text } }");
    }

    @Test
    public void testNoFalsePositiveDefaultNamespaceNoPrefix() {
        // The unprefixed default namespace form is checked alongside the prefixed one.
        RNCAssert.testNoParserErrors("default namespace = \"http://example.com\"");
    }

    @Test
    public void testNoFalsePositiveMultiAlternativeAttributeNames() {
        // Has word alternatives: ns|datatypeLibrary — valid RNC
        String content = "start = element root {" + LS +
                         "  attribute ns|datatypeLibrary { text }" + LS +
                         "}";
        RNCAssert.testNoParserErrors(content);
    }

    @Test
    public void testNoFalsePositiveAnnotations() {
        // Bracketed annotations come before element patterns, both at the top and nested. A "#"
        // inside their quoted values must not start a comment.
        String content = "namespace doc = \"http://www.example.com/documentation\"" + LS +
                         LS +
                         "[doc:href=\"address.html#addressBook\"]" + LS +
                         "element addressBook {" + LS +
                         "  [doc:href=\"address.html#card\"]" + LS +
                         "  element card {" + LS +
                         "    [doc:href=\"address.html#name\"]" + LS +
                         "    element name { text }," + LS +
                         "    [doc:href=\"address.html#email\"]" + LS +
                         "    element email { text }" + LS +
                         "  }*" + LS +
                         "}";
        RNCAssert.testNoParserErrors(content);
    }

    @Test
    public void testDiagnosticsMissingNameFromFile() {
        String content = "start = element {" + LS +
                         "  text" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(0, 8, 0, 15, "missing-name"));
    }

    @Test
    public void testDiagnosticsMissingOpenBraceFromFile() {
        String content = "start = element root" + LS +
                         "  text" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(0, 16, 0, 20, "missing-open-brace"));
    }

    @Test
    public void testDiagnosticsMissingAssignFromFile() {
        // "root" followed directly by a pattern is read as a define missing its "=", and is
        // reported on the name at 0 to 4.
        RNCAssert.testDiagnosticsFor("root element root { text }",
                RNCAssert.d(0, 0, 0, 4, "missing-assign"));
    }

    @Test
    public void testDiagnosticsUnclosedBlockFromFile() {
        // Two blocks open and only one "}" follows. Only root, at 16 to 20, is expected, so that
        // brace closes the inner child block and the outer block stays open.
        String content = "start = element root {" + LS +
                         "  element child {" + LS +
                         "    text" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(0, 16, 0, 20, "unclosed-block"));
    }

    @Test
    public void testDiagnosticsUndefinedPatternFromFile() {
        String content = "start = element root {" + LS +
                         "  content" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(1, 2, 1, 9, "undefined-pattern"));
    }

    @Test
    public void testDiagnosticsDuplicateDefinitionFromFile() {
        String content = "start = root" + LS +
                         LS +
                         "root = element root { text }" + LS +
                         LS +
                         "root = element other { text }";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(4, 0, 4, 4, "duplicate-definition"));
    }

    @Test
    public void testDiagnosticsMissingStartElementFromFile() {
        // One missing-start-element is expected, on the first define "root", not one per define.
        // Neither root nor child is flagged as unused.
        String content = "root = element root { text }" + LS +
                         LS +
                         "child = element child { text }";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(0, 0, 0, 4, "missing-start-element"));
    }

    @Test
    public void testDiagnosticsMissingOpenBraceNoFalseUnclosed() {
        // element without '{' should NOT produce
        // spurious "unclosed block" diagnostics on subsequent lines
        String content = "start = element root {" + LS +
                         "  element child text" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(1, 10, 1, 15, "missing-open-brace"));
    }

    @Test
    public void testDiagnosticsValidIncludeWithDefines() throws IOException {
        // The declared IOException comes from RNCAssert.fi building a FileInfo for the named test
        // file. That file must check with no diagnostics.
        RNCAssert.testDiagnosticsFor(RNCAssert.fi("include-valid.rnc"));
    }

    @Test
    public void testDiagnosticsIncludeNotOverriding() {
        // The includeUri is passed with the content, so the snippet is checked at that URI instead
        // of at a default one.
        String includeUri = RNCAssert.testFileUri("include-valid.rnc");
        String content = "include \"include-base.rnc\" {" + LS +
                         "  xparagraph = element p { text }" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content, includeUri,
                RNCAssert.d(1, 2, 1, 12, "include-not-overriding"));
    }

    @Test
    public void testDiagnosticsIncludeFileNotFound() throws IOException {
        RNCAssert.testDiagnosticsFor(RNCAssert.fi("include-file-not-found.rnc"),
                RNCAssert.d(0, 9, 0, 27, "file-not-found"));
    }

    // ---- Top-level pattern tests ----

    @Test
    public void testValidTopLevelPattern() {
        // A bare element pattern at the top level is a valid implicit start rule
        String content = "element addressBook {" + LS +
                         "  text" + LS +
                         "}";
        // No diagnostics are expected: neither missing-start-element nor unclosed-block.
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testDefineWithoutStartReportsMissingStart() {
        // A definition without any start rule should still
        // report a missing start element
        String content = "addressBook = element addressBook {" + LS +
                         "  text" + LS +
                         "}";
        // Here the missing start is anchored on the define name "addressBook", characters 0 to 11.
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(0, 0, 0, 11, "missing-start-element"));
    }

    // ---- Valid document tests ----

    @Test
    public void testValidSimpleAddressBook() {
        // Each well-formed schema in this group must give an empty list from testDiagnosticsFor,
        // so a new warning on any of these shapes fails the test.
        String content = "start = element addressBook {" + LS +
                         "  element card {" + LS +
                         "    element name { text }," + LS +
                         "    element email { text }" + LS +
                         "  }*" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidOptionalAttribute() {
        // The "?" makes the attribute optional, and the comma groups it with text.
        String content = "start = element foo {" + LS +
                         "  attribute bar { text }?," + LS +
                         "  text" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidZeroOrMoreElements() {
        String content = "start = element foo {" + LS +
                         "  element bar { text }*" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidOneOrMoreElements() {
        String content = "start = element foo {" + LS +
                         "  element bar { text }+" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidMixedContent() {
        // Mixed wrapping an element with "*" passes. Compare
        // testDiagnosticsInterleaveContainsText, where the referenced content includes text.
        String content = "start = element foo {" + LS +
                         "  mixed {" + LS +
                         "    element bold { text }*" + LS +
                         "  }" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidInterleave() {
        // A line beginning with "&" continues the pattern as an interleave; it must not be parsed
        // as a new statement.
        String content = "start = element foo {" + LS +
                         "  element bar { text }" + LS +
                         "  & element baz { text }" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidListPattern() {
        // "token" is used here as a datatype name inside a list pattern.
        String content = "start = element foo {" + LS +
                         "  list { token }" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidEmpty() {
        String content = "start = element foo { empty }";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidNotAllowed() {
        // notAllowed appears as one alternative of a choice.
        String content = "start = element foo {" + LS +
                         "  element bar { text }" + LS +
                         "  | notAllowed" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidGroupWithComma() {
        String content = "start = element person {" + LS +
                         "  element firstName { text }," + LS +
                         "  element lastName { text }," + LS +
                         "  element email { text }?" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidDatatypeXsdString() {
        // Each xsd-prefixed datatype resolves through the declared datatypes prefix.
        String content = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS +
                         LS +
                         "start = element order {" + LS +
                         "  attribute id { xsd:positiveInteger }," + LS +
                         "  element date { xsd:date }," + LS +
                         "  element quantity { xsd:nonNegativeInteger }" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidRecursivePattern() {
        // "node" references itself in its own define. The recursion must not draw any diagnostic.
        String content = "start = element tree {" + LS +
                         "  node" + LS +
                         "}" + LS +
                         LS +
                         "node = element node {" + LS +
                         "  attribute name { text }," + LS +
                         "  node*" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidMultipleNamespaces() {
        // Two prefixes, each declared with its own namespace line, qualify the element names.
        String content = "namespace a = \"http://example.com/a\"" + LS +
                         "namespace b = \"http://example.com/b\"" + LS +
                         LS +
                         "start = element a:root {" + LS +
                         "  element b:child { text }" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidChoiceOfElements() {
        // A parenthesised choice split across lines ends with ")*", and the closing parenthesis
        // must end the choice.
        String content = "start = element container {" + LS +
                         "  (element a { text }" + LS +
                         "   | element b { text }" + LS +
                         "   | element c { text })*" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidAttributeGroup() {
        String content = "start = element foo {" + LS +
                         "  attribute x { text }," + LS +
                         "  attribute y { text }," + LS +
                         "  attribute z { text }?," + LS +
                         "  text" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidDivWithMultipleDefines() {
        // Definitions inside div are reached from start, so neither root nor child is reported as
        // undefined or unused.
        String content = "start = root" + LS +
                         LS +
                         "div {" + LS +
                         "  root = element root { child+ }" + LS +
                         "  child = element child { text }" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidCombineChoice() {
        // "|=" adds alternatives to inline rather than redefining it. No duplicate-definition is
        // expected, unlike a repeated plain "=" as in testDiagnosticsDuplicateDefinition.
        String content = "start = element doc { inline* }" + LS +
                         LS +
                         "inline = element bold { text }" + LS +
                         LS +
                         "inline |= element italic { text }" + LS +
                         LS +
                         "inline |= element code { text }";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidCombineInterleave() {
        // "&=" combines the same way, merging the two attributes into attrs without a duplicate.
        String content = "start = element doc { attrs, text }" + LS +
                         LS +
                         "attrs = attribute id { text }" + LS +
                         LS +
                         "attrs &= attribute class { text }";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidExternalRef() {
        String content = "start = element doc {" + LS +
                         "  element title { text }," + LS +
                         "  element body { text }" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidStartChoice() {
        // Start may itself be combined with "|=".
        String content = "start = element report { text }" + LS +
                         LS +
                         "start |= element memo { text }";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidNestedChoice() {
        String content = "start = element doc {" + LS +
                         "  (element p { text }" + LS +
                         "   | element pre { text }" + LS +
                         "   | element blockquote {" + LS +
                         "       element p { text }+" + LS +
                         "     })+" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidParenthesizedGroup() {
        String content = "start = element root {" + LS +
                         "  (element a { text }, element b { text })+" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidCommentsEverywhere() {
        // Single-hash and double-hash comments may appear before, between and inside statements.
        String content = "# File header" + LS +
                         "namespace a = \"http://example.com\"" + LS +
                         "# Before start" + LS +
                         "## Documentation comment" + LS +
                         "start = element root {" + LS +
                         "  # Inside element" + LS +
                         "  text" + LS +
                         "}" + LS +
                         "# After definition";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidMultipleAttributes() {
        String content = "start = element img {" + LS +
                         "  attribute src { text }," + LS +
                         "  attribute alt { text }?," + LS +
                         "  attribute width { text }?," + LS +
                         "  attribute height { text }?," + LS +
                         "  empty" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidInheritNamespace() {
        String content = "default namespace = \"http://www.w3.org/1999/xhtml\"" + LS +
                         LS +
                         "start = element html {" + LS +
                         "  element head {" + LS +
                         "    element title { text }" + LS +
                         "  }," + LS +
                         "  element body {" + LS +
                         "    element p { text }*" + LS +
                         "  }" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidGrammarBlock() {
        // A nested grammar with its own start rule is valid as a pattern.
        String content = "start = grammar {" + LS +
                         "  start = element root { text }" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testValidParentIdentifier() {
        // "parent root" refers to a define of the enclosing grammar, and is checked only for parse
        // errors.
        String content = "start = element root {" + LS +
                         "  grammar {" + LS +
                         "    start = element child {" + LS +
                         "      parent root" + LS +
                         "    }" + LS +
                         "  }" + LS +
                         "}";
        RNCAssert.testNoParserErrors(content);
    }

    @Test
    public void testValidExternalWithInherit() {
        RNCAssert.testNoParserErrors("start = external \"foo.rnc\" inherit = myns");
    }

    @Test
    public void testValidQuotedIdentifier() {
        // The Java literal holds a single backslash, so the schema reads "\element": an escaped
        // keyword used as an identifier, both in the reference and in the define.
        String content = "start = \\element" + LS +
                         LS +
                         "\\element = element root { text }";
        RNCAssert.testNoParserErrors(content);
    }

    @Test
    public void testValidLiteralConcatenation() {
        // "~" joins two string literals into one namespace URI.
        RNCAssert.testNoParserErrors("default namespace = \"http://example\" ~ \".com\"");
    }

    @Test
    public void testValidDatatypeWithParams() {
        // The braced parameter block after a datatype contains "pattern =", which must not be read
        // as a define.
        String content = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS +
                         LS +
                         "start = element root {" + LS +
                         "  xsd:string { pattern = \"[A-Z]+\" }" + LS +
                         "}";
        RNCAssert.testNoParserErrors(content);
    }

    @Test
    public void testValidStringDatatypeName() {
        // "string" and "token" are built-in datatype names and must parse as patterns.
        RNCAssert.testNoParserErrors("start = element root { string }");
    }

    @Test
    public void testValidTokenDatatypeName() {
        RNCAssert.testNoParserErrors("start = element root { token }");
    }

    @Test
    public void testValidIncludeWithInherit() {
        // An include may be followed by "inherit = prefix" without a block.
        RNCAssert.testNoParserErrors("include \"base.rnc\" inherit = myns");
    }

    @Test
    public void testValidDivInsideInclude() {
        // A div nested in an include body must parse like one at the top level.
        String content = "include \"base.rnc\" {" + LS +
                         "  div {" + LS +
                         "    start = element root { text }" + LS +
                         "  }" + LS +
                         "}";
        RNCAssert.testNoParserErrors(content);
    }

    @Test
    public void testValidAssignChoice() {
        String content = "start = root" + LS +
                         LS +
                         "root = element a { text }" + LS +
                         "root |= element b { text }";
        RNCAssert.testNoParserErrors(content);
    }

    @Test
    public void testValidAssignInterleave() {
        String content = "start = root" + LS +
                         LS +
                         "root = element a { text }" + LS +
                         "root &= element b { text }";
        RNCAssert.testNoParserErrors(content);
    }

    // ---- Complex invalid tests ----

    @Test
    public void testDiagnosticsMultipleUndefinedPatterns() {
        String content = "start = element root {" + LS +
                         "  foo, bar, baz" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(1, 2, 1, 5, "undefined-pattern"),
                RNCAssert.d(1, 7, 1, 10, "undefined-pattern"),
                RNCAssert.d(1, 12, 1, 15, "undefined-pattern"));
    }

    @Test
    public void testDiagnosticsDuplicateDefinitionWithBody() {
        String content = "start = element root { a }" + LS +
                         LS +
                         "a = element a { text }" + LS +
                         LS +
                         "a = element b { text }";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(4, 0, 4, 1, "duplicate-definition"));
    }

    @Test
    public void testDiagnosticsMissingStartWithMultipleDefines() {
        String content = "header = element header { text }" + LS +
                         LS +
                         "footer = element footer { text }" + LS +
                         LS +
                         "content = element content { text }";
        // Three unreferenced defines still give a single missing-start-element, on the first name
        // "header" at 0 to 6, and no unused-define warnings.
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(0, 0, 0, 6, "missing-start-element"));
    }

    @Test
    public void testDiagnosticsUndefinedPatternInNestedElement() {
        String content = "start = element root {" + LS +
                         "  element child {" + LS +
                         "    unknownRef" + LS +
                         "  }" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(2, 4, 2, 14, "undefined-pattern"));
    }

    @Test
    public void testDiagnosticsUndefinedPatternInChoice() {
        String content = "start = element root {" + LS +
                         "  element a { text }" + LS +
                         "  | missingDef" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(2, 4, 2, 14, "undefined-pattern"));
    }

    @Test
    public void testDiagnosticsMissingPatternNestedAttribute() {
        // The empty body of the nested attribute is reported as a missing pattern
        String content = "start = element root {" + LS +
                         "  attribute id { }," + LS +
                         "  text" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(1, 12, 1, 14, "missing-pattern"));
    }

    @Test
    public void testDiagnosticsMultipleMissingNames() {
        String content = "start = element {" + LS +
                         "  attribute { text }" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(0, 8, 0, 15, "missing-name"),
                RNCAssert.d(1, 2, 1, 11, "missing-name"));
    }

    @Test
    public void testDiagnosticsNestedUnclosedBlocks() {
        String content = "start = element root {" + LS +
                         "  element child {" + LS +
                         "    element grandchild {";
        // Every block left open is reported, each on its own name: root at 16 to 20, child at 10
        // to 15 and grandchild at 12 to 22.
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(0, 16, 0, 20, "unclosed-block"),
                RNCAssert.d(1, 10, 1, 15, "unclosed-block"),
                RNCAssert.d(2, 12, 2, 22, "unclosed-block"));
    }

    @Test
    public void testDiagnosticsMissingAssignAndUnclosed() {
        String content = "start element root {";
        // Both problems on one line are reported: missing-assign on "start" at 0 to 5, and
        // unclosed-block on "root" at 14 to 18.
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(0, 0, 0, 5, "missing-assign"),
                RNCAssert.d(0, 14, 0, 18, "unclosed-block"));
    }

    @Test
    public void testDiagnosticsOnlyComments() {
        String content = "# Just a comment" + LS +
                         "## Documentation" + LS +
                         "# Another comment";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(0, 0, 0, 0, "missing-start-element"));
    }

    @Test
    public void testDiagnosticsOnlyNamespace() {
        // A namespace declaration is not a define either, so the same empty range at the document
        // start is expected.
        RNCAssert.testDiagnosticsFor("namespace a = \"http://example.com\"",
                RNCAssert.d(0, 0, 0, 0, "missing-start-element"));
    }

    // ---- Complex valid tests ----

    @Test
    public void testDiagnosticsStartWithElement() {
        RNCAssert.testDiagnosticsFor("start = element root { text }");
    }

    @Test
    public void testDiagnosticsStartWithEmpty() {
        RNCAssert.testDiagnosticsFor("start = element root { empty }");
    }

    @Test
    public void testDiagnosticsStartReferencingDefine() {
        String content = "start = root" + LS +
                         LS +
                         "root = element root {" + LS +
                         "  text" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testDiagnosticsComplexSchema() {
        String content = "default namespace = \"http://example.com\"" + LS +
                         "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"" + LS +
                         LS +
                         "start = element catalog {" + LS +
                         "  item+" + LS +
                         "}" + LS +
                         LS +
                         "item = element item {" + LS +
                         "  attribute id { xsd:positiveInteger }," + LS +
                         "  element name { text }," + LS +
                         "  element price { xsd:decimal }," + LS +
                         "  element description { text }?" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testDiagnosticsIncludeNoStartNotError() {
        // The include lifts the missing-start check, and "extra" is not reported as unused.
        String content = "include \"base.rnc\"" + LS +
                         LS +
                         "extra = element extra { text }";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testDiagnosticsIncludeWithOverrideNoStart() {
        // An include body that overrides a name, with no start anywhere, also gives no
        // diagnostics.
        String content = "include \"base.rnc\" {" + LS +
                         "  foo = element bar { text }" + LS +
                         "}" + LS +
                         LS +
                         "extra = element extra { text }";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testDiagnosticsMultipleIncludes() {
        // Including the same file twice must not report anything.
        String content = "include \"base.rnc\"" + LS +
                         LS +
                         "include \"base.rnc\"" + LS +
                         LS +
                         "extra = element extra { text }";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testDiagnosticsValidPatternWithParens() {
        // Text as one alternative of a repeated choice is accepted; the text warning is raised
        // only for mixed, as the next test shows.
        String content = "start = element root {" + LS +
                         "  (text | element a { text } | element b { text })*" + LS +
                         "}";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testDiagnosticsInterleaveContainsText() {
        String content = "start = element doc {" + LS +
                         "  mixed { inline* }" + LS +
                         "}" + LS +
                         "inline = text | element bold { text }";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(1, 2, 1, 7, "interleave-contains-text"));
    }

    @Test
    public void testDiagnosticsValidNestedDefines() {
        // Here inline, which includes text, is referenced only outside mixed, so no
        // interleave-contains-text is expected.
        String content = "start = element doc { block+ }" + LS +
                         LS +
                         "block =" + LS +
                         "  element p { inline* }" + LS +
                         "  | element pre { text }" + LS +
                         "  | element ul {" + LS +
                         "      element li { inline* }+" + LS +
                         "    }" + LS +
                         LS +
                         "inline =" + LS +
                         "  text" + LS +
                         "  | element em { text }" + LS +
                         "  | element strong { text }" + LS +
                         "  | element a {" + LS +
                         "      attribute href { text }," + LS +
                         "      inline*" + LS +
                         "    }";
        RNCAssert.testDiagnosticsFor(content);
    }

    // ---- Unused definition tests ----

    @Test
    public void testDiagnosticsUnusedDefine() {
        String content = "start = element root { text }" + LS +
                         LS +
                         "unused = element foo { text }";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(2, 0, 2, 6, RNCErrorCode.UnusedDefine, DiagnosticTag.Unnecessary));
    }

    @Test
    public void testDiagnosticsUsedDefineNoWarning() {
        String content = "start = root" + LS +
                         LS +
                         "root = element root { text }";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testDiagnosticsMultipleUnusedDefines() {
        String content = "start = element root { text }" + LS +
                         LS +
                         "unused1 = element a { text }" + LS +
                         LS +
                         "unused2 = element b { text }";
        // Each unused define gets its own warning, on its seven-character name.
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(2, 0, 2, 7, RNCErrorCode.UnusedDefine, DiagnosticTag.Unnecessary),
                RNCAssert.d(4, 0, 4, 7, RNCErrorCode.UnusedDefine, DiagnosticTag.Unnecessary));
    }

    @Test
    public void testDiagnosticsUsedDefineInPattern() {
        // A define referenced only inside an element body counts as used.
        String content = "start = element root { content }" + LS +
                         LS +
                         "content = element p { text }";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testDiagnosticsUsedDefineWithCombine() {
        // Combining with "|=" keeps inline used, so no warning appears for either part.
        String content = "start = element doc { inline* }" + LS +
                         LS +
                         "inline = element bold { text }" + LS +
                         LS +
                         "inline |= element italic { text }";
        RNCAssert.testDiagnosticsFor(content);
    }

    @Test
    public void testDiagnosticsMixedUsedAndUnused() {
        String content = "start = root" + LS +
                         LS +
                         "root = element root { content }" + LS +
                         LS +
                         "content = element p { text }" + LS +
                         LS +
                         "unused = element extra { text }";
        RNCAssert.testDiagnosticsFor(content,
                RNCAssert.d(6, 0, 6, 6, RNCErrorCode.UnusedDefine, DiagnosticTag.Unnecessary));
    }

    @Test
    public void testDiagnosticsNoUnusedWithInclude() {
        String content = "include \"base.rnc\"" + LS +
                         LS +
                         "extra = element extra { text }";
        // With the base.rnc URI and an include present, "extra" is not flagged as unused.
        RNCAssert.testDiagnosticsFor(content, RNCAssert.testFileUri("base.rnc"));
    }

    // ---- Missing start with cross-file include ----

    @Test
    public void testNoMissingStartDiagnosticWhenIncludedWithStartOverride() throws IOException {
        // fragment.rnc has no start rule; main.rnc includes it and overrides start
        // inside the include block.
        FileInfo fragment = RNCAssert.fi(tempDir.resolve("fragment.rnc"),
                "item = element item { text }");

        // fi with a Path pairs that location with content, giving the path, uri and content fields
        // that are used below.
        FileInfo main = RNCAssert.fi(tempDir.resolve("main.rnc"),
                "include \"fragment.rnc\" {" + LS +
                "  start = element root { item+ }" + LS +
                "}");

        // When parsed standalone, fragment.rnc DOES get a missing start element
        RNCAssert.testDiagnosticsFor(fragment.content, fragment.uri,
                RNCAssert.d(0, 0, 0, 4, "missing-start-element"));

        // Once main.rnc is indexed, the missing start is suppressed
        WorkspaceIndex wsIndex = new WorkspaceIndex();
        // The contributor list is set before indexFile, so RNCIndexFileScannerContributor is in
        // place when main.rnc is scanned.
        wsIndex.setFileScannerContributors(List.of(new RNCIndexFileScannerContributor()));
        // Only main.rnc is indexed. The fragment is then checked through its content and URI.
        wsIndex.indexFile(main.path);

        // Passing the index makes the check aware that main.rnc includes the fragment and
        // overrides start, so nothing is expected.
        RNCAssert.testDiagnosticsFor(fragment.content, fragment.uri, wsIndex);
    }

    @Test
    public void testMissingStartStillShownWhenNoStartOverride() throws IOException {
        // other.rnc includes fragment.rnc without overriding start inside the
        // include block, so the missing start is still reported.
        FileInfo fragment = RNCAssert.fi(tempDir.resolve("fragment.rnc"),
                "item = element item { text }");

        // Here start is defined after the include, outside its block. That does not count as
        // overriding start for the fragment.
        FileInfo other = RNCAssert.fi(tempDir.resolve("other.rnc"),
                "include \"fragment.rnc\"" + LS +
                "" + LS +
                "start = element root { item+ }");

        WorkspaceIndex wsIndex = new WorkspaceIndex();
        wsIndex.setFileScannerContributors(List.of(new RNCIndexFileScannerContributor()));
        // The same configure-then-index order is used, this time indexing other.rnc.
        wsIndex.indexFile(other.path);

        // Even with other.rnc indexed, the fragment still reports missing-start-element on "item"
        // at 0 to 4.
        RNCAssert.testDiagnosticsFor(fragment.content, fragment.uri, wsIndex,
                RNCAssert.d(0, 0, 0, 4, "missing-start-element"));
    }

}
