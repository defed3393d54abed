/*
 * Renders a JavaScript function declaration around the code of its child nodes, indented to the
 * node's depth.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
public class JSFunction extends JSNode {

	private String name;
	private String parameters;
	
	public JSFunction(String name, String parameters) {
		super();
		this.name = name;
		this.parameters = parameters;
	}
	
	@Override
	public String getCode() {
		StringBuilder code = new StringBuilder();
		// For name f and parameters a, b this writes function f(a, b) {.
		write(code, "function " + name + "(" + parameters + ") {");
		
		code.append(super.getCode());
		
		write(code, "}");
		
		return code.toString();
	}
}
