package org.eclipse.lemminx.extensions.index;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Memory profiler for {@link WorkspaceIndex}.
 *
 * <h2>How to use</h2>
 * <ol>
 *   <li>Set {@code LOOP_MODE} to {@code false} to scan a full workspace instead of
 *       indexing a single file in a loop</li>
 *   <li>Adjust the path to point to your XSD and/or workspace root</li>
 *   <li>Adjust {@code HEAD_LIMITS} to match your configuration</li>
 *   <li>Run {@link #main} from your IDE or Maven</li>
 * </ol>
 *
 * <h2>Output interpretation</h2>
 * Each row prints the used heap before and after indexing, and the delta between them.
 * An out-of-memory error stops the run and is reported as {@code OOM}.
 */
public class WorkspaceIndexProfiler {

    // =========================================================================
    // ▼▼▼  CONFIGURE HERE  ▼▼▼
    // =========================================================================

    /**
     * Single XSD/XML file to stress-test in a tight loop.
     */
    static final Path AUTOSAR_XSD = Path.of("C:/Users/devuser/Downloads/TestXML/TestXML/AUTOSAR_00048.xsd");

    /** Full workspace directory to recursively profile — used only when loop mode is off. */
    static final Path WORKSPACE_ROOT = Path.of("C:/Users/devuser/Downloads/TestXML/TestXML");

    /** How many times to index the file in loop mode. */
    static final int LOOP_ITERATIONS = 20;
    
    /** Set to false to use workspace scan mode instead of the loop. */
    static final boolean LOOP_MODE = true;

    /**
     * Head limits passed to the index. An empty map means the full file is indexed.
     */
    static final Map<String, String> HEAD_LIMITS = Collections.emptyMap();

    // =========================================================================
    // ▲▲▲  CONFIGURE HERE  ▲▲▲
    // =========================================================================

    public static void main(String[] args) throws IOException {
        WorkspaceIndex index = new WorkspaceIndex();
        // Limits are set before any indexing so that every row is measured under the same
        // configuration.
        index.setHeadLimits(HEAD_LIMITS);

        System.out.printf("Mode: %s%n", LOOP_MODE ? "LOOP x" + LOOP_ITERATIONS : "WORKSPACE SCAN");
        System.out.printf("Head limits: %s%n%n", HEAD_LIMITS.isEmpty() ? "none (full file)" : HEAD_LIMITS);

        if (LOOP_MODE) {
            runLoop(index);
        } else {
            runScan(index);
        }
    }

    // =========================================================================
    // Loop mode — index the same file LOOP_ITERATIONS times, measure heap after each
    // =========================================================================

    private static void runLoop(WorkspaceIndex index) throws IOException {
        // A missing file returns early here, before Files.size would throw.
        if (!Files.exists(AUTOSAR_XSD)) {
            System.err.println("File not found: " + AUTOSAR_XSD);
            return;
        }

        long fileBytes = Files.size(AUTOSAR_XSD);
        System.out.printf("File: %s  (%s)%n%n", AUTOSAR_XSD.getFileName(), fmt(fileBytes));
        System.out.printf("%-6s  %-12s  %-12s  %-12s%n", "Iter", "Before", "After", "Delta");
        System.out.println("-".repeat(50));

        // The same index is reused on every iteration. A delta that stays positive each round
        // means re-indexing the same file keeps adding retained memory.
        for (int i = 1; i <= LOOP_ITERATIONS; i++) {
            gc();
            long before = usedMemory();
            try {
                index.indexFile(AUTOSAR_XSD);
            } catch (OutOfMemoryError e) {
                System.out.printf("%-6d  %-12s  OOM%n", i, fmt(before));
                return;
            }
            gc();
            long after = usedMemory();

            System.out.printf("%-6d  %-12s  %-12s  %-12s%n",
                    i, fmt(before), fmt(after), fmtDelta(after - before));
        }
    }

    // =========================================================================
    // Workspace scan mode — indexes all matching XML files recursively
    // =========================================================================

    private static void runScan(WorkspaceIndex index) throws IOException {
        List<Path> files = collectXmlFiles(WORKSPACE_ROOT);
        System.out.printf("Found %d XML-family files%n%n", files.size());
        System.out.printf("%-50s  %-10s  %-12s  %-12s  %-12s%n",
                "File", "Size", "Before", "After", "Delta");
        System.out.println("-".repeat(102));

        for (Path file : files) {
            gc();
            long before = usedMemory();
            long fileBytes = Files.size(file);
            try {
                index.indexFile(file);
            } catch (OutOfMemoryError e) {
                System.out.printf("%-50s  %-10s  %-12s  OOM%n",
                        shorten(file), fmt(fileBytes), fmt(before));
                return;
            }
            gc();
            long after = usedMemory();

            System.out.printf("%-50s  %-10s  %-12s  %-12s  %-12s%n",
                    shorten(file), fmt(fileBytes), fmt(before), fmt(after),
                    fmtDelta(after - before));
        }
    }

    private static List<Path> collectXmlFiles(Path root) throws IOException {
        List<Path> result = new ArrayList<>();
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // The name is lower-cased so that upper-case extensions such as ".XSD" also match.
                String name = file.getFileName().toString().toLowerCase();
                if (name.endsWith(".xml") || name.endsWith(".xsd") || name.endsWith(".dtd")
                        || name.endsWith(".rng") || name.endsWith(".rnc")
                        || name.endsWith(".wsdl") || name.endsWith(".xsl") || name.endsWith(".xslt")) {
                    result.add(file);
                }
                return FileVisitResult.CONTINUE;
            }
        });
        // Largest files first
        result.sort((a, b) -> {
            // The arguments are swapped (b, a), so the sort is descending. The biggest files are
            // indexed first, and an OOM tends to show up early in the run.
            try { return Long.compare(Files.size(b), Files.size(a)); }
            catch (IOException e) { return 0; }
        });
        return result;
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private static long usedMemory() {
        Runtime rt = Runtime.getRuntime();
        // This is the heap in use: the committed heap minus its free part. It ignores heap not yet
        // committed. Example: total 512MB and free 200MB gives 312MB.
        return rt.totalMemory() - rt.freeMemory();
    }

    private static void gc() {
        // System.gc() is only a request. Calling it twice and then pausing gives the collector a
        // chance to finish, so the readings reflect retained objects rather than leftover garbage.
        System.gc();
        System.gc();
        try { Thread.sleep(50); } catch (InterruptedException ignored) { }
    }

    private static String fmt(long bytes) {
        // Math.abs lets negative deltas scale too. Example: 1536 gives "1.5KB" and -2097152 gives
        // "-2.0MB". String.format uses the default locale's decimal separator.
        if (Math.abs(bytes) >= 1024 * 1024) return String.format("%.1fMB", bytes / (1024.0 * 1024));
        if (Math.abs(bytes) >= 1024) return String.format("%.1fKB", bytes / 1024.0);
        return bytes + "B";
    }

    private static String fmtDelta(long bytes) {
        String s = fmt(bytes);
        // Only positive deltas get "+". A negative value already carries "-", and zero prints as
        // "0B".
        return bytes > 0 ? "+" + s : s;
    }

    private static String shorten(Path p) {
        String s = p.toString();
        // Paths longer than 50 characters keep their last 47 characters after "...", so the cell
        // stays 50 wide to fit the %-50s column.
        return s.length() > 50 ? "..." + s.substring(s.length() - 47) : s;
    }
}
