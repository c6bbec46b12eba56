/*
 * Tests schema-driven inlay hints over small XML documents that bind to a form schema through
 * xsi:noNamespaceSchemaLocation. Each test builds the document text with CRLF line endings and
 * passes it to testInlayHintFor with the expected hints. Position columns are zero-based.
 * Default-value hints (ih) sit just before the closing '>' or '/>' of a start tag. Attribute type
 * hints (ihType) sit right after the attribute name, before '='. Element type hints sit right
 * after the element name. Settings objects switch each hint kind on or off.
 */
package org.eclipse.lemminx.extensions.contentmodel;

import static org.eclipse.lemminx.XMLAssert.ih;
import static org.eclipse.lemminx.XMLAssert.ihType;
import static org.eclipse.lemminx.XMLAssert.testInlayHintFor;

import org.eclipse.lemminx.AbstractCacheBasedTest;
import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.settings.XMLInlayHintSettings;
import org.eclipse.lsp4j.Position;
import org.junit.jupiter.api.Test;

public class XMLSchemaInlayHintExtensionsTest extends AbstractCacheBasedTest {

	/**
	 * The relative schema location "xsd/form.xsd" is resolved against this URI, so the schema is
	 * looked up next to this test file.
	 */
	private static final String XML_FILE_URI = "src/test/resources/test-form.xml";

	@Test
	public void defaultAttributeValues() throws BadLocationException {
		String xml = "<form\r\n" + //
				"    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" + //
				"    xsi:noNamespaceSchemaLocation=\"xsd/form.xsd\"\r\n" + //
				"    maxRetries=\"3\">\r\n" + //
				"    <input name=\"username\" />\r\n" + //
				"    <input name=\"email\" maxLength=\"255\" required=\"true\" />\r\n" + //
				"</form>";
		// Trace for row 3, "    maxRetries=\"3\">": four spaces, then the ten-letter name at
		// columns 4 to 13, '=' at 14, the quoted 3 at 15 to 17 and '>' at 18. All three root hints
		// therefore share column 18.
		testInlayHintFor(xml, XML_FILE_URI, //
				// Root element: missing optional attributes
				ih(new Position(3, 18), "lang=\"en\""), //
				ih(new Position(3, 18), "method=\"GET\""), //
				ih(new Position(3, 18), "debug=\"false\""), //
				// First <input>: missing attributes with default values
				ih(new Position(4, 27), "type=\"text\""), ih(new Position(4, 27), "required=\"false\""), //
				// Second <input>: 'type' missing but not 'maxLength' nor 'required'
				ih(new Position(5, 56), "type=\"text\""));
	}

	@Test
	public void noHintWhenAttributeExplicitlySet() throws BadLocationException {
		String xml = "<form\r\n" + //
				"    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" + //
				"    xsi:noNamespaceSchemaLocation=\"xsd/form.xsd\"\r\n" + //
				"    lang=\"fr\">\r\n" + //
				"    <input name=\"email\" required=\"true\" />\r\n" + //
				"</form>";
		// Row 3, "    lang=\"fr\">", puts '>' at column 13. On row 4, "/>" starts at 40, just
		// after required="true", so only type is hinted for that input.
		testInlayHintFor(xml, XML_FILE_URI, //
				// lang is explicitly set to "fr", so no hint for lang
				ih(new Position(3, 13), "method=\"GET\""), //
				ih(new Position(3, 13), "debug=\"false\""), //
				ih(new Position(4, 40), "type=\"text\""));
	}

	@Test
	public void noHintWhenAllAttributesExplicitlySet() throws BadLocationException {
		String xml = "<form\r\n" + //
				"    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" + //
				"    xsi:noNamespaceSchemaLocation=\"xsd/form.xsd\"\r\n" + //
				"    lang=\"fr\" method=\"POST\" debug=\"true\">\r\n" + //
				"    <input name=\"email\" type=\"password\" maxLength=\"100\" required=\"true\" />\r\n" + //
				"</form>";
		// Passing no expected hints asserts that the result is empty. Here every attribute
		// carrying a default is written out.
		testInlayHintFor(xml, XML_FILE_URI);
	}

	@Test
	public void selfClosedFormElement() throws BadLocationException {
		String xml = "<form\r\n" + //
				"    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" + //
				"    xsi:noNamespaceSchemaLocation=\"xsd/form.xsd\" />";
		// Row 2 has the 29-character xsi attribute at columns 4 to 32 and the quoted location
		// ending at 47, so '/' lands at 49. Hints go before "/>" just as they go before '>'.
		testInlayHintFor(xml, XML_FILE_URI, //
				ih(new Position(2, 49), "lang=\"en\""), //
				ih(new Position(2, 49), "method=\"GET\""), //
				ih(new Position(2, 49), "debug=\"false\""));
	}

	@Test
	public void noGrammar() throws BadLocationException {
		String xml = "<form>\r\n" + //
				"    <input />\r\n" + //
				"</form>";
		// The overload without a URI gives no schema binding, so no hint of any kind is expected.
		testInlayHintFor(xml);
	}

	// --- Type hints ---

