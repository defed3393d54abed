/*
 * Records an assignment of values to a parameter key and applies it to a ParameterHandler when
 * execute is called. Integer.MIN_VALUE stands for "no index": the constructors without an index
 * pass it, and execute then sets the whole array instead of one indexed value. toString shows the
 * real values, while toStringEncrypted shows a "*****" mask for each value, so only their count
 * remains visible.
 */
package de.elvotec.liveserver.parameterhandler.operation;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class SetOperation extends AbstractOperation {
	/**
	 * StringArray
	 */
	private String[] values;

	/**
	 * @param key
	 * @param values
	 */
	public SetOperation(String key, String[] values) {
		// Passing Integer.MIN_VALUE as the index makes execute use the array form of setParameter.
		this(key, values, Integer.MIN_VALUE);
	}

	/**
	 * @param key
	 * @param values
	 * @param index
	 */
	private SetOperation(String key, String[] values, int index) {
		super(key, index);
		this.values = values;
	}

	/**
	 * @param key
	 * @param value
	 */
	public SetOperation(String key, String value) {
		this(key, value, Integer.MIN_VALUE);
	}
	
	/**
	 * @param key
	 * @param value
	 * @param index
	 */
	public SetOperation(String key, String value, int index) {
		// A single value is wrapped in a one-element array, which is what the indexed branch of
		// execute relies on.
		this(key, new String[] { value }, index);
	}

	/**
	 * @return Returns the values.
	 */
	public String[] getValues() {
		return this.values;
	}

	/**
	 * @apiviz.uses de.elvotec.liveserver.parameterhandler.operation.OperationConstants$OperationType
	 */
	@Override
	public OperationConstants.OperationType getType() {
		return OperationConstants.OperationType.SET;
	}

	@Override
	public void execute(ParameterHandler handler) {
		if (getIndex() == Integer.MIN_VALUE) {
			handler.setParameter(getKey(), this.values);
		}
		else {
			// Only element 0 is written at the index. The public constructor that accepts an index
			// always wraps exactly one value.
			handler.setParameter(getKey(), this.values[0], getIndex());
		}			
	}

	@Override
	public String getTypeName() {
		return "set";
	}

    /**
     * add values
     */
    @Override
    public String toString() {
        return (super.toString() + ':' + BasicStringTool.arrayToString(this.values));
    }

    /* (non-Javadoc)
     * @see de.elvotec.liveserver.parameterhandler.operation.AbstractOperation#toStringEncrypted()
     */
    @Override
    public String toStringEncrypted() {
        return super.toString() + ':' + BasicStringTool.arrayToString(getEncrytedValues());
    }

	/**
	 * Returns an array of the same length with every entry "*****", so three values become three
	 * masks. A null values array gives null.
	 */
	private String[] getEncrytedValues() {
		String tempValues[] = null;
		
		if (this.values != null) {
			int size = this.values.length;
			tempValues = new String[size];
			for (int i = 0; i < size; i++) {
				tempValues[i] = "*****";
			}
		}
		return tempValues;
	}
}
