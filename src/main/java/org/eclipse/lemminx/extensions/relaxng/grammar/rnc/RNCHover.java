package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Occurrence;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCScanner;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.MarkupKind;
import org.eclipse.lsp4j.Range;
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
	Hover doHover(RNCDocument document, int offset, CancelChecker cancelChecker) throws BadLocationException {
		cancelChecker.checkCanceled();
		Occurrence occurrence = RNCOccurrences.of(document.getTextDocument().getText()).findAt(offset);
		if (occurrence == null || offset >= occurrence.end()) {
			return keywordHover(document, offset);
		}
		String value = switch (occurrence.kind()) {
		case START -> RNCDocumentation.keyword("start");
		case DECLARATION -> declarationHover(document, occurrence);
		case REFERENCE -> {
			RNCDefine define = document.findDefine(occurrence.name());
			yield define != null ? fence(RNCIncludedGrammar.text(document, define)) : null;
		}
		case DATATYPE -> datatypeHover(document, occurrence.name());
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
			return fence(text);
		}
		return "**Override:**\n" + fence(text) + "\n\n**Original:**\n"
				+ fence(RNCIncludedGrammar.text(included, original));
	}

	/**
	 * The documentation of a <code>prefix:name</code> datatype whose prefix is
	 * declared.
	 */
	private static String datatypeHover(RNCDocument document, String datatype) {
		int colon = datatype.indexOf(':');
		String prefix = datatype.substring(0, colon);
		return document.getDatatypesDecls().stream().filter(decl -> prefix.equals(decl.getPrefix())).findFirst()
				.map(decl -> RNCDatatypes.documentation(decl.getUri(), datatype.substring(colon + 1))).orElse(null);
	}

	/**
	 * The documentation of the keyword at the offset; for an include whose grammar
	 * is found, the definitions it brings.
	 */
	private Hover keywordHover(RNCDocument document, int offset) throws BadLocationException {
		RNCScanner scanner = RNCScanner.createScanner(document.getTextDocument().getText());
		RNCTokenType type = scanner.scan();
		while (type != RNCTokenType.EOS && scanner.getTokenEnd() <= offset) {
			type = scanner.scan();
		}
		if (!type.isKeyword() || scanner.getTokenOffset() > offset) {
			return null;
		}
		int start = scanner.getTokenOffset();
		String value = null;
		if (type == RNCTokenType.KeywordInclude) {
			value = document.getIncludes().stream().filter(include -> include.getStart() == start).findFirst()
					.map(include -> includeHover(document, include)).orElse(null);
		}
		if (value == null) {
			value = RNCDocumentation.keyword(scanner.getTokenText());
		}
		return hover(document, value, start, scanner.getTokenEnd());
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

	private static String fence(String text) {
		return "```rnc\n" + text + "\n```";
	}

	private static Hover hover(RNCDocument document, String value, int start, int end) throws BadLocationException {
		if (value == null) {
			return null;
		}
		TextDocument text = document.getTextDocument();
		return new Hover(new MarkupContent(MarkupKind.MARKDOWN, value),
				new Range(text.positionAt(start), text.positionAt(end)));
	}
}
