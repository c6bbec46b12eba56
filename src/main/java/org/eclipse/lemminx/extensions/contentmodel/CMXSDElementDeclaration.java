/*
 * Adapts a Xerces element declaration. Child lookup and required-child checks share one
 * depth-first walk of the complex type's particle tree. Attributes are wrapped from the type's
 * attribute uses once and cached. A simple-typed element yields no children, no required children
 * and an empty attribute list.
 */
package org.eclipse.lemminx.extensions.contentmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSParticle;

/**
 * An XML Schema element declaration (global, local or referenced).
 */
final class CMXSDElementDeclaration implements CMElementDeclaration {

	private final XSElementDeclaration declaration;
	/**
	 * Null until the first getAttributes call fills it; the same list is returned afterwards.
	 */
	private List<CMAttributeDeclaration> attributes;

	CMXSDElementDeclaration(XSElementDeclaration declaration) {
		this.declaration = declaration;
	}

	@Override
	public String getName() {
		return declaration.getName();
	}

	@Override
	public CMElementDeclaration findCMElement(String name, String namespace) {
		// The one-slot array lets the lambda record the match, and returning true stops the walk
		// at the first match in particle order.
		XSElementDeclaration[] found = new XSElementDeclaration[1];
		walk((child, required) -> {
			if (matches(child, name, namespace)) {
				found[0] = child;
				return true;
			}
			return false;
		});
		return found[0] != null ? new CMXSDElementDeclaration(found[0]) : null;
	}

	@Override
	public boolean isRequiredChild(String name, String namespace) {
		// True if any occurrence is required. Example: in a sequence of a (minOccurs 0) then a,
		// the first visit gives false and the second gives true.
		return walk((child, required) -> required && matches(child, name, namespace));
	}

	@Override
	public List<CMAttributeDeclaration> getAttributes() {
		if (attributes == null) {
			attributes = new ArrayList<>();
			if (declaration.getTypeDefinition() instanceof XSComplexTypeDefinition type) {
				for (Object use : type.getAttributeUses()) {
					attributes.add(new CMXSDAttributeDeclaration((XSAttributeUse) use));
				}
			}
		}
		return attributes;
	}

	@Override
	public String getTypeLabel() {
		return CMXSDDocument.typeLabel(declaration.getTypeDefinition());
	}

	@Override
	public CMLocation getLocation() {
		return null;
	}

	/**
	 * Objects.equals lets a null namespace, meaning none, match only a declaration without a
	 * namespace.
	 */
	private static boolean matches(XSElementDeclaration child, String name, String namespace) {
		return child.getName().equals(name)
				&& Objects.equals(child.getNamespace(), namespace);
	}

	/**
	 * Visits the element declarations of the content particle tree with whether the path to each
	 * is required, until the visitor returns true.
	 */
	private boolean walk(BiPredicate<XSElementDeclaration, Boolean> visitor) {
		// An element with simple type or no content particle has nothing to walk and yields false.
		return declaration.getTypeDefinition() instanceof XSComplexTypeDefinition type && type.getParticle() != null
				&& walk(type.getParticle(), true, visitor);
	}

	private static boolean walk(XSParticle particle, boolean required,
			BiPredicate<XSElementDeclaration, Boolean> visitor) {
		// Example: a required path reaching a particle with minOccurs 0 becomes optional for that
		// particle and everything below it.
		boolean particleRequired = required && particle.getMinOccurs() > 0;
		if (particle.getTerm() instanceof XSElementDeclaration element) {
			return visitor.test(element, particleRequired);
		}
		if (particle.getTerm() instanceof XSModelGroup group) {
			// A choice needs only one alternative, so even a required choice of a and b visits
			// both with false.
			boolean childRequired = particleRequired && group.getCompositor() != XSModelGroup.COMPOSITOR_CHOICE;
			for (Object child : group.getParticles()) {
				if (walk((XSParticle) child, childRequired, visitor)) {
					return true;
				}
			}
		}
		// Wildcard terms and exhausted groups end here without a match.
		return false;
	}
}
