package org.eclipse.lemminx.extensions.index;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.lemminx.services.extensions.IWatchedFilesContext;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests for {@link WorkspaceIndexPlugin}.
 *
 * <ul>
 *   <li>{@code didChangeWatchedFiles} must NOT index files when the plugin is
 *       disabled, but must still remove deleted files.</li>
 *   <li>{@code updateCatalogPaths} must NOT evict catalogs located within a
 *       workspace root when removed from the {@code xml.catalogs} setting;
 *       only catalogs outside all workspace roots are evicted.</li>
 * </ul>
 */
public class WorkspaceIndexPluginTest {

	@TempDir
	Path tempDir;

	private WorkspaceIndexPlugin plugin;
	private WorkspaceIndex workspaceIndex;

	@BeforeEach
	public void setUp() throws Exception {
		plugin = new WorkspaceIndexPlugin();
		// The plugin's own private index is read so that assertions see exactly what the plugin
		// changes. Renaming the field "workspaceIndex" makes every test fail in setup.
		workspaceIndex = getIndex(plugin);
	}

	// ===== didChangeWatchedFiles: disabled behaviour =====

	@Test
	public void testDidChangeWatchedFiles_created_doesNotIndexWhenDisabled() throws Exception {
		setEnabled(plugin, false);
		Path xml = writeFile("order.xml", "<?xml-model href=\"schema.xsd\"?>\n<order/>");

		plugin.didChangeWatchedFiles(
				List.of(new FileEvent(xml.toUri().toString(), FileChangeType.Created)),
				NO_OP_CONTEXT);

		Assertions.assertEquals(0, workspaceIndex.size(),
				"Created event must not index file when plugin is disabled");
	}

	@Test
	public void testDidChangeWatchedFiles_changed_doesNotIndexWhenDisabled() throws Exception {
		setEnabled(plugin, false);
		Path xml = writeFile("order.xml", "<?xml-model href=\"schema.xsd\"?>\n<order/>");

		plugin.didChangeWatchedFiles(
				List.of(new FileEvent(xml.toUri().toString(), FileChangeType.Changed)),
				NO_OP_CONTEXT);

		Assertions.assertEquals(0, workspaceIndex.size(),
				"Changed event must not index file when plugin is disabled");
	}

	@Test
	public void testDidChangeWatchedFiles_deleted_removesFromIndexEvenWhenDisabled() throws Exception {
		// Pre-index the file so it's in the workspace.
		Path xml = writeFile("order.xml", "<?xml-model href=\"schema.xsd\"?>\n<order/>");
		// The file is indexed directly, bypassing the plugin, so it is present before the plugin
		// is disabled.
		workspaceIndex.indexFile(xml);
		Assertions.assertEquals(1, workspaceIndex.size());
		setEnabled(plugin, false);

		plugin.didChangeWatchedFiles(
				List.of(new FileEvent(xml.toUri().toString(), FileChangeType.Deleted)),
				NO_OP_CONTEXT);

		Assertions.assertEquals(0, workspaceIndex.size(),
				"Deleted event must remove file even when plugin is disabled");
		// The reverse lookup by grammar location must be cleared too, not just the file count.
		Assertions.assertTrue(workspaceIndex.findReferencingFiles("schema.xsd").isEmpty());
	}

	// ===== didChangeWatchedFiles: enabled behaviour =====

	@Test
	public void testDidChangeWatchedFiles_created_indexesWhenEnabled() throws Exception {
		setEnabled(plugin, true);
		Path xml = writeFile("order.xml", "<?xml-model href=\"schema.xsd\"?>\n<order/>");

		plugin.didChangeWatchedFiles(
				List.of(new FileEvent(xml.toUri().toString(), FileChangeType.Created)),
				NO_OP_CONTEXT);

		Assertions.assertEquals(1, workspaceIndex.size(),
				"Created event must index file when plugin is enabled");
		Assertions.assertFalse(workspaceIndex.findReferencingFiles("schema.xsd").isEmpty());
	}

	@Test
	public void testDidChangeWatchedFiles_created_requestsRefreshOnlyWhenGrammarRefsFound()
			throws Exception {
		setEnabled(plugin, true);

		// File WITH a grammar reference — refresh must be requested.
		Path withRef = writeFile("with-ref.xml", "<?xml-model href=\"schema.xsd\"?>\n<root/>");
		// Each event gets a fresh context so a flag set by the first event cannot satisfy the
		// second assertion.
		TrackingContext ctxWithRef = new TrackingContext();
		plugin.didChangeWatchedFiles(
				List.of(new FileEvent(withRef.toUri().toString(), FileChangeType.Created)),
				ctxWithRef);
		Assertions.assertTrue(ctxWithRef.codeLensRefreshRequested,
				"Refresh must be requested when file contains grammar references");

		// File WITHOUT grammar references — refresh must NOT be requested.
		Path noRef = writeFile("no-ref.xml", "<root/>");
		TrackingContext ctxNoRef = new TrackingContext();
		plugin.didChangeWatchedFiles(
				List.of(new FileEvent(noRef.toUri().toString(), FileChangeType.Created)),
				ctxNoRef);
		Assertions.assertFalse(ctxNoRef.codeLensRefreshRequested,
				"Refresh must NOT be requested when file has no grammar references");
	}

	// ===== updateCatalogPaths =====

