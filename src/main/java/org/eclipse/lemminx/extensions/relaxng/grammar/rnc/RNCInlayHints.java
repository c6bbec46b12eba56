/*
 * Gives an include a hint only when the provider returns its grammar, that grammar declares a
 * start, and the include body has no start of its own. The hint sits just after the URI literal
 * and carries the included start's source text. The literal's end is found by rescanning the text
 * from the include keyword. Hints outside the requested range are dropped.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCScanner;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * The inlay hints of an RNC document: after the URI of an include whose body
 * does not redefine <code>start</code>, the <code>start</code> the included
 * grammar brings.
 */
final class RNCInlayHints {

	private final Function<String, RNCDocument> documentProvider;

	RNCInlayHints(Function<String, RNCDocument> documentProvider) {
		this.documentProvider = documentProvider;
	}

	List<InlayHint> getInlayHints(RNCDocument document, Range range) throws BadLocationException {
		List<InlayHint> hints = new ArrayList<>();
		for (RNCInclude include : document.getIncludes()) {
			RNCDocument included = RNCIncludeUtils.getIncludedDocument(document, include, documentProvider);
			RNCStart start = included != null ? included.getStartDecl() : null;
			if (start == null
					|| RNCIncludedGrammar.definitions(include).stream().anyMatch(RNCStart.class::isInstance)) {
				continue;
			}
			// The offset is turned into a line and character before the range test, because the
			// requested range is in positions.
			Position position = document.getTextDocument().positionAt(literalEnd(document, include));
			if (!XMLPositionUtility.isInRange(position, range)) {
				continue;
			}
			// The label is the included start's source from its name to the end of its pattern,
			// shown as plain text.
			InlayHint hint = new InlayHint(position, Either.forLeft(RNCIncludedGrammar.text(included, start)));
			hint.setKind(InlayHintKind.Type);
			hint.setPaddingLeft(true);
			hints.add(hint);
		}
		return hints;
	}

	/**
	 * Returns the offset after the closing quote of the include's URI literal.
	 */
	private static int literalEnd(RNCDocument document, RNCInclude include) {
		// Scanning begins at the include keyword, so the first Literal token found is the
		// include's URI.
		RNCScanner scanner = RNCScanner.createScanner(document.getTextDocument().getText(), include.getStart());
		RNCTokenType type;
		while ((type = scanner.scan()) != RNCTokenType.Literal && type != RNCTokenType.EOS) {
			// skip the keyword, whitespace and comments
		}
		// When no literal comes before the end of the text, this is the end of the EOS token.
		return scanner.getTokenEnd();
	}
}
