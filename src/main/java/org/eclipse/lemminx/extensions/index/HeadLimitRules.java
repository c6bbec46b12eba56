package org.eclipse.lemminx.extensions.index;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lemminx.settings.XMLWorkspaceIndexSettings;

/**
 * Head limits by file glob: how many characters of a file the index reads. Among the globs that
 * match a file, the longest pattern wins; no match means no limit.
 */
public final class HeadLimitRules {

	private static final Pattern EXT_FILTER = Pattern.compile("\\*\\.([^./*?{}\\[\\]]+)");

	private record Rule(String glob, Pattern regex, String extension, int limit) {
	}

	private final List<Rule> rules = new ArrayList<>();

	public HeadLimitRules(Map<String, String> headLimits) {
		for (Map.Entry<String, String> entry : headLimits.entrySet()) {
			String glob = entry.getKey().replace('\\', '/');
			String ext = extractGlobExtFilter(glob);
			rules.add(new Rule(glob, isMatchAll(glob) ? null : toRegex(glob), ext == null ? null : "." + ext,
					XMLWorkspaceIndexSettings.parseSizeLimit(entry.getValue())));
		}
		rules.sort(Comparator.comparingInt((Rule rule) -> rule.glob().length()).reversed());
	}

	/** The limit of the longest matching glob, else {@link Integer#MAX_VALUE}. */
	public int limitFor(Path file) {
		String path = file.toAbsolutePath().toString().replace('\\', '/');
		for (Rule rule : rules) {
			if (rule.regex() == null || ((rule.extension() == null || path.endsWith(rule.extension()))
					&& rule.regex().matcher(path).matches())) {
				return rule.limit();
			}
		}
		return Integer.MAX_VALUE;
	}

	/** True for the globs that match every file: {@code *}, {@code **} and {@code **}{@code /*}. */
	public static boolean isMatchAll(String glob) {
		return glob.equals("*") || glob.equals("**") || glob.equals("**/*");
	}

	/** The extension when the last segment of the glob is {@code *.ext}, else null. */
	public static String extractGlobExtFilter(String glob) {
		Matcher matcher = EXT_FILTER.matcher(glob.substring(glob.lastIndexOf('/') + 1));
		return matcher.matches() ? matcher.group(1) : null;
	}

	/**
	 * Translates a glob: {@code **}{@code /} is zero or more folders, {@code **} anything,
	 * {@code *} and {@code ?} stay within a segment. A glob that is not absolute may match at any
	 * folder.
	 */
	private static Pattern toRegex(String glob) {
		StringBuilder regex = new StringBuilder(glob.startsWith("/") ? "" : "(?:.*/)?");
		for (int i = 0; i < glob.length(); i++) {
			char c = glob.charAt(i);
			if (glob.startsWith("**/", i)) {
				regex.append("(?:.*/)?");
				i += 2;
			} else if (glob.startsWith("**", i)) {
				regex.append(".*");
				i++;
			} else if (c == '*') {
				regex.append("[^/]*");
			} else if (c == '?') {
				regex.append("[^/]");
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString());
	}
}
