/*
 * Helpers for removing old tag assignments: one asks the tagging iolet how many assignments of a
 * tag are older than a cutoff date, the other builds a wait message whose URLs carry that date,
 * the action mode and the tag name under the constants below.
 */
package de.elvotec.liveserver.weblet;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.message.MessageWebletParam;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.util.Date;

@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class TaggingVotingUtils {

    public static final String ACTION_MODE    = "action_mode";
    public static final String PARAM_DATE     = "param_date";
    public static final String PARAM_TAG_NAME = "tag_name";


    public static int getTagAccording(WebletSession session, Date controlDate, String actionMode, String tagName) throws Exception {
        // Calls the CountOldAssignments operation of the ITAGGING iolet, with actionMode as the
        // third argument.
        IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.ITAGGING, "CountOldAssignments", actionMode);
        // The configuration project comes from the session value xmaps.project.id; the cutoff is
        // sent as epoch milliseconds in text form.
        request.setValue("configurationProject", (String)session.getValue("xmaps.project.id"));
        request.setValue("tagName", tagName);
        request.setValue("cutoff_date", String.valueOf(controlDate.getTime()));
        IoletResponseImpl response = session.handleRequest(request);

        String tagAccording = (String)response.getValue();
        
        // The iolet returns the count as a string, which BasicStringTool converts to an int.
        return BasicStringTool.toInt(tagAccording);
    }

    public static MessageWebletParam getMessageProcessDelete(WebletSession session, Date controlDate, String actionMode, String tagName)
        throws Exception {
        CisResourceBundle rsrc = session.getResourceBundle();
        Message message = new Message(4, 0, "XPP0002F", rsrc.get("lblWait"));
        MessageWebletParam msgParam = new MessageWebletParam(5, message);
        // The process key is the current time in milliseconds, so the key changes between calls.
        String[][] processParam = { { "cps.process.key", Long.toString(System.currentTimeMillis()) },
                { TaggingVotingUtils.ACTION_MODE, actionMode }, { TaggingVotingUtils.PARAM_DATE, String.valueOf(controlDate.getTime()) },
                { TaggingVotingUtils.PARAM_TAG_NAME, tagName } };
        // Both URLs carry the same parameters: confirming goes to xtagvot to start the delete,
        // cancelling returns to xprojectprop in edit mode.
        msgParam.setActionUrl(session.buildUrl("xtagvot", "start tagging process delete", processParam));
        msgParam.setCancelUrl(session.buildUrl("xprojectprop", "call edit", processParam));

        return msgParam;
    }

}
