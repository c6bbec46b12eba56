/*
 * Test helpers that drive the RNC language service with source text and compare what it returns
 * with expected LSP values. Many assertion methods take source text in which a '|' marks the
 * cursor. They cut that marker out, parse the rest into an RNCDocument with an attached
 * TextDocument, turn the marker's offset into a Position and call one service feature with a
 * cancel checker that never cancels. Every service call goes through one static language service,
 * and the default document URI is the relative name test.rnc. Short factory methods build the
 * expected values, and the round-trip check reuses the code action comparison before applying each
 * returned action's edits and reparsing the result.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lemminx.XMLAssert;
import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCParser;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.settings.RNCFormattingSettings;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator.RNCValidator;
import org.eclipse.lemminx.services.extensions.diagnostics.IXMLErrorCode;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lemminx.utils.TextEditUtils;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticTag;
import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.DocumentHighlightKind;
import org.eclipse.lsp4j.DocumentLink;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.FoldingRange;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintKind;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.SelectionRange;
import org.eclipse.lsp4j.SnippetTextEdit;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.junit.jupiter.api.Assertions;

/**
 * RNC assertion utilities.
 */
@SuppressWarnings({ "java:S1192", "java:S1612" })
public class RNCAssert {
	public static final String LS = System.lineSeparator();

	// Default URI for parsed documents, expected edits, locations and symbols. It is a bare
	// relative name rather than a file URI, so a test that compares against actual URIs must give
	// it to the service as well.
	private static final String FILE_URI = "test.rnc";
	// Relative path, resolved against the process working directory when the test runs.
	private static final String TEST_RESOURCES_DIR = "src/test/resources/relaxng/";

	public static final int NEW_RNC_FILE_SNIPPETS = 4;

	// Built once and shared by every helper below. Included files are loaded by passing their URI
	// to RNCIncludeUtils.parseFile.
	private static final RNCLanguageService LANGUAGE_SERVICE = new RNCLanguageService(
			uri -> RNCIncludeUtils.parseFile(uri));

	// Cancel checker whose body is empty, so a service that polls it for cancellation is never
	// interrupted.
	private static final CancelChecker NULL_CHECKER = () -> {
		// Never cancel
	};

	// ---- Parsing helpers ----

	public static RNCDocument parse(String value, String fileUri) {
		// The TextDocument is attached to the parsed document so later calls can map marker
		// offsets to line and character positions through getTextDocument().positionAt.
		TextDocument document = new TextDocument(value, fileUri);
		RNCDocument rncDocument = RNCParser.getInstance().parse(value, fileUri);
		rncDocument.setTextDocument(document);
		return rncDocument;
	}

	public static RNCDocument parse(String value) {
		return parse(value, FILE_URI);
	}

	// Immutable holder for one file's URI, text and path. Its constructor is private, so only the
	// two fi methods create instances.
	public static class FileInfo {
		public final String uri;
		public final String content;
		public final Path path;

		private FileInfo(String uri, String content, Path path) {
			this.uri = uri;
			this.content = content;
			this.path = path;
		}
	}

	public static String testFileUri(String filename) {
		return new File(TEST_RESOURCES_DIR + filename).toURI().toString();
	}

	public static String testFileContent(String filename) throws IOException {
		return Files.readString(Path.of(TEST_RESOURCES_DIR + filename));
	}

	/**
	 * Reads a test resource once, returning its URI, content, and filesystem path.
	 */
	public static FileInfo fi(String filename) throws IOException {
		Path p = Path.of(TEST_RESOURCES_DIR + filename);
		// The URI, the content and the path all come from the same Path, so the returned content
		// is exactly what is stored at that URI.
		return new FileInfo(p.toUri().toString(), Files.readString(p), p);
	}

	/**
	 * Writes contents to a given path and returns its URI, content, and path.
	 */
	public static FileInfo fi(Path path, String content) throws IOException {
		// Files.writeString with no options creates the file or truncates an existing one, so
		// repeated calls with the same path replace the earlier content.
		Files.writeString(path, content);
		return new FileInfo(path.toUri().toString(), content, path);
	}

	// ---- Completion assertions ----

	public static CompletionList testCompletionFor(String value, CompletionItem... expectedItems)
			throws BadLocationException {
		return testCompletionFor(value, false, null, expectedItems);
	}

	public static CompletionList testCompletionFor(String value, boolean snippetsSupported,
			CompletionItem... expectedItems) throws BadLocationException {
		return testCompletionFor(value, snippetsSupported, null, expectedItems);
	}

	public static CompletionList testCompletionFor(String value, Integer expectedCount,
			CompletionItem... expectedItems) throws BadLocationException {
		return testCompletionFor(value, false, expectedCount, expectedItems);
	}

	public static CompletionList testCompletionFor(String value, boolean snippetsSupported, Integer expectedCount,
			CompletionItem... expectedItems) throws BadLocationException {
		return testCompletionFor(value, FILE_URI, snippetsSupported, expectedCount, expectedItems);
	}

	public static CompletionList testCompletionFor(String value, String fileUri, boolean snippetsSupported,
			Integer expectedCount, CompletionItem... expectedItems) throws BadLocationException {
		return testCompletionFor(value, fileUri, snippetsSupported, false, expectedCount, expectedItems);
	}

