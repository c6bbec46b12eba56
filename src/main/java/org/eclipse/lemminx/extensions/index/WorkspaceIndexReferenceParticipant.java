package org.eclipse.lemminx.extensions.index;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.services.extensions.IReferenceParticipant;
import org.eclipse.lemminx.uriresolver.URIResolverExtensionManager;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * References to grammar files (.xsd, .dtd, .rng, .rnc) from the files of the workspace index. In a
 * grammar file, at its start or on its root tag name, they are the references to that file; on a
 * grammar location of any file, the references to the file it names.
 */
public class WorkspaceIndexReferenceParticipant implements IReferenceParticipant {

	private static final List<String> GRAMMAR_EXTENSIONS = List.of(".xsd", ".dtd", ".rng", ".rnc");

	private final WorkspaceIndex index;
	private final Function<String, String> liveText;

	public WorkspaceIndexReferenceParticipant(WorkspaceIndex index) {
		this(index, null);
	}

	/**
	 * @param liveText the text of an open document by URI, or null when it is not open; the
	 *                 function may be null
	 */
	public WorkspaceIndexReferenceParticipant(WorkspaceIndex index, Function<String, String> liveText) {
		this.index = index;
		this.liveText = liveText;
	}

	/** The text after the last '/'. */
	public static String fileNameOf(String location) {
		return IndexFileScanner.fileNameOf(location);
	}

	/** True for names ending with .xsd, .dtd, .rng or .rnc, in any case. */
	public static boolean isGrammarFile(String uri) {
		String name = uri.toLowerCase(Locale.ROOT);
		return GRAMMAR_EXTENSIONS.stream().anyMatch(name::endsWith);
	}

	/**
	 * The references to the grammar file of the URI, once the workspace scan is completed; none for
	 * another file.
	 */
	public CompletableFuture<List<Location>> findReferenceByUri(String uri, Position position,
			ReferenceContext context, CancelChecker cancelChecker) {
		Path target = toPath(uri);
		if (target == null || !isGrammarFile(uri)) {
			return CompletableFuture.completedFuture(List.of());
		}
		return index.whenScanCompleted()
				.thenApply(completed -> collectCrossFileReferences(index, target, liveText, cancelChecker));
	}

	@Override
	public void findReference(DOMDocument document, Position position, ReferenceContext context,
			List<Location> locations, CancelChecker cancelChecker) {
		int offset;
		try {
			offset = document.getTextDocument().offsetAt(position);
		} catch (BadLocationException e) {
			return;
		}
		String uri = document.getDocumentURI();
		Path target = isGrammarFile(uri) && isOnFileStart(document, offset) ? toPath(uri)
				: referencedFileAt(document, offset);
		if (target != null) {
			locations.addAll(collectCrossFileReferences(index, target, liveText, cancelChecker));
		}
	}

	/** True at offset 0 or on the start-tag name of the document element. */
	private static boolean isOnFileStart(DOMDocument document, int offset) {
		if (offset == 0) {
			return true;
		}
		DOMElement root = document.getDocumentElement();
		return root != null && root.isInStartTagName(offset);
	}

	/** The file named by the grammar location under the offset, or null. */
	private static Path referencedFileAt(DOMDocument document, int offset) {
		for (GrammarReference ref : GrammarReferenceLocator.locate(document.getText())) {
			if (ref.isLocation() && ref.offset() <= offset && offset <= ref.offset() + ref.length()) {
				return resolve(document.getDocumentURI(), ref.value());
			}
		}
		return null;
	}

	/**
	 * The references of the indexed files to the target file. Open files (the live text function
	 * gives their text; it may be null) are scanned again, so the positions are those of the
	 * editor; closed files give the positions of their indexing. This does not wait for the
	 * workspace scan.
	 */
	public static List<Location> collectCrossFileReferences(WorkspaceIndex index, Path target,
			Function<String, String> liveText, CancelChecker cancelChecker) {
		Path file = target.normalize();
		List<Location> locations = new ArrayList<>();
		for (String uri : index.findReferencingFiles(file.getFileName().toString())) {
			cancelChecker.checkCanceled();
			String text = liveText != null ? liveText.apply(uri) : null;
			for (GrammarReference ref : index.getCurrentReferences(uri, text)) {
				if (ref.isLocation() && file.equals(resolve(uri, ref.value()))) {
					locations.add(toLocation(uri, ref));
				}
			}
		}
		return locations;
	}

	/** The location of the reference in the file of the URI. */
	static Location toLocation(String uri, GrammarReference ref) {
		return new Location(uri, new Range(new Position(ref.line(), ref.startChar()),
				new Position(ref.line(), ref.endChar())));
	}

	/** The file a location names, relative to the file of the URI; null when it is not a file. */
	private static Path resolve(String uri, String location) {
		return toPath(URIResolverExtensionManager.expand(uri, location));
	}

	/** The path of a {@code file:} URI, else null. */
	public static Path toPath(String uri) {
		if (uri == null || !uri.startsWith("file:")) {
			return null;
		}
		try {
			return Paths.get(URI.create(uri)).normalize();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
