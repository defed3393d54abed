/*
 * Leaf node that renders one statement at its indentation plus a semicolon and newline, so x = 1
 * at depth 1 becomes two spaces followed by x = 1;.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class JSStatement extends JSNode {

	String statement;
	
	public JSStatement(String statement) {
		this.statement = statement;
	}
	
	@Override
	public String getCode() {
		return getSpace() + statement + ";\n";
	}
}