	public static CompletionList testCompletionFor(String value, boolean snippetsSupported,
			boolean triggerSuggestSupported, Integer expectedCount, CompletionItem... expectedItems)
			throws BadLocationException {
		return testCompletionFor(value, FILE_URI, snippetsSupported, triggerSuggestSupported, expectedCount,
				expectedItems);
	}

	public static CompletionList testCompletionFor(String value, String fileUri, boolean snippetsSupported,
			boolean triggerSuggestSupported, Integer expectedCount, CompletionItem... expectedItems)
			throws BadLocationException {
		// Client capabilities are taken from the two flags through XMLAssert.createSharedSettings.
		SharedSettings settings = XMLAssert.createSharedSettings(snippetsSupported, triggerSuggestSupported);
		return testCompletionFor(value, fileUri, settings, expectedCount, expectedItems);
	}

	public static CompletionList testCompletionFor(String value, String fileUri, SharedSettings sharedSettings,
			Integer expectedCount, CompletionItem... expectedItems) throws BadLocationException {
		// lastIndexOf is used, unlike the other cursor helpers, so earlier '|' characters such as
		// RNC choice operators stay in the text. The value must contain a '|'. For "a = b | c|"
		// the offset is 9, the text becomes "a = b | c" and the cursor sits at its end.
		int offset = value.lastIndexOf('|');
		value = value.substring(0, offset) + value.substring(offset + 1);
		RNCDocument rncDocument = parse(value, fileUri);
		Position position = rncDocument.getTextDocument().positionAt(offset);

		CompletionList list = LANGUAGE_SERVICE.doComplete(rncDocument, position, sharedSettings, NULL_CHECKER);

		Assertions.assertNotNull(list);
		if (expectedCount != null) {
			// The item count is checked before the individual items, so a wrong count fails here
			// even if every expected item is present.
			Assertions.assertEquals(expectedCount.intValue(), list.getItems().size());
		}
		// The varargs array is only null when a caller passes null explicitly. With no items it is
		// empty and the loop does nothing.
		if (expectedItems != null) {
			for (CompletionItem expected : expectedItems) {
				XMLAssert.assertCompletion(list, expected, expectedCount);
			}
		}
		return list;
	}

	/**
	 * Resolve a completion item by label and assert its documentation contains
	 * expectedDoc.
	 */
	public static void assertResolveCompl(String value, String itemLabel, String expectedDoc)
			throws BadLocationException {
		assertResolveCompl(value, FILE_URI, itemLabel, expectedDoc);
	}

	/**
	 * Resolve a completion item by label from a specific file URI and assert its
	 * documentation contains expectedDoc.
	 */
	public static void assertResolveCompl(String value, String fileUri, String itemLabel, String expectedDoc)
			throws BadLocationException {
		// The first '|' is taken as the cursor, so the value must not contain a choice operator
		// before the marker.
		int offset = value.indexOf('|');
		value = value.substring(0, offset) + value.substring(offset + 1);
		RNCDocument rncDocument = parse(value, fileUri);
		Position position = rncDocument.getTextDocument().positionAt(offset);

		// Snippet support is on and trigger-suggest support is off for both the completion request
		// and the resolve request.
		SharedSettings settings = XMLAssert.createSharedSettings(true, false);
		CompletionList list = LANGUAGE_SERVICE.doComplete(rncDocument, position, settings, NULL_CHECKER);

		Assertions.assertNotNull(list);
		// If several items share the label, the first one in service order is the one resolved.
		CompletionItem item = list.getItems().stream()
				.filter(i -> itemLabel.equals(i.getLabel()))
				.findFirst()
				.orElse(null);
		Assertions.assertNotNull(item, "Expected completion item '" + itemLabel + "' not found in: "
				+ list.getItems().stream().map(CompletionItem::getLabel).collect(Collectors.joining(", ")));

		// The return value is ignored. The documentation is read from this same item object
		// afterwards, so the check relies on resolve filling the item in place.
		LANGUAGE_SERVICE.resolveCompletionItem(item, rncDocument, settings, NULL_CHECKER);

		Assertions.assertNotNull(item.getDocumentation(), "Expected documentation for '" + itemLabel + "'");
		Either<String, MarkupContent> doc = item.getDocumentation();
		// Plain-string documentation fails this check. Only the MarkupContent variant is accepted,
		// and then only its value is searched.
		Assertions.assertTrue(doc.isRight(), "Expected MarkupContent documentation for '" + itemLabel + "'");
		String actualDoc = doc.getRight().getValue();
		// This is a substring check: expectedDoc only needs to appear somewhere in the resolved
		// documentation.
		Assertions.assertTrue(actualDoc.contains(expectedDoc),
				() -> "Expected documentation to contain '" + expectedDoc + "' but was: " + actualDoc);
	}

	// ---- Hover assertions ----

	public static void assertHover(String value) throws BadLocationException {
		// Passes null for both the expected label and the expected range to XMLAssert.assertHover.
		assertHover(value, null, null);
	}

	public static void assertHover(String value, String expectedHoverLabel, Range expectedHoverRange)
			throws BadLocationException {
		assertHover(value, FILE_URI, expectedHoverLabel, expectedHoverRange);
	}

