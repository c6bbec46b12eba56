package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexReferenceParticipant;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Kind;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Occurrence;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.DocumentHighlightKind;
import org.eclipse.lsp4j.DocumentLink;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Go to definition, document highlights, references and document links of an
 * RNC document, over the names of {@link RNCOccurrences}.
 */
class RNCNavigation {

	private RNCNavigation() {
	}

	/**
	 * Links the define name or reference under the cursor to its define: a local
	 * one first, else one of an included grammar. An override in an include body
	 * links to the define it overrides in the included grammar.
	 */
	static List<LocationLink> findDefinition(RNCDocument document, Position position,
			Function<String, RNCDocument> documentProvider) throws BadLocationException {
		TextDocument text = document.getTextDocument();
		RNCOccurrences occurrences = RNCOccurrences.of(text.getText());
		Occurrence word = occurrences.findAt(text.offsetAt(position));
		if (!isDefineName(word)) {
			return List.of();
		}
		LocationLink link;
		if (word.kind() == Kind.DECLARATION) {
			link = word.inInclude() ? findOverridden(document, word, documentProvider) : null;
			if (link == null) {
				link = link(text, word);
			}
		} else {
			List<Occurrence> local = occurrences.find(Kind.DECLARATION, word.name());
			link = !local.isEmpty() ? link(text, local.get(0))
					: findDeclaration(RNCIncludeUtils.getIncludedDocuments(document, documentProvider), word.name());
		}
		if (link == null) {
			return List.of();
		}
		link.setOriginSelectionRange(range(word, text));
		return List.of(link);
	}

	/**
	 * Highlights the declarations (Write) then the references (Read) of the define
	 * under the cursor, or only the element or attribute name under it (Read).
	 */
	static List<DocumentHighlight> findDocumentHighlights(RNCDocument document, Position position)
			throws BadLocationException {
		TextDocument text = document.getTextDocument();
		RNCOccurrences occurrences = RNCOccurrences.of(text.getText());
		int offset = text.offsetAt(position);
		List<DocumentHighlight> highlights = new ArrayList<>();
		Occurrence word = occurrences.findAt(offset);
		if (word != null && word.kind() == Kind.NAME) {
			highlights.add(new DocumentHighlight(range(word, text), DocumentHighlightKind.Read));
			return highlights;
		}
		Occurrence define = findLocalDefine(occurrences, offset);
		if (define != null) {
			for (Occurrence declaration : occurrences.find(Kind.DECLARATION, define.name())) {
				highlights.add(new DocumentHighlight(range(declaration, text), DocumentHighlightKind.Write));
			}
			for (Occurrence reference : occurrences.find(Kind.REFERENCE, define.name())) {
				highlights.add(new DocumentHighlight(range(reference, text), DocumentHighlightKind.Read));
			}
		}
		return highlights;
	}

	/**
	 * Returns the references to the define name or reference under the cursor,
	 * after its declarations when the context includes them. At 0:0 of a file
	 * with an index, they are followed by the <code>xml-model</code> hrefs of the
	 * indexed XML files that name this grammar.
	 */
	static List<Location> findReferences(RNCDocument document, Position position, ReferenceContext context,
			WorkspaceIndex workspaceIndex, Function<String, String> openDocumentText, CancelChecker cancelChecker) {
		TextDocument text = document.getTextDocument();
		RNCOccurrences occurrences = RNCOccurrences.of(text.getText());
		List<Location> locations = new ArrayList<>();
		int offset;
		try {
			offset = text.offsetAt(position);
		} catch (BadLocationException e) {
			offset = -1;
		}
		Occurrence word = occurrences.findAt(offset);
		if (isDefineName(word)) {
			for (Kind kind : context.isIncludeDeclaration() ? List.of(Kind.DECLARATION, Kind.REFERENCE)
					: List.of(Kind.REFERENCE)) {
				for (Occurrence occurrence : occurrences.find(kind, word.name())) {
					locations.add(new Location(text.getUri(), range(occurrence, text)));
				}
			}
		}
		Path file = WorkspaceIndexReferenceParticipant.toPath(text.getUri());
		if (workspaceIndex != null && offset == 0 && file != null) {
			locations.addAll(WorkspaceIndexReferenceParticipant.collectCrossFileReferences(workspaceIndex, file,
					openDocumentText, cancelChecker));
		}
		return locations;
	}

	/**
	 * Returns a link per non-empty URI literal of an include or external, on the
	 * text between its quotes, to the URI resolved against the document's URI.
	 */
	static List<DocumentLink> findDocumentLinks(RNCDocument document) {
		TextDocument text = document.getTextDocument();
		List<DocumentLink> links = new ArrayList<>();
		for (Occurrence occurrence : RNCOccurrences.of(text.getText()).getOccurrences()) {
			if (occurrence.kind() == Kind.URI && !occurrence.name().isEmpty()) {
				links.add(new DocumentLink(range(occurrence, text),
						RNCIncludeUtils.resolveIncludeUri(text.getUri(), occurrence.name())));
			}
		}
		return links;
	}

	/**
	 * Returns the define name under the offset, or the reference under it when
	 * its name is declared in the document; else null.
	 */
	static Occurrence findLocalDefine(RNCOccurrences occurrences, int offset) {
		Occurrence word = occurrences.findAt(offset);
		if (word != null && word.kind() == Kind.DECLARATION) {
			return word;
		}
		return word != null && word.kind() == Kind.REFERENCE
				&& !occurrences.find(Kind.DECLARATION, word.name()).isEmpty() ? word : null;
	}

	private static boolean isDefineName(Occurrence word) {
		return word != null && (word.kind() == Kind.DECLARATION || word.kind() == Kind.REFERENCE);
	}

	static Range range(Occurrence occurrence, TextDocument text) {
		return XMLPositionUtility.createRange(occurrence.start(), occurrence.end(), text);
	}

	/**
	 * Returns a link to the define that an override in an include body replaces,
	 * in the included grammar or the grammars it includes, or null.
	 */
	private static LocationLink findOverridden(RNCDocument document, Occurrence override,
			Function<String, RNCDocument> documentProvider) {
		RNCInclude include = document.findIncludeAt(override.start());
		RNCDocument included = include != null
				? RNCIncludeUtils.getIncludedDocument(document, include, documentProvider)
				: null;
		if (included == null) {
			return null;
		}
		List<RNCDocument> grammars = new ArrayList<>();
		grammars.add(included);
		grammars.addAll(RNCIncludeUtils.getIncludedDocuments(included, documentProvider));
		return findDeclaration(grammars, override.name());
	}

	/**
	 * Returns a link to the first define of the name in the first of the grammars
	 * that has one, or null.
	 */
	private static LocationLink findDeclaration(List<RNCDocument> grammars, String name) {
		for (RNCDocument grammar : grammars) {
			TextDocument text = grammar.getTextDocument();
			List<Occurrence> declarations = RNCOccurrences.of(text.getText()).find(Kind.DECLARATION, name);
			if (!declarations.isEmpty()) {
				return link(text, declarations.get(0));
			}
		}
		return null;
	}

	private static LocationLink link(TextDocument text, Occurrence declaration) {
		Range range = range(declaration, text);
		return new LocationLink(text.getUri(), range, range);
	}
}
