package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * A namespace or datatypes declaration binding a prefix to a URI.
 */
public abstract class RNCPrefixDecl extends RNCUriNode {

	private final int keywordEnd;
	private String prefix;
	private int prefixStart = -1;
	private int prefixEnd = -1;

	protected RNCPrefixDecl(int start, int keywordEnd) {
		super(start);
		this.keywordEnd = keywordEnd;
	}

	/**
	 * Returns the end of the declaration keyword(s), e.g. 17 for
	 * <code>default namespace</code>.
	 */
	public int getKeywordEnd() {
		return keywordEnd;
	}

	/**
	 * Returns the prefix, or null when there is none.
	 */
	public String getPrefix() {
		return prefix;
	}

	public int getPrefixStart() {
		return prefixStart;
	}

	public int getPrefixEnd() {
		return prefixEnd;
	}

	public void setPrefix(String prefix, int prefixStart, int prefixEnd) {
		this.prefix = prefix;
		this.prefixStart = prefixStart;
		this.prefixEnd = prefixEnd;
	}
}
