/*
 * Checks an imported cache policy and, if every check passes, writes it into the registry under
 * the import project's cache_policy attribute. process runs the checks for the policy type first,
 * then finds or names the registry item for this content, fills it through
 * forceCachePolicyAttribute, and stores it with RegistryService. Each failed check is reported to
 * the import context's error report and error list, and to the import log. The private helpers
 * turn strings into the stored codes and build the nested attribute tree.
 */
package de.elvotec.xmaps.content;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.importdynament.action.CachePolicyAction;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Post import processing for CachePolicy
 * 
 */
@RevisionInfo(revision = "$Revision: $", name = "$Name: 16.0.0.687_201612052302 $")
public class CachePolicyProcessor {

	/**
	 * Every failed check is logged here as well as being recorded in the import context.
	 */
	private static final Logger importContentLogger = LoggerFactory.getLogger(LoggerConstants.IMPORTCONTENT);

	/**
	 * Compared with the cache_policy_content child of existing items to find the entry to update,
	 * and stored as that child's value.
	 */
	private final String contentName;
	/**
	 * Supplies the project id that selects the registry path, and collects the error report and
	 * exceptions.
	 */
	private final ImportProcessingContext importContext;

	public CachePolicyProcessor(ImportProcessingContext importContext, String contentName) {
		this.contentName = contentName;
		this.importContext = importContext;
	}

	/**
	 * @param cachePolicyAction
	 *            holds cache policy informations
	 * @throws UnsupportedEncodingException
	 */
	public void process(CachePolicyAction cachePolicyAction) throws UnsupportedEncodingException {

		// All checks run even after one fails, so one call reports every problem. The registry is
		// written only if this stays false.
		boolean errors = false;
		String policyType = cachePolicyAction.getPolicyType();
		if (("PrefetchRenewalPolicy").equalsIgnoreCase(policyType)) {

			// check CachePolicy fields for PrefetchRenewalPolicy
			String frequencyMode = cachePolicyAction.getFrequencyMode();
			// -1 means the value is absent or is not Minutely, Daily or Weekly (in any case).
			if (getFrequencyMode(frequencyMode) == -1) {
				String errorMsg = "Imported CachePolicy \"frequency mode\" is missing.";
				importContext.addToErrorReport(errorMsg);
				importContext.addError(new IllegalArgumentException(errorMsg));
				importContentLogger.error(errorMsg);
				errors = true;
			}

			// checkInteger excludes its lower bound, so -1..23 accepts hours 0 to 23. "24", "" or
			// "x" fail.
			if (!checkInteger(cachePolicyAction.getStartHour(), -1, 23)) {
				String errorMsg = "Imported CachePolicy \"start_hour\" is missing.";
				importContext.addToErrorReport(errorMsg);
				importContext.addError(new IllegalArgumentException(errorMsg));
				importContentLogger.error(errorMsg);
				errors = true;
			}

			// Accepts minutes 0 to 59.
			if (!checkInteger(cachePolicyAction.getStartMinute(), -1, 59)) {
				String errorMsg = "Imported CachePolicy \"start_minute\" is missing.";
				importContext.addToErrorReport(errorMsg);
				importContext.addError(new IllegalArgumentException(errorMsg));
				importContentLogger.error(errorMsg);
				errors = true;
			}

			// Accepts 1 to 1440 minutes (one day). "0" fails because the lower bound is excluded.
			if (!checkInteger(cachePolicyAction.getInterval(), 0, 24 * 60)) {
				String errorMsg = "Imported CachePolicy \"interval\" is missing.";
				importContext.addToErrorReport(errorMsg);
				importContext.addError(new IllegalArgumentException(errorMsg));
				importContentLogger.error(errorMsg);
				errors = true;
			}

			if (("Weekly").equalsIgnoreCase(frequencyMode)) {
				// A weekday is required only in Weekly mode. The whole string must be one day
				// name, so "Mon,Tue" gives 0 and is rejected.
				if (getWeekDays(cachePolicyAction.getWeekDays()) == 0) {
					String errorMsg = "Imported CachePolicy \"weekly_days\" is missing.";
					importContext.addToErrorReport(errorMsg);
					importContext.addError(new IllegalArgumentException(errorMsg));
					importContentLogger.error(errorMsg);
					errors = true;
				}
			}

		} else if (("StaleRenewalPolicy").equalsIgnoreCase(policyType)) {

			// check CachePolicy field for StaleRenewalPolicy
			if (!checkInteger(cachePolicyAction.getTimeStale(), 0, Integer.MAX_VALUE)) {
				// Reached when time stale is missing, not a number, zero or negative, since the
				// range excludes 0.
				String errorMsg = "Imported CachePolicy \"time stale\" is missing.";
				importContext.addToErrorReport(errorMsg);
				importContext.addError(new IllegalArgumentException(errorMsg));
				importContentLogger.error(errorMsg);
				errors = true;
			}

		} else {
			// Any type other than the two known ones, including null, ends here. No field checks
			// are made for it.
			String errorMsg = "Imported CachePolicy \"type\" is missing.";
			importContext.addToErrorReport(errorMsg);
			importContext.addError(new IllegalArgumentException(errorMsg));
			importContentLogger.error(errorMsg);
			errors = true;
		}

		if (!errors) {
			String projectName = importContext.getPrjID();
			// For project "p1" the container is read at "reddot.xmaps.projects.p1.cache_policy".
			String attrPath = "reddot.xmaps.projects." + projectName;
			Attribute itemCachePolicyAttr = null;
			Attribute cachePolicyAttr = RegistryUtils.getAttribute(attrPath + "." + "cache_policy");
			if (cachePolicyAttr != null) {
				// check if cache policy exists
				for (Iterator<Attribute> iter = cachePolicyAttr.childsIterator(); iter.hasNext();) {
					Attribute item = iter.next();
					// The first child whose stored content name equals this content is taken. Its
					// values are then rewritten under the same item name.
					if (contentName.equals(BAO.Attribute().getChildValueNoEx(item, "cache_policy_content"))) {
						// A new attribute with the matched item's name is built instead of
						// changing the registry item in place. The write at the end replaces the
						// item by name.
						itemCachePolicyAttr = BAO.Attribute().newAttribute(item.getName());
						break;
					}
				}
			}

			// generate item name if one does not exist
			if (itemCachePolicyAttr == null) {
				// No item holds this content yet, so the next free item-n name is chosen from the
				// existing children.
				String itemName = getItemName(cachePolicyAttr);
				itemCachePolicyAttr = BAO.Attribute().newAttribute(itemName);
			}

			// add/change cache policy values
			forceCachePolicyAttribute(itemCachePolicyAttr, contentName, cachePolicyAction);

			RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
			if (cachePolicyAttr == null) {
				// When no container exists yet, one is created with value "cis-dyndialogue" and
				// the new item, then written at the project path.
				cachePolicyAttr = BAO.Attribute().newAttribute("cache_policy", "cis-dyndialogue");
				cachePolicyAttr.childsAdd(itemCachePolicyAttr);
				registryService.setAttribute(attrPath, cachePolicyAttr);
			} else {
				// The container exists, so only the item is written under it.
				registryService.setAttribute(attrPath + "." + "cache_policy", itemCachePolicyAttr);
			}

		}
	}

