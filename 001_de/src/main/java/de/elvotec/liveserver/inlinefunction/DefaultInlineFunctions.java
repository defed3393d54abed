/*
 * A set of text helper functions that work on a single input value and mostly return a String:
 * parsing and number formatting, quoting, URL, Base64, MIME and entity encoding, date parsing and
 * formatting, tokenizing, URL parameter removal, hashing and random numbers. The methods are
 * independent of one another apart from overloads that fill in defaults and delegate to a fuller
 * variant, plus encodeJs calling encodeBase64 and toCDATA calling replace. The only instance state
 * is contentFilter, used by convertEntitiesToText. Many methods catch their own exceptions and
 * return "" or a default; others let a null value or a bad index throw to the caller.
 */
package de.elvotec.liveserver.inlinefunction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.ToStringExtension;
import de.elvotec.idea.util.Base64;
import de.elvotec.idea.util.BasicParameterHandlerHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ContentTextFilterImpl;
import de.elvotec.idea.util.EntityMap;
import de.elvotec.idea.util.RegExHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;

import org.apache.commons.codec.digest.DigestUtils;

@ReflectionMarker(caller = "InlineFunctionResult.invoke")
@RevisionInfo(revision = "$Revision: 67150 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DefaultInlineFunctions {

	/**
	 * logLogger receives the exceptions caught in several methods at trace or info level, while
	 * inline_notationLogger traces the input and result of most methods.
	 */
	private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
	private static Logger inline_notationLogger = LoggerFactory.getLogger(LoggerConstants.INLINE_NOTATION);

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; being a long, it keeps the day-shift products in
	 * getSystemDate and getSystemDateAsLong in long arithmetic.
	 */
	public static final long DAY_AS_MILLIS = 24 * 60 * 60 * 1000;

	/**
	 * Held per instance and used only by convertEntitiesToText.
	 */
	private ContentTextFilterImpl contentFilter = new ContentTextFilterImpl();

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String asInteger(final String value) {
		// A default of 0 means null or unparsable input yields "0".
		return asInteger(value, 0);
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String asInteger(final String value, final int defaultValue) {
		inline_notationLogger.trace("DefaultInlineFunctions.asInteger value={};defaultValue={}", value, defaultValue);
		String result = null;
		if (value != null) {
			try {
				// The value is trimmed, then parsed and printed again, so " 007 " becomes "7";
				// "12.5" or a number beyond int range throws NumberFormatException and falls
				// through to defaultValue.
				result = Integer.toString(Integer.parseInt(value.trim()));
			} catch (NumberFormatException e) {
				logLogger.trace("", e);
			}
		}
		if (result == null) {
			result = Integer.toString(defaultValue);
		}
		inline_notationLogger.trace("DefaultInlineFunctions.asInteger result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String asString(String value) {
		inline_notationLogger.trace("DefaultInlineFunctions.asString value={}", value);
		String result = value;
		// Quotes are added only on the side that lacks one, whether a raw quote or "&quot;". For
		// example, "abc" becomes "\"abc\"" and "\"abc" becomes "\"abc\"". value must not be null.
		if (!value.startsWith("\"") && !value.startsWith("&quot;")) {
			result = "\"" + result;
		}
		if (!value.endsWith("\"") && !value.endsWith("&quot;")) {
			result = result + "\"";
		}
		inline_notationLogger.trace("DefaultInlineFunctions.asString result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String concat(String value, String strConcat) {
		inline_notationLogger.trace("DefaultInlineFunctions.concat value={};strConcat={}", value, strConcat);
		// Plain String concatenation, so a null on either side is written as the text "null".
		String result = value + strConcat;
		inline_notationLogger.trace("DefaultInlineFunctions.concat result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String contains(String[] valueSet, String value) {
		// The result is the text "true" or "false", not a boolean; a null value never matches,
		// while a null element in valueSet throws NullPointerException.
		String result = Boolean.FALSE.toString();

		for (String valuePart : valueSet) {
			if (valuePart.equals(value)) {
				result = Boolean.TRUE.toString();
				break;
			}
		}

		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String toFileUri(String value) {
		// File.toURI resolves a relative path against the current working directory and adds a
		// trailing slash only for an existing directory; the check below appends one in every
		// other case, so every result ends with "/".
		File file = new File(value);
		String result = file.toURI().toString();
		if(!result.endsWith("/")){
			result += "/";
		}
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String concat(String value, int intConcat) {
		inline_notationLogger.trace("DefaultInlineFunctions.concat value={};intConcat={}", value, intConcat);
		String result = value + intConcat;
		inline_notationLogger.trace("DefaultInlineFunctions.concat result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String decode(String value) {
		inline_notationLogger.trace("DefaultInlineFunctions.decode value={}", value);
		// The one-argument URLDecoder.decode uses the platform default charset; "+" becomes a
		// space and "%xx" sequences are decoded.
		String result = URLDecoder.decode(value);
		inline_notationLogger.trace("DefaultInlineFunctions.decode result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String decode(String value, String encoding) {
		inline_notationLogger.trace("DefaultInlineFunctions.decode value={},encoding={}", value, encoding);
		// An unsupported encoding name leaves the result as "".
		String result = "";
		try {
			result = URLDecoder.decode(value, encoding);
			inline_notationLogger.trace("DefaultInlineFunctions.decode result={}", result);
		}
		catch (UnsupportedEncodingException ex) {
			inline_notationLogger.error("UnsupportedEncodingException occurs:{}", ex, encoding);
		}
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String encode(String value) {
		inline_notationLogger.trace("DefaultInlineFunctions.encode value={}", value);
		// The one-argument URLEncoder.encode uses the platform default charset; a space becomes
		// "+".
		String result = URLEncoder.encode(value);
		inline_notationLogger.trace("DefaultInlineFunctions.encode result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String encodeHexHex(String value) {
		inline_notationLogger.trace("DefaultInlineFunctions.encode value={}", value);
		String result = BasicStringTool.encodeToHexHex(value);
		inline_notationLogger.trace("DefaultInlineFunctions.encode result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String encode(String value, String encoding) {
		inline_notationLogger.trace("DefaultInlineFunctions.encode value={},encoding={}", value, encoding);
		String result = "";
		try {
			result = URLEncoder.encode(value, encoding);
			inline_notationLogger.trace("DefaultInlineFunctions.encode result={}", result);
		}
		catch (UnsupportedEncodingException ex) {
			inline_notationLogger.warn("DefaultInlineFunctions.encode {}: UnsupportedEncodingException occurs:{}", ex, encoding, ex.toString());
		}
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public boolean endsWith(String value, String strPostfix) {
		inline_notationLogger.trace("DefaultInlineFunctions.endsWith value={};strPostfix={}", value, strPostfix);
		// Returns a real boolean, unlike most functions here; a null value throws
		// NullPointerException.
		boolean result = value.endsWith(strPostfix);
		inline_notationLogger.trace("DefaultInlineFunctions.endsWith result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String getDateAsLong(String value, String pattern) {
		inline_notationLogger.trace("DefaultInlineFunctions.getDateAsLong value={};pattern={}", value, pattern);
		String result = "";

		try {
			// A new SimpleDateFormat is built per call, so no formatter instance is shared between
			// calls. Parsing uses the default locale and time zone, and any failure (bad pattern,
			// unparsable text, null) leaves the result as "".
			SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			Date date = formatter.parse(value);
			result = Long.toString(date.getTime());
		}
		catch (Exception ex) {
			inline_notationLogger.warn("DefaultInlineFunctions.getDateAsLong", ex);
		}

		inline_notationLogger.trace("DefaultInlineFunctions.getDateAsLong result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String getDateFromLong(String value, String pattern) {
		String result = "";
		inline_notationLogger.trace("DefaultInlineFunctions.getDateFromLong value={};pattern={}", value, pattern);

		try {
			SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			// value must be decimal epoch milliseconds; non-numeric text throws
			// NumberFormatException, which is logged at info and gives "".
			long valueLong = Long.valueOf(value).longValue();
			Date date = new java.util.Date(valueLong);
			result = formatter.format(date).toString();
		}
		catch (Exception ex) {
			logLogger.info("", ex);
		}
		inline_notationLogger.trace("DefaultInlineFunctions.getDateFromLong result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String getDateFromLong(String value, String pattern, String locale) {
		String result = "";
		inline_notationLogger.trace("DefaultInlineFunctions.getDateFromLong value={};pattern={};locale={}", value, pattern, locale);
		// The string becomes only the language part of the Locale (for example "de" or "en"). It
		// is built outside the try, so a null locale throws to the caller instead of yielding "".
		Locale l = new Locale(locale);

		try {
			SimpleDateFormat formatter = new SimpleDateFormat(pattern,l);
			long valueLong = Long.valueOf(value).longValue();
			Date date = new java.util.Date(valueLong);
			result = formatter.format(date).toString();
		}
		catch (Exception ex) {
			logLogger.info("", ex);
		}
		inline_notationLogger.trace("DefaultInlineFunctions.getDateFromLong result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String getFormattedDate(String value, String patternFrom, String patternTo) {
		String result = "";
		inline_notationLogger.trace("DefaultInlineFunctions.getFormattedDate value={};patternFrom={};patternTo={}", value, patternFrom, patternTo);
		// An empty value skips parsing and returns ""; a null value throws here because isEmpty is
		// called before the try.
		if(!value.isEmpty()) {

			try {
				SimpleDateFormat formatter = new SimpleDateFormat(patternFrom);
				Date date = formatter.parse(value);
				// The value is parsed with patternFrom and the resulting Date is formatted with
				// patternTo, both in the default locale and time zone; for example "yyyyMMdd"
				// input can be rewritten as "dd.MM.yyyy".
				formatter = new SimpleDateFormat(patternTo);
				result = formatter.format(date).toString();
			}
			catch (Exception ex) {
				logLogger.info("", ex);
			}
		}
		inline_notationLogger.trace("DefaultInlineFunctions.getFormattedDate result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String getFormattedDate(String value, String patternFrom, String patternTo, String localeFrom, String localeTo) {
		String result = "";
		inline_notationLogger.trace("DefaultInlineFunctions.getFormattedDate value={};patternFrom={};patternTo={};localeFrom={};localeTo={}", value, patternFrom, patternTo, localeFrom, localeTo);
		if(!value.isEmpty()) {
			// Both locales are created outside the try, so a null locale name throws to the
			// caller; each string is used only as a language code.
			Locale lFrom = new Locale(localeFrom);
			Locale lTo = new Locale(localeTo);

			try {
				SimpleDateFormat formatterFrom = new SimpleDateFormat(patternFrom, lFrom);
				SimpleDateFormat formatterTo = new SimpleDateFormat(patternTo, lTo);
				// Parsing uses the source locale and formatting uses the target locale, so month
				// or day names can be read in one language and written in another.
				result =  formatterTo.format(formatterFrom.parse(value));
			}
			catch (Exception ex) {
				logLogger.info("", ex);
			}
		}
		inline_notationLogger.trace("DefaultInlineFunctions.getFormattedDate result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String getSystemDate(String value, String pattern) {
		return getSystemDate(value, pattern, 0);
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String getSystemDate(String value, String pattern, int intMoveDays) {
		String result = "";
		inline_notationLogger.trace("DefaultInlineFunctions.getSystemDate value={};pattern={};intMoveDays={}", value, pattern, intMoveDays);
		// DAY_AS_MILLIS is a long, so the shift is exact even past int range: 30 days is
		// 2,592,000,000 ms. Negative values move into the past. Days are fixed 24-hour spans, so
		// across a daylight-saving switch the local clock time moves by an hour.
		Date date = new Date(System.currentTimeMillis() + ((long)intMoveDays) * DAY_AS_MILLIS);

		try {
			SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			result = formatter.format(date).toString();
		}
		catch (Exception ex) {
			logLogger.info("", ex);
		}
		inline_notationLogger.trace("DefaultInlineFunctions.getSystemDate result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String getSystemDateAsLong(String value) {
		inline_notationLogger.trace("DefaultInlineFunctions.getSystemDateAsLong value={}", value);
		// Current epoch milliseconds as a decimal string.
		String result = Long.toString(new Date().getTime());
		inline_notationLogger.trace("DefaultInlineFunctions.getSystemDateAsLong result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String getSystemDateAsLong(String value, int intMoveDays) {
		inline_notationLogger.trace("DefaultInlineFunctions.getSystemDateAsLong value={};intMoveDays={}", value, intMoveDays);
		// Same long arithmetic as getSystemDate; for example intMoveDays = -1 subtracts 86,400,000
		// from the current time.
		String result = Long.toString(new Date().getTime() + (intMoveDays * DAY_AS_MILLIS));
		inline_notationLogger.trace("DefaultInlineFunctions.getSystemDateAsLong result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String getUserGroupFromDN(String value) {
		inline_notationLogger.trace("DefaultInlineFunctions.getUserGroupFromDN value={}", value);
		StringBuilder sb = new StringBuilder("");
		List<String> resultList = new ArrayList<String>();
		String result;
		// The DN is split on commas. Only the leading components whose upper-cased text starts
		// with "CN" are collected, and the loop stops at the first other component. For example,
		// "cn=user,cn=group,ou=unit" collects "user" and "group".
		StringTokenizer tokenizer= new StringTokenizer(value,",");
		while (tokenizer.hasMoreTokens()){
			result = tokenizer.nextToken();
			if (!BasicStringTool.toUpperCase(result).startsWith("CN")) {
				break;
			}
			// The first three characters (for example "CN=") are dropped. A component that starts
			// with "CN" but is shorter than three characters throws
			// StringIndexOutOfBoundsException.
			result = result.substring(3);
			resultList.add(result);
		}
		// The collected names are joined in reverse order with ".", so the example above gives
		// "group.user"; a DN with no leading CN component gives "".
		for (int j = resultList.size()-1; j >= 0;j--){
			sb.append(resultList.get(j));
			if (j!=0){
				sb.append(".");
			}
		}
		result = sb.toString();
		inline_notationLogger.trace("DefaultInlineFunctions.getUserGroupFromDN result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String replace(String value, String strFrom, String strTo) {
		inline_notationLogger.trace("DefaultInlineFunctions.replace value={};strFrom={};strTo={}", value, strFrom, strTo);
		String result = BasicStringTool.replace(value, strFrom, strTo);
		inline_notationLogger.trace("DefaultInlineFunctions.replace result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String regexReplace(String value, String pattern, String replacement){
		inline_notationLogger.trace("DefaultInlineFunctions.regexReplace value={};pattern={};replacement={}", value, pattern, replacement);
		// The pattern is compiled on every call; an invalid pattern throws PatternSyntaxException
		// to the caller, and "$" or "\" in replacement are read as group references and escapes.
		String result = Pattern.compile(pattern).matcher(value).replaceAll(replacement);
		inline_notationLogger.trace("DefaultInlineFunctions.replace result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String removeUrlParameter(String value, String paramName, int prepareParamAppend) {
		inline_notationLogger.trace("DefaultInlineFunctions.removeUrlParameter value={};paramName={};prepareParamAppend={}", value, paramName, prepareParamAppend);
		if (value != null) {
			// Without a "?" nothing is removed; with prepareParamAppend == 1 a "?" is appended so
			// the caller can add parameters.
			int n = value.indexOf('?');

			if (n == -1)
			{
				if (prepareParamAppend == 1) {
					value += "?";
				}
			}
			else
			{
				int m = 0;

				while (m != -1)
				{
					// indexOf finds paramName as plain text anywhere after the "?". Each hit is
					// cut up to and including the next "&", or to the end of the string, and the
					// search repeats until no hit remains.
					m = value.indexOf(paramName,n);

					if(m != -1)
					{
						int k = value.indexOf('&',m);
						if (k == -1)
						{
							value = value.substring(0,m);
						} else {
							// For example, removing "p" from "a.html?x=1&p=2&y=3" gives
							// "a.html?x=1&y=3", and from "a.html?p=2&x=1" gives "a.html?x=1".
							value = value.substring(0,m) + value.substring(k+1);
						}
					}
				}
				// Removing the last parameter leaves a trailing "&" (for example "a.html?x=1&p=2"
				// becomes "a.html?x=1&"), so only a string ending in neither "?" nor "&" gets one
				// appended here.
				if (prepareParamAppend == 1) {
					if (!value.endsWith("?") && !value.endsWith("&")) {
						value += "&";
					}
				}
			}
		}
		inline_notationLogger.trace("DefaultInlineFunctions.removeUrlParameter result={}", value);
		return value;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String split(String value, String strSeparator, int tokenNumber) {
		String result = null;
		inline_notationLogger.trace("DefaultInlineFunctions.split value={};strSeparator={};tokenNumber={}", value, strSeparator, tokenNumber);
		// StringTokenizer treats each character of strSeparator as a delimiter and skips empty
		// tokens, so in "a;;b;c" with ";" the token "b" is number 2.
		StringTokenizer tokenizer = new StringTokenizer(value, strSeparator);
		int akt = 0;
		// tokenNumber is 1-based, and a negative number counts from the end; 0 or a number beyond
		// the token count leaves result null, which becomes "".
		if (Math.abs(tokenNumber) <= tokenizer.countTokens() && Math.abs(tokenNumber) > 0) {
			if (tokenNumber > 0) {
				while (akt != tokenNumber && tokenizer.hasMoreTokens()) {
					result = tokenizer.nextToken();
					akt++;
				}
			} else {
				tokenNumber = -tokenNumber;
				List<String> valList = new ArrayList<String>();
				while (tokenizer.hasMoreTokens()) {
					valList.add(tokenizer.nextToken());
					akt++;
				}
				if (tokenNumber <= akt && tokenNumber > 0) {
					// For example, with tokens [a, b, c] and tokenNumber -1, akt is 3 and index 3
					// - 1 = 2 selects "c".
					result = valList.get(akt - tokenNumber);
				}
			}
		}
		if (result == null) {
			result = "";
		}
		inline_notationLogger.trace("DefaultInlineFunctions.split result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public boolean startsWith(String value, String strPrefix) {
		inline_notationLogger.trace("DefaultInlineFunctions.startsWith value={};strPrefix={}", value, strPrefix);
		boolean result = value.startsWith(strPrefix);
		inline_notationLogger.trace("DefaultInlineFunctions.startsWith result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String substring(String value, int beginIndex) {
		inline_notationLogger.trace("DefaultInlineFunctions.substring value={};beginIndex={}", value, beginIndex);
		// An index out of range throws StringIndexOutOfBoundsException to the caller; nothing is
		// caught here.
		String result = value.substring(beginIndex);
		inline_notationLogger.trace("DefaultInlineFunctions.substring result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String substring(String value, int beginIndex, int endIndex) {
		inline_notationLogger.trace("DefaultInlineFunctions.substring value={};beginIndex={};endIndex={}", new Object [] {value, beginIndex, endIndex});
		String result = value.substring(beginIndex, endIndex);
		inline_notationLogger.trace("DefaultInlineFunctions.substring result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String substitute(String value, String regEx, String strTo) {
		RegExHelper regExHelper = new RegExHelper();
		// RegExHelper.substitute takes the pattern and replacement first and the input text last.
		String result = regExHelper.substitute(regEx, strTo, value);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String toLowerCase(String value) {
		inline_notationLogger.trace("DefaultInlineFunctions.toLowerCase value={}", value);
		String result = StringUtils.toLowerCase(value);
		inline_notationLogger.trace("DefaultInlineFunctions.toLowerCase result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String toUpperCase(String value) {
		inline_notationLogger.trace("DefaultInlineFunctions.toUpperCase value={}", value);
		String result = StringUtils.toUpperCase(value);
		inline_notationLogger.trace("DefaultInlineFunctions.toUpperCase result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String trim(String value) {
		inline_notationLogger.trace("DefaultInlineFunctions.trim value={}", value);
		String result = value.trim();
		inline_notationLogger.trace("DefaultInlineFunctions.trim result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String convertEntitiesToText(String value) {
		inline_notationLogger.trace("DefaultInlineFunctions.convertEntitiesToText value={}", value);
		String result = contentFilter.replaceEntities(value, true, true);
		inline_notationLogger.trace("DefaultInlineFunctions.convertEntitiesToText result={}", result);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String convertTextToEntities(String value) {
		inline_notationLogger.trace("DefaultInlineFunctions.convertTextToEntities value={}", value);
		StringBuilder result = new StringBuilder();
		// Each char is looked up in EntityMap on its own; chars with no entity are copied
		// unchanged.
		for(int i = 0; i < value.length(); i++)
	    {
	      String replace = EntityMap.getEntity(value.charAt(i));
	      if (replace != null)
	          result.append(replace);
	      else
	          result.append(value.charAt(i));
		}
		inline_notationLogger.trace("DefaultInlineFunctions.convertTextToEntities result={}", result);
		return result.toString();
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String toString(String[] values) {
		// The default separator is "; " and there is no delimiter, so ["a", "b"] gives "a; b".
		return toString(values,"; ","");
	}
	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String toString(String[] values, String separator) {
		return toString(values,separator,"");
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String toString(String[] values, String separator, String delimiter) {
		inline_notationLogger.trace("DefaultInlineFunctions.toString values={};separator={}", ToStringExtension.extendsArray(values), separator);
		StringBuilder buffer = new StringBuilder();
		if (values.length > 0){
			// delimiter wraps every value and separator goes only between values; for example
			// ["a", "b"] with "," and "'" gives "'a','b'", and an empty array gives "".
			buffer.append(delimiter).append(values[0]).append(delimiter);
			for(int i = 1; i < values.length; ++i){
				buffer.append(separator);
				buffer.append(delimiter).append(values[i]).append(delimiter);
			}
		}
		inline_notationLogger.trace("DefaultInlineFunctions.toString result={}", buffer.toString());
        return buffer.toString();
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String[] toArray(String value) {
		// The defaults are ";" as separator, no delimiters and trimming enabled.
		return toArray(value, ";", null, "true");
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String[] toArray(String value, String separator, String delimiters, String doTrim) {
		inline_notationLogger.trace("DefaultInlineFunctions.toArray value={};separator={};delimiters={};doTrim={}", value, separator, delimiters, doTrim);
		String[] result = BasicParameterHandlerHelper.getParameterValuesAsArray(value, separator, delimiters, BasicStringTool.isPositive(doTrim));
		inline_notationLogger.trace("DefaultInlineFunctions.toArray result={}", (Object[]) result);
        return result;
	}


	
	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public static String[] prepareUserCsvImportColumns(String[] columns, boolean headerLine) {
		String[] result = columns;
		if (columns != null) {
			result = new String[columns.length + 1];
			System.arraycopy(columns, 0, result, 0, columns.length);
			result[columns.length] = headerLine ? "myHeader" : "myValue";
		}
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String getDateHeaderValue(String value, int moveMinutes) {
		//Berechnen des millisekunden-werts
		long time = System.currentTimeMillis() + ((long)moveMinutes) * 60 * 1000;

		//formatiert die Millisekunden direkt in ein GMT-Format
		String pattern = "EEE, dd MMM yyyy HH:mm:ss z";
		// Locale.UK fixes English day and month abbreviations whatever the default locale, and the
		// GMT zone makes "z" print "GMT", giving the fixed form used in HTTP date headers.
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.UK);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String result = dateFormat.format(new Date(time));

		return result;
	}
	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String getDateHeaderValue(String value){
		// The minute offset is read from value, so "60" gives the time one hour ahead.
		return getDateHeaderValue("", BasicStringTool.toInt(value));
	}

	
	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String encodeMailHeader(String value, String charset, String encoding) {
		String result = null;
		try {
			// MimeUtility.encodeWord produces an encoded word of the form
			// "=?charset?encoding?text?=", where encoding is "B" or "Q"; on an unsupported charset
			// or encoding the result stays null.
			result = MimeUtility.encodeWord(value, charset, encoding);
		} catch (UnsupportedEncodingException e) {
			inline_notationLogger.info("Unsupported charset or content transfer encoding, charset={}, encoding={}", e, charset, encoding);
		}
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String encodeJs(String value) {
		// Every non-word character of the Base64 text, such as "+", "/" and "=", is replaced by
		// "x", so the result contains only letters, digits, "_" and "x" and cannot be decoded
		// back.
		String result = encodeBase64(value).replaceAll("\\W", "x");
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String encodeBase64(String value) {
		String result = encodeBase64(value, null);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String encodeBase64(String value, String encoding) {
		String result;

		try {
			// defaultIfEmpty turns null or "" into "UTF-8". An unsupported encoding name returns
			// the literal text "UnsupportedEncoding" instead of throwing.
			encoding = org.apache.commons.lang.StringUtils.defaultIfEmpty(encoding, "UTF-8");
			Base64 base64 = new Base64();
			base64.setDecoded(value.getBytes(encoding));
			result = base64.getEncoded();
		}
		catch (UnsupportedEncodingException ex) {
			logLogger.trace("", ex);
			result = "UnsupportedEncoding";
		}
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String decodeBase64(String value) {
		String result = decodeBase64(value, null);
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String decodeBase64(String value, String encoding) {
		String result;
		
		try {
			// Same default as encodeBase64: null or "" means the decoded bytes are read as UTF-8.
			encoding = org.apache.commons.lang.StringUtils.defaultIfEmpty(encoding, "UTF-8");
			Base64 base64 = new Base64();
			base64.setEncoded(value);
			final byte[] decoded = base64.getDecoded();
			result = new String(decoded, encoding);			
		}
		catch (UnsupportedEncodingException ex) {
			logLogger.trace("", ex);
			result = "UnsupportedEncoding";
		}
		
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String hashMD5(String value){
		// commons-codec hashes the UTF-8 bytes of the string and returns lowercase hex: 32
		// characters for MD5 and 64 for SHA-256.
		return DigestUtils.md5Hex(value);
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String hashSHA256(String value){
		return DigestUtils.sha256Hex(value);
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public static String random(String value, int limit1, int limit2){
		// Both limits are inclusive and may be given in either order; for example limit1 = 5 and
		// limit2 = 1 give range 5 starting at 1, so values 1 to 5.
		int range = Math.abs(limit1 - limit2)+1;
		SecureRandom rndGen = new SecureRandom();
		Integer rndVal = rndGen.nextInt(range) + (limit1 < limit2 ? limit1 : limit2);
		return rndVal.toString();
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String toCDATA(String text){
		// "]]>" cannot appear inside a CDATA section, so it is rewritten to end one section after
		// "]]" and start a new one before ">"; for example "a]]>b" becomes
		// "<![CDATA[a]]]]><![CDATA[>b]]>".
		String result = replace(text, "]]>", "]]]]><![CDATA[>");
		result = "<![CDATA[" + result + "]]>";
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String getIfNotEmpty(String value, String text){
		String result = "";
		// commons-lang isEmpty counts null and "" as empty but not whitespace, so " " returns text
		// here and "" from getIfEmpty.
		if(!org.apache.commons.lang.StringUtils.isEmpty(value)){
			result = text;
		}
		return result;
	}

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String getIfEmpty(String value, String text){
		String result = "";
		if(org.apache.commons.lang.StringUtils.isEmpty(value)){
			result = text;
		}
		return result;
	}

	/**
	 * The pattern matches runs of one or more non-ASCII characters, so each run is percent-encoded
	 * as a whole.
	 */
	private static final Pattern NONASCII_PATTERN = Pattern.compile("[^\\p{ASCII}]+");

	@ReflectionMarker(caller = "InlineFunctionResult.invoke")
	public String encodeNonAsciiCharacters(String text){
		String result = text;
		if(text != null){
			Matcher matcher = NONASCII_PATTERN.matcher(text);
			// A new string is built only when at least one run exists; otherwise the same text,
			// including null, is returned.
			if(matcher.find()){
				int lastPosition = 0;
				StringBuilder stringBuilder = new StringBuilder();
				do {
					try {
						stringBuilder.append(text.substring(lastPosition, matcher.start()));
						String nonAsciiSequence = text.substring(matcher.start(), matcher.end());
						// Only the non-ASCII runs are encoded, as UTF-8 bytes, while ASCII such as
						// spaces or "%" is copied unchanged; for example "Grüße" becomes
						// "Gr%C3%BC%C3%9Fe".
						stringBuilder.append(URLEncoder.encode(nonAsciiSequence, "UTF-8"));
						lastPosition = matcher.end();
					} catch (UnsupportedEncodingException ex) {
						// Every Java platform is required to support UTF-8, so this exception is
						// wrapped unchecked rather than declared.
						throw new IllegalStateException(ex);
					}
				} while (matcher.find());
				stringBuilder.append(text.substring(lastPosition));
				result = stringBuilder.toString();
			}
		}
		return result;
	}
}
