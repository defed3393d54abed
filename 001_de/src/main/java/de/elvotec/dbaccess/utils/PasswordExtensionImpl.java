/*
 * Creates the password object for an attribute. Each call wraps the given Attribute in a new
 * Password, which is returned as a CommonPassword.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.connector.CommonPassword;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.apiutil.common.connector.PasswordExtension;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PasswordExtensionImpl implements PasswordExtension {
    
    @Override
    public CommonPassword newInstance(Attribute attribute){
        return new Password(attribute);
    }
}
