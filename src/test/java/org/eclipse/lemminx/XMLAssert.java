package org.eclipse.lemminx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.function.Predicate;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.services.XMLLanguageService;
import org.eclipse.lemminx.services.extensions.save.ISaveContext;
import org.eclipse.lemminx.services.extensions.diagnostics.IXMLErrorCode;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lemminx.settings.XMLInlayHintSettings;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticTag;
import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintKind;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SelectionRange;
import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.SnippetTextEdit;
import org.eclipse.lsp4j.StringValue;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.junit.jupiter.api.Assertions;

/**
 * Helpers of the XML language service tests.
 */
public class XMLAssert {

	private static final String FILE_URI = "test.xml";

	/**
	 * A semantic token with absolute line and start character.
	 */
	public record ST(int line, int startChar, int length, int tokenType, int tokenModifiers) {
	}

	public static ST st(int line, int startChar, int length, int tokenType, int tokenModifiers) {
		return new ST(line, startChar, length, tokenType, tokenModifiers);
	}

	public static SemanticTokens testSemanticTokensFor(String xml, ST... expected) {
		return testSemanticTokensFor(xml, FILE_URI, expected);
	}

	public static SemanticTokens testSemanticTokensFor(String xml, String fileURI, ST... expected) {
		XMLLanguageService languageService = new XMLLanguageService();
		DOMDocument document = DOMParser.getInstance().parse(new TextDocument(xml, fileURI),
				languageService.getResolverExtensionManager());
		languageService.setDocumentProvider(uri -> document);
		SemanticTokens tokens = languageService.findSemanticTokens(document, () -> {
		});
		List<ST> actual = new ArrayList<>();
		List<Integer> data = tokens.getData();
		int line = 0, character = 0;
		for (int i = 0; i + 4 < data.size(); i += 5) {
			character = data.get(i) == 0 ? character + data.get(i + 1) : data.get(i + 1);
			line += data.get(i);
			actual.add(st(line, character, data.get(i + 2), data.get(i + 3), data.get(i + 4)));
		}
		Assertions.assertEquals(List.of(expected), actual);
		return tokens;
	}

	public static Range r(int startLine, int startCharacter, int endLine, int endCharacter) {
		return new Range(new Position(startLine, startCharacter), new Position(endLine, endCharacter));
	}

	public static TextEdit te(int startLine, int startCharacter, int endLine, int endCharacter, String newText) {
		return new TextEdit(r(startLine, startCharacter, endLine, endCharacter), newText);
	}

	public static CompletionItem c(String label, TextEdit textEdit, String filterText) {
		CompletionItem item = new CompletionItem(label);
		item.setTextEdit(Either.forLeft(textEdit));
		item.setFilterText(filterText);
		return item;
	}

	public static SharedSettings createSharedSettings(boolean snippetsSupported, boolean triggerSuggestSupported) {
		SharedSettings settings = new SharedSettings();
		settings.getCompletionSettings()
				.setCapabilities(new CompletionCapabilities(new CompletionItemCapabilities(snippetsSupported)));
		settings.getCompletionSettings().setTriggerSuggestSupported(triggerSuggestSupported);
		return settings;
	}

	/**
	 * Asserts that the list holds an item with the expected label and, when the
	 * expected item sets them, its text edit and filter text.
	 */
	public static void assertCompletion(CompletionList list, CompletionItem expected, Integer expectedCount) {
		List<CompletionItem> sameLabel = list.getItems().stream()
				.filter(item -> expected.getLabel().equals(item.getLabel())).collect(Collectors.toList());
		String labels = list.getItems().stream().map(CompletionItem::getLabel).collect(Collectors.joining(", "));
		Assertions.assertFalse(sameLabel.isEmpty(), () -> "No item '" + expected.getLabel() + "' in " + labels);
		boolean matched = sameLabel.stream().anyMatch(item -> {
			if (expected.getTextEdit() != null) {
				TextEdit expectedEdit = expected.getTextEdit().getLeft();
				if (item.getTextEdit() == null || !expectedEdit.equals(item.getTextEdit().getLeft())) {
					return false;
				}
			}
			String filterText = item.getFilterText() != null ? item.getFilterText() : item.getLabel();
			return expected.getFilterText() == null || expected.getFilterText().equals(filterText);
		});
		Assertions.assertTrue(matched, () -> "Item '" + expected.getLabel() + "' differs: " + sameLabel);
	}

