package org.eclipse.lemminx.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.extensions.contentmodel.settings.XMLValidationRootSettings;
import org.eclipse.lemminx.services.extensions.IReferenceParticipant;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lemminx.services.extensions.codelens.ICodeLensParticipant;
import org.eclipse.lemminx.services.extensions.codelens.ICodeLensRequest;
import org.eclipse.lemminx.services.extensions.inlayhint.IInlayHintParticipant;
import org.eclipse.lemminx.services.extensions.rename.IRenameParticipant;
import org.eclipse.lemminx.services.extensions.semantictokens.ISemanticTokensParticipant;
import org.eclipse.lemminx.services.extensions.semantictokens.SemanticTokensData;
import org.eclipse.lemminx.services.extensions.typedefinition.ITypeDefinitionParticipant;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lemminx.settings.XMLInlayHintSettings;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.diagnostics.IDiagnosticsParticipant;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * The XML language features, answered by the participants of the extensions,
 * which are loaded on first use.
 */
public class XMLLanguageService extends XMLExtensionsRegistry {

	/**
	 * A code-lens request of this service. The client declares no lens kinds
	 * beyond LSP, so none is supported.
	 */
	private record CodeLensRequest(DOMDocument document) implements ICodeLensRequest {

		@Override
		public DOMDocument getDocument() {
			return document;
		}

		@Override
		public boolean isSupportedByClient(String kind) {
			return false;
		}
	}

	public SemanticTokens findSemanticTokens(DOMDocument document, CancelChecker cancelChecker) {
		cancelChecker.checkCanceled();
		initializeIfNeeded();
		SemanticTokensData tokens = new SemanticTokensData(document);
		for (ISemanticTokensParticipant participant : getSemanticTokensParticipants()) {
			cancelChecker.checkCanceled();
			participant.collectSemanticTokens(document, tokens, cancelChecker);
		}
		return tokens.build();
	}

	public List<Location> findReferences(DOMDocument document, Position position, ReferenceContext context,
			CancelChecker cancelChecker) {
		initializeIfNeeded();
		List<Location> locations = new ArrayList<>();
		for (IReferenceParticipant participant : getReferenceParticipants()) {
			cancelChecker.checkCanceled();
			participant.findReference(document, position, context, locations, cancelChecker);
		}
		return locations;
	}

	public List<CodeLens> getCodeLens(DOMDocument document, CancelChecker cancelChecker) {
		initializeIfNeeded();
		ICodeLensRequest request = new CodeLensRequest(document);
		List<CodeLens> lenses = new ArrayList<>();
		for (ICodeLensParticipant participant : getCodeLensParticipants()) {
			cancelChecker.checkCanceled();
			participant.doCodeLens(request, lenses, cancelChecker);
		}
		return lenses;
	}

	/**
	 * Returns the inlay hints of the participants that lie in the range, in participant order;
	 * none when the settings turn inlay hints off.
	 */
	public List<InlayHint> getInlayHint(DOMDocument document, Range range, SharedSettings sharedSettings,
			CancelChecker cancelChecker) {
		cancelChecker.checkCanceled();
		XMLInlayHintSettings settings = sharedSettings.getInlayHintSettings();
		List<InlayHint> hints = new ArrayList<>();
		if (!settings.isEnabled()) {
			return hints;
		}
		initializeIfNeeded();
		for (IInlayHintParticipant participant : getInlayHintParticipants()) {
			cancelChecker.checkCanceled();
			participant.collectInlayHints(document, settings, hints, cancelChecker);
		}
		hints.removeIf(hint -> !XMLPositionUtility.isInRange(hint.getPosition(), range));
		return hints;
	}

	/**
	 * Returns the type definitions of the participants for the node at the position, in
	 * participant order; none for a position outside the document.
	 */
	public List<LocationLink> findTypeDefinition(DOMDocument document, Position position,
			CancelChecker cancelChecker) {
		List<LocationLink> locations = new ArrayList<>();
		int offset = startPositionRequest(document, position, cancelChecker);
		if (offset < 0) {
			return locations;
		}
		DOMNode node = document.findNodeAt(offset);
		for (ITypeDefinitionParticipant participant : getTypeDefinitionParticipants()) {
			cancelChecker.checkCanceled();
			participant.findTypeDefinition(node, offset, locations, cancelChecker);
		}
		return locations;
	}

