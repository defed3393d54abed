/*
 * Renders a user and their attribute tree as a string for logging. The text is built on the first
 * toString call and cached, so later changes to the user or its attributes do not show up in it. A
 * null user is rendered as "null".
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;

import java.util.Iterator;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LogUser {

    private User user;
    private String toString;

    public LogUser(User user) {
        this.user = user;
    }

    @Override
    public String toString() {
        if (toString == null) {
            if (user == null) {
                toString = "null";
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(user);
                // The root attribute is looked up with the empty path, and the dump starts from
                // it.
                Attribute root = BAO.User().getAttribute(user, "");
                dumpAttribute(sb, root);
                toString = sb.toString();
            }
        }
        return toString;
    }

    /**
     * Writes the attribute depth-first, as its path followed by its values in brackets, and then
     * recurses into its children with no separator between entries. For example, path a with
     * values x and y and one child b with no values gives a[x,y]b[].
     */
    private void dumpAttribute(StringBuilder sb, Attribute root) {
        sb.append(root.getPath()).append('[');
        // The char 0 marks that no value has been written yet, so no comma is placed before the
        // first value.
        char sep = 0;
        for (String val : BAO.Attribute().getValues(root)) {
            if (sep != 0) {
                sb.append(sep);
            }
            sb.append(val);
            sep = ',';
        }
        sb.append(']');
        for(Iterator<Attribute> childIter = root.childsIterator(); childIter.hasNext(); ){
            dumpAttribute(sb, childIter.next());
        }
    }
}
