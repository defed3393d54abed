package de.elvotec.versant.openaccess.core.jdbc.sql;

/**
 * The MySQL / MariaDB dialect.
 */
public class MsSqlDriver extends SqlDriver {

	@Override
	public String getName() {
		// forUrl picks this dialect for jdbc:mysql: and jdbc:mariadb: URLs.
		return "mysql";
	}
}
