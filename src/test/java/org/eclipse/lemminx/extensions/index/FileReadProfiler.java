/*
 * Compares heap use for two ways of reading one fixed file: Files.readString loads it whole, while
 * a BufferedReader reads it one char at a time. Each of ITERATIONS rounds runs both strategies in
 * that order and prints one table row per strategy. Each row shows used heap before, at peak and
 * after, where used heap is total minus free memory, measured after requesting garbage collection.
 */
package org.eclipse.lemminx.extensions.index;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileReadProfiler {

    static final Path  FILE       = Path.of("C:/Users/someuser/Downloads/TestXML/TestXML/AUTOSAR_00048.xsd");
    static final int   ITERATIONS = 5;

    public static void main(String[] args) throws IOException {
        // If the file is absent, the program prints a message and returns instead of failing on
        // the first read.
        if (!Files.exists(FILE)) {
            System.err.println("File not found: " + FILE);
            return;
        }

        long fileBytes = Files.size(FILE);
        System.out.printf("File : %s%n", FILE.getFileName());
        System.out.printf("Size : %s%n%n", fmt(fileBytes));
        // These column widths match the row formats printed by both benchmark methods.
        System.out.printf("%-6s  %-30s  %-12s  %-12s  %-12s%n", "Iter", "Strategy", "Before", "Peak", "After");
        System.out.println("-".repeat(80));

        for (int i = 1; i <= ITERATIONS; i++) {
            benchReadString(i);
            benchReaderCharByChar(i);
            // Separates rounds with a blank line, but adds none after the last round.
            if (i < ITERATIONS) System.out.println();
        }
    }

    /** Files.readString - reads the whole file into a String. */
    private static void benchReadString(int iter) throws IOException {
        gc();
        long before = usedMemory();

        String text = Files.readString(FILE);

        // The peak is sampled once, right after the whole file is held in the string.
        long peak  = usedMemory();
        int  len   = text.length();

        gc();
        long after = usedMemory();

        System.out.printf("%-6d  %-30s  %-12s  %-12s  %-12s  (len=%d)%n",
                iter, "Files.readString",
                fmt(before), fmt(peak), fmt(after), len);
    }

    /** BufferedReader read() one char at a time. */
    private static void benchReaderCharByChar(int iter) throws IOException {
        gc();
        long before = usedMemory();
        // Peak starts at the before value. A file shorter than 100,000 characters is never
        // sampled, so its reported peak equals before.
        long peak   = before;
        int  count  = 0;

        try (BufferedReader reader = Files.newBufferedReader(FILE)) {
            int ch;
            while ((ch = reader.read()) != -1) {
                count++;
                // Sample peak every 100K chars
                if (count % 100_000 == 0) {
                    long m = usedMemory();
                    if (m > peak) peak = m;
                }
            }
        }

        gc();
        long after = usedMemory();

        System.out.printf("%-6d  %-30s  %-12s  %-12s  %-12s  (chars=%d)%n",
                iter, "BufferedReader char-by-char",
                fmt(before), fmt(peak), fmt(after), count);
    }

    private static long usedMemory() {
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    private static void gc() {
        // System.gc is only a request. Calling it twice and then pausing 50 ms gives the collector
        // more chance to finish before memory is read.
        System.gc();
        System.gc();
        try { Thread.sleep(50); } catch (InterruptedException ignored) {}
    }

    private static String fmt(long bytes) {
        // For example, 1,572,864 bytes prints as "1.50MB", 2,048 prints as "2.0KB", and 512 prints
        // as "512B".
        if (Math.abs(bytes) >= 1_048_576) return String.format("%.2fMB", bytes / 1_048_576.0);
        if (Math.abs(bytes) >= 1_024)     return String.format("%.1fKB", bytes / 1_024.0);
        return bytes + "B";
    }
}
