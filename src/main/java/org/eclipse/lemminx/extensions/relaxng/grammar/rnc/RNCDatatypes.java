/*
 * Maps a datatype library URI to a fixed table of datatype names with one-line descriptions, and
 * turns one name into markdown documentation. The private library lookup picks one of two tables
 * by exact URI match; names lists a table's keys, and documentation formats one entry. The
 * document-aware overloads first resolve a prefix through the document's datatypes declarations,
 * then hand the URI to the same lookup. Both tables are filled once, in the static initializer.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The datatype libraries RNC completion and documentation know, by URI: XML
 * Schema datatypes and the DTD compatibility datatypes, with a description of
 * each name; and the libraries a document binds to its prefixes.
 */
final class RNCDatatypes {

	/**
	 * Compared with equals in library(), so the URI must match character for character, with no
	 * normalization.
	 */
	static final String XSD_URI = "http://www.w3.org/2001/XMLSchema-datatypes";

	static final String COMPAT_URI = "http://relaxng.org/ns/compatibility/datatypes/1.0";

	/**
	 * Insertion order is kept, so names() yields the names in the order of the puts below, from
	 * string to NOTATION.
	 */
	private static final Map<String, String> XSD = new LinkedHashMap<>();

	/**
	 * ID, IDREF and IDREFS also appear in XSD with other descriptions; the library URI decides
	 * which text a name gets.
	 */
	private static final Map<String, String> COMPAT = new LinkedHashMap<>();

	static {
		// The order of these puts is the order in which names() lists them.
		XSD.put("string", "Finite-length sequence of characters.");
		XSD.put("normalizedString", "String without carriage returns, line feeds or tabs.");
		XSD.put("token", "String without line breaks or tabs, leading or trailing spaces, or runs of spaces.");
		XSD.put("language", "Language tag, such as `en` or `fr-CA`.");
		XSD.put("Name", "XML name.");
		XSD.put("NCName", "XML name without a colon.");
		XSD.put("ID", "Identifier unique within the document.");
		XSD.put("IDREF", "Reference to an ID of the document.");
		XSD.put("IDREFS", "Whitespace-separated list of IDREF values.");
		XSD.put("ENTITY", "Name of an unparsed entity.");
		XSD.put("ENTITIES", "Whitespace-separated list of ENTITY values.");
		XSD.put("NMTOKEN", "XML name token.");
		XSD.put("NMTOKENS", "Whitespace-separated list of NMTOKEN values.");
		XSD.put("boolean", "Binary-valued logic: `true`, `false`, `1`, `0`.");
		XSD.put("decimal", "Arbitrary-precision decimal number.");
		XSD.put("integer", "Arbitrary-precision integer (no fractional part).");
		XSD.put("nonPositiveInteger", "Integer less than or equal to 0.");
		XSD.put("negativeInteger", "Integer less than 0.");
		XSD.put("long", "64-bit signed integer.");
		XSD.put("int", "32-bit signed integer.");
		XSD.put("short", "16-bit signed integer.");
		XSD.put("byte", "8-bit signed integer.");
		XSD.put("nonNegativeInteger", "Integer greater than or equal to 0.");
		XSD.put("unsignedLong", "64-bit unsigned integer.");
		XSD.put("unsignedInt", "32-bit unsigned integer.");
		XSD.put("unsignedShort", "16-bit unsigned integer.");
		XSD.put("unsignedByte", "8-bit unsigned integer.");
		XSD.put("positiveInteger", "Integer greater than 0.");
		XSD.put("float", "32-bit floating-point number (IEEE single precision).");
		XSD.put("double", "64-bit floating-point number (IEEE double precision).");
		XSD.put("duration", "Duration of time, such as `P1Y2M3DT4H`.");
		XSD.put("dateTime", "Date and time of day, such as `2002-10-10T12:00:00Z`.");
		XSD.put("time", "Time of day, such as `13:20:00`.");
		XSD.put("date", "Calendar date, such as `2002-10-10`.");
		XSD.put("gYearMonth", "Gregorian year and month, such as `2002-10`.");
		XSD.put("gYear", "Gregorian year, such as `2002`.");
		XSD.put("gMonthDay", "Recurring Gregorian month and day, such as `--10-10`.");
		XSD.put("gDay", "Recurring Gregorian day of the month, such as `---10`.");
		XSD.put("gMonth", "Recurring Gregorian month, such as `--10`.");
		XSD.put("hexBinary", "Hex-encoded binary data.");
		XSD.put("base64Binary", "Base64-encoded binary data.");
		XSD.put("anyURI", "URI reference.");
		XSD.put("QName", "Qualified XML name.");
		XSD.put("NOTATION", "Name of a notation declared in the document.");
		COMPAT.put("ID", "Unique identifier for an element.");
		COMPAT.put("IDREF", "Reference to an element's ID.");
		COMPAT.put("IDREFS", "Whitespace-separated list of references to element IDs.");
	}