	public static void assertHover(String value, String fileUri, String expectedHoverLabel, Range expectedHoverRange)
			throws BadLocationException {
		int offset = value.indexOf('|');
		value = value.substring(0, offset) + value.substring(offset + 1);
		RNCDocument rncDocument = parse(value, fileUri);
		Position position = rncDocument.getTextDocument().positionAt(offset);

		SharedSettings sharedSettings = new SharedSettings();
		// The client is declared to accept markdown only, with dynamic registration off, so hover
		// content is requested in markdown form.
		HoverCapabilities capabilities = new HoverCapabilities(Arrays.asList("markdown"), Boolean.FALSE);
		sharedSettings.getHoverSettings().setCapabilities(capabilities);

		Hover hover = LANGUAGE_SERVICE.doHover(rncDocument, position, sharedSettings, NULL_CHECKER);
		XMLAssert.assertHover(expectedHoverLabel, expectedHoverRange, hover);
	}

	// ---- DocumentHighlight assertions ----

	public static void testHighlightsFor(String value, DocumentHighlight... expected) throws BadLocationException {
		int offset = value.indexOf('|');
		value = value.substring(0, offset) + value.substring(offset + 1);
		// The document is always parsed under the default URI.
		RNCDocument rncDocument = parse(value);
		Position position = rncDocument.getTextDocument().positionAt(offset);

		List<DocumentHighlight> actual = LANGUAGE_SERVICE.findDocumentHighlights(rncDocument, position, NULL_CHECKER);
		XMLAssert.assertDocumentHighlight(actual, expected);
	}

	public static DocumentHighlight hl(Range range, DocumentHighlightKind kind) {
		return new DocumentHighlight(range, kind);
	}

	// ---- Definition assertions ----

	public static void testDefinitionFor(String value, LocationLink... expected) throws BadLocationException {
		testDefinitionFor(value, FILE_URI, expected);
	}

	public static void testDefinitionFor(String value, String fileUri, LocationLink... expected)
			throws BadLocationException {
		int offset = value.indexOf('|');
		value = value.substring(0, offset) + value.substring(offset + 1);
		RNCDocument rncDocument = parse(value, fileUri);
		Position position = rncDocument.getTextDocument().positionAt(offset);

		// Links are compared in the order the service returns them.
		List<? extends LocationLink> actual = LANGUAGE_SERVICE.findDefinition(rncDocument, position, NULL_CHECKER);

		// The sizes are compared first, so actual.get(i) in the loop cannot go past the end of the
		// list.
		Assertions.assertEquals(expected.length, actual.size());
		for (int i = 0; i < expected.length; i++) {
			LocationLink expectedLink = expected[i];
			LocationLink actualLink = actual.get(i);
			// Normalize file:/// and file:/ URIs for comparison
			if (expectedLink.getTargetUri() != null) {
				Assertions.assertEquals(expectedLink.getTargetUri().replace("file:///", "file:/"),
						actualLink.getTargetUri().replace("file:///", "file:/"));
			}
			// Each null field on the expected link is skipped, so a test can check only the range
			// or only the URI.
			if (expectedLink.getTargetRange() != null) {
				Assertions.assertEquals(expectedLink.getTargetRange(), actualLink.getTargetRange());
			}
			if (expectedLink.getOriginSelectionRange() != null) {
				Assertions.assertEquals(expectedLink.getOriginSelectionRange(), actualLink.getOriginSelectionRange());
			}
		}
	}

	// ---- Diagnostic assertions ----

	public static void testDiagnosticsFor(String value, String fileUri, Diagnostic... expected) {
		testDiagnosticsFor(value, fileUri, null, expected);
	}

	public static void testDiagnosticsFor(String value, String fileUri, WorkspaceIndex workspaceIndex,
			Diagnostic... expected) {
		// Validation runs on the raw TextDocument through RNCValidator, not through the shared
		// language service or parse().
		TextDocument document = new TextDocument(value, fileUri);
		List<Diagnostic> actual = RNCValidator.validate(document, workspaceIndex, true, NULL_CHECKER);
		XMLAssert.assertDiagnostics(actual, expected);
	}

	public static void testDiagnosticsFor(FileInfo fileInfo, Diagnostic... expected) {
		testDiagnosticsFor(fileInfo.content, fileInfo.uri, expected);
	}

	public static void testDiagnosticsFor(String value, Diagnostic... expected) {
		testDiagnosticsFor(value, FILE_URI, expected);
	}

	public static void testNoParserErrors(String value) {
		// Parses without attaching a TextDocument, since only the parser's error list is
		// inspected.
		RNCDocument rncDocument = RNCParser.getInstance().parse(value, FILE_URI);
		Assertions.assertTrue(rncDocument.getErrors().isEmpty(),
				() -> "Expected no parser errors but got: "
						+ rncDocument.getErrors().stream()
								.map(e -> e.getErrorCode().getCode() + ": " + e.getMessage())
								.collect(Collectors.joining(", ")));
	}

	public static Diagnostic d(int startLine, int startCharacter, int endLine, int endCharacter, String code) {
		// The message is empty, so comparing it against a real diagnostic depends on how
		// XMLAssert.assertDiagnostics treats messages.
		Diagnostic d = new Diagnostic(XMLAssert.r(startLine, startCharacter, endLine, endCharacter), "");
		d.setCode(code);
		return d;
	}

