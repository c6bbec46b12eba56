/*
 * Dispatches each language request on an RNC document to a feature helper. Only completion, hover,
 * definition, inlay hints and code actions receive the document provider, which resolves the
 * grammars that includes and externals point to. The completion helper is built once and reused.
 * Hover, inlay hints and code actions build a new helper on each call. The remaining features are
 * static calls that work from the document and their own arguments.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.List;
import java.util.function.Function;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.settings.RNCFormattingSettings;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.DocumentLink;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.FoldingRange;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.SelectionRange;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * The language service of RELAX NG Compact (.rnc) files. It keeps no document:
 * included grammars are asked of the document provider, by URI.
 */
public class RNCLanguageService {

	/**
	 * The same provider goes to every helper given one; a null result is handled by the helpers as
	 * a grammar that cannot be found.
	 */
	private final Function<String, RNCDocument> documentProvider;

	/**
	 * A single instance serves both doComplete and resolveCompletionItem for the whole life of the
	 * service.
	 */
	private final RNCCompletion completion;

	/**
	 * Creates the service; the provider returns the parsed document of a URI, or
	 * null.
	 */
	public RNCLanguageService(Function<String, RNCDocument> documentProvider) {
		this.documentProvider = documentProvider;
		this.completion = new RNCCompletion(documentProvider);
	}

	public CompletionList doComplete(RNCDocument document, Position position, SharedSettings settings,
			CancelChecker cancelChecker) throws BadLocationException {
		// The check throws if the request was canceled, before any completion work starts.
		cancelChecker.checkCanceled();
		return completion.doComplete(document, position, settings);
	}

	/**
	 * Fills in the documentation of an item of {@link #doComplete} and returns
	 * it.
	 */
	public CompletionItem resolveCompletionItem(CompletionItem item, RNCDocument document, SharedSettings settings,
			CancelChecker cancelChecker) throws BadLocationException {
		cancelChecker.checkCanceled();
		return completion.resolveCompletionItem(item, document);
	}

	/**
	 * Returns the markdown hover of the keyword, name or datatype at the
	 * position, or null.
	 */
	public Hover doHover(RNCDocument document, Position position, SharedSettings settings,
			CancelChecker cancelChecker) throws BadLocationException {
		// The position becomes an offset here; RNCHover then checks cancellation itself before
		// tokenizing the text.
		return new RNCHover(documentProvider).doHover(document, document.getTextDocument().offsetAt(position),
				cancelChecker);
	}

	public List<DocumentHighlight> findDocumentHighlights(RNCDocument document, Position position,
			CancelChecker cancelChecker) throws BadLocationException {
		// Highlights come from this document alone; no provider is passed.
		return RNCNavigation.findDocumentHighlights(document, position);
	}

	public List<LocationLink> findDefinition(RNCDocument document, Position position,
			CancelChecker cancelChecker) throws BadLocationException {
		// Unlike highlights, definition lookup is handed the provider, so it can open the
		// documents of included grammars.
		return RNCNavigation.findDefinition(document, position, documentProvider);
	}

	/**
	 * Returns, in the range, the start of the included grammar after each
	 * include whose body does not redefine it.
	 */
	public List<InlayHint> getInlayHints(RNCDocument document, Range range) throws BadLocationException {
		// A helper holds only the provider, so building one per request costs little.
		return new RNCInlayHints(documentProvider).getInlayHints(document, range);
	}

	public List<CodeAction> doCodeActions(RNCDocument document, Range range, CodeActionContext context,
			boolean snippetSupported, boolean documentChangesSupported, CancelChecker cancelChecker)
			throws BadLocationException {
		// The snippet and document-change flags are passed on, and the quick fixes choose between
		// snippet and plain-text edits from them.
		return new RNCCodeActions(documentProvider).doCodeActions(document, range, context, snippetSupported,
				documentChangesSupported, cancelChecker);
	}

	/**
	 * Returns the reference counts of the defines, after the count of the files
	 * of the workspace index (which may be null) that reference the document.
	 */
	public List<CodeLens> getCodeLens(RNCDocument document, boolean referencesCommandSupported,
			WorkspaceIndex workspaceIndex, CancelChecker cancelChecker) {
		// The index may be null, and it is passed on as it is.
		return RNCCodeLens.getCodeLens(document, referencesCommandSupported, workspaceIndex, cancelChecker);
	}

	public List<FoldingRange> getFoldingRanges(RNCDocument document, CancelChecker cancelChecker) {
		return RNCFolding.getFoldingRanges(document, cancelChecker);
	}

	public List<DocumentLink> findDocumentLinks(RNCDocument document, CancelChecker cancelChecker) {
		return RNCNavigation.findDocumentLinks(document);
	}

	public List<? extends Location> findReferences(RNCDocument document, Position position,
			ReferenceContext context, WorkspaceIndex workspaceIndex, Function<String, String> openDocumentText,
			CancelChecker cancelChecker) {
		// References combine this document with the workspace index and the text function, and
		// honor cancellation.
		return RNCNavigation.findReferences(document, position, context, workspaceIndex, openDocumentText,
				cancelChecker);
	}

	public WorkspaceEdit doRename(RNCDocument document, Position position, String newName,
			CancelChecker cancelChecker) throws BadLocationException {
		// Rename edits are computed from this document only.
		return RNCRename.doRename(document, position, newName);
	}

	public Either<Range, PrepareRenameResult> prepareRename(RNCDocument document, Position position)
			throws BadLocationException {
		// The answer is either a range or a prepare result, chosen by RNCRename.
		return RNCRename.prepareRename(document, position);
	}

	public List<? extends TextEdit> format(TextDocument document, SharedSettings settings,
			RNCFormattingSettings formattingSettings) throws BadLocationException {
		// Formatting takes the raw TextDocument and the RNC formatting settings, not a parsed
		// RNCDocument.
		return RNCFormatter.format(document, formattingSettings);
	}

	public List<DocumentSymbol> findDocumentSymbols(RNCDocument document, CancelChecker cancelChecker) {
		// Returns hierarchical document symbols, while findSymbolInformations returns the flat
		// form.
		return RNCSymbols.findDocumentSymbols(document);
	}

	public List<SymbolInformation> findSymbolInformations(RNCDocument document, CancelChecker cancelChecker) {
		return RNCSymbols.findSymbolInformations(document);
	}

	public List<SelectionRange> getSelectionRanges(RNCDocument document, List<Position> positions,
			CancelChecker cancelChecker) throws BadLocationException {
		// Returns one selection range chain per position, and can be canceled.
		return RNCSelectionRanges.getSelectionRanges(document, positions, cancelChecker);
	}
}
