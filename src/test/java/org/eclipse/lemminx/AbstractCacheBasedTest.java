package org.eclipse.lemminx;

/**
 * Base class of the tests that may load grammars.
 */
public abstract class AbstractCacheBasedTest {
}