	public static Diagnostic d(int startLine, int startCharacter, int endLine, int endCharacter, String code,
			String message) {
		Diagnostic d = new Diagnostic(XMLAssert.r(startLine, startCharacter, endLine, endCharacter), message);
		d.setCode(code);
		return d;
	}

	public static Diagnostic d(int startLine, int startCharacter, int endLine, int endCharacter, IXMLErrorCode code,
			DiagnosticTag... tags) {
		return XMLAssert.d(startLine, startCharacter, endLine, endCharacter, code, tags);
	}

	// ---- InlayHint assertions ----

	public static void testInlayHintFor(String value, InlayHint... expected) throws BadLocationException {
		testInlayHintFor(value, FILE_URI, expected);
	}

	public static void testInlayHintFor(String value, String fileUri, InlayHint... expected)
			throws BadLocationException {
		RNCDocument rncDocument = parse(value, fileUri);
		// MAX_VALUE for the end line and character makes the range reach past the end of any
		// document, so hints from the whole file are requested.
		Range range = new Range(new Position(0, 0), new Position(Integer.MAX_VALUE, Integer.MAX_VALUE));

		List<InlayHint> actual = LANGUAGE_SERVICE.getInlayHints(rncDocument, range);
		XMLAssert.assertInlayHint(actual, expected);
	}

	public static InlayHint ih(Position position, String label) {
		InlayHint hint = new InlayHint(position, Either.forLeft(label));
		// The expected hint is always of kind Type with left padding, so a test that expects
		// another kind or padding cannot use this factory.
		hint.setKind(InlayHintKind.Type);
		hint.setPaddingLeft(true);
		return hint;
	}

	// ---- CodeAction assertions ----

	public static List<CodeAction> testCodeActionsFor(String value, Diagnostic diagnostic, CodeAction... expected)
			throws BadLocationException {
		return testCodeActionsFor(value, FILE_URI, false, diagnostic, expected);
	}

	public static List<CodeAction> testCodeActionsFor(String value, String fileUri, Diagnostic diagnostic,
			CodeAction... expected) throws BadLocationException {
		return testCodeActionsFor(value, fileUri, false, diagnostic, expected);
	}

	public static List<CodeAction> testCodeActionsFor(String value, boolean snippetSupported, Diagnostic diagnostic,
			CodeAction... expected) throws BadLocationException {
		return testCodeActionsFor(value, FILE_URI, snippetSupported, diagnostic, expected);
	}

	public static List<CodeAction> testCodeActionsFor(String value, String fileUri, boolean snippetSupported,
			Diagnostic diagnostic, CodeAction... expected) throws BadLocationException {
		return testCodeActionsFor(value, fileUri, snippetSupported, true, diagnostic, expected);
	}

	private static List<CodeAction> testCodeActionsFor(String value, String fileUri, boolean snippetSupported,
			boolean withCursor, Diagnostic diagnostic, CodeAction... expected) throws BadLocationException {
		// With a cursor, any '|' is taken as the cursor, including an RNC choice operator, and only
		// the first one is removed. Without one, the value is parsed unchanged.
		int offset = withCursor ? value.indexOf('|') : -1;
		// When there is no marker, the value is parsed unchanged and the range is chosen from the
		// diagnostic below.
		if (offset != -1) {
			value = value.substring(0, offset) + value.substring(offset + 1);
		}
		RNCDocument rncDocument = parse(value, fileUri);
		TextDocument document = rncDocument.getTextDocument();

		// Determine the range to pass to doCodeActions.
		// If the value contains a cursor marker '|', use the cursor position.
		// Otherwise, use the diagnostic's range if a diagnostic is provided,
		// or fall back to the start of the document.
		Range range;
		if (offset != -1) {
			Position position = document.positionAt(offset);
			range = new Range(position, position);
		} else if (diagnostic != null) {
			range = diagnostic.getRange();
		} else {
			range = new Range(new Position(0, 0), new Position(0, 0));
		}

		CodeActionContext context = new CodeActionContext();
		// The single diagnostic, if any, is placed in the context. Without one, the context gets
		// an empty list rather than null.
		context.setDiagnostics(diagnostic != null ? Arrays.asList(diagnostic) : Collections.emptyList());

		List<CodeAction> actual = LANGUAGE_SERVICE.doCodeActions(rncDocument, range, context, snippetSupported, false,
				NULL_CHECKER);

		// Actions are matched to expected ones by index, so their order must match too.
		Assertions.assertEquals(expected.length, actual.size());
		for (int i = 0; i < expected.length; i++) {
			CodeAction exp = expected[i];
			CodeAction act = actual.get(i);
			// An empty or null expected title skips the title check. ca(Diagnostic, ...) sets ""
			// to use this.
			if (exp.getTitle() != null && !exp.getTitle().isEmpty()) {
				Assertions.assertEquals(exp.getTitle(), act.getTitle());
			}
			assertCodeActionEdits(exp, act);
		}
		return actual;
	}

	private static void assertCodeActionEdits(CodeAction expected, CodeAction actual) {
		// An expected action without an edit skips the edit check entirely.
		if (expected.getEdit() == null) {
			return;
		}
		Assertions.assertNotNull(actual.getEdit());

		List<TextEdit> expectedEdits = getTextEdits(expected.getEdit());
		List<TextEdit> actualEdits = getTextEdits(actual.getEdit());

		// Edits are compared pairwise in list order, by range and new text only.
		Assertions.assertEquals(expectedEdits.size(), actualEdits.size());
		for (int j = 0; j < expectedEdits.size(); j++) {
			Assertions.assertEquals(expectedEdits.get(j).getRange(), actualEdits.get(j).getRange());
			Assertions.assertEquals(expectedEdits.get(j).getNewText(), actualEdits.get(j).getNewText());
		}
	}

