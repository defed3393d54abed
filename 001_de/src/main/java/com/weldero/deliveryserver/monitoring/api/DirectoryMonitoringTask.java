package com.weldero.deliveryserver.monitoring.api;

import com.weldero.deliveryserver.monitoring.model.DirectoryBean;
import com.weldero.deliveryserver.monitoring.model.MonitoringContext;

import de.elvotec.liveserver.utils.FileHandler;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * A monitoring task that walks directory trees and hands each directory and file to
 * {@link #handleDirectory} and {@link #handleFile}, which subclasses extend.
 *
 * @param <B> the bean kept per directory
 */
public abstract class DirectoryMonitoringTask<B extends DirectoryBean> {

	/**
	 * Held as passed in, not copied, so add also changes the caller's set.
	 */
	private final Set<File> directories;
	/**
	 * Matched by File equality, which compares path names. An ignored directory must be given in
	 * the same path form the walk reaches it by.
	 */
	private final Set<File> ignoreDirectories = new HashSet<>();
	private final File rootDirectory;

	/**
	 * @param directories   the set that holds the directories to walk
	 * @param rootDirectory the main directory of the task
	 */
	protected DirectoryMonitoringTask(Set<File> directories, File rootDirectory) {
		this.directories = directories;
		this.rootDirectory = rootDirectory;
	}

	/**
	 * @return the name of the task
	 */
	public abstract String getName();

	public File getRootDirectory() {
		return rootDirectory;
	}

	/**
	 * Adds a directory to walk.
	 */
	public void add(File directory) {
		directories.add(directory);
	}

	/**
	 * Excludes a directory (and what lies below it) from the walk.
	 */
	public void addIgnoreDirectory(File directory) {
		ignoreDirectories.add(directory);
	}

	/**
	 * Walks all directories.
	 *
	 * @return true if the walk was done
	 */
	public boolean process(MonitoringContext monitoringContext) {
		// Iterates over a snapshot array. A directory added during the walk does not disturb this
		// loop and is walked on the next run.
		for (File directory : directories.toArray(new File[0])) {
			// Top-level directories get no parent bean, so their counts are not summed into any
			// ancestor.
			walk(monitoringContext, null, directory);
		}
		return true;
	}

	private void walk(MonitoringContext monitoringContext, B parentBean, File directory) {
		// Plain files and ignored directories stop here, so an ignored subtree is never entered.
		if (!directory.isDirectory() || ignoreDirectories.contains(directory)) {
			return;
		}
		handleDirectory(monitoringContext, parentBean, directory);
	}

	/**
	 * Creates the bean of a directory.
	 */
	@SuppressWarnings("unchecked")
	protected B createBean(B parentBean, File directory) {
		// The cast is unchecked. A subclass whose B is a subtype of DirectoryBean must override
		// this, since the plain DirectoryBean created here is not a B.
		return (B) new DirectoryBean(directory, parentBean);
	}

	/**
	 * Handles a directory: its files and then its subdirectories.
	 */
	public void handleDirectory(MonitoringContext monitoringContext, B parentBean, File directory) {
		monitoringContext.countDirectory();
		B bean = createBean(parentBean, directory);
		// Files and subdirectories are handled in the order the listing returns them. Recursion
		// depth follows the depth of the tree.
		for (File file : FileHandler.decorate(directory).listFiles()) {
			if (file.isDirectory()) {
				walk(monitoringContext, bean, file);
			} else {
				handleFile(monitoringContext, bean, file);
			}
		}
	}

	/**
	 * Handles a file (counts it in the bean of its directory).
	 */
	public void handleFile(MonitoringContext monitoringContext, B directoryBean, File file) {
		monitoringContext.countFile();
		// A caller may pass a null bean. Then only the context counter is updated.
		if (directoryBean != null) {
			directoryBean.addFile(file.length());
		}
	}
}
