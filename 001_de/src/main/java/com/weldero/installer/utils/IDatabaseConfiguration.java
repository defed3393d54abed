package com.weldero.installer.utils;

/**
 * The database settings of an installation.
 */
public interface IDatabaseConfiguration {

	/**
	 * @return the prefix of the schema (database) names
	 */
	String getSchemaPrefix();

	/**
	 * This sets the prefix used for the schema names.
	 */
	void setSchemaPrefix(String schemaPrefix);
}
