package de.elvotec.idea.timing;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Exposes all collected timer data
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface TimerMBean {


    /**
     * Returns the number of measured calls
     * @return number of measured calls
     */
    public long getCount();
    
    /**
     * Returns the summed up duration time of all measurements
     * @return summed up duration time of all measurements
     */
    public long getTime();
    
    /**
     * Returns the average over all measurements multiplied by 100
     * @return average over all measurements multiplied by 100
     */
    public long getAverage();

}
