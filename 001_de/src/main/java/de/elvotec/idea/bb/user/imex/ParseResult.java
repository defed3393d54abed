package de.elvotec.idea.bb.user.imex;

/**
 * The result of parsing one field of a CSV user import: whether it is OK, its message, and the
 * name, value, type, rule and column of the field.
 */
public class ParseResult {

	/**
	 * Starts as false, so a result that was never set OK counts as failed.
	 */
	private boolean ok;
	private String message;
	private String name;
	private String value;
	private String localizedType;
	private String ruleName;
	/**
	 * All string fields start as null; the holder checks nothing, so readers must allow for unset
	 * fields.
	 */
	private String columnBinding;

	public boolean isOK() {
		return ok;
	}

	public void setOK(boolean ok) {
		this.ok = ok;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLocalizedType() {
		return localizedType;
	}

	public void setLocalizedType(String localizedType) {
		this.localizedType = localizedType;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getColumnBinding() {
		return columnBinding;
	}

	public void setColumnBinding(String columnBinding) {
		this.columnBinding = columnBinding;
	}
}
