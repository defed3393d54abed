package de.elvotec.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

/**
 * Conversion helpers that also understand attribute values.
 */
@RevisionInfo(revision="$Revision: 1.12 $", name="$Name: 11.0.0.329_201201102318 $")
public class ConversionUtils extends BasicConversionUtils {

	/**
	 * Converts the given value to a number; attributes are converted by their string value.
	 */
	public static Number getNumber(Object value) throws IllegalArgumentException {

		// Attribute values are first read as strings and then parsed like any other string, so an
		// attribute and its string value give the same number.
		Number result = null;

		if (value instanceof Attribute) {
			// This call is not guarded against a null string value; what happens on null depends
			// on the string conversion.
			String stringValue = BAO.Attribute().getValue((Attribute) value);
			result= getNumber(stringValue);
		}
		else {
			result = BasicConversionUtils.getNumber(value);
		}

		return result;
	}
}
