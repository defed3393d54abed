/*
 * Visitor extension hook that wraps a StandardContent in a CoaContentImpl bean, always passing
 * null as its second constructor argument.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.visitors.VisitorExtension;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class VisitorExtensionImpl implements VisitorExtension {
    public Object createCoaContentBean(StandardContent standardContent){
        return new CoaContentImpl(standardContent, null);
    }
}
