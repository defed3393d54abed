/*
 * Tree of nodes that generates indented JavaScript. The add methods attach typed children
 * (functions, conditions, loops, statements) and return the new child so callers can nest further.
 * getCode joins the children's code in the order they were added. Each node stores a depth, and
 * subclasses prefix their lines with two spaces per level.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
public class JSNode {
	
	private List<JSNode> children;
	
	private int depth;
	private String space;
	
	public JSNode() {
		children = new ArrayList<JSNode>();
		depth = 0;
		space = null;
	}
	
	public JSNode addChild(JSNode node) {
		children.add(node);
		// The depth must be set here, on attachment, before the node's code is first rendered,
		// because getSpace caches the indentation.
		adjustDepth(node);
		return node;
	}
	
	public JSNode addFunction(String name, String parameters) {
		return addChild(new JSFunction(name, parameters));
	}
	
	public JSNode addIf(String condition) {
		return addChild(new JSCondition("if", condition));
	}
	
	public JSNode addIf(String condition, String statement) {
		// The returned node is the condition, not the statement, so further children go inside the
		// if block.
		JSNode con = addChild(new JSCondition("if", condition));
		con.addState(statement);
		return con;
	}
	
	public JSNode addElseIf(String condition) {
		return addChild(new JSCondition("else if", condition));
	}
	
	public JSNode addFor(String condition) {
		return addChild(new JSCondition("for", condition));
	}
	
	/**
	 * The no-arg JSCondition renders as an else block.
	 */
	public JSNode addElse() {
		return addChild(new JSCondition());
	}
	
	public JSNode addState(String statement) {
		return addChild(new JSStatement(statement));
	}
	
	private void adjustDepth(JSNode parent) {
		// Gives the attached node, and through the recursion every node beneath it, a depth one
		// greater than this node's.
		parent.setDepth(depth + 1);
		Iterator<JSNode> iter = parent.children.iterator();
		while (iter.hasNext()) {
			JSNode child = iter.next();
			adjustDepth(child);
		}
	}
	
	private void setDepth(int depth) {
		this.depth = depth;
	}
	
	public String getCode() {
		StringBuilder code = new StringBuilder();
		Iterator<JSNode> iter = children.iterator();
		while (iter.hasNext()) {
			JSNode node = iter.next();
			code.append(node.getCode());
		}
		return code.toString();
	}
	
	protected String getSpace() {
		// Computed once and reused, so a later depth change does not alter the indentation.
		if (space == null) {
			StringBuilder result = new StringBuilder();
			// Depth 2 gives four spaces.
			for (int i = 0; i < depth; i++) {
				result.append("  ");
			}
			space = result.toString();
		}
		return space;
	}
	
	protected void write(StringBuilder code, String content) {
		code.append(getSpace());
		code.append(content);
		code.append('\n');
	}
}
