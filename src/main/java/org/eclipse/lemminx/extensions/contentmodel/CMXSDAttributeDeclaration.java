/*
 * Adapts a Xerces attribute use to the content model. The name, type and qualification come from
 * the use's attribute declaration, and the default looks first at the use and then at the
 * declaration.
 */
package org.eclipse.lemminx.extensions.contentmodel;

import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSConstants;

/**
 * An XML Schema attribute use.
 */
final class CMXSDAttributeDeclaration implements CMAttributeDeclaration {

	private final XSAttributeUse use;

	CMXSDAttributeDeclaration(XSAttributeUse use) {
		this.use = use;
	}

	@Override
	public String getName() {
		return use.getAttrDeclaration().getName();
	}

	/**
	 * Matches an unqualified name, or the local part of a prefixed name for a qualified attribute.
	 */
	@Override
	public boolean matches(String name) {
		int colon = name.indexOf(':');
		boolean qualified = use.getAttrDeclaration().getNamespace() != null;
		// Since == binds looser than >=, this tests qualified == (colon >= 0). Example: for a
		// qualified lang, xml:lang gives colon 3 and substring lang, so it matches, and a plain
		// lang fails the qualification test.
		return qualified == colon >= 0 && getName().equals(name.substring(colon + 1));
	}

	@Override
	public boolean isRequired() {
		return use.getRequired();
	}

	@Override
	public String getDefaultValue() {
		// A default or fixed value set on the use takes precedence over one set on the global
		// declaration.
		if (use.getConstraintType() != XSConstants.VC_NONE) {
			return use.getConstraintValue();
		}
		XSAttributeDeclaration declaration = use.getAttrDeclaration();
		return declaration.getConstraintType() != XSConstants.VC_NONE ? declaration.getConstraintValue() : null;
	}

	@Override
	public String getTypeLabel() {
		return CMXSDDocument.typeLabel(use.getAttrDeclaration().getTypeDefinition());
	}

	@Override
	public CMLocation getLocation() {
		return null;
	}
}
