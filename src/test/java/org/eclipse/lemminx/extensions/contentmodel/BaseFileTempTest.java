package org.eclipse.lemminx.extensions.contentmodel;

import org.eclipse.lemminx.AbstractCacheBasedTest;

/**
 * Base class of the tests that bind documents to grammar files.
 */
public class BaseFileTempTest extends AbstractCacheBasedTest {
}
