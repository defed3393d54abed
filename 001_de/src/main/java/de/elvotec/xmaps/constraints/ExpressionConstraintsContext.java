package de.elvotec.xmaps.constraints;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * this class contains parameters for handling the evaluation of constraints,
 * based on expressions
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class ExpressionConstraintsContext 
	implements ConstraintConstants, Serializable {

	/**
	 * Instances are serializable, so any set assigned to the fields must be serializable too.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The constructor stores the expression as given, while setExpression maps an empty string to
	 * null.
	 */
	private String expression; 
	private String returnURL;
	private String elementID;
	private String pathGroupFilter;
	private Set<String> type1Set;
	private Set<String> type2Set;
	private Set<String> contentAttributes;
	private Set<String> userAttributes;

	public ExpressionConstraintsContext(String expression, String returnURL) {
		this.expression = expression;
		this.returnURL = returnURL;
	}

	/**
	 * Sets the statement that has to be evaluated
	 * with respect to the constraints; an empty string is stored as null
	 * @param expression the expression to evaluate
	 */
	public void setExpression(String expression) {
		// Because of this, getExpression returns null rather than an empty string after an empty
		// value is set.
		this.expression = BasicStringTool.isEmptyString(expression) ? null : expression;
	}

	public String getExpression() {
		return expression;
	}
	
	public String getReturnURL() {
		return returnURL;
	}

	/**
	 * Sets the ID of the element the
	 * eventual AttributeMask will be attached to
	 * @param elementID
	 */
	public void setElementID(String elementID) {
		this.elementID = elementID;
	}

	public String getElementID() {
		return elementID;
	}

	/**
	 * Sets the pathGroup name used for limiting the view of the 
	 * AttributeMask tree
	 * @param pathGroupFilter the name of a path group
	 */
	public void setPathGroupFilter(String pathGroupFilter) {
		this.pathGroupFilter = pathGroupFilter;
	}

	public String getPathGroupFilter() {
		return pathGroupFilter;
	}
	
	/**
	 * This adds one item and creates the set on first use. setType1(Set) and setType1Set replace
	 * the whole set, and later single adds go into the set the caller passed.
	 */
	public void setType1(String item) {
		if (type1Set == null) {
			type1Set = new HashSet<String>();
		}
		type1Set.add(item);
	}
	
	public void setType1(Set<String> set) {
		this.type1Set = set;
	}	
	
	/**
	 * getType1 and getType1Set return the same field.
	 */
	public Set<String> getType1() {
		return type1Set;
	}

	/**
	 * This works like setType1: it creates the set lazily and adds one item.
	 */
	public void setType2(String item) {
		if (type2Set == null) {
			type2Set = new HashSet<String>();
		}
		type2Set.add(item);
	}

	public void setType2(Set<String> set) {
		this.type2Set = set;
	}
	
	public Set<String> getType2() {
		return type2Set;
	}

	/**
	 * The report lists only the four string fields, and a null field is printed as "null".
	 */
	public String getReport() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("expression =").append(expression).append("\n");
		buffer.append("returnURL =").append(returnURL).append("\n");
		buffer.append("elementID =").append(elementID).append("\n");
		buffer.append("pathGroupFilter =").append(pathGroupFilter).append("\n");
		return buffer.toString();
	}

	public Set<String> getType1Set() {
		return type1Set;
	}
	
	public void setType1Set(Set<String> type1Set) {
		this.type1Set = type1Set;
	}
	
	public Set<String> getType2Set() {
		return type2Set;
	}
	
	public void setType2Set(Set<String> type2Set) {
		this.type2Set = type2Set;
	}

	public Set<String> getContentAttributes() {
		return contentAttributes;
	}

	public Set<String> getUserAttributes() {
		return userAttributes;
	}
	
	public void setUserAttributes(Set<String> userAttributes) {
		this.userAttributes = userAttributes;
	}
		
	public void setContentAttributes(Set<String> contentAttributes) {
		this.contentAttributes = contentAttributes;
	}
}