	private static List<TextEdit> getTextEdits(WorkspaceEdit edit) {
		if (edit.getChanges() != null && !edit.getChanges().isEmpty()) {
			// Only the edit list of the first entry the map's iterator returns is used, and its
			// URI key is never compared. The ca factories build single-entry maps keyed by
			// FILE_URI.
			return edit.getChanges().values().iterator().next();
		}
		if (edit.getDocumentChanges() != null && !edit.getDocumentChanges().isEmpty()) {
			@SuppressWarnings("java:S6204")
			TextDocumentEdit docEdit = edit.getDocumentChanges().get(0).getLeft();
			List<TextEdit> result = new ArrayList<>();
			for (Either<TextEdit, SnippetTextEdit> e : docEdit.getEdits()) {
				if (e.isLeft()) {
					result.add(e.getLeft());
				} else {
					SnippetTextEdit se = e.getRight();
					// Snippet edits become plain TextEdits that keep the raw snippet text,
					// placeholders included. applyCodeAction strips those placeholders later.
					result.add(new TextEdit(se.getRange(), se.getSnippet().getValue()));
				}
			}
			return result;
		}
		// A WorkspaceEdit with neither changes nor document changes counts as zero edits.
		return Collections.emptyList();
	}

	/**
	 * Creates a {@link CodeAction} for diagnostic-bearing CodeActions. The title is
	 * set to the empty string; {@link #testCodeActionsFor} only checks the title
	 * when it is non-empty.
	 */
	public static CodeAction ca(Diagnostic d, TextEdit... te) {
		CodeAction codeAction = new CodeAction();
		codeAction.setTitle("");
		codeAction.setDiagnostics(Arrays.asList(d));
		WorkspaceEdit workspaceEdit = new WorkspaceEdit();
		// The expected edits are always keyed by FILE_URI, which getTextEdits ignores when
		// comparing.
		workspaceEdit.setChanges(Collections.singletonMap(FILE_URI, Arrays.asList(te)));
		codeAction.setEdit(workspaceEdit);
		return codeAction;
	}

	/**
	 * Creates a {@link CodeAction} with the given title. A non-empty title is
	 * checked by {@link #testCodeActionsFor}.
	 */
	public static CodeAction ca(String title, TextEdit... te) {
		CodeAction codeAction = new CodeAction();
		codeAction.setTitle(title);
		WorkspaceEdit workspaceEdit = new WorkspaceEdit();
		workspaceEdit.setChanges(Collections.singletonMap(FILE_URI, Arrays.asList(te)));
		codeAction.setEdit(workspaceEdit);
		return codeAction;
	}

	// ---- CodeLens assertions ----

	public static void testCodeLensFor(String value, CodeLens... expected) {
		testCodeLensFor(value, FILE_URI, null, expected);
	}

	public static void testCodeLensFor(String value, WorkspaceIndex workspaceIndex, CodeLens... expected) {
		testCodeLensFor(value, FILE_URI, workspaceIndex, expected);
	}

	public static void testCodeLensFor(String value, String fileUri, WorkspaceIndex workspaceIndex,
			CodeLens... expected) {
		RNCDocument rncDocument = parse(value, fileUri);
		// The boolean argument passed to getCodeLens is always false here.
		List<CodeLens> actual = LANGUAGE_SERVICE.getCodeLens(rncDocument, false, workspaceIndex, NULL_CHECKER);
		XMLAssert.assertCodeLens(actual, expected);
	}

	public static CodeLens cl(Range range, String title) {
		// The command gets an empty command id and the lens gets no data, so the title carries the
		// expected value.
		return new CodeLens(range, new Command(title, ""), null);
	}

	// ---- FoldingRange assertions ----

	public static void testFoldingFor(String value, FoldingRange... expected) {
		RNCDocument rncDocument = parse(value);
		List<FoldingRange> actual = LANGUAGE_SERVICE.getFoldingRanges(rncDocument, NULL_CHECKER);

		// The failure message lists every actual range as [start-end:kind] to show what the
		// service produced.
		Assertions.assertEquals(expected.length, actual.size(),
				() -> "Expected " + expected.length + " folding ranges but got " + actual.size() + ": "
						+ actual.stream()
								.map(f -> "[" + f.getStartLine() + "-" + f.getEndLine() + ":" + f.getKind() + "]")
								.collect(Collectors.joining(",")));
		// Both lists are sorted by start line so the provider's output order does not matter. The
		// comparator subtracts line numbers, which are non-negative, so it cannot overflow. Ranges
		// with equal start lines keep their original relative order because sorting an ordered
		// stream is stable.
		List<FoldingRange> sortedActual = actual.stream()
				.sorted((a, b) -> a.getStartLine() - b.getStartLine())
				.collect(Collectors.toList());
		List<FoldingRange> sortedExpected = Arrays.stream(expected)
				.sorted((a, b) -> a.getStartLine() - b.getStartLine())
				.collect(Collectors.toList());
		for (int i = 0; i < sortedExpected.size(); i++) {
			Assertions.assertEquals(sortedExpected.get(i).getStartLine(), sortedActual.get(i).getStartLine());
			Assertions.assertEquals(sortedExpected.get(i).getEndLine(), sortedActual.get(i).getEndLine());
			// A null expected kind skips the kind check, so fr(start, end) matches a range of any
			// kind.
			if (sortedExpected.get(i).getKind() != null) {
				Assertions.assertEquals(sortedExpected.get(i).getKind(), sortedActual.get(i).getKind());
			}
		}
	}

