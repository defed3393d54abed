package de.elvotec.idea.bb.attr;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.constraints.AttributeConstraintUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The iolet that lists the constants of attributes (alias IATTCONHLPR, used by the SOAP
 * InfoService): the attribute sources and the attribute operators of {@link AttributeConstants}.
 * Each row is {constant, dialog name, description, Java interface, Java member, "", properties
 * "key=value;..."}; the value is the String[][] of rows, the parameter "language" the language
 * tag of the texts. An unknown type is answered with a {@link Message}.
 */
public class AttributeConstantHelperIolet extends BaseIolet implements InternalLicensedObject {

	/** constant type of the attribute sources ({@link AttributeConstants.Source}) */
	public static final String TYPE_SOURCE = "source";

	/** constant type of the attribute operators ({@link AttributeConstants#OPERATOR_LIST}) */
	public static final String TYPE_OPERATOR = "operator";

	private static final String LANGUAGE_PARAMETER = "language";

	private static final String INTERFACE_NAME = AttributeConstants.class.getName();

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the rows of the constant types "source" and "operator"
	 */
	public IoletResponse doGetConstantTypes(IoletSession session, IoletRequest request) throws Exception {
		Locale locale = getLocale(request);
		CisResourceBundle rb = CisResourceBundle.getBundle(locale);
		List<String[]> rows = new ArrayList<String[]>();
		// The count leaves out UNSPECIFIED, which addSources also skips, so it equals the number
		// of source rows.
		rows.add(new String[] { TYPE_SOURCE, rb.get("hflSource"), "sources of attributes", INTERFACE_NAME, "Source", "",
				"count=" + (AttributeConstants.Source.values().length - 1) });
		// Only the non-null operators are counted, matching the rows addOperators writes.
		rows.add(new String[] { TYPE_OPERATOR, TYPE_OPERATOR, "operators that compare, write or delete attributes",
				INTERFACE_NAME, "OPERATOR_LIST", "", "count=" + operatorCount() });
		return answer(rows, locale);
	}

	/**
	 * The value of the request is the type: "source", "operator", or empty for the constants of
	 * all types.
	 */
	public IoletResponse doGetConstants(IoletSession session, IoletRequest request) throws Exception {
		// A missing value means all types; the type is compared without case, so "Source" is
		// accepted too.
		String type = request.getValue() == null ? "" : request.getValue().toString().trim();
		Locale locale = getLocale(request);
		CisResourceBundle rb = CisResourceBundle.getBundle(locale);
		List<String[]> rows = new ArrayList<String[]>();
		boolean all = type.length() == 0;
		if (all || TYPE_SOURCE.equalsIgnoreCase(type)) {
			addSources(rows);
		}
		if (all || TYPE_OPERATOR.equalsIgnoreCase(type)) {
			addOperators(rows, rb);
		}
		// Only a named type that gave no rows is an error; the empty type always answers, even
		// with no rows.
		if (!all && rows.isEmpty()) {
			return new IoletResponseImpl(new Message("unknown constant type: " + type));
		}
		return answer(rows, locale);
	}

	private static void addSources(List<String[]> rows) {
		for (AttributeConstants.Source source : AttributeConstants.Source.values()) {
			if (source == AttributeConstants.Source.UNSPECIFIED) {
				continue;
			}
			boolean writable = AttributeConstants.WRITABLE_SOURCE_SET.contains(source);
			rows.add(new String[] { source.getName(), source.getName(), "attribute source " + source.getName(),
					INTERFACE_NAME, "Source." + source.name(), "",
					"index=" + source.getIndex() + ";writable=" + writable });
		}
	}

	private static void addOperators(List<String[]> rows, CisResourceBundle rb) {
		// The loop runs by index because the index is the operator index given to getLabelFromOp
		// and written as "index="; null gaps are skipped but keep their place, so the written
		// indices are not consecutive.
		for (int i = 0; i < AttributeConstants.OPERATOR_LIST.size(); i++) {
			String operator = AttributeConstants.OPERATOR_LIST.get(i);
			if (operator == null) {
				continue;
			}
			boolean write = AttributeConstants.ATTRIBUTE_WRITE_OPERATION_SET.contains(operator);
			boolean delete = AttributeConstants.ATTRIBUTE_DELETE_OPERATION_SET.contains(operator);
			// Write is checked first, so an operator in both sets counts as write; one in neither
			// set is a compare operator.
			String kind = write ? "write" : (delete ? "delete" : "compare");
			rows.add(new String[] { operator, AttributeConstraintUtils.getLabelFromOp(rb, i),
					kind + " operator " + operator, INTERFACE_NAME, "OPERATOR_LIST", "",
					"index=" + i + ";kind=" + kind });
		}
	}

	private static int operatorCount() {
		int count = 0;
		for (String operator : AttributeConstants.OPERATOR_LIST) {
			if (operator != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @return the locale of the parameter "language", the default locale of the server without
	 *         it
	 */
	private static Locale getLocale(IoletRequest request) {
		String language = request.getParameter(LANGUAGE_PARAMETER);
		Locale defaultLocale = LocaleHelper.getInstance().getDefaultLocale();
		if (language == null || language.trim().length() == 0) {
			return defaultLocale;
		}
		return LocaleUtils.toLocale(language.trim(), defaultLocale);
	}

	private static IoletResponse answer(List<String[]> rows, Locale locale) {
		// With no rows the value is an empty array, not null.
		IoletResponse response = new IoletResponseImpl(rows.toArray(new String[rows.size()][]));
		// The language tag of the locale actually used is sent back, so a caller that sent none
		// learns the server default.
		response.setParameter(LANGUAGE_PARAMETER, locale == null ? null : locale.toLanguageTag());
		return response;
	}
}
