package de.elvotec.idea.bb.div.filesystem;

import de.elvotec.common.revision.RevisionInfo;

import java.io.File;
import java.util.Comparator;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FilenameComparator implements Comparator<File> {
		
	/** Whether the sort is ascending or not. */
	boolean ascending;

	/**
	 * Construct a case sensitive file name comparator instance.
	 */
	public FilenameComparator(boolean ascending) {
		this.ascending = ascending;
	}

	/**
	 * Compare names of two files.
	 *  
	 * @see Comparator#compare(Object, Object)
	 */
	@Override
	public int compare(File f1, File f2) {
		if(ascending) {
			// Uses String.compareTo, so the order is case-sensitive and uppercase sorts before
			// lowercase.
			return f1.getName().compareTo(f2.getName());
		}
		return f2.getName().compareTo(f1.getName());
	}
	
}
