package org.eclipse.lemminx.settings;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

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
	 * Returns the settings of this server: the "xml" object of the settings, or else the settings
	 * themselves (a typed bean is turned into JSON); null when they are not an object.
	 */
	public static JsonObject getXMLSettings(Object settings) {
		JsonElement json = settings instanceof JsonElement element ? element : GSON.toJsonTree(settings);
		if (!json.isJsonObject()) {
			return null;
		}
		JsonElement xml = json.getAsJsonObject().get("xml");
		return xml != null && xml.isJsonObject() ? xml.getAsJsonObject() : json.getAsJsonObject();
	}

	/**
	 * Returns the object at the given member path in the settings of this server read as the given
	 * type (members it leaves out keep the type's defaults), or null when there is no such object or
	 * it does not fit the type.
	 */
	public static <T> T read(Object settings, Class<T> type, String... path) {
		JsonElement element = getXMLSettings(settings);
		for (String name : path) {
			element = element instanceof JsonObject object ? object.get(name) : null;
		}
		try {
			return element instanceof JsonObject ? GSON.fromJson(element, type) : null;
		} catch (JsonParseException e) {
			return null;
		}
	}
}
