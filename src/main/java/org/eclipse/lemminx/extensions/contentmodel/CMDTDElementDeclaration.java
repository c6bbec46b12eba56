package org.eclipse.lemminx.extensions.contentmodel;

import java.util.List;

/**
 * An {@code <!ELEMENT>} declaration with the attributes of the ATTLISTs naming it.
 */
final class CMDTDElementDeclaration implements CMElementDeclaration {

	private final CMDTDDocument document;
	private final String name;
	private final DTDContentModel contentModel;
	private final CMLocation location;

	CMDTDElementDeclaration(CMDTDDocument document, String name, DTDContentModel contentModel, CMLocation location) {
		this.document = document;
		this.name = name;
		this.contentModel = contentModel;
		this.location = location;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns the declaration of the element with that name: DTD element declarations are global.
	 */
	@Override
	public CMElementDeclaration findCMElement(String name, String namespace) {
		return document.findCMElement(name, namespace);
	}

	@Override
	public boolean isRequiredChild(String name, String namespace) {
		return contentModel != null && contentModel.isRequired(name);
	}

	@Override
	public List<CMAttributeDeclaration> getAttributes() {
		return document.getAttributes(name);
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
