/*
 * Gathers runtime and configuration details as lists of text lines for display: SysProp
 * properties, fixed groups of JVM, user and OS properties, a recursive listing of a directory
 * tree, the server host and JVM memory figures. getInfoSys builds the full report by calling head
 * for each section frame, the fixed-key property groups, getDirectory on the reddot.basedir value,
 * and brok_dir to split path-like values into one entry per line. The methods share no mutable
 * state; the list helpers append to the list they are given and return that same list. Most
 * failures are caught and logged or printed, and whatever lines were added up to that point are
 * kept.
 */
package de.elvotec.idea.bb.div;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.DSInetAddress;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

@RevisionInfo(revision = "$Revision: 66393 $", name = "$Name: 16.0.0.687_201612052302 $")

public class SystemConfig {

  private static final Logger logger = LoggerFactory.getLogger(
      LoggerConstants.LOG);

  public static final String PROP_DEFAULT_LANGUAGE = "reddot.locale.default.language";
  public static final String PROP_DEFAULT_COUNTRY = "reddot.locale.default.country";

  /**
   * Every member is static, so instances are never needed.
   */
  private SystemConfig() {
  }

  /**
   * Result holds each directory path relative to dirItem, starting with "" for dirItem itself,
   * plus "dir=file" entries for its files; if dirItem is not a directory the list is empty.
   */
  public static List<String> getDirectory(String dirItem) {
    List<String> sysDir = new ArrayList<String>();
    sysDir = recurseInDir(sysDir, dirItem, dirItem);
    return sysDir;
  }

  /**
   * Each SysProp property becomes "key = value", followed by the default locale's language and
   * country; if iterating the properties throws, the exception is logged and the two locale lines
   * are still appended.
   */
  public static List<String> getRegistry() {
    List<String> regVec = new ArrayList<String>();
    try {
      for (Iterator<String> e = SysProp.propertyNames(); e.hasNext(); ) {
        String key = e.next();
        String value = SysProp.getProperty(key);
        regVec.add(key + " = " + value);
      }
    } catch (Exception e) {
      logger.info("", e);
    }

    regVec.add("SysProp.getDefLanguage() = " + LocaleUtils.getLanguage(LocaleUtils.getDefaultLocale()));
    regVec.add("SysProp.getDefCountry() = " + LocaleUtils.getDefaultLocale().getCountry());
    return regVec;
  }

  /**
   * The array is sized to the property count before copying the keys into it; if copying or
   * sorting throws, the exception is logged and the array is returned as it stands, possibly
   * unsorted.
   */
  public static String[] getSystempropArray() {
    Properties sysprops = SysProp.getProperties();
    String[] sysVec = new String[sysprops.size()];
    try {
      sysVec = sysprops.keySet().toArray(sysVec);
      Arrays.sort(sysVec);
    } catch (Exception e) {
      logger.info("", e);
    }
    return sysVec;
  }

  /**
   * keyOld is the union of the fixed keys used by propJava, propJVM, propUser, sysSpecif and
   * javaDir, so this returns only the properties those groups do not already show, sorted by name,
   * as "key = value".
   */
  public static List<String> additionalProp() {
    List<String> pAdd = new ArrayList<String>();
    String[] keyOld = { "java.specification.name", "java.version",
        "java.specification.version", "java.vendor",
        "java.specification.vendor", "java.vendor.url",
        "java.vendor.url.bug", "java.compiler", "java.home",
        "java.class.version", "java.ext.dirs", "java.io.tmpdir",
        "java.awt.graphicsenv", "java.awt.fonts", "java.awt.printerjob",
        "java.vm.name", "java.vm.specification.name", "java.vm.version",
        "java.vm.specification.version", "java.vm.vendor",
        "java.vm.specification.vendor", "java.vm.info", "user.name",
        "user.home", "user.region", "user.language", "user.timezone",
        "user.dir", "reddot.basedir", "os.name", "os.version", "os.arch",
        "path.separator", "file.separator", "line.separator",
        "sun.io.unicode.encoding", "file.encoding", "file.encoding.pkg",
        "awt.toolkit", "java.class.path", "java.library.path",
        "sun.boot.class.path", "sun.boot.library.path" };
    try {
      List<String> l = new ArrayList<String>(SysProp.getProperties().stringPropertyNames());
      Collections.sort(l);
      for (String key : l){
        boolean isNew = true;
        // The scan does not stop at a match; it only clears isNew, so each key is compared against
        // every fixed key.
        for (String keyOld1 : keyOld) {
          if (key.equals(keyOld1)) {
            isNew = false;
          }
        }
        if (isNew) {
          pAdd.add(key + " = " + SysProp.getProperty(key));
        }
      }
    } catch (Exception e) {
      logger.info("", e);
    }
    return pAdd;
  }

