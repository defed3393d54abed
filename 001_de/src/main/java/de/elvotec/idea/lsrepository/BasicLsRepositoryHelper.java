/*
 * Static helpers for editing repository settings: comparing repositories, building one from an
 * attribute, scanning scripts for [#name#] placeholders, converting between Properties and a
 * key=value text, and formatting name lists as wrapped text. fillInNewPlaceholders feeds the
 * result of extractPlaceholders into a Properties map. getEmptyScriptNames starts from
 * getScriptNamesSet and removes each name whose script under the "ddl" child is filled in.
 * buildStringFromCollection can then turn such a name collection into display text. The methods
 * shown keep no state between calls.
 */
package de.elvotec.idea.lsrepository;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbsupport.oajdo.helper.dialog.LsRepositoryOajdo;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Common functionality to handle repository as static accessor class.
 */
@RevisionInfo(revision = "$Revision: 1.14 $",
              name = "$Name: 11.0.0.329_201201102318 $")
public class BasicLsRepositoryHelper extends CommonLsRepositoryHelper implements
  LsRepositoryConstants
{

 /*------------------------------------------------------------------------*/

 public static boolean configEquals(
   LsRepository repository1, LsRepository repository2)
 {
  // Delegates to the first repository's own comparison, so repository1 must not be null, while
  // repository2 is passed through as given.
  return repository1.configEquals(repository2);
 }

 public static LsRepository repositoryFromAttribute(Attribute attr)
 {
  // The concrete type is always LsRepositoryOajdo, whatever the attribute holds; its fields come
  // from fromAttribute.
  LsRepository repository = new LsRepositoryOajdo();
  repository.fromAttribute(attr);
  return repository;
 }

 public static Set<String> getScriptNamesSet()
 {
  // A new mutable set is built on each call, so getEmptyScriptNames can remove entries without
  // affecting later calls; the names match the script rows of LSREPO_PARAMS_ADMINDDL.
  Set<String> scriptNames = new HashSet<String>();
  scriptNames.add("RDEMASTER");
  scriptNames.add("RDEUSER");
  scriptNames.add("project");
  scriptNames.add("archive");
  scriptNames.add("dropdb");
  return scriptNames;
 }

 /** Collects the names of all [#name#] placeholders found in the script. */
 public static Set<String> extractPlaceholders(String skript)
 {
  // A TreeSet keeps names sorted and unique, so a placeholder used twice is reported once; null or
  // empty input returns the empty set.
  Set<String> placeholderSet = new TreeSet<String>();

  if (skript != null && skript.length() > 0)
  {
   int start = 0;
   for (int placeholderStart = skript.indexOf("[#", start);
        placeholderStart != -1;
        placeholderStart = skript.indexOf("[#", start))
   {
    // Skips the two opening characters. For "x[#name#]y" the opener is at 1, so the name starts at
    // 3, the closer is at 7, the name is "name" and the next search starts at 9. "[##]" yields the
    // empty name.
    placeholderStart += 2;

    int placeholderEnd = skript.indexOf("#]", placeholderStart);
    if (placeholderEnd != -1)
    {
     start = placeholderEnd + 2;
     String placeholderName = skript.substring(placeholderStart, placeholderEnd);

     placeholderSet.add(placeholderName);
    }
    else
    {
     // An opener without a closer moves the search past itself, so the loop reaches the next
     // opener or ends instead of finding the same one again.
     start = placeholderStart;
    }
   }
  }

  return placeholderSet;
 }

 public static Properties toProperties(String propertiesString)
 {
  Properties properties = new Properties();

  // Entries are separated by semicolons, CR or LF. Blank entries and entries without '=' are
  // dropped, and a later duplicate key replaces the earlier one.
  StringTokenizer tokenizer = new StringTokenizer(
    propertiesString, ";\r\n");
  while (tokenizer.hasMoreTokens())
  {
   String key = tokenizer.nextToken().trim();
   if (key.length() == 0)
   {
    continue;
   }

   int separatorPos;
   String value;

   value = null;

   // Only the first '=' splits, and only the whole entry was trimmed. So "a = b=c" gives the key
   // "a " and the value " b=c".
   separatorPos = key.indexOf('=');
   if (separatorPos != -1)
   {
    value = key.substring(separatorPos + 1);
    key = key.substring(0, separatorPos);

    properties.setProperty(key, value);
   }
  }

  return properties;
 }

 public static String toString(Properties placeholders)
 {
  StringBuilder result = new StringBuilder();

  // Entries come out in Hashtable iteration order, joined by CRLF with none after the last.
  // toProperties reads the text back as long as no key or value contains ';' or a line break and
  // no key contains '='.
  Iterator<Map.Entry<Object, Object>> iter = placeholders.entrySet().iterator();
  while (iter.hasNext())
  {
   Map.Entry<Object, Object> entry = iter.next();
   result.append(entry.getKey()).append("=").append(entry.getValue());

   if (iter.hasNext())
   {
    result.append("\r\n");
   }
  }

  return result.toString();
 }

 public static void fillInNewPlaceholders(Properties placeholders, String script)
 {
  Collection<String> placeholderSet = extractPlaceholders(script);
  // Removes names already present, so existing values are kept and only new placeholders are
  // added, with empty values.
  placeholderSet.removeAll(placeholders.keySet());

  Iterator<String> placeholderSetIter = placeholderSet.iterator();

  while (placeholderSetIter.hasNext())
  {
   String key = placeholderSetIter.next();

   placeholders.setProperty(key, "");
  }
 }

 public static Collection<String> getEmptyScriptNames(Attribute editAttr)
 {
  Set<String> scriptNames = getScriptNamesSet();

  Attribute ddlAttr = BAO.Attribute().getAttributeByNameNoEx(editAttr, "ddl");
  // Without a "ddl" child, all five names are returned as empty.
  if (ddlAttr != null)
  {
   Iterator<Attribute> scriptsIter = BAO.Attribute().getChildIterator(ddlAttr);
   while (scriptsIter.hasNext())
   {
    Attribute scriptAttr = scriptsIter.next();
    String script = BAO.Attribute().getValue(scriptAttr);

    // A child whose value is null or "" leaves its name in the set. Removing a name that is not in
    // the set has no effect.
    if (script != null && script.length() > 0)
    {
     String scriptName = scriptAttr.getName();
     scriptNames.remove(scriptName);
    }
   }
  }

  return scriptNames;
 }

 public static String buildStringFromCollection(Collection<String> strings)
 {
  return buildStringFromCollection(null, null, strings);
 }

 public static String buildStringFromCollection(
   CisResourceBundle rsrc, String lblPrefix, Collection<String> strings)
 {
  int lastLineCount = 0;
  StringBuilder string = new StringBuilder();

  Iterator<String> stringsIter = strings.iterator();
  while (stringsIter.hasNext())
  {
   String label = stringsIter.next();
   if (rsrc != null)
   {
    // With a bundle, each item is used as a key suffix and its localized text is shown.
    label = rsrc.get(lblPrefix + label);
   }
   string.append(label);

   if (stringsIter.hasNext())
   {
    string.append("; ");
   }

   // A CRLF follows the item that first pushes the total length, including earlier CRLFs, past a
   // multiple of 70. For example, at 72 characters 72/70 gives 1, which is more than 0, so a break
   // is added and the next one comes at 140. Lines can run past 70 because breaks fall only
   // between whole items.
   int lineCount = string.length() / 70;
   if (lineCount > lastLineCount)
   {
    string.append("\r\n");
    lastLineCount = lineCount;
   }
  }

  return string.toString();
 }

}
