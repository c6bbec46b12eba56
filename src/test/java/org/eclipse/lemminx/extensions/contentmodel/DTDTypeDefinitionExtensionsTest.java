/*
 * Tests go-to-type-definition on DTD-bound XML: for the element or attribute name under the
 * cursor, the language service must return a link from that name's range in the XML to the same
 * name in its DTD declaration. Each test builds a fresh XMLLanguageService, marks the cursor with
 * | in the XML text, and compares the result against ll(target URI, origin range, target range)
 * links with zero-based positions. External DTDs and entity files are resolved against the test
 * XML path, internal subsets point back into the document itself, and grammar-less or undeclared
 * names must yield no link.
 */
package org.eclipse.lemminx.extensions.contentmodel;

import static org.eclipse.lemminx.XMLAssert.ll;
import static org.eclipse.lemminx.XMLAssert.r;

import org.eclipse.lemminx.AbstractCacheBasedTest;
import org.eclipse.lemminx.XMLAssert;
import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.services.XMLLanguageService;
import org.junit.jupiter.api.Test;

public class DTDTypeDefinitionExtensionsTest extends AbstractCacheBasedTest {

	@Test
	public void externalDTDElementRoot() throws BadLocationException {
		// The path serves as the document URI and as the base against which the relative system id
		// in the DOCTYPE is resolved.
		String xmlFile = "src/test/resources/test-dtd-type-def.xml";
		String dtdFile = "dtd/book.dtd";
		String xml = //
		"""
				<?xml version="1.0"?>\r
				<!DOCTYPE book SYSTEM "dtd/book.dtd">\r
				<bo|ok title="" isbn="">\r
				</book>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();
		// Builds the expected target URI through the same resolver manager the service uses,
		// resolving the DTD path against the XML path with no public id, so the expected URI
		// matches however the resolver turns the relative path into a URI.
		String targetDtdURI = xmlLanguageService.getResolverExtensionManager().resolve(xmlFile, null, dtdFile);

		// Origin r(2, 1, 2, 5) spans book just after the < on the third line, with the | not
		// counted; the target r(0, 10, 0, 14) is the name after the ten characters of <!ELEMENT
		// and a space on the DTD's first line.
		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, xmlFile, //
				ll(targetDtdURI, r(2, 1, 2, 5), r(0, 10, 0, 14)));
	}

	@Test
	public void externalDTDElementChild() throws BadLocationException {
		String xmlFile = "src/test/resources/test-dtd-type-def.xml";
		String dtdFile = "dtd/book.dtd";
		String xml = //
		"""
				<?xml version="1.0"?>\r
				<!DOCTYPE book SYSTEM "dtd/book.dtd">\r
				<book title="" isbn="">\r
				    <chap|ter id="" title="">\r
				    </chapter>\r
				</book>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();
		String targetDtdURI = xmlLanguageService.getResolverExtensionManager().resolve(xmlFile, null, dtdFile);

		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, xmlFile, //
				ll(targetDtdURI, r(3, 5, 3, 12), r(7, 10, 7, 17)));
	}

	@Test
	public void externalDTDElementGrandchild() throws BadLocationException {
		String xmlFile = "src/test/resources/test-dtd-type-def.xml";
		String dtdFile = "dtd/book.dtd";
		String xml = //
				"""
						<?xml version="1.0"?>\r
						<!DOCTYPE book SYSTEM "dtd/book.dtd">\r
						<book title="" isbn="">\r
						    <chapter id="" title="">\r
						        <sec|tion name="">text</section>\r
						    </chapter>\r
						</book>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();
		String targetDtdURI = xmlLanguageService.getResolverExtensionManager().resolve(xmlFile, null, dtdFile);

		// Eight spaces and < put section at cols 9 to 16, so the lookup reaches a name nested
		// three levels deep.
		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, xmlFile, //
				ll(targetDtdURI, r(4, 9, 4, 16), r(13, 10, 13, 17)));
	}

	@Test
	public void externalDTDAttributeFirst() throws BadLocationException {
		String xmlFile = "src/test/resources/test-dtd-type-def.xml";
		String dtdFile = "dtd/book.dtd";
		String xml = //
		"""
				<?xml version="1.0"?>\r
				<!DOCTYPE book SYSTEM "dtd/book.dtd">\r
				<book ti|tle="" isbn="">\r
				</book>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();
		String targetDtdURI = xmlLanguageService.getResolverExtensionManager().resolve(xmlFile, null, dtdFile);

		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, xmlFile, //
				ll(targetDtdURI, r(2, 6, 2, 11), r(2, 2, 2, 7)));
	}

	@Test
	public void externalDTDAttributeSecond() throws BadLocationException {
		String xmlFile = "src/test/resources/test-dtd-type-def.xml";
		String dtdFile = "dtd/book.dtd";
		String xml = //
		"""
				<?xml version="1.0"?>\r
				<!DOCTYPE book SYSTEM "dtd/book.dtd">\r
				<book title="" is|bn="">\r
				</book>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();
		String targetDtdURI = xmlLanguageService.getResolverExtensionManager().resolve(xmlFile, null, dtdFile);

		// <book title="" is 15 characters long, so isbn spans cols 15 to 19, and its target sits
		// on the next DTD line after title's.
		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, xmlFile, //
				ll(targetDtdURI, r(2, 15, 2, 19), r(3, 2, 3, 6)));
	}

	@Test
	public void externalDTDAttributeOnChild() throws BadLocationException {
		String xmlFile = "src/test/resources/test-dtd-type-def.xml";
		String dtdFile = "dtd/book.dtd";
		String xml = //
		"""
				<?xml version="1.0"?>\r
				<!DOCTYPE book SYSTEM "dtd/book.dtd">\r
				<book title="" isbn="">\r
				    <chapter i|d="" title="">\r
				    </chapter>\r
				</book>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();
		String targetDtdURI = xmlLanguageService.getResolverExtensionManager().resolve(xmlFile, null, dtdFile);

		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, xmlFile, //
				ll(targetDtdURI, r(3, 13, 3, 15), r(9, 2, 9, 4)));
	}

	@Test
	public void internalDTDElement() throws BadLocationException {
		String xml = //
		"""
				<?xml version="1.0"?>\r
				<!DOCTYPE note [\r
				  <!ELEMENT note (to, from, body)>\r
				  <!ELEMENT to (#PCDATA)>\r
				  <!ELEMENT from (#PCDATA)>\r
				  <!ELEMENT body (#PCDATA)>\r
				]>\r
				<no|te>\r
				  <to>user</to>\r
				</note>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();

		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, null, //
				ll("test://test/test.xml", r(7,  1, 7,  5), r(2, 12, 2, 16)));
	}

	@Test
	public void internalDTDElementChild() throws BadLocationException {
		String xml = //
		"""
				<?xml version="1.0"?>\r
				<!DOCTYPE note [\r
				  <!ELEMENT note (to, from, body)>\r
				  <!ELEMENT to (#PCDATA)>\r
				  <!ELEMENT from (#PCDATA)>\r
				  <!ELEMENT body (#PCDATA)>\r
				]>\r
				<note>\r
				  <t|o>user</to>\r
				</note>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();

		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, null, //
				ll("test://test/test.xml", r(8,  3, 8,  5), r(3, 12, 3, 14)));
	}

	@Test
	public void internalDTDAttribute() throws BadLocationException {
		String xml = //
		"""
				<?xml version="1.0"?>\r
				<!DOCTYPE note [\r
				  <!ELEMENT note (#PCDATA)>\r
				  <!ATTLIST note\r
				    date CDATA #REQUIRED\r
				  >\r
				]>\r
				<note da|te="2024-01-01">Hello</note>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();

		// Target r(4, 4, 4, 8) is date on its own line inside the multi-line ATTLIST, not the
		// ATTLIST keyword or the element name.
		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, null, //
				ll("test://test/test.xml", r(7, 6, 7, 10), r(4, 4, 4, 8)));
	}

	@Test
	public void internalDTDAttributeSecondInMultiAttlist() throws BadLocationException {
		String xml = //
		"""
				<?xml version="1.0"?>\r
				<!DOCTYPE note [\r
				  <!ELEMENT note (#PCDATA)>\r
				  <!ATTLIST note\r
				    date CDATA #REQUIRED\r
				    author CDATA #IMPLIED\r
				  >\r
				]>\r
				<note date="" au|thor="">Hello</note>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();

		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, null, //
				ll("test://test/test.xml", r(8, 14, 8, 20), r(5, 4, 5, 10)));
	}

	@Test
	public void internalDTDAttributeWithSeparateAttlists() throws BadLocationException {
		String xml =
				"""
				<?xml version="1.0"?>\r
				<!DOCTYPE note [\r
				  <!ELEMENT note (#PCDATA)>\r
				  <!ATTLIST note date CDATA #REQUIRED>\r
				  <!ATTLIST note author CDATA #IMPLIED>\r
				]>\r
				<note date="" au|thor="">Hello</note>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();

		// With one ATTLIST per attribute, author is found in the second declaration at col 17,
		// after two spaces, <!ATTLIST, note and their separating spaces.
		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, null, //
				ll("test://test/test.xml", r(6, 14, 6, 20), r(4, 17, 4, 23)));
	}

	@Test
	public void parameterEntityElement() throws BadLocationException {
		String xmlFile = "src/test/resources/test-dtd-type-def.xml";
		String entityFile = "dtd/book-chapter.ent";
		String xml = //
		"""
				<?xml version="1.0"?>\r
				<!DOCTYPE book SYSTEM "dtd/book-main.dtd">\r
				<book title="" isbn="">\r
				    <chap|ter id="" title="">\r
				    </chapter>\r
				</book>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();
		// chapter is declared in book-chapter.ent, which book-main.dtd pulls in, so the expected
		// URI is the entity file resolved from the XML path.
		String targetEntityURI = xmlLanguageService.getResolverExtensionManager().resolve(xmlFile, null, entityFile);

		// The target points into the first line of the entity file, not into book-main.dtd.
		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, xmlFile, //
				ll(targetEntityURI, r(3, 5, 3, 12), r(0, 10, 0, 17)));
	}

	@Test
	public void parameterEntityAttribute() throws BadLocationException {
		String xmlFile = "src/test/resources/test-dtd-type-def.xml";
		String entityFile = "dtd/book-chapter.ent";
		String xml = //
		"""
				<?xml version="1.0"?>\r
				<!DOCTYPE book SYSTEM "dtd/book-main.dtd">\r
				<book title="" isbn="">\r
				    <chapter i|d="" title="">\r
				    </chapter>\r
				</book>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();
		String targetEntityURI = xmlLanguageService.getResolverExtensionManager().resolve(xmlFile, null, entityFile);

		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, xmlFile, //
				ll(targetEntityURI, r(3, 13, 3, 15), r(2, 2, 2, 4)));
	}

	@Test
	public void parameterEntityElementDirect() throws BadLocationException {
		String xmlFile = "src/test/resources/test-dtd-type-def.xml";
		String dtdFile = "dtd/book-main.dtd";
		String xml = //
		"""
				<?xml version="1.0"?>\r
				<!DOCTYPE book SYSTEM "dtd/book-main.dtd">\r
				<bo|ok title="" isbn="">\r
				</book>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();
		String targetDtdURI = xmlLanguageService.getResolverExtensionManager().resolve(xmlFile, null, dtdFile);

		// book is declared in book-main.dtd itself, so the link stays in the main file even though
		// that file includes an entity file.
		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, xmlFile, //
				ll(targetDtdURI, r(2, 1, 2, 5), r(0, 10, 0, 14)));
	}

	@Test
	public void noTypeDefinitionWithoutGrammar() throws BadLocationException {
		String xml = //
		"""
				<?xml version="1.0"?>\r
				<ro|ot>\r
				</root>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();
		// Passing no expected links asserts an empty result when the document has no DOCTYPE.
		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, null);
	}

	@Test
	public void noTypeDefinitionForUndeclaredElement() throws BadLocationException {
		String xml = //
		"""
				<?xml version="1.0"?>\r
				<!DOCTYPE note [\r
				  <!ELEMENT note (#PCDATA)>\r
				]>\r
				<note>\r
				  <un|known>text</unknown>\r
				</note>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();
		// The internal subset declares only note, so unknown gets no link.
		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, null);

	}

	@Test
	public void noTypeDefinitionForUndeclaredAttribute() throws BadLocationException {
		String xml = //
		"""
				<?xml version="1.0"?>\r
				<!DOCTYPE note [\r
				  <!ELEMENT note (#PCDATA)>\r
				]>\r
				<note un|known="">Hello</note>""";
		XMLLanguageService xmlLanguageService = new XMLLanguageService();
		// note has no ATTLIST, so an attribute on it yields no link.
		XMLAssert.testTypeDefinitionFor(xmlLanguageService, xml, null);

	}
}
