/*
 * Sets bits of a long array by double hashing: each name gets two 64-bit hashes, and probe i is
 * bit (h1 + i*h2) mod bitCount. fromBits rebuilds a filter from what getBits, getBitCount and
 * getHashCount return.
 */
package org.eclipse.lemminx.extensions.index;

import java.util.Collection;

/**
 * Immutable Bloom filter over character sequences: no false negatives, a small rate of false
 * positives. Hashing uses the characters (never {@code hashCode()}), so equal content matches
 * whatever the {@link CharSequence} type.
 */
public final class BloomFilter {

	/**
	 * With 9.6 bits per name and 7 probes, the false-positive rate is about 1%.
	 */
	private static final double BITS_PER_NAME = 9.6;
	private static final int HASH_COUNT = 7;
	private static final long FNV_BASIS = 0xCBF29CE484222325L;
	private static final long FNV_PRIME = 0x100000001B3L;
	private static final long SEED2 = 0x9E3779B97F4A7C15L;

	private final long[] bits;
	private final int bitCount;
	private final int hashCount;

	private BloomFilter(long[] bits, int bitCount, int hashCount) {
		this.bits = bits;
		this.bitCount = bitCount;
		this.hashCount = hashCount;
	}

	public static BloomFilter create(Collection<? extends CharSequence> names) {
		// 100 names give ceil(960 / 64) = 15 words; an empty collection still gets one word, so
		// the modulo in index never divides by zero.
		int words = Math.max(1, (int) Math.ceil(names.size() * BITS_PER_NAME / 64));
		BloomFilter filter = new BloomFilter(new long[words], words * 64, HASH_COUNT);
		for (CharSequence name : names) {
			if (name != null && name.length() > 0) {
				long h1 = hash(name, 0);
				// Forcing h2 odd keeps it nonzero, and with a bit count that is a multiple of 64,
				// the probes step off the first bit.
				long h2 = hash(name, SEED2) | 1;
				for (int i = 0; i < filter.hashCount; i++) {
					int bit = filter.index(h1, h2, i);
					// For bit 70 this is word 70 >>> 6 = 1, and since the shift uses only the low
					// six bits, it sets bit 6 of that word.
					filter.bits[bit >>> 6] |= 1L << bit;
				}
			}
		}
		return filter;
	}

	public static BloomFilter fromBits(long[] bits, int bitCount, int hashCount) {
		return new BloomFilter(bits, bitCount, hashCount);
	}

	public boolean mightContain(CharSequence name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		long h1 = hash(name, 0);
		long h2 = hash(name, SEED2) | 1;
		for (int i = 0; i < hashCount; i++) {
			int bit = index(h1, h2, i);
			if ((bits[bit >>> 6] & (1L << bit)) == 0) {
				return false;
			}
		}
		return true;
	}

	public long[] getBits() {
		return bits.clone();
	}

	public int getBitCount() {
		return bitCount;
	}

	public int getHashCount() {
		return hashCount;
	}

	private int index(long h1, long h2, int i) {
		// The unsigned remainder keeps the index in [0, bitCount) even when the wrapped sum is
		// negative.
		return (int) Long.remainderUnsigned(h1 + i * h2, bitCount);
	}

	/** FNV-1a over both bytes of each char, then the murmur3 finaliser. */
	private static long hash(CharSequence s, long seed) {
		long h = FNV_BASIS ^ seed;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			h = (h ^ (c & 0xFF)) * FNV_PRIME;
			h = (h ^ (c >>> 8)) * FNV_PRIME;
		}
		h ^= h >>> 33;
		h *= 0xFF51AFD7ED558CCDL;
		h ^= h >>> 33;
		h *= 0xC4CEB9FE1A85EC53L;
		h ^= h >>> 33;
		return h;
	}
}
