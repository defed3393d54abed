/*
 * Maps search engine field names and type strings to search service types. A fixed table, filled
 * once in the static block, gives the type string of each predefined field. seFieldTypeString2Enum
 * turns any type string into a MetaDataValue.Type, so a caller can chain the two to get the enum
 * of a predefined field. Both methods are static, and the private constructor keeps the class from
 * being instantiated.
 */
package de.elvotec.xmaps.searchengine.util;

import com.weldero.deliveryserver.searchservice.api.util.MetaDataValue;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility methods for search engine fields
 *
 * @version $Revision: 61735 $ $Name: 16.0.0.687_201612052302 $
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEngineFieldHelper {

    private static Logger fulltextsearchLogger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);
    /**
     * Filled only in the static initializer and only read after that. Keys are exact and
     * case-sensitive, so "cis_type" or any unlisted name gives null.
     */
    private static final Map<String, String> predefinedField2TypeStr = new HashMap<>();


    static {
        // Every type string put here (string, integer, stringfix, date) is one that
        // seFieldTypeString2Enum recognises, so a predefined field never reaches its warning
        // branch.
        predefinedField2TypeStr.put("CIS_TYPE", "string");
        predefinedField2TypeStr.put("CIS_GROUP", "string");
        predefinedField2TypeStr.put("CIS_SYNCID", "integer");
        // "stringfix" is the only entry that maps to STRING_FIXED_LENGTH.
        predefinedField2TypeStr.put("CIS_TAGINFO", "stringfix");
        predefinedField2TypeStr.put("CIS_DATEFROM", "string");
        predefinedField2TypeStr.put("CIS_DATETO", "string");
        predefinedField2TypeStr.put("CIS_CONSTRAINT", "string");
        predefinedField2TypeStr.put("CIS_ANALYSE", "string");
        predefinedField2TypeStr.put("CIS_CREATED", "date");
        predefinedField2TypeStr.put("CIS_ADDED", "date");
        predefinedField2TypeStr.put("CIS_MODIFIED", "date");
        predefinedField2TypeStr.put("CIS_ID", "string");
        predefinedField2TypeStr.put("CIS_COLLECTION", "string");
        predefinedField2TypeStr.put("CIS_LANGUAGE", "string");
        predefinedField2TypeStr.put("CIS_PRJ", "string");
        predefinedField2TypeStr.put("NAME", "string");
    }

    private SearchEngineFieldHelper() {
        // do not instantiate me
    }

    /**
     * Determines type of predefined field.
     *
     * @param fieldName name ot the field
     * @return type of field or <code>null</code> if field is no prdefined field
     */
    public static String getTypeStrOfPredefinedField(String fieldName) {
        // Example: "CIS_SYNCID" gives "integer" and "CIS_CREATED" gives "date". A null name gives
        // null, because no null key is ever stored.
        String result = predefinedField2TypeStr.get(fieldName);
        return result;
    }

    /*
     * Maps the type string of a search engine field to its enum value, null if unknown.
     */
    public static MetaDataValue.Type seFieldTypeString2Enum(String fieldType) {
        // Stays null when no branch matches. This includes a null argument, since a literal's
        // equals(null) is false.
        MetaDataValue.Type result = null;
        // The comparisons are exact and case-sensitive, so "Date" is unknown while "date" gives
        // DATE.
        if ("date".equals(fieldType)) {
            result = MetaDataValue.Type.DATE;
        } else if ("date_indexed".equals(fieldType)) {
            result = MetaDataValue.Type.DATE_INDEXED;
        } else if ("float".equals(fieldType)) {
            result = MetaDataValue.Type.FLOAT;
        } else if ("double".equals(fieldType)) {
            result = MetaDataValue.Type.DOUBLE;
        } else if ("long".equals(fieldType)) {
            result = MetaDataValue.Type.LONG;
        } else if ("text".equals(fieldType)) {
            result = MetaDataValue.Type.TEXT;
        } else if ("float_indexed".equals(fieldType)) {
            result = MetaDataValue.Type.FLOAT_INDEXED;
        } else if ("integer".equals(fieldType)) {
            result = MetaDataValue.Type.INTEGER;
        } else if ("integer_indexed".equals(fieldType)) {
            result = MetaDataValue.Type.INTEGER_INDEXED;
        } else if ("string".equals(fieldType)) {
            result = MetaDataValue.Type.STRING;
        } else if ("stringfix".equals(fieldType)) {
            result = MetaDataValue.Type.STRING_FIXED_LENGTH;
        } else if ("string_indexed".equals(fieldType)) {
            result = MetaDataValue.Type.STRING_INDEXED;
        } else if ("string_indexed_casesens".equals(fieldType)) {
            result = MetaDataValue.Type.STRING_INDEXED_CASE_SENSITIVE;
        } else if ("stringmulti".equals(fieldType)) {
            result = MetaDataValue.Type.STRING_ARRAY;
        } else {
            // An unknown type is logged at warn level on every call and the method returns null,
            // so callers must handle null.
            fulltextsearchLogger.warn("Unknown type of search engine field, type={}", fieldType);
        }
        return result;
    }

}