	/**
	 * Fills the item with the fields common to both policy types, then adds the type-specific
	 * ones. It is only reached after process has accepted the type, so policyType is one of the
	 * two known names.
	 */
	private void forceCachePolicyAttribute(Attribute itemCachePolicyAttr, String contentName, CachePolicyAction cachePolicyAction) {
		// Normalizes the casing, so "prefetchrenewalpolicy" is stored as "PrefetchRenewalPolicy"
		// and the equals checks below match.
		String policyType = getPolicyType(cachePolicyAction.getPolicyType());
		forceAttribute(itemCachePolicyAttr, "cache_policy_type", policyType);
		forceAttribute(itemCachePolicyAttr, "cache_policy_content", contentName);
		forceAttribute(itemCachePolicyAttr, "cache_policy_active", "true");
		String xslContent = cachePolicyAction.getContentXsl();
		// imported XSL content is not stored
		if (!BasicStringTool.isEmptyString(xslContent)) {
			xslContent = "";
		}
		forceAttribute(itemCachePolicyAttr, "cache_policy_xsl", xslContent);

		if ("PrefetchRenewalPolicy".equals(policyType)) {
			String login = cachePolicyAction.getLogin();
			if (BasicStringTool.isEmptyString(login)) {
				// An empty or missing login is stored as "anonymous".
				login = "anonymous";
			}
			forceAttribute(itemCachePolicyAttr, "cache_policy_login", login);
			// Stores the numeric mode (1 Minutely, 2 Daily, 3 Weekly). The schedule values are
			// children of this attribute.
			Attribute frequencyAttr = forceAttribute(itemCachePolicyAttr, "taskFrequency", String.valueOf(getFrequencyMode(cachePolicyAction.getFrequencyMode())));
			forceAttribute(frequencyAttr, "cache_startHour", cachePolicyAction.getStartHour());
			forceAttribute(frequencyAttr, "cache_startMinute", cachePolicyAction.getStartMinute());
			forceAttribute(frequencyAttr, "cache_interval", cachePolicyAction.getInterval());
			// Written for every mode. Outside Weekly this is usually "0", because no single day
			// name is given.
			forceAttribute(frequencyAttr, "cache_weekDays", String.valueOf(getWeekDays(cachePolicyAction.getWeekDays())));

			// Each parameter list is written as its own container, even when the list is null.
			forceParameters(itemCachePolicyAttr, cachePolicyAction.getRequestParameter(), "cache_policy_request_param");

			forceParameters(itemCachePolicyAttr, cachePolicyAction.getSessionParameter(), "cache_policy_session_param");

			forceParameters(itemCachePolicyAttr, cachePolicyAction.getUserParameter(), "cache_policy_user_param");

			forceAttribute(itemCachePolicyAttr, "cache_policy_time_info", "");
		} else if ("StaleRenewalPolicy".equals(policyType)) {

			forceAttribute(itemCachePolicyAttr, "cache_policy_time_stale", cachePolicyAction.getTimeStale());
		}
	}

