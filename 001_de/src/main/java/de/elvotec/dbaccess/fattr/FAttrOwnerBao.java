package de.elvotec.dbaccess.fattr;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

/**
 * Business logic of {@link FAttrOwner}: the owner of the attributes of one language of a content
 * (or of a free attribute tree). Its attributes are registered by path; the root attribute has the
 * empty path.
 */
public class FAttrOwnerBao extends BAOBase
{
	public FAttrOwner newFAttrOwner()
	{
		return new FAttrOwnerImpl();
	}

	public FAttrOwner newFAttrOwner(String languageTag)
	{
		FAttrOwner result = newFAttrOwner();
		// A null tag is stored as "", so the language tag is never null after this call.
		result.setLanguageTag(languageTag == null ? "" : languageTag);
		return result;
	}

	/**
	 * @return the root attribute (empty name and path) of the owner, created when missing
	 */
	public Attribute forceRoot(FAttrOwner dao)
	{
		Attribute root = dao.getRootAttribute();
		if (root == null)
		{
			// Falls back to the map entry for the empty path when the root field is unset.
			root = dao.attributesGet("");
		}
		if (root == null)
		{
			// No root anywhere, so a new one is registered in the field and in the map, and this
			// owner is set as its owner.
			root = BAO.Attribute().newAttribute("");
			root.setPath("");
			dao.setRootAttribute(root);
			dao.attributesPut("", root);
			root.setOwner(dao);
		}
		else if (dao.getRootAttribute() == null)
		{
			// A root found only in the map is also put into the field, so the next call finds it
			// directly. A root held only in the field is not added to the map.
			dao.setRootAttribute(root);
		}
		return root;
	}

	/**
	 * @return the attribute at the path, or null
	 */
	public Attribute getAttribute(FAttrOwner dao, String path)
	{
		// A null path means the root, whose path is "".
		return dao.attributesGet(path == null ? "" : path);
	}
}
