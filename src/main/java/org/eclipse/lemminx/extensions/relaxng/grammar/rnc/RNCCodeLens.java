package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexCodeLensParticipant;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexReferenceParticipant;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Kind;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Occurrence;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * The "N references" lenses of an RNC document: first the count of the
 * workspace files that reference the schema (from the workspace index), at the
 * start of the document, then one lens on each define whose name is used.
 */
final class RNCCodeLens {

	private final TextDocument text;
	private final boolean showReferencesSupported;

	private RNCCodeLens(TextDocument text, boolean showReferencesSupported) {
		this.text = text;
		this.showReferencesSupported = showReferencesSupported;
	}

	/**
	 * Returns the lenses; the workspace lens only when an index is given. When
	 * the show-references command is supported, the lenses run it with the
	 * document URI, the lens position and the locations counted.
	 */
	static List<CodeLens> getCodeLens(RNCDocument document, boolean showReferencesSupported,
			WorkspaceIndex workspaceIndex, CancelChecker cancelChecker) {
		return new RNCCodeLens(document.getTextDocument(), showReferencesSupported).collect(workspaceIndex,
				cancelChecker);
	}

	private List<CodeLens> collect(WorkspaceIndex workspaceIndex, CancelChecker cancelChecker) {
		List<CodeLens> lenses = new ArrayList<>();
		if (workspaceIndex != null) {
			List<Location> files = referencingFiles(workspaceIndex, cancelChecker);
			if (!files.isEmpty()) {
				lenses.add(lens(new Range(new Position(0, 0), new Position(0, 0)), files));
			}
		}
		cancelChecker.checkCanceled();
		List<Occurrence> occurrences = RNCOccurrences.of(text.getText()).getOccurrences();
		Map<String, List<Location>> references = new HashMap<>();
		for (Occurrence occurrence : occurrences) {
			if (occurrence.kind() == Kind.REFERENCE) {
				references.computeIfAbsent(occurrence.name(), name -> new ArrayList<>())
						.add(new Location(text.getUri(), range(occurrence)));
			}
		}
		for (Occurrence occurrence : occurrences) {
			List<Location> locations = references.get(occurrence.name());
			if (occurrence.kind() == Kind.DECLARATION && locations != null) {
				lenses.add(lens(range(occurrence), locations));
			}
		}
		return lenses;
	}

	/**
	 * The references to the schema from the indexed files (the href of each
	 * xml-model); none when the document is not a file.
	 */
	private List<Location> referencingFiles(WorkspaceIndex workspaceIndex, CancelChecker cancelChecker) {
		Path file = WorkspaceIndexReferenceParticipant.toPath(text.getUri());
		return file == null ? List.of()
				: WorkspaceIndexReferenceParticipant.collectCrossFileReferences(workspaceIndex, file, null,
						cancelChecker);
	}

	private CodeLens lens(Range range, List<Location> locations) {
		String title = WorkspaceIndexCodeLensParticipant.referencesTitle(locations.size());
		Command command = showReferencesSupported
				? new Command(title, WorkspaceIndexCodeLensParticipant.SHOW_REFERENCES_COMMAND,
						List.of(text.getUri(), range.getStart(), locations))
				: new Command(title, "");
		return new CodeLens(range, command, null);
	}

	private Range range(Occurrence occurrence) {
		return XMLPositionUtility.createRange(occurrence.start(), occurrence.end(), text);
	}
}
