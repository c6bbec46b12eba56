/*
 * Keeps the extensions found through ServiceLoader together with what they register: participant
 * lists, code-action participants by error code, command handlers and components by class. The
 * language service reads these lists for each request. initializeIfNeeded loads and starts the
 * extensions lazily, at most once, and getComponent calls it, so reading a component also triggers
 * loading. The lists are copy-on-write and the maps are concurrent, so a request can iterate while
 * extensions register or unregister. Saves and watched-file events go to every registered
 * extension, and the last settings save is replayed to extensions registered later; unset
 * refreshers or document provider turn their calls into no-ops.
 */
package org.eclipse.lemminx.services.extensions;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.services.IXMLDocumentProvider;
import org.eclipse.lemminx.services.extensions.codelens.ICodeLensParticipant;
import org.eclipse.lemminx.services.extensions.commands.IXMLCommandHandler;
import org.eclipse.lemminx.services.extensions.inlayhint.IInlayHintParticipant;
import org.eclipse.lemminx.services.extensions.rename.IRenameParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.diagnostics.IDiagnosticsParticipant;
import org.eclipse.lemminx.services.extensions.diagnostics.IXMLErrorCode;
import org.eclipse.lemminx.services.extensions.save.ISaveContext;
import org.eclipse.lemminx.services.extensions.save.ISaveContext.SaveContextType;
import org.eclipse.lemminx.services.extensions.semantictokens.ISemanticTokensParticipant;
import org.eclipse.lemminx.services.extensions.typedefinition.ITypeDefinitionParticipant;
import org.eclipse.lemminx.uriresolver.URIResolverExtensionManager;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.InitializeParams;

/**
 * Holds the extensions, the participants they register, shared components, the
 * URI resolver and the document provider.
 */
public class XMLExtensionsRegistry {

	/**
	 * Kept in registration order; saves, watched-file events and dispose reach the extensions in
	 * this order.
	 */
	private final List<IXMLExtension> extensions = new CopyOnWriteArrayList<>();
	private final List<ISemanticTokensParticipant> semanticTokensParticipants = new CopyOnWriteArrayList<>();
	private final List<IInlayHintParticipant> inlayHintParticipants = new CopyOnWriteArrayList<>();
	private final List<ITypeDefinitionParticipant> typeDefinitionParticipants = new CopyOnWriteArrayList<>();
	private final List<IReferenceParticipant> referenceParticipants = new CopyOnWriteArrayList<>();
	private final List<ICodeLensParticipant> codeLensParticipants = new CopyOnWriteArrayList<>();
	private final List<IRenameParticipant> renameParticipants = new CopyOnWriteArrayList<>();
	private final List<IDiagnosticsParticipant> diagnosticsParticipants = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by the string of IXMLErrorCode.getCode(); a list is created on the first registration
	 * for a code and stays in the map even after it becomes empty.
	 */
	private final Map<String, List<ICodeActionParticipant>> codeActionParticipants = new ConcurrentHashMap<>();
	/**
	 * One component per class; registering again for the same class replaces the earlier one.
	 */
	private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();
	private final Map<String, IXMLCommandHandler> commandHandlers = new ConcurrentHashMap<>();
	private final URIResolverExtensionManager resolverExtensionManager = new URIResolverExtensionManager();
	/**
	 * Read only when the extensions start, so it must be set before the first initializeIfNeeded;
	 * otherwise each extension gets null.
	 */
	private InitializeParams initializationParams;
	private IXMLDocumentProvider documentProvider;
	private Consumer<Predicate<String>> codeLensRefresher;
	private Consumer<Predicate<DOMDocument>> diagnosticsRefresher;
	/**
	 * Remembered so that registerExtension can hand extensions registered later the same settings
	 * the earlier ones received.
	 */
	private ISaveContext lastSettingsSave;
	/**
	 * Set to true before any extension starts, so a call from inside start (for example through
	 * getComponent) returns at once, because the lock is reentrant. If a start throws, the
	 * remaining extensions are not loaded and later calls do not retry.
	 */
	private boolean initialized;

	public void setInitializationParams(InitializeParams params) {
		this.initializationParams = params;
	}

