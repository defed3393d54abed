/*
 * Describes one database operation as an Action: the constructor fixes an operation kind and a
 * database alias, and getActionType always reports DATABASE. A receiver can use that to tell it
 * apart from other Action types before reading the kind and the alias.
 */
package com.weldero.deliveryserver.clustercommunication.model;

import de.elvotec.common.revision.RevisionInfo;

/**
 * In order to open, close database connections on all nodes
 */
@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DatabaseAction implements Action {

	/**
     * The Enum DatabaseActionType.
     */
    public static enum DatabaseActionType {
    	    
    	/** The OPEN. */
	    OPEN, 
	   	    
	    /** The CLOSEDB. */
	    CLOSEDB, 
	    
	    /** The UNLOCKDB. */
	    UNLOCKDB, 
	    
	    /** The CLOSEDDB. */
	    CLOSEDDB


    }
    
	private DatabaseActionType databaseActionType;
	/**
	 * Alias of the target database, stored exactly as passed with no check, so it may be null.
	 */
	private String dbAlias;

	public DatabaseAction(DatabaseActionType databaseActionType, String dbAlias) {
		this.databaseActionType = databaseActionType;
		this.dbAlias = dbAlias;
	}

	public DatabaseActionType getDatabaseActionType() {
		return databaseActionType;
	}

	public String getDbAlias() {
		return dbAlias;
	}

	@Override
	public ActionType getActionType() {
		return ActionType.DATABASE;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
		// String concatenation prints a null kind or alias as "null" rather than failing.
		return "DatabaseAction{" +
		"databaseActionType=" + databaseActionType +
		",dbAlias=" + dbAlias +
		'}';
    }

}
