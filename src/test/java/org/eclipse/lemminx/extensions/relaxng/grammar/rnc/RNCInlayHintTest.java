package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.io.IOException;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lsp4j.Position;
import org.junit.jupiter.api.Test;

/**
 * Tests for RNC inlay hint feature.
 */
public class RNCInlayHintTest {

    private static final String LS = System.lineSeparator();

    @Test
    public void testInlayHintSimpleIncludeInheritsStart() throws BadLocationException, IOException {
        // include with no content inherits start from included file
        String uri = RNCAssert.testFileUri("inlay-hint-no-start.rnc");
        // The hint sits at column 26, just after the closing quote: 7 for include, 1 space, 1
        // quote, 16 for include-base.rnc, 1 quote.
        String rnc = "include \"include-base.rnc\"";
        RNCAssert.testInlayHintFor(rnc, uri,
                RNCAssert.ih(new Position(0, 26), "start = element doc { paragraph+ }"));
    }

    @Test
    public void testInlayHintIncludeWithPartialOverrideInheritsStart() throws BadLocationException, IOException {
        // include with partial override (paragraph but not start) still inherits start
        String uri = RNCAssert.testFileUri("inlay-hint-no-start.rnc");
        // brace after filename
        String rnc = "include \"include-base.rnc\" {" + LS +
                "  paragraph = element p { text }" + LS +
                "}";
        // The hint stays at 0:26, after the filename and before the opening brace. Overriding only
        // paragraph leaves start inherited.
        RNCAssert.testInlayHintFor(rnc, uri,
                RNCAssert.ih(new Position(0, 26), "start = element doc { paragraph+ }"));
    }

    @Test
    public void testNoInlayHintWhenStartExplicit() throws BadLocationException, IOException {
        // include with explicit start override - no inlay hint
        String uri = RNCAssert.testFileUri("inlay-hint-no-start.rnc");
        // Brace after filename
        String rnc = "include \"include-base.rnc\" {" + LS +
                "  start = element root { text }" + LS +
                "}";
        // No expected hints means the result must be empty, because the block redefines start.
        RNCAssert.testInlayHintFor(rnc, uri);
    }

    @Test
    public void testNoInlayHintWhenIncludeOverridesStart() throws BadLocationException, IOException {
        // include that overrides start - no inlay hint
        String uri = RNCAssert.testFileUri("inlay-hint-no-start.rnc");
        // brace after filename
        String rnc = "include \"include-base.rnc\" {" + LS +
                "  start = element newsitem { text }" + LS +
                "}";
        RNCAssert.testInlayHintFor(rnc, uri);
    }

    @Test
    public void testNoInlayHintForTopLevelStart() throws BadLocationException, IOException {
        // top-level start definition should not show inlay hint
        String rnc = "start = element root { text }";
        // Without a file URI no include can be resolved; a start written in place needs no hint
        // anyway.
        RNCAssert.testInlayHintFor(rnc);
    }

    @Test
    public void testNoInlayHintForPlainDocument() throws BadLocationException, IOException {
        // document without includes or top-level start should not show inlay hints
        String rnc = "foo = element foo { text }";
        RNCAssert.testInlayHintFor(rnc);
    }
}
