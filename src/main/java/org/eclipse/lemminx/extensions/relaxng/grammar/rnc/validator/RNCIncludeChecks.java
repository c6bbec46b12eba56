package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexReferenceParticipant;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDiv;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCInclude;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Kind;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Occurrence;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCStart;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCUriNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * The checks of an RNC grammar's includes and externals, read from disk:
 * missing files and include bodies that override nothing. Also tells whether
 * an indexed grammar includes a file and overrides its start.
 */
class RNCIncludeChecks {

	private final RNCDocument document;
	private final Map<RNCInclude, RNCDocument> grammars = new LinkedHashMap<>();
	private boolean allLoaded = true;

	RNCIncludeChecks(RNCDocument document) {
		this.document = document;
		for (RNCInclude include : document.getIncludes()) {
			RNCDocument grammar = RNCIncludeUtils.getIncludedDocument(document, include, RNCIncludeUtils::parseFile);
			if (grammar != null) {
				grammars.put(include, grammar);
			} else {
				allLoaded = false;
			}
		}
	}

	/**
	 * Returns true when every include was read.
	 */
	boolean allIncludesLoaded() {
		return allLoaded;
	}

	/**
	 * Reports the includes and externals that resolve to a file URI of no file,
	 * on the text between the quotes.
	 */
	void checkFiles(RNCOccurrences occurrences, RNCDiagnosticList diagnostics) {
		List<RNCUriNode> nodes = new ArrayList<>(document.getIncludes());
		nodes.addAll(document.getExternals());
		for (RNCUriNode node : nodes) {
			Path file = WorkspaceIndexReferenceParticipant.toPath(resolve(document, node));
			if (file != null && !Files.exists(file)) {
				for (Occurrence uri : occurrences.getOccurrences()) {
					if (uri.kind() == Kind.URI && node.getStart() <= uri.start() && uri.start() < node.getEnd()) {
						diagnostics.error(uri.start(), uri.end(), RNCErrorCode.FileNotFound,
								"file not found: \"" + node.getUri() + "\"");
						break;
					}
				}
			}
		}
	}

	/**
	 * Reports the defines of include bodies that the included grammar does not
	 * define.
	 */
	void checkOverrides(RNCDiagnosticList diagnostics) {
		grammars.forEach((include, grammar) -> {
			Set<String> names = RNCIncludeUtils.collectDefineNames(grammar, RNCIncludeUtils::parseFile);
			for (RNCDefine define : grammarContent(include, RNCDefine.class, new ArrayList<>())) {
				if (!names.contains(define.getName())) {
					diagnostics.error(define.getNameStart(), define.getNameEnd(), RNCErrorCode.IncludeNotOverriding,
							"definition of \"" + define.getName() + "\" in \"include\" does not override anything");
				}
			}
		});
	}

	/**
	 * Returns true when a file of the index, other than the given one, includes it
	 * with a body that defines start.
	 */
	static boolean isIncludedWithStart(String uri, WorkspaceIndex index, CancelChecker cancelChecker) {
		Path file = WorkspaceIndexReferenceParticipant.toPath(uri);
		if (file == null) {
			return false;
		}
		for (String candidate : index.findReferencingFiles(WorkspaceIndexReferenceParticipant.fileNameOf(uri))) {
			cancelChecker.checkCanceled();
			RNCDocument grammar = file.equals(WorkspaceIndexReferenceParticipant.toPath(candidate)) ? null : RNCIncludeUtils.parseFile(candidate);
			if (grammar == null) {
				continue;
			}
			for (RNCInclude include : grammar.getIncludes()) {
				if (include.hasBody() && file.equals(WorkspaceIndexReferenceParticipant.toPath(resolve(grammar, include)))
						&& !grammarContent(include, RNCStart.class, new ArrayList<>()).isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	private static String resolve(RNCDocument grammar, RNCUriNode node) {
		return RNCIncludeUtils.resolveIncludeUri(grammar.getTextDocument().getUri(), node.getUri());
	}

	/**
	 * Adds to the result the nodes of the type in the grammar content of the
	 * container, divs included.
	 */
	private static <T extends RNCNode> List<T> grammarContent(RNCNode container, Class<T> type, List<T> result) {
		for (RNCNode child : container.getChildren()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			} else if (child instanceof RNCDiv) {
				grammarContent(child, type, result);
			}
		}
		return result;
	}
}
