/*
 * Exercises BloomFilter through its two factories and its query method. create builds a filter
 * from a list of names, and fromBits rebuilds one from a saved long array, a bit count and a hash
 * count. mightContain answers queries on String or other CharSequence input. The tests check that
 * added names are never missed, that chosen absent names are rejected, and that the measured false
 * positive rate stays under a ceiling. They also cover serialization round trips, sizing, and
 * parallel reads on one shared filter.
 */
package org.eclipse.lemminx.extensions.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class BloomFilterTest {

    @Test
    public void testAddedElementIsFound() {
        BloomFilter filter = BloomFilter.create(List.of("schema.xsd"));
        Assertions.assertTrue(filter.mightContain("schema.xsd"));
    }

    @Test
    public void testMultipleElementsFound() {
        BloomFilter filter = BloomFilter.create(List.of("schema.xsd", "types.xsd", "common.dtd"));
        Assertions.assertTrue(filter.mightContain("schema.xsd"));
        Assertions.assertTrue(filter.mightContain("types.xsd"));
        Assertions.assertTrue(filter.mightContain("common.dtd"));
    }

    @Test
    public void testNonAddedElementNotFound() {
        BloomFilter filter = BloomFilter.create(List.of("schema.xsd"));
        // A Bloom filter may answer true for names it never saw. This negative is stable only
        // because hashing is deterministic and "other.xsd" hits at least one bit left unset by
        // "schema.xsd".
        Assertions.assertFalse(filter.mightContain("other.xsd"));
    }

    @Test
    public void testEmptyFilter() {
        BloomFilter filter = BloomFilter.create(Collections.emptyList());
        // With nothing added no bit is set, so any query must come back false.
        Assertions.assertFalse(filter.mightContain("anything"));
    }

    @Test
    public void testNullAndEmptyName() {
        BloomFilter filter = BloomFilter.create(List.of("test"));
        // Null and the empty string must give false without throwing, even though the filter holds
        // a real entry.
        Assertions.assertFalse(filter.mightContain(null));
        Assertions.assertFalse(filter.mightContain(""));
    }

    @Test
    public void testNoFalseNegativesSmallSet() {
        List<String> names = List.of(
            "PersonType", "AddressType", "OrderType", "ItemType", "CustomerType"
        );
        BloomFilter filter = BloomFilter.create(names);
        for (String name : names) {
            Assertions.assertTrue(filter.mightContain(name),
                "Expected to find: " + name);
        }
    }

    @Test
    public void testNoFalseNegativesLargeSet() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            names.add("symbol_" + i);
        }
        // A thousand entries pushes the sizing well past the minimum, so no-false-negatives is
        // checked on a larger bit array.
        BloomFilter filter = BloomFilter.create(names);
        for (String name : names) {
            Assertions.assertTrue(filter.mightContain(name),
                "Expected to find: " + name);
        }
    }

    @Test
    public void testFalsePositiveRateUnder5Percent() {
        List<String> added = new ArrayList<>();
        for (int i = 0; i < 500; i++) {
            added.add("added_" + i);
        }
        // The filter is sized for 500 names, then probed with 10,000 names that were never added.
        BloomFilter filter = BloomFilter.create(added);

        int falsePositives = 0;
        int probes = 10_000;
        Set<String> addedSet = new HashSet<>(added);

        for (int i = 0; i < probes; i++) {
            String candidate = "probe_" + i;
            // With the "probe_" and "added_" prefixes the set check never excludes a candidate, so
            // every true answer counts as a false positive.
            if (!addedSet.contains(candidate) && filter.mightContain(candidate)) {
                falsePositives++;
            }
        }

        // The comparison is strict: 499 false positives gives 0.0499 and passes, while 500 gives
        // exactly 0.05 and fails.
        double fpr = (double) falsePositives / probes;
        Assertions.assertTrue(fpr < 0.05,
            "False positive rate " + fpr + " exceeds 5%");
    }

    @Test
    public void testXsdTypeNames() {
        BloomFilter filter = BloomFilter.create(List.of(
            "xs:complexType", "xs:simpleType", "xs:element",
            "xs:attribute", "xs:sequence", "xs:choice",
            "xs:all", "xs:group"));
        Assertions.assertTrue(filter.mightContain("xs:complexType"));
        Assertions.assertTrue(filter.mightContain("xs:element"));
        // xs:annotation shares the "xs:" prefix with every added entry, yet must still be reported
        // absent.
        Assertions.assertFalse(filter.mightContain("xs:annotation"));
    }

    @Test
    public void testGrammarFilePaths() {
        BloomFilter filter = BloomFilter.create(List.of(
            "schemas/common/types.xsd",
            "../shared/address.xsd",
            "http://example.com/schema.xsd"));
        Assertions.assertTrue(filter.mightContain("schemas/common/types.xsd"));
        Assertions.assertTrue(filter.mightContain("../shared/address.xsd"));
        Assertions.assertTrue(filter.mightContain("http://example.com/schema.xsd"));
    }

    @Test
    public void testNamespaceUris() {
        BloomFilter filter = BloomFilter.create(List.of(
            "http://www.w3.org/2001/XMLSchema",
            "http://www.w3.org/2001/XMLSchema-instance",
            "urn:oasis:names:tc:xliff:document:2.0"));
        Assertions.assertTrue(filter.mightContain("http://www.w3.org/2001/XMLSchema"));
        Assertions.assertTrue(filter.mightContain("urn:oasis:names:tc:xliff:document:2.0"));
    }

    @Test
    public void testCaseSensitive() {
        BloomFilter filter = BloomFilter.create(List.of("PersonType"));
        Assertions.assertTrue(filter.mightContain("PersonType"));
        // Lowercase and uppercase variants must miss, so the hashing works on exact characters
        // with no case folding.
        Assertions.assertFalse(filter.mightContain("persontype"));
        Assertions.assertFalse(filter.mightContain("PERSONTYPE"));
    }

    @Test
    public void testSingleCharacterNames() {
        BloomFilter filter = BloomFilter.create(List.of("a", "b", "c"));
        Assertions.assertTrue(filter.mightContain("a"));
        Assertions.assertTrue(filter.mightContain("b"));
        Assertions.assertTrue(filter.mightContain("c"));
        Assertions.assertFalse(filter.mightContain("d"));
    }

    @Test
    public void testVeryLongNames() {
        String longName = "a".repeat(10_000);
        BloomFilter filter = BloomFilter.create(List.of(longName));
        Assertions.assertTrue(filter.mightContain(longName));
        // A name one character shorter than an added 10,000-character name must not match.
        Assertions.assertFalse(filter.mightContain("a".repeat(9_999)));
    }

    @Test
    public void testDuplicateNames() {
        // Adding the same name three times must still leave it findable.
        BloomFilter filter = BloomFilter.create(List.of("dup", "dup", "dup"));
        Assertions.assertTrue(filter.mightContain("dup"));
    }

    @Test
    public void testSerializationRoundTrip() {
        List<String> names = List.of("schema.xsd", "types.xsd", "PersonType", "AddressType");
        BloomFilter original = BloomFilter.create(names);

        // The bit array, bit count and hash count are the three values fromBits needs to rebuild
        // an equivalent filter.
        long[] bits = original.getBits();
        int bitCount = original.getBitCount();
        int hashCount = original.getHashCount();

        // Arrays.copyOf gives the restored filter its own array, so it answers from separate
        // storage rather than the original's.
        BloomFilter restored = BloomFilter.fromBits(
            Arrays.copyOf(bits, bits.length), bitCount, hashCount);

        for (String name : names) {
            Assertions.assertTrue(restored.mightContain(name),
                "Restored filter should contain: " + name);
        }
    }

    @Test
    public void testSerializationPreservesNegatives() {
        BloomFilter original = BloomFilter.create(List.of("only-this"));

        BloomFilter restored = BloomFilter.fromBits(
            Arrays.copyOf(original.getBits(), original.getBits().length),
            original.getBitCount(), original.getHashCount());

        Assertions.assertTrue(restored.mightContain("only-this"));
        Assertions.assertFalse(restored.mightContain("not-this"));
    }

    @Test
    public void testFilterBitCountGrowsWithSize() {
        BloomFilter small = BloomFilter.create(List.of("a", "b"));
        BloomFilter large = BloomFilter.create(generateNames(500));
        // 500 names must get more bits than 2 names, so the bit count is derived from the input
        // size.
        Assertions.assertTrue(large.getBitCount() > small.getBitCount());
    }

    @Test
    public void testMinimumBitCount() {
        BloomFilter filter = BloomFilter.create(List.of("single"));
        // Even a single name gets at least 64 bits, which is one long word.
        Assertions.assertTrue(filter.getBitCount() >= 64);
    }

    @Test
    public void testSpecialCharacters() {
        BloomFilter filter = BloomFilter.create(List.of(
            "file:///C:/schemas/types.xsd",
            "name with spaces.xsd",
            "schéma.xsd",
            "名前.xsd"));
        Assertions.assertTrue(filter.mightContain("file:///C:/schemas/types.xsd"));
        Assertions.assertTrue(filter.mightContain("name with spaces.xsd"));
        Assertions.assertTrue(filter.mightContain("schéma.xsd"));
        Assertions.assertTrue(filter.mightContain("名前.xsd"));
    }

    @Test
    public void testCharSequenceInput() {
        BloomFilter filter = BloomFilter.create(List.of("test"));
        StringBuilder sb = new StringBuilder("test");
        // A StringBuilder holding the same characters as an added String must hash to the same
        // bits.
        Assertions.assertTrue(filter.mightContain(sb));
    }

    @Test
    public void testConcurrentReads() throws InterruptedException {
        List<String> names = generateNames(100);
        BloomFilter filter = BloomFilter.create(names);

        List<Thread> threads = new ArrayList<>();
        // An AssertionError thrown inside a worker thread would not fail the test on its own. Each
        // one is collected in this synchronized list, which several threads add to, and checked
        // after all the threads finish.
        List<AssertionError> errors = java.util.Collections.synchronizedList(new ArrayList<>());

        for (int t = 0; t < 8; t++) {
            Thread thread = new Thread(() -> {
                try {
                    for (String name : names) {
                        Assertions.assertTrue(filter.mightContain(name));
                    }
                } catch (AssertionError e) {
                    errors.add(e);
                }
            });
            threads.add(thread);
            thread.start();
        }

        // Joining every thread before the check ensures all reads have finished and every error
        // has been recorded.
        for (Thread thread : threads) {
            thread.join();
        }

        Assertions.assertTrue(errors.isEmpty(),
            "Concurrent reads produced errors");
    }

    @Test
    public void testMemoryEfficiency() {
        BloomFilter filter = BloomFilter.create(generateNames(10_000));
        long[] bits = filter.getBits();
        // Each long takes 8 bytes. The 20,000-byte limit allows at most 2,500 longs, or 160,000
        // bits, which is under 16 bits for each of the 10,000 names.
        long memoryBytes = bits.length * 8L;
        Assertions.assertTrue(memoryBytes < 20_000,
            "Filter for 10K names should use less than 20KB, used: " + memoryBytes);
    }

    /**
     * Builds names of the form "symbol_0" up to "symbol_(count-1)".
     */
    private static List<String> generateNames(int count) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add("symbol_" + i);
        }
        return names;
    }
}
