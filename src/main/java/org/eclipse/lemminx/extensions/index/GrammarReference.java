package org.eclipse.lemminx.extensions.index;

/**
 * A reference from an XML file to a grammar or namespace: the decoded value, its kind, and the
 * raw source span (0-based line and columns, absolute offset and raw length).
 */
public record GrammarReference(String value, Kind kind, int line, int startChar, int endChar, int offset,
		int length) {

	/**
	 * Where the reference comes from.
	 */
	public enum Kind {
		XML_MODEL_HREF, NO_NS_SCHEMA_LOCATION, SCHEMA_LOCATION, NAMESPACE_DECL, INCLUDE_SCHEMA_LOCATION, HREF,
		DOCTYPE_SYSTEM, DOCTYPE_PUBLIC
	}

	/** True when the value names a file (false for namespace URIs and public ids). */
	public boolean isLocation() {
		return kind != Kind.NAMESPACE_DECL && kind != Kind.DOCTYPE_PUBLIC;
	}
}
