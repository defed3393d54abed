package de.elvotec.dbaccess.helper.exceptions;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.idea.lsrepository.LsdbInstance;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the message details of a {@link DatabaseException}.
 */
public final class DatabaseExceptionHelper {

	private DatabaseExceptionHelper() {
	}

	public static Map<String, String> makeParams(String name, String value) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		result.put(name, value);
		return result;
	}

	/**
	 * @param params pairs of name and value
	 */
	public static Map<String, String> makeParams(String[][] params) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String[] param : params) {
			// A pair with only a name maps to null, and an empty inner array throws
			// ArrayIndexOutOfBoundsException. A name given twice keeps its last value.
			result.put(param[0], param.length > 1 ? param[1] : null);
		}
		return result;
	}

	/**
	 * @return details naming the database, its repository and instance and the error text
	 */
	public static Map<String, String> getMessageDetails(DBIdent dbIdent, LsdbInstance instance, String error) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		// "project" is always present and empty without a DBIdent. "instance" and "repository"
		// appear only when they are known.
		result.put("project", dbIdent == null ? "" : dbIdent.toString());
		if (instance != null) {
			result.put("instance", instance.name);
			if (instance.con != null) {
				result.put("repository", instance.con.name);
			}
		}
		if (error != null) {
			result.put("error", error);
		}
		return result;
	}
}
