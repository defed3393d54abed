package com.weldero.installer.utils;

import java.util.List;

/**
 * The DDL statements that create the program's databases.
 */
public interface IDdlScript {

	/**
	 * @return the statements in their order
	 */
	List<String> getStatements();
}
