package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReadLineLimiter;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.SynchronizedSimpleDateFormat;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.imex.AttributeImportRule;
import de.elvotec.dbaccess.idea.bb.user.imex.ExportConnector;
import de.elvotec.dbaccess.idea.bb.user.imex.StandardImportConnector;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.LocaleToCharsetMap;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * A Utility class which holds some useful information and Utility methods supporting delimited exports and imports.
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 67145 $")
public final class ImExUtilities
{

  /** A SimpleDateFormat for the yyyy-MM-dd-HH-mm-ss files */
  private static final SynchronizedSimpleDateFormat sdf = new SynchronizedSimpleDateFormat(
      (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")));

  /** The import action option values and their resource keys, indexed by the integer action value */
  private static final String[][] importActionList = { { "overwrite", "attrImportActionOverwrite" },
      { "add", "attrImportActionAdd" }, { "append", "attrImportActionAppend" } };

  /**
   * Name of the property holding an alternative encoding for imported XML files.
   */
  public static final String ENCODING_PROP = "reddot.import.alt.encoding";

  /**
   * Prevent from instance creation
   */
  private ImExUtilities()
  {
  }

  /**
   * Returns the integer value of the given String parameter. Basically allowed strings are <b>add</b> (1),
   * <b>append</b> (2) or <b>overwrite</b> (0), all other values map to 0 (overwrite), which is the default value in
   * case an invalid string is passed in.
   * 
   * @param action one of <b>add</b>, <b>append</b> or <b>overwrite</b>
   * @return the integer value corresponding to the given String
   */
  public static int getImportActionFromString(final String action)
  {
    // A null action throws here, since the lower-case result is dereferenced; "ADD" and "Add" both
    // map to 1 because the match is case-insensitive.
    String act = StringUtils.toLowerCase(action);
    if (act.equals("add"))
    {
      return 1;
    }
    else if (act.equals("append"))
    {
      return 2;
    }
    else if (act.equals("overwrite"))
    {
      // Listed explicitly although the fallback also returns 0, so the three accepted words stay
      // visible next to their numbers.
      return 0;
    }

    // default action
    return 0;
  }

  /**
   * Returns the String representation of the given integer value. Basically allowed integer values are 0 (overwrite),
   * 1 (add) or 2 (append), all other values map to "overwrite", which is the default value in case an invalid value
   * is passed in.
   * 
   * @param action one of 0 (overwrite), 1 (add) or 2 (append)
   * @return the String corresponding to the given integer value
   */
  public static String getImportActionAsString(final int action)
  {
    // The numbers must stay in step with the row order of importActionList and with
    // getImportActionFromString, so that a value read back from a form round-trips: "append" -> 2
    // -> "append".
    switch (action)
    {
    case 1:
    {
      return "add";
    }
    case 2:
    {
      return "append";
    }
    case 0:
    {
      return "overwrite";
    }
    }

    // default action
    return "overwrite";
  }

  /**
   * A utility method which returns a subdirectory name for a standard delimited export.
   * <ul>
   * <li>It contains the export method type <b>standard-user-export</b> for further splitting in the general export
   * directory</li>
   * <li>the String of the passed in {@link ExportConnector} alias</li>
   * <li>a current time stamp in the format <b>yyyy-MM-dd-HH-mm-ss</b></li>
   * <li>the login of the executing bbUser</li>
   * </ul>
   * 
   * @param userLogin the execution bbUser's login to create the directory name
   * @param exportConnectorAlias the ExportConnector alias String to identify the current export method
   * @return a directory name for a standard user export
   */
  public static String getExportDirectoryName(String userLogin, final String exportConnectorAlias)
  {
    // support some null or empty values here to enhance flexibility of this method
    if (userLogin == null)
    {
      // Only the login may be missing; it then adds nothing, giving a name ending in "-" after the
      // time stamp.
      userLogin = "";
    }
    // The alias is required because it is the only part that tells exports started in the same
    // second by the same login apart.
    if (BasicStringTool.isEmptyString(exportConnectorAlias))
    {
      throw new IllegalArgumentException("Parameter exportConnectorAlias is not allowed to be null or empty");
    }

    final Date now = Calendar.getInstance().getTime();
    // Example: alias "hr" by login " jdoe " at 14:05:09 on the 3rd of March gives
    // "standard-user-export-hr-<yyyy>-03-03-14-05-09-jdoe"; the login is trimmed but the alias is
    // not.
    return "standard-user-export-" + exportConnectorAlias + "-" + sdf.format(now) + "-" + userLogin.trim();
  }

  /**
   * {@link ExportConnector}s can be grouped to tabs in the JSP forms. <br>
   * The actually chosen tab is marked with an uniquely value in user.imex.current.tabulator. <br>
   * This tool fills the request values of the chosen tab to the given {@link ExportConnector} object.
   * 
   * @param ec the {@link ExportConnector} object which typically is the object to fill values to
   * @param request the {@link DSWebletRequest} containing the form values
   * @see ExportConnector
   * @see DSWebletRequest
   */
  public static void fillExportConnectorPropertiesFromRequest( final ExportConnector ec,
      final DSWebletRequest request )
  {
    // check current tabulator and fill all existing parameters to the given
    // Object
    String param = request.getParameter( "user.imex.current.tabulator" );
    // A missing tab parameter means tab 0 and also marks a new connector; a non-numeric value
    // throws NumberFormatException.
    final int tab = param == null ? 0 : Integer.parseInt( param );
    // Only the absence of the tab parameter marks creation, so a form that sends tab "0" edits all
    // main properties of an existing connector.
    final boolean newConnector = ( param == null );
    switch ( tab )
    {
    case 0:
    {
      updateExportConnectorMainProperties(ec, request, newConnector);
      break;
    }
    case 2:
    {
      // the user attribute Rules tabulator was selected
      for (Iterator it = ec.userAttributeImportRulesIterator(); it.hasNext(); )
      {
        final AttributeImportRule rule = (AttributeImportRule) it.next();
        // Each rule is looked up by its attribute name as the request parameter name, so a form
        // field for every rule must use exactly that name.
        param = request.getParameter(rule.getAttributeName());

        // try next attribute on null
        if ( param == null )
        {
          // A rule without a field keeps its current action instead of falling back to overwrite.
          continue;
        }
        final int val = ImExUtilities.getImportActionFromString(param);
        final boolean changed = BAO.AttributeImportRule().setAction(rule, val);

        // there has been a change in the value
        if ( changed )
        {
          // The connector is marked changed only when at least one rule action really differed;
          // unchanged submissions leave the flag as it was.
          BAO.ExportConnector().setChanged(ec, true);
        }
      }
      break;
    }
    case 3:
    {
      // the user group attribute rules was selected
      for (Iterator it = ec.userGroupAttributeImportRulesIterator(); it.hasNext(); )
      {
        final AttributeImportRule rule = (AttributeImportRule) it.next();
        param = request.getParameter(rule.getAttributeName());

        // try next attribute on null
        if ( param == null )
        {
          continue;
        }
        final int val = ImExUtilities.getImportActionFromString(param);
        final boolean changed = BAO.AttributeImportRule().setAction(rule, val);

        // there has been a change in the value
        if ( changed )
        {
          BAO.ExportConnector().setChanged(ec, true);
        }
      }
      break;
    }
    // Tab 1 and any other value fill nothing from the request.
    default:
    {
      break;
    }
    }
  }

  /**
   * Fills the main tab of an export connector. Text fields are set only when present, while check
   * boxes are set from presence alone, because a browser sends no parameter for an unchecked box.
   */
  private static void updateExportConnectorMainProperties( final ExportConnector ec, final DSWebletRequest request,
      final boolean newConnector )
  {
    String param;// get the most often occurring properties
    param = request.getParameter( "user.imex.export.connector.alias" );
    if ( param != null )
    {
      BAO.ExportConnector().setAlias( ec, param );
    }

    param = request.getParameter( "user.imex.export.connector.encoding" );
    if ( param != null )
    {
      BAO.ExportConnector().setEncoding( ec, param );
    }

    param = request.getParameter( "user.imex.export.connector.description" );
    if ( param != null )
    {
      BAO.ExportConnector().setDescription( ec, param );
    }

    // all following attributes are not used in a new Creation process as they are never visible
    if ( newConnector )
    {
      // On creation the flags below are not on the form, so their absence must not be read as
      // unchecked and switch them all off.
      return;
    }

    param = request.getParameter( "user.imex.export.connector.defaultUserAttributeImportAction" );
    if ( param != null )
    {
      final int val = ImExUtilities.getImportActionFromString( param );
      BAO.ExportConnector().setDefaultUserAttributeImportAction( ec, val );
    }

    param = request.getParameter( "user.imex.export.connector.defaultUserGroupAttributeImportAction" );
    if ( param != null )
    {
      final int val = ImExUtilities.getImportActionFromString( param );
      BAO.ExportConnector().setDefaultUserGroupAttributeImportAction( ec, val );
    }

    param = request.getParameter( "user.imex.export.connector.deleteRolesDifference" );
    // From here on an absent parameter sets the flag to false; any present value, even "false",
    // sets it to true.
    BAO.ExportConnector().setToDeleteRolesDifference( ec, param != null );

    param = request.getParameter( "user.imex.export.connector.deleteUserAttributeDifference" );
    BAO.ExportConnector().setToDeleteUserAttributeDifference( ec, param != null );

    param = request.getParameter( "user.imex.export.connector.deleteUserDifference" );
    BAO.ExportConnector().setToDeleteUserDifference( ec, param != null );

    param = request.getParameter( "user.imex.export.connector.deleteUserGroupAttributeDifference" );
    BAO.ExportConnector().setToDeleteUserGroupAttributeDifference( ec, param != null );

    param = request.getParameter( "user.imex.export.connector.deleteUserGroupDifference" );
    BAO.ExportConnector().setToDeleteUserGroupDifference( ec, param != null );

    param = request.getParameter( "user.imex.export.connector.importRoles" );
    BAO.ExportConnector().setToImportRoles( ec, param != null );

    param = request.getParameter( "user.imex.export.connector.importUserAttributes" );
    BAO.ExportConnector().setToImportUserAttributes( ec, param != null );

    param = request.getParameter( "user.imex.export.connector.importUserGroupAttributes" );
    BAO.ExportConnector().setToImportUserGroupAttributes( ec, param != null );

    param = request.getParameter( "user.imex.export.connector.importUserGroups" );
    BAO.ExportConnector().setToImportUserGroups( ec, param != null );

    param = request.getParameter( "user.imex.export.connector.importUsers" );
    BAO.ExportConnector().setToImportUsers( ec, param != null );

    // These three use the "user.imex.standard.export..." prefix with "to"-prefixed names, unlike
    // the other fields above; form field names must match exactly.
    param = request.getParameter( "user.imex.standard.export.connector.toNotImportExistingUsers" );
    BAO.ExportConnector().setToNotImportExistingUsers( ec, param != null );

    param = request.getParameter( "user.imex.standard.export.connector.toNotImportExistingUserGroups" );
    BAO.ExportConnector().setToNotImportExistingUserGroups( ec, param != null );

    param = request.getParameter( "user.imex.standard.export.connector.toInsertMissingUserGroups" );
    BAO.ExportConnector().setToInsertMissingUserGroups( ec, param != null );
  }

  /**
   * {@link StandardImportConnector}s can be grouped to tabs in the JSP forms. <br>
   * The actually chosen tab is marked with an uniquely value in user.imex.current.tabulator. <br>
   * This tool fills the request values of the chosen tab to the given {@link StandardImportConnector} object.
   * 
   * @param sic the {@link StandardImportConnector} object which typically is the object to fill values to
   * @param request the {@link DSWebletRequest} containing the form values
   * @see StandardImportConnector
   * @see DSWebletRequest
   */
  public static void fillStandardImportConnectorPropertiesFromRequest( final StandardImportConnector sic,
      final DSWebletRequest request )
  {
    final String p = request.getParameter( "user.imex.current.tabulator" );
    // Same rules as for export connectors: no parameter means tab 0 and a new connector, and a
    // non-numeric value throws NumberFormatException.
    final int tab = p == null ? 0 : Integer.valueOf( p ).intValue();
    final boolean newConnector = ( p == null );

    String param;

    switch ( tab )
    {
    case 0:
    {
      updateStandardImportConnectorMainProperties(sic, request, newConnector);
      break;
    }
    case 2:
    {
      // the user attribute Rules tabulator was selected
      for (Iterator it = sic.userAttributeImportRulesIterator(); it.hasNext(); )
      {
        final AttributeImportRule rule = (AttributeImportRule) it.next();
        param = request.getParameter(rule.getAttributeName());

        // try next attribute on null
        if ( param == null )
        {
          continue;
        }
        // Unknown values in the field become overwrite (0) rather than being rejected.
        final int val = ImExUtilities.getImportActionFromString(param);
        final boolean changed = BAO.AttributeImportRule().setAction(rule, val);

        // there has been a change in the value
        if ( changed )
        {
          BAO.StandardImportConnector().setChanged(sic, true);
        }
      }
      break;
    }
    case 3:
    {
      // the user group attribute rules was selected
      for (Iterator it = sic.userGroupAttributeImportRulesIterator(); it.hasNext(); )
      {
        final AttributeImportRule rule = (AttributeImportRule) it.next();
        param = request.getParameter(rule.getAttributeName());

        // try next attribute on null
        if ( param == null )
        {
          continue;
        }
        final int val = ImExUtilities.getImportActionFromString(param);
        final boolean changed = BAO.AttributeImportRule().setAction(rule, val);

        // there has been a change in the value
        if ( changed )
        {
          BAO.StandardImportConnector().setChanged(sic, true);
        }
      }

      break;
    }

    // Tab 1 and any other value fill nothing from the request.
    default:
    {
      break;
    }
    }
  }

  /**
   * Fills the main tab of a standard import connector. Text fields change only when sent; check
   * boxes are set from presence alone, since unchecked boxes send nothing.
   */
  private static void updateStandardImportConnectorMainProperties( final StandardImportConnector sic,
      final DSWebletRequest request, final boolean newConnector )
  {
    String param;
    // get the most often occurring properties
    param = request.getParameter( "user.imex.standard.import.connector.alias" );
    if ( param != null )
    {
      BAO.StandardImportConnector().setAlias( sic, param );
    }

    param = request.getParameter( "user.imex.standard.import.connector.description" );
    if ( param != null )
    {
      BAO.StandardImportConnector().setDescription( sic, param );
    }

    // all following attributes are not used in a new Creation process as they are never visible
    if ( newConnector )
    {
      // On creation the check boxes below are not shown, so their absence must not clear the
      // stored flags.
      return;
    }

    param = request.getParameter( "user.imex.standard.import.connector.defaultUserAttributeImportAction" );
    if ( param != null )
    {
      final int val = ImExUtilities.getImportActionFromString( param );
      BAO.StandardImportConnector().setDefaultUserAttributeImportAction( sic, val );
    }

    param = request.getParameter( "user.imex.standard.import.connector.defaultUserGroupAttributeImportAction" );
    if ( param != null )
    {
      final int val = ImExUtilities.getImportActionFromString( param );
      BAO.StandardImportConnector().setDefaultUserGroupAttributeImportAction( sic, val );
    }

    param = request.getParameter( "user.imex.standard.import.connector.exportMetadataToOverride" );
    // Any present value, including "false", sets the flag; only absence clears it.
    BAO.StandardImportConnector().setExportMetadataToOverride( sic, param != null );

    param = request.getParameter( "user.imex.standard.import.connector.validateOnImport" );
    BAO.StandardImportConnector().setToValidateOnImport( sic, param != null );

    param = request.getParameter( "user.imex.standard.import.connector.deleteRolesDifference" );
    BAO.StandardImportConnector().setToDeleteRolesDifference( sic, param != null );

    param = request.getParameter( "user.imex.standard.import.connector.deleteUserAttributeDifference" );
    BAO.StandardImportConnector().setToDeleteUserAttributeDifference( sic, param != null );

    param = request.getParameter( "user.imex.standard.import.connector.deleteUserDifference" );
    BAO.StandardImportConnector().setToDeleteUserDifference( sic, param != null );

    param = request.getParameter( "user.imex.standard.import.connector.deleteUserGroupAttributeDifference" );
    BAO.StandardImportConnector().setToDeleteUserGroupAttributeDifference( sic, param != null );

    param = request.getParameter( "user.imex.standard.import.connector.deleteUserGroupDifference" );
    BAO.StandardImportConnector().setToDeleteUserGroupDifference( sic, param != null );

    param = request.getParameter( "user.imex.standard.import.connector.importRoles" );
    BAO.StandardImportConnector().setToImportRoles( sic, param != null );

    param = request.getParameter( "user.imex.standard.import.connector.importUserAttributes" );
    BAO.StandardImportConnector().setToImportUserAttributes( sic, param != null );

    param = request.getParameter( "user.imex.standard.import.connector.importUserGroupAttributes" );
    BAO.StandardImportConnector().setToImportUserGroupAttributes( sic, param != null );

    param = request.getParameter( "user.imex.standard.import.connector.importUserGroups" );
    BAO.StandardImportConnector().setToImportUserGroups( sic, param != null );

    param = request.getParameter( "user.imex.standard.import.connector.notImportExistingUsers" );
    BAO.StandardImportConnector().setToNotImportExistingUsers( sic, param != null );

    param = request.getParameter( "user.imex.standard.import.connector.notImportExistingUserGroups" );
    BAO.StandardImportConnector().setToNotImportExistingUserGroups( sic, param != null );

    param = request.getParameter( "user.imex.standard.import.connector.insertMissingUserGroups" );
    BAO.StandardImportConnector().setToInsertMissingUserGroups( sic, param != null );

    param = request.getParameter( "user.imex.standard.import.connector.importUsers" );
    BAO.StandardImportConnector().setToImportUsers( sic, param != null );

    param = request.getParameter( "user.imex.standard.import.connector.forceNewPassword" );
    // The form field is forceNewPassword while the stored flag is the force-new-password-on-login
    // setting.
    BAO.StandardImportConnector().setForceNewPasswordOnLogin( sic, param != null );
  }

  /**
   * This utility method returns the Object[][] list to fill the select boxes used for the import rules of the
   * {@link ExportConnector}s.
   * 
   * @param ec the actual ExportConnector which is needed to set the selected option to the right value.
   * @param rsrc the {@link CisResourceBundle} to fill the local name.
   * @param userAttributes a flag indicating whether the display belongs to the user import integer values.
   * @return the <code>Object[][]</code> select option list for display rendering.
   */
  public static Object[][] getSelectOptionList( final ExportConnector ec, final CisResourceBundle rsrc,
      final boolean userAttributes )
  {
    // Each row is {option value, localized label, Boolean selected}; the row index doubles as the
    // integer action, so 0 overwrite, 1 add, 2 append.
    final Object[][] ret = new Object[importActionList.length][3];
    for (int i = 0; i < ret.length; i++ )
    {
      Boolean selected;
      if ( userAttributes )
      {
        // A stored default outside 0..2 selects no row, so the select box falls back to the
        // browser's first option.
        selected = ( i == ec.getDefaultUserAttributeImportAction() );
      }
      else
      {
        selected = ( i == ec.getDefaultUserGroupAttributeImportAction() );
      }
      ret[i][0] = importActionList[i][0];
      ret[i][1] = rsrc.get( importActionList[i][1] );
      ret[i][2] = selected;
    }
    return ret;
  }

  /**
   * This utility method returns the Object[][] list to fill the select boxes used for the import rules of the
   * {@link StandardImportConnector}s.
   * 
   * @param ec the actual StandardImportConnector which is needed to set the selected option to the right value.
   * @param rsrc the {@link CisResourceBundle} to fill the local name.
   * @param userAttributes a flag indicating whether the display belongs to the user import integer values.
   * @return the <code>Object[][]</code> select option list for display rendering.
   */
  public static Object[][] getSelectOptionList( final StandardImportConnector ec, final CisResourceBundle rsrc,
      final boolean userAttributes )
  {
    // Same row layout as for export connectors: index equals action value, columns are value,
    // localized label and selected flag.
    final Object[][] ret = new Object[importActionList.length][3];
    for (int i = 0; i < ret.length; i++ )
    {
      Boolean selected;
      if ( userAttributes )
      {
        selected = ( i == ec.getDefaultUserAttributeImportAction() );
      }
      else
      {
        selected = ( i == ec.getDefaultUserGroupAttributeImportAction() );
      }
      ret[i][0] = importActionList[i][0];
      ret[i][1] = rsrc.get( importActionList[i][1] );
      ret[i][2] = selected;
    }
    return ret;
  }

  /**
   * This utility method returns the Object[][] list to fill the select boxes used for the import rules of the
   * {@link AttributeImportRule}s.
   * 
   * @param rule the actual AttributeImportRule which is needed to set the selected option to the right value.
   * @param rsrc the {@link CisResourceBundle} to fill the local name.
   * @return the <code>Object[][]</code> select option list for display rendering.
   */
  public static Object[][] getSelectOptionList( final AttributeImportRule rule, final CisResourceBundle rsrc )
  {
    final Object[][] ret = new Object[importActionList.length][3];
    for (int i = 0; i < ret.length; i++ )
    {
      // The rule's action is compared against the row index, so the order of importActionList must
      // match the action numbers.
      final Boolean selected = ( i == rule.getAction() );
      ret[i][0] = importActionList[i][0];
      ret[i][1] = rsrc.get( importActionList[i][1] );
      ret[i][2] = selected;
    }
    return ret;
  }

  /**
   * This utilities method returns an <code>Object[][]</code> suitable for rendering the encodings or charsets as option
   * list in JSP files. It delivers also the right selected tag for the given current encoding.
   * 
   * @param currentEncoding a <code>String</code> representing the current selected charset.
   * @param rsrc the {@link CisResourceBundle} representing the current locale information; currently not used.
   * @return the <code>Object[][]</code> select option list for display rendering.
   */
  public static Object[][] getCharsetOptionList( final String currentEncoding, final CisResourceBundle rsrc )
  {
    // Sized from the charset count before iterating; the count and the iterator must describe the
    // same set, or rows are left null or the index runs past the end.
    final Object[][] ret = new Object[LocaleToCharsetMap.setOfCharsetsSize()][3];
    final Iterator charsets = LocaleToCharsetMap.setOfCharsets();
    int i = 0;
    for (; charsets.hasNext(); i++ )
    {
      ret[i][0] = charsets.next();
      // The charset name serves as both the option value and the label, so rsrc is not needed.
      ret[i][1] = ret[i][0];
      // Exact, case-sensitive comparison: "utf-8" does not select "UTF-8", and a null current
      // encoding selects nothing.
      ret[i][2] = ( ret[i][0].equals( currentEncoding ) ? Boolean.TRUE : Boolean.FALSE );
    }
    return ret;
  }

  /**
   * A utility method which delivers the formatted String to create a logging report for an {@link ExportConnector}.
   * 
   * @param userLogin the executing bbUser.
   * @param connectorAlias the ExportConnector alias String for filename building.
   * @return the formatted String to create a logging report for an {@link ExportConnector}.
   */
  public static String getStandardExportReportFilename( final String userLogin, final String connectorAlias )
  {
    final StringBuilder buff = new StringBuilder();
    // Reuses the export directory name, so the report shares its time stamp format and null-login
    // handling, and an empty alias throws the same way.
    buff.append( ImExUtilities.getExportDirectoryName( userLogin, connectorAlias ) );
    buff.append( ".log" );
    return buff.toString();
  }

  /**
   * A utility method which delivers the formatted String to create a logging report for a CSV user import.
   * 
   * @param userLogin the executing bbUser.
   * @param name an import specific String as prefix for identifying the report.
   * @return the formatted String to create a logging report for a CSV user import.
   */
  public static String getCSVImportReportFilename( final String userLogin, final String name )
  {
    // A null name throws here; a null login is appended as the text "null", unlike the export
    // name, which turns null into empty.
    final StringBuilder buff = new StringBuilder( name );
    buff.append( "-" );
    buff.append( "UserCSVImport-" );
    final Date now = Calendar.getInstance().getTime();
    buff.append( sdf.format( now ) );
    buff.append( "-" );
    // The login is not trimmed here, unlike in the standard export and import names.
    buff.append( userLogin );
    buff.append( ".log" );
    return buff.toString();
  }

  /**
   * A utility method which delivers the formatted String to create a logging report for an NDS user import.
   * 
   * @param userLogin the executing bbUser.
   * @param name an import specific String as prefix for identifying the report.
   * @return the formatted String to create a logging report for an NDS user import.
   */
  public static String getNdsImportReportFilename( final String userLogin, final String name )
  {
    // Same shape as the CSV report name, with "NdsUserImport" as the marker; the login is appended
    // untrimmed.
    final StringBuilder buff = new StringBuilder( name );
    buff.append( "-" );
    buff.append( "NdsUserImport-" );
    final Date now = Calendar.getInstance().getTime();
    buff.append( sdf.format( now ) );
    buff.append( "-" );
    buff.append( userLogin );
    buff.append( ".log" );
    return buff.toString();
  }

  /**
   * A utility method which delivers the formatted String to create a logging report for a
   * {@link StandardImportConnector}. It consists of <b>standard-user-import</b>, the connector alias, a current time
   * stamp in the format <b>yyyy-MM-dd-HH-mm-ss</b> and the login of the executing bbUser.
   * 
   * @param userLogin the executing bbUser.
   * @param connectorAlias the StandardImportConnector alias String for filename building.
   * @return the formatted String to create a logging report for a {@link StandardImportConnector}.
   */
  public static String getStandardImportReportFilename( final String userLogin, final String connectorAlias )
  {
    final StringBuilder buff = new StringBuilder();
    buff.append( "standard-user-import" );
    buff.append( "-" );
    buff.append( connectorAlias );
    buff.append( "-" );
    final Date now = Calendar.getInstance().getTime();
    buff.append( sdf.format( now ) );
    buff.append( "-" );
    // A null login throws here, unlike getExportDirectoryName, which accepts null.
    buff.append( userLogin.trim() );
    buff.append( ".log" );
    return buff.toString();
  }

  /**
   * This method is used to create an InputStream from a File using an alternative encoding in case of not proper xml
   * header tags. The first line of the file is replaced by a new xml header.
   * 
   * @param f the File which should be read in.
   * @param encoding the alternative encoding which should be placed in the header description.
   * @return an InputStream following the xml specifications.
   * @throws Exception in case of any IOException while reading the file.
   */
  public static InputStream createAlternativeXmlStream( final File f, final String encoding ) throws Exception
  {
    BufferedReader reader = null;
    try
    {
      InputStream stream = null;
      // A null encoding falls back to the system default charset, which then appears in the new
      // XML declaration.
      final String defaultEncoding = encoding == null ? LocaleToCharsetMap.getSystemDefaultCharset() : encoding;
      final String sep = SysProp.getProperty( "line.separator" );
      final StringBuilder b = new StringBuilder( "<?xml version=\"1.0\" encoding=\"" ).append( defaultEncoding )
          .append( "\"?>" ).append( sep );

      // FileReader decodes with the platform default charset, not the encoding named in the new
      // header.
      reader = new BufferedReader( new FileReader( f ) );

      // The first line is discarded unread on the assumption that it holds the old XML
      // declaration; a file without one loses its first content line.
      String line = ReadLineLimiter.readLine(reader, -1);// ignore first line
      while ( ( line = ReadLineLimiter.readLine(reader, -1) ) != null )
      {
        // Line breaks are normalized to the system separator, and a missing final newline is
        // added.
        b.append( line ).append( sep );
      }
      // The text is encoded with the charset named in the new header, so the bytes match the
      // declared encoding.
      stream = new ByteArrayInputStream( b.toString().getBytes( defaultEncoding ) );
      return stream;
    }
    finally
    {
      if ( reader != null )
      {
        // Closed in finally so the file handle is released even when reading fails; the returned
        // stream is memory-only and holds no file.
        reader.close();
      }
    }
  }
}
