package org.eclipse.lemminx.extensions.dtd;

import org.eclipse.lemminx.AbstractCacheBasedTest;
import org.eclipse.lemminx.XMLAssert;
import org.eclipse.lsp4j.SemanticTokens;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Covers semantic tokens for internal-subset DTD declarations and for document elements and
 * attributes that those declarations mark as required. Each st gives line, start column, length,
 * token type and modifiers. Lines and columns are zero-based, so the DOCTYPE line is line 0 and
 * never gets a token here.
 */
public class XMLDocTypeDeclSemanticTokensTest extends AbstractCacheBasedTest {

	/**
	 * Token-type indexes for the fourth argument of st. They must follow the order of the server's
	 * semantic-token legend.
	 */
	private static final int TYPE = 2;

	private static final int VARIABLE = 1;

	private static final int PROPERTY = 0;

	/**
	 * Modifier bit values for the fifth argument. In that position PROPERTY (0) means no modifier,
	 * and VARIABLE (1) sets the same bit as READONLY, so PROPERTY with VARIABLE marks a read-only
	 * attribute name.
	 */
	private static final int DECL = 2;

	private static final int READONLY = 1;

	@Test
	public void entityNameInInlineDTD() {
		// Column 11 is two spaces plus "<!ENTITY " (nine characters). The length 8 covers
		// "myEntity" only.
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ENTITY myEntity \"some value\">\n" +
			"]>\n" +
			"<root />";

		// The document root gets no token because no ELEMENT declaration exists for it.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 11, 8, VARIABLE, DECL)
		);
	}

	@Test
	public void multipleEntities() {
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ENTITY first \"value1\">\n" +
			"  <!ENTITY second \"value2\">\n" +
			"  <!ENTITY third \"value3\">\n" +
			"]>\n" +
			"<root />";

		// Every entity starts at column 11 because the prefix is the same on each line; only the
		// length changes with the name.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 11, 5, VARIABLE, DECL),
			XMLAssert.st(2, 11, 6, VARIABLE, DECL),
			XMLAssert.st(3, 11, 5, VARIABLE, DECL)
		);
	}

	@Test
	public void parameterEntity() {
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ENTITY % common \"#PCDATA\">\n" +
			"]>\n" +
			"<root />";

		// The "%" and the space after it are skipped, so the name starts at column 13.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 13, 6, VARIABLE, DECL)
		);
	}

	@Test
	public void systemEntity() {
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ENTITY external SYSTEM \"external.xml\">\n" +
			"]>\n" +
			"<root />";

		// External entities get the same VARIABLE/DECL token as internal ones, and only the name
		// is marked, not the SYSTEM or PUBLIC literals.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 11, 8, VARIABLE, DECL)
		);
	}

	@Test
	public void publicEntity() {
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ENTITY pub PUBLIC \"-//OASIS//DTD\" \"oasis.dtd\">\n" +
			"]>\n" +
			"<root />";

		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 11, 3, VARIABLE, DECL)
		);
	}

	@Test
	public void elementDeclaration() {
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ELEMENT root (#PCDATA)>\n" +
			"]>\n" +
			"<root />";

		// Column 12 is "  <!ELEMENT " (twelve characters). In the document the name starts at
		// column 1, just after "<", and carries no modifier.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),
			XMLAssert.st(3, 1, 4, TYPE, PROPERTY)
		);
	}

	@Test
	public void multipleElementDeclarations() {
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ELEMENT root (child)>\n" +
			"  <!ELEMENT child (#PCDATA)>\n" +
			"]>\n" +
			"<root><child /></root>";

		// A closing tag's token starts after "</", here column 17. The self-closing child gets
		// only one token.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),
			XMLAssert.st(2, 12, 5, TYPE, DECL),
			XMLAssert.st(4, 1, 4, TYPE, PROPERTY),
			XMLAssert.st(4, 7, 5, TYPE, PROPERTY),
			XMLAssert.st(4, 17, 4, TYPE, PROPERTY)
		);
	}

	@Test
	public void attlistDeclaration() {
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ELEMENT root (#PCDATA)>\n" +
			"  <!ATTLIST root id ID #REQUIRED>\n" +
			"]>\n" +
			"<root id=\"r1\" />";

		// The element name in ATTLIST is a reference, so it has no DECL bit, while the attribute
		// name is declared there. The required id in the document starts at column 6, after "<root
		// ".
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),
			XMLAssert.st(2, 12, 4, TYPE, PROPERTY),
			XMLAssert.st(2, 17, 2, PROPERTY, DECL),
			XMLAssert.st(4, 1, 4, TYPE, PROPERTY),
			XMLAssert.st(4, 6, 2, PROPERTY, VARIABLE)
		);
	}

	@Test
	public void attlistMultipleAttributes() {
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ELEMENT root (#PCDATA)>\n" +
			"  <!ATTLIST root\n" +
			"            id ID #REQUIRED\n" +
			"            name CDATA #IMPLIED\n" +
			"            type CDATA #IMPLIED>\n" +
			"]>\n" +
			"<root id=\"r1\" />";

		// Each attribute of a multi-line ATTLIST gets its token on its own line, at its indented
		// column 12, whether it is #REQUIRED or #IMPLIED.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),
			XMLAssert.st(2, 12, 4, TYPE, PROPERTY),
			XMLAssert.st(3, 12, 2, PROPERTY, DECL),
			XMLAssert.st(4, 12, 4, PROPERTY, DECL),
			XMLAssert.st(5, 12, 4, PROPERTY, DECL),
			XMLAssert.st(7, 1, 4, TYPE, PROPERTY),
			XMLAssert.st(7, 6, 2, PROPERTY, VARIABLE)
		);
	}

	@Test
	public void attlistWithoutElementDeclaration() {
		// No ELEMENT declaration for root, but ATTLIST has one
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ATTLIST root id ID #REQUIRED>\n" +
			"]>\n" +
			"<root id=\"r1\" />";

		// Without an ELEMENT declaration for root, neither the document element nor its required
		// attribute is tokenized. Only the DTD names are.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, PROPERTY),
			XMLAssert.st(1, 17, 2, PROPERTY, DECL)
		);
	}

	@Test
	public void notationDeclaration() {
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!NOTATION gif SYSTEM \"image/gif\">\n" +
			"]>\n" +
			"<root />";

		// Column 13 is "  <!NOTATION " (thirteen characters). Notation names use TYPE, not
		// VARIABLE.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 13, 3, TYPE, DECL)
		);
	}

	@Test
	public void notationPublic() {
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!NOTATION html PUBLIC \"-//W3C//DTD HTML 4.0//EN\">\n" +
			"]>\n" +
			"<root />";

		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 13, 4, TYPE, DECL)
		);
	}

	@Test
	public void allDeclarationTypes() {
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ELEMENT root (#PCDATA)>\n" +
			"  <!ATTLIST root id ID #REQUIRED>\n" +
			"  <!ENTITY greeting \"Hello\">\n" +
			"  <!NOTATION gif SYSTEM \"image/gif\">\n" +
			"]>\n" +
			"<root id=\"r1\" />";

		// The expected tokens are listed in document order: by line, then by column.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),       // ELEMENT declaration
			XMLAssert.st(2, 12, 4, TYPE, PROPERTY),    // ATTLIST element reference
			XMLAssert.st(2, 17, 2, PROPERTY, DECL),    // ATTLIST attribute
			XMLAssert.st(3, 11, 8, VARIABLE, DECL),    // ENTITY name
			XMLAssert.st(4, 13, 3, TYPE, DECL),        // NOTATION name
			XMLAssert.st(6, 1, 4, TYPE, PROPERTY),     // XML element name
			XMLAssert.st(6, 6, 2, PROPERTY, VARIABLE)  // XML attribute name
		);
	}

	@Test
	public void entityAndRequiredAttributeTogether() {
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ENTITY greeting \"Hello\">\n" +
			"  <!ELEMENT root (#PCDATA)>\n" +
			"  <!ATTLIST root name CDATA #REQUIRED>\n" +
			"]>\n" +
			"<root name=\"World\">&greeting;</root>";

		// The entity reference &greeting; gets no token. The closing root is at column 31: 19
		// characters of start tag, 10 of reference, then "</".
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 11, 8, VARIABLE, DECL),    // ENTITY name
			XMLAssert.st(2, 12, 4, TYPE, DECL),        // ELEMENT declaration
			XMLAssert.st(3, 12, 4, TYPE, PROPERTY),     // ATTLIST element reference
			XMLAssert.st(3, 17, 4, PROPERTY, DECL),     // ATTLIST attribute
			XMLAssert.st(5, 1, 4, TYPE, PROPERTY),      // XML element name
			XMLAssert.st(5, 6, 4, PROPERTY, VARIABLE),  // XML attribute name
			XMLAssert.st(5, 31, 4, TYPE, PROPERTY)      // XML closing element name
		);
	}

	@Test
	public void requiredAttribute() {
		String xml = 
			"<!DOCTYPE note [\n" +
			"  <!ELEMENT note (body)>\n" +
			"  <!ATTLIST note id ID #REQUIRED>\n" +
			"  <!ELEMENT body (#PCDATA)>\n" +
			"]>\n" +
			"<note id=\"n1\">\n" +
			"  <body>Hello</body>\n" +
			"</note>";

		// body is a required member of note's sequence, so both its open and close tags are
		// tokenized, even though it is declared after the ATTLIST.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),       // ELEMENT note
			XMLAssert.st(2, 12, 4, TYPE, PROPERTY),    // ATTLIST element reference
			XMLAssert.st(2, 17, 2, PROPERTY, DECL),    // ATTLIST attribute
			XMLAssert.st(3, 12, 4, TYPE, DECL),        // ELEMENT body
			XMLAssert.st(5, 1, 4, TYPE, PROPERTY),     // XML note
			XMLAssert.st(5, 6, 2, PROPERTY, VARIABLE),  // XML id
			XMLAssert.st(6, 3, 4, TYPE, PROPERTY),     // XML body (open)
			XMLAssert.st(6, 15, 4, TYPE, PROPERTY),    // XML body (close)
			XMLAssert.st(7, 2, 4, TYPE, PROPERTY)      // XML note (close)
		);
	}

	@Test
	public void mixOfRequiredAndImplied() {
		String xml = 
			"<!DOCTYPE person [\n" +
			"  <!ELEMENT person EMPTY>\n" +
			"  <!ATTLIST person\n" +
			"    name CDATA #REQUIRED\n" +
			"    age CDATA #REQUIRED\n" +
			"    email CDATA #IMPLIED\n" +
			"  >\n" +
			"]>\n" +
			"<person name=\"John\" age=\"30\" email=\"john@example.com\" />";

		// email is #IMPLIED, so it gets a DTD token but none in the document, even though it is
		// present there.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 6, TYPE, DECL),       // ELEMENT declaration
			XMLAssert.st(2, 12, 6, TYPE, PROPERTY),    // ATTLIST element reference
			XMLAssert.st(3, 4, 4, PROPERTY, DECL),     // REQUIRED name
			XMLAssert.st(4, 4, 3, PROPERTY, DECL),     // REQUIRED age
			XMLAssert.st(5, 4, 5, PROPERTY, DECL),     // IMPLIED email
			XMLAssert.st(8, 1, 6, TYPE, PROPERTY),     // XML element name
			XMLAssert.st(8, 8, 4, PROPERTY, VARIABLE),  // XML attribute name (name)
			XMLAssert.st(8, 20, 3, PROPERTY, VARIABLE)  // XML attribute name (age)
		);
	}

	@Test
	public void noRequiredAttributes() {
		String xml = 
			"<!DOCTYPE item [\n" +
			"  <!ELEMENT item EMPTY>\n" +
			"  <!ATTLIST item\n" +
			"    name CDATA #IMPLIED\n" +
			"    value CDATA #IMPLIED\n" +
			"  >\n" +
			"]>\n" +
			"<item name=\"test\" value=\"123\" />";

		// With only implied attributes, the document gets the element token alone.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),       // ELEMENT declaration
			XMLAssert.st(2, 12, 4, TYPE, PROPERTY),    // ATTLIST element reference
			XMLAssert.st(3, 4, 4, PROPERTY, DECL),     // IMPLIED name
			XMLAssert.st(4, 4, 5, PROPERTY, DECL),     // IMPLIED value
			XMLAssert.st(7, 1, 4, TYPE, PROPERTY)      // XML element name
		);
	}

	@Test
	public void fixedAttributeNotHighlighted() {
		// FIXED attributes are not #REQUIRED, so they should NOT be highlighted
		String xml = 
			"<!DOCTYPE config [\n" +
			"  <!ELEMENT config EMPTY>\n" +
			"  <!ATTLIST config\n" +
			"    version CDATA #FIXED \"1.0\"\n" +
			"    name CDATA #REQUIRED\n" +
			"  >\n" +
			"]>\n" +
			"<config version=\"1.0\" name=\"test\" />";

		// A #FIXED attribute counts as not required. Only name is tokenized in the document, at
		// column 22, after `<config version="1.0" `.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 6, TYPE, DECL),        // ELEMENT declaration
			XMLAssert.st(2, 12, 6, TYPE, PROPERTY),     // ATTLIST element reference
			XMLAssert.st(3, 4, 7, PROPERTY, DECL),      // FIXED version (NOT readonly)
			XMLAssert.st(4, 4, 4, PROPERTY, DECL),      // REQUIRED name
			XMLAssert.st(7, 1, 6, TYPE, PROPERTY),      // XML element name
			XMLAssert.st(7, 22, 4, PROPERTY, VARIABLE)   // XML attribute name (name)
		);
	}

	@Test
	public void nestedElementsWithRequiredAttributes() {
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ELEMENT root (child)>\n" +
			"  <!ELEMENT child (grandchild)>\n" +
			"  <!ATTLIST child id ID #REQUIRED>\n" +
			"  <!ELEMENT grandchild EMPTY>\n" +
			"  <!ATTLIST grandchild ref IDREF #REQUIRED>\n" +
			"]>\n" +
			"<root>\n" +
			"  <child id=\"c1\">\n" +
			"    <grandchild ref=\"c1\" />\n" +
			"  </child>\n" +
			"</root>";

		// An IDREF attribute marked #REQUIRED is treated like an ID one. The self-closing
		// grandchild yields only its opening token.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),         // ELEMENT root
			XMLAssert.st(2, 12, 5, TYPE, DECL),         // ELEMENT child
			XMLAssert.st(3, 12, 5, TYPE, PROPERTY),     // ATTLIST child
			XMLAssert.st(3, 18, 2, PROPERTY, DECL),     // REQUIRED id
			XMLAssert.st(4, 12, 10, TYPE, DECL),        // ELEMENT grandchild
			XMLAssert.st(5, 12, 10, TYPE, PROPERTY),    // ATTLIST grandchild
			XMLAssert.st(5, 23, 3, PROPERTY, DECL),     // REQUIRED ref
			XMLAssert.st(7, 1, 4, TYPE, PROPERTY),      // XML root
			XMLAssert.st(8, 3, 5, TYPE, PROPERTY),      // XML child
			XMLAssert.st(8, 9, 2, PROPERTY, VARIABLE),   // XML id
			XMLAssert.st(9, 5, 10, TYPE, PROPERTY),     // XML grandchild
			XMLAssert.st(9, 16, 3, PROPERTY, VARIABLE),  // XML ref
			XMLAssert.st(10, 4, 5, TYPE, PROPERTY),     // XML child (close)
			XMLAssert.st(11, 2, 4, TYPE, PROPERTY)      // XML root (close)
		);
	}

	@Test
	public void multipleElementsWithRequiredAttributes() {
		String xml = 
			"<!DOCTYPE library [\n" +
			"  <!ELEMENT library (book+)>\n" +
			"  <!ELEMENT book (author)>\n" +
			"  <!ATTLIST book title CDATA #REQUIRED>\n" +
			"  <!ELEMENT author (#PCDATA)>\n" +
			"  <!ATTLIST author name CDATA #REQUIRED>\n" +
			"]>\n" +
			"<library>\n" +
			"  <book title=\"XML Guide\">\n" +
			"    <author name=\"John\" />\n" +
			"  </book>\n" +
			"  <book title=\"Java Basics\">\n" +
			"    <author name=\"Jane\" />\n" +
			"  </book>\n" +
			"</library>";

		// book+ makes book required, so every occurrence gets open and close tokens.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 7, TYPE, DECL),         // ELEMENT library
			XMLAssert.st(2, 12, 4, TYPE, DECL),         // ELEMENT book
			XMLAssert.st(3, 12, 4, TYPE, PROPERTY),     // ATTLIST book
			XMLAssert.st(3, 17, 5, PROPERTY, DECL),     // REQUIRED title
			XMLAssert.st(4, 12, 6, TYPE, DECL),         // ELEMENT author
			XMLAssert.st(5, 12, 6, TYPE, PROPERTY),     // ATTLIST author
			XMLAssert.st(5, 19, 4, PROPERTY, DECL),     // REQUIRED name
			XMLAssert.st(7, 1, 7, TYPE, PROPERTY),      // XML library
			XMLAssert.st(8, 3, 4, TYPE, PROPERTY),      // XML book
			XMLAssert.st(8, 8, 5, PROPERTY, VARIABLE),   // XML title
			XMLAssert.st(9, 5, 6, TYPE, PROPERTY),      // XML author
			XMLAssert.st(9, 12, 4, PROPERTY, VARIABLE),  // XML name
			XMLAssert.st(10, 4, 4, TYPE, PROPERTY),     // XML book (close)
			XMLAssert.st(11, 3, 4, TYPE, PROPERTY),     // XML book
			XMLAssert.st(11, 8, 5, PROPERTY, VARIABLE),  // XML title
			XMLAssert.st(12, 5, 6, TYPE, PROPERTY),     // XML author
			XMLAssert.st(12, 12, 4, PROPERTY, VARIABLE),  // XML name
			XMLAssert.st(13, 4, 4, TYPE, PROPERTY),     // XML book (close)
			XMLAssert.st(14, 2, 7, TYPE, PROPERTY)      // XML library (close)
		);
	}

	@Test
	public void optionalElementNotHighlighted() {
		// ? quantifier means optional, so <summary> should NOT be highlighted
		String xml = 
			"<!DOCTYPE book [\n" +
			"  <!ELEMENT book (author, summary?)>\n" +
			"  <!ELEMENT author (#PCDATA)>\n" +
			"  <!ELEMENT summary (#PCDATA)>\n" +
			"]>\n" +
			"<book>\n" +
			"  <author>John</author>\n" +
			"  <summary>A guide</summary>\n" +
			"</book>";

		// summary? is optional, so neither its open nor its close tag is tokenized. author, a
		// plain sequence member, gets both.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),         // ELEMENT book
			XMLAssert.st(2, 12, 6, TYPE, DECL),         // ELEMENT author
			XMLAssert.st(3, 12, 7, TYPE, DECL),         // ELEMENT summary (optional, NOT readonly)
			XMLAssert.st(5, 1, 4, TYPE, PROPERTY),      // XML book
			XMLAssert.st(6, 3, 6, TYPE, PROPERTY),      // XML author
			XMLAssert.st(6, 16, 6, TYPE, PROPERTY),     // XML author (close)
			XMLAssert.st(8, 2, 4, TYPE, PROPERTY)       // XML book (close)
		);
	}

	@Test
	public void zeroOrMoreNotHighlighted() {
		// * quantifier means zero or more, so <item> should NOT be highlighted
		String xml = 
			"<!DOCTYPE list [\n" +
			"  <!ELEMENT list (item*)>\n" +
			"  <!ELEMENT item (#PCDATA)>\n" +
			"]>\n" +
			"<list>\n" +
			"  <item>one</item>\n" +
			"  <item>two</item>\n" +
			"</list>";

		// item* allows zero occurrences, so no item tag gets a token; only the root list does.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),         // ELEMENT list
			XMLAssert.st(2, 12, 4, TYPE, DECL),         // ELEMENT item (zero or more, NOT readonly)
			XMLAssert.st(4, 1, 4, TYPE, PROPERTY),      // XML list
			XMLAssert.st(7, 2, 4, TYPE, PROPERTY)       // XML list (close)
		);
	}

	@Test
	public void oneOrMoreHighlighted() {
		// + quantifier means required at least once, should be highlighted
		String xml = 
			"<!DOCTYPE list [\n" +
			"  <!ELEMENT list (item+)>\n" +
			"  <!ELEMENT item (#PCDATA)>\n" +
			"]>\n" +
			"<list>\n" +
			"  <item>one</item>\n" +
			"</list>";

		// item+ requires at least one item, so its open and close tags are tokenized.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),         // ELEMENT list
			XMLAssert.st(2, 12, 4, TYPE, DECL),         // ELEMENT item (one or more)
			XMLAssert.st(4, 1, 4, TYPE, PROPERTY),      // XML list
			XMLAssert.st(5, 3, 4, TYPE, PROPERTY),      // XML item
			XMLAssert.st(5, 13, 4, TYPE, PROPERTY),     // XML item (close)
			XMLAssert.st(6, 2, 4, TYPE, PROPERTY)       // XML list (close)
		);
	}

	@Test
	public void choiceElementsNotHighlighted() {
		// Elements inside choice (|) should NOT be highlighted
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ELEMENT root (a | b)>\n" +
			"  <!ELEMENT a (#PCDATA)>\n" +
			"  <!ELEMENT b (#PCDATA)>\n" +
			"]>\n" +
			"<root>\n" +
			"  <a>value</a>\n" +
			"</root>";

		// Choice members get no token, even the one that is present in the document.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),         // ELEMENT root
			XMLAssert.st(2, 12, 1, TYPE, DECL),         // ELEMENT a (in choice, NOT readonly)
			XMLAssert.st(3, 12, 1, TYPE, DECL),         // ELEMENT b (in choice, NOT readonly)
			XMLAssert.st(5, 1, 4, TYPE, PROPERTY),      // XML root
			XMLAssert.st(7, 2, 4, TYPE, PROPERTY)       // XML root (close)
		);
	}

	@Test
	public void mixedRequiredOptionalAndChoice() {
		// Sequence: title, subtitle?, (appendixA | appendixB)
		// title → required, subtitle → optional, appendixA/B → choice
		String xml = 
			"<!DOCTYPE doc [\n" +
			"  <!ELEMENT doc (title, subtitle?, (appendixA | appendixB))>\n" +
			"  <!ELEMENT title (#PCDATA)>\n" +
			"  <!ELEMENT subtitle (#PCDATA)>\n" +
			"  <!ELEMENT appendixA (#PCDATA)>\n" +
			"  <!ELEMENT appendixB (#PCDATA)>\n" +
			"]>\n" +
			"<doc>\n" +
			"  <title>My Doc</title>\n" +
			"  <subtitle>Optional</subtitle>\n" +
			"  <appendixA>A</appendixA>\n" +
			"</doc>";

		// A choice nested in a sequence is still a choice: appendixA gets no document token. The
		// optional subtitle gets none either.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 3, TYPE, DECL),         // ELEMENT doc
			XMLAssert.st(2, 12, 5, TYPE, DECL),         // ELEMENT title (required)
			XMLAssert.st(3, 12, 8, TYPE, DECL),         // ELEMENT subtitle → NOT readonly (optional)
			XMLAssert.st(4, 12, 9, TYPE, DECL),         // ELEMENT appendixA → NOT readonly (choice)
			XMLAssert.st(5, 12, 9, TYPE, DECL),         // ELEMENT appendixB → NOT readonly (choice)
			XMLAssert.st(7, 1, 3, TYPE, PROPERTY),      // XML doc
			XMLAssert.st(8, 3, 5, TYPE, PROPERTY),      // XML title (open)
			XMLAssert.st(8, 17, 5, TYPE, PROPERTY),     // XML title (close)
			XMLAssert.st(11, 2, 3, TYPE, PROPERTY)      // XML doc (close)
		);
	}

	@Test
	public void optionalElementWithRequiredAttribute() {
		// Optional element should NOT be highlighted
		// But required attribute within optional element should be highlighted
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ELEMENT root (child?)>\n" +
			"  <!ELEMENT child EMPTY>\n" +
			"  <!ATTLIST child id ID #REQUIRED>\n" +
			"]>\n" +
			"<root>\n" +
			"  <child id=\"c1\" />\n" +
			"</root>";

		// An optional element loses its own token, but its required attribute is still tokenized
		// at column 9 of the document line.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),         // ELEMENT root
			XMLAssert.st(2, 12, 5, TYPE, DECL),         // ELEMENT child (optional, NOT readonly)
			XMLAssert.st(3, 12, 5, TYPE, PROPERTY),     // ATTLIST child
			XMLAssert.st(3, 18, 2, PROPERTY, DECL),     // REQUIRED id
			XMLAssert.st(5, 1, 4, TYPE, PROPERTY),      // XML root
			XMLAssert.st(6, 9, 2, PROPERTY, VARIABLE),  // XML id (required attr)
			XMLAssert.st(7, 2, 4, TYPE, PROPERTY)       // XML root (close)
		);
	}

	@Test
	public void allDeclarationsWithOptionalElements() {
		// Comprehensive test with all constraint types
		String xml = 
			"<!DOCTYPE library [\n" +
			"  <!ELEMENT library (book+)>\n" +
			"  <!ELEMENT book (author, summary?)>\n" +
			"  <!ATTLIST book\n" +
			"    title CDATA #REQUIRED\n" +
			"    isbn  CDATA #REQUIRED\n" +
			"    year  CDATA #IMPLIED\n" +
			"  >\n" +
			"  <!ELEMENT author (#PCDATA)>\n" +
			"  <!ATTLIST author name CDATA #REQUIRED>\n" +
			"  <!ELEMENT summary (#PCDATA)>\n" +
			"  <!ENTITY copyright \"2026 Example Corp.\">\n" +
			"  <!ENTITY license SYSTEM \"license.txt\">\n" +
			"  <!NOTATION gif SYSTEM \"image/gif\">\n" +
			"  <!NOTATION png PUBLIC \"-//W3C//DTD PNG//EN\">\n" +
			"]>\n" +
			"<library>\n" +
			"  <book title=\"XML Guide\" isbn=\"978-0-123\" year=\"2026\">\n" +
			"    <author name=\"John\">John Doe</author>\n" +
			"    <summary>A comprehensive guide to XML.</summary>\n" +
			"  </book>\n" +
			"  <book title=\"Java Basics\" isbn=\"978-0-456\">\n" +
			"    <author name=\"Jane\">Jane Smith</author>\n" +
			"  </book>\n" +
			"</library>";

		// The isbn column depends on the length of the value before it. It is 26 after the
		// nine-character "XML Guide" and 28 after the eleven-character "Java Basics".
		XMLAssert.testSemanticTokensFor(xml,
			// Row 1: <!ELEMENT library (book+)>
			XMLAssert.st(1, 12, 7, TYPE, DECL),             // ELEMENT library
			// Row 2: <!ELEMENT book (author, summary?)>
			XMLAssert.st(2, 12, 4, TYPE, DECL),             // ELEMENT book
			// Row 3: <!ATTLIST book
			XMLAssert.st(3, 12, 4, TYPE, PROPERTY),          // ATTLIST book
			XMLAssert.st(4, 4, 5, PROPERTY, DECL),           // title → REQUIRED
			XMLAssert.st(5, 4, 4, PROPERTY, DECL),           // isbn → REQUIRED
			XMLAssert.st(6, 4, 4, PROPERTY, DECL),           // year → IMPLIED → NOT readonly
			// Row 8: <!ELEMENT author (#PCDATA)>
			XMLAssert.st(8, 12, 6, TYPE, DECL),              // ELEMENT author
			// Row 9: <!ATTLIST author name CDATA #REQUIRED>
			XMLAssert.st(9, 12, 6, TYPE, PROPERTY),          // ATTLIST author
			XMLAssert.st(9, 19, 4, PROPERTY, DECL),           // name → REQUIRED
			// Row 10: <!ELEMENT summary (#PCDATA)>
			XMLAssert.st(10, 12, 7, TYPE, DECL),             // ELEMENT summary
			// Row 11: <!ENTITY copyright "...">
			XMLAssert.st(11, 11, 9, VARIABLE, DECL),         // ENTITY copyright
			// Row 12: <!ENTITY license SYSTEM "...">
			XMLAssert.st(12, 11, 7, VARIABLE, DECL),         // ENTITY license
			// Row 13: <!NOTATION gif SYSTEM>
			XMLAssert.st(13, 13, 3, TYPE, DECL),             // NOTATION gif
			// Row 14: <!NOTATION png PUBLIC>
			XMLAssert.st(14, 13, 3, TYPE, DECL),             // NOTATION png
			// Row 16: <library>
			XMLAssert.st(16, 1, 7, TYPE, PROPERTY),          // XML library
			// Row 17: <book title="..." isbn="..." year="...">
			XMLAssert.st(17, 3, 4, TYPE, PROPERTY),          // XML book (open)
			XMLAssert.st(17, 8, 5, PROPERTY, VARIABLE),      // XML title (REQUIRED)
			XMLAssert.st(17, 26, 4, PROPERTY, VARIABLE),     // XML isbn (REQUIRED)
			// Row 18: <author name="John">John Doe</author>
			XMLAssert.st(18, 5, 6, TYPE, PROPERTY),          // XML author (open)
			XMLAssert.st(18, 12, 4, PROPERTY, VARIABLE),     // XML name (REQUIRED)
			XMLAssert.st(18, 34, 6, TYPE, PROPERTY),         // XML author (close)
			// Row 20: </book>
			XMLAssert.st(20, 4, 4, TYPE, PROPERTY),          // XML book (close)
			// Row 21: <book title="..." isbn="...">
			XMLAssert.st(21, 3, 4, TYPE, PROPERTY),          // XML book (open)
			XMLAssert.st(21, 8, 5, PROPERTY, VARIABLE),      // XML title (REQUIRED)
			XMLAssert.st(21, 28, 4, PROPERTY, VARIABLE),     // XML isbn (REQUIRED)
			// Row 22: <author name="Jane">Jane Smith</author>
			XMLAssert.st(22, 5, 6, TYPE, PROPERTY),          // XML author (open)
			XMLAssert.st(22, 12, 4, PROPERTY, VARIABLE),     // XML name (REQUIRED)
			XMLAssert.st(22, 36, 6, TYPE, PROPERTY),         // XML author (close)
			// Row 23: </book>
			XMLAssert.st(23, 4, 4, TYPE, PROPERTY),          // XML book (close)
			// Row 24: </library>
			XMLAssert.st(24, 2, 7, TYPE, PROPERTY)           // XML library (close)
		);
	}

	@Test
	public void entitiesOnlyNoElementTokens() {
		// DTD with only ENTITY declarations, no ELEMENT or ATTLIST
		// Entity is not readonly but external (SYSTEM/PUBLIC)
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ENTITY pub PUBLIC \"-//OASIS//DTD\" \"oasis.dtd\">\n" +
			"]>\n" +
			"<root />";

		// The PUBLIC identifier and system literal add no tokens; only the three-character name
		// does.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 11, 3, VARIABLE, DECL) // ENTITY pub (external PUBLIC → not readonly)
		);
	}

	@Test
	public void attlistAndNotationOnlyNoElementTokens() {
		// DTD with ATTLIST and NOTATION but no element tokens in the document
		String xml = 
			"<!DOCTYPE root [\n" +
			"  <!ATTLIST root id ID #REQUIRED>\n" +
			"  <!NOTATION gif SYSTEM \"image/gif\">\n" +
			"]>\n" +
			"<root id=\"r1\" />";

		// Because root has no ELEMENT declaration, the document line yields nothing, even for the
		// required id.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, PROPERTY),     // ATTLIST root
			XMLAssert.st(1, 17, 2, PROPERTY, DECL),     // id (REQUIRED)
			XMLAssert.st(2, 13, 3, TYPE, DECL)          // NOTATION gif
		);
	}

	@Test
	public void emptyDoctype() {
		// DOCTYPE with empty internal subset
		String xml = 
			"<!DOCTYPE root []>\n" +
			"<root />";

		// An empty internal subset declares nothing, so not even the document root is tokenized.
		XMLAssert.testSemanticTokensFor(xml); // no tokens
	}

	@Test
	public void noGrammarNoTokens() {
		// No DTD or schema → no grammar → no additional tokens
		String xml = "<root />";

		// Without a DOCTYPE there is no grammar, so this feature contributes no tokens for plain
		// elements.
		XMLAssert.testSemanticTokensFor(xml); // no tokens
	}

	// ─── Edge cases ────────────────────────────────────────────

	@Test
	public void malformedXMLStillWorks() {
		// XML with DTD grammar but the root element is not closed
		String xml = 
			"<!DOCTYPE item [\n" +
			"  <!ELEMENT item EMPTY>\n" +
			"  <!ATTLIST item name CDATA #REQUIRED>\n" +
			"]>\n" +
			"<item name=\"test\">";

		// An unclosed root still gets tokens for its start tag and its required attribute. There
		// is no closing tag to mark.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),         // ELEMENT item
			XMLAssert.st(2, 12, 4, TYPE, PROPERTY),     // ATTLIST item
			XMLAssert.st(2, 17, 4, PROPERTY, DECL),     // name REQUIRED
			XMLAssert.st(4, 1, 4, TYPE, PROPERTY),      // XML item
			XMLAssert.st(4, 6, 4, PROPERTY, VARIABLE)    // XML attr
		);
	}

	// ─── Single-line and compact formatting tests ─────────────

	@Test
	public void singleAttributeOnSingleLine() {
		String xml = 
			"<!DOCTYPE item [\n" +
			"  <!ELEMENT item EMPTY>\n" +
			"  <!ATTLIST item id ID #REQUIRED>\n" +
			"]>\n" +
			"<item id=\"x\" />";

		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),          // ELEMENT item
			XMLAssert.st(2, 12, 4, TYPE, PROPERTY),       // ATTLIST item
			XMLAssert.st(2, 17, 2, PROPERTY, DECL),       // REQUIRED id
			XMLAssert.st(4, 1, 4, TYPE, PROPERTY),        // XML item
			XMLAssert.st(4, 6, 2, PROPERTY, VARIABLE)     // XML attr
		);
	}

	@Test
	public void defaultAttributeNotHighlighted() {
		// Default (quoted value, not keyword) attributes are not REQUIRED → not readonly
		String xml = 
			"<!DOCTYPE item [\n" +
			"  <!ELEMENT item EMPTY>\n" +
			"  <!ATTLIST item\n" +
			"    type CDATA \"default\"\n" +
			"    name CDATA #REQUIRED\n" +
			"  >\n" +
			"]>\n" +
			"<item type=\"custom\" name=\"test\" />";

		// A quoted default value makes type not required, so only name is tokenized in the
		// document, at column 20.
		XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),           // ELEMENT item
			XMLAssert.st(2, 12, 4, TYPE, PROPERTY),        // ATTLIST item
			XMLAssert.st(3, 4, 4, PROPERTY, DECL),         // default → NOT readonly
			XMLAssert.st(4, 4, 4, PROPERTY, DECL),         // REQUIRED
			XMLAssert.st(7, 1, 4, TYPE, PROPERTY),         // XML item
			XMLAssert.st(7, 20, 4, PROPERTY, VARIABLE)     // name (REQUIRED) → readonly
		);
	}

	@Test
	public void resultHasNoResultId() {
		// Verify full semantic tokens response does not set resultId
		String xml = 
			"<!DOCTYPE item [\n" +
			"  <!ELEMENT item EMPTY>\n" +
			"  <!ATTLIST item id ID #REQUIRED>\n" +
			"]>\n" +
			"<item id=\"x\" />";

		// The helper returns the response, so fields beyond the token data can be checked.
		SemanticTokens tokens = XMLAssert.testSemanticTokensFor(xml,
			XMLAssert.st(1, 12, 4, TYPE, DECL),
			XMLAssert.st(2, 12, 4, TYPE, PROPERTY),
			XMLAssert.st(2, 17, 2, PROPERTY, DECL),
			XMLAssert.st(4, 1, 4, TYPE, PROPERTY),
			XMLAssert.st(4, 6, 2, PROPERTY, VARIABLE)
		);

		// resultId should not be set (null or empty)
		Assertions.assertTrue(tokens.getResultId() == null || tokens.getResultId().isEmpty(),
			"Full semantic tokens should not have a resultId");
	}
}
