/*
 * Turns a DatabaseException into a user-facing Message for four known error codes, taking the text
 * from the session's resource bundle, filling its named parameters from the exception's details
 * and attaching the exception itself; any other code yields null.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.exceptions.MessageFormat;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.2 $", name = "")
public class DatabaseExceptionUtils {

    /**
     * Static helpers only; never instantiated.
     */
    private DatabaseExceptionUtils() {
    }

    public static Message makeMessage(WebletSession session, DatabaseException ex) {
        Message message = null;
        String messageText = null;
        String code = null;
        CisResourceBundle rsrc = session.getResourceBundle();
        code = "";
        // Looked up before the switch and used below as the value for any message parameter the
        // exception does not supply.
        String unknown = rsrc.get(code);
        switch ( ex.getErrorCode() ) {
        case -140:
            code = "";
            messageText = rsrc.get(code);
            break;
        case -139:
            code = "";
            messageText = rsrc.get(code);
            break;
        case -114:
            code = "";
            messageText = rsrc.get(code);
            break;
        case -100:
            code = "";
            messageText = rsrc.get(code);
            break;
        default:
            // no message ...
            break;
        }

        // Null here means the error code matched no case, so null is returned.
        if ( messageText != null ) {
            Map<String, String> details = ex.getMessageDetails();
            // Without details from the exception, every parameter falls back to the placeholder
            // text.
            if ( details == null ) {
                details = new HashMap<>();
            }
            List paramNames = MessageFormat.getParamNames(messageText);
            Iterator paramNamesIter = paramNames.iterator();
            while ( paramNamesIter.hasNext() ) {
                String paramName = (String) paramNamesIter.next();
                // Existing detail values win; only names missing from the details get the
                // placeholder before formatting.
                if ( !details.containsKey(paramName) ) {
                    details.put(paramName, unknown);
                }
            }

            messageText = MessageFormat.format(messageText, details);
            List<Exception> msgDetails = new ArrayList<>(1);
            msgDetails.add(ex);

            message = new Message(2, 2, code, messageText, msgDetails);
        }
        return (message);
    }
}
