package de.elvotec.dbaccess.idea.bb.attrdecl;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeBao;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationConstants;
import de.elvotec.idea.bb.attrdecl.AttributeRulesConstants;
import de.elvotec.idea.bb.attrdecl.CommonAttributeRulesConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Business logic of {@link AttributeDeclaration}. The entries of a declaration belong to rule
 * types (the scope of an entry is the key of its rule type). As attribute tree, the rules of one
 * type are the children of a root attribute, one child per entry, with the entry's fields as
 * children named as AttributeRulesConstants names them (XML_ATTRDECL_*): path, propertyName,
 * application, projectname (empty for all projects), stringvalue, inlinefunction, inheritancemode,
 * sourceReadOnly.
 */
public class AttributeDeclarationBao extends BAOBase
{
	public AttributeDeclaration newAttributeDeclaration(String description)
	{
		// Creates the declaration without a guid; the two-argument form gives it one.
		return newAttributeDeclaration(description, false);
	}

	/**
	 * @param withGuid true to give the declaration a new guid
	 */
	public AttributeDeclaration newAttributeDeclaration(String description, boolean withGuid)
	{
		AttributeDeclaration result = new AttributeDeclarationImpl();
		result.setDescription(description);
		if (withGuid)
		{
			BAO.PamObject().setNewGuid(result);
		}
		return result;
	}

	public AttributeDeclarationEntry newAttributeDeclarationEntry()
	{
		return new AttributeDeclarationEntryImpl();
	}

	public void addEntry(AttributeDeclaration dao, AttributeDeclarationEntry entry)
	{
		dao.entriesAdd(entry);
	}

	/**
	 * Copies the entries into a new list, so callers may add or remove entries of the declaration
	 * while looping over the result.
	 */
	public List<AttributeDeclarationEntry> getEntryIterator(AttributeDeclaration dao)
	{
		List<AttributeDeclarationEntry> result = new ArrayList<AttributeDeclarationEntry>();
		Iterator<AttributeDeclarationEntry> iter = dao.entriesIterator();
		while (iter.hasNext())
		{
			result.add(iter.next());
		}
		return result;
	}

	/**
	 * @return the entries by the key the representation looks them up with: the property name for
	 *         the directory service view, the attribute path otherwise
	 */
	public Map<String, List<AttributeDeclarationEntry>> getFastAccessRepresentation(AttributeDeclaration dao,
			AttributeDeclarationConstants.RepresentationType type)
	{
		Map<String, List<AttributeDeclarationEntry>> result = new HashMap<String, List<AttributeDeclarationEntry>>();
		for (AttributeDeclarationEntry entry : getEntryIterator(dao))
		{
			// Entries whose key is null are left out. Entries sharing a key stay together in
			// declaration order.
			String key = type == AttributeDeclarationConstants.RepresentationType.ACCESS_LDAP ? entry.getPropertyName()
					: entry.getPath();
			if (key == null)
			{
				continue;
			}
			List<AttributeDeclarationEntry> list = result.get(key);
			if (list == null)
			{
				list = new ArrayList<AttributeDeclarationEntry>();
				result.put(key, list);
			}
			list.add(entry);
		}
		return result;
	}

	/**
	 * @return the entries of the rule type as attribute tree
	 */
	public Attribute retrieveEntriesAsAttribute(AttributeDeclaration dao, CommonAttributeRulesConstants.RuleType type)
	{
		AttributeBao bao = BAO.Attribute();
		Attribute root = bao.newAttribute(type.getKey());
		// Counts only the entries of this rule type, so the children are named rule0, rule1 and so
		// on, without gaps.
		int index = 0;
		for (AttributeDeclarationEntry entry : getEntryIterator(dao))
		{
			if (!type.getKey().equals(entry.getScope()))
			{
				continue;
			}
			Attribute rule = bao.newAttribute("rule" + index++);
			// A null field gets no child. A null project name is written as an empty string, so
			// that child is always present.
			bao.appendChild(root, rule);
			set(rule, "path", entry.getPath());
			set(rule, AttributeRulesConstants.XML_ATTRDECL_PROPERTYNAME, entry.getPropertyName());
			set(rule, "application", entry.getApplication());
			set(rule, AttributeRulesConstants.XML_ATTRDECL_PROJECTNAME, entry.getProjectName() == null ? "" : entry.getProjectName());
			set(rule, AttributeRulesConstants.XML_ATTRDECL_STRINGVALUE, entry.getStringValue());
			set(rule, "inlinefunction", entry.getInlineFunction());
			set(rule, AttributeRulesConstants.XML_ATTRDECL_INHERITANCEMODE, Integer.toString(entry.getInheritanceMode()));
			set(rule, AttributeRulesConstants.XML_ATTRDECL_SRC_READONLY, Boolean.toString(entry.getSourceReadOnly()));
		}
		return root;
	}

	/**
	 * Skips null values, so an absent child stands for a null field.
	 */
	private static void set(Attribute rule, String name, String value)
	{
		if (value != null)
		{
			BAO.Attribute().setAttrValue(rule, name, value);
		}
	}

	/**
	 * Replaces the entries of the rule type (key) by those of the attribute tree.
	 */
	public void setEntriesByAttribute(AttributeDeclaration dao, Attribute rules, String typeKey)
	{
		// Loops over a copy, so removing from the declaration does not disturb the loop. Entries
		// of other rule types stay.
		for (AttributeDeclarationEntry entry : getEntryIterator(dao))
		{
			if (typeKey.equals(entry.getScope()))
			{
				dao.entriesRemove(entry);
			}
		}
		AttributeBao bao = BAO.Attribute();
		Iterator<Attribute> iter = bao.getChildIterator(rules);
		while (iter.hasNext())
		{
			Attribute rule = iter.next();
			AttributeDeclarationEntry entry = newAttributeDeclarationEntry();
			entry.setScope(typeKey);
			String path = bao.getChildValueNoEx(rule, "path");
			// A rule without a path child takes its own element name as path.
			entry.setPath(path != null ? path : rule.getName());
			entry.setPropertyName(bao.getChildValueNoEx(rule, AttributeRulesConstants.XML_ATTRDECL_PROPERTYNAME));
			entry.setApplication(bao.getChildValueNoEx(rule, "application"));
			entry.setProjectName(bao.getChildValueNoEx(rule, AttributeRulesConstants.XML_ATTRDECL_PROJECTNAME));
			entry.setStringValue(bao.getChildValueNoEx(rule, AttributeRulesConstants.XML_ATTRDECL_STRINGVALUE));
			entry.setInlineFunction(bao.getChildValueNoEx(rule, "inlinefunction"));
			String inheritance = bao.getChildValueNoEx(rule, AttributeRulesConstants.XML_ATTRDECL_INHERITANCEMODE);
			// A missing inheritance mode becomes 0 and surrounding blanks are trimmed, so " 2 "
			// gives 2. A non-numeric value throws NumberFormatException after the old entries of
			// this type were already removed.
			entry.setInheritanceMode(inheritance == null ? 0 : Integer.parseInt(inheritance.trim()));
			// A missing value, or any value other than true, reads as false.
			entry.setSourceReadOnly(Boolean.parseBoolean(bao.getChildValueNoEx(rule, AttributeRulesConstants.XML_ATTRDECL_SRC_READONLY)));
			dao.entriesAdd(entry);
		}
	}
}
