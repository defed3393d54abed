/*
 * Properties subclass that defines the key names of a database instance's connection settings:
 * URL, user, password, driver, instance and connection type, each under the prefix connection.
 */
package de.elvotec.dbsupport.oajdo.helper;

import java.util.Properties;

/**
 * The connection properties of a database instance.
 */
public class JdoProperties extends Properties {
	private static final long serialVersionUID = 1L;

	public static final String URL = "connection.url";
	public static final String USER = "connection.user";
	public static final String PASSWORD = "connection.password";
	public static final String DRIVER = "connection.driver";
	public static final String INSTANCE = "connection.instance";
	public static final String CONNECTION_TYPE = "connection.type";
}