	@Test
	public void testUpdateCatalogPaths_doesNotEvictCatalogInsideWorkspaceRoot() throws Exception {
		// Catalog file is a .xml inside the workspace root, so it must not be
		// evicted when the catalog setting is cleared.
		Path catalog = writeFile("catalog.xml",
				"<?xml version=\"1.0\"?>\n<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\"/>");
		// The catalog is indexed directly, as though it had been found under the workspace root.
		workspaceIndex.indexFile(catalog);

		Assertions.assertEquals(1, workspaceIndex.size());

		// Workspace root is the tempDir; catalog is inside it.
		setWorkspaceFolders(plugin, List.of(asWorkspaceFolder(tempDir)));
		// Simulate: this catalog was added via xml.catalogs.
		setCurrentCatalogPaths(plugin, new String[]{catalog.toUri().toString()});

		// Clear the catalog setting.
		invokeUpdateCatalogPaths(plugin, new String[0]);

		// Catalog must still be indexed (it lives inside the workspace root).
		Assertions.assertEquals(1, workspaceIndex.size(),
				"Catalog inside workspace root must stay indexed when removed from xml.catalogs");
	}

	@Test
	public void testUpdateCatalogPaths_evictsCatalogOutsideWorkspaceRoot() throws Exception {
		// Index the catalog under a path that is NOT inside any workspace root.
		Path catalog = writeFile("catalog.xml",
				"<?xml version=\"1.0\"?>\n<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\"/>");
		workspaceIndex.indexFile(catalog);
		Assertions.assertEquals(1, workspaceIndex.size());

		// No workspace folders — the catalog is outside all roots.
		setWorkspaceFolders(plugin, List.of());
		// Simulate: this catalog was added via xml.catalogs.
		setCurrentCatalogPaths(plugin, new String[]{catalog.toUri().toString()});

		// Clear the catalog setting → externally-indexed catalog must be evicted.
		invokeUpdateCatalogPaths(plugin, new String[0]);

		// With no workspace folders, nothing can keep the catalog, so clearing the setting must
		// empty the index.
		Assertions.assertEquals(0, workspaceIndex.size(),
				"Catalog outside all workspace roots must be evicted "
				+ "when removed from xml.catalogs");
	}

	// ===== Helpers =====

	/** Context that ignores refresh requests. */
	private static final IWatchedFilesContext NO_OP_CONTEXT = new IWatchedFilesContext() {
		// Refresh requests are dropped and always reported as not requested.
		@Override public void requestCodeLensRefresh() {}
		@Override public boolean isCodeLensRefreshRequested() { return false; }
		@Override public void requestDiagnosticsRefresh() {}
		@Override public boolean isDiagnosticsRefreshRequested() { return false; }
	};

	/** Tracks requests so tests can assert when/whether refresh was sent. */
	private static class TrackingContext implements IWatchedFilesContext {
		boolean codeLensRefreshRequested = false;
		boolean diagnosticsRefreshRequested = false;

		@Override public void requestCodeLensRefresh() { codeLensRefreshRequested = true; }
		@Override public boolean isCodeLensRefreshRequested() { return codeLensRefreshRequested; }
		@Override public void requestDiagnosticsRefresh() { diagnosticsRefreshRequested = true; }
		@Override public boolean isDiagnosticsRefreshRequested() { return diagnosticsRefreshRequested; }
	}

	private static WorkspaceIndex getIndex(WorkspaceIndexPlugin plugin) throws Exception {
		// These reflective helpers depend on the private field and method names staying as
		// written. A rename gives NoSuchFieldException or NoSuchMethodException, not a compile
		// error.
		Field f = WorkspaceIndexPlugin.class.getDeclaredField("workspaceIndex");
		f.setAccessible(true);
		return (WorkspaceIndex) f.get(plugin);
	}

	private static void setEnabled(WorkspaceIndexPlugin plugin, boolean enabled) throws Exception {
		Field f = WorkspaceIndexPlugin.class.getDeclaredField("enabled");
		f.setAccessible(true);
		f.set(plugin, enabled);
	}

	private static void setWorkspaceFolders(WorkspaceIndexPlugin plugin,
			List<WorkspaceFolder> folders) throws Exception {
		Field f = WorkspaceIndexPlugin.class.getDeclaredField("workspaceFolders");
		f.setAccessible(true);
		f.set(plugin, folders);
	}

	private static void setCurrentCatalogPaths(WorkspaceIndexPlugin plugin, String[] paths)
			throws Exception {
		Field f = WorkspaceIndexPlugin.class.getDeclaredField("currentCatalogPaths");
		f.setAccessible(true);
		f.set(plugin, paths);
	}

	private static void invokeUpdateCatalogPaths(WorkspaceIndexPlugin plugin, String[] newPaths)
			throws Exception {
		Method m = WorkspaceIndexPlugin.class.getDeclaredMethod(
				"updateCatalogPaths", String[].class);
		m.setAccessible(true);
		// The cast passes the array as the single argument. Without it, invoke would treat the
		// String[] as its varargs array, and an empty array would mean zero arguments and an
		// argument-count error.
		m.invoke(plugin, (Object) newPaths);
	}

	private static WorkspaceFolder asWorkspaceFolder(Path dir) {
		WorkspaceFolder folder = new WorkspaceFolder();
		// The folder URI comes from Path.toUri, the same form used for the catalog URI, so
		// comparing the two stays consistent.
		folder.setUri(dir.toUri().toString());
		return folder;
	}

	private Path writeFile(String name, String content) throws IOException {
		Path file = tempDir.resolve(name);
		// Files.writeString writes UTF-8 and replaces any file of the same name.
		Files.writeString(file, content);
		return file;
	}
}
