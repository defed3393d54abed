package de.elvotec.idea.calendar;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Key names for the single-date calendar and period forms. PARAM_ values name request parameters
 * and SESSION_ values name session attributes. Single dates use the idea.calendar prefix and
 * periods use idea.period, so both can sit in one session at once. Renaming a value breaks lookups
 * of attributes already stored under the old name.
 */
@RevisionInfo(revision = "$Revision: 65604 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PeriodConstants {

    /**
     * Name of the request parameter for the time to set
     */
    public static final String PARAM_TIME = "txTime";

    /**
     * Suffix to add to action if the contents of calendar should be deleted
     */
    public static final String PARAM_DELETE = "txDelete";


    /**
     * Name of the session parameter for the time to show in the calendar
     */
    public static final String SESSION_SHOWTIME = "txShowTime";

    /**
     * Name of the session parameter for the current time
     */
    public static final String SESSION_DATE = "idea.calendar.date";

    /**
     * Name of the session parameter for the time to be saved
     */
    public static final String SESSION_SAVE = "idea.calendar.savedate";

    /**
     * Name of session parameter for contents of calendar should be deleted
     */
    public static final String SESSION_DELETE = "idea.calendar.delete";



    /**
     * Name of the request parameter for the first time of a period to set.
     */
    public static final String PARAM_BEGIN = "txBegin";

    /**
     * Name of the request parameter for the last time of a period to set.
     */
    public static final String PARAM_END = "txEnd";

    /**
     * Suffix to add to action to identify the form.
     */
    public static final String PARAM_WEBFORMID = "txWebFormId";

    /**
     * Name of the session parameter for the first time of a period to show in the calendar
     */
    public static final String SESSION_DATEFROM = "idea.period.datefrom";

    /**
     * Name of the session parameter for the last time of a period to show in the calendar
     */
    public static final String SESSION_DATETO = "idea.period.dateto";

    /**
     * Name of the session parameter for the first time of a period to be saved
     */
    public static final String SESSION_SAVEFROM = "idea.period.savefrom";

    /**
     * Name of the session parameter for the last time of a period to be saved
     */
    public static final String SESSION_SAVETO = "idea.period.saveto";

}
