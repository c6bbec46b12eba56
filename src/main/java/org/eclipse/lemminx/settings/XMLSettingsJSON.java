package org.eclipse.lemminx.settings;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads the settings that the client sends with workspace/didChangeConfiguration: a JSON object
 * whose "xml" member holds the settings of this server, e.g.
 * {@code {"xml": {"catalogs": [...], "inlayHint": {"enabled": false}}}}.
 */
public final class XMLSettingsJSON {

	private static final Gson GSON = new Gson();

	private XMLSettingsJSON() {
	}

	/**
	 * Returns the object at the given member path below "xml" read as the given type (members it
	 * leaves out keep the type's defaults), or null when the settings are not JSON or hold no such
	 * object.
	 */
	public static <T> T read(Object settings, Class<T> type, String... path) {
		JsonElement element = settings instanceof JsonObject json ? json.get("xml") : null;
		for (String name : path) {
			element = element instanceof JsonObject object ? object.get(name) : null;
		}
		return element instanceof JsonObject ? GSON.fromJson(element, type) : null;
	}
}
