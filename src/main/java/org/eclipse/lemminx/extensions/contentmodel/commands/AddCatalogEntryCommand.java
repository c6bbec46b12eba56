package org.eclipse.lemminx.extensions.contentmodel.commands;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.extensions.catalog.CatalogUtils;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexPlugin;
import org.eclipse.lemminx.services.IXMLDocumentProvider;
import org.eclipse.lemminx.services.extensions.commands.IXMLCommandHandler;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lemminx.utils.TextEditUtils;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

import com.google.gson.JsonPrimitive;

/**
 * The command {@code xml.catalog.entry.add}, with the arguments catalog URI, entry type
 * ({@code public}, {@code system} or {@code uri}), identifier and grammar URI: the edit of the open
 * catalog that adds the entry mapping the identifier to the grammar, written relative to the
 * catalog's base folder, or that replaces the entry of that type and identifier.
 */
public class AddCatalogEntryCommand implements IXMLCommandHandler {

	public static final String COMMAND_ID = "xml.catalog.entry.add";

	private static final Set<String> ENTRY_TYPES = Set.of("public", "system", "uri");

	private static final String INDENT = "  ";

	private final IXMLDocumentProvider documentProvider;

	public AddCatalogEntryCommand(IXMLDocumentProvider documentProvider) {
		this.documentProvider = documentProvider;
	}

	@Override
	public Object executeCommand(ExecuteCommandParams params, SharedSettings sharedSettings,
			CancelChecker cancelChecker) throws Exception {
		List<Object> arguments = params.getArguments();
		String catalogURI = argument(arguments, 0);
		String type = argument(arguments, 1);
		String identifier = argument(arguments, 2);
		String grammarURI = argument(arguments, 3);
		DOMDocument document = documentProvider.getDocument(catalogURI);
		if (document == null || !CatalogUtils.isCatalog(document) || !ENTRY_TYPES.contains(type)) {
			throw new IllegalArgumentException(
					"No open catalog " + catalogURI + " or an entry type other than public, system, uri: " + type);
		}
		DOMElement catalog = document.getDocumentElement();
		String identifierAttr = CatalogUtils.getCatalogIdentifierAttrName(type);
		String entry = "<" + type + " " + identifierAttr + "=\"" + identifier + "\" uri=\""
				+ relativize(CatalogUtils.getBaseDirectory(catalog), grammarURI) + "\" />";
		TextEdit edit = createEdit(catalog, type, identifier, entry, TextEditUtils.lineDelimiter(document.getText()));
		VersionedTextDocumentIdentifier textDocument = new VersionedTextDocumentIdentifier(catalogURI,
				document.getTextDocument().getVersion());
		return new TextDocumentEdit(textDocument, List.of(Either.forLeft(edit)));
	}

	/**
	 * Replaces the entry of the same type and identifier, else adds the entry after the last one,
	 * or in the empty catalog.
	 */
	private static TextEdit createEdit(DOMElement catalog, String type, String identifier, String entry,
			String lineDelimiter) {
		List<DOMElement> children = catalog.getChildElements();
		for (DOMElement child : children) {
			DOMAttr attr = CatalogUtils.getCatalogIdentifierAttr(child);
			if (type.equals(child.getTagName()) && attr != null && identifier.equals(attr.getValue())) {
				return new TextEdit(XMLPositionUtility.createRange(child), entry);
			}
		}
		DOMDocument document = catalog.getOwnerDocument();
		if (catalog.isSelfClosed()) {
			int slash = catalog.getStartTagCloseOffset();
			return new TextEdit(XMLPositionUtility.createRange(slash, slash + 2, document), ">" + lineDelimiter
					+ INDENT + entry + lineDelimiter + "</" + catalog.getTagName() + ">");
		}
		int offset = !children.isEmpty() ? children.get(children.size() - 1).getEnd()
				: catalog.hasEndTag() ? catalog.getEndTagOpenOffset() : catalog.getEnd();
		Range range = XMLPositionUtility.createRange(offset, offset, document);
		return new TextEdit(range, lineDelimiter + INDENT + entry);
	}

	/** The grammar's path relative to the folder, with '/'; the URI itself when it is no file there. */
	private static String relativize(Path folder, String grammarURI) {
		Path grammar = WorkspaceIndexPlugin.catalogPath(grammarURI);
		try {
			return grammar == null ? grammarURI
					: folder.normalize().relativize(grammar.normalize()).toString().replace(File.separatorChar, '/');
		} catch (IllegalArgumentException e) {
			// on another drive
			return grammarURI;
		}
	}

	private static String argument(List<Object> arguments, int index) {
		Object argument = arguments != null && index < arguments.size() ? arguments.get(index) : null;
		return argument instanceof JsonPrimitive primitive ? primitive.getAsString() : Objects.toString(argument, null);
	}
}