	/**
	 * Loads and starts the extensions listed for {@link ServiceLoader}, once.
	 */
	public synchronized void initializeIfNeeded() {
		if (initialized) {
			return;
		}
		initialized = true;
		// Each extension is started before it is added, so a settings save replayed by
		// registerExtension reaches an extension that is already started.
		for (IXMLExtension extension : ServiceLoader.load(IXMLExtension.class)) {
			extension.start(initializationParams, this);
			registerExtension(extension);
		}
	}

	/**
	 * Adds the extension and hands it the last settings save, if any.
	 */
	public void registerExtension(IXMLExtension extension) {
		extensions.add(extension);
		// Before the first settings save there is nothing to replay, and the extension is only
		// added.
		if (lastSettingsSave != null) {
			extension.doSave(lastSettingsSave);
		}
	}

	/**
	 * Stops every extension.
	 */
	public void dispose() {
		for (IXMLExtension extension : extensions) {
			extension.stop(this);
		}
		// After clearing, later saves and file events reach no extension, and because initialized
		// stays true, initializeIfNeeded does not load them again.
		extensions.clear();
	}

	/**
	 * Hands the save to every extension; a settings save is kept for extensions
	 * registered later.
	 */
	public void doSave(ISaveContext context) {
		// Only settings saves are remembered, and this happens before the fan-out; other save
		// types are passed on but not kept.
		if (context.getType() == SaveContextType.SETTINGS) {
			lastSettingsSave = context;
		}
		for (IXMLExtension extension : extensions) {
			extension.doSave(context);
		}
	}

	/**
	 * Hands the files changed on disk to every extension.
	 */
	public void didChangeWatchedFiles(List<FileEvent> events, IWatchedFilesContext context) {
		for (IXMLExtension extension : extensions) {
			extension.didChangeWatchedFiles(events, context);
		}
	}

	/**
	 * Sets what refreshes the client's code lenses of the URIs accepted by the
	 * given filter; null to refresh nothing.
	 */
	public void setCodeLensRefresher(Consumer<Predicate<String>> codeLensRefresher) {
		this.codeLensRefresher = codeLensRefresher;
	}

	public void refreshCodeLenses() {
		// The filter accepts every URI, so the refresher is asked to refresh all code lenses.
		refreshCodeLenses(uri -> true);
	}

	public void refreshCodeLenses(Predicate<String> uriFilter) {
		// Reading the field once into a local keeps the null check and the call on the same value,
		// even if the setter runs in between.
		Consumer<Predicate<String>> refresher = codeLensRefresher;
		// With no refresher set, the request is dropped silently; the same holds for diagnostics
		// below.
		if (refresher != null) {
			refresher.accept(uriFilter);
		}
	}

	/**
	 * Sets what publishes again the diagnostics of the open documents accepted by
	 * the given filter; null to publish nothing.
	 */
	public void setDiagnosticsRefresher(Consumer<Predicate<DOMDocument>> diagnosticsRefresher) {
		this.diagnosticsRefresher = diagnosticsRefresher;
	}

	public void refreshDiagnostics(Predicate<DOMDocument> documentFilter) {
		Consumer<Predicate<DOMDocument>> refresher = diagnosticsRefresher;
		if (refresher != null) {
			refresher.accept(documentFilter);
		}
	}

	public void registerSemanticTokensParticipant(ISemanticTokensParticipant participant) {
		semanticTokensParticipants.add(participant);
	}

	public void unregisterSemanticTokensParticipant(ISemanticTokensParticipant participant) {
		semanticTokensParticipants.remove(participant);
	}

	public List<ISemanticTokensParticipant> getSemanticTokensParticipants() {
		return semanticTokensParticipants;
	}

	public void registerInlayHintParticipant(IInlayHintParticipant participant) {
		inlayHintParticipants.add(participant);
	}

	public void unregisterInlayHintParticipant(IInlayHintParticipant participant) {
		inlayHintParticipants.remove(participant);
	}

	public List<IInlayHintParticipant> getInlayHintParticipants() {
		return inlayHintParticipants;
	}

	public void registerTypeDefinitionParticipant(ITypeDefinitionParticipant participant) {
		typeDefinitionParticipants.add(participant);
	}

