package de.elvotec.idea.bb.user.imex;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.reflect.PropertyHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * User CSV import configuration tree.
 */

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CSVImportConfig implements Serializable {

  private static final long serialVersionUID = 2836305682556566288L;

  private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
  private static Logger user_imexLogger = LoggerFactory.getLogger(LoggerConstants.USER_IMEX);

  private String name;
  private String description;

  private boolean deleteUserBeforeImport;
  /**
   * If user is declared as existing then it will be skipped. 
   */
  private boolean toNotImportExistingUsers;
  /**
   * A new password is needed on login, if user has a temporary password from
   * import. Not for field import.
   */
  private boolean forceNewPasswordOnLogin;

  /**
   * Flag, whether the import creates a new user or replacing the attributes
   * and group assignments of existing users. 
   */
  private int userImportAction;

  /**
   * This should be used only with force new user. If all users were deleted
   * before import then no users have any groups anyway.
   */
  private boolean removeUserFromAllGroups;

  /**
   * This should be used only with force new user. If all users were deleted
   * before import then no users have any roles anyway.
   * This should be used carefully, because it might cause some unexpected
   * errors in the system.
   */
  private boolean removeAllRolesFromUser;
  /**
   * This will delete all attributes from the imported user/users.
   */
  private boolean deleteAllAttributesFromUser;

  /**
   * The template user from which the values for all attributes that are not
   * included in the import are taken.
   */
  private String templateUser;

  /** 
   * The first line has headers with column names for the import
   */
  private boolean headerFirstLine;

  /**
   * Column separator
   */
  private String separatorSelect;

  /**
   * User specified separator
   */
  private String userDefinedSeparator;

  /**
   * Specifies a further text separator to mark certain parts.
   */
  private String textBlockSeparator;

  /**
   * Encoding of the import file
   */
  private String fileEncoding;
  /** 0 = upload, 1 = from import directory */
  private int importFrom;

  /**
   * file name
   */
  private String importFileName;

  /**
   * Boolean parameter indicating if the import file should be deleted after import.
   */
  private boolean deleteFileAfter;

  private boolean insertUserGroups;

  private List<ColumnDefinition> columnDefinitions;

  /**
   * See: {@link ColumnDefinition#setColumnBinding(String)}
   */
  private Map<String, ColumnDefinition> mappedDefinitions;

  /**
   * Configuration from server root attribute.
   */
  private Method columnsPrepMethod = null;

  /**
   * Default constructor
   */
  protected CSVImportConfig() {
    columnDefinitions = new ArrayList<ColumnDefinition>();
    mappedDefinitions = new HashMap<String, ColumnDefinition>();
    // Both separators start at the first entry of their constant tables, and the setters below
    // never replace them with blank values.
    separatorSelect = UserCSVImportConstants.COLUMN_SEPARATORS[0][0];
    textBlockSeparator = UserCSVImportConstants.BLOCK_SEPARATORS[0][0];
  }

  /**
   * Name of the whole configuration
   * @return
   */
  public String getName() {
    return name;
  }

  /**
   * Name of the whole configuration
   * @param name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Optional description of the whole configuration
   * @return
   */
  public String getDescription() {
    return description;
  }

  /**
   * Optional description of the whole configuration
   * @param description
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * See: {@link #forceNewPasswordOnLogin}
   * @param forcePassword See: {@link #forceNewPasswordOnLogin}
   */
  public void setForceNewPasswordOnLogin(boolean forcePassword) {
    this.forceNewPasswordOnLogin = forcePassword;
  }

  /**
   * See: {@link #forceNewPasswordOnLogin}
   * @return See: {@link #forceNewPasswordOnLogin}
   */
  public boolean isForceNewPasswordOnLogin() {
    return forceNewPasswordOnLogin;
  }

  /**
   * If this flag is set then user will be totally removed from database 
   * before import is done.
   * @return See {@link #deleteUserBeforeImport}
   */
  public boolean isDeleteUserBeforeImport() {
    return deleteUserBeforeImport;
  }

  /**
   * If this flag is set then user will be totally removed from database 
   * before import is done.
   * @param deleteUserBeforeImport See {@link #deleteUserBeforeImport}
   */
  public void setDeleteUserBeforeImport(boolean deleteUserBeforeImport) {
    this.deleteUserBeforeImport = deleteUserBeforeImport;
  }

  /**
   * If this flag is set then user will first removed from all groups.
   * This action is done before the import of the groups.
   * @return See: {@link #removeUserFromAllGroups}
   */
  public boolean isRemoveUserFromAllGroups() {
    return removeUserFromAllGroups;
  }

  /**
   * If this flag is set then user will first removed from all groups.
   * This action is done before the import of the groups.
   * @param removeUserFromAllGroups See: {@link #removeUserFromAllGroups}
   */
  public void setRemoveUserFromAllGroups(boolean removeUserFromAllGroups) {
    this.removeUserFromAllGroups = removeUserFromAllGroups;
  }

  public boolean isRemoveAllRolesFromUser() {
    return removeAllRolesFromUser;
  }

  public void setRemoveAllRolesFromUser(boolean removeAllRolesFromUser) {
    this.removeAllRolesFromUser = removeAllRolesFromUser;
  }

  public boolean isDeleteAllAttributesFromUser() {
    return deleteAllAttributesFromUser;
  }

  public void setDeleteAllAttributesFromUser(boolean deleteAllAttributesFromUser) {
    this.deleteAllAttributesFromUser = deleteAllAttributesFromUser;
  }

  /**
   * The template user from which the values for all attributes that are not
   * included in the import are taken.
   * @return See: {@link #templateUser}
   */
  public String getTemplateUser() {
    return templateUser;
  }

  /**
   * The template user from which the values for all attributes that are not
   * included in the import are taken.
   * @param templateUser See: {@link #templateUser}
   */
  public void setTemplateUser(String templateUser) {
    this.templateUser = templateUser;
  }

  /**
   * First line is a header line with column names.
   * @return See: {@link #headerFirstLine}
   */
  public boolean isHeaderFirstLine() {
    return headerFirstLine;
  }

  /**
   * First line is a header line with column names.
   * @param headerFirstLine See: {@link #headerFirstLine}
   */
  public void setHeaderFirstLine(boolean headerFirstLine) {
    this.headerFirstLine = headerFirstLine;
  }

  public String getSeparatorSelect() {
    return separatorSelect;
  }

  public void setSeparatorSelect(String separatorSelect) {
    // A null or blank selection is ignored, so the current or default separator stays in place.
    if (separatorSelect == null || separatorSelect.trim().length() == 0) {
      return;
    }
    this.separatorSelect = separatorSelect;
  }

  public String getUserDefinedSeparator() {
    return userDefinedSeparator;
  }

  public void setUserDefinedSeparator(String userDefinedSeparator) {
    this.userDefinedSeparator = userDefinedSeparator;
  }

  public String getTextBlockSeparator() {
    return textBlockSeparator;
  }

  public void setTextBlockSeparator(String textBlockSeparator) {
    // As with the column separator, blank input keeps the current text block separator.
    if (textBlockSeparator == null || textBlockSeparator.trim().length() == 0) {
      return;
    }
    this.textBlockSeparator = textBlockSeparator;
  }

  /**
   * Encoding of the import file
   * @return See: {@link #fileEncoding}
   */
  public String getFileEncoding() {
    return fileEncoding;
  }

  /**
   * Encoding of the import file
   * @param fileEncoding See: {@link #fileEncoding}
   */
  public void setFileEncoding(String fileEncoding) {
    this.fileEncoding = fileEncoding;
  }
  
  /**
   * 0 = upload, 1 = from import directory
   * @return
   */
  public int getImportFrom() {
	  return importFrom;
  }

  /**
   * 0 = upload, 1 = from import directory
   * @param importFrom
   */
  public void setImportFrom(int importFrom) {
	  this.importFrom = importFrom;
  }

  /**
   * get import file name
   * @return
   */
  public String getImportFileName() {
	  // When importing from the import directory, the stored name is looked up under the share
	  // dir, and the first match returned by the utility is used. If nothing matches, the stored
	  // name is returned unchanged.
	  if (getImportFrom() == 1) {
		  String csvImport = ImExConstants.CSV_EXPORT_BASE_PATH;
		  File importDir = new File(FileNames.getShareDir(), csvImport);
		  String[] files = UserCSVImportUtils.getImportFiles(importDir, importFileName);
		  if (files == null || files.length== 0)
			  return importFileName;
		  return files[0];   
	  }
	  return importFileName;
  }

  /**
   * set import file name
   * @param importFileName
   */
  public void setImportFileName(String importFileName) {
	  this.importFileName = importFileName;
  }

  /**
   * Boolean parameter indicating if the import file should be deleted after import.
   * @return
   */
  public boolean isDeleteFileAfter() {
	  return deleteFileAfter;
  }

  /**
   *  Boolean parameter indicating if the import file should be deleted after import.
   * @param deleteFileAfter
   */
  public void setDeleteFileAfter(boolean deleteFileAfter) {
	  this.deleteFileAfter = deleteFileAfter;
  }

  /**
   * All the column definition in users CSV import configuration.
   * @return See: {@link #columnDefinitions}
   */
  public List<ColumnDefinition> getColumnDefinitions() {
    // This returns the live list, not a copy.
    return columnDefinitions;
  }

  /**
   * Iterator of all the {@link ColumnDefinition}
   * @return
   */
  public Iterator<ColumnDefinition> getColumnDefinitionsIterator() {
    return columnDefinitions.iterator();
  }

  /**
   * Reads name-values configuration options.
   * @param session
   * @param name
   * @return
   */
  public static Attribute getCSVImportData(IoletSession session,
                                           String name) {
    IoletRequest request = new IoletRequestImpl(
            IoletCache.IoletAlias.ICSVSUPP,
            "GetCsvImportData",
            name);
    Attribute csvImportData = null;
    try {
      // Any failure is logged and null is returned, which createInstance(Attribute) then turns
      // into a null config.
      IoletResponse response = session.executeIoletRequest(request);
      csvImportData = (Attribute) response.getValue();
    } catch (Exception e) {
      user_imexLogger.info("User CSV Import [CSVImportConfig::getCSVImportData( session, {})",
        e,
        new Object[]{name});
    }
    return csvImportData;
  }

  /**
   * Creates new users CSV import configuration
   * @param session Session for the server
   * @param name Name of the configuration
   * @return
   */
  public static CSVImportConfig createInstance(IoletSession session,
                                               String name) {
    return createInstance(getCSVImportData(session, name));
  }

  /**
   * Creates {@link CSVImportConfig} based on Attribute tree. Tree must have all
   * properties copied as sub-attributes.
   * @param root Attribute tree starting with root for {@link CSVImportConfig}
   * @return {@link CSVImportConfig}
   */
  public static CSVImportConfig createInstance(Attribute root) {
    // A null root, for example after a failed server lookup, yields null rather than an empty
    // configuration.
    if (root == null) {
      return null;
    }
    CSVImportConfig ret = new CSVImportConfig();
    ret.setName(root.getName());

    // set columns preparation method (if one)
    String fullMethodName = null;
    try {
      Attribute methodAttr = BAO.Attribute().getAttributeByNameNoEx(root, "ColumnsPrepMethod");
      if (methodAttr != null) {
        fullMethodName = methodAttr.getValue();
        if (fullMethodName != null && fullMethodName.length() > 0) {
          user_imexLogger.debug(
                  "User Import: load columns preparation method  method={}",
                  new Object[]{fullMethodName});
          // The value must be a fully qualified "package.Class.method". Without a dot, index is -1
          // and substring throws; that is caught below and leaves no method set. For "a.b.C.prep",
          // the class is "a.b.C" and the method is "prep".
          int index = fullMethodName.lastIndexOf('.');

          String className = fullMethodName.substring(0, index);
          String methodName = fullMethodName.substring(index + 1);
          Class<?> myclass = Class.forName(className);
          // The method must take a String[] and a boolean, in that order.
          Class<?>[] signature = new Class<?>[]{new String[1].getClass(), boolean.class};
          ret.setColumnsPrepMethod(
                  myclass.getMethod(methodName, signature));
        }
      }
    } catch (Throwable th) {
      user_imexLogger.info("*** User Import: error loading columns preparation method={}",
        th,
        new Object[]{fullMethodName});
    }

    // signal of tree to sub-element
    Attribute tmp = null;
    // properties marks
    String[][] fieldNames = UserCSVImportUtils.csvConfigFields;

    // properties read from attribute tree and set into object 
    // the condition that the same named property and attribute is required!
    for (int i = 0; i < fieldNames.length; i++) {
      // Each property is set only when a sub-attribute with exactly the same name exists; the
      // others keep their defaults.
      tmp = BAO.Attribute().getAttributeByNameNoEx(root, fieldNames[i][0]);
      if (tmp != null) {
        String value = BAO.Attribute().get(tmp);
        PropertyDescriptor desc = UserCSVImportUtils.getAssociatedConfigPropertyDescriptor(fieldNames[i][0]);
        try {
          PropertyHandler.setProperty(ret, desc, value);
        } catch (Throwable th) {
          logLogger.info("", th);
        }

      }
    }

    // Start ColumnDefinition configuration.
    tmp = BAO.Attribute().getAttributeByNameNoEx(root, "ColumnDefinitions");
    // The "ColumnDefinitions" sub-attribute is required: without it, tmp is null and this line
    // throws.
    int childCount = tmp.childsSize();
    Attribute colDefAttr = null;
    if (childCount > 0) {
      Iterator children = BAO.Attribute().getChildIterator(tmp);
      while (children != null && children.hasNext()) {
        colDefAttr = (Attribute) children.next();
        if (colDefAttr == null) {
          continue;
        }
        // Start with each of the attributes of the group/column configuration
        Attribute subTmp = null;
        ColumnDefinition colDef = new ColumnDefinition();
        // The definition is added to the list before it is filled, so it stays in the list even if
        // some of its properties fail to set.
        ret.columnDefinitions.add(colDef);
        for (int n = 0; n < UserCSVImportUtils.columnDefinitionFields.length; n++) {
          subTmp = BAO.Attribute().getAttributeByNameNoEx(colDefAttr,
                  UserCSVImportUtils.columnDefinitionFields[n][0]);
          if (subTmp != null) {
            String value = BAO.Attribute().get(subTmp);
            PropertyDescriptor desc
                    = UserCSVImportUtils.getAssociatedColumnDefinitionPropertyDescriptor(UserCSVImportUtils.columnDefinitionFields[n][0]);
            try {
              PropertyHandler.setProperty(colDef, desc, value);
            } catch (Throwable th) {
              logLogger.info("", th);
            }
          }
        }
        // Only definitions with a non-blank binding are put in the lookup map; if two bindings are
        // equal, the later definition replaces the earlier one.
        if (colDef.getColumnBinding() != null
                && colDef.getColumnBinding().trim().length() > 0) {
          // if column is not assigned to users attribute then it won't be
          // in map and will not be prepared for any operation.
          ret.mappedDefinitions.put(colDef.getColumnBinding(), colDef);
        }

      }
    }

    return ret;
  }

  /**
   * Returns column definition that is mapped for given key. It should be called 
   * in rows import loop!
   * @param key 
   * @return found {@link ColumnDefinition} or null
   */
  public ColumnDefinition getMappedColumnDefinition(String key) {
    // This returns null for a key with no bound column.
    return mappedDefinitions.get(key);
  }

  public void setUserImportAction(int userImportAction) {
    this.userImportAction = userImportAction;
  }

  public int getUserImportAction() {
    return userImportAction;
  }

  public boolean isInsertUserGroups() {
    return insertUserGroups;
  }

  public void setInsertUserGroups(boolean insertUserGroups) {
    this.insertUserGroups = insertUserGroups;
  }

  public Method getColumnsPrepMethod() {
    return columnsPrepMethod;
  }

  public void setColumnsPrepMethod(Method columnsPrepMethod) {
    this.columnsPrepMethod = columnsPrepMethod;
  }

public boolean isToNotImportExistingUsers() {
	return toNotImportExistingUsers;
}

public void setToNotImportExistingUsers(boolean toNotImportExistingUsers) {
	this.toNotImportExistingUsers = toNotImportExistingUsers;
}

}
