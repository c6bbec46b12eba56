/*
 * Exercises the semantic-token encoding of SemanticTokensData and the XMLLanguageService call that
 * returns it. Each builder test parses a small XML string, calls addToken with a document offset,
 * length, token type and modifier bitmask, then checks the flat list from build(). That list holds
 * five integers per token, with line and start column stored relative to the previous token. The
 * last two tests go through the service, whose document provider returns the parsed document, and
 * check the empty result and cancellation.
 */
package org.eclipse.lemminx.services;

import java.util.List;
import java.util.concurrent.CancellationException;

import org.eclipse.lemminx.AbstractCacheBasedTest;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.services.extensions.semantictokens.SemanticTokensData;
import org.eclipse.lsp4j.SemanticTokens;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class XMLSemanticTokensTest extends AbstractCacheBasedTest {

    @Test
    public void emptyBuilder() {
        DOMDocument doc = parse("<root />");
        // A fresh builder holds no tokens, yet build() still returns a non-null result whose data
        // list is empty.
        SemanticTokensData builder = new SemanticTokensData(doc);
        Assertions.assertTrue(builder.isEmpty());
        SemanticTokens result = builder.build();
        Assertions.assertNotNull(result);
        Assertions.assertEquals(0, result.getData().size());
    }

    @Test
    public void singleToken() {
        String xml = "<root attr=\"value\" />";
        DOMDocument doc = parse(xml);
        SemanticTokensData builder = new SemanticTokensData(doc);

        builder.addToken(6, 4, 0, 0);

        SemanticTokens result = builder.build();
        List<Integer> data = result.getData();
        Assertions.assertEquals(5, data.size());
        Assertions.assertEquals(0, data.get(0));  // deltaLine
        Assertions.assertEquals(6, data.get(1));  // deltaStartChar
        Assertions.assertEquals(4, data.get(2));  // length
        Assertions.assertEquals(0, data.get(3));  // tokenType
        Assertions.assertEquals(0, data.get(4));  // tokenModifiers
    }

    @Test
    public void twoTokensSameLine() {
        String xml = "<root a=\"1\" b=\"2\" />";
        DOMDocument doc = parse(xml);
        SemanticTokensData builder = new SemanticTokensData(doc);

        builder.addToken(6, 1, 0, 0);   // "a" at col 6
        // This token is on the same line, so its deltaStartChar is relative to the previous start:
        // 12 - 6 = 6, not the absolute column 12.
        builder.addToken(12, 1, 0, 0);  // "b" at col 12

        SemanticTokens result = builder.build();
        List<Integer> data = result.getData();
        Assertions.assertEquals(10, data.size());
        // first token: deltaLine=0, deltaStartChar=6, length=1, type=0, mod=0
        Assertions.assertEquals(0, data.get(0));
        Assertions.assertEquals(6, data.get(1));
        Assertions.assertEquals(1, data.get(2));
        // second token: deltaLine=0, deltaStartChar=6, length=1, type=0, mod=0
        Assertions.assertEquals(0, data.get(5));
        Assertions.assertEquals(6, data.get(6));
        Assertions.assertEquals(1, data.get(7));
    }

    @Test
    public void twoTokensDifferentLines() {
        String xml = "<root\n  a=\"1\"\n  b=\"2\" />";
        DOMDocument doc = parse(xml);
        SemanticTokensData builder = new SemanticTokensData(doc);

        // "a" is at line 1 (0-based), col 2
        int aOffset = xml.indexOf("a=");
        builder.addToken(aOffset, 1, 0, 0);
        // "b" is at line 2, col 2
        int bOffset = xml.indexOf("b=");
        builder.addToken(bOffset, 1, 0, 0);

        SemanticTokens result = builder.build();
        List<Integer> data = result.getData();
        Assertions.assertEquals(10, data.size());
        // first token
        Assertions.assertEquals(1, data.get(0)); // deltaLine
        Assertions.assertEquals(2, data.get(1)); // deltaStartChar (col of "a")
        Assertions.assertEquals(1, data.get(2)); // length
        // second token
        Assertions.assertEquals(1, data.get(5)); // deltaLine
        Assertions.assertEquals(2, data.get(6)); // deltaStartChar (col of "b")
        Assertions.assertEquals(1, data.get(7)); // length
    }

    @Test
    public void tokenModifiers() {
        String xml = "<root attr=\"value\" />";
        DOMDocument doc = parse(xml);
        SemanticTokensData builder = new SemanticTokensData(doc);

        // The modifier bitmask is passed through unchanged as the fifth integer of the token.
        builder.addToken(6, 4, 0, 1); // tokenModifiers = bit 0

        SemanticTokens result = builder.build();
        List<Integer> data = result.getData();
        Assertions.assertEquals(0, data.get(3)); // tokenType
        Assertions.assertEquals(1, data.get(4)); // tokenModifiers
    }

    @Test
    public void multipleTokenTypes() {
        String xml = "<root a=\"1\" b=\"2\" />";
        DOMDocument doc = parse(xml);
        SemanticTokensData builder = new SemanticTokensData(doc);

        builder.addToken(6, 1, 0, 1);  // token type 0
        // Type and modifiers sit at positions 3 and 4 of each five-integer group, so the second
        // token's values are at indexes 8 and 9.
        builder.addToken(12, 1, 1, 0); // token type 1

        SemanticTokens result = builder.build();
        List<Integer> data = result.getData();
        Assertions.assertEquals(0, data.get(3)); // tokenType
        Assertions.assertEquals(1, data.get(4)); // tokenModifiers
        Assertions.assertEquals(1, data.get(8)); // tokenType
        Assertions.assertEquals(0, data.get(9)); // tokenModifiers
    }

    @Test
    public void isEmptyAfterAddingToken() {
        String xml = "<root attr=\"value\" />";
        DOMDocument doc = parse(xml);
        SemanticTokensData builder = new SemanticTokensData(doc);

        Assertions.assertTrue(builder.isEmpty());
        builder.addToken(6, 4, 0, 0);
        // A single token is enough to make isEmpty false.
        Assertions.assertTrue(!builder.isEmpty());
    }

    @Test
    public void findSemanticTokensReturnsEmptyForNoGrammar() {
        XMLLanguageService service = new XMLLanguageService();
        DOMDocument doc = parse("<root />", service);
        // The no-op checker never cancels. For a plain "<root />", the test expects empty data
        // rather than null.
        SemanticTokens tokens = service.findSemanticTokens(doc, () -> {});
        Assertions.assertNotNull(tokens);
        Assertions.assertEquals(0, tokens.getData().size());
    }

    @Test
    public void findSemanticTokensWithCancelledChecker() {
        XMLLanguageService service = new XMLLanguageService();
        DOMDocument doc = parse("<root />", service);
        // The checker throws whenever it is called. The test therefore passes only if
        // findSemanticTokens calls it and lets the CancellationException propagate.
        Assertions.assertThrows(CancellationException.class, () -> {
            service.findSemanticTokens(doc, () -> {
                throw new CancellationException("cancelled");
            });
        });
    }

    private DOMDocument parse(String xml) {
        TextDocument textDocument = new TextDocument(xml, "test://test/test.xml");
        // Null stands where the resolver extension manager goes; the builder tests rely only on
        // the parsed text and its offsets.
        return DOMParser.getInstance().parse(textDocument, null);
    }

    private DOMDocument parse(String xml, XMLLanguageService service) {
        TextDocument textDocument = new TextDocument(xml, "test://test/test.xml");
        // Unlike the one-argument helper, this passes the service's resolver extension manager to
        // the parser.
        DOMDocument doc = DOMParser.getInstance().parse(textDocument, service.getResolverExtensionManager());
        // The provider ignores the URI and always returns this document, so any lookup the service
        // makes by URI gets the test document.
        service.setDocumentProvider((uri) -> doc);
        return doc;
    }
}
