/*
 * Formats an epoch-millisecond string as relative time text with PrettyTime. The locale comes
 * either from a locale string or from the session. Both overloads parse the value with
 * Long.parseLong, so a non-numeric string throws NumberFormatException to the caller.
 */
package de.elvotec.liveserver.inlinefunction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.bb.base.Session;

import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

@RevisionInfo(revision = "$Revision: 62473 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PrettyTimeInlineFunctions {

    public String prettyFormat(String timeMillis, String locale) {
        PrettyTime prettyTime = new PrettyTime(LocaleUtils.newLocale(locale));
        // A new PrettyTime is created on each call and measures against the current time.
        String result = prettyTime.format(new Date(Long.parseLong(timeMillis)));
        return result;
    }

    public String prettyFormat(String timeMillis, Session session) {
        PrettyTime prettyTime = new PrettyTime(session.getSessionLocale());
        String result = prettyTime.format(new Date(Long.parseLong(timeMillis)));
        return result;
    }

}
