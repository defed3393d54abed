package de.elvotec.idea.bb.div.filesystem;

import de.elvotec.common.revision.RevisionInfo;

import java.io.File;
import java.util.Comparator;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FileModifiedComparator implements Comparator<File> {
		
	/** Whether the sort is ascending or not. */
	boolean ascending;

	/**
	 * Construct a comparator by last modification time.
	 */
	public FileModifiedComparator(boolean ascending) {
		this.ascending = ascending;
	}

	/**
	 * Compare the last modification times of two files, in seconds.
	 *  
	 * @see Comparator#compare(Object, Object)
	 */
	@Override
	public int compare(File f1, File f2) {
		// Compares in whole seconds, so files modified within the same second compare equal; the
		// int difference of epoch seconds can overflow for times far apart.
		int createdDiff = (int) (f1.lastModified()/1000) - (int) (f2.lastModified()/1000);
		if(ascending) {
			return createdDiff;
		}
		return -createdDiff;
	}
	
}
