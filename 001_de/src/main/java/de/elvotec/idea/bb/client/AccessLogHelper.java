/*
 * Writes one access log line per request from a configurable pattern. config runs
 * AccessLogData.init and then parses the "access.log.pattern" property, while reconfig only parses
 * it again. The pattern is split on spaces into parts, each turned into a Pattern object that
 * pulls one value out of an AccessLogData. log joins those values with spaces and writes the line
 * through the access logger.
 */
package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RevisionInfo(revision = "$Revision: 64565 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AccessLogHelper {

	private Logger			accessLogger;
	/**
	 * Stays null until config runs, and until then log writes nothing.
	 */
	private List<Pattern>	patterns;

	public void log(AccessLogData data) {
		if (patterns != null) {
			StringBuilder logLine = new StringBuilder();
			for (Pattern part : patterns) {
				// Every value is followed by a space, including the last one.
				logLine.append(part.get(data)).append(" ");
			}
			// Lines are written at error level on the access logger.
			accessLogger.error(logLine.toString());
		}
	}

	// SimpleConfig

	public void config(ServiceConfigContext context) {
		AccessLogData.init();
		patterns = new ArrayList<Pattern>();
		internConfig(context);
	}

	public void reconfig(ServiceConfiguration context) {
		internConfig(context);
	}

	private void internConfig(ServiceConfiguration context) {
		accessLogger = LoggerFactory.getLogger(LoggerConstants.ACCESS_LOG);
		final String pattern = context.getProperty(
				"access.log.pattern",
				"date{yyyy-MM-dd} time{HH:mm:ss.SSS} cs-method c-address cs-uri-stem s-locale s-time-taken sc-status s-username");
		final List<Pattern> configPatterns = new ArrayList<Pattern>();
		// Splits on single spaces, so two spaces in a row give an empty part. That part becomes a
		// SimplePattern for "" and prints an empty value.
		for (String patternPart : pattern.split("\\ ")) {
			// "date{yyyy-MM-dd}" gives key "date" with that format. A plain "time" keeps the
			// default "HH:mm:ss.SSS". The format text is assumed to end at the part's last
			// character.
			boolean date = patternPart.startsWith("date");
			if (date || patternPart.startsWith("time")) {
				String patternKey = patternPart;
				String dateFormat = date ? "yyyy-MM-dd" : "HH:mm:ss.SSS";
				int sep = patternPart.indexOf('{');
				if (sep != -1) {
					patternKey = patternPart.substring(0, sep);
					dateFormat = patternPart.substring(sep + 1, patternPart.length() - 1);
				}
				patternKey = patternKey.replaceAll("\\-", "");
				configPatterns.add(new DatePattern(patternKey, dateFormat));
			} else if (patternPart.startsWith("s-time-taken")) {
				configPatterns.add(new SimplePattern("stimetaken", "ms"));
			} else if (patternPart.startsWith("cs-header")) {
				int sep = patternPart.indexOf('{');
				String patternKey = null;
				// "cs-header{User-Agent}" logs that request header, while a cs-header part without
				// braces is skipped.
				if (sep != -1) {
					patternKey = patternPart.substring(sep + 1, patternPart.length() - 1);
					configPatterns.add(new HeaderPattern(patternKey));
				}
			} else {
				// Hyphens are removed to match AccessLogData property names; for example,
				// "cs-uri-stem" becomes "csuristem".
				String part = patternPart.replaceAll("\\-", "");
				configPatterns.add(new SimplePattern(part));
			}
		}
		// finally set pattern
		this.patterns = configPatterns;
	}

	// private helper

	@RevisionInfo(revision = "$Revision: 64565 $", name = "$Name: 16.0.0.687_201612052302 $")
	private static interface Pattern {
		String get(AccessLogData data);
	}

	@RevisionInfo(revision = "$Revision: 64565 $", name = "$Name: 16.0.0.687_201612052302 $")
	private static class SimplePattern implements Pattern {

		private final String	key;
		private final String	suffix;

		public SimplePattern(String key) {
			this(key, null);
		}

		public SimplePattern(String key, String suffix) {
			super();
			this.key = key;
			this.suffix = suffix;
		}

		@Override
		public String get(AccessLogData data) {
			Object obj = data.get(key);
			String result = obj == null ? "" : obj.toString();
			// result is never null at this point, so the check only depends on the suffix.
			if (result != null && suffix != null) {
				result = result + suffix;
			}
			return result;
		}
	}

	@RevisionInfo(revision = "$Revision: 64565 $", name = "$Name: 16.0.0.687_201612052302 $")
	private static class HeaderPattern implements Pattern {

		private final String	key;

		public HeaderPattern(String key) {
			super();
			this.key = key;
		}

		@Override
		public String get(AccessLogData data) {
			// not that performant...
			String result = data.getCsheader(key);
			// A missing header returns null, which StringBuilder.append writes as "null".
			return result;
		}
	}

	@RevisionInfo(revision = "$Revision: 64565 $", name = "$Name: 16.0.0.687_201612052302 $")
	private static class DatePattern implements Pattern {

		private final String			key;
		private final SimpleDateFormat	format;

		public DatePattern(String key, String formatPattern) {
			super();
			this.key = key;
			this.format = new SimpleDateFormat(formatPattern);
		}

		@Override
		public String get(AccessLogData data) {
			// The key must name a long-valued property such as date or time; an unknown key gives
			// null and a NullPointerException here.
			long date = ((Long) data.get(key)).longValue();
			// not that performant...
			String result;
			// SimpleDateFormat is not thread-safe, so every call is synchronized on the instance
			// this pattern shares.
			synchronized (format) {
				result = format.format(new Date(date));
			}
			return result;
		}
	}
}
