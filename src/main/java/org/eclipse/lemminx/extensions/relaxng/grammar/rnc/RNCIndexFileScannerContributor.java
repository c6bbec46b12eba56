/*
 * Reads at most maxChars characters of an .rnc file and runs RNCOccurrences over the text. Each
 * non-empty URI occurrence becomes an HREF grammar reference with its line, columns, offset and
 * length. The URI and its file name are also added to the file's names. The return value tells the
 * index whether the scan stopped at the limit with text still unread.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.index.GrammarReference;
import org.eclipse.lemminx.extensions.index.IIndexFileScannerContributor;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexReferenceParticipant;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Kind;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Occurrence;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.Range;

/**
 * Indexes RNC files: the URI of each <code>include</code> and
 * <code>external</code> becomes a grammar reference, and the URI and its file
 * name become names of the file, so that the index finds the grammars that
 * include a file by its name.
 */
public class RNCIndexFileScannerContributor implements IIndexFileScannerContributor {

	@Override
	public boolean canScan(Path file) {
		// The suffix test lowercases with Locale.ROOT, so "Schema.RNC" matches whatever the
		// default locale is.
		return file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".rnc");
	}

	@Override
	public boolean scan(Reader reader, int maxChars, List<GrammarReference> refs, Set<String> names,
			List<Object> contributions) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[8192];
		int read;
		// Each read asks for no more than the remaining budget, so the text never exceeds
		// maxChars; with maxChars 10000, the first read takes up to 8192 characters and the second
		// up to 1808.
		while (text.length() < maxChars
				&& (read = reader.read(buffer, 0, Math.min(buffer.length, maxChars - text.length()))) != -1) {
			text.append(buffer, 0, read);
		}
		// The scan is partial only when the limit was reached and one more character can still be
		// read, so a file of exactly maxChars characters counts as complete.
		boolean partial = text.length() >= maxChars && reader.read() != -1;
		// The document gets an empty URI; it only serves to turn offsets into line and character
		// positions.
		TextDocument document = new TextDocument(text.toString(), "");
		for (Occurrence uri : RNCOccurrences.of(document.getText()).getOccurrences()) {
			if (uri.kind() == Kind.URI && !uri.name().isEmpty()) {
				Range range = XMLPositionUtility.createRange(uri.start(), uri.end(), document);
				refs.add(new GrammarReference(uri.name(), GrammarReference.Kind.HREF, range.getStart().getLine(),
						range.getStart().getCharacter(), range.getEnd().getCharacter(), uri.start(),
						uri.end() - uri.start()));
				names.add(uri.name());
				names.add(WorkspaceIndexReferenceParticipant.fileNameOf(uri.name()));
			}
		}
		return partial;
	}
}
