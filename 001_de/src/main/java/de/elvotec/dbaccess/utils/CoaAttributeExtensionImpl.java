/*
 * Serves the CaoAttributeExtension interface by forwarding every call, with its arguments
 * unchanged, to the static methods of CoaAttributesTool. The given Attributes object is read or
 * changed only through that tool. The class holds no state, so one instance can serve any number
 * of callers.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.CaoAttributeExtension;
import de.elvotec.idea.apiutil.common.util.CoaAttributesTool;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name     = "$Name: 16.0.0.687_201612052302 $"
)

public class CoaAttributeExtensionImpl implements CaoAttributeExtension {

    @Override
	public CoaAttribute getCoaAttribute(Attributes attributes, String path) {
		return CoaAttributesTool.getCoaAttribute(attributes, path);
	}

    /**
     * The setCoaAttribute overloads differ only in what they pass on: a whole CoaAttribute, a
     * CoaAttribute with a destination path, a single string, or a string array for the path.
     */
    @Override
	public void setCoaAttribute(Attributes forceAttributes, CoaAttribute attr) {
		CoaAttributesTool.setCoaAttribute(forceAttributes, attr);
	}

    @Override
	public void setCoaAttribute(Attributes forceAttributes, String destPath, CoaAttribute attr) {
		CoaAttributesTool.setCoaAttribute(forceAttributes, destPath, attr);
	}

    @Override
	public void setCoaAttribute(Attributes forceAttributes, String path, String value) {
		CoaAttributesTool.setCoaAttribute(forceAttributes, path, value);
	}

    @Override
	public void setCoaAttribute(Attributes forceAttributes, String path, String[] values) {
		CoaAttributesTool.setCoaAttribute(forceAttributes, path, values);
	}

    @Override
	public boolean removeCoaAttribute(Attributes attributes, String path) {
		return CoaAttributesTool.removeCoaAttribute(attributes, path);
	}

    @Override
	public boolean moveCoaAttribute(Attributes forceAttributes, String srcPath, String destPath) {
		return CoaAttributesTool.moveCoaAttribute(forceAttributes, srcPath, destPath);
	}

    @Override
	public boolean copyCoaAttribute(Attributes forceAttributes, String srcPath, String destPath) {
		return CoaAttributesTool.copyCoaAttribute(forceAttributes, srcPath, destPath);
	}
}
