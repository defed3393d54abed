package de.elvotec.idea.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.oro.text.GlobCompiler;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

/**
 * Matches and substitutes with glob ("*.xml") or Perl 5 patterns. Compiled patterns are kept per
 * instance; an instance is not thread-safe.
 */
public class RegExHelper {

	/**
	 * The pattern syntax.
	 */
	public enum Type {
		GLOB, PERL5
	}

	private final Type type;
	private final int options;
	private final boolean ignoreCase;
	private final Map<String, Pattern> patterns = new HashMap<>();
	private final Perl5Matcher matcher = new Perl5Matcher();
	private boolean isRegEx = true;
	private MatchResult match;

	/**
	 * Perl 5 patterns, case-sensitive.
	 */
	public RegExHelper() {
		this(Type.PERL5, false);
	}

	/**
	 * @param ignoreCase true to match regardless of case
	 */
	public RegExHelper(Type type, boolean ignoreCase) {
		this.type = type;
		this.options = 0;
		this.ignoreCase = ignoreCase;
	}

	/**
	 * @param options compile options of the syntax (masks of {@link GlobCompiler} or
	 *                {@link Perl5Compiler})
	 */
	public RegExHelper(Type type, int options) {
		this.type = type;
		this.options = options;
		this.ignoreCase = false;
	}

	/**
	 * @param isRegEx false to take patterns literally (for {@link #substitute(String, String, String)})
	 */
	public void setIsRegEx(boolean isRegEx) {
		this.isRegEx = isRegEx;
	}

	private Pattern compile(String pattern, boolean caseInsensitive) {
		// The per-call flag can only add case insensitivity; it cannot switch off the instance's
		// ignoreCase.
		boolean ci = caseInsensitive || ignoreCase;
		// The key holds case and literal mode as well as the text, so "a.b" as regex ("c:r:a.b")
		// and as literal ("c:l:a.b") get separate cache entries.
		String key = (ci ? "i:" : "c:") + (isRegEx ? "r:" : "l:") + pattern;
		Pattern result = patterns.get(key);
		if (result == null) {
			try {
				if (!isRegEx) {
					// Literal mode applies to every call that compiles, and it ignores the syntax
					// type and the constructor options: the text is quoted and compiled as Perl 5.
					result = new Perl5Compiler().compile(Perl5Compiler.quotemeta(pattern),
							ci ? Perl5Compiler.CASE_INSENSITIVE_MASK : Perl5Compiler.DEFAULT_MASK);
				} else if (type == Type.GLOB) {
					result = new GlobCompiler().compile(pattern, options | (ci ? GlobCompiler.CASE_INSENSITIVE_MASK : 0));
				} else {
					PatternCompiler compiler = new Perl5Compiler();
					result = compiler.compile(pattern, options | (ci ? Perl5Compiler.CASE_INSENSITIVE_MASK : 0));
				}
			} catch (MalformedPatternException ex) {
				// A bad pattern is not cached, so every call with it throws again.
				throw new IllegalArgumentException("bad pattern '" + pattern + "': " + ex.getMessage(), ex);
			}
			patterns.put(key, result);
		}
		return result;
	}

	/**
	 * @param caseInsensitive true to ignore case for this call
	 * @return true if the whole value matches the pattern (a null value never matches)
	 */
	public boolean match(String pattern, String value, boolean caseInsensitive) {
		if (value == null || pattern == null) {
			return false;
		}
		boolean result = matcher.matches(value, compile(pattern, caseInsensitive));
		// The last match is cleared on failure, so getMatch never returns the result of an earlier
		// call.
		match = result ? matcher.getMatch() : null;
		return result;
	}

	/**
	 * @return true if a part of the value matches the pattern; no pattern (null) is contained in
	 *         every value, as the empty one
	 */
	public boolean contains(String pattern, String value, boolean caseInsensitive) {
		if (value == null) {
			return false;
		}
		// The empty pattern matches at index 0 of every value, the empty value included.
		boolean result = matcher.contains(value, compile(pattern == null ? "" : pattern, caseInsensitive));
		match = result ? matcher.getMatch() : null;
		return result;
	}

	/**
	 * @return the result of the last successful match or contains, or null
	 */
	public MatchResult getMatch() {
		return match;
	}

	/**
	 * Replaces every match of the pattern in the value; the replacement may refer to groups as
	 * $1, $2, ...
	 */
	public String substitute(String pattern, String replacement, String value) {
		if (value == null || pattern == null) {
			return value;
		}
		// Only the instance's ignoreCase makes substitution case-insensitive; a null replacement
		// deletes every match.
		return Util.substitute(matcher, compile(pattern, false), new Perl5Substitution(replacement == null ? "" : replacement), value,
				Util.SUBSTITUTE_ALL);
	}
}
