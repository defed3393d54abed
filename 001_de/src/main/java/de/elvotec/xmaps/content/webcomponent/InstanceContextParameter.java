package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;

/**
 * Used to handle individual parameters of the Instance ContextDataManager.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class InstanceContextParameter {

    /*
     * Depending on whether the configuration of the dyndialog uses include or name attribute the Instance ContextDataManager configuration
     * for the attribute must be different.
     */
    public enum Type {
        /**
         * Picks whether the parameter is written as a name or an include attribute in the
         * generated markup.
         */
        NAME, INCLUDE
    }

    private Type type;
    private AttributeConstants.Source source;
    private String name;

    public InstanceContextParameter(Type type, AttributeConstants.Source source, String name) {
        this.type = type;
        this.source = source;
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public AttributeConstants.Source getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

}
