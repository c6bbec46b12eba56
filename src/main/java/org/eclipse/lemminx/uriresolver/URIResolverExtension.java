package org.eclipse.lemminx.uriresolver;

/**
 * Resolves an entity (DTD, schema, ...) identified by public and/or system id,
 * e.g. through an XML catalog.
 */
public interface URIResolverExtension {

	/**
	 * Returns the resolved URI, or null when this resolver does not know the
	 * entity.
	 */
	String resolve(String baseLocation, String publicId, String systemId);
}
