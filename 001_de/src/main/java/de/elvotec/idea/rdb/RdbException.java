/*
 * Exception type for RDB errors that passes an error code, and optionally a message and a cause,
 * unchanged to the matching IdeaException constructors.
 */
package de.elvotec.idea.rdb;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.IdeaException;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RdbException extends IdeaException {

    private static final long serialVersionUID = -1334700577456544897L;

    public RdbException(String aCode) {
        super(aCode);
    }

    public RdbException(String aCode, String aMessage) {
        super(aCode, aMessage);
    }

    public RdbException(String aCode, String aMessage, Throwable aDetail) {
        super(aCode, aMessage, aDetail);
    }

}
