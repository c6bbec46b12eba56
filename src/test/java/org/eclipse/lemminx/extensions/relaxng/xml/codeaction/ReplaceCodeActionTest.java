/*
 * Tests that RelaxNG validation reports the expected diagnostic and offers matching quick fixes.
 * The fixes remove a disallowed attribute, rename an unknown element, or replace an invalid
 * attribute value. Each test first asserts the exact diagnostics, then the plain text-edit code
 * actions, then the same actions with snippet edits enabled, where the inserted text ends with the
 * "$0" cursor placeholder. Positions are zero-based line and character offsets into the string
 * built with the platform line separator.
 */
package org.eclipse.lemminx.extensions.relaxng.xml.codeaction;

import static org.eclipse.lemminx.XMLAssert.ca;
import static org.eclipse.lemminx.XMLAssert.caSnippet;
import static org.eclipse.lemminx.XMLAssert.createSnippetEditSettings;
import static org.eclipse.lemminx.XMLAssert.d;
import static org.eclipse.lemminx.XMLAssert.sne;
import static org.eclipse.lemminx.XMLAssert.te;
import static org.eclipse.lemminx.XMLAssert.testCodeActionsFor;
import static org.eclipse.lemminx.XMLAssert.testDiagnosticsFor;

import org.eclipse.lemminx.AbstractCacheBasedTest;
import org.eclipse.lemminx.extensions.relaxng.xml.validator.RelaxNGErrorCode;
import org.eclipse.lsp4j.Diagnostic;
import org.junit.jupiter.api.Test;

public class ReplaceCodeActionTest extends AbstractCacheBasedTest {

	@Test
	public void no_attributes_allowed_removeAttribute() throws Exception {
		String xml = "<?xml-model href=\"src/test/resources/relaxng/addressBook_v1.rng\" ?>" + System.lineSeparator() //
				+ "<addressBook>" + System.lineSeparator() //
				+ "  <card XXXX=\"\">" + System.lineSeparator() //
				+ "    <name>John</name>" + System.lineSeparator() //
				+ "    <email>john@example.com</email>" + System.lineSeparator() //
				+ "  </card>" + System.lineSeparator() //
				+ "</addressBook>";
		Diagnostic d = d(2, 8, 12, RelaxNGErrorCode.no_attributes_allowed);

		testDiagnosticsFor(xml, d);
		// The removal starts at column 7, the space before XXXX, and ends at 15, just past the
		// closing quote of XXXX="". This way no double space is left inside the start tag.
		testCodeActionsFor(xml, d, ca(d, te(2, 7, 2, 15, "")));
		// With snippet support the same range is replaced by "$0", which removes the attribute and
		// leaves the cursor where it was.
		testCodeActionsFor(xml, d, createSnippetEditSettings(), caSnippet(d, sne(2, 7, 2, 15, "$0")));
	}

	@Test
	public void no_attributes_allowed_removeAttribute_name() throws Exception {
		String xml = "<?xml-model href=\"src/test/resources/relaxng/addressBook_v1.rng\" ?>" + System.lineSeparator() //
				+ "<addressBook>" + System.lineSeparator() //
				+ "  <card>" + System.lineSeparator() //
				+ "    <name foo=\"bar\">John</name>" + System.lineSeparator() //
				+ "    <email>john@example.com</email>" + System.lineSeparator() //
				+ "  </card>" + System.lineSeparator() //
				+ "</addressBook>";
		Diagnostic d = d(3, 10, 13, RelaxNGErrorCode.no_attributes_allowed);
		testDiagnosticsFor(xml, d);
		// The diagnostic marks "foo" at columns 10 to 13. The edit spans columns 9 to 19, covering
		// the leading space through the closing quote of foo="bar".
		testCodeActionsFor(xml, d, ca(d, te(3, 9, 3, 19, "")));
		testCodeActionsFor(xml, d, createSnippetEditSettings(), caSnippet(d, sne(3, 9, 3, 19, "$0")));
	}

