package org.eclipse.lemminx.services.extensions;

import com.google.gson.JsonObject;

import java.util.function.Predicate;

import org.eclipse.lemminx.AbstractCacheBasedTest;
import org.eclipse.lemminx.XMLAssert;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.services.extensions.save.ISaveContext;
import org.eclipse.lsp4j.InitializeParams;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class ExtensionRegistryDoSaveTest extends AbstractCacheBasedTest {

	class RegistryTestExtension implements IXMLExtension {

		/**
		 * Stays null until doSave runs, so a null here means no save context was delivered.
		 */
		private ISaveContext context = null;

		@Override
		public void start(InitializeParams params, XMLExtensionsRegistry registry) {
			// nothing to implement
		}

		@Override
		public void stop(XMLExtensionsRegistry registry) {
			// nothing to implement
		}

		@Override
		public void doSave(ISaveContext context) {
			this.context = context;
		}

		public ISaveContext getContext() {
			return this.context;
		}
	}

	/**
	 * A document-type save context whose getters return null, to check doSave tolerates empty
	 * results.
	 */
	private static class SaveFileContext implements ISaveContext {

		@Override
		public DOMDocument getDocument(String uri) {
			return null;
		}

		@Override
		public void refreshDiagnostics(Predicate<DOMDocument> predicate) {
			// nothing to implement
		}

		@Override
		public SaveContextType getType() {
			return SaveContextType.DOCUMENT;
		}

		@Override
		public String getUri() {
			return null;
		}

		@Override
		public Object getSettings() {
			return null;
		}

	}

	@Test
	public void initialConfiguration() {

		XMLExtensionsRegistry registry = new XMLExtensionsRegistry();

		ISaveContext settingsSaveContext = new XMLAssert.SettingsSaveContext(new JsonObject());
		// Ensure doSave can be performed on a registry that has no extensions added yet
		registry.doSave(settingsSaveContext);
		registry.doSave(new SaveFileContext());

		registry.initializeIfNeeded();
		// Ensure the registered extension, once added to the registry, automatically
		// performs a same action as the previous registry.doSave(settingsSaveContext)
		RegistryTestExtension extension = new RegistryTestExtension();
		registry.registerExtension(extension);
		// The later document-type save must not replace the settings context that a newly
		// registered extension receives; only the settings save is delivered on registration.
		Assertions.assertEquals(settingsSaveContext, extension.getContext());
	}
}
