package com.weldero.installer.utils;

import java.util.List;

/**
 * Sets up the databases of a new installation (implemented by the installer of a release,
 * created with a constructor (File webAppBaseDir, File writableArea)).
 */
public interface IInstallationHelper {

	void setLogger(IInstallerLogger logger);

	/**
	 * @param migration true if an older installation is migrated
	 */
	void setMigration(boolean migration);

	/**
	 * @return the database settings of the installation
	 */
	IDatabaseConfiguration readConfiguration() throws Exception;

	void setDatabaseConfiguration(IDatabaseConfiguration configuration);

	IDdlScript getDdlScript() throws Exception;

	void setDdlScript(IDdlScript script);

	/**
	 * Each create method may throw any Exception when it fails.
	 */
	void createSystemDatabase(String name) throws Exception;

	void createUserDatabase(String name) throws Exception;

	void initializeSystemDatabasesAndStartServer() throws Exception;

	/**
	 * This creates the administrator account with the given name, password and language.
	 */
	void createAdminUser(String name, String password, String language) throws Exception;

	/**
	 * Installs the licences (one licence string each).
	 */
	void createLicenses(List<String> licences) throws Exception;
}
