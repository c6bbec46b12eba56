package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Occurrence;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Token;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.MarkupKind;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * The markdown hover of an RNC document: keyword and datatype documentation,
 * the source of a define (with the original of an include override) and the
 * definitions an include brings.
 */
final class RNCHover {

	private final Function<String, RNCDocument> documentProvider;

	RNCHover(Function<String, RNCDocument> documentProvider) {
		this.documentProvider = documentProvider;
	}

	/**
	 * Returns the hover of the name or keyword at the offset, or null.
	 */
	Hover doHover(RNCDocument document, int offset, CancelChecker cancelChecker) {
		cancelChecker.checkCanceled();
		RNCOccurrences occurrences = RNCOccurrences.of(document.getTextDocument().getText());
		Occurrence occurrence = occurrences.findAt(offset);
		if (occurrence == null || offset >= occurrence.end()) {
			return keywordHover(document, occurrences, offset);
		}
		String value = switch (occurrence.kind()) {
		case START -> RNCDocumentation.keyword("start");
		case DECLARATION -> declarationHover(document, occurrence);
		case REFERENCE -> {
			RNCDefine define = document.findDefine(occurrence.name());
			yield define != null ? RNCDocumentation.fence(RNCIncludedGrammar.text(document, define)) : null;
		}
		case DATATYPE -> RNCDatatypes.documentation(document, occurrence.name());
		default -> null;
		};
		return hover(document, value, occurrence.start(), occurrence.end());
	}

	/**
	 * The source of the define declared at the occurrence; for an override in an
	 * include body, also the define it replaces.
	 */
	private String declarationHover(RNCDocument document, Occurrence occurrence) {
		RNCDefine define = document.getDefines().stream().filter(d -> d.getNameStart() == occurrence.start())
				.findFirst().orElse(null);
		if (define == null) {
			return null;
		}
		String text = RNCIncludedGrammar.text(document, define);
		RNCNode parent = define.getParent();
		while (parent instanceof RNCDiv) {
			parent = parent.getParent();
		}
		RNCDocument included = parent instanceof RNCInclude include
				? RNCIncludeUtils.getIncludedDocument(document, include, documentProvider)
				: null;
		RNCDefine original = included != null ? included.findDefine(define.getName()) : null;
		if (original == null) {
			return RNCDocumentation.fence(text);
		}
		return "**Override:**\n" + RNCDocumentation.fence(text) + "\n\n**Original:**\n"
				+ RNCDocumentation.fence(RNCIncludedGrammar.text(included, original));
	}

	/**
	 * The documentation of the keyword at the offset; for an include whose grammar
	 * is found, the definitions it brings.
	 */
	private Hover keywordHover(RNCDocument document, RNCOccurrences occurrences, int offset) {
		// the last token that starts at or before the offset
		int i = occurrences.tokenIndexAt(offset + 1) - 1;
		Token token = i >= 0 ? occurrences.getTokens().get(i) : null;
		if (token == null || offset >= token.end() || !token.type().isKeyword()) {
			return null;
		}
		String value = null;
		if (token.type() == RNCTokenType.KeywordInclude) {
			value = document.getIncludes().stream().filter(include -> include.getStart() == token.start())
					.findFirst().map(include -> includeHover(document, include)).orElse(null);
		}
		if (value == null) {
			value = RNCDocumentation.keyword(token.text());
		}
		return hover(document, value, token.start(), token.end());
	}

	/**
	 * The definitions of the included grammar, each inherited or overridden by the
	 * include body, or null when the grammar is not found.
	 */
	private String includeHover(RNCDocument document, RNCInclude include) {
		RNCDocument included = RNCIncludeUtils.getIncludedDocument(document, include, documentProvider);
		if (included == null) {
			return null;
		}
		Set<String> overridden = RNCIncludedGrammar.definitions(include).stream().map(RNCAssignment::getName)
				.collect(Collectors.toSet());
		Set<String> names = RNCIncludedGrammar.definitions(included).stream().map(RNCAssignment::getName)
				.collect(Collectors.toCollection(LinkedHashSet::new));
		StringBuilder value = new StringBuilder("**include** `").append(include.getUri())
				.append("`\n\n**Definitions from included file:**\n\n");
		for (String name : names) {
			value.append(overridden.contains(name) ? "- ~~`" + name + "`~~ — *overridden*\n"
					: "- `" + name + "` — inherited\n");
		}
		return value.toString();
	}

	private static Hover hover(RNCDocument document, String value, int start, int end) {
		return value != null ? new Hover(new MarkupContent(MarkupKind.MARKDOWN, value),
				XMLPositionUtility.createRange(start, end, document.getTextDocument())) : null;
	}
}
