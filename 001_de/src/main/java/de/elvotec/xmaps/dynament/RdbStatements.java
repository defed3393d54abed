/*
 * Holds one SQL statement text together with the list of RdbDynaMentParams that belongs to it.
 * Both fields are set by the constructor and can be replaced through the setters, and the getter
 * hands back the stored list itself.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;

import java.util.List;

@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class RdbStatements {
	
	private String sqlStatement;
	
	private List<RdbDynaMentParams> statementParams;

	public RdbStatements(String sqlStatement, List<RdbDynaMentParams> statementParams) {
		this.sqlStatement   = sqlStatement;
		this.statementParams = statementParams;
	}

	public String getSqlStatement() {
		return sqlStatement;
	}

	public void setSqlStatement(String sqlStatement) {
		this.sqlStatement = sqlStatement;
	}

	public List<RdbDynaMentParams> getStatementParams() {
		return statementParams;
	}

	public void setStatementParams(List<RdbDynaMentParams> statementParams) {
		this.statementParams = statementParams;
	}

}
