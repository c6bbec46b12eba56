package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser;

/**
 * The kinds of token produced by {@link RNCScanner}.
 */
public enum RNCTokenType {

	KeywordAttribute, KeywordDatatypes, KeywordDefault, KeywordDiv, KeywordElement, KeywordEmpty,
	KeywordExternal, KeywordGrammar, KeywordInclude, KeywordInherit, KeywordList, KeywordMixed,
	KeywordNamespace, KeywordNotAllowed, KeywordParent, KeywordStart, KeywordString, KeywordText,
	KeywordToken,

	Identifier, Literal, Comment, DocumentationComment, Whitespace,

	Assign, AssignChoice, AssignInterleave, Pipe, Ampersand, Comma, QuestionMark, Star, Plus, Minus,
	Tilde, Colon, Backslash,

	BraceOpen, BraceClose, ParenOpen, ParenClose, BracketOpen, BracketClose,

	Unknown, EOS;

	/**
	 * Returns true for the 19 keyword kinds.
	 */
	public boolean isKeyword() {
		return ordinal() <= KeywordToken.ordinal();
	}

	/**
	 * Returns true for whitespace and both comment kinds.
	 */
	public boolean isTrivia() {
		return this == Whitespace || isComment();
	}

	/**
	 * Returns true for both comment kinds.
	 */
	public boolean isComment() {
		return this == Comment || this == DocumentationComment;
	}

	/**
	 * Returns true for <code>=</code>, <code>|=</code> and <code>&amp;=</code>.
	 */
	public boolean isAssign() {
		return this == Assign || this == AssignChoice || this == AssignInterleave;
	}
}
