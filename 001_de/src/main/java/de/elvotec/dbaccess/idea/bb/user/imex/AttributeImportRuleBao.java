package de.elvotec.dbaccess.idea.bb.user.imex;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link AttributeImportRule}. Actions: 0 ignore, 1 import, 2 overwrite, 3
 * append, 4 delete.
 */
public class AttributeImportRuleBao extends BAOBase
{
	/** The highest valid action. */
	public static final int MAX_ACTION = 4;

	private static final String[] PROPERTY_NAMES = {"attributeName", "action", "attributeValue", "description"};

	/**
	 * @return the names of the properties of a rule as written in import/export files
	 */
	public static String[] getPropertyNames()
	{
		// Returns a copy, so callers cannot alter the shared array.
		return PROPERTY_NAMES.clone();
	}

	/**
	 * Unlike ExportConnectorBao.newExportConnector, no GUID is assigned here.
	 */
	public AttributeImportRule newAttributeImportRule()
	{
		return new AttributeImportRuleImpl();
	}

	/**
	 * @return false (and nothing set) for an action out of range
	 */
	public boolean setAction(AttributeImportRule dao, int action)
	{
		// Both ends are valid: 0 and 4 pass, -1 and 5 are rejected and the rule keeps its old
		// action.
		if (action < 0 || action > MAX_ACTION)
		{
			return false;
		}
		dao.setAction(action);
		return true;
	}
}
