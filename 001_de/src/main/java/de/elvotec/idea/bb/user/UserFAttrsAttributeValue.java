package de.elvotec.idea.bb.user;

import java.io.Serializable;

/**
 * The condition on one attribute of a user query: an operator (see
 * AttributeConstants.OPERATOR_LIST) and a value.
 */
public class UserFAttrsAttributeValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String operator;
	private final String value;

	/**
	 * The operator is one of AttributeConstants.OPERATOR_LIST, passed through without being
	 * checked.
	 */
	public UserFAttrsAttributeValue(String operator, String value) {
		this.operator = operator;
		this.value = value;
	}

	public String getOperator() {
		return operator;
	}

	public String getValue() {
		return value;
	}
}
