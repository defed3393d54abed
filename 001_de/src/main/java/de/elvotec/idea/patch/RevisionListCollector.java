/*
 * Abstract base that turns one class file's embedded revision info into an info string, either for
 * building a reference list or for a difference check, and gathers warnings and errors into a text
 * report. Subclasses walk a directory or a jar, pass each file to getInfoAbout and store non-empty
 * results in knownFiles; only the mapping from path to class name is left to them. The version is
 * either given to the constructor or, in reference-list mode, taken from the first class name
 * seen. corrTerm is recomputed with it, and getInfo adds corrTerm to file sizes.
 */
package de.elvotec.idea.patch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.revision.RevisionInfoBean;
import de.elvotec.common.revision.RevisionInfoTool;
import de.elvotec.common.util.MemoryMonitorStringBuilder;
import de.elvotec.idea.log.Console;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision="$Revision: 66194 $", name="$Name: 16.0.0.687_201612052302 $")
public abstract class RevisionListCollector {
  
  /**
   * Length of the empty keyword "$Name:  $", which is 9.
   */
  private static final int normLength = "$Name:  $".length(); //NOI18N
  
  public static final int MODE_REFLISTCREATION = 1;
  public static final int MODE_DIFFERENCECHECK = 2;
  
  private String version = null;
  /**
   * normLength minus the version's length; version "ABC" gives 9 - 3 = 6, and a null version gives
   * 9.
   */
  private int corrTerm;
  
  private Map<String, String> knownFiles;
  
  private final MemoryMonitorStringBuilder report;

  private final int mode;

  protected RevisionListCollector(String version, int mode) {
    this.version = version;
    this.corrTerm = (version != null) ? RevisionListCollector.normLength - version.length() : RevisionListCollector.normLength;    
    this.mode = mode;
    
    this.knownFiles = new HashMap<String, String>();
    this.report = new MemoryMonitorStringBuilder();
  }
  
  /**
   * idx is the index of the ".class" suffix in the path, so the class name ends there.
   */
  protected abstract String getClassnameFromAbsoluteFilename(String absFilePath, int stringExcludeWhere);
  
  protected String[] getInfoAbout(String absFilePath, long filesize) {
    String[] result = null;
    
    // The file name after the last separator decides the filter: names containing '$'
    // (nested-class files), names without the ".class" suffix and names starting with the meta
    // prefix are skipped.
    String fileName = absFilePath.substring(absFilePath.lastIndexOf(File.separatorChar) + 1);
    
    // filter out all classes to be examined 
    if (   (fileName.indexOf('$') == -1) 
        && (fileName.endsWith(PatchMngmtConstants.TARGETFILE_SUFFIX))
        && (fileName.indexOf(PatchMngmtConstants.POET_META_FILE_PREFIX) != 0)) {
      int idxSuffix = absFilePath.indexOf(PatchMngmtConstants.TARGETFILE_SUFFIX);
      if (idxSuffix < 0) {
        return null;
      }

      String className = getClassnameFromAbsoluteFilename(absFilePath, idxSuffix);
   
      // filter out one of the excluded packages
      for (String excludePackage : PatchMngmtConstants.EXCLUDE_PACKAGES) {
        // Any class whose name starts with an excluded package yields null.
        if (className != null && className.startsWith(excludePackage)) {
          return null;
        }
      }
      
      try {
        // A missing revision info is reported as a warning and an IOException as an error; both
        // leave the result null.
        RevisionInfoBean revisionInfoBean = RevisionInfoTool.getRevisionInfo(absFilePath);
        if (revisionInfoBean.hasInfo()) {
          String info = getInfo(filesize, revisionInfoBean.getName(), className, revisionInfoBean.getRevision());
          result = new String[2];
          result[0] = className;
          result[1] = info;
        }
        else {
          report(PatchMngmtConstants.WARN_TAG + " Revisioninfo not found:" + className);
        }
      } catch (IOException ex) {
        report(PatchMngmtConstants.ERROR_TAG + className + ": cannot get Class - Exception:" + ex.toString());
      }
    }
    return result;
  }
  
  /**
   * In reference-list mode returns "className;revision;size+corrTerm" only when name equals the
   * version and otherwise prints a warning and returns "". In other modes returns
   * "className;revision;size;name" unless the difference-check bit is set and name equals the
   * version, where it returns "". Mode 3 carries the reference bit and takes the first branch.
   */
  public String getInfo( long filesize, String name, String className, String revision) {
    
    
    String result = "";
    
    if((mode & MODE_REFLISTCREATION) != 0){
      
      // The first named class fixes the version for all later classes.
      if(this.version == null && name != null) {
        version = name;
        corrTerm = RevisionListCollector.normLength - version.length();
      }
      
      if (revision != null && name != null) {
        if (name.equals(version)) {
          result += className + ";";
          result += revision + ";";
          // Filesize 1000 with corrTerm 6 gives "a.B;42;1006".
          result += (filesize + corrTerm); 
        }
        else {
          Console.out.println(PatchMngmtConstants.WARN_TAG + className + ": Class  has the wrong tag (version != tag:" + version + " != " + name + ")");
        }
      }
    }
    else if((mode & MODE_DIFFERENCECHECK) == 0 || !name.equals(version)){
      result += className + ";";
      result += revision + ";";
    
      // Only names in "$Name:" keyword form get the corrected size; others keep the raw size
      // marked with "_", e.g. "1000_;".
      if (name.startsWith("$Name:")) { //NOI18N
        result += (filesize + corrTerm)+";";
      }else{
        result += (filesize + "_;");
      }
      
      result += name;
    }
    return result;
    
  }
  
  public int getMode() {
    return mode;
  }
  
  /**
   * Each entry ends with a newline so getReport returns one line per item.
   */
  private void report(String reportItem) {
    this.report.append(reportItem);
    this.report.append('\n');
  }

  public Map<String, String> getKnownFiles() {
    return this.knownFiles;
  }
  
  public String getReport() {
    return report.internString();
  }

  public String getVersion() {
    return this.version;
  }
  
  /**
   * Replaces the map that subclasses fill and getKnownFiles returns.
   */
  public void setKnownFiles(Map<String, String> knownFiles) {
    this.knownFiles = knownFiles;
  }

}
