package org.eclipse.lemminx.extensions.contentmodel;

/**
 * An attribute declaration of a {@link CMElementDeclaration}.
 */
public interface CMAttributeDeclaration {

	String getName();

	/**
	 * Returns true when the attribute written with the given name is this declaration.
	 */
	default boolean matches(String name) {
		return getName().equals(name);
	}

	/**
	 * Returns true for DTD #REQUIRED and XSD use="required".
	 */
	boolean isRequired();

	/**
	 * Returns the default or fixed value, or null when there is none.
	 */
	String getDefaultValue();

	/**
	 * Returns the type label (XSD named types: "xs:int"), or null (anonymous type, DTD).
	 */
	String getTypeLabel();

	/**
	 * Returns the location of the declared name (DTD), or null (XSD).
	 */
	CMLocation getLocation();
}
