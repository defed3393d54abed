package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImexInfo;

/**
 * Stores the import/export settings of attributes.
 */
public class AttributeImexInfoManager extends PamObjectManager<AttributeImexInfo> {

	public AttributeImexInfoManager() {
		super(AttributeImexInfo.class);
	}

	public AttributeImexInfo insert(DBIdent dbIdent, TransactionHandler tha, AttributeImexInfo info) {
		return store(dbIdent, tha, info);
	}

	/**
	 * @return the info bound to the name (its bind name or its attribute path), null if none
	 */
	public AttributeImexInfo selectByBindName(DBIdent dbIdent, TransactionHandler tha, final String bindName) {
		// Matches on the bind name or the attribute path. With a null name nothing matches, so the
		// result is null.
		return selectFirst(dbIdent, tha, new ManagerHelper.Condition<AttributeImexInfo>() {
			public boolean matches(AttributeImexInfo info) {
				return bindName != null && (bindName.equals(BAO.PamObject().getBindName(info)) || bindName.equals(info.getAttributePath()));
			}
		});
	}
}
