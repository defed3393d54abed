/*
 * A table row of string cells with the line number in front and the file name at the end, and get
 * and size count both of those as cells.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
@SuppressWarnings("serial")
public class LogLine extends TableLine {

	private List<String> cells;
	
	public LogLine(int number, String fileName) {
		super(number, fileName);
		cells = new ArrayList<String>();
	}

	public LogLine() {
		cells = new ArrayList<String>();
	}

	public void add(String cell) {
		cells.add(cell);
	}

	public String get(int index) {
		// Index 0 gives the number, index cells.size() + 1 gives the file name, and the indexes in
		// between give the cells shifted by one. With two cells, get(3) is the file name and
		// get(4) is null.
		if (index < 0 || index > cells.size() + 1) {
			return null;
		} else if (index == 0) {
			return String.valueOf(getNumber());
		} else if (index == cells.size() + 1) {
			return getFileName();
		} else {
			return cells.get(index - 1);
		}
	}
	
	@Override
	public int size() {
		return cells.size() + 2;
	}

	public List<String> getCells() {
		return cells;
	}
	
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(getNumber());
		result.append(";");
		Iterator<String> iter = cells.iterator();
		String s;
		while (iter.hasNext()) {
			s = iter.next();
			result.append(s);
			result.append(";");
		}
		result.append(getFileName());
		return result.toString();
	}
}
