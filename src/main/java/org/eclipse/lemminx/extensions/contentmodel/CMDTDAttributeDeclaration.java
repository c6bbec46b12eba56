/*
 * An immutable record of one ATTLIST attribute definition. The location points at the declared
 * name, and DTDs give no type label, so getTypeLabel always returns null.
 */
package org.eclipse.lemminx.extensions.contentmodel;

/**
 * An attribute definition of an {@code <!ATTLIST>} declaration.
 */
record CMDTDAttributeDeclaration(String name, boolean required, String defaultValue, CMLocation location)
		implements CMAttributeDeclaration {

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isRequired() {
		return required;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String getTypeLabel() {
		return null;
	}

	@Override
	public CMLocation getLocation() {
		return location;
	}
}
