/*
 * Shared constants for the patch management code: file name suffixes and prefixes that select
 * which class files are examined, tags that prefix report lines and mark sections of difference
 * strings, and placeholder version values that PatchMngmtHelper groups under OTHERPATCHES. The
 * private constructor keeps the class from being instantiated.
 */
package de.elvotec.idea.patch;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision="$Revision: 63723 $", name="$Name: 16.0.0.687_201612052302 $")
public class PatchMngmtConstants {

  public static final String REVISIONLISTFILANAMESUFFIX = "-revlist.txt";
  
  public static final String JAR_EXTENSION = ".jar";
  
  public static final String VERSION_PREFIX = "Version:"; //NOI18N
  public static final String KNOWN_MODULES_KEY = "knownModules"; //NOI18N
  public static final String VCS_REV_FIELD = "RDE_VCS_REVISION";
  public static final String VCS_NAME_FIELD = "RDE_VCS_NAME";
  /**
   * Prefixes that RevisionListCollector and RevisionListCollectorDir put in front of report and
   * console lines.
   */
  public static final String ERROR_TAG = "RFC_ERROR: "; //NOI18N
  public static final String WARN_TAG  = "RFC_WARN: "; //NOI18N
  public static final String INFO_TAG  = "RFC_INFO: "; //NOI18N
  
  /**
   * RevisionListCollector examines only files that end in this suffix and do not start with
   * POET_META_FILE_PREFIX.
   */
  public static final String TARGETFILE_SUFFIX = ".class"; //NOI18N
  public static final String POET_META_FILE_PREFIX = "_pt_meta"; //NOI18N
  
  public static final String[] INCLUDE_PACKAGES = new String[] {"de.elvotec", "sun.net.www.protocol.rdedirect."};
  /**
   * Empty, so the exclusion loops in RevisionListCollector and RevisionListCollectorDir never
   * match anything.
   */
  public static final String[] EXCLUDE_PACKAGES = new String[]  {
  };
  /**
   * Jar name patterns written as regular expressions.
   */
  public static final String[] EXCLUDED_RDLS_JARNAMES = new String[]  {
    "rdls-openaccess-.*",
    "otds-rde-resource-.*",
    "otds-client-.*",
    "otds-basics-.*",
    "otds-idea-blobs-.*",
    "rdls-xt-.*",
    "rdls-compat.*",
    "rdls-axis1.*",
    "rdls-axis2-wsdl.*",
    "rdls-internal.*",
    "rdls-setup-.*-init.*"
  };

  /** Unknown deployed version. */
  public static final String VALUE_UNKNOWN = "unknown";
  /** Unaccessible deployed version file.*/  
  public static final String VALUE_UNACCESSIBLE = "unaccessible";
  /** Undefined deployed version file. */
  public static final String VALUE_UNDEFINED = "undefined";
  
  /** Tag. */
  public static final String TAG_LOCAL = "LOCAL";
  /** Tag. */
  public static final String TAG_REF = "REF";
  
  /**
   * Hidden contructor.
   */
  private PatchMngmtConstants() {
    // hidden
  }
  
}