  private static List<String> recurseInDir(List<String> dirVec, String dirItem, String basedir) {
    File       file = new File(dirItem);
    if (file.isDirectory()) {
      // Paths are made relative by cutting off the basedir prefix: with basedir "/opt/rd" and
      // dirItem "/opt/rd/conf", path is "/conf" and a file a.xml is added as "/conf=a.xml".
      String   path = dirItem.substring(basedir.length());
      dirVec.add(path);
      // If the listing returns null, for example on an I/O error or when access is denied, only
      // the directory's own path is added.
      String[] list = FileHandler.decorate(file).list();
      if (list == null)
        return dirVec;
      // Two passes over the listing make all files of a directory appear before any of its
      // subdirectories, which are then walked depth-first.
      for (String name : list) {
        File subfile = new File(dirItem, name);
        if (subfile.isFile())
          dirVec.add(path + '=' + subfile.getName());
      }
      for (String name : list) {
        File subfile = new File(dirItem, name);
        if (subfile.isDirectory())
          recurseInDir(dirVec, dirItem + File.separatorChar + name, basedir);
      }
    }
    return dirVec;
  }

  public static long getFileLength(String path, String name) {
    File file = new File(path, name);
    // File.length returns 0 when the file does not exist.
    return file.length();
  }

  /**
   * Builds "hostname/address", followed by "/alias" only when the server alias is non-empty; any
   * NullPointerException during the lookup leaves the result as the empty string.
   */
  public static String getHost() {
    String local_IP = "";
    try {
      ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);

      DSInetAddress addr = serverInfo.getServerIpAddress();
      String serverAlias = serverInfo.getServerAlias();
      if (serverAlias != null && serverAlias.length() > 0) {
        serverAlias = "/" + serverAlias;
      } else {
        serverAlias = "";
      }
      local_IP = addr.getHostName() + "/" + addr.getHostAddress() + serverAlias;
    }
    catch (NullPointerException npe) {
      npe.printStackTrace(Console.ignore);
    }

