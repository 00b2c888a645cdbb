/*
 * Tries a fixed list of date patterns in order and returns the first that parses.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads a track's date as podcast feeds write it: RFC 822, ISO 8601, or a plain day or year.
 */
final class DateParser {

	private static final String[] PATTERNS = {
			"EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd", "yyyy"
	};

	private DateParser() {
	}

	/**
	 * Returns null when no pattern fits.
	 */
	static Date parse(String text) {
		for (String pattern : PATTERNS) {
			try {
				// Order matters: parse needs only a leading match, so yyyy would accept the start
				// of any longer date and must stay last.
				return new SimpleDateFormat(pattern, Locale.US).parse(text);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}
}
