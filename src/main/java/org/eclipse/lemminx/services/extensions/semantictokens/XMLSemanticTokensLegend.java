/*
 * Gives the integer codes that semantic tokens carry: a type is an index into the first list that
 * create() builds, and a modifier set is a bitmask over the second list, so each constant must
 * keep its position in those lists.
 */
package org.eclipse.lemminx.services.extensions.semantictokens;

import java.util.List;

import org.eclipse.lsp4j.SemanticTokenModifiers;
import org.eclipse.lsp4j.SemanticTokenTypes;
import org.eclipse.lsp4j.SemanticTokensLegend;

/**
 * The token types (indexes) and modifiers (bit flags) of the XML semantic
 * tokens.
 */
public final class XMLSemanticTokensLegend {

	public static final int PROPERTY = 0;
	public static final int VARIABLE = 1;
	public static final int TYPE = 2;

	/**
	 * Each modifier is one bit, its value 1 << its list index, so a read-only declaration carries
	 * READONLY | DECLARATION = 3.
	 */
	public static final int READONLY = 1;
	public static final int DECLARATION = 2;

	private XMLSemanticTokensLegend() {
	}

	public static SemanticTokensLegend create() {
		return new SemanticTokensLegend(
				List.of(SemanticTokenTypes.Property, SemanticTokenTypes.Variable, SemanticTokenTypes.Type),
				List.of(SemanticTokenModifiers.Readonly, SemanticTokenModifiers.Declaration));
	}
}
