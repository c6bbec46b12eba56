package org.eclipse.lemminx;

import java.util.function.Predicate;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.services.extensions.save.ISaveContext;

/**
 * Helpers of the XML language service tests.
 */
public class XMLAssert {

	/**
	 * A settings save holding the given settings.
	 */
	public static class SettingsSaveContext implements ISaveContext {

		private final Object settings;

		public SettingsSaveContext(Object settings) {
			this.settings = settings;
		}

		@Override
		public DOMDocument getDocument(String uri) {
			return null;
		}

		@Override
		public void refreshDiagnostics(Predicate<DOMDocument> predicate) {
		}

		@Override
		public SaveContextType getType() {
			return SaveContextType.SETTINGS;
		}

		@Override
		public String getUri() {
			return null;
		}

		@Override
		public Object getSettings() {
			return settings;
		}
	}
}
