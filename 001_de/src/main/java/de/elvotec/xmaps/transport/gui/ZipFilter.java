/*
 * Keeps a filter over name, description, user and a time range in two forms: typed fields that
 * hold the applied filter, and reqMap, which mirrors the form values as strings. startWithFilter
 * copies request parameters into reqMap and then derives the fields from it, with blank text
 * becoming null and -1 meaning no time bound. updateReqMap() refills reqMap from the fields, and
 * getFilterString renders the set criteria as localized, comma-separated text.
 */
package de.elvotec.xmaps.transport.gui;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ZipFilter implements Serializable {
	private static final long serialVersionUID = 1324984866559087191L;

	public static final String PARAM_NAME = "name";
	public static final String PARAM_DESCRIPTION = "description";
	public static final String PARAM_USER_NAME = "username";
	public static final String PARAM_START_TIME = "start_time";
	public static final String PARAM_END_TIME = "end_time";

	private String name;
	private String description;
	private String username;
	private long startTime;
	private long endTime;
	private boolean isUsed;
	/**
	 * After clearReqMap every key is present, with "" for text and "-1" for times.
	 */
	private Map<String, String> reqMap;

	/**
	 * isUsed starts false even when criteria are given; only startWithFilter sets it.
	 */
	public ZipFilter(String aName, String aDescription, String aUsername, long aStartTime, long aEndTime) {
		name = aName;
		description = aDescription;
		username = aUsername;
		startTime = aStartTime;
		endTime = aEndTime;
		isUsed = false;
		clearReqMap();

	}

	/**
	 * A filter with no criteria: null texts and -1 times.
	 */
	public ZipFilter() {
		this(null, null, null, -1, -1);
	}

	public String getName() {
		return name;
	}

	public String getNameFilter() {
		return reqMap.get(PARAM_NAME);
	}

	public String getDescription() {
		return description;
	}

	public String getDescriptionFilter() {
		return reqMap.get(PARAM_DESCRIPTION);
	}

	public String getUserName() {
		return username;
	}

	public String getUserNameFilter() {
		return reqMap.get(PARAM_USER_NAME);
	}

	public long getStartTime() {
		return startTime;
	}

	public long getStartTimeFilter() {
		// -1 is passed as the default, which matches the "no bound" value of the fields.
		return StringTool.toLong(reqMap.get(PARAM_START_TIME), -1);
	}

	public long getEndTime() {
		return endTime;
	}

	public long getEndTimeFilter() {
		return StringTool.toLong(reqMap.get(PARAM_END_TIME), -1);
	}

	/**
	 * The request must be copied into reqMap before the fields are read from it. Times are not
	 * read from the request, so they keep whatever reqMap already holds.
	 */
	public void startWithFilter(DSWebletRequest req) {
		updateReqMap(req);
		name = getValueFromReqMap(PARAM_NAME);
		description = getValueFromReqMap(PARAM_DESCRIPTION);
		username = getValueFromReqMap(PARAM_USER_NAME);
		startTime = getStartTimeFilter();
		endTime = getEndTimeFilter();
		isUsed = isActive();
	}

	public void updateReqMap(DSWebletRequest req) {
		setParameterToReqMap(PARAM_NAME, req.getParameter(PARAM_NAME));
		setParameterToReqMap(PARAM_DESCRIPTION, req.getParameter(PARAM_DESCRIPTION));
		setParameterToReqMap(PARAM_USER_NAME, req.getParameter(PARAM_USER_NAME));
	}

	/**
	 * A null value is skipped, so a missing parameter keeps its previous entry. An empty string is
	 * stored and later read back as null.
	 */
	public void setParameterToReqMap(String name, String value) {
		if (value != null) {
			reqMap.put(name, value);
		}
	}

	/**
	 * Whitespace-only text counts as absent; for example "  " gives null.
	 */
	public String getValueFromReqMap(String name) {
		String value = reqMap.get(name);
		if (value != null && value.trim().length() == 0) {
			value = null;
		}
		return value;
	}

	/**
	 * Declared final, so the constructor's call can never reach an override. It reuses the
	 * existing map and resets every key to its empty value.
	 */
	public final void clearReqMap() {
		if (reqMap == null) {
			reqMap = new HashMap<String, String>();
		}
		reqMap.put(PARAM_NAME, "");
		reqMap.put(PARAM_DESCRIPTION, "");
		reqMap.put(PARAM_USER_NAME, "");
		reqMap.put(PARAM_START_TIME, "-1");
		reqMap.put(PARAM_END_TIME, "-1");
	}

	/**
	 * Clears first, so a field that is null or -1 shows the default instead of a stale value.
	 */
	public void updateReqMap() {
		clearReqMap();
		if (name != null) {
			reqMap.put(PARAM_NAME, name);
		}
		if (description != null) {
			reqMap.put(PARAM_DESCRIPTION, description);
		}
		if (username != null) {
			reqMap.put(PARAM_USER_NAME, username);
		}
		if (startTime > -1) {
			reqMap.put(PARAM_START_TIME, String.valueOf(startTime));
		}
		if (endTime > -1) {
			reqMap.put(PARAM_END_TIME, String.valueOf(endTime));
		}
	}

	/**
	 * Any non-null text or any time of 0 or more makes the filter active.
	 */
	public boolean isActive() {
		if (name != null || description != null || username != null || startTime > -1 || endTime > -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reflects isActive as of the last startWithFilter, not the current fields.
	 */
	public boolean isFilterUsed() {
		return isUsed;
	}

	/**
	 * With name "a" and a start time set, this gives the name label + "=a, " + the date label +
	 * ">=" + the formatted date. With no criteria it returns "".
	 */
	public String getFilterString(CisResourceBundle rsrc, DateFormat dateFormat) {
		StringBuilder result = new StringBuilder();
		boolean addAnd = false;
		if (name != null) {
			result.append(rsrc.get("lbl-name")).append("=").append(name);
			addAnd = true;
		}
		if (description != null) {
			if (addAnd) result.append(", ");
			result.append(rsrc.get("lblDescription")).append("=").append(description);
			addAnd = true;
		}
		if (username != null) {
			if (addAnd) result.append(", ");
			result.append(rsrc.get("lbl-username")).append("=").append(username);
			addAnd = true;
		}
		if (startTime > -1) {
			if (addAnd) result.append(", ");
			result.append(rsrc.get("hflExportDate")).append(">=").append(dateFormat.format(new Date(startTime)));
			addAnd = true;
		}
		if (endTime > -1) {
			if (addAnd) result.append(", ");
			result.append(rsrc.get("hflExportDate")).append("<=").append(dateFormat.format(new Date(endTime)));
		}
		return result.toString();
	}

}
