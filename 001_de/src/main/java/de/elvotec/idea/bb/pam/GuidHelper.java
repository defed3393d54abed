package de.elvotec.idea.bb.pam;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.idea.importcis.ImportTask;

@RevisionInfo( revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class GuidHelper
{
    /**
     * Liefert den GUID-String eines PamObjects.
     * 
     * @param obj das Objekt.
     * @return der GUID-String des Objekts.
     * @throws IllegalArgumentException wenn obj kein PamObject ist.
     */
    public static String getGuidString(Object obj)
    {
        if (obj instanceof PamObject)
        {
            PamObject pobj = (PamObject) obj;
            return pobj.getGuidString();
        }
        // A null obj reaches obj.getClass() here and throws NullPointerException rather than
        // IllegalArgumentException.
        throw new IllegalArgumentException("getGuidString-" + obj.getClass());
    }

    /**
     *   Ermittelt einen lesbaren Namen für Import-Tasks und Attribute, sonst den GUID-String.
     */
    public static String getName(Object obj)
    {
        String result = null;

        if (obj instanceof DAO)
        {
            DAO dao = (DAO) obj;
            // Class id 70 is cast to ImportTask and 74 to Attribute; any other id, or a null name,
            // falls back to the GUID.
            switch (dao.getDAOClassId())
            {
                case 70:
                    result = ((ImportTask) dao).getTaskID();
                    break;
                case 74:
                    result = ((Attribute) dao).getName();
                    break;
            }
        }

        if (result == null)
        {
            // Non-DAO objects must be PamObjects, or getGuidString throws.
            result = getGuidString(obj);
        }

        return result;
    }
}
