/*
 * Reads an attribute declaration from named event parameters and answers which type its values
 * have, which values are allowed, which default applies and which flags are set. newInstance runs
 * the constructor, which takes the type from the Type parameter, and then init, which builds the
 * default and the valid-value entries from the Default and Values parameters. Under CONTENT source
 * both are kept per language, otherwise one list and one default serve every language. Value lists
 * are split with SimpleQuotationTokenizer into ValidValueListEntry matchers that the check methods
 * test input against.
 */
package de.elvotec.idea.bb.declaration.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Perl5Compiler;

@RevisionInfo(revision = "$Revision: 68930 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StandardActionHelper {
  private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
  private static final Logger attribute_declarationLogger = LoggerFactory.getLogger(LoggerConstants.ATTRIBUTE_DECLARATION);

  /**
   * Never null after the constructor runs; when an entry is absent, each flag getter falls back to
   * its default.
   */
  private Map<String, EventParameter> standardParameters;
  /**
   * Handled as text (1), number (2) or true/false (3). It stays 0 when no Type parameter exists;
   * checkType then rejects every value and no valid-value entries are built.
   */
  private int type;
  /**
   * Set by init outside CONTENT source. Under CONTENT it stays null unless type is 3, where it
   * holds the true/false entries that checkType uses.
   */
  private List<ValidValueListEntry> validValues;
  private final AttributeConstants.Source source;
  /**
   * The built-in per-type default, replaced by a parsed Default parameter outside CONTENT; under
   * CONTENT it is the fallback when no localized default fits.
   */
  private String defaultValue;
  private Map<String, String> localizedDefaultValues;
  private List<EventParameter> additionalParameters;
  /**
   * Built only under CONTENT source; a language without a key has no restriction in the validity
   * checks.
   */
  private Map<String, List<ValidValueListEntry>> localizedValidValues;

  /**
   * The only way to construct an instance: init must run after the constructor has set type, since
   * every list and default depends on it.
   */
  public static StandardActionHelper newInstance(AttributeConstants.Source source, Map<String, EventParameter> standardParameters,
                                                 List<EventParameter> additionalParameters) {
    StandardActionHelper result = new StandardActionHelper(source, standardParameters, additionalParameters);
    result.init();
    return result;
  }

  private StandardActionHelper(AttributeConstants.Source source, Map<String, EventParameter> standardParameters,
                               List<EventParameter> additionalParameters) {
    this.source = source;
    this.standardParameters = standardParameters;
    // Null maps and lists become empty ones, so later lookups and loops need no null checks.
    if (this.standardParameters == null) {
      this.standardParameters = Collections.emptyMap();
    }

    this.additionalParameters = additionalParameters;
    if (this.additionalParameters == null) {
      this.additionalParameters = Collections.emptyList();
    }

    EventParameter esp = this.standardParameters.get("DeclarationStandardParam-Type");
    if (esp != null) {
      this.type = BasicStringTool.toInt(esp.getValue(), 1);
    }
  }

  private void init() {
    initDefaultValues();
    if (source == AttributeConstants.Source.CONTENT) {
      this.localizedValidValues = createLocalizedValidValues();
    } else {
      this.validValues = createValidValuesList(standardParameters.get("DeclarationStandardParam-Values"));
    }
  }

  public boolean checkTypeOfAllValues(String[] values) {
    boolean result = true;
    for (String value : values) {
      if (!checkType(value)) {
        result = false;
        break;
      }
    }

    attribute_declarationLogger.trace("{}: StandardActionHelper.checkTypeOfAllValues()", result);

    return result;
  }

  public List<String> checkTypeOfValues(String[] values) {
    List<String> result = new LinkedList<>();

    // A null array yields an empty list; the result keeps the order of the values that pass.
    if (values != null) {
      for (String value : values) {

        if (checkType(value)) {
          result.add(value);
        }
      }
    }

    return result;
  }

  private boolean checkType(String value) {
    boolean result = true;

    if (this.type == 1) {
      // accept any string
    } else if (this.type == 3) {
      // For this type validValues holds only the true/false entries, which match case-sensitively,
      // so "TRUE" fails.
      result = checkValueForValidity(value, this.validValues);
    } else if (this.type == 2) {
      try {
        // Any text that Float.parseFloat accepts passes, for example "1e3"; a null value throws
        // inside the try and counts as invalid.
        Float.parseFloat(value);
      } catch (Exception e) {
        logLogger.info("", e);
        result = false;
      }
    } else {
      result = false;
    }

    return result;
  }

  public void initDefaultValues() {

    // The built-in default from this switch stays whenever the Default parameter is absent or is
    // rejected by the type-specific parser below.
    switch (this.type) {
      case 1:
        this.defaultValue = "";
        break;
      case 2:
        this.defaultValue = "0";
        break;
      case 3:
        this.defaultValue = "false";
        break;
      default:
        this.defaultValue = "";
        break;
    }

    EventParameter defaultValueParam = this.standardParameters.get("DeclarationStandardParam-Default");
    if (defaultValueParam != null) {
      if (source == AttributeConstants.Source.CONTENT) {
        this.localizedDefaultValues = initLocalizedDefaultValues(defaultValueParam.getValue());
      } else {
        if (this.type == 1) {
          initStringDefaultValue(defaultValueParam);
        } else if (this.type == 2) {
          initNumberDefaultValue(defaultValueParam);
        } else if (this.type == 3) {
          initBooleanDefaultValue(defaultValueParam);
        }
      }
    }
  }

  private void initStringDefaultValue(EventParameter defaultValueParam) {
    // Values of two characters or fewer, such as an empty quoted "" pair, keep the default "".
    // Longer ones lose one pair of quotes and then their backslash escapes, so "a\"b" becomes a"b.
    if (defaultValueParam.getValue().length() > 2) {
      StringBuilder paramValue = new StringBuilder(defaultValueParam.getValue());
      removeSurroundingQuotationMarks(paramValue);
      this.defaultValue = removeBackslashEscaping(paramValue).toString();
    }
  }

  private void initNumberDefaultValue(EventParameter defaultValueParam) {
    if (!defaultValueParam.getValue().isEmpty()) {
      try {
        Float.parseFloat(defaultValueParam.getValue());
        // The original text is kept rather than a normalized number, so "1.50" stays "1.50";
        // unparsable text leaves the default "0".
        defaultValue = defaultValueParam.getValue();
      } catch (Exception e) {
        logLogger.warn("StandardActionHelper.initNumberDefaultValue: {} {}", e, defaultValueParam.getValue(), e);
      }
    }
  }

  private void initBooleanDefaultValue(EventParameter defaultValueParam) {
    // Boolean.valueOf ignores case, so "TRUE" gives "true", while any other text, such as "yes",
    // leaves "false".
    Boolean value = Boolean.valueOf(defaultValueParam.getValue());

    if (value) {
      this.defaultValue = "true";
    }
  }

  /**
   * Parses entries like de:"Hallo";en:"Hello" into {de=Hallo, en=Hello}. The tokenizer keeps a ';'
   * that sits inside quotes, and a later entry for the same language replaces an earlier one.
   */
  private Map<String, String> initLocalizedDefaultValues(String values) {
    Map<String, String> result = new HashMap<>();

    SimpleQuotationTokenizer sqt = new SimpleQuotationTokenizer(values, ';');
    while (sqt.hasMoreTokens()) {
      // Token form: <Language>:<string>
      String token = sqt.nextToken().trim();
      try {
        // Only the first ':' splits the token, so the value part may itself contain ':'.
        int index = token.indexOf(':');
        if (index == -1) {
          throw new DataFormatException();
        }

        String language = token.substring(0, index);
        String valueString = token.substring(index + 1).trim();
        if (this.type == 1) {
          // Eval string
          if (valueString.charAt(0) == '"' &&
              valueString.charAt(valueString.length() - 1) == '"' &&
              valueString.length() >= 3) {
            // Text values must be quoted with at least one character inside. Only the quotes are
            // removed here, and backslash escapes stay as written; an empty valueString throws
            // from charAt and is skipped like any other malformed entry.
            valueString = valueString.substring(1, valueString.length() - 1);
            result.put(language, valueString);
          } else {
            throw new DataFormatException();
          }
        } else {
          // Don't eval number or boolean
          if (valueString.length() > 0) {
            result.put(language, valueString);
          }
        }

      } catch (Exception e) {
        logLogger.info("", e);
      }
    }

    return result;
  }

  public boolean multivalue() {
    boolean result = false;

    EventParameter multiValueParam = this.standardParameters.get("DeclarationStandardParam-Multivalue");
    if (multiValueParam != null) {
      result = multiValueParam.getValueAsBoolean();
    }

    attribute_declarationLogger.trace("{}: StandardActionHelper.multivalue()", result);

    return result;
  }

  public int getMultiValueSize() {
    int result = -1;

    EventParameter multiValueParam = this.standardParameters.get("DeclarationStandardParam-MultivalueSize");
    if (multiValueParam != null) {
      result = multiValueParam.getValueAsInt();
    }

    return result;
  }

  public int getMultiValueMode() {
    int result = 0;

    EventParameter multiValueParam = this.standardParameters.get("DeclarationStandardParam-MultivalueMode");
    if (multiValueParam != null) {
      result = multiValueParam.getValueAsInt();
    }

    return result;
  }

  public boolean hidden() {
    boolean result = false;

    EventParameter hiddenParam = this.standardParameters.get("DeclarationStandardParam-Hidden");
    if (hiddenParam != null) {
      result = hiddenParam.getValueAsBoolean();
    }

    return result;
  }

  public boolean encrypted() {
    boolean result = false;

    EventParameter hiddenParam = this.standardParameters.get("DeclarationStandardParam-Encrypted");
    if (hiddenParam != null) {
      result = hiddenParam.getValueAsBoolean();
    }

    return result;
  }

  public boolean sendTask() {
    boolean result = false;

    EventParameter sendTaskParam = this.standardParameters.get("DeclarationStandardParam-SendTask");
    if (sendTaskParam != null) {
      result = sendTaskParam.getValueAsBoolean();
    }

    return result;
  }

  /**
   * Never returns null; for a non-boolean type the list is empty if valuesParam is null or blank.
   */
  public List<ValidValueListEntry> createValidValuesList(EventParameter valuesParam) {
    List<ValidValueListEntry> result = null;

    // Type 3 ignores valuesParam and always gets the fixed true/false pair.
    if (this.type == 3) {
      result = createBooleanValuesList();
    } else {
      if (valuesParam != null && valuesParam.getValue() != null && valuesParam.getValue().trim().length() != 0) {
        switch (this.type) {
          case 1:
            result = createStringValuesList(valuesParam.getValue().trim());
            break;
          case 2:
            result = createNumberValuesList(valuesParam.getValue().trim());
            break;
        }
      }
    }

    // Reached for a missing or blank parameter and for any type other than 1, 2 or 3.
    if (result == null) {
      result = new LinkedList<>();
    }

    return result;
  }

  /**
   * Tokens are separated by ';', each one is a single number or a range <b>from..to</b>.
   */
  private List<ValidValueListEntry> createNumberValuesList(String valuesStr) {
    // For example "1; 3..5; x" yields an entry for 1 and a range from 3 to 5, while "x" fails to
    // parse and is dropped.
    List<ValidValueListEntry> result = new LinkedList<>();

    SimpleQuotationTokenizer sqt = new SimpleQuotationTokenizer(valuesStr, ';');
    while (sqt.hasMoreTokens()) {
      ValidValueListEntry listEntry = createNumberListEntry(sqt.nextToken().trim());

      if (listEntry != null) {
        result.add(listEntry);
      }
    }

    return result;
  }

  /**
   * token can be either one number or a range
   */
  private ValidValueListEntry createNumberListEntry(String token) {
    ValidValueListEntry result = null;

    // The first ".." splits the token, so "1.5..2" gives 1.5 and 2 and negative bounds such as
    // "-5..-1" work; "3.." has an empty upper bound that fails to parse and yields null.
    int pos = token.indexOf("..");
    try {
      if (pos == -1) {
        // There is just one number
        float firstValue = Float.parseFloat(token.trim());

        result = new NumberValueEntry(firstValue);
      } else {
        // There is a range
        String firstValueStr = token.substring(0, pos);
        String secondValueStr = token.substring(pos + 2, token.length());

        float firstValue = Float.parseFloat(firstValueStr.trim());
        float secondValue = Float.parseFloat(secondValueStr.trim());

        result = new RangeValueEntry(firstValue, secondValue);
      }
    } catch (Exception e) {
      logLogger.info("", e);
    }

    return result;
  }

  private List<ValidValueListEntry> createBooleanValuesList() {
    List<ValidValueListEntry> result = new LinkedList<>();
    result.add(new BooleanValueEntry("true"));
    result.add(new BooleanValueEntry("false"));
    return result;
  }

  /**
   * Tokens are separated by ';'. A token <b>"&#123;regex&#125;"</b> is a Perl5 regular expression,
   * any other quoted token is a literal string.
   */
  private List<ValidValueListEntry> createStringValuesList(String valuesStr) {
    List<ValidValueListEntry> result = new LinkedList<>();
    SimpleQuotationTokenizer sqt = new SimpleQuotationTokenizer(valuesStr, ';');

    while (sqt.hasMoreTokens()) {
      String token = sqt.nextToken().trim();

      // Tokens of two characters or fewer, including an empty quoted "" pair, are dropped, and so
      // are tokens not wrapped in double quotes.
      if (token.length() > 2) {

        if (token.length() > 4) {
          if (token.charAt(0) == '"' && token.charAt(1) == '{' &&
              token.charAt(token.length() - 2) == '}' && token.charAt(token.length() - 1) == '"') {
            String pattern = token.substring(2, token.length() - 2);
            Perl5Compiler perl5Compiler = new Perl5Compiler();
            try {
              // Compiling here only checks the pattern. A malformed pattern is skipped, and
              // continue keeps it from being read as a literal string.
              perl5Compiler.compile(pattern);
              RegexValueEntry listEntry = new RegexValueEntry(pattern);
              result.add(listEntry);
            } catch (MalformedPatternException e) {
              e.printStackTrace(Console.ignore);
            }
            continue;
          }
        }

        if (token.charAt(0) == '"' && token.charAt(token.length() - 1) == '"') {
          // Unescaping runs before the outer quotes are cut, so "a\"b" becomes a"b; regex patterns
          // above are stored without unescaping.
          token = removeBackslashEscaping(token);
          StringValueEntry listEntry = new StringValueEntry(token.substring(1, token.length() - 1));
          result.add(listEntry);

        }
      }
    }

    return result;
  }


  public List<String> checkValidityOfValues(List<String> values, String language) {
    // Returns the input list itself when no list applies to the language, otherwise a new list of
    // the passing values in their order, so callers cannot count on getting a copy.
    List<String> result = values;

    List<ValidValueListEntry> validValuesList;
    if (source == AttributeConstants.Source.CONTENT) {
      // Null for a language without a key, and for every language when type is 3, so then nothing
      // is filtered.
      validValuesList = this.localizedValidValues.get(language);
    } else {
      validValuesList = this.validValues;
    }

    if (validValuesList != null) {
      result = new LinkedList<>();

      for (String currentValue : values) {
        boolean isValid = checkValueForValidity(currentValue, validValuesList);

        if (isValid) {
          // only add value if it is valid
          result.add(currentValue);
        }
      }
    }

    return result;
  }

  public boolean checkAllValuesForValidity(String[] values, String language) {
    boolean result = true;

    List<ValidValueListEntry> validValuesList;
    if (source == AttributeConstants.Source.CONTENT) {
      validValuesList = this.localizedValidValues.get(language);
    } else {
      validValuesList = this.validValues;
    }

    // With no list for the language every value is accepted; otherwise the loop stops at the first
    // value that no entry matches.
    if (validValuesList != null) {
      for (String value : values) {
        result = checkValueForValidity(value, validValuesList);
        if (!result) {
          break;
        }
      }
    }

    return result;
  }

  private boolean checkValueForValidity(String value, List<ValidValueListEntry> validValuesList) {
    boolean result = true;
    Iterator<ValidValueListEntry> iter = validValuesList.iterator();
    // An empty list places no restriction and accepts any value; otherwise the first matching
    // entry decides, so with entries 1 and 3..5 the value "4" matches the range.
    if (iter.hasNext()) {
      result = false;

      while (iter.hasNext()) {
        ValidValueListEntry listEntry = iter.next();
        result = listEntry.match(value);

        if (result) {
          break;
        }
      }
    }

    attribute_declarationLogger.trace("{}: StandardActionHelper.checkValueForValidity value={}", result, value);

    return result;
  }

  public String getDefaultValue(Locale locale) {
    String result = this.defaultValue;

    if (source == AttributeConstants.Source.CONTENT) {
      if (this.localizedDefaultValues != null && !this.localizedDefaultValues.isEmpty()) {
        // Tries the string LocaleUtils makes from the whole locale first, then the bare language
        // such as "de", then the built-in default.
        result = this.localizedDefaultValues.get(LocaleUtils.toString(locale));
        if (result == null) {
          result = this.localizedDefaultValues.get(locale.getLanguage());
        }
        if (result == null) {
          result = this.defaultValue;
        }
      }
    }

    return result;
  }


  private Map<String, List<ValidValueListEntry>> createLocalizedValidValues() {
    Map<String, List<ValidValueListEntry>> result = new HashMap<>();

    // For type 3 the true/false list goes into validValues for checkType, and the map stays empty,
    // so the per-language validity checks pass every value.
    if (this.type == 3) {
      this.validValues = createValidValuesList(null);
    } else {
      for (EventParameter valuesParam : this.additionalParameters) {
        // the parameter name is the two-letter language code
        String language = valuesParam.getName();

        if (language.length() == 2) {
          List<ValidValueListEntry> valuesList = createValidValuesList(valuesParam);
          // A language whose list comes out empty gets no key, which leaves it unrestricted.
          if (!valuesList.isEmpty()) {
            result.put(language, valuesList);
          }
        }
      }
    }

    return result;
  }

  private String removeBackslashEscaping(String s) {
    StringBuilder result = new StringBuilder(s);
    removeBackslashEscaping(result);
    return result.toString();
  }

  /**
   * Removes escaping backslashes: <b>\x</b> becomes <b>x</b> and <b>\\</b> becomes <b>\</b>.
   */
  private StringBuilder removeBackslashEscaping(StringBuilder s) {
    // Walking from the end means each deletion shifts only characters already visited. For a pair,
    // i steps back to the first backslash and deletes it, and the loop then moves past the kept
    // one, so a\\b gives a\b; a lone backslash is simply dropped.
    for (int i = s.length() - 1; i != -1; i--) {
      if (s.charAt(i) == '\\') {

        if (i > 0) {
          if (s.charAt(i - 1) == '\\') {
            --i;
          }
        }

        s.deleteCharAt(i);
      }
    }

    return s;
  }

  /**
   * Removes one pair of surrounding double or single quotation marks.
   */
  private StringBuilder removeSurroundingQuotationMarks(StringBuilder s) {
    // Both ends must carry the same kind of mark, so "a' stays as it is, and a bare "" pair is
    // kept because of the length > 2 check.
    if (s.length() > 2 && ((s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
        || (s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\''))) {
      s.deleteCharAt(s.length() - 1);
      s.deleteCharAt(0);
    }

    return s;
  }

}