	public static void assertHover(String expectedValue, Range expectedRange, Hover actual) {
		if (expectedValue == null) {
			Assertions.assertNull(actual);
			return;
		}
		Assertions.assertNotNull(actual);
		Assertions.assertEquals(expectedValue, actual.getContents().getRight().getValue());
		if (expectedRange != null) {
			Assertions.assertEquals(expectedRange, actual.getRange());
		}
	}

	public static void assertDocumentHighlight(List<DocumentHighlight> actual, DocumentHighlight... expected) {
		Assertions.assertEquals(List.of(expected), actual);
	}

	public static Diagnostic d(int startLine, int startCharacter, int endLine, int endCharacter, IXMLErrorCode code,
			DiagnosticTag... tags) {
		Diagnostic diagnostic = new Diagnostic(r(startLine, startCharacter, endLine, endCharacter), "");
		diagnostic.setCode(code.getCode());
		if (tags.length > 0) {
			diagnostic.setTags(List.of(tags));
		}
		return diagnostic;
	}

	/**
	 * A diagnostic on one line, with the code and no message.
	 */
	public static Diagnostic d(int line, int startCharacter, int endCharacter, IXMLErrorCode code) {
		return d(line, startCharacter, line, endCharacter, code);
	}

	public static void testDiagnosticsFor(String xml, Diagnostic... expected) {
		XMLLanguageService languageService = new XMLLanguageService();
		DOMDocument document = DOMParser.getInstance().parse(xml, FILE_URI,
				languageService.getResolverExtensionManager());
		languageService.setDocumentProvider(uri -> document);
		assertDiagnostics(languageService.doDiagnostics(document, () -> {
		}), expected);
	}

	public static void testCodeActionsFor(String xml, Diagnostic diagnostic, CodeAction... expected) {
		testCodeActionsFor(xml, diagnostic, new SharedSettings(), expected);
	}

	/**
	 * Asks the code actions of the diagnostic's range, with the diagnostic as
	 * context, and compares them in order: title when the expected one has one,
	 * then the edits' ranges and texts, snippet edits apart from plain ones.
	 */
	public static void testCodeActionsFor(String xml, Diagnostic diagnostic, SharedSettings settings,
			CodeAction... expected) {
		XMLLanguageService languageService = new XMLLanguageService();
		DOMDocument document = DOMParser.getInstance().parse(xml, FILE_URI,
				languageService.getResolverExtensionManager());
		languageService.setDocumentProvider(uri -> document);
		List<CodeAction> actual = languageService.doCodeActions(new CodeActionContext(List.of(diagnostic)),
				diagnostic.getRange(), document, settings, () -> {
				});
		Assertions.assertEquals(expected.length, actual.size(), () -> "Code actions: " + actual);
		for (int i = 0; i < expected.length; i++) {
			if (!expected[i].getTitle().isEmpty()) {
				Assertions.assertEquals(expected[i].getTitle(), actual.get(i).getTitle());
			}
			Assertions.assertEquals(edits(expected[i].getEdit()), edits(actual.get(i).getEdit()));
		}
	}

	/**
	 * The edits of the first document of the workspace edit, as "range text" or
	 * "range snippet:text".
	 */
	private static List<String> edits(WorkspaceEdit edit) {
		if (edit.getChanges() != null) {
			return edit.getChanges().values().iterator().next().stream()
					.map(e -> e.getRange() + " " + e.getNewText()).collect(Collectors.toList());
		}
		return edit.getDocumentChanges().get(0).getLeft().getEdits().stream()
				.map(e -> e.isLeft() ? e.getLeft().getRange() + " " + e.getLeft().getNewText()
						: e.getRight().getRange() + " snippet:" + e.getRight().getSnippet().getValue())
				.collect(Collectors.toList());
	}

	/**
	 * A code action fixing the diagnostic with text edits.
	 */
	public static CodeAction ca(Diagnostic diagnostic, TextEdit... edits) {
		CodeAction codeAction = new CodeAction("");
		codeAction.setDiagnostics(List.of(diagnostic));
		codeAction.setEdit(new WorkspaceEdit(Map.of(FILE_URI, List.of(edits))));
		return codeAction;
	}

	/**
	 * A code action fixing the diagnostic with snippet edits.
	 */
	public static CodeAction caSnippet(Diagnostic diagnostic, SnippetTextEdit... edits) {
		List<Either<TextEdit, SnippetTextEdit>> snippetEdits = new ArrayList<>();
		for (SnippetTextEdit edit : edits) {
			snippetEdits.add(Either.forRight(edit));
		}
		CodeAction codeAction = new CodeAction("");
		codeAction.setDiagnostics(List.of(diagnostic));
		codeAction.setEdit(new WorkspaceEdit(
				List.of(Either.forLeft(new TextDocumentEdit(new VersionedTextDocumentIdentifier(FILE_URI, 0), snippetEdits)))));
		return codeAction;
	}

