/*
 * Callback that a table reader uses to pass column captions, its page reader and the current index
 * back to its caller. The reader also uses it to read and set flags for field declarations,
 * possibly incorrect lines and the cache count.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface FileReaderListener {

	public void setColumnCaption(String[] columnCaption);
	
	public void setPageReader(VirtualPageReader pageReader);
	
	public void setCurrentIndex(int currentIndex);
	
	public boolean isNextDirection();

	public int getCurrentIndex();
	 
	public boolean isFieldDeclarationExisting();
	
	public void setFieldDeclarationExisting(boolean fieldDeclarationExisting);
	
	public boolean isPossibleIncorrectLines();
	
	public void setPossibleIncorrectLines(boolean possibleIncorrectLines);
	
	public void incCacheCount();
}
