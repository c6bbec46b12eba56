package org.eclipse.lemminx.extensions.contentmodel;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.dom.DTDAttDef;
import org.eclipse.lemminx.dom.DTDAttDef.DefaultKind;
import org.eclipse.lemminx.dom.DTDAttlistDecl;
import org.eclipse.lemminx.dom.DTDDeclNode;
import org.eclipse.lemminx.dom.DTDElementDecl;
import org.eclipse.lemminx.dom.DTDEntityDecl;
import org.eclipse.lemminx.uriresolver.URIResolverExtensionManager;
import org.eclipse.lemminx.utils.XMLPositionUtility;

/**
 * A DTD content model, filled from the declarations read in the DOM (internal subset, external
 * DTD, external parameter entities). Declarations may be added in any order: lookups happen at
 * query time. The first declaration of an element or of an element's attribute wins.
 */
public class CMDTDDocument implements CMDocument {

	private final Map<String, CMDTDElementDeclaration> elements = new HashMap<>();
	private final Map<String, List<CMAttributeDeclaration>> attributes = new HashMap<>();
	private final Set<String> files = new HashSet<>();

	/**
	 * Adds the ELEMENT and ATTLIST declarations read from the file at the given
	 * URI, then those of the files that its external parameter entities name.
	 */
	public void addDeclarations(List<DTDDeclNode> declarations, String uri, URIResolverExtensionManager resolver) {
		for (DTDDeclNode declaration : declarations) {
			if (declaration.getName() == null) {
				continue;
			}
			if (declaration instanceof DTDElementDecl element) {
				elements.putIfAbsent(element.getName(), new CMDTDElementDeclaration(this, element.getName(),
						DTDContentModel.parse(element.getContent()),
						location(uri, element, element.getNameStart(), element.getNameEnd())));
			} else if (declaration instanceof DTDAttlistDecl attlist) {
				for (DTDAttDef attribute : attlist.getAttributes()) {
					addAttribute(attlist.getName(), attribute, uri);
				}
			} else if (declaration instanceof DTDEntityDecl entity && entity.isParameter()
					&& entity.getSystemId() != null) {
				addFile(resolver.resolve(uri, entity.getPublicId(), entity.getSystemId()), resolver);
			}
		}
	}

	/**
	 * Adds the declarations of the DTD file at the given resolved URI, once; a
	 * file that cannot be read adds nothing.
	 */
	public void addFile(String uri, URIResolverExtensionManager resolver) {
		if (uri == null || !files.add(uri)) {
			return;
		}
		String text;
		try {
			text = Files.readString(Paths.get(URI.create(uri)));
		} catch (IOException | RuntimeException e) {
			return;
		}
		DOMDocument dtd = DOMParser.getInstance().parse(text, uri, resolver);
		addDeclarations(dtd.getDeclarations(), uri, resolver);
	}

	private void addAttribute(String elementName, DTDAttDef attribute, String uri) {
		List<CMAttributeDeclaration> list = attributes.computeIfAbsent(elementName, k -> new ArrayList<>());
		if (list.stream().noneMatch(a -> a.getName().equals(attribute.getName()))) {
			DefaultKind kind = attribute.getDefaultKind();
			String value = kind == DefaultKind.FIXED || kind == DefaultKind.VALUE ? attribute.getDefaultValue() : null;
			list.add(new CMDTDAttributeDeclaration(attribute.getName(), kind == DefaultKind.REQUIRED, value,
					location(uri, attribute, attribute.getNameStart(), attribute.getNameEnd())));
		}
	}

	private static CMLocation location(String uri, DOMNode node, int start, int end) {
		return new CMLocation(uri, XMLPositionUtility.createRange(start, end, node.getOwnerDocument()));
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