	public void unregisterTypeDefinitionParticipant(ITypeDefinitionParticipant participant) {
		typeDefinitionParticipants.remove(participant);
	}

	public List<ITypeDefinitionParticipant> getTypeDefinitionParticipants() {
		return typeDefinitionParticipants;
	}

	public void registerReferenceParticipant(IReferenceParticipant participant) {
		referenceParticipants.add(participant);
	}

	public void unregisterReferenceParticipant(IReferenceParticipant participant) {
		referenceParticipants.remove(participant);
	}

	public List<IReferenceParticipant> getReferenceParticipants() {
		return referenceParticipants;
	}

	public void registerCodeLensParticipant(ICodeLensParticipant participant) {
		codeLensParticipants.add(participant);
	}

	public void unregisterCodeLensParticipant(ICodeLensParticipant participant) {
		codeLensParticipants.remove(participant);
	}

	public List<ICodeLensParticipant> getCodeLensParticipants() {
		return codeLensParticipants;
	}

	public void registerRenameParticipant(IRenameParticipant participant) {
		renameParticipants.add(participant);
	}

	public void unregisterRenameParticipant(IRenameParticipant participant) {
		renameParticipants.remove(participant);
	}

	public List<IRenameParticipant> getRenameParticipants() {
		return renameParticipants;
	}

	public void registerCommandHandler(String commandId, IXMLCommandHandler handler) {
		commandHandlers.put(commandId, handler);
	}

	public void unregisterCommandHandler(String commandId) {
		commandHandlers.remove(commandId);
	}

	/**
	 * Returns the handlers of the commands, by command id.
	 */
	public Map<String, IXMLCommandHandler> getCommandHandlers() {
		return commandHandlers;
	}

	public void registerDiagnosticsParticipant(IDiagnosticsParticipant participant) {
		diagnosticsParticipants.add(participant);
	}

	public void unregisterDiagnosticsParticipant(IDiagnosticsParticipant participant) {
		diagnosticsParticipants.remove(participant);
	}

	public List<IDiagnosticsParticipant> getDiagnosticsParticipants() {
		return diagnosticsParticipants;
	}

	/**
	 * Registers the participant for the diagnostics with the given code.
	 */
	public void registerCodeActionParticipant(IXMLErrorCode code, ICodeActionParticipant participant) {
		// computeIfAbsent creates the list atomically, so two registrations racing on a new code
		// share one list. Registering the same participant twice adds it twice, and it is then
		// called twice.
		codeActionParticipants.computeIfAbsent(code.getCode(), c -> new CopyOnWriteArrayList<>()).add(participant);
	}

	public void unregisterCodeActionParticipant(IXMLErrorCode code, ICodeActionParticipant participant) {
		List<ICodeActionParticipant> participants = codeActionParticipants.get(code.getCode());
		if (participants != null) {
			// Removes a single occurrence; a participant registered twice for the code stays
			// registered once.
			participants.remove(participant);
		}
	}

	/**
	 * The participants registered for the diagnostics with the given code.
	 */
	public List<ICodeActionParticipant> getCodeActionParticipants(String code) {
		// An unknown code gives an immutable empty list, so callers loop zero times and must not
		// add to the result.
		return codeActionParticipants.getOrDefault(code, List.of());
	}

	public <T> void registerComponent(Class<T> type, T component) {
		// ConcurrentHashMap rejects null, so a null component throws NullPointerException instead
		// of clearing the entry.
		components.put(type, component);
	}

	public <T> T getComponent(Class<T> type) {
		// Loading the extensions first means components registered in some extension's start are
		// already present on the first read.
		initializeIfNeeded();
		// An absent class gives null, since casting null yields null.
		return type.cast(components.get(type));
	}

	public URIResolverExtensionManager getResolverExtensionManager() {
		return resolverExtensionManager;
	}

	public IXMLDocumentProvider getDocumentProvider() {
		return documentProvider;
	}

	public void setDocumentProvider(IXMLDocumentProvider documentProvider) {
		this.documentProvider = documentProvider;
	}

	/**
	 * Returns the document of the URI that the document provider gives, or null
	 * when there is no provider or no such document.
	 */
	public DOMDocument getDocument(String uri) {
		return documentProvider != null ? documentProvider.getDocument(uri) : null;
	}
}
