package de.elvotec.idea.bb.iolet.iolets;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class BaseIolet
{
    
    //========================================================================================
    //===
    //=== public methods
    //===
    //========================================================================================
    
    // extension point ------------------------------------------------------------------------

    /**
     * Initialize this instance. After this has been done the instance is ready to be used.
     */
    public void init() {}

    /**
     * Returns the type of this Iolet.
     */
    public int getIoletType() { return 0; }

    /**
     * Returns an info string for this iolet instance. The info string should contain identifiable data
     * of this instance, possibly specific for each specialized class.
     *
     * @return the generated info string
     */
    public String getIoletInfo()
    {
        StringBuilder buf = new StringBuilder();

        buf.append("Iolet instance of class=");
        // Uses the runtime class, so subclasses report their own name without overriding this
        // method.
        buf.append(getClass().getName());

        return buf.toString();
    }

}