	public static FoldingRange fr(int startLine, int endLine) {
		return new FoldingRange(startLine, endLine);
	}

	public static FoldingRange fr(int startLine, int endLine, String kind) {
		FoldingRange range = new FoldingRange(startLine, endLine);
		range.setKind(kind);
		return range;
	}

	// ---- DocumentLink assertions ----

	public static void testDocumentLinksFor(String value, DocumentLink... expected) {
		testDocumentLinksFor(value, FILE_URI, expected);
	}

	public static void testDocumentLinksFor(String value, String fileUri, DocumentLink... expected) {
		TextDocument document = new TextDocument(value, fileUri);
		// Same steps as parse(value, fileUri), done inline.
		RNCDocument rncDocument = RNCParser.getInstance().parse(value, fileUri);
		rncDocument.setTextDocument(document);

		List<DocumentLink> actual = LANGUAGE_SERVICE.findDocumentLinks(rncDocument, NULL_CHECKER);
		Assertions.assertEquals(expected.length, actual.size(),
				() -> "Expected " + expected.length + " document links but got " + actual.size());
		for (int i = 0; i < expected.length; i++) {
			Assertions.assertEquals(expected[i].getRange(), actual.get(i).getRange(), "Document link " + i + " range");
			// dl(range) leaves the target null, which checks only the range.
			if (expected[i].getTarget() != null) {
				Assertions.assertEquals(expected[i].getTarget(), actual.get(i).getTarget(),
						"Document link " + i + " target");
			}
		}
	}

	public static DocumentLink dl(Range range, String target) {
		return new DocumentLink(range, target);
	}

	public static DocumentLink dl(Range range) {
		return new DocumentLink(range, null);
	}

	// ---- Reference assertions ----

	public static void testReferencesFor(String value, Location... expected) throws BadLocationException {
		int offset = value.indexOf('|');
		// The first parse exists only to turn the marker offset into a Position. The overload
		// below parses the stripped text again under the same URI.
		String stripped = value.substring(0, offset) + value.substring(offset + 1);
		RNCDocument rncDocument = parse(stripped, FILE_URI);
		Position position = rncDocument.getTextDocument().positionAt(offset);
		testReferencesFor(stripped, FILE_URI, position, null, expected);
	}

	public static void testReferencesFor(FileInfo fileInfo, Position position, WorkspaceIndex workspaceIndex,
			Location... expected) {
		testReferencesFor(fileInfo.content, fileInfo.uri, position, workspaceIndex, expected);
	}

	public static void testReferencesFor(String value, String fileUri, Position position, WorkspaceIndex workspaceIndex,
			Location... expected) {
		RNCDocument rncDocument = parse(value, fileUri);
		// ReferenceContext(false) asks for references without including the declaration itself.
		ReferenceContext context = new ReferenceContext(false);

		List<? extends Location> actual = LANGUAGE_SERVICE.findReferences(rncDocument, position, context,
				workspaceIndex, null, NULL_CHECKER);
		XMLAssert.assertLocation(actual, expected);
	}

	public static Location l(Range range) {
		// Expected locations always carry FILE_URI, so they only match results from documents
		// parsed under the default URI.
		return new Location(FILE_URI, range);
	}

	// ---- Rename assertions ----

	public static void testRenameFor(String value, String newName, TextEdit... expected) throws BadLocationException {
		int offset = value.indexOf('|');
		value = value.substring(0, offset) + value.substring(offset + 1);
		RNCDocument rncDocument = parse(value);
		Position position = rncDocument.getTextDocument().positionAt(offset);

		WorkspaceEdit workspaceEdit = LANGUAGE_SERVICE.doRename(rncDocument, position, newName, NULL_CHECKER);
		Assertions.assertNotNull(workspaceEdit);
		// Only the edits for FILE_URI are checked. A rename result keyed only by another URI fails
		// the null check below, and edits for other URIs are ignored.
		List<TextEdit> actual = workspaceEdit.getChanges().get(FILE_URI);
		Assertions.assertNotNull(actual);
		Assertions.assertEquals(expected.length, actual.size(),
				() -> "Expected " + expected.length + " edits but got " + actual.size());
		for (int i = 0; i < expected.length; i++) {
			Assertions.assertEquals(expected[i].getRange(), actual.get(i).getRange());
			Assertions.assertEquals(expected[i].getNewText(), actual.get(i).getNewText());
		}
	}

	public static void testRenameNullFor(String value, String newName) throws BadLocationException {
		int offset = value.indexOf('|');
		value = value.substring(0, offset) + value.substring(offset + 1);
		RNCDocument rncDocument = parse(value);
		Position position = rncDocument.getTextDocument().positionAt(offset);

		WorkspaceEdit workspaceEdit = LANGUAGE_SERVICE.doRename(rncDocument, position, newName, NULL_CHECKER);
		// Passes only when the service returns no WorkspaceEdit at all. An empty edit would fail.
		Assertions.assertNull(workspaceEdit, "Expected no rename result");
	}

