package de.elvotec.idea.locking;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.lock.impl.LockInfoFilter;
import de.elvotec.liveserver.lock.model.LockInfo;
import de.elvotec.liveserver.lock.model.LockOwner;
import de.elvotec.xmaps.content.StandardContentURN;

/**
 * Filter to unlock
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LockInfoFilterImpl implements LockInfoFilter {

	private static final long serialVersionUID = 1L;
	private String[] unlockFilterParams;
	
	/**
	 * Create new filter
	 * @param unlockFilterParams unlock filter parameters
	 */
	public LockInfoFilterImpl(String[] unlockFilterParams) {
		this.unlockFilterParams = unlockFilterParams;
	}
	
	/**
	 * Returns true when unlocking should be performed
	 * @param lockInfo lock to unlock
	 * @param lockOwner owner of the lock
	 * @return true if unlock should be performed
	 */
	@Override
	public boolean filter(LockInfo lockInfo, LockOwner lockOwner) {
		// Each non-empty slot of unlockFilterParams narrows the match, and an empty slot matches
		// any lock. The array must hold at least five entries (user id, session id, resource URN,
		// project, remote server alias), otherwise indexing throws.
		boolean result = true;
		if(!BasicStringTool.isEmptyString(unlockFilterParams[0])) {
			result &= unlockFilterParams[0].equals(lockOwner.getUserId());
		}
		if(!BasicStringTool.isEmptyString(unlockFilterParams[1])) {
			result &= unlockFilterParams[1].equals(lockOwner.getSessionId());
		}
		if(!BasicStringTool.isEmptyString(unlockFilterParams[2])) {
			result &= unlockFilterParams[2].equals(lockInfo.getLock().getResourceUrn().toString());
		}
		if(!BasicStringTool.isEmptyString(unlockFilterParams[3])) {
			// Resources that are neither user, usergroup nor content count as project "RDEMASTER".
			String project = "RDEMASTER";
			if("user".equals(lockInfo.getLock().getResourceUrn().getType()) || "usergroup".equals(lockInfo.getLock().getResourceUrn().getType())) { // user or usergroup locked
				project = "RDEUSER";
			}
			else if("content".equals(lockInfo.getLock().getResourceUrn().getType())) {
				// A "content" URN is cast to StandardContentURN to read its project, so any other
				// URN class of that type would throw ClassCastException.
				project = ((StandardContentURN) lockInfo.getLock().getResourceUrn()).getProject();
			}
			result &= unlockFilterParams[3].equals(project);
		}
		if(!BasicStringTool.isEmptyString(unlockFilterParams[4])) {
			result &= unlockFilterParams[4].equals(lockOwner.getRemoteServerAlias());
		}
		return result;
	}

}
