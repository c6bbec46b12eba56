package org.eclipse.lemminx.settings;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings of the workspace index ({@code xml.workspaceIndex}): whether it is
 * enabled, the names of the folders it skips, and head limits, a size string per
 * file glob.
 */
public class XMLWorkspaceIndexSettings {

	private static final Pattern SIZE = Pattern.compile("(\\d+)\\s*(?:([kmg])[bo])?");

	private boolean enabled = true;

	private List<String> exclude = Collections.emptyList();

	private Map<String, String> headLimits = Collections.emptyMap();

	public boolean isEnabled() {
		return enabled;
	}

	public List<String> getExclude() {
		return exclude != null ? exclude : Collections.emptyList();
	}

	public Map<String, String> getHeadLimits() {
		return headLimits != null ? headLimits : Collections.emptyMap();
	}

	public void setHeadLimits(Map<String, String> headLimits) {
		this.headLimits = headLimits;
	}

	/**
	 * Parses a size such as {@code 1024}, {@code 512KB} or {@code 1Mo} (KB/MB/GB or Ko/Mo/Go, any
	 * case) into bytes. Null, blank, zero, negative or invalid input means no limit:
	 * {@link Integer#MAX_VALUE}, as does a size that overflows.
	 */
	public static int parseSizeLimit(String size) {
		Matcher matcher = SIZE.matcher(size == null ? "" : size.trim().toLowerCase(Locale.ROOT));
		if (!matcher.matches()) {
			return Integer.MAX_VALUE;
		}
		String unit = matcher.group(2);
		int shift = unit == null ? 0 : 10 * ("kmg".indexOf(unit) + 1);
		try {
			long bytes = Long.parseLong(matcher.group(1));
			return bytes == 0 || bytes > (Integer.MAX_VALUE >> shift) ? Integer.MAX_VALUE : (int) (bytes << shift);
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}
}
