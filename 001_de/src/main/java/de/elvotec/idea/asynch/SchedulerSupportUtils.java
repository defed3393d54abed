/*
 * Loads and saves the schedule configuration as an attribute tree stored under "reddot.schedules"
 * in the RDEMASTER database. getSchedules reads the tree, or returns a new empty "schedules"
 * attribute when none is stored. getScheduleHandler wraps that tree for parameter-style access,
 * and getJobNames lists its top-level child names. setSchedules replaces the stored tree in one
 * transaction: it deletes the old tree, then writes a replicated copy of the caller's tree.
 */
package de.elvotec.idea.asynch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.util.ParameterHandler;

import java.util.ArrayList;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SchedulerSupportUtils {
	private SchedulerSupportUtils() {
		// loads of statics
	}
	
	public static Attribute getSchedules() {
		UserManager manager = ManagerService.getUserManager();
		Attribute root = manager.getAttributesFromAttributeTree(DBIdent.RDEMASTER, null, "reddot.schedules");
		// With nothing stored, callers get an empty root instead of null, so getJobNames then
		// returns an empty list.
		if (root == null) {
			root = BAO.Attribute().newAttribute("schedules");
		}
		return root;
	}
	
	public static ParameterHandler getScheduleHandler() {
		return new AttributeParameterHandler(getSchedules(), AttributeConstants.Source.UNSPECIFIED);
	}
	
	public static boolean setSchedules(Attribute schedule) {
		TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER);
		try {
			tha.beginIfFirst();
			UserManager manager = ManagerService.getUserManager();
			try {
				// A failed delete is ignored, so the first save still writes when no tree exists
				// yet.
				manager.deleteAttributeTree(DBIdent.RDEMASTER, tha, "reddot.schedules");
			} catch (DatabaseException e) {
				// no schedules stored yet -> ok
			}
			Attribute scheduleRepl = DBReplicationVisitor.defaultReplicate(schedule);
			manager.writeAttributeTree(DBIdent.RDEMASTER, tha, "reddot.schedules", scheduleRepl);
			tha.commitOnCleanup();
		} finally {
			// Cleanup runs even when the write throws, and the exception still reaches the caller.
			tha.cleanup();
		}
		// The result is true only when the commit completed.
		final boolean result = tha.isCommitComplete();
		return result;
	}
	
	/**
	 * extracts all the jobnames from the complete service configuration
	 */
	public static List<String> getJobNames() {
		List<String> result = new ArrayList<String>();
		
		// The empty path selects the direct children of the schedules root, and each child name is
		// one job name.
		for (String name : getScheduleHandler().getChildren("")) {
			result.add(name);
		}

		return result;
	}
}
