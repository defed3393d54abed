package de.elvotec.idea.bb.user.imex;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.filesystem.FileHelper;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.LocaleToCharsetMap;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserCSVImportUtils implements UserCSVImportConstants {

  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.USER_IMEX);

  // no instances allowed
  private UserCSVImportUtils() {
  }

  public static String[][] getDynamicSelectBoxContent(WebletSession session, String name) {

    String[][] ret = (String[][]) null;
    // get the default resource, no need to get a localized resource bundle
    // of the users language because all labels are already in the user's language
    CisResourceBundle defRsrc = session.getResourceBundle();
    if ("SeparatorSelect".equals(name)) {
      // create return object
      ret = new String[COLUMN_SEPARATORS.length][2];
      // fill it
      for (int i = 0; i < ret.length; i++) {
        ret[i][0] = COLUMN_SEPARATORS[i][0];
        // TODO: check these labels
        ret[i][1] = defRsrc.get(COLUMN_SEPARATORS[i][1]);

      }
      return ret;
    }
    if ("TextBlockSeparator".equals(name)) {
      ret = new String[BLOCK_SEPARATORS.length][2];
      int i = 0;
      // The loop stops before the last entry, and i keeps its final value, so only the last
      // separator gets a localized label below; the others are shown as they are.
      for (i = 0; i < BLOCK_SEPARATORS.length - 1; i++) {
        ret[i][0] = BLOCK_SEPARATORS[i][0];
        ret[i][1] = BLOCK_SEPARATORS[i][1];
      }
      // Relies on BLOCK_SEPARATORS having at least one entry; an empty array would make ret[-1]
      // throw here.
      ret[i][0] = BLOCK_SEPARATORS[i][0];
      ret[i][1] = defRsrc.get("UserCSVImport" + BLOCK_SEPARATORS[i][1]);
      return ret;
    }
    if ("FileEncoding".equals(name)) {
      // The array is sized from setOfCharsetsSize(); this relies on the iterator returning exactly
      // that many entries, or rows stay null or the index overflows.
      ret = new String[LocaleToCharsetMap.setOfCharsetsSize()][2];
      Iterator it = LocaleToCharsetMap.setOfCharsets();
      int i = 0;
      while (it.hasNext()) {
        String charset = (String) it.next();
        ret[i][0] = charset;
        ret[i][1] = charset;
        i++;
      }
      return ret;
    }
    if ("FieldType".equals(name)) {
      ret = new String[FIELD_TYPES.length][2];
      for (int i = 0; i < ret.length; i++) {
        // The option value is the index into FIELD_TYPES, which getDialogueDefinitionFromFieldType
        // and getColumnDefinitionEditSuffixField read back as 0..3.
        ret[i][0] = Integer.toString(i);
        ret[i][1] = defRsrc.get(FIELD_TYPES[i]);
      }
      return ret;
    }
    if ("UserField".equals(name)) {
      ret = new String[UserImExHelper.csvImportProperties.length][2];
      for (int i = 0; i < UserImExHelper.csvImportProperties.length; i++) {
        ret[i][0] = UserImExHelper.csvImportProperties[i];
        ret[i][1] = defRsrc.get("SELECT" + UserImExHelper.csvImportProperties[i]);
      }
      return ret;
    }
    if ("AttributeRule".equals(name)) {
      // get all available attribute names from iarules
      IoletRequest namesRequest = new IoletRequestImpl(IoletCache.IoletAlias.IARULES, "GetAttributeRuleTree", null);
      Attribute rulesAttr = null;
      try {
        IoletResponse namesResponse = session.executeIoletRequest(namesRequest);
        rulesAttr = (Attribute) namesResponse.getValue();
      } catch (Exception e) {
        logger.info("User Import/Export [UserCSVImportUtils.getDynamicSelectionBoxContent]", e);
      }
      // rulesAttr is null when no rule tree could be obtained
      if (rulesAttr == null) {
        ret = new String[1][2];
      } else {
        // One extra row is reserved at index 0 for the "no.select" choice; the rules go into rows
        // 1..childsSize().
        ret = new String[rulesAttr.childsSize() + 1][2];
      }
      ret[0][0] = "no.select";
      // An empty but present rule tree shows the "no rules" label while still returning only the
      // placeholder row.
      ret[0][1] = defRsrc.get(rulesAttr != null && !rulesAttr.childsIsEmpty() ? RULE_SELECT_MSG : NO_RULES_AVAILABLE_MSG);
      if (rulesAttr == null)
        return ret;

      // fill it...
      Iterator childIterator = BAO.Attribute().getChildIterator(rulesAttr);
      // If the child iterator is null, the rows after index 0 stay null although they were
      // allocated.
      if (childIterator != null) {
        int i = 1;
        while (childIterator.hasNext()) {
          Attribute child = (Attribute) childIterator.next();
          Attribute languageAttr = BAO.Attribute().getAttributeByNameNoEx(child, "language");
          String ruleName = child.getName();
          String language = null;
          if (languageAttr != null) {
            // the language attribute may exist without a value
            if (BAO.Attribute().get(languageAttr) != null) {
              String tmp = BAO.Attribute().get(languageAttr);
              // A whitespace-only language counts as no language, so the stored value becomes
              // "[][rule]".
              language = tmp.trim().length() > 0 ? tmp : null;
            }
          }
          ret[i][0] = createRuleAttributeValue(language, ruleName);
          ret[i][1] = getRuleDisplayName(ruleName);
          i++;
        }
      }
      return ret;
    } // endif (name.equals("AttributeRule"))

    // An unknown name returns null rather than an empty array.
    return ret;
  } // end getDynamicSelectBoxContent

  /**
   * @return fixed prefix for all labels
   */
  public static String getLabelPrefix() {

    return "UserCSVImport";
  }

  public static String getResourceKey(String suffix) {

    return getLabelPrefix() + suffix;
  }

  /*
   * the following definitions map HTML fields names onto property names of classes
   * so that the form's setter methods can be called automatically
   */

  /**
   * the first dimension is the HTML field's name, the second
   * designates to which property of CSVImportConfig this name
   * refers
   */
  public static final String[][] csvConfigFields = {{"description", "description"},
      {"ImportAction", "userImportAction"}, {"UserDelete", "deleteUserBeforeImport"},{"NotImportExistingUsers","toNotImportExistingUsers" },
      {"InsertUserGroups", "insertUserGroups"}, {"GroupsDelete", "removeUserFromAllGroups"},
      {"RolesDelete", "removeAllRolesFromUser"}, {"AttributesDelete", "deleteAllAttributesFromUser"},
      {"TemplateUser", "templateUser"}, {"HeaderFirstLine", "headerFirstLine"}, {"SeparatorSelect", "separatorSelect"},
      {"SeparatorIndividual", "userDefinedSeparator"}, {"TextBlockSeparator", "textBlockSeparator"},
      {"FileEncoding", "fileEncoding"}, {"ImportFrom", "importFrom"}, {"ImportFileName", "importFileName"},
      {"DeleteFileAfter", "deleteFileAfter"}, {"forcePassword","forceNewPasswordOnLogin"}

  }; // end csvConfigFields

  /**
   * the first dimension is the HTML field's name, the second
   * designates to which property of ColumnDefinition this name
   * refers
   */
  public static final String[][] columnDefinitionFields = {{"FieldType", "fieldType"}, {"UserField", "userField"},
      {"ColumnBinding", "columnBinding"}, {"ColumnValue", "columnValue"}, {"DefaultValue", "defaultValue"},
      // this one is special, take care when changing
      {"OnError", "onError"},
      // the following fields contain data that will be ignored
      // based on the value of fieldType, so they needn't get
      // inserted onto ColumnDefinition when the page is submitted
      {"AttributePath", "attributePath"}, {"AttributeRule", "attributeRule"},
      {"AttributeImportAction", "attributeAction"}, {"AttributeImportMultivalue", "attributeMultivalued"},
      {"AttributeImportSepChar", "attributeValueSeparator"}, {"RetainUserValue", "retainExistingValue"}};

  /**
   * Both maps are filled once in the static block below and only read afterwards; they depend on
   * csvConfigFields and columnDefinitionFields being initialized first, which their textual order
   * guarantees.
   */
  private static final Map<String, String> fieldsToPropertyNames = MemoryManager.register(UserCSVImportUtils.class
      .getName()
      + ":fields", new HashMap<String, String>());
  private static final Map<String, String> columnDefinitionProperties = MemoryManager.register(UserCSVImportUtils.class
      .getName()
      + ":columns", new HashMap<String, String>());


  static {
	  int i;
    for (i = 0; i < csvConfigFields.length; i++) {
      fieldsToPropertyNames.put(csvConfigFields[i][0], csvConfigFields[i][1]);
    }
    for (i = 0; i < columnDefinitionFields.length; i++) {
      columnDefinitionProperties.put(columnDefinitionFields[i][0], columnDefinitionFields[i][1]);
    }
  }

  /**
   * Returns null both for an unknown field name and when CSVImportConfig has no matching bean
   * getter/setter pair; the introspection error is only printed to Console.ignore.
   */
  public static PropertyDescriptor getAssociatedConfigPropertyDescriptor(String fieldName) {

    String propertyName = fieldsToPropertyNames.get(fieldName);
    if (propertyName == null) {
      return null;
    }
    Class clazz = CSVImportConfig.class;
    PropertyDescriptor desc = null;
    try {
      desc = new PropertyDescriptor(propertyName, clazz);
    } catch (IntrospectionException ie) {
      ie.printStackTrace(Console.ignore);
    }
    return desc;
  }

  /**
   * Same contract as getAssociatedConfigPropertyDescriptor, but resolved against ColumnDefinition.
   */
  public static PropertyDescriptor getAssociatedColumnDefinitionPropertyDescriptor(String fieldName) {

    String propertyName = columnDefinitionProperties.get(fieldName);
    if (propertyName == null) {
      return null;
    }
    Class clazz = ColumnDefinition.class;
    PropertyDescriptor desc = null;
    try {
      desc = new PropertyDescriptor(propertyName, clazz);
    } catch (IntrospectionException ie) {
      ie.printStackTrace(Console.ignore);
    }
    return desc;
  }

  /**
   * creates a string representation of an attribute rule
   * for storage in ColumnDefinition
   *
   * @param language the language of the attribute rule's name
   * @param ruleName the name of the attribute rule
   * @return the string representation for ColumnDefinition
   */
  public static String createRuleAttributeValue(String language, String ruleName) {

    // Produces "[lang][rule]" or "[][rule]"; getRuleDisplayName parses exactly this shape, so both
    // must change together. Brackets inside the rule name would break that parsing.
    return (language != null ? ("[" + language + "]") : "[]") + "[" + ruleName + "]";
  }

  /**
   * creates the rule name as used by iarules in config_rs from a pair of
   * language and rule name
   *
   * @param language the language of the rule or null when no language is set
   * @param ruleName the name of the rule
   * @return the rule name as used in config_rs
   */
  public static String createAttributeRuleName(String language, String ruleName) {

    // A null language leaves the name unchanged, otherwise the result is "rule:lang", e.g.
    // "Rule1:de".
    if (language == null) {
      return ruleName;
    }
    return ruleName + ":" + language;
  }

  /**
   * Maps "Set" to 0 and "Add" to 1; the comparison is case-sensitive, so "add" falls through to 2.
   */
  public static int getAttributeAction(String name) {

    if ("Add".equals(name)) {
      return 1;
    } else {
      if ("Set".equals(name)) {
        return 0;
      }
    }
    // "Append" and anything unknown
    return 2;
  }

  /**
   * returns an ordered list of all files in a given directory
   * that match a given extension
   *
   * @param directory the directory to search
   * @param extension the file extension to look for (e.g.: txt, xls, zip, etc.)
   * @return an ordered list of matching files in the given directory
   */
  public static String[] getImportFiles(File directory, final String extension) {

    FileFilter filter = new FileFilter() {
      public boolean accept(File file) {
        // An empty or blank extension accepts every readable file. The extension test is a plain
        // suffix match, so "txt" also matches "atxt".
        if (extension == null || extension.trim().length() == 0) {
          return file.isFile() && file.canRead();
        } else {
          return file.isFile() && file.canRead() && file.getName().endsWith(extension);
        }
      }
    };
    // Comparator 3 sets the order of the returned names.
    File[] files = FileHelper.getFilesInOrder(directory, filter, FileHelper.getComparator(3));
    // A null result, for example for a missing directory, becomes an empty array so callers never
    // get null.
    if (files == null) {
      return new String[] {};
    }

    String ret[] = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      ret[i] = files[i].getName();
    }
    return ret;

  }

  /**
   * associates a field type with the Dialogue definition to use
   *
   * @param fieldType the field type as an integer number, encoded as String (from form input)
   * @return the name of the Dialogue definition to use
   */
  public static String getDialogueDefinitionFromFieldType(String fieldType) {
    // An unparsable or unknown type falls back to the user field dialogue, the same as type 0.
    int type = BasicStringTool.toInt(fieldType, 0);
    switch (type) {
      case 0:
        return "USER_FIELD_DIALOGUE_DEF";
      case 1:
        return "ATTRIBUTE_DIALOGUE_DEF";
      case 2:
        return "ROLE_DIALOGUE_DEF";
      case 3:
        return "USER_GROUP_DIALOGUE_DEF";
      default:
        return "USER_FIELD_DIALOGUE_DEF";
    }
  }

  /**
   * @param attrValue the value associated with the rule's attribute name
   * @return the rules display name (name with attached language, if any)
   */
  public static String getRuleDisplayName(String attrValue) {
    if (attrValue == null || attrValue.trim().length() == 0)
      return ""; // no rule

    // have rule
    String ruleName = "";
    String ruleLanguage = null;

    if (attrValue.indexOf(']') > -1) {
      // cut 1st char pos, last char pos
      ruleName = attrValue.substring(attrValue.indexOf(']') + 2, attrValue.lastIndexOf(']'));
      // A ']' at index 1 means the first bracket pair is empty, so no language was stored.
      if (attrValue.charAt(1) == ']') {
        // no language
        ruleLanguage = null;
      } else {
        // have language
        ruleLanguage = attrValue.substring(1, attrValue.indexOf(']'));
      }
    } else {
      ruleName = attrValue;
    }
    // A name like "Rule1:de" (the form of createAttributeRuleName) is split here, so "Rule1:de"
    // displays as "Rule1 - de". A language found in brackets wins over one after the colon.
    int langSepIdx = ruleName.indexOf(":");
    if (langSepIdx > -1) {
      // strip language
      String tmp = ruleName.substring(0, langSepIdx);
      // This check always holds because indexOf returned a valid position; a trailing colon yields
      // an empty language and a display such as "Rule1 - ".
      if (ruleLanguage == null && ruleName.length() >= langSepIdx + 1) {
        // take the language from the rule name if none was given in brackets
        ruleLanguage = ruleName.substring(langSepIdx + 1);
      }
      ruleName = tmp;
    }
    return ruleName + (ruleLanguage != null ? " - " + ruleLanguage : "");
  }

  /**
   * maps a fieldType onto the suffix of the Dialate DEF file used
   * for column definition management
   *
   * @param fieldType the field type as an integer number, encoded as String (from form input)
   * @return the suffix of the Dialate DEF file used in column definition management
   */
  public static String getColumnDefinitionEditSuffixField(String fieldType) {
    // Unlike getDialogueDefinitionFromFieldType, an unparsable or unknown type yields null here,
    // so callers must handle null.
    int type = BasicStringTool.toInt(fieldType, -1);
    switch (type) {
      case 0:
        return "UserCSVImportField";
      case 1:
        return "UserCSVImportAttribute";
      case 2:
        return "UserCSVImportRole";
      case 3:
        return "UserCSVImportGroup";
      default:
        return null;
    }
  }

} // end UserCSVImportUtils
