package org.eclipse.lemminx.uriresolver;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

/**
 * Resolves system ids: the system id is expanded against the base location.
 */
public class URIResolverExtensionManager {

	private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]+:");

	/**
	 * Returns the URI of the system id (the public id is not used), relative to
	 * the base location.
	 */
	public String resolve(String baseLocation, String publicId, String systemId) {
		return expand(baseLocation, systemId);
	}

	/**
	 * Expands a system id against a base: an absolute id is kept; a file base gives
	 * a {@code file:///} URI; a scheme-less base path is taken from the working
	 * directory.
	 */
	public static String expand(String baseLocation, String systemId) {
		if (systemId == null || baseLocation == null || SCHEME.matcher(systemId).find()) {
			return systemId;
		}
		try {
			if (baseLocation.startsWith("file:")) {
				return toURI(Paths.get(URI.create(baseLocation)), systemId);
			}
			if (!SCHEME.matcher(baseLocation).find()) {
				return toURI(Paths.get(baseLocation).toAbsolutePath(), systemId);
			}
			return URI.create(baseLocation).resolve(systemId).toString();
		} catch (RuntimeException e) {
			return baseLocation.substring(0, baseLocation.lastIndexOf('/') + 1) + systemId;
		}
	}

	private static String toURI(Path base, String systemId) {
		return base.resolveSibling(systemId).normalize().toUri().toString();
	}
}
