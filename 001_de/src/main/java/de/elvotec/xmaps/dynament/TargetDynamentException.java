/*
 * An unchecked exception that carries a numeric code, a level and a message; the three fields are
 * package-private and are set only by the constructor.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision="$Revision: 61735 $",name = "$Name: 16.0.0.687_201612052302 $")
public class TargetDynamentException extends RuntimeException
{
    private static final long serialVersionUID = 2763230994020132633L;

    final int code;
    final String level;
    final String message;

    public TargetDynamentException(int code, String level, String message)
    {
        super(message);
        this.code = code;
        this.level = level;
        this.message = message;

    }

}