	public static void testPrepareRenameFor(String value, PrepareRenameResult expected) throws BadLocationException {
		int offset = value.indexOf('|');
		value = value.substring(0, offset) + value.substring(offset + 1);
		RNCDocument rncDocument = parse(value);
		Position position = rncDocument.getTextDocument().positionAt(offset);

		Either<Range, PrepareRenameResult> result = LANGUAGE_SERVICE.prepareRename(rncDocument, position);
		// A null expected value asserts that the service declines to prepare a rename.
		if (expected == null) {
			Assertions.assertNull(result, "Expected no prepare rename result");
		} else {
			Assertions.assertNotNull(result, "Expected a prepare rename result");
			// The result must be the PrepareRenameResult variant. A bare Range on the left side
			// would give null here and fail.
			PrepareRenameResult actual = result.getRight();
			Assertions.assertNotNull(actual);
			Assertions.assertEquals(expected.getRange(), actual.getRange());
			Assertions.assertEquals(expected.getPlaceholder(), actual.getPlaceholder());
		}
	}

	public static PrepareRenameResult pr(Range range, String placeholder) {
		return new PrepareRenameResult(range, placeholder);
	}

	// ---- Formatting assertions ----

	public static void assertFormat(String unformatted, String expected) throws BadLocationException {
		// Uses default shared settings and no RNC-specific formatting settings.
		assertFormat(unformatted, expected, new SharedSettings(), null);
	}

	public static void assertFormat(String unformatted, String expected, SharedSettings sharedSettings)
			throws BadLocationException {
		assertFormat(unformatted, expected, sharedSettings, null);
	}

	public static void assertFormat(String unformatted, String expected, RNCFormattingSettings rncFormattingSettings)
			throws BadLocationException {
		assertFormat(unformatted, expected, new SharedSettings(), rncFormattingSettings);
	}

	public static void assertFormat(String unformatted, String expected, SharedSettings sharedSettings,
			RNCFormattingSettings rncFormattingSettings) throws BadLocationException {
		// Formatting works from a plain TextDocument with no parse step, and the returned edits
		// are applied to that same document to produce the text to compare.
		TextDocument document = new TextDocument(unformatted, FILE_URI);
		List<? extends TextEdit> edits = LANGUAGE_SERVICE.format(document, sharedSettings, rncFormattingSettings);
		String formatted = TextEditUtils.applyEdits(document, edits);
		Assertions.assertEquals(expected, formatted);
	}

	// ---- DocumentSymbol assertions ----

	public static void testDocumentSymbolsFor(String value, DocumentSymbol... expected) {
		RNCDocument rncDocument = parse(value);
		List<DocumentSymbol> actual = LANGUAGE_SERVICE.findDocumentSymbols(rncDocument, NULL_CHECKER);

		Assertions.assertEquals(expected.length, actual.size(),
				() -> "Expected " + expected.length + " symbols but got " + actual.size() + ": "
						+ actual.stream().map(DocumentSymbol::getName).collect(Collectors.joining(", ")));
		for (int i = 0; i < expected.length; i++) {
			// The prefix names the path into the tree in failure messages, for example "Symbol 0 >
			// child 1 name".
			assertDocumentSymbol(expected[i], actual.get(i), "Symbol " + i);
		}
	}

	private static void assertDocumentSymbol(DocumentSymbol expected, DocumentSymbol actual, String prefix) {
		Assertions.assertEquals(expected.getName(), actual.getName(), prefix + " name");
		Assertions.assertEquals(expected.getKind(), actual.getKind(), prefix + " kind");
		Assertions.assertEquals(expected.getRange(), actual.getRange(), prefix + " range");
		Assertions.assertEquals(expected.getSelectionRange(), actual.getSelectionRange(), prefix + " selectionRange");
		List<DocumentSymbol> expectedChildren = expected.getChildren();
		List<DocumentSymbol> actualChildren = actual.getChildren();
		// Children are only checked when the expected symbol has some, so extra actual children go
		// unnoticed under an expected leaf.
		if (expectedChildren != null && !expectedChildren.isEmpty()) {
			Assertions.assertNotNull(actualChildren, prefix + " expected children but got none");
			Assertions.assertEquals(expectedChildren.size(), actualChildren.size(), prefix + " children count");
			for (int j = 0; j < expectedChildren.size(); j++) {
				assertDocumentSymbol(expectedChildren.get(j), actualChildren.get(j), prefix + " > child " + j);
			}
		}
	}

	// ---- SymbolInformation assertions ----

	public static void testSymbolInformationsFor(String value, SymbolInformation... expected) {
		RNCDocument rncDocument = parse(value);
		List<SymbolInformation> actual = LANGUAGE_SERVICE.findSymbolInformations(rncDocument, NULL_CHECKER);
		XMLAssert.assertSymbolInformations(actual, expected);
	}

	public static SymbolInformation si(String name, SymbolKind kind, Range range) {
		// The symbol's location always uses FILE_URI, and null is passed as the last XMLAssert.si
		// argument.
		return XMLAssert.si(name, kind, new Location(FILE_URI, range), null);
	}

