/*
 * Gives a display name for any object. A PamObject is named through BAO.PamObject(), and any other
 * object by its fully qualified class name. A null argument fails with a NullPointerException at
 * getClass().
 */
package de.elvotec.idea.bb.pam;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;

@RevisionInfo( revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ObjectNamingHelper
{
    /**
     *   returns the name of a PamObject, otherwise the full-qualified classname
     */
    public static String getName(Object obj)
    {
        if (obj instanceof PamObject)
        {
            PamObject po = (PamObject) obj;
            return BAO.PamObject().getName(po);
        }
        return obj.getClass().getName();
    }

}
