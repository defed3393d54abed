/*
 * Describes a database connector request as abstract accessors: a request type, SQL statements
 * given as one string or read as a list of RdbStatement objects, and typed parameters added one at
 * a time. Unlike ConnectorParam, which only reads its state and result, this type declares public
 * setState and setResult, so both can be set from outside the class hierarchy.
 */
package de.elvotec.api.common.connector;

import de.elvotec.xmaps.dynament.RdbStatement;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;

/**
 * The request of the database connector: SQL statements with their parameters.
 */
public abstract class RdbRequest extends ConnectorParam {

	public abstract int getRequestType();

	public abstract void setRequestType(int requestType);

	public abstract String getSqlStatements();

	public abstract List<RdbStatement> getSqlStatementsList();

	public abstract void resetSqlStatementsList();

	public abstract void addStatementWithParams();

	public abstract void setSqlStatements(String sqlStatements);

	/**
	 * Takes the ConnectorParam STATE_* values, from STATE_NEW (1) to STATE_DONE (4).
	 */
	public abstract void setState(int state);

	public abstract void setResult(RdbResult result);

	/**
	 * Each addParameter method takes an object or boxed type rather than a primitive, so a caller
	 * can pass null. How null is bound is left to the implementation.
	 */
	public abstract void addParameterString(String value);

	public abstract void addParameterInteger(Integer value);

	public abstract void addParameterBoolean(Boolean value);

	public abstract void addParameterByte(Byte value);

	public abstract void addParameterDate(Date value);

	public abstract void addParameterDatetime(Timestamp value);

	public abstract void addParameterDouble(Double value);

	public abstract void addParameterFloat(Float value);

	public abstract void addParameterLong(Long value);

	public abstract void addParameterNString(String value);

	public abstract void addParameterTime(Time value);

	public abstract void addParameterTimestamp(Timestamp value);
}
