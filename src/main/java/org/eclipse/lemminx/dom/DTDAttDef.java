package org.eclipse.lemminx.dom;

/**
 * One attribute definition of an ATTLIST: name and default. Its start and end
 * are those of its name.
 */
public class DTDAttDef extends DOMNode {

	/**
	 * The default declaration: {@code #REQUIRED}, {@code #IMPLIED},
	 * {@code #FIXED "v"}, a literal {@code "v"}, or none in broken text.
	 */
	public enum DefaultKind {
		REQUIRED, IMPLIED, FIXED, VALUE, NONE
	}

	private final String name;
	DefaultKind defaultKind = DefaultKind.NONE;
	String defaultValue;

	DTDAttDef(DOMDocument ownerDocument, int nameStart, int nameEnd) {
		super(ownerDocument, nameStart, nameEnd);
		this.name = ownerDocument.getText().substring(nameStart, nameEnd);
	}

	public String getName() {
		return name;
	}

	public int getNameStart() {
		return getStart();
	}

	public int getNameEnd() {
		return getEnd();
	}

	public DefaultKind getDefaultKind() {
		return defaultKind;
	}

	/**
	 * The unquoted value of a {@code #FIXED} or literal default, else null.
	 */
	public String getDefaultValue() {
		return defaultValue;
	}
}
