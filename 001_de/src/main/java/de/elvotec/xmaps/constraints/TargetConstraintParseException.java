/*
 * Signals a constraint parse error and puts the error position into the message when one is given.
 * The message-only constructor stores -1, so getErrorPosition returns -1 when no position is
 * known.
 */
package de.elvotec.xmaps.constraints;

import de.elvotec.common.revision.RevisionInfo;

/**
 * This exception is thrown at a syntax error
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TargetConstraintParseException extends Exception {

	private static final long serialVersionUID = -5582998103484697064L;
	
	private int errorPosition;

	public TargetConstraintParseException(String msg, int position){
		super("Parse error at Position "+position+" --> "+msg);
		errorPosition = position;
	}

	public TargetConstraintParseException(int position){
		super("Parse error at Position "+position);
		errorPosition = position;
	}

	public TargetConstraintParseException(String msg){
		super("Parse error --> "+msg);
		errorPosition = -1;
	}
	
	public int getErrorPosition() {
		return errorPosition;
	}
}
