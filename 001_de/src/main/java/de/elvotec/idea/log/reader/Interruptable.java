/*
 * Cancellation flag with a deadline: isCancelled is true only when the flag is set and the current
 * time in milliseconds is later than the stored time.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class Interruptable {

	private long time;
	private boolean interrupted;
	
	public Interruptable(boolean interrupted, long time) {
		this.interrupted = interrupted;
		this.time = time;
	}
	
	public boolean isInterrupted() {
		return interrupted;
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	public boolean isCancelled() {
		// With the flag set and time 1000, the result is false at 1000 and true from 1001 on;
		// without the flag it is always false.
		if (interrupted && System.currentTimeMillis() > time) {
			return true;
		}
		return false;
	}
}