	public static SnippetTextEdit sne(int startLine, int startCharacter, int endLine, int endCharacter,
			String snippet) {
		return new SnippetTextEdit(r(startLine, startCharacter, endLine, endCharacter),
				new StringValue("snippet", snippet));
	}

	/**
	 * Settings of a client that takes snippet edits in document changes.
	 */
	public static SharedSettings createSnippetEditSettings() {
		WorkspaceEditCapabilities capabilities = new WorkspaceEditCapabilities();
		capabilities.setDocumentChanges(true);
		capabilities.setSnippetEditSupport(true);
		SharedSettings settings = new SharedSettings();
		settings.setWorkspaceEditCapabilities(capabilities);
		return settings;
	}

	/**
	 * Compares in order the range and code of each diagnostic, and its message,
	 * severity and tags when the expected one sets them.
	 */
	public static void assertDiagnostics(List<Diagnostic> actual, Diagnostic... expected) {
		Assertions.assertEquals(expected.length, actual.size(), () -> "Diagnostics: " + actual);
		for (int i = 0; i < expected.length; i++) {
			Diagnostic e = expected[i], a = actual.get(i);
			Assertions.assertEquals(e.getRange(), a.getRange(), "range of " + a);
			Assertions.assertEquals(e.getCode().getLeft(), a.getCode().getLeft(), "code of " + a);
			if (e.getMessage() != null && !"".equals(e.getMessage().getLeft())) {
				Assertions.assertEquals(e.getMessage(), a.getMessage());
			}
			if (e.getSeverity() != null) {
				Assertions.assertEquals(e.getSeverity(), a.getSeverity(), "severity of " + a);
			}
			if (e.getTags() != null) {
				Assertions.assertEquals(e.getTags(), a.getTags(), "tags of " + a);
			}
		}
	}

	/**
	 * Compares in order the position and label of each hint, and its kind and
	 * left padding when the expected one sets them.
	 */
	public static void assertInlayHint(List<InlayHint> actual, InlayHint... expected) {
		Assertions.assertEquals(expected.length, actual.size(), () -> "Inlay hints: " + actual);
		for (int i = 0; i < expected.length; i++) {
			InlayHint e = expected[i], a = actual.get(i);
			Assertions.assertEquals(e.getPosition(), a.getPosition());
			Assertions.assertEquals(e.getLabel().getLeft(), a.getLabel().getLeft());
			if (e.getKind() != null) {
				Assertions.assertEquals(e.getKind(), a.getKind());
			}
			if (e.getPaddingLeft() != null) {
				Assertions.assertEquals(e.getPaddingLeft(), a.getPaddingLeft());
			}
		}
	}

	public static void assertCodeLens(List<? extends CodeLens> actual, CodeLens... expected) {
		Assertions.assertEquals(expected.length, actual.size(), () -> "Code lenses: " + actual);
		for (int i = 0; i < expected.length; i++) {
			Assertions.assertEquals(expected[i].getRange(), actual.get(i).getRange());
			Assertions.assertEquals(expected[i].getCommand().getTitle(), actual.get(i).getCommand().getTitle());
		}
	}

	public static void assertLocation(List<? extends Location> actual, Location... expected) {
		Assertions.assertEquals(List.of(expected), actual);
	}

	public static void assertSymbolInformations(List<SymbolInformation> actual, SymbolInformation... expected) {
		Assertions.assertEquals(List.of(expected), actual);
	}

	public static SymbolInformation si(String name, SymbolKind kind, Location location, String containerName) {
		SymbolInformation symbol = new SymbolInformation();
		symbol.setName(name);
		symbol.setKind(kind);
		symbol.setLocation(location);
		symbol.setContainerName(containerName);
		return symbol;
	}

	/**
	 * Returns the selection range of the first range, the next ones being its
	 * parents.
	 */
	public static SelectionRange sr(Range... ranges) {
		SelectionRange selectionRange = null;
		for (int i = ranges.length - 1; i >= 0; i--) {
			selectionRange = new SelectionRange(ranges[i], selectionRange);
		}
		return selectionRange;
	}

