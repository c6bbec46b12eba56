/*
 * Checks the RNC scanner token by token. Each test builds a scanner over a short grammar fragment,
 * then calls assertOffsetAndToken once per expected token, in input order, closing with EOS. The
 * helpers share the scanner field: every call advances it with scan() and then compares
 * getTokenOffset(), the returned type and, in the three-argument form, getTokenText(). Because
 * each check consumes a token, a test must list every token, including each Whitespace run, or all
 * later offsets shift. Offsets are zero-based character positions, so the final EOS offset equals
 * the input length.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Comprehensive tests for the RNC tokenizer.
 */
public class RNCScannerTest {

    /**
     * Assigned at the start of every test before any helper runs. JUnit Jupiter's default
     * per-method lifecycle gives each test a new instance, so no scanner state carries over from
     * one test to the next.
     */
    private RNCScanner scanner;

    // ======= Individual keyword tests =======

    @Test
    public void testKeywordElement() {
        // "element" has 7 characters, so once the keyword token is consumed the next scan reports
        // EOS at offset 7, one past the last character.
        scanner = RNCScanner.createScanner("element");
        assertOffsetAndToken(0, RNCTokenType.KeywordElement, "element");
        assertOffsetAndToken(7, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordAttribute() {
        scanner = RNCScanner.createScanner("attribute");
        assertOffsetAndToken(0, RNCTokenType.KeywordAttribute, "attribute");
        assertOffsetAndToken(9, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordText() {
        scanner = RNCScanner.createScanner("text");
        assertOffsetAndToken(0, RNCTokenType.KeywordText, "text");
        assertOffsetAndToken(4, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordEmpty() {
        scanner = RNCScanner.createScanner("empty");
        assertOffsetAndToken(0, RNCTokenType.KeywordEmpty, "empty");
        assertOffsetAndToken(5, RNCTokenType.EOS);
    }

    /**
     * The mixed-case spelling "notAllowed" is matched exactly as written and maps to its own token
     * type; its length of 10 puts EOS at 10.
     */
    @Test
    public void testKeywordNotAllowed() {
        scanner = RNCScanner.createScanner("notAllowed");
        assertOffsetAndToken(0, RNCTokenType.KeywordNotAllowed, "notAllowed");
        assertOffsetAndToken(10, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordStart() {
        scanner = RNCScanner.createScanner("start");
        assertOffsetAndToken(0, RNCTokenType.KeywordStart, "start");
        assertOffsetAndToken(5, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordInclude() {
        scanner = RNCScanner.createScanner("include");
        assertOffsetAndToken(0, RNCTokenType.KeywordInclude, "include");
        assertOffsetAndToken(7, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordNamespace() {
        scanner = RNCScanner.createScanner("namespace");
        assertOffsetAndToken(0, RNCTokenType.KeywordNamespace, "namespace");
        assertOffsetAndToken(9, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordDefault() {
        scanner = RNCScanner.createScanner("default");
        assertOffsetAndToken(0, RNCTokenType.KeywordDefault, "default");
        assertOffsetAndToken(7, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordDatatypes() {
        scanner = RNCScanner.createScanner("datatypes");
        assertOffsetAndToken(0, RNCTokenType.KeywordDatatypes, "datatypes");
        assertOffsetAndToken(9, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordList() {
        scanner = RNCScanner.createScanner("list");
        assertOffsetAndToken(0, RNCTokenType.KeywordList, "list");
        assertOffsetAndToken(4, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordMixed() {
        scanner = RNCScanner.createScanner("mixed");
        assertOffsetAndToken(0, RNCTokenType.KeywordMixed, "mixed");
        assertOffsetAndToken(5, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordExternal() {
        scanner = RNCScanner.createScanner("external");
        assertOffsetAndToken(0, RNCTokenType.KeywordExternal, "external");
        assertOffsetAndToken(8, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordGrammar() {
        scanner = RNCScanner.createScanner("grammar");
        assertOffsetAndToken(0, RNCTokenType.KeywordGrammar, "grammar");
        assertOffsetAndToken(7, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordDiv() {
        scanner = RNCScanner.createScanner("div");
        assertOffsetAndToken(0, RNCTokenType.KeywordDiv, "div");
        assertOffsetAndToken(3, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordParent() {
        scanner = RNCScanner.createScanner("parent");
        assertOffsetAndToken(0, RNCTokenType.KeywordParent, "parent");
        assertOffsetAndToken(6, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordInherit() {
        scanner = RNCScanner.createScanner("inherit");
        assertOffsetAndToken(0, RNCTokenType.KeywordInherit, "inherit");
        assertOffsetAndToken(7, RNCTokenType.EOS);
    }

    /**
     * "string" and "token" are datatype names, but they come back as dedicated keyword types
     * rather than Identifier, so consumers must treat them as keywords.
     */
    @Test
    public void testKeywordString() {
        scanner = RNCScanner.createScanner("string");
        assertOffsetAndToken(0, RNCTokenType.KeywordString, "string");
        assertOffsetAndToken(6, RNCTokenType.EOS);
    }

    @Test
    public void testKeywordToken() {
        scanner = RNCScanner.createScanner("token");
        assertOffsetAndToken(0, RNCTokenType.KeywordToken, "token");
        assertOffsetAndToken(5, RNCTokenType.EOS);
    }

    // ======= Identifier tests =======

    @Test
    public void testIdentifier() {
        // A word that matches no keyword becomes one Identifier covering the whole input: "myName"
        // spans 0 to 6.
        scanner = RNCScanner.createScanner("myName");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "myName");
        assertOffsetAndToken(6, RNCTokenType.EOS);
    }

    @Test
    public void testIdentifierWithDash() {
        // The dash inside a name stays part of the Identifier (7 characters, EOS at 7), whereas a
        // lone "-" scans as Minus in testMinus and testExceptPattern.
        scanner = RNCScanner.createScanner("my-name");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "my-name");
        assertOffsetAndToken(7, RNCTokenType.EOS);
    }

    @Test
    public void testIdentifierWithDot() {
        // The dot is absorbed the same way, so "my.name" is one Identifier rather than two names
        // split by a punctuation token.
        scanner = RNCScanner.createScanner("my.name");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "my.name");
        assertOffsetAndToken(7, RNCTokenType.EOS);
    }

    @Test
    public void testIdentifierWithUnderscore() {
        // A leading underscore may start an identifier; the whole 7-character word is one token.
        scanner = RNCScanner.createScanner("_myName");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "_myName");
        assertOffsetAndToken(7, RNCTokenType.EOS);
    }

    @Test
    public void testIdentifierWithDigits() {
        // Digits after the first character stay inside the identifier instead of starting a
        // separate token.
        scanner = RNCScanner.createScanner("name123");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "name123");
        assertOffsetAndToken(7, RNCTokenType.EOS);
    }

    @Test
    public void testEscapedKeyword() {
        // A leading backslash turns the keyword into an Identifier, and the token text keeps the
        // backslash. The length is therefore 1 + 7 = 8, which puts EOS at 8.
        scanner = RNCScanner.createScanner("\\element");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "\\element");
        assertOffsetAndToken(8, RNCTokenType.EOS);
    }

    @Test
    public void testEscapedKeywordText() {
        // The same escape applied to "text" gives 1 + 4 = 5 characters. Compare
        // testBackslashAlone, where a backslash with no name after it becomes a Backslash token.
        scanner = RNCScanner.createScanner("\\text");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "\\text");
        assertOffsetAndToken(5, RNCTokenType.EOS);
    }

    // ======= Literal tests =======

    @Test
    public void testDoubleQuotedLiteral() {
        // The token text includes both quote characters, so the five letters plus two quotes span
        // 7 characters.
        scanner = RNCScanner.createScanner("\"hello\"");
        assertOffsetAndToken(0, RNCTokenType.Literal, "\"hello\"");
        assertOffsetAndToken(7, RNCTokenType.EOS);
    }

    @Test
    public void testSingleQuotedLiteral() {
        scanner = RNCScanner.createScanner("'hello'");
        assertOffsetAndToken(0, RNCTokenType.Literal, "'hello'");
        assertOffsetAndToken(7, RNCTokenType.EOS);
    }

    @Test
    public void testEmptyDoubleQuotedLiteral() {
        // Two adjacent quotes at the end of input form an empty Literal of length 2 rather than
        // the start of a triple-quoted literal.
        scanner = RNCScanner.createScanner("\"\"");
        assertOffsetAndToken(0, RNCTokenType.Literal, "\"\"");
        assertOffsetAndToken(2, RNCTokenType.EOS);
    }

    @Test
    public void testEmptySingleQuotedLiteral() {
        scanner = RNCScanner.createScanner("''");
        assertOffsetAndToken(0, RNCTokenType.Literal, "''");
        assertOffsetAndToken(2, RNCTokenType.EOS);
    }

    @Test
    public void testTripleQuotedLiteral() {
        // Triple quotes let the literal cross a newline. The length is 3 + 5 + 1 + 5 + 3 = 17, so
        // one Literal covers the whole input and EOS follows at 17.
        scanner = RNCScanner.createScanner("\"\"\"hello\nworld\"\"\"");
        assertOffsetAndToken(0, RNCTokenType.Literal, "\"\"\"hello\nworld\"\"\"");
        assertOffsetAndToken(17, RNCTokenType.EOS);
    }

    @Test
    public void testTripleSingleQuotedLiteral() {
        // The triple single-quote form behaves like the double-quote one, including the embedded
        // newline, for the same total of 17.
        scanner = RNCScanner.createScanner("'''hello\nworld'''");
        assertOffsetAndToken(0, RNCTokenType.Literal, "'''hello\nworld'''");
        assertOffsetAndToken(17, RNCTokenType.EOS);
    }

    @Test
    public void testUnterminatedLiteral() {
        // With no closing quote before end of input, the Literal simply runs to the end: its
        // 6-character text has only the opening quote, and no error token is produced.
        scanner = RNCScanner.createScanner("\"hello");
        assertOffsetAndToken(0, RNCTokenType.Literal, "\"hello");
        assertOffsetAndToken(6, RNCTokenType.EOS);
    }

    @Test
    public void testUnterminatedLiteralAtNewline() {
        // A single-quoted literal stops before a newline without consuming it. The Literal covers
        // 0 to 6, the newline is Whitespace at 6, and "world" rescans as an Identifier at 7. The
        // trailing quote at 12 then opens a new one-character Literal that runs to the end.
        scanner = RNCScanner.createScanner("\"hello\nworld\"");
        assertOffsetAndToken(0, RNCTokenType.Literal, "\"hello");
        assertOffsetAndToken(6, RNCTokenType.Whitespace, "\n");
        assertOffsetAndToken(7, RNCTokenType.Identifier, "world");
        assertOffsetAndToken(12, RNCTokenType.Literal, "\"");
        assertOffsetAndToken(13, RNCTokenType.EOS);
    }

    @Test
    public void testLiteralWithUri() {
        // Colons, slashes and dashes inside quotes do not split the literal; the 44-character
        // token ends exactly at EOS 44.
        scanner = RNCScanner.createScanner("\"http://www.w3.org/2001/XMLSchema-datatypes\"");
        assertOffsetAndToken(0, RNCTokenType.Literal,
                "\"http://www.w3.org/2001/XMLSchema-datatypes\"");
        assertOffsetAndToken(44, RNCTokenType.EOS);
    }

    // ======= Comment tests =======

    @Test
    public void testComment() {
        // A single hash starts a Comment that takes the rest of the line; here that is all 19
        // characters.
        scanner = RNCScanner.createScanner("# this is a comment");
        assertOffsetAndToken(0, RNCTokenType.Comment, "# this is a comment");
        assertOffsetAndToken(19, RNCTokenType.EOS);
    }

    @Test
    public void testCommentWithNewline() {
        // The comment stops before the newline: "# comment" is 9 characters, so the newline is its
        // own Whitespace token at 9 and the keyword starts at 10.
        scanner = RNCScanner.createScanner("# comment\nstart");
        assertOffsetAndToken(0, RNCTokenType.Comment, "# comment");
        assertOffsetAndToken(9, RNCTokenType.Whitespace, "\n");
        assertOffsetAndToken(10, RNCTokenType.KeywordStart, "start");
        assertOffsetAndToken(15, RNCTokenType.EOS);
    }

    @Test
    public void testDocumentationComment() {
        // Two hash signs yield DocumentationComment instead of Comment, and the token text still
        // begins with both hashes.
        scanner = RNCScanner.createScanner("## documentation");
        assertOffsetAndToken(0, RNCTokenType.DocumentationComment, "## documentation");
        assertOffsetAndToken(16, RNCTokenType.EOS);
    }

    @Test
    public void testDocumentationCommentWithNewline() {
        // A documentation comment also ends before the newline: "## doc" is 6 characters, so the
        // newline sits at 6 and "element" starts at 7.
        scanner = RNCScanner.createScanner("## doc\nelement");
        assertOffsetAndToken(0, RNCTokenType.DocumentationComment, "## doc");
        assertOffsetAndToken(6, RNCTokenType.Whitespace, "\n");
        assertOffsetAndToken(7, RNCTokenType.KeywordElement, "element");
        assertOffsetAndToken(14, RNCTokenType.EOS);
    }

    // ======= Operator tests =======

    @Test
    public void testAssign() {
        scanner = RNCScanner.createScanner("=");
        assertOffsetAndToken(0, RNCTokenType.Assign, "=");
        assertOffsetAndToken(1, RNCTokenType.EOS);
    }

    @Test
    public void testAssignChoice() {
        // "|=" must come back as one two-character AssignChoice rather than Pipe followed by
        // Assign; EOS at 2 confirms both characters were consumed.
        scanner = RNCScanner.createScanner("|=");
        assertOffsetAndToken(0, RNCTokenType.AssignChoice, "|=");
        assertOffsetAndToken(2, RNCTokenType.EOS);
    }

    @Test
    public void testAssignInterleave() {
        // "&=" is likewise one AssignInterleave token of length 2, not Ampersand then Assign.
        scanner = RNCScanner.createScanner("&=");
        assertOffsetAndToken(0, RNCTokenType.AssignInterleave, "&=");
        assertOffsetAndToken(2, RNCTokenType.EOS);
    }

    @Test
    public void testPipe() {
        // Without a following "=", a bare "|" is Pipe, so the scanner must look one character
        // ahead before it chooses between Pipe and AssignChoice.
        scanner = RNCScanner.createScanner("|");
        assertOffsetAndToken(0, RNCTokenType.Pipe, "|");
        assertOffsetAndToken(1, RNCTokenType.EOS);
    }

    @Test
    public void testAmpersand() {
        // A bare "&" is Ampersand by the same one-character lookahead used for "&=".
        scanner = RNCScanner.createScanner("&");
        assertOffsetAndToken(0, RNCTokenType.Ampersand, "&");
        assertOffsetAndToken(1, RNCTokenType.EOS);
    }

    @Test
    public void testComma() {
        scanner = RNCScanner.createScanner(",");
        assertOffsetAndToken(0, RNCTokenType.Comma, ",");
        assertOffsetAndToken(1, RNCTokenType.EOS);
    }

    @Test
    public void testQuestionMark() {
        scanner = RNCScanner.createScanner("?");
        assertOffsetAndToken(0, RNCTokenType.QuestionMark, "?");
        assertOffsetAndToken(1, RNCTokenType.EOS);
    }

    @Test
    public void testStar() {
        scanner = RNCScanner.createScanner("*");
        assertOffsetAndToken(0, RNCTokenType.Star, "*");
        assertOffsetAndToken(1, RNCTokenType.EOS);
    }

    @Test
    public void testPlus() {
        scanner = RNCScanner.createScanner("+");
        assertOffsetAndToken(0, RNCTokenType.Plus, "+");
        assertOffsetAndToken(1, RNCTokenType.EOS);
    }

    @Test
    public void testMinus() {
        // A dash standing alone, not inside a name, is the Minus operator.
        scanner = RNCScanner.createScanner("-");
        assertOffsetAndToken(0, RNCTokenType.Minus, "-");
        assertOffsetAndToken(1, RNCTokenType.EOS);
    }

    @Test
    public void testTilde() {
        scanner = RNCScanner.createScanner("~");
        assertOffsetAndToken(0, RNCTokenType.Tilde, "~");
        assertOffsetAndToken(1, RNCTokenType.EOS);
    }

    @Test
    public void testBraces() {
        // Each brace is its own one-character token; the scanner does no bracket matching, which
        // is left to whatever consumes the tokens.
        scanner = RNCScanner.createScanner("{}");
        assertOffsetAndToken(0, RNCTokenType.BraceOpen, "{");
        assertOffsetAndToken(1, RNCTokenType.BraceClose, "}");
        assertOffsetAndToken(2, RNCTokenType.EOS);
    }

    @Test
    public void testParens() {
        scanner = RNCScanner.createScanner("()");
        assertOffsetAndToken(0, RNCTokenType.ParenOpen, "(");
        assertOffsetAndToken(1, RNCTokenType.ParenClose, ")");
        assertOffsetAndToken(2, RNCTokenType.EOS);
    }

    @Test
    public void testBrackets() {
        scanner = RNCScanner.createScanner("[]");
        assertOffsetAndToken(0, RNCTokenType.BracketOpen, "[");
        assertOffsetAndToken(1, RNCTokenType.BracketClose, "]");
        assertOffsetAndToken(2, RNCTokenType.EOS);
    }

    @Test
    public void testColon() {
        scanner = RNCScanner.createScanner(":");
        assertOffsetAndToken(0, RNCTokenType.Colon, ":");
        assertOffsetAndToken(1, RNCTokenType.EOS);
    }

    // ======= Whitespace tests =======

    @Test
    public void testWhitespace() {
        // Spaces, a tab and a newline merge into a single 6-character Whitespace token instead of
        // one token per character.
        scanner = RNCScanner.createScanner("  \t\n  ");
        assertOffsetAndToken(0, RNCTokenType.Whitespace, "  \t\n  ");
        assertOffsetAndToken(6, RNCTokenType.EOS);
    }

    // ======= Declaration tests =======

    @Test
    public void testNamespaceDecl() {
        // Whitespace is checked with the two-argument helper, so its text is not compared; only
        // the offsets show that each run here is one character long.
        scanner = RNCScanner.createScanner("namespace foo = \"http://example.com\"");
        assertOffsetAndToken(0, RNCTokenType.KeywordNamespace, "namespace");
        assertOffsetAndToken(9, RNCTokenType.Whitespace);
        assertOffsetAndToken(10, RNCTokenType.Identifier, "foo");
        assertOffsetAndToken(13, RNCTokenType.Whitespace);
        assertOffsetAndToken(14, RNCTokenType.Assign);
        assertOffsetAndToken(15, RNCTokenType.Whitespace);
        // The 20-character quoted value starts at 16, so EOS lands at 16 + 20 = 36.
        assertOffsetAndToken(16, RNCTokenType.Literal, "\"http://example.com\"");
        assertOffsetAndToken(36, RNCTokenType.EOS);
    }

    @Test
    public void testDefaultNamespaceDecl() {
        scanner = RNCScanner.createScanner("default namespace = \"http://example.com\"");
        // "default namespace" is scanned as two separate keyword tokens with Whitespace between
        // them, not as one compound token.
        assertOffsetAndToken(0, RNCTokenType.KeywordDefault, "default");
        assertOffsetAndToken(7, RNCTokenType.Whitespace);
        assertOffsetAndToken(8, RNCTokenType.KeywordNamespace, "namespace");
        assertOffsetAndToken(17, RNCTokenType.Whitespace);
        assertOffsetAndToken(18, RNCTokenType.Assign);
        assertOffsetAndToken(19, RNCTokenType.Whitespace);
        assertOffsetAndToken(20, RNCTokenType.Literal, "\"http://example.com\"");
        assertOffsetAndToken(40, RNCTokenType.EOS);
    }

    @Test
    public void testDatatypesDecl() {
        // The datatypes URI literal is 44 characters starting at 16, giving EOS at 60.
        scanner = RNCScanner.createScanner("datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"");
        assertOffsetAndToken(0, RNCTokenType.KeywordDatatypes, "datatypes");
        assertOffsetAndToken(9, RNCTokenType.Whitespace);
        assertOffsetAndToken(10, RNCTokenType.Identifier, "xsd");
        assertOffsetAndToken(13, RNCTokenType.Whitespace);
        assertOffsetAndToken(14, RNCTokenType.Assign);
        assertOffsetAndToken(15, RNCTokenType.Whitespace);
        assertOffsetAndToken(16, RNCTokenType.Literal,
                "\"http://www.w3.org/2001/XMLSchema-datatypes\"");
        assertOffsetAndToken(60, RNCTokenType.EOS);
    }

    @Test
    public void testStartPattern() {
        // "start" is a keyword while the name it is assigned, "root", is an ordinary Identifier.
        scanner = RNCScanner.createScanner("start = root");
        assertOffsetAndToken(0, RNCTokenType.KeywordStart, "start");
        assertOffsetAndToken(5, RNCTokenType.Whitespace);
        assertOffsetAndToken(6, RNCTokenType.Assign);
        assertOffsetAndToken(7, RNCTokenType.Whitespace);
        assertOffsetAndToken(8, RNCTokenType.Identifier, "root");
        assertOffsetAndToken(12, RNCTokenType.EOS);
    }

    @Test
    public void testSimpleElement() {
        scanner = RNCScanner.createScanner("element name { text }");
        assertOffsetAndToken(0, RNCTokenType.KeywordElement, "element");
        assertOffsetAndToken(7, RNCTokenType.Whitespace);
        assertOffsetAndToken(8, RNCTokenType.Identifier, "name");
        assertOffsetAndToken(12, RNCTokenType.Whitespace);
        assertOffsetAndToken(13, RNCTokenType.BraceOpen);
        assertOffsetAndToken(14, RNCTokenType.Whitespace);
        assertOffsetAndToken(15, RNCTokenType.KeywordText, "text");
        assertOffsetAndToken(19, RNCTokenType.Whitespace);
        assertOffsetAndToken(20, RNCTokenType.BraceClose);
        assertOffsetAndToken(21, RNCTokenType.EOS);
    }

    @Test
    public void testElementWithAttribute() {
        // The Whitespace at 14 is "\n  ", 3 characters, so "attribute" begins at 17; the run at 39
        // covers the same 3 characters, which puts the second "text" at 42.
        scanner = RNCScanner.createScanner("element root {\n  attribute id { text },\n  text\n}");
        assertOffsetAndToken(0, RNCTokenType.KeywordElement, "element");
        assertOffsetAndToken(7, RNCTokenType.Whitespace);
        assertOffsetAndToken(8, RNCTokenType.Identifier, "root");
        assertOffsetAndToken(12, RNCTokenType.Whitespace);
        assertOffsetAndToken(13, RNCTokenType.BraceOpen);
        assertOffsetAndToken(14, RNCTokenType.Whitespace); // "\n  "
        assertOffsetAndToken(17, RNCTokenType.KeywordAttribute, "attribute");
        assertOffsetAndToken(26, RNCTokenType.Whitespace);
        assertOffsetAndToken(27, RNCTokenType.Identifier, "id");
        assertOffsetAndToken(29, RNCTokenType.Whitespace);
        assertOffsetAndToken(30, RNCTokenType.BraceOpen);
        assertOffsetAndToken(31, RNCTokenType.Whitespace);
        assertOffsetAndToken(32, RNCTokenType.KeywordText, "text");
        assertOffsetAndToken(36, RNCTokenType.Whitespace);
        assertOffsetAndToken(37, RNCTokenType.BraceClose);
        // The comma directly follows the closing brace, so no Whitespace token separates them.
        assertOffsetAndToken(38, RNCTokenType.Comma);
        assertOffsetAndToken(39, RNCTokenType.Whitespace); // "\n  "
        assertOffsetAndToken(42, RNCTokenType.KeywordText, "text");
        assertOffsetAndToken(46, RNCTokenType.Whitespace);
        assertOffsetAndToken(47, RNCTokenType.BraceClose);
        assertOffsetAndToken(48, RNCTokenType.EOS);
    }

    @Test
    public void testDefineWithAssign() {
        // "name" appears at 0 as the defined name and at 15 after "element"; both scan as
        // Identifier, since the scanner does not tell a definition from a reference.
        scanner = RNCScanner.createScanner("name = element name { text }");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "name");
        assertOffsetAndToken(4, RNCTokenType.Whitespace);
        assertOffsetAndToken(5, RNCTokenType.Assign);
        assertOffsetAndToken(6, RNCTokenType.Whitespace);
        assertOffsetAndToken(7, RNCTokenType.KeywordElement, "element");
        assertOffsetAndToken(14, RNCTokenType.Whitespace);
        assertOffsetAndToken(15, RNCTokenType.Identifier, "name");
        assertOffsetAndToken(19, RNCTokenType.Whitespace);
        assertOffsetAndToken(20, RNCTokenType.BraceOpen);
        assertOffsetAndToken(21, RNCTokenType.Whitespace);
        assertOffsetAndToken(22, RNCTokenType.KeywordText, "text");
        assertOffsetAndToken(26, RNCTokenType.Whitespace);
        assertOffsetAndToken(27, RNCTokenType.BraceClose);
        assertOffsetAndToken(28, RNCTokenType.EOS);
    }

    @Test
    public void testDefineWithChoiceAssign() {
        scanner = RNCScanner.createScanner("content |= element img { empty }");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "content");
        assertOffsetAndToken(7, RNCTokenType.Whitespace);
        // AssignChoice starts at 8 and is 2 characters long, so the following Whitespace is at 10.
        assertOffsetAndToken(8, RNCTokenType.AssignChoice, "|=");
        assertOffsetAndToken(10, RNCTokenType.Whitespace);
        assertOffsetAndToken(11, RNCTokenType.KeywordElement, "element");
        assertOffsetAndToken(18, RNCTokenType.Whitespace);
        assertOffsetAndToken(19, RNCTokenType.Identifier, "img");
        assertOffsetAndToken(22, RNCTokenType.Whitespace);
        assertOffsetAndToken(23, RNCTokenType.BraceOpen);
        assertOffsetAndToken(24, RNCTokenType.Whitespace);
        assertOffsetAndToken(25, RNCTokenType.KeywordEmpty, "empty");
        assertOffsetAndToken(30, RNCTokenType.Whitespace);
        assertOffsetAndToken(31, RNCTokenType.BraceClose);
        assertOffsetAndToken(32, RNCTokenType.EOS);
    }

    // ======= Pattern expression tests =======

    @Test
    public void testChoicePattern() {
        // Quoted values joined by Pipe give Literal, Whitespace, Pipe, Whitespace, Literal; the
        // second literal, 5 characters starting at 9, ends at EOS 14.
        scanner = RNCScanner.createScanner("\"high\" | \"low\"");
        assertOffsetAndToken(0, RNCTokenType.Literal, "\"high\"");
        assertOffsetAndToken(6, RNCTokenType.Whitespace);
        assertOffsetAndToken(7, RNCTokenType.Pipe);
        assertOffsetAndToken(8, RNCTokenType.Whitespace);
        assertOffsetAndToken(9, RNCTokenType.Literal, "\"low\"");
        assertOffsetAndToken(14, RNCTokenType.EOS);
    }

    @Test
    public void testOptionalPattern() {
        // A suffix operator right after a name ends the Identifier: "name" covers 0 to 4 and "?"
        // is its own token at 4.
        scanner = RNCScanner.createScanner("name?");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "name");
        assertOffsetAndToken(4, RNCTokenType.QuestionMark);
        assertOffsetAndToken(5, RNCTokenType.EOS);
    }

    @Test
    public void testZeroOrMorePattern() {
        scanner = RNCScanner.createScanner("name*");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "name");
        assertOffsetAndToken(4, RNCTokenType.Star);
        assertOffsetAndToken(5, RNCTokenType.EOS);
    }

    @Test
    public void testOneOrMorePattern() {
        scanner = RNCScanner.createScanner("name+");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "name");
        assertOffsetAndToken(4, RNCTokenType.Plus);
        assertOffsetAndToken(5, RNCTokenType.EOS);
    }

    @Test
    public void testGroupedChoice() {
        // The parentheses and the trailing "+" are all single-character tokens; "b" at 5 is cut
        // short by ")" at 6.
        scanner = RNCScanner.createScanner("(a | b)+");
        assertOffsetAndToken(0, RNCTokenType.ParenOpen);
        assertOffsetAndToken(1, RNCTokenType.Identifier, "a");
        assertOffsetAndToken(2, RNCTokenType.Whitespace);
        assertOffsetAndToken(3, RNCTokenType.Pipe);
        assertOffsetAndToken(4, RNCTokenType.Whitespace);
        assertOffsetAndToken(5, RNCTokenType.Identifier, "b");
        assertOffsetAndToken(6, RNCTokenType.ParenClose);
        assertOffsetAndToken(7, RNCTokenType.Plus);
        assertOffsetAndToken(8, RNCTokenType.EOS);
    }

    @Test
    public void testNamespacePrefix() {
        // The colon is not an identifier character, so a prefixed name yields three tokens: "xsd"
        // at 0 to 3, Colon at 3, then "integer" at 4 to 11.
        scanner = RNCScanner.createScanner("xsd:integer");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "xsd");
        assertOffsetAndToken(3, RNCTokenType.Colon);
        assertOffsetAndToken(4, RNCTokenType.Identifier, "integer");
        assertOffsetAndToken(11, RNCTokenType.EOS);
    }

    // ======= Include tests =======

    @Test
    public void testIncludeDecl() {
        // The quoted file name is 9 characters plus 2 quotes, so the Literal spans 8 to 19.
        scanner = RNCScanner.createScanner("include \"other.rnc\"");
        assertOffsetAndToken(0, RNCTokenType.KeywordInclude, "include");
        assertOffsetAndToken(7, RNCTokenType.Whitespace);
        assertOffsetAndToken(8, RNCTokenType.Literal, "\"other.rnc\"");
        assertOffsetAndToken(19, RNCTokenType.EOS);
    }

    @Test
    public void testIncludeWithOverrides() {
        // The Whitespace at 21 is "\n  ", 3 characters, which puts "start" at 24.
        scanner = RNCScanner.createScanner("include \"other.rnc\" {\n  start = foo\n}");
        assertOffsetAndToken(0, RNCTokenType.KeywordInclude, "include");
        assertOffsetAndToken(7, RNCTokenType.Whitespace);
        assertOffsetAndToken(8, RNCTokenType.Literal, "\"other.rnc\"");
        assertOffsetAndToken(19, RNCTokenType.Whitespace);
        assertOffsetAndToken(20, RNCTokenType.BraceOpen);
        assertOffsetAndToken(21, RNCTokenType.Whitespace);
        assertOffsetAndToken(24, RNCTokenType.KeywordStart, "start");
        assertOffsetAndToken(29, RNCTokenType.Whitespace);
        assertOffsetAndToken(30, RNCTokenType.Assign);
        assertOffsetAndToken(31, RNCTokenType.Whitespace);
        assertOffsetAndToken(32, RNCTokenType.Identifier, "foo");
        assertOffsetAndToken(35, RNCTokenType.Whitespace);
        assertOffsetAndToken(36, RNCTokenType.BraceClose);
        assertOffsetAndToken(37, RNCTokenType.EOS);
    }

    // ======= Annotation tests =======

    @Test
    public void testAnnotation() {
        // Annotation brackets and the prefixed name inside them scan like any other punctuation
        // and identifiers; "documentation" runs from 3 to 16.
        scanner = RNCScanner.createScanner("[a:documentation]");
        assertOffsetAndToken(0, RNCTokenType.BracketOpen);
        assertOffsetAndToken(1, RNCTokenType.Identifier, "a");
        assertOffsetAndToken(2, RNCTokenType.Colon);
        assertOffsetAndToken(3, RNCTokenType.Identifier, "documentation");
        assertOffsetAndToken(16, RNCTokenType.BracketClose);
        assertOffsetAndToken(17, RNCTokenType.EOS);
    }

    // ======= Mixed content and list tests =======

    @Test
    public void testMixedPattern() {
        scanner = RNCScanner.createScanner("mixed { text }");
        assertOffsetAndToken(0, RNCTokenType.KeywordMixed, "mixed");
        assertOffsetAndToken(5, RNCTokenType.Whitespace);
        assertOffsetAndToken(6, RNCTokenType.BraceOpen);
        assertOffsetAndToken(7, RNCTokenType.Whitespace);
        assertOffsetAndToken(8, RNCTokenType.KeywordText, "text");
        assertOffsetAndToken(12, RNCTokenType.Whitespace);
        assertOffsetAndToken(13, RNCTokenType.BraceClose);
        assertOffsetAndToken(14, RNCTokenType.EOS);
    }

    @Test
    public void testListPattern() {
        // The "+" after "integer" ends the identifier at 18, unlike the dash kept inside
        // "my-name".
        scanner = RNCScanner.createScanner("list { xsd:integer+ }");
        assertOffsetAndToken(0, RNCTokenType.KeywordList, "list");
        assertOffsetAndToken(4, RNCTokenType.Whitespace);
        assertOffsetAndToken(5, RNCTokenType.BraceOpen);
        assertOffsetAndToken(6, RNCTokenType.Whitespace);
        assertOffsetAndToken(7, RNCTokenType.Identifier, "xsd");
        assertOffsetAndToken(10, RNCTokenType.Colon);
        assertOffsetAndToken(11, RNCTokenType.Identifier, "integer");
        assertOffsetAndToken(18, RNCTokenType.Plus);
        assertOffsetAndToken(19, RNCTokenType.Whitespace);
        assertOffsetAndToken(20, RNCTokenType.BraceClose);
        assertOffsetAndToken(21, RNCTokenType.EOS);
    }

    // ======= External reference tests =======

    @Test
    public void testExternalRef() {
        // "external" is 8 characters, so the Whitespace is at 8 and the 9-character literal runs
        // from 9 to 18.
        scanner = RNCScanner.createScanner("external \"foo.rnc\"");
        assertOffsetAndToken(0, RNCTokenType.KeywordExternal, "external");
        assertOffsetAndToken(8, RNCTokenType.Whitespace);
        assertOffsetAndToken(9, RNCTokenType.Literal, "\"foo.rnc\"");
        assertOffsetAndToken(18, RNCTokenType.EOS);
    }

    // ======= Operator combination tests =======

    @Test
    public void testInterleaveOperator() {
        // Ampersand is a one-character operator between Whitespace runs, at 2.
        scanner = RNCScanner.createScanner("a & b");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "a");
        assertOffsetAndToken(1, RNCTokenType.Whitespace);
        assertOffsetAndToken(2, RNCTokenType.Ampersand);
        assertOffsetAndToken(3, RNCTokenType.Whitespace);
        assertOffsetAndToken(4, RNCTokenType.Identifier, "b");
        assertOffsetAndToken(5, RNCTokenType.EOS);
    }

    @Test
    public void testSequenceOperator() {
        // Each comma directly follows its identifier, so the comma offsets are 1 and 4, and
        // Whitespace comes after each comma rather than before it.
        scanner = RNCScanner.createScanner("a, b, c");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "a");
        assertOffsetAndToken(1, RNCTokenType.Comma);
        assertOffsetAndToken(2, RNCTokenType.Whitespace);
        assertOffsetAndToken(3, RNCTokenType.Identifier, "b");
        assertOffsetAndToken(4, RNCTokenType.Comma);
        assertOffsetAndToken(5, RNCTokenType.Whitespace);
        assertOffsetAndToken(6, RNCTokenType.Identifier, "c");
        assertOffsetAndToken(7, RNCTokenType.EOS);
    }

    // ======= Datatype with params =======

    @Test
    public void testDatatypeWithParams() {
        // After the colon, "string" scans as KeywordString, not Identifier, so anything reading
        // prefixed datatype names must accept keyword tokens after a Colon.
        scanner = RNCScanner.createScanner("xsd:string { maxLength = \"255\" }");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "xsd");
        assertOffsetAndToken(3, RNCTokenType.Colon);
        assertOffsetAndToken(4, RNCTokenType.KeywordString, "string");
        assertOffsetAndToken(10, RNCTokenType.Whitespace);
        assertOffsetAndToken(11, RNCTokenType.BraceOpen);
        assertOffsetAndToken(12, RNCTokenType.Whitespace);
        assertOffsetAndToken(13, RNCTokenType.Identifier, "maxLength");
        assertOffsetAndToken(22, RNCTokenType.Whitespace);
        assertOffsetAndToken(23, RNCTokenType.Assign);
        assertOffsetAndToken(24, RNCTokenType.Whitespace);
        // The quoted "255" is 5 characters starting at 25, which places the next Whitespace at 30.
        assertOffsetAndToken(25, RNCTokenType.Literal, "\"255\"");
        assertOffsetAndToken(30, RNCTokenType.Whitespace);
        assertOffsetAndToken(31, RNCTokenType.BraceClose);
        assertOffsetAndToken(32, RNCTokenType.EOS);
    }

    // ======= Complete schema test =======

    @Test
    public void testFullSchema() {
        // The schema is joined with explicit "\n" characters. The first line is 40 characters plus
        // a newline, and the blank line adds another, which is why the Whitespace at 40 is two
        // characters long.
        String schema = "default namespace = \"http://example.com\"\n"
                      + "\n"
                      + "start = root\n"
                      + "\n"
                      + "root = element root {\n"
                      + "  attribute id { text },\n"
                      + "  name+\n"
                      + "}\n"
                      + "\n"
                      + "name = element name { text }";

        // Offsets below come from adding token lengths line by line; a change to any schema line
        // shifts every later expected offset.
        scanner = RNCScanner.createScanner(schema);

        // default namespace = "http://example.com"
        assertOffsetAndToken(0, RNCTokenType.KeywordDefault, "default");
        assertOffsetAndToken(7, RNCTokenType.Whitespace);
        assertOffsetAndToken(8, RNCTokenType.KeywordNamespace, "namespace");
        assertOffsetAndToken(17, RNCTokenType.Whitespace);
        assertOffsetAndToken(18, RNCTokenType.Assign);
        assertOffsetAndToken(19, RNCTokenType.Whitespace);
        assertOffsetAndToken(20, RNCTokenType.Literal, "\"http://example.com\"");
        // The two consecutive newlines at 40 and 41 form a single Whitespace token, so "start"
        // begins at 42.
        assertOffsetAndToken(40, RNCTokenType.Whitespace); // \n\n

        // start = root
        assertOffsetAndToken(42, RNCTokenType.KeywordStart, "start");
        assertOffsetAndToken(47, RNCTokenType.Whitespace);
        assertOffsetAndToken(48, RNCTokenType.Assign);
        assertOffsetAndToken(49, RNCTokenType.Whitespace);
        assertOffsetAndToken(50, RNCTokenType.Identifier, "root");
        // "start = root" is 12 characters starting at 42, so the newline pair sits at 54 and 55
        // and the next line begins at 56.
        assertOffsetAndToken(54, RNCTokenType.Whitespace); // \n\n

        // root = element root {
        assertOffsetAndToken(56, RNCTokenType.Identifier, "root");
        assertOffsetAndToken(60, RNCTokenType.Whitespace);
        assertOffsetAndToken(61, RNCTokenType.Assign);
        assertOffsetAndToken(62, RNCTokenType.Whitespace);
        assertOffsetAndToken(63, RNCTokenType.KeywordElement, "element");
        assertOffsetAndToken(70, RNCTokenType.Whitespace);
        assertOffsetAndToken(71, RNCTokenType.Identifier, "root");
        assertOffsetAndToken(75, RNCTokenType.Whitespace);
        assertOffsetAndToken(76, RNCTokenType.BraceOpen);
        // The newline at 77 plus two indent spaces form one 3-character run, so "attribute" is at
        // 80.
        assertOffsetAndToken(77, RNCTokenType.Whitespace); // \n + 2 spaces

        // attribute id { text },
        assertOffsetAndToken(80, RNCTokenType.KeywordAttribute, "attribute");
        assertOffsetAndToken(89, RNCTokenType.Whitespace);
        assertOffsetAndToken(90, RNCTokenType.Identifier, "id");
        assertOffsetAndToken(92, RNCTokenType.Whitespace);
        assertOffsetAndToken(93, RNCTokenType.BraceOpen);
        assertOffsetAndToken(94, RNCTokenType.Whitespace);
        assertOffsetAndToken(95, RNCTokenType.KeywordText, "text");
        assertOffsetAndToken(99, RNCTokenType.Whitespace);
        assertOffsetAndToken(100, RNCTokenType.BraceClose);
        assertOffsetAndToken(101, RNCTokenType.Comma);
        // The comma at 101 is followed by a newline and two spaces (102 to 104), which places
        // "name" at 105.
        assertOffsetAndToken(102, RNCTokenType.Whitespace); // \n + 2 spaces

        // name+
        assertOffsetAndToken(105, RNCTokenType.Identifier, "name");
        assertOffsetAndToken(109, RNCTokenType.Plus);
        // Here the Whitespace is only the single newline at 110, since the closing brace at 111 is
        // not indented.
        assertOffsetAndToken(110, RNCTokenType.Whitespace); // \n

        // }
        assertOffsetAndToken(111, RNCTokenType.BraceClose);
        // The closing brace line's newline and the blank line give a 2-character run at 112 and
        // 113, so the last definition starts at 114.
        assertOffsetAndToken(112, RNCTokenType.Whitespace); // \n\n

        // name = element name { text }
        assertOffsetAndToken(114, RNCTokenType.Identifier, "name");
        assertOffsetAndToken(118, RNCTokenType.Whitespace);
        assertOffsetAndToken(119, RNCTokenType.Assign);
        assertOffsetAndToken(120, RNCTokenType.Whitespace);
        assertOffsetAndToken(121, RNCTokenType.KeywordElement, "element");
        assertOffsetAndToken(128, RNCTokenType.Whitespace);
        assertOffsetAndToken(129, RNCTokenType.Identifier, "name");
        assertOffsetAndToken(133, RNCTokenType.Whitespace);
        assertOffsetAndToken(134, RNCTokenType.BraceOpen);
        assertOffsetAndToken(135, RNCTokenType.Whitespace);
        assertOffsetAndToken(136, RNCTokenType.KeywordText, "text");
        assertOffsetAndToken(140, RNCTokenType.Whitespace);
        assertOffsetAndToken(141, RNCTokenType.BraceClose);

        // The last line, "name = element name { text }", is 28 characters starting at 114 with no
        // trailing newline, so EOS is at 142.
        assertOffsetAndToken(142, RNCTokenType.EOS);
    }

    // ======= Edge case tests =======

    @Test
    public void testEmptyInput() {
        // On empty input the first scan already returns EOS at offset 0, with no Whitespace or
        // other token before it.
        scanner = RNCScanner.createScanner("");
        assertOffsetAndToken(0, RNCTokenType.EOS);
    }

    @Test
    public void testBackslashAlone() {
        // A backslash with no name after it becomes a one-character Backslash token instead of an
        // escaped Identifier.
        scanner = RNCScanner.createScanner("\\");
        assertOffsetAndToken(0, RNCTokenType.Backslash, "\\");
        assertOffsetAndToken(1, RNCTokenType.EOS);
    }

    @Test
    public void testUnknownChar() {
        // A character with no token type of its own yields a one-character Unknown token; scanning
        // continues and reaches EOS at 1.
        scanner = RNCScanner.createScanner(";");
        assertOffsetAndToken(0, RNCTokenType.Unknown, ";");
        assertOffsetAndToken(1, RNCTokenType.EOS);
    }

    @Test
    public void testUnterminatedTripleLiteral() {
        // When a triple-quoted literal is unterminated, the scanner captures all remaining
        // input as one Literal token and the token offset includes the opening quotes.
        scanner = RNCScanner.createScanner("\"\"\"hello");
        // Unlike the single-quoted case, no newline is involved here: 3 quotes plus 5 letters make
        // 8 characters, so EOS is at 8.
        assertOffsetAndToken(0, RNCTokenType.Literal, "\"\"\"hello");
        assertOffsetAndToken(8, RNCTokenType.EOS);
    }

    @Test
    public void testScanFromOffset() {
        // Start scanning from middle of input
        scanner = RNCScanner.createScanner("  element foo", 2);
        assertOffsetAndToken(2, RNCTokenType.KeywordElement, "element");
        assertOffsetAndToken(9, RNCTokenType.Whitespace);
        assertOffsetAndToken(10, RNCTokenType.Identifier, "foo");
        assertOffsetAndToken(13, RNCTokenType.EOS);
    }

    @Test
    public void testDocCommentBeforeElement() {
        scanner = RNCScanner.createScanner("## The root element\nelement root { text }");
        // "## The root element" is 19 characters, so the newline is Whitespace at 19 and the
        // keyword starts at 20.
        assertOffsetAndToken(0, RNCTokenType.DocumentationComment, "## The root element");
        assertOffsetAndToken(19, RNCTokenType.Whitespace);
        assertOffsetAndToken(20, RNCTokenType.KeywordElement, "element");
        assertOffsetAndToken(27, RNCTokenType.Whitespace);
        assertOffsetAndToken(28, RNCTokenType.Identifier, "root");
        assertOffsetAndToken(32, RNCTokenType.Whitespace);
        assertOffsetAndToken(33, RNCTokenType.BraceOpen);
        assertOffsetAndToken(34, RNCTokenType.Whitespace);
        assertOffsetAndToken(35, RNCTokenType.KeywordText, "text");
        assertOffsetAndToken(39, RNCTokenType.Whitespace);
        assertOffsetAndToken(40, RNCTokenType.BraceClose);
        assertOffsetAndToken(41, RNCTokenType.EOS);
    }

    @Test
    public void testStandaloneStringKeyword() {
        // "string" and "token" are keyword datatypes, not literals, in RNC
        scanner = RNCScanner.createScanner("string");
        assertOffsetAndToken(0, RNCTokenType.KeywordString, "string");
        assertOffsetAndToken(6, RNCTokenType.EOS);
    }

    @Test
    public void testStandaloneTokenKeyword() {
        scanner = RNCScanner.createScanner("token");
        assertOffsetAndToken(0, RNCTokenType.KeywordToken, "token");
        assertOffsetAndToken(5, RNCTokenType.EOS);
    }

    @Test
    public void testNsName() {
        // NsName pattern: prefix:* (e.g., "foo:*")
        scanner = RNCScanner.createScanner("foo:*");
        // "foo:*" gives Identifier, Colon and Star as three separate tokens; the star is not
        // folded into the name.
        assertOffsetAndToken(0, RNCTokenType.Identifier, "foo");
        assertOffsetAndToken(3, RNCTokenType.Colon);
        assertOffsetAndToken(4, RNCTokenType.Star);
        assertOffsetAndToken(5, RNCTokenType.EOS);
    }

    @Test
    public void testLiteralConcatenation() {
        // In RNC, string datatype literals can be concatenated with ~
        scanner = RNCScanner.createScanner("\"foo\" ~ \"bar\"");
        // Tilde is a one-character token between two Literals; "bar" in quotes starts at 8 and
        // ends at EOS 13.
        assertOffsetAndToken(0, RNCTokenType.Literal, "\"foo\"");
        assertOffsetAndToken(5, RNCTokenType.Whitespace);
        assertOffsetAndToken(6, RNCTokenType.Tilde);
        assertOffsetAndToken(7, RNCTokenType.Whitespace);
        assertOffsetAndToken(8, RNCTokenType.Literal, "\"bar\"");
        assertOffsetAndToken(13, RNCTokenType.EOS);
    }

    @Test
    public void testAssignInterleaveInContext() {
        // Test &= in a grammar context
        scanner = RNCScanner.createScanner("content &= element img { empty }");
        assertOffsetAndToken(0, RNCTokenType.Identifier, "content");
        assertOffsetAndToken(7, RNCTokenType.Whitespace);
        // AssignInterleave is checked without its text, but the Whitespace at 10 shows it consumed
        // both characters starting at 8.
        assertOffsetAndToken(8, RNCTokenType.AssignInterleave);
        assertOffsetAndToken(10, RNCTokenType.Whitespace);
        assertOffsetAndToken(11, RNCTokenType.KeywordElement, "element");
        assertOffsetAndToken(18, RNCTokenType.Whitespace);
        assertOffsetAndToken(19, RNCTokenType.Identifier, "img");
        assertOffsetAndToken(22, RNCTokenType.Whitespace);
        assertOffsetAndToken(23, RNCTokenType.BraceOpen);
        assertOffsetAndToken(24, RNCTokenType.Whitespace);
        assertOffsetAndToken(25, RNCTokenType.KeywordEmpty, "empty");
        assertOffsetAndToken(30, RNCTokenType.Whitespace);
        assertOffsetAndToken(31, RNCTokenType.BraceClose);
        assertOffsetAndToken(32, RNCTokenType.EOS);
    }

    @Test
    public void testGrammarBlock() {
        scanner = RNCScanner.createScanner("grammar { start = text }");
        // "grammar" and the nested "start" and "text" all scan as keywords inside the braces.
        assertOffsetAndToken(0, RNCTokenType.KeywordGrammar, "grammar");
        assertOffsetAndToken(7, RNCTokenType.Whitespace);
        assertOffsetAndToken(8, RNCTokenType.BraceOpen);
        assertOffsetAndToken(9, RNCTokenType.Whitespace);
        assertOffsetAndToken(10, RNCTokenType.KeywordStart, "start");
        assertOffsetAndToken(15, RNCTokenType.Whitespace);
        assertOffsetAndToken(16, RNCTokenType.Assign);
        assertOffsetAndToken(17, RNCTokenType.Whitespace);
        assertOffsetAndToken(18, RNCTokenType.KeywordText, "text");
        assertOffsetAndToken(22, RNCTokenType.Whitespace);
        assertOffsetAndToken(23, RNCTokenType.BraceClose);
        assertOffsetAndToken(24, RNCTokenType.EOS);
    }

    @Test
    public void testParentRef() {
        scanner = RNCScanner.createScanner("parent foo");
        // "parent" is a keyword, and the name after it is an ordinary Identifier at 7.
        assertOffsetAndToken(0, RNCTokenType.KeywordParent, "parent");
        assertOffsetAndToken(6, RNCTokenType.Whitespace);
        assertOffsetAndToken(7, RNCTokenType.Identifier, "foo");
        assertOffsetAndToken(10, RNCTokenType.EOS);
    }

    @Test
    public void testExternalWithInherit() {
        scanner = RNCScanner.createScanner("external \"foo.rnc\" inherit = ns");
        assertOffsetAndToken(0, RNCTokenType.KeywordExternal, "external");
        assertOffsetAndToken(8, RNCTokenType.Whitespace);
        assertOffsetAndToken(9, RNCTokenType.Literal, "\"foo.rnc\"");
        assertOffsetAndToken(18, RNCTokenType.Whitespace);
        // "inherit" after the literal is KeywordInherit, and the right side of "=" is an ordinary
        // Identifier, "ns", at 29.
        assertOffsetAndToken(19, RNCTokenType.KeywordInherit, "inherit");
        assertOffsetAndToken(26, RNCTokenType.Whitespace);
        assertOffsetAndToken(27, RNCTokenType.Assign);
        assertOffsetAndToken(28, RNCTokenType.Whitespace);
        assertOffsetAndToken(29, RNCTokenType.Identifier, "ns");
        assertOffsetAndToken(31, RNCTokenType.EOS);
    }

    @Test
    public void testDatatypeValue() {
        // string "value" datatype value syntax
        scanner = RNCScanner.createScanner("string \"fixed\"");
        assertOffsetAndToken(0, RNCTokenType.KeywordString, "string");
        assertOffsetAndToken(6, RNCTokenType.Whitespace);
        // A keyword datatype followed by a quoted value gives KeywordString, Whitespace, then a
        // 7-character Literal from 7 to 14.
        assertOffsetAndToken(7, RNCTokenType.Literal, "\"fixed\"");
        assertOffsetAndToken(14, RNCTokenType.EOS);
    }

    @Test
    public void testExceptPattern() {
        // Except pattern: * - foo
        scanner = RNCScanner.createScanner("* - foo");
        // A leading Star, then a dash set off by spaces, which scans as Minus rather than joining
        // a name.
        assertOffsetAndToken(0, RNCTokenType.Star);
        assertOffsetAndToken(1, RNCTokenType.Whitespace);
        assertOffsetAndToken(2, RNCTokenType.Minus);
        assertOffsetAndToken(3, RNCTokenType.Whitespace);
        assertOffsetAndToken(4, RNCTokenType.Identifier, "foo");
        assertOffsetAndToken(7, RNCTokenType.EOS);
    }

    // ======= Helper methods =======

    private void assertOffsetAndToken(int expectedOffset, RNCTokenType expectedType) {
        // scan() is called first, so each helper call consumes exactly one token, and the offset
        // and type read afterwards describe that token.
        RNCTokenType token = scanner.scan();
        // The offset is compared before the type, and its message names the token actually
        // returned, so an offset failure also shows what was scanned.
        Assertions.assertEquals(expectedOffset, scanner.getTokenOffset(),
                "Token offset for " + expectedType + " (got " + token + ")");
        Assertions.assertEquals(expectedType, token, "Token type at offset " + expectedOffset);
    }

    /**
     * Does the same checks as the two-argument form, then also compares getTokenText(); for
     * Literal and comment tokens that text includes their quotes or hash signs.
     */
    private void assertOffsetAndToken(int expectedOffset, RNCTokenType expectedType, String expectedText) {
        RNCTokenType token = scanner.scan();
        Assertions.assertEquals(expectedOffset, scanner.getTokenOffset(),
                "Token offset for " + expectedType + " (got " + token + ")");
        Assertions.assertEquals(expectedType, token, "Token type at offset " + expectedOffset);
        // The text check runs last, so it is only reached once the offset and type already match.
        Assertions.assertEquals(expectedText, scanner.getTokenText(), "Token text at offset " + expectedOffset);
    }
}
