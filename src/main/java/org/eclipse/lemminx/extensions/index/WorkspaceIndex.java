package org.eclipse.lemminx.extensions.index;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Index of the XML-family files of a workspace. Each file keeps its grammar references and a
 * Bloom filter of its names, so that {@link #findReferencingFiles(String)} can tell which files
 * may mention a name. A file larger than its head limit is read only up to the limit and is then
 * a candidate for every name.
 */
public class WorkspaceIndex {

	/**
	 * Progress of {@link WorkspaceIndex#scanDirectory}: {@code total} is 0 while files are being
	 * discovered, then the number of files found while they are indexed.
	 */
	@FunctionalInterface
	public interface ScanProgressListener {
		void onProgress(int indexed, int total, Path file);
	}

	private static final List<String> EXTENSIONS = List.of(".xml", ".xsd", ".dtd", ".rng", ".rnc", ".wsdl",
			".xsl", ".xslt");
	private static final int DISCOVERY_STEP = 100;

	private record Entry(List<GrammarReference> refs, BloomFilter names, boolean partial) {
	}

	private final Map<String, Entry> entries = Collections.synchronizedMap(new LinkedHashMap<>());
	private volatile HeadLimitRules headLimits = new HeadLimitRules(Map.of());
	private volatile List<IIndexFileScannerContributor> contributors = List.of();
	private volatile CompletableFuture<Void> scanCompletedFuture = new CompletableFuture<>();

	/** Indexes the file, replacing its previous entry. */
	public void indexFile(Path file) throws IOException {
		int limit = headLimits.limitFor(file);
		int maxChars = Files.size(file) > limit ? limit : Integer.MAX_VALUE;
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new HashSet<>();
		boolean partial = IndexFileScanner.scan(file, maxChars, contributors, new ArrayList<>(), refs, names);
		entries.put(file.toUri().toString(), new Entry(List.copyOf(refs), BloomFilter.create(names), partial));
	}

	public void removeFile(Path file) {
		entries.remove(file.toUri().toString());
	}

	public int size() {
		return entries.size();
	}

	/** Removes every entry and resets the scan-completed flag. */
	public synchronized void clear() {
		entries.clear();
		if (scanCompletedFuture.isDone()) {
			scanCompletedFuture = new CompletableFuture<>();
		}
	}

	public synchronized void markScanCompleted() {
		scanCompletedFuture.complete(null);
	}

	public boolean isScanCompleted() {
		return scanCompletedFuture.isDone();
	}

	/** Completes when {@link #markScanCompleted()} is called. */
	public CompletableFuture<Void> whenScanCompleted() {
		return scanCompletedFuture;
	}

	/** The URIs of the files that may mention the name (partially indexed files always may). */
	public List<String> findReferencingFiles(String name) {
		List<String> uris = new ArrayList<>();
		synchronized (entries) {
			entries.forEach((uri, entry) -> {
				if (entry.partial() || entry.names().mightContain(name)) {
					uris.add(uri);
				}
			});
		}
		return uris;
	}

	/** The grammar references of the indexed file, as of its indexing; empty when it is not indexed. */
	public List<GrammarReference> getReferences(String uri) {
		Entry entry = entries.get(uri);
		return entry != null ? entry.refs() : List.of();
	}

	/**
	 * The grammar references of the indexed file as it is now: scanned from the given text (an
	 * editor's) when not null, scanned again in full when the file was indexed only up to its head
	 * limit, else as indexed.
	 */
	public List<GrammarReference> getCurrentReferences(String uri, String text) {
		Entry entry = entries.get(uri);
		if (entry == null) {
			return List.of();
		}
		if (text == null && !entry.partial()) {
			return entry.refs();
		}
		Path file = Paths.get(URI.create(uri));
		List<GrammarReference> refs = new ArrayList<>();
		try {
			if (text != null) {
				IndexFileScanner.scan(file, new StringReader(text), Integer.MAX_VALUE, contributors, new ArrayList<>(),
						refs, new HashSet<>());
			} else {
				IndexFileScanner.scan(file, Integer.MAX_VALUE, contributors, new ArrayList<>(), refs, new HashSet<>());
			}
		} catch (IOException e) {
			return entry.refs();
		}
		return refs;
	}

	/** Sets the head limits: a size string (see XMLWorkspaceIndexSettings) per file glob. */
	public void setHeadLimits(Map<String, String> headLimits) {
		this.headLimits = new HeadLimitRules(headLimits);
	}

	public void setFileScannerContributors(List<? extends IIndexFileScannerContributor> contributors) {
		this.contributors = List.copyOf(contributors);
	}

	public void scanDirectory(Path root) throws IOException {
		scanDirectory(root, null);
	}

	public void scanDirectory(Path root, ScanProgressListener listener) throws IOException {
		scanDirectory(root, listener, Set.of());
	}

	/**
	 * Indexes the XML-family files under the root, skipping folders whose name is excluded and
	 * files that cannot be read. It does not mark the scan completed.
	 */
	public void scanDirectory(Path root, ScanProgressListener listener, Set<String> excludedDirNames)
			throws IOException {
		List<Path> files = new ArrayList<>();
		Files.walkFileTree(root, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
				return !dir.equals(root) && excludedDirNames.contains(dir.getFileName().toString())
						? FileVisitResult.SKIP_SUBTREE
						: FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				if (attrs.isRegularFile() && isIndexable(file)) {
					files.add(file);
					if (listener != null && files.size() % DISCOVERY_STEP == 0) {
						listener.onProgress(files.size(), 0, file);
					}
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException e) {
				return FileVisitResult.CONTINUE;
			}
		});
		for (int i = 0; i < files.size(); i++) {
			Path file = files.get(i);
			try {
				indexFile(file);
			} catch (IOException e) {
				// unreadable file: not indexed
			}
			if (listener != null) {
				listener.onProgress(i + 1, files.size(), file);
			}
		}
	}

	/** True for the XML-family extensions and the files a contributor scans. */
	boolean isIndexable(Path file) {
		String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
		return EXTENSIONS.stream().anyMatch(name::endsWith)
				|| contributors.stream().anyMatch(contributor -> contributor.canScan(file));
	}
}