	@Test
	public void invalid_attribute_name_removeAttribute_withEnum() throws Exception {
		String xml = "<?xml-model href=\"src/test/resources/relaxng/simple-enum.rng\" ?>" + System.lineSeparator() //
				+ "<root>" + System.lineSeparator() //
				+ "  <item status=\"active\" badattr=\"x\">text</item>" + System.lineSeparator() //
				+ "</root>";
		// Only the attribute not allowed by the schema, badattr at columns 24 to 31, is reported;
		// the valid status attribute is left alone.
		Diagnostic d = d(2, 24, 31, RelaxNGErrorCode.invalid_attribute_name);
		testDiagnosticsFor(xml, d);
		testCodeActionsFor(xml, d, ca(d, te(2, 23, 2, 35, "")));
		testCodeActionsFor(xml, d, createSnippetEditSettings(), caSnippet(d, sne(2, 23, 2, 35, "$0")));
	}

	@Test
	public void unknown_element_replaceElement() throws Exception {
		String xml = "<?xml-model href=\"src/test/resources/relaxng/addressBook_v1.rng\" ?>" + System.lineSeparator() //
				+ "<addressBook>" + System.lineSeparator() //
				+ "  <card>" + System.lineSeparator() //
				+ "    <nameXXX>John</nameXXX>" + System.lineSeparator() //
				+ "    <email>john@example.com</email>" + System.lineSeparator() //
				+ "  </card>" + System.lineSeparator() //
				+ "</addressBook>";

		Diagnostic d = d(3, 5, 12, RelaxNGErrorCode.unknown_element);
		// Renaming the element also leaves name missing, so a second error is expected on the
		// following email element. The code actions are requested only for the first diagnostic.
		testDiagnosticsFor(xml, d, //
				d(4, 5, 10, RelaxNGErrorCode.unexpected_element_required_element_missing));
		// Both the start tag name at columns 5 to 12 and the end tag name at columns 19 to 26 are
		// replaced, so the element stays well formed.
		testCodeActionsFor(xml, d, ca(d, te(3, 5, 3, 12, "name"), te(3, 19, 3, 26, "name")));
		testCodeActionsFor(xml, d, createSnippetEditSettings(),
				caSnippet(d, sne(3, 5, 3, 12, "name$0"), sne(3, 19, 3, 26, "name$0")));
	}

	@Test
	public void invalid_attribute_value_replaceValue() throws Exception {
		String xml = "<?xml-model href=\"src/test/resources/relaxng/simple-enum.rng\" ?>" + System.lineSeparator() //
				+ "<root>" + System.lineSeparator() //
				+ "  <item status=\"activ\">text</item>" + System.lineSeparator() //
				+ "</root>";
		// The diagnostic range 15 to 22 includes the quotes, while the edits at 16 to 21 replace
		// only the text inside them.
		Diagnostic d = d(2, 15, 22, RelaxNGErrorCode.invalid_attribute_value);
		testDiagnosticsFor(xml, d);
		// For "activ" the expected actions are only "active" and "inactive", each as its own code
		// action.
		testCodeActionsFor(xml, d, ca(d, te(2, 16, 2, 21, "active")), ca(d, te(2, 16, 2, 21, "inactive")));
		testCodeActionsFor(xml, d, createSnippetEditSettings(), caSnippet(d, sne(2, 16, 2, 21, "active$0")),
				caSnippet(d, sne(2, 16, 2, 21, "inactive$0")));
	}

	@Test
	public void invalid_attribute_value_replaceValue_noSimilar() throws Exception {
		String xml = "<?xml-model href=\"src/test/resources/relaxng/simple-enum.rng\" ?>" + System.lineSeparator() //
				+ "<root>" + System.lineSeparator() //
				+ "  <item status=\"xxxx\">text</item>" + System.lineSeparator() //
				+ "</root>";
		Diagnostic d = d(2, 15, 21, RelaxNGErrorCode.invalid_attribute_value);

		testDiagnosticsFor(xml, d);
		// For "xxxx" the expected list has all three values, "active", "inactive" and "pending",
		// which is larger than the list expected for "activ".
		testCodeActionsFor(xml, d, ca(d, te(2, 16, 2, 20, "active")), ca(d, te(2, 16, 2, 20, "inactive")),
				ca(d, te(2, 16, 2, 20, "pending")));
		testCodeActionsFor(xml, d, createSnippetEditSettings(), caSnippet(d, sne(2, 16, 2, 20, "active$0")),
				caSnippet(d, sne(2, 16, 2, 20, "inactive$0")), caSnippet(d, sne(2, 16, 2, 20, "pending$0")));
	}

}
