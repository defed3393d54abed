/*
 * A table row holding one comment string next to the number and file name handed to the TableLine
 * constructor.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
@SuppressWarnings({ "serial" })
public class CommentLine extends TableLine {

	private String comment;
	
	public CommentLine(String comment) {
		this.comment = comment;
	}

	public CommentLine(int number, String fileName, String comment) {
		super(number, fileName);
		this.comment = comment;
	}

	@Override
	public int size() {
		// The comment counts as one extra cell on top of two base cells, so a null comment gives
		// 2.
		return comment == null ? 2 : 3;
	}

	public String getComment() {
		return comment;
	}
}
