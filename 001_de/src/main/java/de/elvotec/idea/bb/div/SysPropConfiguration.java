/*
 * Service configuration that keeps no values of its own: every read, write and name enumeration is
 * passed to SysProp at the moment it is called, so a context holding it sees the current system
 * properties.
 */
package de.elvotec.idea.bb.div;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.IteratorWrapper;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.util.discovery.AbstractServiceConfiguration;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SysPropConfiguration extends AbstractServiceConfiguration
{
    public String getProperty(String key)
    {
        return SysProp.getProperty(key);
    }

    @Override
    public String getProperty(String key, String defaultValue)
    {
        return SysProp.getProperty(key, defaultValue);
    }

    public void setProperty(String key, String value)
    {
        SysProp.setProperty(key, value);
    }

    /**
     * Wraps SysProp's property-name enumeration in an IteratorWrapper.
     */
    public IteratorWrapper<String> propertyNames()
    {
        return new IteratorWrapper<String>(SysProp.propertyNames());
    }


}
