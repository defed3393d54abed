/*
 * Value object for one entry of a file mapping: a file name, a line number, a line count and a
 * last-modified time. Equality and hashCode use only the file name and line, so entries that
 * differ in count or time compare equal and collide in hash sets.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LinesPerFile {

	private String fileName;
	
	private int line;
	
	private int numberOfLines;
	
	private long lastModified;
	
	/**
	 * The numberOfFiles argument is stored as numberOfLines.
	 */
	public LinesPerFile(int line, int numberOfFiles, String fileName, long lastModified) {
		super();
		this.fileName = fileName;
		this.line = line;
		this.numberOfLines = numberOfFiles;
		this.lastModified = lastModified;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LinesPerFile)) {
			return false;
		}
		LinesPerFile entry = (LinesPerFile) obj;
		
		if (line != entry.getLine()) {
			return false;
		}
		// fileName must be non-null on this side, because a null here throws NullPointerException,
		// while hashCode maps a null name to 0.
		if (!fileName.equals(entry.getFileName())) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 29 * hash + (this.fileName != null ? this.fileName.hashCode() : 0);
		hash = 29 * hash + this.line;
		return hash;
	}
	
	public String toString() {
		return "LinesPerFile: File " + fileName + ", Line " + line;
	}

	public int getNumberOfLines() {
		return numberOfLines;
	}

	public void setNumberOfLines(int numberOfLines) {
		this.numberOfLines = numberOfLines;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
