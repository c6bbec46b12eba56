/*
 * Builds the outline of an RNC document by walking its node tree and turning each node it knows
 * into a document symbol. Each walk needs its own instance, because the constructor scans the text
 * into significant tokens once. Those tokens locate the keyword, prefix or URI literal to select
 * inside a node, since the nodes hold only their own offsets. Any other node kind gives null and
 * is skipped, along with everything under it.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Token;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.SymbolKind;

/**
 * The outline of an RNC document: declarations, start, defines, includes,
 * divs and the elements and attributes of their patterns.
 */
final class RNCSymbols {

	private final RNCDocument document;
	/**
	 * Shared by every token lookup, so the text is scanned only once per outline.
	 */
	private final RNCOccurrences occurrences;

	private RNCSymbols(RNCDocument document) {
		this.document = document;
		this.occurrences = RNCOccurrences.of(document.getTextDocument().getText());
	}

	/**
	 * Returns the symbols of the document in document order, each with the
	 * symbols of its content as children.
	 */
	static List<DocumentSymbol> findDocumentSymbols(RNCDocument document) {
		return new RNCSymbols(document).symbols(document);
	}

	/**
	 * Returns the top-level symbols of the document as a flat list.
	 */
	@SuppressWarnings("deprecation")
	static List<SymbolInformation> findSymbolInformations(RNCDocument document) {
		// Only the top-level symbols are kept: the children of each symbol are dropped, and the
		// location is the symbol's full range.
		List<SymbolInformation> result = new ArrayList<>();
		String uri = document.getTextDocument().getUri();
		for (DocumentSymbol symbol : findDocumentSymbols(document)) {
			result.add(new SymbolInformation(symbol.getName(), symbol.getKind(), new Location(uri, symbol.getRange())));
		}
		return result;
	}

	private List<DocumentSymbol> symbols(RNCNode parent) {
		List<DocumentSymbol> result = new ArrayList<>();
		for (RNCNode child : parent.getChildren()) {
			DocumentSymbol symbol = symbol(child);
			if (symbol != null) {
				result.add(symbol);
			}
		}
		return result;
	}

	private DocumentSymbol symbol(RNCNode node) {
		if (node instanceof RNCNamespaceDecl namespace) {
			// A default declaration starts at the word default, so the namespace keyword is the
			// token after the first one. For example, in "default namespace x = ...", token(0)
			// ends at 7 and token(7) is namespace.
			Token keyword = token(namespace.isDefault() ? token(node.getStart()).end() : node.getStart());
			String name = namespace.isDefault() ? "default namespace" : "namespace";
			return prefixSymbol(namespace, name, keyword);
		}
		if (node instanceof RNCDatatypesDecl datatypes) {
			return prefixSymbol(datatypes, "datatypes", token(node.getStart()));
		}
		if (node instanceof RNCAssignment assignment) {
			// Start declarations get the Event kind and defines get Variable; the selection covers
			// only the name.
			return symbol(assignment.getName(), node instanceof RNCStart ? SymbolKind.Event : SymbolKind.Variable,
					node, assignment.getNameStart(), assignment.getNameEnd(), symbols(node));
		}
		if (node instanceof RNCInclude include) {
			String uri = include.getUri();
			// The URI literal should be the token right after the include keyword. When it is
			// missing or is another token, the keyword itself is selected instead.
			Token literal = token(token(node.getStart()).end());
			if (literal == null || literal.type() != RNCTokenType.Literal) {
				literal = token(node.getStart());
			}
			// Always given an empty list, so the body of an include never appears in the outline.
			return symbol(uri == null || uri.isEmpty() ? "include" : uri, SymbolKind.Module, node, literal.start(),
					literal.end(), new ArrayList<>());
		}
		if (node instanceof RNCDiv) {
			Token keyword = token(node.getStart());
			return symbol("div", SymbolKind.Package, node, keyword.start(), keyword.end(), symbols(node));
		}
		if (node instanceof RNCNameClassNode nameClass) {
			String keyword = node instanceof RNCElement ? "element" : "attribute";
			SymbolKind kind = node instanceof RNCElement ? SymbolKind.Field : SymbolKind.Property;
			// With no name, the selection is the keyword's own length from the node start, for
			// example 7 characters for element.
			if (nameClass.getName() == null) {
				return symbol(keyword, kind, node, node.getStart(), node.getStart() + keyword.length(), symbols(node));
			}
			return symbol(keyword + " " + nameClass.getName(), kind, node, nameClass.getNameStart(),
					nameClass.getNameEnd(), symbols(node));
		}
		return null;
	}

	/**
	 * Returns the symbol of a namespace or datatypes declaration, selecting its
	 * prefix, else its keyword.
	 */
	private DocumentSymbol prefixSymbol(RNCPrefixDecl decl, String name, Token keyword) {
		if (decl.getPrefix() == null) {
			// With no prefix, the selection runs from the declaration start to the end of its
			// keyword, so it covers both words of "default namespace".
			return symbol(name, SymbolKind.Namespace, decl, decl.getStart(), keyword.end(), new ArrayList<>());
		}
		// The prefix is taken to be the token that follows the keyword.
		Token prefix = token(keyword.end());
		return symbol(name + " " + decl.getPrefix(), SymbolKind.Namespace, decl, prefix.start(), prefix.end(),
				new ArrayList<>());
	}

	private DocumentSymbol symbol(String name, SymbolKind kind, RNCNode node, int selectionStart, int selectionEnd,
			List<DocumentSymbol> children) {
		TextDocument text = document.getTextDocument();
		DocumentSymbol symbol = new DocumentSymbol(name, kind,
				XMLPositionUtility.createRange(node.getStart(), node.getEnd(), text),
				XMLPositionUtility.createRange(selectionStart, selectionEnd, text));
		symbol.setChildren(children);
		return symbol;
	}

	/**
	 * Returns the first token at or after the offset that is neither whitespace
	 * nor a comment, or null at the end of the text.
	 */
	private Token token(int offset) {
		List<Token> tokens = occurrences.getTokens();
		int i = occurrences.tokenIndexAt(offset);
		return i < tokens.size() ? tokens.get(i) : null;
	}
}
