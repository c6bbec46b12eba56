package org.eclipse.lemminx.extensions.contentmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A DTD content model, filled from the declarations read in the DOM (internal subset, external
 * DTD, external parameter entities). Declarations may be added in any order: lookups happen at
 * query time. The first declaration of an element or of an element's attribute wins.
 */
public class CMDTDDocument implements CMDocument {

	private final Map<String, CMDTDElementDeclaration> elements = new HashMap<>();
	private final Map<String, List<CMAttributeDeclaration>> attributes = new HashMap<>();

	/**
	 * Adds an {@code <!ELEMENT name contentModel>} declaration.
	 *
	 * @param contentModel the raw content specification: "EMPTY", "ANY", "(#PCDATA)", "(a, b?)"...
	 * @param uri          the URI of the file holding the declaration
	 * @param nameStart    offset of the name in that file
	 * @param nameEnd      offset just after the name
	 */
	public void addElement(String name, String contentModel, String uri, int nameStart, int nameEnd) {
		elements.putIfAbsent(name, new CMDTDElementDeclaration(this, name, DTDContentModel.parse(contentModel),
				new CMLocation(uri, nameStart, nameEnd)));
	}

	/**
	 * Adds one attribute definition of an {@code <!ATTLIST elementName ...>} declaration.
	 *
	 * @param defaultKind  "#REQUIRED", "#IMPLIED", "#FIXED", or null for a plain default value
	 * @param defaultValue the value without quotes for "#FIXED" or a plain default, else null
	 * @param uri          the URI of the file holding the declaration
	 * @param nameStart    offset of the attribute name in that file
	 * @param nameEnd      offset just after the attribute name
	 */
	public void addAttribute(String elementName, String name, String defaultKind, String defaultValue, String uri,
			int nameStart, int nameEnd) {
		List<CMAttributeDeclaration> list = attributes.computeIfAbsent(elementName, k -> new ArrayList<>());
		if (list.stream().noneMatch(a -> a.getName().equals(name))) {
			boolean required = "#REQUIRED".equals(defaultKind);
			String value = required || "#IMPLIED".equals(defaultKind) ? null : defaultValue;
			list.add(new CMDTDAttributeDeclaration(name, required, value, new CMLocation(uri, nameStart, nameEnd)));
		}
	}

	/**
	 * Returns the declaration of the element with the given tag name; the namespace is ignored.
	 */
	@Override
	public CMElementDeclaration findCMElement(String name, String namespace) {
		return elements.get(name);
	}

	List<CMAttributeDeclaration> getAttributes(String elementName) {
		return attributes.getOrDefault(elementName, List.of());
	}
}