	/**
	 * Returns the range and text of the name that can be renamed at the position, from the first
	 * participant that knows one; null when none does.
	 */
	public Either<Range, PrepareRenameResult> prepareRename(DOMDocument document, Position position,
			CancelChecker cancelChecker) {
		int offset = startPositionRequest(document, position, cancelChecker);
		if (offset < 0) {
			return null;
		}
		for (IRenameParticipant participant : getRenameParticipants()) {
			cancelChecker.checkCanceled();
			PrepareRenameResult result = participant.prepareRename(document, offset, cancelChecker);
			if (result != null) {
				return Either.forRight(result);
			}
		}
		return null;
	}

	/**
	 * Returns the edits of the participants that rename the name at the position, by document URI;
	 * null when no participant renames anything there.
	 */
	public WorkspaceEdit doRename(DOMDocument document, Position position, String newName,
			CancelChecker cancelChecker) {
		int offset = startPositionRequest(document, position, cancelChecker);
		if (offset < 0) {
			return null;
		}
		Map<String, List<TextEdit>> changes = new LinkedHashMap<>();
		for (IRenameParticipant participant : getRenameParticipants()) {
			cancelChecker.checkCanceled();
			participant.doRename(document, offset, newName, changes, cancelChecker);
		}
		return changes.isEmpty() ? null : new WorkspaceEdit(changes);
	}

	/**
	 * Checks for cancellation and loads the extensions; returns the offset of the position in the
	 * document, -1 when it is outside.
	 */
	private int startPositionRequest(DOMDocument document, Position position, CancelChecker cancelChecker) {
		cancelChecker.checkCanceled();
		try {
			int offset = document.getTextDocument().offsetAt(position);
			initializeIfNeeded();
			return offset;
		} catch (BadLocationException e) {
			return -1;
		}
	}

	/**
	 * Returns the diagnostics of the document found by the diagnostics
	 * participants, in participant order, with the validation settings of the
	 * last settings save (see {@link XMLValidationRootSettings}).
	 */
	public List<Diagnostic> doDiagnostics(DOMDocument document, CancelChecker cancelChecker) {
		return doDiagnostics(document, getComponent(XMLValidationRootSettings.class), cancelChecker);
	}

	/**
	 * Returns the diagnostics of the document found by the diagnostics
	 * participants, in participant order, with the given validation settings
	 * (the defaults when null).
	 */
	public List<Diagnostic> doDiagnostics(DOMDocument document, XMLValidationRootSettings validationSettings,
			CancelChecker cancelChecker) {
		cancelChecker.checkCanceled();
		initializeIfNeeded();
		XMLValidationRootSettings settings = validationSettings != null ? validationSettings
				: new XMLValidationRootSettings();
		List<Diagnostic> diagnostics = new ArrayList<>();
		for (IDiagnosticsParticipant participant : getDiagnosticsParticipants()) {
			cancelChecker.checkCanceled();
			participant.doDiagnostics(document, settings, diagnostics, cancelChecker);
		}
		return diagnostics;
	}

	/**
	 * Returns the code actions fixing the diagnostics of the context: each
	 * diagnostic goes to the participants registered for its code. The range is
	 * that of the request.
	 */
	public List<CodeAction> doCodeActions(CodeActionContext context, Range range, DOMDocument document,
			SharedSettings sharedSettings, CancelChecker cancelChecker) {
		cancelChecker.checkCanceled();
		initializeIfNeeded();
		List<CodeAction> codeActions = new ArrayList<>();
		for (Diagnostic diagnostic : context.getDiagnostics()) {
			if (diagnostic.getCode() == null || !diagnostic.getCode().isLeft()) {
				continue;
			}
			for (ICodeActionParticipant participant : getCodeActionParticipants(diagnostic.getCode().getLeft())) {
				cancelChecker.checkCanceled();
				participant.doCodeAction(diagnostic, document, sharedSettings, codeActions, cancelChecker);
			}
		}
		return codeActions;
	}
}