	public static void assertSelectionRangeEquals(List<SelectionRange> expected, List<SelectionRange> actual) {
		Assertions.assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			SelectionRange e = expected.get(i), a = actual.get(i);
			while (e != null && a != null) {
				Assertions.assertEquals(e.getRange(), a.getRange());
				e = e.getParent();
				a = a.getParent();
			}
			Assertions.assertTrue(e == null && a == null, "selection range chains differ in length");
		}
	}

	// ----- inlay hints

	/**
	 * Checks the inlay hints of the whole document, with default-value hints only.
	 */
	public static void testInlayHintFor(String xml, InlayHint... expected) {
		testInlayHintFor(xml, null, expected);
	}

	/**
	 * Checks the inlay hints of the whole document, with default-value hints only; a null URI means
	 * the default one.
	 */
	public static void testInlayHintFor(String xml, String fileURI, InlayHint... expected) {
		XMLInlayHintSettings settings = new XMLInlayHintSettings();
		settings.setShowAttributeType(false);
		settings.setShowElementType(false);
		testInlayHintFor(xml, fileURI, settings, expected);
	}

	public static void testInlayHintFor(String xml, String fileURI, XMLInlayHintSettings inlayHintSettings,
			InlayHint... expected) {
		XMLLanguageService languageService = new XMLLanguageService();
		DOMDocument document = DOMParser.getInstance().parse(new TextDocument(xml, fileURI != null ? fileURI : FILE_URI),
				languageService.getResolverExtensionManager());
		languageService.setDocumentProvider(uri -> document);
		SharedSettings settings = new SharedSettings();
		settings.setInlayHintSettings(inlayHintSettings);
		Range all = new Range(new Position(0, 0), new Position(Integer.MAX_VALUE, Integer.MAX_VALUE));
		assertInlayHint(languageService.getInlayHint(document, all, settings, () -> {
		}), expected);
	}

	/**
	 * A default-value hint.
	 */
	public static InlayHint ih(Position position, String label) {
		return new InlayHint(position, Either.forLeft(label));
	}

	/**
	 * A type hint.
	 */
	public static InlayHint ihType(Position position, String label) {
		InlayHint hint = ih(position, label);
		hint.setKind(InlayHintKind.Type);
		return hint;
	}

	// ----- type definition

	/**
	 * Checks the type definitions at the first "|" of the text, which is removed; a null URI means
	 * test://test/test.xml.
	 */
	public static void testTypeDefinitionFor(XMLLanguageService languageService, String xml, String fileURI,
			LocationLink... expected) throws BadLocationException {
		int offset = xml.indexOf('|');
		String text = xml.substring(0, offset) + xml.substring(offset + 1);
		TextDocument textDocument = new TextDocument(text, fileURI != null ? fileURI : "test://test/test.xml");
		DOMDocument document = DOMParser.getInstance().parse(textDocument,
				languageService.getResolverExtensionManager());
		languageService.setDocumentProvider(uri -> document);
		List<? extends LocationLink> actual = languageService.findTypeDefinition(document,
				textDocument.positionAt(offset), () -> {
				});
		Assertions.assertEquals(expected.length, actual.size(), "type definition count: " + actual);
		for (int i = 0; i < expected.length; i++) {
			Assertions.assertEquals(expected[i].getTargetUri().replace("file:///", "file:/"),
					actual.get(i).getTargetUri().replace("file:///", "file:/"), "target URI of link " + i);
			Assertions.assertEquals(expected[i].getOriginSelectionRange(), actual.get(i).getOriginSelectionRange(),
					"origin of link " + i);
			Assertions.assertEquals(expected[i].getTargetRange(), actual.get(i).getTargetRange(),
					"target range of link " + i);
			Assertions.assertEquals(expected[i].getTargetSelectionRange(), actual.get(i).getTargetSelectionRange(),
					"target selection of link " + i);
		}
	}

	/**
	 * A link whose target range and target selection are the same.
	 */
	public static LocationLink ll(String uri, Range origin, Range target) {
		return new LocationLink(uri, target, target, origin);
	}

	/**
	 * A settings save holding the given settings.
	 */
	public static class SettingsSaveContext implements ISaveContext {

		private final Object settings;

		public SettingsSaveContext(Object settings) {
			this.settings = settings;
		}

		@Override
		public DOMDocument getDocument(String uri) {
			return null;
		}

		@Override
		public void refreshDiagnostics(Predicate<DOMDocument> predicate) {
		}

		@Override
		public SaveContextType getType() {
			return SaveContextType.SETTINGS;
		}

		@Override
		public String getUri() {
			return null;
		}

		@Override
		public Object getSettings() {
			return settings;
		}
	}
}
