package org.eclipse.lemminx.uriresolver;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Resolves system ids: the registered resolvers are asked first, in order; else
 * the system id is expanded against the base location.
 */
public class URIResolverExtensionManager implements URIResolverExtension {

	private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]+:");

	private final List<URIResolverExtension> resolvers = new CopyOnWriteArrayList<>();

	public void registerResolver(URIResolverExtension resolver) {
		resolvers.add(resolver);
	}

	@Override
	public String resolve(String baseLocation, String publicId, String systemId) {
		for (URIResolverExtension resolver : resolvers) {
			String resolved = resolver.resolve(baseLocation, publicId, systemId);
			if (resolved != null) {
				return resolved;
			}
		}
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
