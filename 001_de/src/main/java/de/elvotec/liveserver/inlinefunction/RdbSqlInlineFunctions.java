/*
 * Builds a vendor-specific SQL expression that turns year, month, day and hour fragments into a
 * date value. Each fragment is concatenated verbatim into the SQL text, so each must already be a
 * valid SQL expression for the chosen database.
 */
package de.elvotec.liveserver.inlinefunction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * Sql Inline Function class
 */
@ReflectionMarker (caller = "InlineFunctionResult.invoke")
@RevisionInfo(revision = "$Revision: 65557 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RdbSqlInlineFunctions {

    private final Logger logger = LoggerFactory.getLogger(LoggerConstants.INLINE_NOTATION);

    /**
     * Dbspecific makeDate
     *
     * @param dbType
     *            Db type
     * @param year
     *            Year place holder
     * @param month
     *            Month place holder
     * @param day
     *            Day place holder
     * @param hour
     *            Hour place holder
     * @return makeDate
     */
    public String sqlMakeDate(String dbType, String year, String month, String day, String hour) {
        String makeDate = null;
        // The string switch matches case-sensitively, and a null dbType throws
        // NullPointerException.
        switch (dbType) {
            case "oracle":
                // Joins the parts as "YYYY/MM/DD;HH24:MI" with minutes fixed at 00, then formats
                // the result as text with a literal T between date and time.
                makeDate = "TO_CHAR(TO_DATE(" + year + "||'/'||" + month + "||'/'||" + day + "||';'||" + hour + "||':'||00,'YYYY/MM/DD;HH24:MI'),'YYYY-MM-DD\"T\"HH24:Mi:SS')";
                break;
            case "mysql":
                // MAKEDATE(year, 1) is January 1, then month-1 months and day-1 days are added.
                // The hour argument is not used for this database.
                makeDate = "DATE_ADD(DATE_ADD(MAKEDATE(" + year + ", 1), INTERVAL (" + month + ")-1 MONTH), INTERVAL (" + day + ")-1 DAY)";
                break;
            case "sqlserver":
                // Adds the months since 1900 to day-1 days after the base date, then adds
                // hour*3600 seconds. For example, 2016/3/5 gives 116*12+2 = 1394 months after day
                // 4, which is 2016-03-05.
                makeDate = "dateadd(month,((" + year + "-1900)*12)+" + month + "-1," + day + "-1)+dateadd(ss,(" + hour + "*3600),0)";
                break;
            default:
                // Any other name, including "Oracle" in a different case, is rejected.
                throw new IllegalArgumentException("unkown dbType: " + dbType);

        }
        return makeDate;
    }
}
