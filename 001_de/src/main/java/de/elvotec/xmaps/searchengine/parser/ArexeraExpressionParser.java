package de.elvotec.xmaps.searchengine.parser;

import com.weldero.deliveryserver.searchservice.api.query.QueryTreeNode;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;

import java.util.ArrayList;

/**
 * Parser-Klasse, welche Ausdruecke mit Operatoren in spitzen Klammern
 * (z.B. <tt>&lt;AND&gt;</tt>) parst.
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ArexeraExpressionParser extends BasicQueryParser {

	/**
	 * Ergebnis, zu dem die Parsing-Klasse wandeln kann
	 */
	private String result = null;

	@Override
	public String getResult() {
		return result;
	}

	@Override
	public void parse(String pExpressionPar) {
		// Resets state so a parser instance can be reused for a new expression.
		result = null;
		wordList = new ArrayList<String>();
		initParse(pExpressionPar);
		//start parsing
		while ( token != TOKEN_EOL ) {
			if ( token == TOKEN_STRING ) {
				addIntoWordList(image);
			}
			match(token);
		}
		// The expression is passed on unchanged; parsing only collects words for highlighting.
		result = pExpressionPar;
	}

	@Override
	protected int handleChar() {
		int r = -1;
		// Only '<' is handled; returning -1 lets the base tokenizer treat the char as usual.
		if ( getAktChar() == '<' ) {
			image = "";
			// image is reset and the '<' skipped, so image receives just the word inside the
			// brackets.
			parseString();
			String key = StringUtils.toUpperCase(image);
			if ( "AND".equals(key) ) {
				r = TOKEN_AND;
			} else if ( "OR".equals(key) ) {
				r = TOKEN_OR;
			} else if ( "NOT".equals(key) ) {
				r = TOKEN_NOT;
			} else if ( "PHRASE".equals(key) ) {
				r = TOKEN_PHRASE;
			} else if ( "STEM".equals(key) ) {
				r = TOKEN_STEM;
			} else if ( "SOUNDEX".equals(key) ) {
				r = TOKEN_SOUNDEX;
			} else {
				r = TOKEN_UNKNOWN;
			}
			// Without a closing '>' even a known keyword becomes TOKEN_UNKNOWN; with it, image is
			// rebuilt as e.g. "<AND>".
			if ( getAktChar() == '>' ) {
				nextChar();
				image = "<" + image + ">";
			} else {
				r = TOKEN_UNKNOWN;
			}
		}
		return r;
	}

	/**
	 * Diese Methode wird von ArexeraExpressionParser nicht implementiert
	 * und daher wird es von hier immer {@code null} gegeben.
	 *
	 * @return immer {@code null}
	 */
	@Override
	public QueryTreeNode getQueryTree() {
		return null;
	}
}
