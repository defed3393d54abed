/*
 * Builds a fixed table from language codes to charset names when the class loads, and answers
 * which charset to use for a Locale. The static block first reads the supported-encodings file
 * under the var directory into a sorted set, keeping only names the JVM supports. Each mapping is
 * then checked against that set, and any unsupported encoding is replaced by the system default
 * charset. getCharset tries the full locale string, then the bare language, then the system
 * default, which itself uses the default locale's language and falls back to the file.encoding
 * property.
 */
package de.elvotec.idea.bb.weblet.support;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.ReadLineLimiter;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;

@RevisionInfo(
    revision = "$Revision: 64345 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class LocaleToCharsetMap {

  /**
   * Keys are language codes, plus one language_country key (zh_TW). Only the static block adds
   * entries, through addMapping, so the table is fixed once the class has loaded.
   */
  private static final Map<String, String> map;
  /**
   * Encoding names from the supported-encodings file that the JVM also supports. The set is
   * created before the read starts, so if the file cannot be read it stays empty.
   */
  private static Set<String> tset;

  static {
    // This call must come first, because addMapping checks each encoding against tset. With an
    // empty set, every language would be mapped to the system default.
    initSupportedEncodings();
    map = new HashMap();
    addMapping("ar", "ISO-8859-6");
    addMapping("be", "ISO-8859-5");
    addMapping("bg", "ISO-8859-5");
    addMapping("ca", "ISO-8859-1");
    addMapping("cs", "ISO-8859-2");
    addMapping("da", "ISO-8859-1");
    addMapping("de", "ISO-8859-1");
    addMapping("el", "ISO-8859-7");
    addMapping("en", "ISO-8859-1");
    addMapping("es", "ISO-8859-1");
    addMapping("et", "ISO-8859-1");
    addMapping("fi", "ISO-8859-1");
    addMapping("fr", "ISO-8859-1");
    addMapping("he", "ISO-8859-8");
    addMapping("hr", "ISO-8859-2");
    addMapping("hu", "ISO-8859-2");
    addMapping("is", "ISO-8859-1");
    addMapping("it", "ISO-8859-1");
    addMapping("iw", "ISO-8859-8");
    addMapping("ja", "SJIS");
    addMapping("ko", "EUC_KR");
    addMapping("lt", "ISO-8859-2");
    addMapping("lv", "ISO-8859-2");
    addMapping("mk", "ISO-8859-5");
    addMapping("nl", "ISO-8859-1");
    addMapping("no", "ISO-8859-1");
    addMapping("pl", "ISO-8859-2");
    addMapping("pt", "ISO-8859-1");
    addMapping("ro", "ISO-8859-2");
    addMapping("ru", "ISO-8859-5");
    addMapping("sh", "ISO-8859-5");
    addMapping("sk", "ISO-8859-2");
    addMapping("sl", "ISO-8859-2");
    addMapping("sq", "ISO-8859-2");
    addMapping("sr", "ISO-8859-5");
    addMapping("sv", "ISO-8859-1");
    addMapping("tr", "ISO-8859-9");
    addMapping("uk", "ISO-8859-5");
    addMapping("zh", "EUC_CN");
    addMapping("zh_TW", "Big5");
  }

  private static void initSupportedEncodings() {
    BufferedReader reader = null;
    tset = new TreeSet();
    File encodingFile
        = FileAccessUtils.createFile(FileNames.getVarDir(), FileNames.SUPPORTEDENCODINGS_DEFAULTPATH);
    try {
      reader = new BufferedReader(
          new InputStreamReader(DSIOMonitorUtils.newInputStream(encodingFile), "UTF-8"));

      String enc_line;
      // Lines starting with / or # are skipped as comments. Of any other line only the first
      // whitespace-separated token is kept, so trailing text is ignored and blank lines yield
      // nothing.
      while ((enc_line = ReadLineLimiter.readLine(reader, -1)) != null) {
        enc_line = enc_line.trim();
        if (!enc_line.startsWith("/") && !enc_line.startsWith("#")) {
          StringTokenizer st = new StringTokenizer(enc_line, " \n\r\t");
          if (!st.hasMoreTokens()) {
            continue;
          }
          String encoding = st.nextToken();
          // Names the JVM cannot use are dropped. A syntactically illegal name makes
          // Charset.isSupported throw, and the catch below then ends reading, keeping only the
          // names added so far.
          if (encoding != null && Charset.isSupported(encoding)) {
            tset.add(encoding);
          }
        }
      }
      reader.close();
    }
    catch (Exception oe) {
      Console.out.println("Cannot init the encoding schemes.");
      oe.printStackTrace(Console.err);
    }
    finally {
      IOUtils.closeQuietly(reader);
    }
  }

  private static void addMapping(String language, String encoding) {
    // getSystemDefaultCharset reads the map, which during the static block holds only the entries
    // added so far. For example, with default language ru, an unsupported encoding for ar falls
    // back to file.encoding, because ru is added later in the block.
    if (!tset.contains(encoding)) {
      encoding = getSystemDefaultCharset();
    }
    map.put(language, encoding);
  }

  /**
   * The zh_TW key can match only in this first lookup, because getLanguage never returns an
   * underscore. Any other zh locale that has no full-string entry gets EUC_CN from the language
   * lookup.
   */
  public static String getCharset(Locale loc) {
    // first: try language & country
    String charSet = map.get(LocaleUtils.toString(loc));
    if (charSet != null) {
      return charSet;
    }
    // default to only language
    charSet = map.get(loc.getLanguage());
    if (charSet != null) {
      return charSet;
    }
    // fallback to platform default
    return getSystemDefaultCharset();
  }

  /* Return set of supported charsets */
  public static Iterator<String> setOfCharsets() {
    // The set is a TreeSet, so names come out in ascending String order.
    return tset.iterator();
  }

  public static int setOfCharsetsSize() {
    return tset.size();
  }

  public static String getSystemDefaultCharset() {
    Locale systemLocale = Locale.getDefault();
    String language = systemLocale.getLanguage();
    String encoding = map.get(language);
    // A default language without a mapping falls back to the file.encoding property, read through
    // SysProp.
    return (encoding != null) ? encoding : SysProp.getProperty("file.encoding");
  }

  private LocaleToCharsetMap() {}
}
