package org.eclipse.lemminx.extensions.index;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.extensions.catalog.CatalogUtils;
import org.eclipse.lemminx.extensions.contentmodel.settings.ContentModelSettings;
import org.eclipse.lemminx.services.extensions.IWatchedFilesContext;
import org.eclipse.lemminx.services.extensions.IXMLExtension;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lemminx.services.extensions.save.ISaveContext;
import org.eclipse.lemminx.services.extensions.save.ISaveContext.SaveContextType;
import org.eclipse.lemminx.settings.XMLSettingsJSON;
import org.eclipse.lemminx.settings.XMLWorkspaceIndexSettings;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.WorkspaceFolder;

/**
 * The workspace index in the language service: it indexes the workspace folders in the
 * background, follows the files changed on disk and the catalogs of the settings
 * ({@code xml.catalogs}, indexed when outside the folders), and answers the references and code
 * lenses of grammar files and catalog entries. Its settings are {@code xml.workspaceIndex}.
 */
public class WorkspaceIndexPlugin implements IXMLExtension {

	private final WorkspaceIndex workspaceIndex = new WorkspaceIndex();
	private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "xml-workspace-index-scan");
		thread.setDaemon(true);
		return thread;
	});
	private volatile boolean enabled = true;
	private volatile List<WorkspaceFolder> workspaceFolders = List.of();
	private volatile String[] currentCatalogPaths = new String[0];
	private volatile Set<String> excludedDirNames = Set.of();
	/** The head limits and excluded folders of the last scan, null before the first one. */
	private List<Object> lastScanSettings;
	private Future<?> scan;
	private XMLExtensionsRegistry registry;
	private WorkspaceIndexReferenceParticipant referenceParticipant;
	private WorkspaceIndexCodeLensParticipant codeLensParticipant;
	private WorkspaceIndexCatalogReferenceParticipant catalogReferenceParticipant;

	public WorkspaceIndexPlugin() {
		workspaceIndex.setFileScannerContributors(
				ServiceLoader.load(IIndexFileScannerContributor.class).stream().map(ServiceLoader.Provider::get).toList());
	}

	@Override
	public void start(InitializeParams params, XMLExtensionsRegistry registry) {
		this.registry = registry;
		registry.registerComponent(WorkspaceIndex.class, workspaceIndex);
		workspaceFolders = workspaceFoldersOf(params);
		Function<String, String> liveText = uri -> {
			DOMDocument document = registry.getDocument(uri);
			return document != null ? document.getText() : null;
		};
		referenceParticipant = new WorkspaceIndexReferenceParticipant(workspaceIndex, liveText);
		codeLensParticipant = new WorkspaceIndexCodeLensParticipant(workspaceIndex, liveText);
		catalogReferenceParticipant = new WorkspaceIndexCatalogReferenceParticipant(workspaceIndex,
				registry::getDocumentProvider);
		registry.registerReferenceParticipant(referenceParticipant);
		registry.registerReferenceParticipant(catalogReferenceParticipant);
		registry.registerCodeLensParticipant(codeLensParticipant);
	}

	/** The workspace folders, else the root URI; none without params. */
	private static List<WorkspaceFolder> workspaceFoldersOf(InitializeParams params) {
		if (params == null) {
			return List.of();
		}
		if (params.getWorkspaceFolders() != null && !params.getWorkspaceFolders().isEmpty()) {
			return List.copyOf(params.getWorkspaceFolders());
		}
		if (params.getRootUri() == null) {
			return List.of();
		}
		WorkspaceFolder root = new WorkspaceFolder();
		root.setUri(params.getRootUri());
		return List.of(root);
	}

	@Override
	public void stop(XMLExtensionsRegistry registry) {
		scanExecutor.shutdownNow();
		registry.unregisterReferenceParticipant(referenceParticipant);
		registry.unregisterReferenceParticipant(catalogReferenceParticipant);
		registry.unregisterCodeLensParticipant(codeLensParticipant);
		workspaceIndex.clear();
	}

	/**
	 * Reads {@code workspaceIndex} and {@code catalogs} of the {@code xml} settings (or of the
	 * settings themselves, without an {@code xml} member), then scans the workspace when it was
	 * not scanned yet or when the head limits or excluded folders changed.
	 */
	@Override
	public synchronized void doSave(ISaveContext context) {
		if (context.getType() != SaveContextType.SETTINGS) {
			return;
		}
		ContentModelSettings contentModelSettings = ContentModelSettings.from(context.getSettings());
		if (contentModelSettings == null) {
			return;
		}
		String[] catalogs = contentModelSettings.getCatalogs();
		XMLWorkspaceIndexSettings settings = XMLSettingsJSON.read(context.getSettings(),
				XMLWorkspaceIndexSettings.class, "workspaceIndex");
		if (settings == null) {
			settings = new XMLWorkspaceIndexSettings();
		}
		enabled = settings.isEnabled();
		excludedDirNames = Set.copyOf(settings.getExclude());
		workspaceIndex.setHeadLimits(settings.getHeadLimits());
		updateCatalogPaths(catalogs != null ? catalogs : new String[0]);
		List<Object> scanSettings = List.of(settings.getHeadLimits(), excludedDirNames);
		if (enabled && !workspaceFolders.isEmpty() && !scanSettings.equals(lastScanSettings)) {
			lastScanSettings = scanSettings;
			startScan();
		}
	}

	/** Replaces a running scan with a new one. */
	private void startScan() {
		if (scan != null) {
			scan.cancel(true);
		}
		List<Path> roots = workspaceRoots();
		Set<String> excluded = excludedDirNames;
		scan = scanExecutor.submit(() -> scanWorkspace(roots, excluded));
	}

	/**
	 * Indexes the folders and the catalogs outside them, marks the scan completed and refreshes
	 * the lenses of grammar files and the diagnostics of open catalogs. An interrupt stops it.
	 */
	private void scanWorkspace(List<Path> roots, Set<String> excluded) {
		workspaceIndex.clear();
		WorkspaceIndex.ScanProgressListener cancellation = (indexed, total, file) -> {
			if (Thread.currentThread().isInterrupted()) {
				throw new CancellationException();
			}
		};
		try {
			for (Path root : roots) {
				try {
					workspaceIndex.scanDirectory(root, cancellation, excluded);
				} catch (IOException e) {
					// an unreadable folder is not indexed
				}
			}
		} catch (CancellationException e) {
			return;
		}
		for (String catalog : currentCatalogPaths) {
			Path file = catalogPath(catalog);
			if (file != null && !isInWorkspace(file)) {
				indexFile(file);
			}
		}
		workspaceIndex.markScanCompleted();
		registry.refreshCodeLenses(WorkspaceIndexReferenceParticipant::isGrammarFile);
		registry.refreshDiagnostics(CatalogUtils::isCatalog);
	}

	/**
	 * Removes deleted files from the index; when enabled, indexes created and changed files (not
	 * in excluded folders). A code-lens and a diagnostics refresh are asked for when the file has
	 * or had grammar references.
	 */
	public void didChangeWatchedFiles(List<FileEvent> events, IWatchedFilesContext context) {
		for (FileEvent event : events) {
			Path file = WorkspaceIndexReferenceParticipant.toPath(event.getUri());
			if (file == null) {
				continue;
			}
			String uri = file.toUri().toString();
			boolean hadReferences = !workspaceIndex.getReferences(uri).isEmpty();
			if (event.getType() == FileChangeType.Deleted) {
				workspaceIndex.removeFile(file);
			} else if (enabled && workspaceIndex.isIndexable(file) && !isExcluded(file)) {
				indexFile(file);
			}
			if (hadReferences || !workspaceIndex.getReferences(uri).isEmpty()) {
				context.requestCodeLensRefresh();
				context.requestDiagnosticsRefresh();
			}
		}
	}

	/**
	 * Follows a change of {@code xml.catalogs}: a catalog no longer listed leaves the index unless
	 * it lies in a workspace folder; a newly listed one outside the folders is indexed.
	 */
	private void updateCatalogPaths(String[] newPaths) {
		List<String> oldPaths = Arrays.asList(currentCatalogPaths);
		List<String> paths = Arrays.asList(newPaths);
		for (String path : oldPaths) {
			Path file = catalogPath(path);
			if (!paths.contains(path) && file != null && !isInWorkspace(file)) {
				workspaceIndex.removeFile(file);
			}
		}
		for (String path : paths) {
			Path file = catalogPath(path);
			if (enabled && !oldPaths.contains(path) && file != null && !isInWorkspace(file)) {
				indexFile(file);
			}
		}
		currentCatalogPaths = newPaths.clone();
	}

	/** The file of a catalog setting: a {@code file:} URI or a path; null when it is neither. */
	public static Path catalogPath(String catalog) {
		if (catalog.startsWith("file:")) {
			return WorkspaceIndexReferenceParticipant.toPath(catalog);
		}
		try {
			return Paths.get(catalog).toAbsolutePath();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void indexFile(Path file) {
		try {
			workspaceIndex.indexFile(file);
		} catch (IOException e) {
			// an unreadable file is not indexed
		}
	}

	private List<Path> workspaceRoots() {
		return workspaceFolders.stream().map(folder -> WorkspaceIndexReferenceParticipant.toPath(folder.getUri()))
				.filter(Objects::nonNull).toList();
	}

	private boolean isInWorkspace(Path file) {
		return workspaceRoots().stream().anyMatch(file::startsWith);
	}

	/** True when a folder between a workspace root and the file has an excluded name. */
	private boolean isExcluded(Path file) {
		for (Path root : workspaceRoots()) {
			Path folder = file.startsWith(root) ? root.relativize(file).getParent() : null;
			if (folder != null) {
				for (Path name : folder) {
					if (excludedDirNames.contains(name.toString())) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
