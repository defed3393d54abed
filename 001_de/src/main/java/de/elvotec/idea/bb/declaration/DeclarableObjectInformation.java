package de.elvotec.idea.bb.declaration;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.ObjectMapFactory;

import java.util.List;

/**
 * Information about declarable objects.
 *
 */
@RevisionInfo (revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class DeclarableObjectInformation
{
    // Eagerly created on class load, so the mapping table is read once and shared by every caller.
    private static final DeclarableObjectInformation INSTANCE = new DeclarableObjectInformation();

    private ObjectMapFactory<DeclarableObject> objFactory;

    private DeclarableObjectInformation()
    {
        // The factory is built from the static name mapping; a declarable object only becomes
        // reachable here if it has a row in that table.
        this.objFactory = new ObjectMapFactory<DeclarableObject>(DeclarableObjectNameMapping.DECL_OBJ_MAPPING);
    }

    public static DeclarableObjectInformation getInstance()
    {
        return INSTANCE;
    }

    /**
     * Provides all names of declarable objects.
     */
    public List<String> getAllDeclarableObjNames()
    {
        return objFactory.getAllObjectNames();
    }

    /**
     * Provides an instance of a declarable object, such as a UserAttributeDeclObj if given.
     */
    public DeclarableObject getDeclarableObjInstance(String objName)
    {
        // The cast assumes every class listed in the mapping implements DeclarableObject; a class
        // that does not would fail here with a ClassCastException.
        return objFactory.getObjectInstance(objName);
    }

    /**
     * Returns the resource key of the given declarable object.
     */
    public String getResourceKeyOfDeclObj(String objName)
    {
        return objFactory.getResourceKey(objName);
    }
}
