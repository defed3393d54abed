package de.elvotec.db.access.controller.project.content;

import de.elvotec.idea.apiutil.common.process.ProcessInfo;

/**
 * Wraps the process info of a multi object content operation and counts the processed objects.
 */
public class ContentOpProcessInfo {
	private final ProcessInfo processInfo;
	/**
	 * Plain ints without synchronization; increments from several threads can be lost.
	 */
	private int processed;
	private int failed;
	private int contentCount;
	private int contentGroupCount;

	public ContentOpProcessInfo(ProcessInfo processInfo) {
		this.processInfo = processInfo;
	}

	public ProcessInfo getProcessInfo() {
		return processInfo;
	}

	/**
	 * processed and failed are counted apart from the content and group counts; nothing here keeps
	 * them consistent.
	 */
	public void incProcessed() {
		processed++;
	}

	public void incFailed() {
		failed++;
	}

	public void incContentCount() {
		contentCount++;
	}

	public void incContentGroupCount() {
		contentGroupCount++;
	}

	/**
	 * @return the number of contents the operation handled
	 */
	public int getContentCount() {
		return contentCount;
	}

	/**
	 * @return the number of content groups the operation handled
	 */
	public int getContentGroupCount() {
		return contentGroupCount;
	}

	public int getProcessed() {
		return processed;
	}

	public int getFailed() {
		return failed;
	}
}
