/*
 * Holds a connector's alias and configuration attribute and supplies default sending behavior: no
 * direct send, error logging on, traffic logging off and a maximum of three failures. Subclasses
 * can override these defaults.
 */
package de.elvotec.idea.message;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public abstract class MessageConnectorData {
    String alias = null;
    Attribute connectorAttr = null;

    public MessageConnectorData(String alias, Attribute attr) {
        this.alias = alias;
        this.connectorAttr = attr;
    }

    public String getAlias() {
        return alias;
    }

    public boolean hasDirectSendDefault() {
        return false;
    }

    public boolean logErrors() {
        return true;
    }

    public boolean logTraffic() {
        return false;
    }

    public int getMaximumNumberOfFailures() {
        return 3;
    }

    @Override
    public String toString() {
        // Quotes the alias for logs, so alias smtp gives 'smtp' and a null alias gives 'null'.
        return "'" + getAlias() + "'";
    }

}