	/**
	 * Only static members; the class is not instantiated.
	 */
	private RNCDatatypes() {
	}

	/**
	 * Returns the datatype names of the library, none for an unknown library.
	 */
	static Collection<String> names(String libraryUri) {
		// A null or unknown URI makes library() return null, since equals against null is false.
		Map<String, String> library = library(libraryUri);
		// The key set is a view of the shared static map, not a copy.
		return library != null ? library.keySet() : Collections.emptyList();
	}

	/**
	 * Returns the markdown documentation of a datatype of the library, or null
	 * when the library or the name is unknown.
	 */
	static String documentation(String libraryUri, String name) {
		Map<String, String> library = library(libraryUri);
		// A name missing from the table, null included, gives null here, so the method returns
		// null.
		String description = library != null ? library.get(name) : null;
		if (description == null) {
			return null;
		}
		// Reference comparison is enough because library() only returns the two static map
		// instances. Example: XSD_URI and int give the bold name, a blank line, 32-bit signed
		// integer., and a link whose anchor is the name itself.
		return library == XSD
				? "**" + name + "**\n\n" + description + "\n\nSee [XSD Spec](https://www.w3.org/TR/xmlschema11-2/#" + name + ")"
				: "**" + name + "**\n\nXML compatibility datatype. " + description
						+ "\n\nSee [RELAX NG DTD Compatibility](https://relaxng.org/compatibility-20011203.html)";
	}

	/**
	 * Returns the library URIs that the datatypes declarations of the document
	 * bind, by prefix (the first declaration of each prefix).
	 */
	static Map<String, String> libraries(RNCDocument document) {
		// Keeps prefixes in the order they are first seen.
		Map<String, String> libraries = new LinkedHashMap<>();
		for (RNCDatatypesDecl decl : document.getDatatypesDecls()) {
			// A declaration without a prefix or a URI is skipped rather than bound.
			if (decl.getPrefix() != null && decl.getUri() != null) {
				// The first declaration of a prefix wins; later ones with the same prefix are
				// ignored.
				libraries.putIfAbsent(decl.getPrefix(), decl.getUri());
			}
		}
		return libraries;
	}

	/**
	 * Returns the markdown documentation of a <code>prefix:name</code> datatype
	 * whose prefix the document binds, or null.
	 */
	static String documentation(RNCDocument document, String datatype) {
		// colon must be greater than 0, so a datatype without a colon, or one that starts with a
		// colon, gives null. Example: xsd:int gives colon 3, prefix xsd and name int. The datatype
		// must not be null.
		int colon = datatype.indexOf(':');
		// The prefix map is rebuilt from the document on every call.
		String library = colon > 0 ? libraries(document).get(datatype.substring(0, colon)) : null;
		// Only the first colon splits, so a:b:c looks up the name b:c, which no table holds, and
		// the result is null.
		return library != null ? documentation(library, datatype.substring(colon + 1)) : null;
	}

	private static Map<String, String> library(String libraryUri) {
		return XSD_URI.equals(libraryUri) ? XSD : COMPAT_URI.equals(libraryUri) ? COMPAT : null;
	}
}
