package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCParseError;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCScanner;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;

/**
 * A parsed RNC schema: the root of the node tree, its parse errors (sorted by
 * offset) and its text document.
 */
public class RNCDocument extends RNCNode {

	private final List<RNCParseError> errors = new ArrayList<>();
	private TextDocument textDocument;

	public RNCDocument(TextDocument textDocument) {
		super(0);
		this.textDocument = textDocument;
		setEnd(textDocument.getText().length());
		setClosed(true);
	}

	public TextDocument getTextDocument() {
		return textDocument;
	}

	public void setTextDocument(TextDocument textDocument) {
		this.textDocument = textDocument;
	}

	public List<RNCParseError> getErrors() {
		return errors;
	}

	public List<RNCNamespaceDecl> getNamespaceDecls() {
		return collect(RNCNamespaceDecl.class, new ArrayList<>());
	}

	public List<RNCDatatypesDecl> getDatatypesDecls() {
		return collect(RNCDatatypesDecl.class, new ArrayList<>());
	}

	/**
	 * Returns all defines at any depth, in document order.
	 */
	public List<RNCDefine> getDefines() {
		return collect(RNCDefine.class, new ArrayList<>());
	}

	public List<RNCInclude> getIncludes() {
		return collect(RNCInclude.class, new ArrayList<>());
	}

	public List<RNCExternal> getExternals() {
		return collect(RNCExternal.class, new ArrayList<>());
	}

	/**
	 * Returns the first define with the given name at any depth, or null.
	 */
	public RNCDefine findDefine(String name) {
		return getDefines().stream().filter(d -> name.equals(d.getName())).findFirst().orElse(null);
	}

	/**
	 * Returns the include whose node holds the offset, or null.
	 */
	public RNCInclude findIncludeAt(int offset) {
		return getIncludes().stream().filter(i -> i.getStart() <= offset && offset < i.getEnd()).findFirst()
				.orElse(null);
	}

	/**
	 * Returns the first start of this grammar (top level, in a div, a top-level
	 * grammar block or an include body), or null.
	 */
	public RNCStart getStartDecl() {
		return findStart(this);
	}

	private static RNCStart findStart(RNCNode container) {
		for (RNCNode child : container.getChildren()) {
			RNCStart start = child instanceof RNCStart s ? s
					: child instanceof RNCDiv || child instanceof RNCInclude ? findStart(child) : null;
			if (start != null) {
				return start;
			}
		}
		return null;
	}

	/**
	 * Returns true when the text holds only whitespace and comments.
	 */
	public boolean hasNoContent() {
		RNCScanner scanner = RNCScanner.createScanner(textDocument.getText());
		RNCTokenType type;
		while ((type = scanner.scan()) != RNCTokenType.EOS) {
			if (!type.isTrivia()) {
				return false;
			}
		}
		return true;
	}
}