    return local_IP;
  }


  public static String getLastModi(String path, String name) {
    File file = new File(path, name);
    // File.lastModified returns 0 for a missing file, so the epoch date is formatted in that case.
    Date date = new Date(file.lastModified());
    Locale local_user = LocaleHelper.getInstance().getDefaultLocale();
    // Date style FULL and time style 2, which is DateFormat.MEDIUM, in the locale from
    // LocaleHelper.
    return String.valueOf(DateFormat.getDateTimeInstance(DateFormat.FULL, 2, local_user).format(date));
  }

  /**
   * dblo true gives the raw byte count; false gives decimal megabytes.
   */
  public static String getTotalMem(boolean dblo) {
    long m_byte = Runtime.getRuntime().totalMemory();
    String val;
    if (dblo) {
      val = String.valueOf(m_byte);
    } else {
      // The first division is integer division, so the remainder is dropped before conversion:
      // 1,234,567 bytes becomes 1234 and then 1.234.
      double d_byte = m_byte / 1000;
      d_byte /= 1000;
      val = Double.toString(d_byte);
    }
    return val;
  }

  public static String getFreeMem(boolean dblo) {
    long m_byte = Runtime.getRuntime().freeMemory();
    String val;
    if (dblo) {
      val = String.valueOf(m_byte);
    } else {
      // Same truncating conversion as in getTotalMem.
      double d_byte = m_byte / 1000;
      d_byte /= 1000;
      val = Double.toString(d_byte);
    }
    return val;
  }

  /**
   * Entries use "key=value" without spaces, unlike getRegistry; a SecurityException skips all
   * remaining keys and returns what was collected.
   */
  public static List<String> propJava() {
    List<String> pJava = new ArrayList<String>();
    String[] key = { "java.specification.name", "java.version",
        "java.specification.version", "java.vendor",
        "java.specification.vendor", "java.vendor.url",
        "java.vendor.url.bug", "java.compiler", "java.home",
        "java.class.version", "java.ext.dirs", "java.io.tmpdir",
        "java.awt.graphicsenv", "java.awt.fonts", "java.awt.printerjob" };
    try {
      for (String key1 : key) {
        pJava.add(key1 + "=" + SysProp.getProperty(key1));
      }
    } catch (SecurityException e) {
      e.printStackTrace(Console.ignore);
    }
    return pJava;
  }

  public static List<String> propJVM() {
    List<String> vmJava = new ArrayList<String>();
    String[] key = { "java.vm.name", "java.vm.specification.name",
        "java.vm.version", "java.vm.specification.version",
        "java.vm.vendor", "java.vm.specification.vendor", "java.vm.info" };
    try {
      for (String key1 : key) {
        vmJava.add(key1 + "=" + SysProp.getProperty(key1));
      }
    } catch (SecurityException e) {
      e.printStackTrace(Console.ignore);
    }
    return vmJava;
  }

  public static List<String> propUser() {
    List<String> userJava = new ArrayList<String>();
    String[] key = { "user.name", "user.home", "user.region", "user.language",
        "user.timezone", "user.dir" };
    try {
      for (String key1 : key) {
        userJava.add(key1 + "=" + SysProp.getProperty(key1));
      }
    } catch (SecurityException e) {
      e.printStackTrace(Console.ignore);
    }
    return userJava;
  }

  /**
   * Same pattern as propJava, except line.separator is escaped so its control characters become
   * visible.
   */
  public static List<String> sysSpecif() {
    List<String> spcJava = new ArrayList<String>();
    String[] key = { "reddot.basedir", "os.name", "os.version", "os.arch",
        "path.separator", "file.separator", "line.separator",
        "sun.io.unicode.encoding", "file.encoding", "file.encoding.pkg",
        "awt.toolkit" };
    try {
      for (String key1 : key) {
        if ("line.separator".equals(key1)) {
          String val = SysProp.getProperty(key1);
          StringBuilder lnsep = new StringBuilder();
          // Each '\n' and '\r' is replaced by a backslash and a letter, so "\r\n" is shown as the
          // four characters \r\n.
          for (int j = 0; j < val.length(); j++) {
            if ( val.charAt(j) == '\n') {
              lnsep.append("\\n");
            } else if (val.charAt(j) == '\r') {
              lnsep.append("\\r");
            } else {
              lnsep.append(val.charAt(j));
            }
          }
          spcJava.add(key1 + "=" + lnsep);
        } else {
          spcJava.add(key1 + "=" + SysProp.getProperty(key1));
        }
      }
    } catch (SecurityException e) {
      e.printStackTrace(Console.ignore);
    }
    return spcJava;
  }

  /**
   * These values are lists of paths; getInfoSys passes each entry to brok_dir so that every path
   * gets its own line.
   */
  public static List<String> javaDir() {
    List<String> dirJava = new ArrayList<String>();
    String[] key = { "java.class.path", "java.library.path",
        "sun.boot.class.path", "sun.boot.library.path"
    };
    try {
      for (String key1 : key) {
        dirJava.add(key1 + "=" + SysProp.getProperty(key1));
      }
    } catch (SecurityException e) {
      e.printStackTrace(Console.ignore);
    }
    return dirJava;
  }

  /**
   * Sections appear in this order: server host, all SysProp properties, Java, JVM, User, System
   * specification, Java directory, JVM memory, the reddot.basedir tree and additional properties;
   * any exception ends the report early and the partial list is returned.
   */
  public  static List<String> getInfoSys() {
    char separatorChar = File.separatorChar;
    List<String> systemInfo = new ArrayList<String>();
    try {
      systemInfo = SystemConfig.head(systemInfo, "DS Server   " + getHost(), true);
      systemInfo = SystemConfig.head(systemInfo, "RedDot Configuration", false);

      // These properties come out in SysProp iteration order, unsorted.
      for (Iterator<String> e = SysProp.propertyNames(); e.hasNext(); ) {
        String key = e.next();
        String value = SysProp.getProperty(key);
        systemInfo.add(key + " = " + value);

      }
      systemInfo.add(" ");
      systemInfo = SystemConfig.head(systemInfo, "System properties", true);
      systemInfo = SystemConfig.head(systemInfo, "Java", false);
      for (Iterator<String> e = SystemConfig.propJava().iterator(); e.hasNext(); ) {
        systemInfo.add(e.next());
      }
      systemInfo.add(" ");
      systemInfo = SystemConfig.head(systemInfo, "JVM", false);
      for (Iterator<String> e = SystemConfig.propJVM().iterator(); e.hasNext(); ) {
        systemInfo.add(e.next());
      }
      systemInfo.add(" ");
      systemInfo = SystemConfig.head(systemInfo, "User", false);
      for (Iterator<String> e = SystemConfig.propUser().iterator(); e.hasNext(); ) {
        systemInfo.add(e.next());
      }

      systemInfo.add(" ");
      systemInfo = SystemConfig.head(systemInfo, "System specification", false);
      for (Iterator<String> e = SystemConfig.sysSpecif().iterator(); e.hasNext(); ) {
        systemInfo.add(e.next());
      }

      systemInfo.add(" ");
      systemInfo = SystemConfig.head(systemInfo, "Java directory", false);
      for (Iterator<String> e = SystemConfig.javaDir().iterator(); e.hasNext(); ) {
        systemInfo = SystemConfig.brok_dir(systemInfo, e.next());
      }
      systemInfo.add(" ");
      systemInfo = SystemConfig.head(systemInfo, "JVM Memory", false);
      systemInfo.add(" ");
      systemInfo.add("TotalMemory = " + getTotalMem(true) + "  Bytes");
      systemInfo.add("FreeMemory  = " + getFreeMem(true) + "  Bytes");

      systemInfo.add(" ");
      systemInfo = SystemConfig.head(systemInfo, "RedDot directory", false);

      String value = SysProp.getProperty("reddot.basedir");
      systemInfo.add(" ");
      systemInfo.add("reddot.basedir = " + value);
      for (Iterator<String> e = SystemConfig.getDirectory(value).iterator(); e.hasNext(); ) {
        value = e.next();
        // Turns getDirectory's "dir=file" form into a path such as "/conf/a.xml"; any '=' inside a
        // file or directory name is replaced too.
        value = value.replace('=', separatorChar);
        systemInfo.add(value);
      }
        systemInfo.add(" ");
        systemInfo = SystemConfig.head(systemInfo, "Additional properties", false);
        for (Iterator<String> e = SystemConfig.additionalProp().iterator(); e.hasNext(); ){
          systemInfo = SystemConfig.brok_dir(systemInfo, e.next());
        }
        systemInfo.add(" ");
    } catch (Exception e) {
      logger.info("", e);
    }
    return systemInfo;
  }

  //Appends a framed section header with the title centered
  public static List<String> head(List<String> headVec, String title, boolean sub) {
    int idx = 0;
    int spl = 1;

    StringBuilder zeile = new StringBuilder();
    int len = title.length();
    // idx is half the title length minus one, used to pull the title left so it sits near the
    // middle of the 70-character frame.
    if (len > 1)
      idx = len/2 -1;
    if ( sub )
      zeile.append("V");
    else
      zeile.append("*");
    // spl counts the characters on the line so far, starting at 1 for the border character. For
    // "JVM": idx 0, so 33 spaces are added and spl reaches 34, then 37 after the title.
    for (int i = 0; i < 33 - idx; i++, spl++) {
      zeile.append(" ");
    }
    zeile.append(title);
    spl = spl + len;
    // Pads up to column 69 so the closing border lands at position 70 ("JVM": 32 spaces). A long
    // title leaves no padding and makes the line wider than the frame.
    for (int i = spl; i < 69; i++){
      zeile.append(" ");
    }
    if ( sub )
      zeile.append("V");
    else
      zeile.append("*");

    headVec.add("   ");
    headVec.add("======================================================================");
    // Sections with sub set use 'V' borders and end without a closing rule; other sections use '*'
    // and are closed by a second '=' rule.
    if ( sub )
      headVec.add("V                                                                    V");
    else
      headVec.add("*                                                                    *");
    headVec.add(zeile.toString());
    if ( sub )
      headVec.add("V                                                                    V");
    else {
      headVec.add("*                                                                    *");
      headVec.add("======================================================================");
    }
    headVec.add("   ");
    return headVec;
  }

  public static List<String> brok_dir(List<String> dirVect, String val) {
    int idx = 0;
    String value = val;

    // The separator is read from SysProp and not from File.pathSeparator.
    String pathSeparator = SysProp.getProperty("path.separator");
    // A blank line is added before each split value to separate entries.
    dirVect.add(" ");
    while (idx > -1) {
      idx = value.indexOf(pathSeparator);
      if (idx == -1) {
        dirVect.add(value);
        return dirVect;
      }
      // Each piece keeps its trailing separator, and the "key=" prefix stays on the first piece:
      // with ':' as the separator, "p=a:b" becomes "p=a:" and "b", while "a:" ends with an empty
      // last line.
      String m_dir = value.substring(0, idx + 1);
      value = value.substring(idx + 1);
      dirVect.add(m_dir);

    }
    return dirVect;
  }

}
