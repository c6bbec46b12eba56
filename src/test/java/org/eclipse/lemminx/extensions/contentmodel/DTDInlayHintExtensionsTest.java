package org.eclipse.lemminx.extensions.contentmodel;

import static org.eclipse.lemminx.XMLAssert.ih;

import org.eclipse.lemminx.AbstractCacheBasedTest;
import org.eclipse.lemminx.XMLAssert;
import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.settings.XMLInlayHintSettings;
import org.eclipse.lsp4j.Position;
import org.junit.jupiter.api.Test;

/**
 * Checks inlay hints that show DTD default attribute values on start tags that leave those
 * attributes out.
 */
public class DTDInlayHintExtensionsTest extends AbstractCacheBasedTest {

	/**
	 * The relative SYSTEM id "dtd/inlayHintNote.dtd" is resolved against this document location.
	 */
	private static final String XML_FILE_URI = "src/test/resources/test-note.xml";

	/**
	 * When an element uses an external DTD with attributes that have a default
	 * value and the element does not explicitly set those attributes, inlay hints
	 * are shown for those attributes.
	 */
	@Test
	public void defaultAttributeValues() throws BadLocationException {
		// Each \r plus the text block's own newline gives CRLF line endings. Expected positions
		// are zero-based line and character.
		String xml = //
			"""
				<!DOCTYPE note SYSTEM "dtd/inlayHintNote.dtd">\r
				<note>Remember to review the inlay hint PR.</note>""";

		// Character 5 on line 1 is just past "<note", so both hints sit at the end of the element
		// name.
		XMLAssert.testInlayHintFor(xml, XML_FILE_URI, //
			ih(new Position(1, 5), "status=\"draft\""), //
			ih(new Position(1, 5), "priority=\"normal\""));
	}

	/**
	 * When an attribute is explicitly set on the element, no inlay hint should be
	 * shown for it.
	 */
	@Test
	public void noHintWhenAttributeExplicitlySet() throws BadLocationException {
		String xml = //
			"""
				<!DOCTYPE note SYSTEM "dtd/inlayHintNote.dtd">\r
				<note status="published">Some content.</note>""";

		// The hint moves past the last written attribute: "<note " is 6 characters and
		// status="published" is 18, giving 24. Only priority is still unset.
		XMLAssert.testInlayHintFor(xml, XML_FILE_URI, //
			ih(new Position(1, 24), "priority=\"normal\""));
	}

	/**
	 * When all default attributes are explicitly set, no inlay hints are shown.
	 */
	@Test
	public void noHintWhenAllAttributesExplicitlySet() throws BadLocationException {
		String xml = //
			"""
				<!DOCTYPE note SYSTEM "dtd/inlayHintNote.dtd">\r
				<note status="published" priority="high">Some content.</note>""";

		// Passing no expected hints asserts that none are produced.
		XMLAssert.testInlayHintFor(xml, XML_FILE_URI);
	}

	/**
	 * Inlay hints are shown for self-closing elements.
	 */
	@Test
	public void selfClosedNote() throws BadLocationException {
		String xml = //
			"""
				<!DOCTYPE note SYSTEM "dtd/inlayHintNote.dtd">\r
				<note />""";

		// In "<note />", character 6 falls after the space and just before "/>".
		XMLAssert.testInlayHintFor(xml, XML_FILE_URI, //
			ih(new Position(1, 6), "status=\"draft\""), //
			ih(new Position(1, 6), "priority=\"normal\""));
	}

	// --- Internal DTD tests ---

	/**
	 * When an internal DTD declares default attribute values, inlay hints are
	 * shown.
	 */
	@Test
	public void internalDTDWithDefaultAttributes() throws BadLocationException {
		String xml = //
			"""
				<!DOCTYPE note [\r
				    <!ELEMENT note (#PCDATA)>\r
				    <!ATTLIST note lang CDATA "en">\r
				]>\r
				<note />""";

		// The cast selects the overload taking a file URI. Null is enough because the grammar is
		// the internal subset. Line 4 is the start tag, after four DOCTYPE lines.
		XMLAssert.testInlayHintFor(xml, (String) null, ih(new Position(4, 6), "lang=\"en\""));
	}

	/**
	 * Default values that are empty strings should still be shown as inlay hints.
	 */
	@Test
	public void emptyDefaultValue() throws BadLocationException {
		String xml = //
			"""
				<!DOCTYPE note [\r
				    <!ELEMENT note (#PCDATA)>\r
				    <!ATTLIST note title CDATA "">\r
				]>\r
				<note />""";

		XMLAssert.testInlayHintFor(xml, (String) null, ih(new Position(4, 6), "title=\"\""));
	}

	/**
	 * #REQUIRED and #IMPLIED attributes should NOT produce inlay hints.
	 */
	@Test
	public void noHintForRequiredAttribute() throws BadLocationException {
		String xml = //
			"""
				<!DOCTYPE note [\r
				    <!ELEMENT note (#PCDATA)>\r
				    <!ATTLIST note title CDATA #REQUIRED>\r
				]>\r
				<note />""";

		XMLAssert.testInlayHintFor(xml, (String) null);
	}

	@Test
	public void noHintForImpliedAttribute() throws BadLocationException {
		String xml = //
			"""
				<!DOCTYPE note [\r
				    <!ELEMENT note (#PCDATA)>\r
				    <!ATTLIST note title CDATA #IMPLIED>\r
				]>\r
				<note />""";

		XMLAssert.testInlayHintFor(xml, (String) null);
	}

	/**
	 * When the element has no ATTLIST declaration, no inlay hints are shown.
	 */
	@Test
	public void noHintWithoutAttlist() throws BadLocationException {
		String xml = //
			"""
				<!DOCTYPE note [\r
				    <!ELEMENT note (#PCDATA)>\r
				]>\r
				<note />""";

		XMLAssert.testInlayHintFor(xml, (String) null);
	}

	// --- Settings tests ---

	/**
	 * When showing default values is disabled, no inlay hints should be shown.
	 */
	@Test
	public void noHintWhenDisabled() throws BadLocationException {
		String xml = //
			"""
				<!DOCTYPE note SYSTEM "dtd/inlayHintNote.dtd">\r
				<note>Some content.</note>""";

		XMLInlayHintSettings settings = new XMLInlayHintSettings();
		settings.setEnabled(true);
		// Hints stay enabled overall, so only the default-value flag being off suppresses status
		// and priority. The type flags are off so no other hint can appear.
		settings.setShowDefaultValue(false);
		settings.setShowAttributeType(false);
		settings.setShowElementType(false);

		XMLAssert.testInlayHintFor(xml, XML_FILE_URI, settings);
	}

	/**
	 * Attribute and element type hints are not shown for DTD.
	 */
	@Test
	public void noTypeHintsForDTD() throws BadLocationException {
		String xml = //
			"""
				<!DOCTYPE note SYSTEM "dtd/inlayHintNote.dtd">\r
				<note status="published">Some content.</note>""";

		XMLInlayHintSettings settings = new XMLInlayHintSettings();
		settings.setEnabled(true);
		settings.setShowAttributeType(true);
		settings.setShowElementType(true);
		settings.setShowDefaultValue(false);

		// With default values off, any hint here could only come from the type flags, and the DTD
		// path must produce none.
		XMLAssert.testInlayHintFor(xml, XML_FILE_URI, settings);
	}
}
