package de.elvotec.dbaccess.idea.bb.user;

import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;

/**
 * Hooks the persistence layer calls back into for objects that carry API (Coa) attributes. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface CaoAttributeExtension
{
	/**
	 * Every operation takes the attribute set it works on as its first argument, so one registered
	 * implementation can serve every object that carries attributes.
	 */
	CoaAttribute getCoaAttribute(Attributes attributes, String path);

	/**
	 * The writing calls receive that set as forceAttributes.
	 */
	void setCoaAttribute(Attributes forceAttributes, CoaAttribute attr);

	void setCoaAttribute(Attributes forceAttributes, String destPath, CoaAttribute attr);

	void setCoaAttribute(Attributes forceAttributes, String path, String value);

	void setCoaAttribute(Attributes forceAttributes, String path, String[] values);

	boolean removeCoaAttribute(Attributes attributes, String path);

	boolean moveCoaAttribute(Attributes forceAttributes, String srcPath, String destPath);

	boolean copyCoaAttribute(Attributes forceAttributes, String srcPath, String destPath);
}