	public static DocumentSymbol ds(String name, SymbolKind kind, Range range, Range selectionRange,
			DocumentSymbol... children) {
		DocumentSymbol symbol = new DocumentSymbol(name, kind, range, selectionRange);
		// The children list is only set when at least one child is given. Otherwise the symbol
		// keeps whatever the constructor leaves.
		if (children.length > 0) {
			List<DocumentSymbol> childList = new ArrayList<>();
			for (DocumentSymbol child : children) {
				childList.add(child);
			}
			symbol.setChildren(childList);
		}
		return symbol;
	}

	// ---- Selection range assertions ----

	public static void testSelectionRangeFor(String value, SelectionRange... expected) throws BadLocationException {
		StringBuilder sb = new StringBuilder(value);
		List<Integer> offsets = new ArrayList<>();
		// Each '|' is removed as soon as it is found, so every recorded offset already refers to
		// the final, marker-free text. For "a|b|c" the offsets are 1 and 2 and the parsed text is
		// "abc".
		for (int next = sb.indexOf("|"); next >= 0; next = sb.indexOf("|")) {
			offsets.add(next);
			sb.deleteCharAt(next);
		}
		// Every '|' counts as a cursor here, so RNC choice operators cannot appear in this value.
		Assertions.assertEquals(expected.length, offsets.size(),
				"Number of cursors must match number of expected SelectionRanges");

		RNCDocument rncDocument = parse(sb.toString());
		TextDocument textDocument = rncDocument.getTextDocument();
		List<Position> positions = new ArrayList<>();
		// Positions are computed in cursor order, and the expected ranges are compared in that
		// same order.
		for (int offset : offsets) {
			positions.add(textDocument.positionAt(offset));
		}

		List<SelectionRange> actual = LANGUAGE_SERVICE.getSelectionRanges(rncDocument, positions, NULL_CHECKER);
		XMLAssert.assertSelectionRangeEquals(Arrays.asList(expected), actual);
	}

	public static SelectionRange sr(Range... ranges) {
		return XMLAssert.sr(ranges);
	}

	// ---- Round-trip assertions: code action output produces valid RNC ----

	/**
	 * Tests that all code actions at the diagnostic range produce valid RNC when
	 * applied. Extracts code actions via {@link #testCodeActionsFor}, applies each
	 * action's edits, parses the result, and asserts no parser errors.
	 */
	public static void testCodeActionProducesValidRNC(String value, Diagnostic diagnostic, CodeAction... expected)
			throws BadLocationException {
		testCodeActionProducesValidRNC(value, false, diagnostic, expected);
	}

	public static void testCodeActionProducesValidRNC(String value, boolean snippetSupported, Diagnostic diagnostic,
			CodeAction... expected) throws BadLocationException {
		// The actions are checked against the expected list first; each one is then applied to the
		// original value and reparsed.
		// The value carries no cursor marker: a '|' in it is the choice operator, and the actions
		// are computed at the diagnostic's range.
		List<CodeAction> actions = testCodeActionsFor(value, FILE_URI, snippetSupported, false, diagnostic,
				expected);
		// Each action is applied separately to the original value, never on top of an earlier
		// action's result.
		for (CodeAction action : actions) {
			String result = applyCodeAction(value, action);
			// Only parser errors are checked. The result is not run through RNCValidator.
			RNCDocument resultDoc = RNCParser.getInstance().parse(result, FILE_URI);
			Assertions.assertTrue(resultDoc.getErrors().isEmpty(),
					() -> "Code action '" + action.getTitle() + "' produced invalid RNC.\nResult:\n" + result
							+ "\nErrors: " + resultDoc.getErrors().stream()
									.map(e -> e.getErrorCode().getCode() + ": " + e.getMessage())
									.collect(Collectors.joining(", ")));
		}
	}

	/**
	 * Applies a code action's WorkspaceEdit to a document and returns the result.
	 * Snippet placeholders like {@code ${N:...}} and {@code $N} are replaced with
	 * plain text.
	 */
	public static String applyCodeAction(String value, CodeAction action) throws BadLocationException {
		TextDocument document = new TextDocument(value, FILE_URI);
		// The edits come from getTextEdits, so only the first change entry or the first document
		// change of the action is applied.
		List<TextEdit> edits = getTextEdits(action.getEdit());
		// For snippet support, strip placeholders to get the plain text result
		List<TextEdit> cleanEdits = new ArrayList<>();
		for (TextEdit edit : edits) {
			String newText = stripSnippets(edit.getNewText());
			cleanEdits.add(new TextEdit(edit.getRange(), newText));
		}
		// Applying the edits returns the new text and leaves the original string unchanged.
		return TextEditUtils.applyEdits(document, cleanEdits);
	}

	/**
	 * Strips LSP snippet placeholders from text: {@code ${N:...}} → {@code ...},
	 * {@code $N} → removed.
	 */
	private static String stripSnippets(String text) {
		// The first pattern keeps a placeholder's default text and the second drops bare tab
		// stops. For "${1:name} = $0" the result is "name = ". A default containing '}' stops at
		// the first '}', so nested placeholders are only partly stripped.
		return text.replaceAll("\\$\\{\\d+:([^}]*)}", "$1")
				.replaceAll("\\$\\d+", "");
	}
}
