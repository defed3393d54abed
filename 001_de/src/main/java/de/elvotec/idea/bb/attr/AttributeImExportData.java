/*
 * A serializable holder for the state of an attribute import or export: names, URLs, the attribute
 * path and objects, the owner, option flags, a help id, a prefix, a message parameter and a list.
 * It has no methods, and its fields are protected for direct access.
 */
package de.elvotec.idea.bb.attr;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.message.MessageWebletParam;

import java.io.Serializable;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeImExportData
        implements Serializable {
    private static final long serialVersionUID = 1;
    protected String name;
    protected String description;
    protected String homeUrl;
    protected String importDoneUrl;
    protected String attributePath;
    protected Attribute attribute;
    protected Attributes attributes;
    protected String owner;
    protected boolean askImportOptions;
    protected String sessionParameterName;
    protected String importDialogHelpId;
    protected String removePrefix;
    protected boolean isMultiProcess;         // default: false
    protected MessageWebletParam msgParam;
    protected boolean returnList;

    /**
     * A raw List, so its element type is not fixed by this class.
     */
    protected List attrList;
}
