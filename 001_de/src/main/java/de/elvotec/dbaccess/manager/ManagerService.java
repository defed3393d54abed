/*
 * Holds one shared instance of each manager, created once when the class is initialised, and hands
 * it out through static getters. Every getter returns the same object on each call, so all callers
 * and threads use the same managers at once. Any state a manager keeps, such as the host address
 * of the license manager, is therefore shared too. BlobManager and InternalBlobManager are two
 * separate instances.
 */
package de.elvotec.dbaccess.manager;

/**
 * Hands out the shared managers of the persistent types.
 */
public final class ManagerService {
	/**
	 * Static final fields are set during class initialisation, before any getter can run, so
	 * getters see fully built instances; a constructor that throws makes the whole class fail to
	 * initialise.
	 */
	private static final UserManager userManager = new UserManager();
	private static final UserGroupManager userGroupManager = new UserGroupManager();
	private static final BaseManager baseManager = new BaseManager();
	private static final AttributeDeclarationManager attributeDeclarationManager = new AttributeDeclarationManager();
	private static final ConfigurationManager configurationManager = new ConfigurationManager();
	private static final ContentManager contentManager = new ContentManager();
	private static final ContentGroupManager contentGroupManager = new ContentGroupManager();
	private static final ImportTaskManager importTaskManager = new ImportTaskManager();
	private static final LicenseManager licenseManager = new LicenseManager();
	private static final InternalBlobManager internalBlobManager = new InternalBlobManager();
	private static final BlobManager blobManager = new BlobManager();
	private static final UserExportConnectorManager userExportConnectorManager = new UserExportConnectorManager();
	private static final UserStandardImportConnectorManager userStandardImportConnectorManager = new UserStandardImportConnectorManager();
	private static final AttributeImexInfoManager attributeImexInfoManager = new AttributeImexInfoManager();
	private static final ImexInfoManager imexInfoManager = new ImexInfoManager();
	/**
	 * IdManager keeps no fields, so sharing it rests on each getNextId call using its own
	 * connection and transaction.
	 */
	private static final IdManager idManager = new IdManager();

	/**
	 * Private constructor: the class offers only static access.
	 */
	private ManagerService() {
	}

	public static UserManager getUserManager() {
		return userManager;
	}

	public static UserGroupManager getUserGroupManager() {
		return userGroupManager;
	}

	public static BaseManager getBaseManager() {
		return baseManager;
	}

	public static AttributeDeclarationManager getAttributeDeclarationManager() {
		return attributeDeclarationManager;
	}

	public static ConfigurationManager getConfigurationManager() {
		return configurationManager;
	}

	public static ContentManager getContentManager() {
		return contentManager;
	}

	public static ContentGroupManager getContentGroupManager() {
		return contentGroupManager;
	}

	public static ImportTaskManager getImportTaskManager() {
		return importTaskManager;
	}

	public static LicenseManager getLicenseManager() {
		return licenseManager;
	}

	public static InternalBlobManager getInternalBlobManager() {
		return internalBlobManager;
	}

	public static BlobManager getBlobManager() {
		return blobManager;
	}

	public static UserExportConnectorManager getUserExportConnectorManager() {
		return userExportConnectorManager;
	}

	public static UserStandardImportConnectorManager getUserStandardImportConnectorManager() {
		return userStandardImportConnectorManager;
	}

	public static AttributeImexInfoManager getAttributeImexInfoManager() {
		return attributeImexInfoManager;
	}

	public static ImexInfoManager getImexInfoManager() {
		return imexInfoManager;
	}

	public static IdManager getIdManager() {
		return idManager;
	}
}
