/*
 * Keeps the last recorded Date for each name in a HashMap. Setting a date for a name already
 * present replaces the earlier date, and asking for a name never set returns null.
 */
package de.elvotec.idea.asynch;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class keeps track of last run dates.
 *
 */
@RevisionInfo(
		  revision="$Revision: 62766 $",
		  name="$Name: 16.0.0.687_201612052302 $"
)
public class AllServerScheduleStartTimeHandler {

     private final Map<String, Date> times;

     public AllServerScheduleStartTimeHandler() {
          times = new HashMap<String,Date>();
     }

     public void setLastRunTimestamp(String name, Date date) {
          times.put(name, date);
     }

     public Date getLastRunTimestamp(String name) {
          return times.get(name);
     }

}
