/*
 * Holds one attribute declaration: its name, description, object class, path, active and
 * inheritance flags, actions, and standard and additional parameters. The constructor turns the
 * standard parameter list into a map through EventParameterHelper. It then builds a
 * StandardActionHelper from that map, the additional parameters and the attribute source index
 * that DeclarationHelper gives for the object class. After construction only the active flag, the
 * inheritance flag and the project id can change. The nested DeclActionListEntry pairs one event
 * action with a string of event names.
 */
package de.elvotec.idea.bb.declaration;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.declaration.util.StandardActionHelper;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.api.EventParameterHelper;

import java.util.List;
import java.util.Map;

@RevisionInfo (revision="$Revision: 68930 $", name="$Name: 16.0.0.687_201612052302 $")
public class BaseDeclaration
{
    private String name;
    private String description;
    private String objectClassName;
    private String path;
    private List<EventAction> declarationActions;
    // Built once in the constructor from the standard parameter list; getStandardParameter hands
    // out this same map as a raw Map.
    private Map<String, EventParameter> standardParameter;
    // Raw list that keeps the caller's additional parameter list; getAdditionalParameter returns
    // it typed as a List of EventParameter.
    private List additionalParameter;
    private boolean active;
    private boolean inheritance;
    private StandardActionHelper standardActionHelper;
    // Not set by the constructor, so it stays null until setProjectId is called.
    private String projectId;

    public BaseDeclaration(String name, String description, String objectClassName, String path, boolean active,
                           List<EventParameter> standardParameter, List<EventParameter> additionalParameter,
                           List<EventAction> declarationActions, boolean inheritance)
    {
        this.name = name;
        this.description = description;
        this.objectClassName = objectClassName;
        this.path = path;
        this.active = active;
        this.declarationActions = declarationActions;
        this.additionalParameter = additionalParameter;
        this.standardParameter = EventParameterHelper.eventParameterListToMap(standardParameter);
        this.inheritance = inheritance;
        // Runs last because it takes the already converted standardParameter map; the helper is
        // built once here and none of the setters rebuild it.
        this.standardActionHelper = StandardActionHelper
            .newInstance(DeclarationHelper.getInstance().getAttributeSourceIndex(objectClassName), this.standardParameter,
                         additionalParameter);

    }

    public boolean isActive()
    {
        return active;
    }

    public List<EventAction> getDeclarationActions()
    {
        return declarationActions;
    }

    public Map getStandardParameter()
    {
        return standardParameter;
    }

    public String getObjectClassName()
    {
        return objectClassName;
    }

    public String getPath()
    {
        return path;
    }

    public String getName()
    {
        return name;
    }

    public boolean getInheritance()
    {
        return inheritance;
    }

    public List<EventParameter> getAdditionalParameter()
    {
        return additionalParameter;
    }

    public void setInheritance(boolean inheritance)
    {
        this.inheritance = inheritance;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public StandardActionHelper getStandardActionHelper()
    {
        return standardActionHelper;
    }

    public String getDescription()
    {
        return description;
    }

    public String getProjectId()
    {
        return projectId;
    }

    public void setProjectId(String projectId)
    {
        this.projectId = projectId;
    }

    @RevisionInfo (revision="$Revision: 68930 $", name="$Name: 16.0.0.687_201612052302 $")
    public static class DeclActionListEntry
    {
        private String eventNames;
        private EventAction action;

        public DeclActionListEntry(EventAction action, String eventNames)
        {
            this.action = action;
            this.eventNames = eventNames;
        }

        // Returns the whole eventNames string exactly as it was passed to the constructor.
        public String getEventName()
        {
            return eventNames;
        }

        public EventAction getAction()
        {
            return action;
        }
    }

}
