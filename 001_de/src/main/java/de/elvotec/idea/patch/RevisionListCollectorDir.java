/*
 * Directory-tree visitor that passes each visited file through getInfoAbout and records the
 * non-empty info strings by class name. A stack of entered directories tracks the current one so
 * that files in directories whose name ends in CVS are skipped. enterDirectory pushes only when it
 * returns true, so leaveDirectory must be called only for directories that were entered. Class
 * names are taken from the path below WEB-INF/classes.
 */
package de.elvotec.idea.patch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.IDirectoryVisitor;
import de.elvotec.idea.util.StringTool;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RevisionInfo(revision="$Revision: 63101 $", name="$Name: 16.0.0.687_201612052302 $")
public class RevisionListCollectorDir extends RevisionListCollector implements IDirectoryVisitor {
  
  /**
   * Starts with the root directory, which keeps peek in leaveDirectory returning a directory after
   * nested directories are popped.
   */
  private Deque<File> directories = null;
  private String currentDir = null;
  private List<String> knownFilesSorted = null;
  
  /**
   * Mode 0 makes getInfo produce the "className;revision;size;name" format for every class with
   * revision info.
   */
  public RevisionListCollectorDir(File dir, String version) {
    this(dir, version, 0);
  }
  
  public RevisionListCollectorDir(File dir, String version, int mode) {
    super(version,mode);
    directories = new ArrayDeque<File>();
    directories.push(dir);
    this.currentDir = dir.getName();
    this.knownFilesSorted = new ArrayList<String>();
  }

  @Override
  public boolean enterDirectory(File dir) {
    
    String absPath = dir.getAbsolutePath();
    // The path is turned into dotted form so it can be matched against package names.
    absPath = StringTool.replace(absPath, File.separator,".");
    
    for(int i = PatchMngmtConstants.EXCLUDE_PACKAGES.length - 1; i >= 0; i--){
      if (absPath.indexOf(PatchMngmtConstants.EXCLUDE_PACKAGES[i]) >= 0) {
       // The skip message is printed only in reference-list mode; the directory is refused in any
       // mode.
       if((getMode() & RevisionListCollector.MODE_REFLISTCREATION) != 0){
          Console.out.println(PatchMngmtConstants.INFO_TAG + "(skipped) " + PatchMngmtConstants.EXCLUDE_PACKAGES[i]);
       }
        return false;
      }
      
    }
    
    directories.push(dir);
    this.currentDir = dir.getName();
    return true;
  }

  @Override
  public void leaveDirectory(File dir) {
    directories.pop();
    this.currentDir = directories.peek().getName();
  }

  @Override
  public void processFile(File file) {
    
    // skip RDE CVS files
    if (!this.currentDir.endsWith("CVS")) { //NOI18N
      // get the information about the file
      String[] infos = getInfoAbout(file.getAbsolutePath(),file.length());
      
      if (infos != null) {
        String classname = infos[0];
        String infoString = infos[1];
  
        // remember the file only if something was found
        if (infoString != null && infoString.length() > 0) {
          getKnownFiles().put(classname, infoString);
          // In reference-list mode the info string is also kept in visiting order for
          // getKnownFilesSorted.
          if((getMode() & RevisionListCollector.MODE_REFLISTCREATION) != 0){
            knownFilesSorted.add(infoString);
          }
        }
      }
    }
  }
  
  @Override
  protected String getClassnameFromAbsoluteFilename(String absFilePath, int idxSuffix) {
    // "/x/WEB-INF/classes/a/b/C.class" gives "a/b/C", then "a.b.C".
    final String marker = new StringBuilder("WEB-INF").append(File.separator).append("classes").append(File.separator).toString(); //NOI18N
    int idxClassesDir = absFilePath.lastIndexOf(marker);
    String classname = absFilePath.substring(idxClassesDir + marker.length(), idxSuffix);
    classname = StringTool.replace(classname, File.separator, "."); //NOI18N

    return classname;
  }
  
  /**
   * Returns the list itself, so it keeps growing while the walk continues.
   */
  public List<String> getKnownFilesSorted(){
    return knownFilesSorted;
  }

}
