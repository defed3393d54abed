/*
 * JavaScript block node that renders a header line, its children's code and a closing brace, each
 * indented to the node's depth.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
public class JSCondition extends JSNode {

	public String type;
	public String condition;
	
	public JSCondition(String type, String condition) {
		this.type = type;
		this.condition = condition;
	}
	
	public JSCondition() {
		this.type = null;
		this.condition = null;
	}
	
	@Override
	public String getCode() {
		StringBuilder code = new StringBuilder();
		
		// Both fields null, as the no-arg constructor leaves them, produce an else block.
		// Otherwise type and condition form a header such as if (x > 0) {.
		if (type == null && condition == null) {
			write(code, "else {");
			code.append(super.getCode());
			write(code, "}");
		} else {
			write(code, type + " (" + condition + ") {");
			code.append(super.getCode());
			write(code, "}");
		}
		return code.toString();
	}
}
