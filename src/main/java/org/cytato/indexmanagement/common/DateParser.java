package org.cytato.indexmanagement.common;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reads the dates given to the geo plugins. Accepted forms: yyyy-MM-dd, yyyy-MM-dd'T'HH:mm:ss
 * and yyyy-MM-dd'T'HH:mm:ss.SSS, each optionally followed by a zone (Z, +02:00); a date without
 * a zone is in UTC.
 */
public class DateParser {

	/**
	 * Every form is tried in turn, and the full-length check below rejects any form that reads
	 * only a prefix, such as a date without its zone.
	 */
	private static final String[] FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-ddXXX", "yyyy-MM-dd" };

	/** The date the whole text gives in one of the accepted forms. */
	public static Date parse(String text) throws ParseException {
		for (String format : FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format);
			// Strict, so a month 13 or a day 32 fails instead of rolling over into the next year
			// or month.
			parser.setLenient(false);
			// Applies only when the text has no zone; an XXX zone in the text overrides it.
			parser.setTimeZone(TimeZone.getTimeZone("UTC"));
			ParsePosition position = new ParsePosition(0);
			Date date = parser.parse(text, position);
			// parse returns a date after reading just a prefix, so requiring the index to reach
			// the end rejects trailing text. Empty text matches no form and throws.
			if (date != null && position.getIndex() == text.length())
				return date;
		}
		throw new ParseException("Unparsable date: " + text, 0);
	}
}
