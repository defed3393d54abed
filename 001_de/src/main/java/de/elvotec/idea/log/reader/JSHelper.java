/*
 * Builds a JavaScript snippet from var declarations followed by the code of a node tree that
 * callers extend through getRoot. Declarations come out in HashMap order, and a repeated variable
 * keeps only its last value.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class JSHelper {

	private Map<String, String> declarations;
	private JSNode root;
	
	public JSHelper() {
		declarations = new HashMap<String, String>();
		root = new JSNode();
	}
	
	public void addDeclaration(String variable, String value) {
		declarations.put(variable, value);
	}
	
	public JSNode getRoot() {
		return root;
	}
	
	public String getCode() {
		StringBuilder code = new StringBuilder();
		for (Map.Entry<String, String> entry : declarations.entrySet()) {
			// A null value gives var x; and a value 5 gives var x = 5; each on its own line.
			code.append("var ").append(entry.getKey()).append(entry.getValue() != null ? " = " + entry.getValue() + ";" + "\n" : ";\n");
		}
		
		code.append(root.getCode());
		return code.toString();
	}
}
