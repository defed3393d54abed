/*
 * Final exception type for configuration errors. It forwards a code, an optional message and an
 * optional cause to IdeaException and adds no state of its own beyond its fixed serialVersionUID.
 */
package de.elvotec.idea.bb.config;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.IdeaException;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public final class ConfigurationException extends IdeaException
{
    private final static long serialVersionUID = -2220349894690268153L;

    public ConfigurationException(String aCode)
    {
        super(aCode);
    }

    public ConfigurationException(String aCode, String aMessage)
    {
        super(aCode, aMessage);
    }

    public ConfigurationException(String aCode, String aMessage, Throwable aDetail)
    {
        super(aCode, aMessage, aDetail);
    }
}
