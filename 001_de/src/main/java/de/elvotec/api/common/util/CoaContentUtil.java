package de.elvotec.api.common.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.xmaps.content.ContentUtilities;

import java.util.Locale;

/**
 * Some content utility for client access
 */
@RevisionInfo(revision="$Revision: 61735 $",name="$Name: 16.0.0.687_201612052302 $")
public class CoaContentUtil {

	/**
	 * Parses a language string which is formated 
	 * <code>[ISO639-Language-String]'_'[ISO3166-Region-String]['_'[Variant]]</code>
	 * to a java.util.Locale
	 * <p>examples
	 * <ul>
	 * 	<li>en
	 * 	<li>de_DE
	 * 	<li>de_CH_co_osn
	 * 	<li>en_US
	 * </ul>
	 * @param locale
	 * @return A java.util.Locale
	 */
	public static Locale parseLocale(String locale) {
		// Handles both forms, with or without region and variant.
		return LocaleUtils.newLocale(locale);
	}


	
	/**
	 * Translates a content type number to the official content type name
	 * @param contentType
	 * @return official content type name
	 */
	public static String getContentTypeName(short contentType) {
		// Maps the numeric type to its name.
		return ContentUtilities.getContentTypeName(contentType);
	}
	
	

}
