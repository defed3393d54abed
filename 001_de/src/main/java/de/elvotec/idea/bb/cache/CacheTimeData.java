/*
 * Holds a cache renewal schedule (policy type, cache name, frequency, interval, start time and
 * week days) and converts it to and from the string parameters of a ParameterHandler.
 * fromScheduler reads taskFrequency first, then picks the interval parameter by frequency (1
 * minutes, 2 days, 3 weeks); frequencies 2 and 3 also read a start time, and 3 reads week days.
 * toScheduler writes the same parameter names back under the same switch. Lombok @Data generates
 * the getters and setters both methods use.
 */
package de.elvotec.idea.bb.cache;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lombok.Data;

@RevisionInfo(revision = "$Revision:  $", name = "$Name: 16.0.0.687_201612052302 $")
@Data
public class CacheTimeData implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);
    
    private static final long serialVersionUID = 1L;

    private String cacheType;
    private String cacheName;
    private int cacheFrequency;
    private int startHour;
    private int startMinute;
    /**
     * Unit depends on cacheFrequency: minutes for 1, days for 2, weeks for 3.
     */
    private int interval;
    private int weekDays;

    /**
     * Creates a new CacheTimeData instance with default values.
     */
    public CacheTimeData() {
        // Defaults give a frequency-1 schedule with interval 1 and start time 0:00.
        init();
    }

    /**
     * Method init.
     */
    private void init() {
        cacheType = "PrefetchRenewalPolicy";
        cacheName = null;
        cacheFrequency = 1;
        startHour = 0;
        startMinute = 0;
        interval = 1;
        weekDays = 1;
    }

    /**
     * Method fromScheduler.
     * @param scheduleHandler a {@link de.elvotec.idea.util.ParameterHandler} object.
     */
    public void fromScheduler(ParameterHandler scheduleHandler) {
        int frequency = StringUtils.toInt(scheduleHandler
                .getParameter("taskFrequency"));
        // The frequency is stored before the switch, so an unknown value such as 4 is kept while
        // interval, start time and week days keep their previous values.
        this.setCacheFrequency(frequency);
        switch (frequency) {
            case 1: {
                this.setInterval(StringUtils.toInt(scheduleHandler
                        .getParameter("EveryXMinutes")));
            }
            break;
            case 2: {
                this.setInterval(StringUtils.toInt(scheduleHandler
                        .getParameter("EveryXDays")));
                setStartAt(scheduleHandler);
            }
            break;
            case 3: {
                this.setInterval(StringUtils.toInt(scheduleHandler
                        .getParameter("EveryXWeeks")));
                // Week days are read only for frequency 3 and kept as one int.
                this.setWeekDays(StringUtils.toInt(scheduleHandler
                        .getParameter("WeekDays")));
                setStartAt(scheduleHandler);
            }
            break;
        }
    }

    /**
     * Method setStartAt.
     * @param scheduleHandler a {@link de.elvotec.idea.util.ParameterHandler} object.
     */
    private void setStartAt(ParameterHandler scheduleHandler) {
        try {
            // "HH:mm" turns a value such as "07:30" into startHour 7 and startMinute 30 through
            // HOUR_OF_DAY. On a ParseException only a warning is logged and the earlier start
            // values stay.
            Date date = new SimpleDateFormat("HH:mm").parse(scheduleHandler
                    .getParameter("StartAt"));
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            this.setStartHour(cal.get(Calendar.HOUR_OF_DAY));
            this.setStartMinute(cal.get(Calendar.MINUTE));
        } catch (ParseException e) {
            logger.warn("", e);
        }
    }

    /**
     * Method toScheduler.
     * @param scheduleHandler a {@link de.elvotec.idea.util.ParameterHandler} object.
     */
    public void toScheduler(ParameterHandler scheduleHandler) {
        // frequency 
        scheduleHandler.setParameter("taskFrequency", Integer
                .toString(getCacheFrequency()));

        // Mirrors the switch in fromScheduler; a frequency outside 1 to 3 writes only
        // taskFrequency.
        switch (getCacheFrequency()) {
            case 1: {
                scheduleHandler.setParameter("EveryXMinutes", Integer
                        .toString(getInterval()));
            }
            break;
            case 2: {
                scheduleHandler.setParameter("EveryXDays", Integer
                        .toString(getInterval()));
                // Hour and minute are joined without zero padding, so 7 and 5 give "7:5".
                scheduleHandler.setParameter("StartAt", getStartHour() + ":"
                        + getStartMinute());
            }
            break;
            case 3: {
                scheduleHandler.setParameter("EveryXWeeks", Integer
                        .toString(getInterval()));
                scheduleHandler.setParameter("StartAt", getStartHour() + ":"
                        + getStartMinute());
                scheduleHandler.setParameter("WeekDays", Integer
                        .toString(getWeekDays()));
            }
            break;
        }
    }

}
