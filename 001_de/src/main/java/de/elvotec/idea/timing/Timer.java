/*
 * Presents one point's figures from ResponseTimer's shared info map as an MBean, looking the entry
 * up again on each getter call so values stay current.
 */
package de.elvotec.idea.timing;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Exposes the measured response times of one reading point.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class Timer implements TimerMBean {

    /**
     * Placeholder returned by getData for a point with no entry, so the getters never see null.
     */
    private static final ResponseTimeInfo EMPTY = new ResponseTimeInfo("", ""); 
    
    private String name;
    
    public Timer(String name) {
        this.name = name;
    }
    
    private ResponseTimeInfo getData() {
        ResponseTimeInfo result = ResponseTimer.getInfos().get(name);         
        if (result == null) {
            result = EMPTY;
        }
        return result;
    }
    
    /* (non-Javadoc)
     * @see de.elvotec.idea.timing.TimerMBean#getTime()
     */
    @Override
    public long getTime() {
        return getData().getTotalResponseTime();
    }

    /**
     * Returns the stored reading point, not the name field, so a point without data yields the
     * placeholder's value.
     */
    public String getName() {
        return getData().getReadingPoint();
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.timing.TimerMBean#getCount()
     */
    @Override
    public long getCount() {
        return getData().getNoOfMeasurements();
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.timing.TimerMBean#getAverage()
     */
    @Override
    public long getAverage() {
        // The average is scaled by 100 and truncated by the cast, e.g. 12.345 becomes 1234.
        return (long)(getData().getAverageResponseTime()*100.0);
    }

}
