package org.eclipse.lemminx.extensions.index;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.services.extensions.codelens.ICodeLensParticipant;
import org.eclipse.lemminx.services.extensions.codelens.ICodeLensRequest;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * The "N references" lens of a grammar file (.xsd, .dtd, .rng, .rnc) referenced by indexed files,
 * on the document element's tag name (at the file start without one). Its command shows the
 * references: arguments document URI, lens position and locations.
 */
public class WorkspaceIndexCodeLensParticipant implements ICodeLensParticipant {

	/**
	 * The client command that shows the locations of a references lens.
	 */
	public static final String SHOW_REFERENCES_COMMAND = "xml.show.references";

	private final WorkspaceIndex index;
	private final Function<String, String> liveText;

	public WorkspaceIndexCodeLensParticipant(WorkspaceIndex index) {
		this(index, null);
	}

	/**
	 * @param liveText the text of an open document by URI, or null when it is not open; the
	 *                 function may be null
	 */
	public WorkspaceIndexCodeLensParticipant(WorkspaceIndex index, Function<String, String> liveText) {
		this.index = index;
		this.liveText = liveText;
	}

	@Override
	public void doCodeLens(ICodeLensRequest request, List<CodeLens> lenses, CancelChecker cancelChecker) {
		DOMDocument document = request.getDocument();
		String uri = document.getDocumentURI();
		Path file = WorkspaceIndexReferenceParticipant.toPath(uri);
		if (file == null || !WorkspaceIndexReferenceParticipant.isGrammarFile(uri)) {
			return;
		}
		List<Location> locations = WorkspaceIndexReferenceParticipant.collectCrossFileReferences(index, file,
				liveText, cancelChecker);
		if (locations.isEmpty()) {
			return;
		}
		DOMElement root = document.getDocumentElement();
		Range range = root != null ? XMLPositionUtility.createSelectionRange(root)
				: new Range(new Position(0, 0), new Position(0, 0));
		lenses.add(new CodeLens(range, new Command(referencesTitle(locations.size()), SHOW_REFERENCES_COMMAND,
				List.of(uri, range.getStart(), locations)), null));
	}

	/**
	 * Returns "1 reference" or "N references".
	 */
	public static String referencesTitle(int count) {
		return count == 1 ? "1 reference" : count + " references";
	}
}
