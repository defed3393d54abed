package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.dbaccess.helper.reflection.DbReflectionHelper;
import de.elvotec.dbaccess.idea.bb.user.imex.AttributeImportRule;
import de.elvotec.dbaccess.idea.bb.user.imex.AttributeImportRuleBao;
import de.elvotec.idea.reflect.PropertyHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Helper class to read and write attribute import rules from/to xml.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeRuleImExHelper {
	/**
	 * This helper is used only through its static methods.
	 */
	private static Logger user_imexLogger = LoggerFactory.getLogger(LoggerConstants.USER_IMEX);
	/** Cached property descritors */
	private static volatile Map<String, PropertyDescriptor> properties = null;

	private AttributeRuleImExHelper() {
	}

	/** 
	 * Adds a new attribute rule element to the list of attribute rules.
	 * @param attributeRules the list of attribute rules
	 * @param rule The exporting attribute import rule
	 * @return a list containing error messages, if any
	 */
	@SuppressWarnings("unchecked")
	public static List<String> toXml(Element attributeRules, AttributeImportRule rule) {
		// The descriptor map is built lazily on first use and is shared by toXml and fromXml.
		if (properties == null) {
			initPropertyDescriptors();
		}
		List<String> report = new LinkedList<String>();
		try {
			Element ruleElement = new Element("AttributeImportRule", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
			Object res;
			// The set and order of properties come from the rule BAO, not from a local table.
			String[] propertyNames = AttributeImportRuleBao.getPropertyNames();
			for (int i = 0; i < propertyNames.length; i++) {
				try {
					PropertyDescriptor pd = properties.get(propertyNames[i]);
					res = PropertyHandler.getProperty(rule, pd);
					// A null property is written as an empty attribute, so it cannot be told apart
					// from an empty string after import.
					ruleElement.setAttribute(propertyNames[i], (res != null) ? res.toString() : "");
				} catch (Throwable e) {
					// A failure on one property skips only that XML attribute; the rule element is
					// still added with the remaining properties.
					report.add("  ERROR: Exception/Error raised, Message = " + e.getMessage());
					user_imexLogger.trace("Thrown in toXml", e);
				}
			}
			attributeRules.addContent(ruleElement);

		} catch (Exception e) {
			report.add(e.getMessage());
			user_imexLogger.trace("Thrown in toXml", e);
		}

		return report;
	}

	/**
	 * Writes the data from the xml into the given attribute import rule
	 * @param attributeRule The xml-element with the attribute data
	 * @param rule The rule to be imported
	 * @return a list containing error messages, if any
	 */
	@SuppressWarnings("unchecked")
	public static List<String> fromXml(Element attributeRule, AttributeImportRule rule) {
		if (properties == null) {
			initPropertyDescriptors();
		}
		List<String> expList = new LinkedList<String>();

		String[] propertyNames = AttributeImportRuleBao.getPropertyNames();
		for (int i = 0; i < propertyNames.length; i++) {

			PropertyDescriptor pd = properties.get(propertyNames[i]);
			// Properties with no loaded descriptor are skipped without any report.
			if (pd == null)
				continue;

			try {
				// A missing XML attribute yields null here, which is passed on to the setter
				// unchanged.
				String value = attributeRule.getAttributeValue(propertyNames[i]);
				PropertyHandler.setProperty(rule, pd, value);
			} catch (Throwable fieldException) {
				expList.add(fieldException.toString());
				user_imexLogger.trace("Thrown in fromXml", fieldException);

			} // try
		} // for

		return expList;
	}

	/**
	 * Loads all the property descriptors.
	 */
	private static synchronized void initPropertyDescriptors() {
		String[] propertyNames = AttributeImportRuleBao.getPropertyNames();
		// This re-checks for null because the callers test it without synchronization.
		if (properties == null) {
			Map<String, PropertyDescriptor> map = new HashMap<String, PropertyDescriptor>();
			for (int i = 0; i < propertyNames.length; i++) {
				try {
					map.put(propertyNames[i], DbReflectionHelper.getPropertyDescriptor(propertyNames[i], 64));
				} catch (Exception e) {
					user_imexLogger.trace("Thrown in initPropertyDescriptors", e);
				}
			}
			properties = MemoryManager.register(AttributeRuleImExHelper.class.getName(), map);
		}
	}
}