	@Test
	public void attributeTypeHints() throws BadLocationException {
		String xml = "<form\r\n" + //
				"    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" + //
				"    xsi:noNamespaceSchemaLocation=\"xsd/form.xsd\"\r\n" + //
				"    maxRetries=\"3\">\r\n" + //
				"    <input name=\"username\" />\r\n" + //
				"    <input name=\"email\" maxLength=\"255\" required=\"true\" />\r\n" + //
				"</form>";
		// Only attribute type hints are switched on. The default-value and element-type flags are
		// cleared so their hints do not mix into the expected list.
		XMLInlayHintSettings settings = new XMLInlayHintSettings();
		settings.setEnabled(true);
		settings.setShowAttributeType(true);
		settings.setShowDefaultValue(false);
		settings.setShowElementType(false);
		// On row 5, maxLength spans columns 24 to 32, so its hint is at 33. required spans 40 to
		// 47, so its hint is at 48. The name attribute on both inputs gets no type hint here.
		testInlayHintFor(xml, XML_FILE_URI, settings, //
				// maxRetries="3" has type xs:int
				ihType(new Position(3, 14), ": xs:int"), //
				// maxLength="255" has type xs:integer, required="true" has type xs:boolean
				ihType(new Position(5, 33), ": xs:integer"), //
				ihType(new Position(5, 48), ": xs:boolean"));
	}

	@Test
	public void attributeTypeHintsFilterString() throws BadLocationException {
		String xml = "<form\r\n" + //
				"    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" + //
				"    xsi:noNamespaceSchemaLocation=\"xsd/form.xsd\"\r\n" + //
				"    lang=\"en\">\r\n" + //
				"    <input name=\"email\" />\r\n" + //
				"</form>";
		XMLInlayHintSettings settings = new XMLInlayHintSettings();
		settings.setEnabled(true);
		settings.setShowAttributeType(true);
		settings.setShowDefaultValue(false);
		settings.setShowElementType(false);
		// showAttributeType is on, yet neither lang nor name yields a type hint, so this test pins
		// that those attributes produce none.
		testInlayHintFor(xml, XML_FILE_URI, settings);
	}

	@Test
	public void elementTypeHints() throws BadLocationException {
		String xml = "<form\r\n" + //
				"    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" + //
				"    xsi:noNamespaceSchemaLocation=\"xsd/form.xsd\"\r\n" + //
				"    maxRetries=\"3\">\r\n" + //
				"    <input name=\"username\" />\r\n" + //
				"    <input name=\"email\" maxLength=\"255\" required=\"true\" />\r\n" + //
				"</form>";
		XMLInlayHintSettings settings = new XMLInlayHintSettings();
		settings.setEnabled(true);
		settings.setShowElementType(true);
		settings.setShowDefaultValue(false);
		settings.setShowAttributeType(false);
		// On both rows "<input" ends at column 9, so the hint is placed at 10, directly after the
		// tag name.
		testInlayHintFor(xml, XML_FILE_URI, settings, //
				// <input> has complexType inputType
				ihType(new Position(4, 10), ": inputType"), //
				ihType(new Position(5, 10), ": inputType"));
	}

	@Test
	public void elementTypeHintNotShownForAnonymousType() throws BadLocationException {
		String xml = "<form\r\n" + //
				"    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" + //
				"    xsi:noNamespaceSchemaLocation=\"xsd/form.xsd\" />";
		// The root element's type comes from an anonymous complexType, so enabling element types
		// alone must still yield nothing.
		XMLInlayHintSettings settings = new XMLInlayHintSettings();
		settings.setEnabled(true);
		settings.setShowElementType(true);
		settings.setShowDefaultValue(false);
		settings.setShowAttributeType(false);
		// Root <form> has anonymous complexType - no type hint expected
		testInlayHintFor(xml, XML_FILE_URI, settings);
	}

	@Test
	public void allHintsEnabled() throws BadLocationException {
		String xml = "<form\r\n" + //
				"    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" + //
				"    xsi:noNamespaceSchemaLocation=\"xsd/form.xsd\"\r\n" + //
				"    maxRetries=\"3\">\r\n" + //
				"    <input name=\"username\" />\r\n" + //
				"    <input name=\"email\" maxLength=\"255\" required=\"true\" />\r\n" + //
				"</form>";
		// Only enabled is set. The expected list holds all three hint kinds, which shows the other
		// flags leave them on by default.
		XMLInlayHintSettings settings = new XMLInlayHintSettings();
		settings.setEnabled(true);
		// This list combines the expectations of defaultAttributeValues, attributeTypeHints and
		// elementTypeHints, with the same positions.
		testInlayHintFor(xml, XML_FILE_URI, settings, //
				// Type hints
				ihType(new Position(3, 14), ": xs:int"), //
				// Default value hints
				ih(new Position(3, 18), "lang=\"en\""), ih(new Position(3, 18), "method=\"GET\""),
				ih(new Position(3, 18), "debug=\"false\""), ih(new Position(4, 27), "type=\"text\""),
				ih(new Position(4, 27), "required=\"false\""), //
				// Element type hints
				ihType(new Position(4, 10), ": inputType"), //
				// Type hints for second input
				ihType(new Position(5, 33), ": xs:integer"), ihType(new Position(5, 48), ": xs:boolean"), //
				// Default value hint for second input
				ih(new Position(5, 56), "type=\"text\""), //
				// Element type hint for second input
				ihType(new Position(5, 10), ": inputType"));
	}
}
