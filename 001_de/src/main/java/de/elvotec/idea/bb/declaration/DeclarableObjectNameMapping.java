/*
 * Lists the declarable object classes that DeclarableObjectInformation hands to its
 * ObjectMapFactory, one row per class. Each row ties an object class constant from
 * DeclarationConstants to the name of the class that implements it and to a resource key.
 * DeclarableObjectInformation passes object names on to that factory to get an instance or a
 * resource key. Of the object class constants, the system and RDE id attribute ones have no row
 * here.
 */
package de.elvotec.idea.bb.declaration;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.declaration.objectclass.ContentAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.CookieAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.GroupAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.PortalInstanceAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.RegistryAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.RequestAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.ResponseAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.SessionAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.UserAttributeDeclObj;

/**
 * This class sets the mappings between declarable object class names and the according
 * declarable object class.
 *
 */
@RevisionInfo (revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class DeclarableObjectNameMapping
{
    // Row layout: index 0 is the object class constant, index 1 the fully qualified class name
    // taken through getName so it follows a class rename, and index 2 the resource key string.
    // There are nine rows, one for each imported class.
    public static final String[][] DECL_OBJ_MAPPING = new String[][]{
        {DeclarationConstants.OBJECT_CLASS_USERATTRIBUTE, UserAttributeDeclObj.class.getName(),
            "lblUserAttributeDeclObj"},
        {DeclarationConstants.OBJECT_CLASS_SESSIONATTRIBUTE, SessionAttributeDeclObj.class.getName(),
            "lblSessionAttributeDeclObj"},
        {DeclarationConstants.OBJECT_CLASS_REQUESTATTRIBUTE, RequestAttributeDeclObj.class.getName(),
            "lblRequestAttributeDeclObj"},
        {DeclarationConstants.OBJECT_CLASS_REGISTRYATTRIBUTE, RegistryAttributeDeclObj.class.getName(),
            "lblRegistryAttributeDeclObj"},
        {DeclarationConstants.OBJECT_CLASS_GROUPATTRIBUTE, GroupAttributeDeclObj.class.getName(),
            "lblGroupAttributeDeclObj"},
        {DeclarationConstants.OBJECT_CLASS_CONTENTATTRIBUTE, ContentAttributeDeclObj.class.getName(),
            "lblContentAttributeDeclObj"},
        {DeclarationConstants.OBJECT_CLASS_COOKIEATTRIBUTE, CookieAttributeDeclObj.class.getName(),
            "lblCookieAttributeDeclObj"},
        {DeclarationConstants.OBJECT_CLASS_RESPONSEATTRIBUTE, ResponseAttributeDeclObj.class.getName(),
            "lblResponseAttributeDeclObj"},
        {DeclarationConstants.OBJECT_CLASS_PORTALINSTANCEATTRIBUTE, PortalInstanceAttributeDeclObj.class.getName(),
            "lblPortalInstanceAttributeDeclObj"}
    };
}
