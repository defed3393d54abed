/*
 * Reads log files as one virtual table of TableLine rows, which getNextTableLine hands out one at
 * a time while calling back a FileReaderListener. A line filter, column filters, a text search and
 * an Interruptable are set on the reader. Counters report total lines, filtered lines and the last
 * position.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface IVirtualTableReader {

	TableLine getNextTableLine(int criteriaType, FileReaderListener listener) throws UnsupportedEncodingException, IOException;
	
	int getTotalLines();
	
	List<LinesPerFile> getFileMapping();
	
	int getCurrentIndex();

	void scanFiles() throws FileNotFoundException, IOException;

	int scanRdeOnly(FileReaderListener listener) throws FileNotFoundException, IOException;
	
	void setLineFilter(FilterChain lineFilter);
	
	void setColumnFilters(List<FilterChain> columnFilters);
	
	int getFilteredLines();
	
	int getLastPosition();
	
	void setLastPosition(int lastPosition);
	
	void setTextSearch(StringCriteria textSearch);
	
	void setInterruptable(Interruptable interruptable);
	
	void setFilteredLines(int filteredLines);
	
	void	deleteCache();
}
