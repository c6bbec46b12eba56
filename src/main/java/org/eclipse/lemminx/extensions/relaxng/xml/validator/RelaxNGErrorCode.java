package org.eclipse.lemminx.extensions.relaxng.xml.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lemminx.services.extensions.diagnostics.IXMLErrorCode;

/**
 * The RELAX NG validation errors, named after the keys of Jing's messages. A
 * Jing message is read back into its code and arguments with the message
 * templates of Jing's bundle.
 */
public enum RelaxNGErrorCode implements IXMLErrorCode {

	unknown_element, //
	unexpected_element_required_element_missing, //
	unexpected_element_required_elements_missing, //
	element_not_allowed_yet, //
	out_of_context_element, //
	no_attributes_allowed, //
	invalid_attribute_name, //
	invalid_attribute_value, //
	required_attributes_missing_expected, //
	required_attribute_missing, //
	required_attributes_missing, //
	incomplete_element_required_elements_missing_expected, //
	incomplete_element_required_element_missing, //
	incomplete_element_required_elements_missing, //
	text_not_allowed, //
	document_incomplete, //
	invalid_element_value, //
	blank_not_allowed;

	private static final String MESSAGES = "com.thaiopensource.relaxng.pattern.resources.Messages";

	private static final Pattern QUOTED_NAME = Pattern.compile("\"([^\"]*)\"(?: from namespace \"[^\"]*\")?");

	/**
	 * The codes whose templates have the most literal text first, so that a
	 * message matches the most specific template.
	 */
	private static final List<RelaxNGErrorCode> MATCH_ORDER = Arrays.stream(values())
			.sorted(Comparator.comparingInt((RelaxNGErrorCode code) -> code.literalLength).reversed()).toList();

	private final Pattern pattern;
	private final int literalLength;

	RelaxNGErrorCode() {
		String template = ResourceBundle.getBundle(MESSAGES).getString(name());
		StringBuilder regex = new StringBuilder();
		int literalLength = 0, last = 0;
		Matcher argument = Pattern.compile("\\{\\d+\\}").matcher(template);
		while (argument.find()) {
			regex.append(Pattern.quote(template.substring(last, argument.start()))).append("(.*?)");
			literalLength += argument.start() - last;
			last = argument.end();
		}
		regex.append(Pattern.quote(template.substring(last)));
		this.pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
		this.literalLength = literalLength + template.length() - last;
	}

	@Override
	public String getCode() {
		return name();
	}

	/**
	 * The arguments of the message in the order of the template, or null when the
	 * message does not read as this code's template.
	 */
	public List<String> getArguments(String message) {
		Matcher matcher = pattern.matcher(message);
		if (!matcher.matches()) {
			return null;
		}
		List<String> arguments = new ArrayList<>();
		for (int i = 1; i <= matcher.groupCount(); i++) {
			arguments.add(matcher.group(i));
		}
		return arguments;
	}

	/**
	 * The code of a Jing validation message, or null for another message.
	 */
	public static RelaxNGErrorCode of(String message) {
		for (RelaxNGErrorCode code : MATCH_ORDER) {
			if (code.getArguments(message) != null) {
				return code;
			}
		}
		return null;
	}

	/**
	 * The quoted names of a message argument, such as {@code "a"} or
	 * {@code "a" from namespace "u"}, without their namespaces.
	 */
	public static List<String> getNames(String argument) {
		List<String> names = new ArrayList<>();
		Matcher matcher = QUOTED_NAME.matcher(argument);
		while (matcher.find()) {
			names.add(matcher.group(1));
		}
		return names;
	}
}
