package org.eclipse.lemminx.services.extensions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Unit tests for {@link XMLExtensionsRegistry#refreshCodeLenses} and
 * {@link XMLExtensionsRegistry#refreshCodeLenses(java.util.function.Predicate)}.
 *
 * <p>
 * Verifies that each code-lens refresh request made through the registry
 * is forwarded to the registered code-lens refresher.
 * </p>
 */
public class ExtensionRegistryCodeLensRefreshTest {

	private XMLExtensionsRegistry registry;
	private List<Predicate<String>> capturedFilters;

	@BeforeEach
	public void setUp() {
		registry = new XMLExtensionsRegistry();
		// A fresh list per test keeps call counts starting at zero.
		capturedFilters = new ArrayList<>();
		// The refresher records every predicate it receives, so tests can count forwarded calls
		// and probe the filter that was passed through.
		registry.setCodeLensRefresher(pred -> capturedFilters.add(pred));
	}

	// ======================== refreshCodeLenses() ========================

	@Test
	public void testRefreshCodeLensesNoFilter_callsRefresherWithUniversalPredicate() {
		registry.refreshCodeLenses();

		Assertions.assertEquals(1, capturedFilters.size(), "Refresher must be called exactly once");
		Predicate<String> filter = capturedFilters.get(0);
		// The universal predicate must accept every URI, including arbitrary paths
		Assertions.assertTrue(filter.test("schema.xsd"));
		Assertions.assertTrue(filter.test("order.xml"));
		Assertions.assertTrue(filter.test("catalog.xml"));
	}

	// ======================== refreshCodeLenses(Predicate) ========================

	@Test
	public void testRefreshCodeLensesWithFilter_callsRefresherWithGivenPredicate() {
		// Only refresh grammar-file (*.xsd/*.dtd) lenses
		Predicate<String> grammarOnly = uri -> uri.endsWith(".xsd") || uri.endsWith(".dtd");
		// The filter is checked only by its results on sample URIs, not by identity with
		// grammarOnly.
		registry.refreshCodeLenses(grammarOnly);

		Assertions.assertEquals(1, capturedFilters.size(), "Refresher must be called exactly once");
		Predicate<String> filter = capturedFilters.get(0);
		Assertions.assertTrue(filter.test("schema.xsd"), ".xsd must pass the grammar filter");
		Assertions.assertTrue(filter.test("types.dtd"), ".dtd must pass the grammar filter");
		Assertions.assertFalse(filter.test("order.xml"), ".xml must not pass the grammar filter");
	}

	// ======================== no-refresher scenarios ========================

	@Test
	public void testRefreshCodeLensesNoRefresherSet_doesNotThrow() {
		// This replaces the capturing refresher from setUp; with no refresher, both refresh forms
		// must be silent no-ops.
		registry.setCodeLensRefresher(null);
		// Should complete silently without throwing
		registry.refreshCodeLenses();
		registry.refreshCodeLenses(uri -> true);
	}

	@Test
	public void testRefreshCodeLensesWithFilter_notCalledWhenNoRefresherSet() {
		registry.setCodeLensRefresher(null);
		// Must not throw even when a non-trivial filter is provided
		registry.refreshCodeLenses(uri -> uri.endsWith(".xsd"));
	}

	// ======================== multiple calls ========================

	@Test
	public void testRefreshCodeLensesMultipleCalls_eachCallInvokesRefresher() {
		registry.refreshCodeLenses();
		registry.refreshCodeLenses(uri -> uri.endsWith(".xsd"));
		registry.refreshCodeLenses();

		// Three calls, mixing the no-filter and filtered forms, must yield three recorded filters,
		// so calls are never merged or skipped.
		Assertions.assertEquals(3, capturedFilters.size(),
				"Each refreshCodeLenses call must invoke the refresher independently");
	}
}
