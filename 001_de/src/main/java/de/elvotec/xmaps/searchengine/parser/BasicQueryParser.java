/*
 * Splits a search expression into tokens with a one-character lookahead scanner. initParse loads
 * the string and reads the first token into token and image. Each match call then advances to the
 * next token. next reads single-character operators, quoted phrases and stems, keywords and words,
 * and subclasses can claim extra syntax through handleChar. Words passed to addIntoWordList are
 * collected in wordList for highlighting.
 */
package de.elvotec.xmaps.searchengine.parser;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.searchengine.SearchArgs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Parser-Klasse, welche einen Suchausdruck in Tokens zerlegt.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class BasicQueryParser implements CisQueryTranslator {

	public static final int TOKEN_STRING = 0;
	public static final int TOKEN_LPAREN = 1;
	public static final int TOKEN_RPAREN = 2;
	public static final int TOKEN_LBRACKET = 3;
	public static final int TOKEN_RBRACKET = 4;
	public static final int TOKEN_PLUS = 5;
	public static final int TOKEN_MINUS = 6;
	public static final int TOKEN_EOL = 7;
	public static final int TOKEN_AND = 8;
	public static final int TOKEN_OR = 9;
	public static final int TOKEN_NOT = 10;
	public static final int TOKEN_SOUNDEX = 11;
	public static final int TOKEN_STEM = 12;
	public static final int TOKEN_PHRASE = 13;
	public static final int TOKEN_FIELDS = 14;
	public static final int TOKEN_UNKNOWN = 15;
	public static final int TOKEN_UNDEF = -1;
	public static final int ERROR_NO = 0;
	public static final int ERROR_INVALID_MATCH = 1;
	/**
	 * Characters that end a bare word in parseString; eol is checked separately because the end
	 * sentinel is not in this set.
	 */
	private static final String ENDOFWORD = " \t\r\n()[]\"':<>";
	private static final String WHITECHARS = " \t\r\n";
	public static final String WILDCARDS = "?*";

	// Internal.
	private int pos;
	/**
	 * The current token code and its text, kept in step by next and read by subclasses during
	 * parse.
	 */
	protected int token;
	protected String image;

	protected int error;
	private String queryString;
	private boolean eol;
	private char aktChar;
	private Map<String, Class<?>> fields;

	// Words collected for highlighting
	protected List<String> wordList = null;

	/**
	 * The default fields are GROUP, TYPE and TAG, each mapped to String.class; setFields replaces
	 * the whole map.
	 */
	public BasicQueryParser() {
		Map<String, Class<?>> searchEngineFields = new HashMap<String, Class<?>>();
		searchEngineFields.put("GROUP", String.class);
		searchEngineFields.put("TYPE", String.class);
		searchEngineFields.put("TAG", String.class);
		setFields(searchEngineFields);
	}

	protected void parseWhiteChars() {
		while ( WHITECHARS.indexOf(aktChar) != -1 && !eol ) {
			nextChar();
		}
	}

	private void parseStem() {
		if ( aktChar == '\'' ) {
			nextChar();
			image = "";
			while ( aktChar != '\'' && !eol ) {
				image = image + aktChar;
				nextChar();
			}
			// Steps past the closing quote; if the quote was never closed this only moves past the
			// end again.
			nextChar();
		}
	}

	private void parsePhrase() {
		if ( aktChar == '"' ) {
			nextChar();
			image = "";
			while ( aktChar != '"' && !eol ) {
				image = image + aktChar;
				nextChar();
			}
			nextChar();
		}
	}

	/**
	 * The caller must already have added the current character to image, because the first
	 * nextChar skips it without appending.
	 */
	protected void parseString() {
		nextChar();
		while ( ENDOFWORD.indexOf(aktChar) == -1 && !eol ) {
			image = image + aktChar;
			nextChar();
		}
	}

	protected void nextChar() {
		pos++;
		if ( pos < queryString.length() ) {
			aktChar = queryString.charAt(pos);
		} else {
			// The 0xffff sentinel plus eol marks the end, so every scanning loop also tests !eol.
			aktChar = 0xffff;
			eol = true;
		}
	}

	protected char getAktChar() {
		return aktChar;
	}

	protected int next() {
		int result = TOKEN_UNDEF;
		parseWhiteChars();
		image = "";
		while ( !eol && result == TOKEN_UNDEF ) {

			// The character is added before the switch, so a single-character token such as '('
			// has image "(". Phrases and stems reset image to their inner text.
			image = image + aktChar;

			switch ( aktChar ) {
				case '(':
					result = TOKEN_LPAREN;
					nextChar();
					break;
				case ')':
					result = TOKEN_RPAREN;
					nextChar();
					break;
				case '[':
					result = TOKEN_LBRACKET;
					nextChar();
					break;
				case ']':
					result = TOKEN_RBRACKET;
					nextChar();
					break;
				case '+':
					result = TOKEN_PLUS;
					nextChar();
					break;
				case '-':
				case '!':
				case '^':
					result = TOKEN_MINUS;
					nextChar();
					break;
				case '&':
					result = TOKEN_AND;
					nextChar();
					break;
				case '"':
					parsePhrase();
					result = TOKEN_PHRASE;
					break;
				case '\'':
					parseStem();
					result = TOKEN_STEM;
					break;
				default:
					result = handleChar();
					if ( result == TOKEN_UNDEF ) {
						parseString();
						if ( image.equalsIgnoreCase("AND") ) {
							result = TOKEN_AND;
						} else if ( image.equalsIgnoreCase("OR") ) {
							result = TOKEN_OR;
						} else if ( image.equalsIgnoreCase("NOT") ) {
							result = TOKEN_NOT;
						} else if ( image.equalsIgnoreCase("STEM") ) {
							result = TOKEN_STEM;
							// The recursive call reads the following token into image but discards
							// its code, so for "STEM run" the result is TOKEN_STEM with image
							// "run".
							next();
						} else if ( image.equalsIgnoreCase("SOUNDEX") ) {
							result = TOKEN_SOUNDEX;
							next();
						} else {
							result = TOKEN_STRING;
							// A trailing colon makes the word a field name: "TAG:x" gives
							// TOKEN_FIELDS with image "TAG" and consumes the colon.
							if ( aktChar == ':' ) {
								nextChar();
								result = TOKEN_FIELDS;
							}
						}
					}
					break;
			}

		}
		// Reached when only whitespace remained, or when the input was empty.
		if ( result == TOKEN_UNDEF && eol ) {
			result = TOKEN_EOL;
		}
		return result;
	}

	/**
	 * A subclass hook that returns a token code for syntax it recognises, or TOKEN_UNDEF so that
	 * next scans the input as a word.
	 */
	protected int handleChar() {
		int result = TOKEN_UNDEF;
		return result;
	}

	/**
	 * A mismatch only sets error; the scanner still advances, so parsing never stops early.
	 */
	protected void match(int pToken) {
		if ( token != pToken ) {
			error = ERROR_INVALID_MATCH;
		}
		token = next();
	}

	/**
	 * A null query is treated as empty, and then the first token is TOKEN_EOL. pos starts at -1 so
	 * that nextChar loads index 0.
	 */
	public final void initParse(String pQueryString) {
		if ( pQueryString == null ) {
			pQueryString = "";
		}
		this.queryString = pQueryString;
		pos = -1;
		eol = false;
		nextChar();

		token = next();
	}

	@Override
	public abstract void parse(String pQueryString);

	public Map<String, Class<?>> getFields() {
		return fields;
	}

	@Override
	public final void setFields(Map<String, Class<?>> fields) {
		this.fields = fields;
	}

	protected void addIntoWordList(String expression) {
		if ( wordList == null ) {
			wordList = new ArrayList<String>();
		}
		// Splits on '?', '*' and space, so "fo*o bar" adds "fo", "o" and "bar".
		StringTokenizer st = new StringTokenizer(expression, WILDCARDS + " ");
		while ( st.hasMoreTokens() ) {
			wordList.add(st.nextToken());
		}
	}

	@Override
	public List<String> getWordListForHighLighting() {
		return wordList;
	}

	/**
	 * Diese Methode wird von BasicQueryParser nicht implementiert und
	 * daher wird es von hier nichts gemacht.
	 *
	 * @param args die Suchargumente (werden ignoriert)
	 */
	@Override
	public void setArgs(SearchArgs args) {
		// Nothing to do here
	}

}
