package com.weldero.deliveryserver.monitoring.model;

import java.io.File;

/**
 * A directory visited by a directory monitoring task, with the number and size of its files.
 */
public class DirectoryBean {

	private final File directory;
	private final DirectoryBean parent;
	private long fileCount;
	private long size;

	public DirectoryBean(File directory, DirectoryBean parent) {
		this.directory = directory;
		this.parent = parent;
	}

	public File getDirectory() {
		return directory;
	}

	public DirectoryBean getParent() {
		return parent;
	}

	/**
	 * Counts a file of the directory (and of its parents).
	 */
	public void addFile(long length) {
		// Recurses up the parent chain, so a directory counts every file below it. For example, a
		// 100-byte file in a/b adds 1 file and 100 bytes to b and to a.
		fileCount++;
		size += length;
		if (parent != null) {
			parent.addFile(length);
		}
	}

	public long getFileCount() {
		return fileCount;
	}

	public long getSize() {
		return size;
	}
}
