/*
 * Collects class info strings from the entries of an open jar, reading each entry's revision info
 * from its bytes with ASM's ClassReader. examine goes through all entries, normalises backslashes
 * to slashes and stores non-empty results in knownFiles. An IOException on one entry is logged and
 * the loop continues with the next. Mode is always 0, so getInfo yields the
 * "className;revision;size;name" format.
 */
package de.elvotec.idea.patch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.revision.RevisionInfoBean;
import de.elvotec.common.revision.RevisionInfoTool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.objectweb.asm.ClassReader;

@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class RevisionListCollectorJar extends RevisionListCollector {
  
  private static de.elvotec.logging.api.Logger
  system_configurationLogger = de.elvotec.logging.api.LoggerFactory.getLogger(de.elvotec.liveserver.logging.LoggerConstants.SYSTEM_CONFIGURATION);
  
  /**
   * Used only for reading entries; nothing in this class closes it.
   */
  private JarFile jar = null;
  
  public RevisionListCollectorJar(JarFile jarFile, String version) {
    super(version,0);
    this.jar = jarFile;
  }

  @Override
  protected String getClassnameFromAbsoluteFilename(String absFilePath, int idxSuffix) {
    // Entry "a/b/C.class" gives "a.b.C".
    String classname = absFilePath.substring(0, idxSuffix);
    classname = classname.replace('/', '.');
    return classname;
  }
  
  public void examine() {
    Enumeration entries = this.jar.entries();
    while (entries.hasMoreElements()) {
      try {
        ZipEntry zip = (ZipEntry)entries.nextElement();
        // Backslashes are replaced so the slash-based file name and class name logic works for
        // entries written with either separator.
        String normFileName = zip.getName().replace('\\', '/');
        // ZipEntry.getSize returns -1 when the size is unknown, and that value is passed on
        // unchanged.
        String[] infos = getInfoAbout(normFileName, this.jar.getInputStream(zip), zip.getSize()); 
        if (infos != null) {
          String classname = infos[0];
          String infoString = infos[1];
          // remember the information only if something was found
          if (infoString != null && infoString.length() > 0) {
            getKnownFiles().put(classname, infoString);
          }
        }
      } catch (IOException ex) {
        system_configurationLogger.info("problem with creating patch-overview: ", ex, new Object[] {});
      }
    }
  }
  
  /**
   * Applies the same file filter as the base class but reads from the entry stream. It does not
   * check excluded packages or report missing revision info, and IOExceptions propagate to
   * examine.
   */
  private String[] getInfoAbout(String absFilePath, InputStream inputStream, long filesize) throws IOException {
    
    String[] result = null;
    
    String fileName = absFilePath.substring(absFilePath.lastIndexOf('/') + 1);
    
    // filter out all classes to be examined 
    if (   (fileName.indexOf('$') == -1) 
        && (fileName.endsWith(PatchMngmtConstants.TARGETFILE_SUFFIX))
        && (fileName.indexOf(PatchMngmtConstants.POET_META_FILE_PREFIX) != 0)) {
      int idxSuffix = absFilePath.indexOf(PatchMngmtConstants.TARGETFILE_SUFFIX);
      if (idxSuffix < 0) {
        return null;
      }

      String className = getClassnameFromAbsoluteFilename(absFilePath, idxSuffix);
      ClassReader classReader = new ClassReader(inputStream);
      RevisionInfoBean revisionInfoBean = RevisionInfoTool.getRevisionInfo(classReader);
      if (revisionInfoBean.hasInfo()) {
        String info = getInfo(filesize, revisionInfoBean.getName(), className, revisionInfoBean.getRevision());
        result = new String[] {className, info};
      }
    }
    
    return result;
  }

}
