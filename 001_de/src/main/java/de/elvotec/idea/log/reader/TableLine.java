/*
 * Base row of the log table: it holds the row's line number and the name of its source file.
 * Subclasses report their cell count through size().
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class TableLine {
	
	private int number;
	
	private String fileName;
	
	public TableLine(int number, String fileName) {
		super();
		this.number = number;
		this.fileName = fileName;
	}
	
	/**
	 * -1 and null mark a row that has no line number or file yet. VirtualTableReader gives read
	 * rows the number getCurrentLine() + 1.
	 */
	public TableLine(){
		this(-1,null);	
	}
	
	public void setNumber(int number){
		this.number = number;
	}
	
	public void setFileName(String fileName){
		this.fileName = fileName;
	}
	
	public String getFileName(){
		return fileName;
	}
	
	public int getNumber() {
		return number;
	}
	
	public abstract int size();
}
