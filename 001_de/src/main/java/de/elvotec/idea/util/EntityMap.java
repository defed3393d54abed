/*
 * Keeps a two-way lookup between entity names and characters. A static table of name and decimal
 * code pairs fills two hash maps when the class loads, config can add more pairs from a setting,
 * and the two getters read the maps. The getters and config's writes all lock the class object, so
 * pairs added later are seen by callers on other threads.
 */
package de.elvotec.idea.util;

import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The character entities of HTML (Latin-1 and a few more) in both directions.
 */
public final class EntityMap {

	/**
	 * Each pair is a name without '&' and ';' and the decimal code of its character, which the
	 * static block parses.
	 */
	private static final String[][] ENTITIES = { { "quot", "34" }, { "amp", "38" }, { "apos", "39" }, { "lt", "60" }, { "gt", "62" },
			{ "nbsp", "160" }, { "iexcl", "161" }, { "cent", "162" }, { "pound", "163" }, { "curren", "164" }, { "yen", "165" },
			{ "brvbar", "166" }, { "sect", "167" }, { "uml", "168" }, { "copy", "169" }, { "ordf", "170" }, { "laquo", "171" },
			{ "not", "172" }, { "shy", "173" }, { "reg", "174" }, { "macr", "175" }, { "deg", "176" }, { "plusmn", "177" },
			{ "sup2", "178" }, { "sup3", "179" }, { "acute", "180" }, { "micro", "181" }, { "para", "182" }, { "middot", "183" },
			{ "cedil", "184" }, { "sup1", "185" }, { "ordm", "186" }, { "raquo", "187" }, { "frac14", "188" }, { "frac12", "189" },
			{ "frac34", "190" }, { "iquest", "191" }, { "Agrave", "192" }, { "Aacute", "193" }, { "Acirc", "194" }, { "Atilde", "195" },
			{ "Auml", "196" }, { "Aring", "197" }, { "AElig", "198" }, { "Ccedil", "199" }, { "Egrave", "200" }, { "Eacute", "201" },
			{ "Ecirc", "202" }, { "Euml", "203" }, { "Igrave", "204" }, { "Iacute", "205" }, { "Icirc", "206" }, { "Iuml", "207" },
			{ "ETH", "208" }, { "Ntilde", "209" }, { "Ograve", "210" }, { "Oacute", "211" }, { "Ocirc", "212" }, { "Otilde", "213" },
			{ "Ouml", "214" }, { "times", "215" }, { "Oslash", "216" }, { "Ugrave", "217" }, { "Uacute", "218" }, { "Ucirc", "219" },
			{ "Uuml", "220" }, { "Yacute", "221" }, { "THORN", "222" }, { "szlig", "223" }, { "agrave", "224" }, { "aacute", "225" },
			{ "acirc", "226" }, { "atilde", "227" }, { "auml", "228" }, { "aring", "229" }, { "aelig", "230" }, { "ccedil", "231" },
			{ "egrave", "232" }, { "eacute", "233" }, { "ecirc", "234" }, { "euml", "235" }, { "igrave", "236" }, { "iacute", "237" },
			{ "icirc", "238" }, { "iuml", "239" }, { "eth", "240" }, { "ntilde", "241" }, { "ograve", "242" }, { "oacute", "243" },
			{ "ocirc", "244" }, { "otilde", "245" }, { "ouml", "246" }, { "divide", "247" }, { "oslash", "248" }, { "ugrave", "249" },
			{ "uacute", "250" }, { "ucirc", "251" }, { "uuml", "252" }, { "yacute", "253" }, { "thorn", "254" }, { "yuml", "255" },
			{ "OElig", "338" }, { "oelig", "339" }, { "Scaron", "352" }, { "scaron", "353" }, { "Yuml", "376" }, { "ndash", "8211" },
			{ "mdash", "8212" }, { "lsquo", "8216" }, { "rsquo", "8217" }, { "sbquo", "8218" }, { "ldquo", "8220" }, { "rdquo", "8221" },
			{ "bdquo", "8222" }, { "dagger", "8224" }, { "bull", "8226" }, { "hellip", "8230" }, { "permil", "8240" }, { "euro", "8364" },
			{ "trade", "8482" } };

	/**
	 * Name to character, read by getCharacter.
	 */
	private static final Map<String, Character> BY_NAME = new HashMap<>();
	/**
	 * Character to name, read by getEntity; if two names share a code, the one put last wins here.
	 */
	private static final Map<Character, String> BY_CHAR = new HashMap<>();

	static {
		// Runs during class initialization, which the JVM does once and in one thread, so no lock
		// is needed here.
		for (String[] entity : ENTITIES) {
			// The codes are decimal strings; every code in the table is below 0x10000, so the cast
			// to char keeps the value.
			char c = (char) Integer.parseInt(entity[1]);
			BY_NAME.put(entity[0], c);
			BY_CHAR.put(c, entity[0]);
		}
	}

	/**
	 * Only static members are used, so no instance is ever made.
	 */
	private EntityMap() {
	}

	/**
	 * Reads further entities from the setting "reddot.entities" ("name=code;name=code").
	 */
	public static void config(ServiceConfigContext context) {
		// Each entry is taken as "name=code"; for example "euro=8364" gives '=' at index 4, name
		// "euro" and code 8364.
		for (String entry : BasicStringTool.tokenize(context.getProperty("reddot.entities", ""), ";")) {
			int index = entry.indexOf('=');
			// An entry without '=' or starting with it ("=65") has index -1 or 0 and is skipped
			// with code -1; a code that does not parse also gives -1.
			int code = index > 0 ? BasicStringTool.toInt(entry.substring(index + 1), -1) : -1;
			// Bounds keep the code in 1..0xFFFF so the char cast below cannot cut it.
			if (code > 0 && code < 0x10000) {
				String name = entry.substring(0, index).trim();
				// Uses the same lock as the synchronized getters, so a reader never sees one map
				// updated without the other.
				synchronized (EntityMap.class) {
					BY_NAME.put(name, (char) code);
					BY_CHAR.put((char) code, name);
				}
			}
		}
	}

	/**
	 * @return the entity ("&amp;auml;") of the character, or null if it has none
	 */
	public static synchronized String getEntity(char c) {
		String name = BY_CHAR.get(c);
		return name == null ? null : "&" + name + ";";
	}

	/**
	 * @return the character of the entity name ("auml"), or null if unknown
	 */
	public static synchronized Character getCharacter(String name) {
		return BY_NAME.get(name);
	}
}