	/**
	 * Returns the first name item-0, item-1, … that does not match the children in iteration
	 * order. Children item-0, item-1 give "item-2". A null container gives "item-0".
	 */
	private String getItemName(Attribute cachePolicyAttr) {
		int n = 0;
		String itemPrefix = "item-";
		String result = itemPrefix + n;
		if (cachePolicyAttr == null) {
			return result;
		}
		for (Iterator<Attribute> iter = cachePolicyAttr.childsIterator(); iter.hasNext();) {
			Attribute item = iter.next();
			// Stops at the first child that breaks the sequence. Children item-0, item-2 give
			// "item-1".
			if (!result.equals(item.getName())) {
				break;
			}
			result = itemPrefix + ++n;
		}
		return result;
	}

	/**
	 * Finds or creates the named child path under attr, sets its value and returns it so callers
	 * can nest more children. Returns null when no child is obtained.
	 */
	private Attribute forceAttribute(Attribute attr, String attrName, String attrValue) {
		Attribute child = BAO.Attribute().forceAttributePath(attr, attrName);
		if (child != null) {
			child.setValue(attrValue);
		}
		return child;
	}

	/**
	 * Maps Minutely, Daily and Weekly (any case) to 1, 2 and 3. Anything else, including empty,
	 * gives -1.
	 */
	private int getFrequencyMode(String value) {
		int result = -1;
		if (!BasicStringTool.isEmptyString(value)) {
			if (("Minutely").equalsIgnoreCase(value)) {
				result = 1;
			} else if (("Daily").equalsIgnoreCase(value)) {
				result = 2;
			} else if (("Weekly").equalsIgnoreCase(value)) {
				result = 3;
			}
		}
		return result;
	}

	/**
	 * Maps one three-letter day name to its Calendar constant (Sun=1 … Sat=7). 0 means no day was
	 * recognized.
	 */
	private int getWeekDays(String value) {
		int result = 0;
		if (!BasicStringTool.isEmptyString(value)) {
			if (("Sun").equalsIgnoreCase(value)) {
				result = Calendar.SUNDAY;
			} else if (("Mon").equalsIgnoreCase(value)) {
				result = Calendar.MONDAY;
			} else if (("Tue").equalsIgnoreCase(value)) {
				result = Calendar.TUESDAY;
			} else if (("Wed").equalsIgnoreCase(value)) {
				result = Calendar.WEDNESDAY;
			} else if (("Thu").equalsIgnoreCase(value)) {
				result = Calendar.THURSDAY;
			} else if (("Fri").equalsIgnoreCase(value)) {
				result = Calendar.FRIDAY;
			} else if (("Sat").equalsIgnoreCase(value)) {
				result = Calendar.SATURDAY;
			}
		}
		return result;
	}

	/**
	 * True only for a parsable integer v with min < v <= max. Empty input gives false.
	 */
	private boolean checkInteger(String value, int min, int max) {
		boolean result = false;
		if (!BasicStringTool.isEmptyString(value)) {
			try {
				Integer intValue = Integer.valueOf(value);
				result = intValue > min && intValue <= max;
			} catch (NumberFormatException ex) {
				// A non-numeric value leaves result false, so the caller reports the field as
				// missing.
				ex.printStackTrace(Console.ignore);
			}
		}
		return result;
	}

	/**
	 * Returns the canonical spelling of the two known types, or null for any other value.
	 */
	private String getPolicyType(String policyType) {
		String result = null;
		if (("PrefetchRenewalPolicy").equalsIgnoreCase(policyType)) {
			result = "PrefetchRenewalPolicy";
		} else if (("StaleRenewalPolicy").equalsIgnoreCase(policyType)) {
			result = "StaleRenewalPolicy";
		}
		return result;
	}

	/**
	 * The container gets value "cis-multidialogue". Each entry becomes item-0, item-1, … with
	 * value "NULL" and parameter_name/parameter_value children. Each array must hold at least two
	 * elements.
	 */
	private void forceParameters(Attribute itemCachePolicyAttr, List<String[]> parameters, String parametersName) {
		Attribute parameterAttr = forceAttribute(itemCachePolicyAttr, parametersName, "cis-multidialogue");
		if (parameters != null) {
			int n = 0;
			String itemPrefix = "item-";
			String itemName = itemPrefix + n;
			for (String[] param : parameters) {
				Attribute reqItem = forceAttribute(parameterAttr, itemName, "NULL");
				forceAttribute(reqItem, "parameter_name", param[0]);
				forceAttribute(reqItem, "parameter_value", param[1]);
				itemName = itemPrefix + ++n;
			}
		}
	}
}
