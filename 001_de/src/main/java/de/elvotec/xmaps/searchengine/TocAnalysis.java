/*
 * Compares a project's central TOC file with the TOC files of its search engine repositories and
 * reports, for each document id, where it appears. analyseTocs lists the repository TOCs in the
 * base directory, reads ids out of "<item>" lines, and records presence as a bit mask: bit 0 for
 * the project TOC and one higher bit per repository read. writeTocAnalysisResult runs that
 * analysis, renders the masks as an HTML table with one column per TOC, writes it next to the TOCs
 * and returns the same result. Read and write errors are logged and do not stop the analysis.
 */
package de.elvotec.xmaps.searchengine;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

@RevisionInfo (revision = "$Revision: 1.12 $",
               name = "$Name: 11.0.0.329_201201102318 $")
public class TocAnalysis implements SearchEngineConstants
{

  private static Logger fulltextsearchLogger      = LoggerFactory.getLogger(BasicLoggerConstants.FULLTEXTSEARCH);

  /**
   * the base directory of the search engine repositories
   */
  String                seRepositoryBaseDir;

  // File paths are built by appending names straight to this string, so it has to end with a path
  // separator.
  public TocAnalysis(String seRepositoryBaseDir_)
  {
    seRepositoryBaseDir = seRepositoryBaseDir_;
  }

  // Returns the repository names, the document ids and, in the same order, one presence item per
  // id; with showDifferencesOnly, ids present in every TOC are dropped.
  private TocAnalysisResult analyseTocs(String projectID, boolean showDifferencesOnly)
  {
    List<String> repositories = null;
    List<String> cisToc = null;
    List<TocAnalysisResultItem> presence = null;

    /*
     * First determine all repository names
     */
    repositories = new ArrayList<String>();
    File repDir = new File(seRepositoryBaseDir);
    // For project "P1" a file "P1_v_de.toc" is taken as repository "P1_v_de"; other files are
    // ignored.
    String requiredPrefix = projectID + "_v_";
    String[] potReps = FileHandler.decorate(repDir).list();
    int potRepsSize = potReps.length;
    for (int i = 0; i < potRepsSize; i++)
      if (potReps[i].endsWith(".toc") && potReps[i].startsWith(requiredPrefix))
        repositories.add(potReps[i].substring(0, (potReps[i].length() - ".toc".length())));

    /*
     * Analyse toc file of CIS
     */
    cisToc = new ArrayList<String>();

    BufferedReader reader = null;
    try // reading toc-file of CIS
    {
      // The project's own TOC is read as UTF-8 from "<base><projectID>.toc"; if it cannot be read,
      // the ids read up to the error are kept and the repositories are still compared.
      reader = new BufferedReader(
        new InputStreamReader(new FileInputStream(seRepositoryBaseDir + projectID + ".toc"), "UTF-8"));
      String line = reader.readLine();
      while (line != null)
      {
        // For "<item>abc</item>" the start is 0+6=6 and the end 9, giving "abc"; a line without
        // "</item>" gives an end of -1 and is skipped.
        int docIdStartIdx = line.indexOf("<item>") + 6;
        int docIdEndIdx = line.indexOf("</item>");
        if (docIdStartIdx < docIdEndIdx)
        {
          String docId = line.substring(docIdStartIdx, docIdEndIdx);
          cisToc.add(docId);
        }
        line = reader.readLine();
      }
      reader.close();
    }
    catch (IOException ioEx)
    {
      fulltextsearchLogger.error("examining Project-Repository-Toc of ({}) failed:{}", new Object[]
      { projectID, ioEx.toString() });
    }
    finally
    {
      IOUtils.closeQuietly(reader);
    }

    /*
     * put toc-information in a hashmap
     */
    Map<String, TocAnalysisResultItem> tempHt = new HashMap<String, TocAnalysisResultItem>();

    int cisTocSize = cisToc.size();
    // Ids from the project TOC start with bit 0 only; an id listed twice keeps a single entry,
    // reset to 1.
    long initPresenceCode = 1;
    for (int i = 0; i < cisTocSize; i++)
      tempHt.put(cisToc.get(i), new TocAnalysisResultItem(initPresenceCode));

    // The first repository read marks bit 1 (value 2), the next bit 2 (value 4), and so on; a long
    // mask leaves room for 63 bits.
    long individualPresenceCode = 2;
    TocAnalysisResultItem tempAnalysisResItem = null;
    String currentSeRepositoryName = null;
    for (int repIdx = 0; repIdx < repositories.size(); repIdx++)
    {
      try
      // reading toc-files of SE
      {
        currentSeRepositoryName = repositories.get(repIdx);
        reader = new BufferedReader(new InputStreamReader(
          new FileInputStream(seRepositoryBaseDir + currentSeRepositoryName + ".toc"), "UTF-8"));
        String line = reader.readLine();
        while (line != null)
        {
          int docIdStartIdx = line.indexOf("<item>") + 6;
          int docIdEndIdx = line.indexOf("</item>");
          if (docIdStartIdx < docIdEndIdx)
          {
            String docId = line.substring(docIdStartIdx, docIdEndIdx);
            tempAnalysisResItem = tempHt.get(docId);
            if (tempAnalysisResItem != null)
            {
              tempAnalysisResItem.addPresenceCode(individualPresenceCode);
            }
            else
            {
              // Ids found only in a repository get an entry without bit 0 and are appended to the
              // id list so they also show up in the result.
              tempHt.put(docId, new TocAnalysisResultItem(individualPresenceCode));
              cisToc.add(docId);
            }
          }
          line = reader.readLine();
        }
        reader.close();
        // The bit moves on only after a repository file was read to its end.
        individualPresenceCode <<= 1;
      }
      catch (IOException ioEx)
      {
        fulltextsearchLogger.error("examining SearchEngine-Toc of ({}) failed:{}", new Object[]
        { currentSeRepositoryName, ioEx.toString() });
      }
      finally
      {
        IOUtils.closeQuietly(reader);
      }

    } // for repIdx

    // With two repositories the full mask is 7; an id found in the project TOC and only the second
    // repository has 1|4=5 and is kept.
    if (showDifferencesOnly)
    {
      // remove valid entries
      long presenceCodeOK = (2 << repositories.size()) - 1; // =2^0 + 2^1 + ... + 2^repositories.size
      // Walking backwards keeps the remaining indexes valid while entries are removed.
      for (int i = cisToc.size() - 1; i >= 0; i--)
        if (tempHt.get(cisToc.get(i)).getPresenceCode() == presenceCodeOK)
          cisToc.remove(i);
    }
    // The initial capacity is the project TOC size; the list grows as needed for the added ids.
    presence = new ArrayList<TocAnalysisResultItem>(cisTocSize);
    cisTocSize = cisToc.size();
    for (int i = 0; i < cisTocSize; i++)
      presence.add(tempHt.get(cisToc.get(i)));

    TocAnalysisResult result = new TocAnalysisResult();
    result.setRepositoryNames(repositories);
    result.setDocIds(cisToc);
    result.setPresenceCodes(presence);

    return result;
  }

  // The page is written to "<base><projectID>.toa"; if writing fails, only a log entry is made and
  // the analysis result is still returned.
  public TocAnalysisResult writeTocAnalysisResult(String projectID, boolean showDifferencesOnly)
  {
    TocAnalysisResult result = analyseTocs(projectID, showDifferencesOnly);
    StringBuilder htmlPage = new StringBuilder(
      "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n");
    htmlPage.append("<html>\n<head><meta NAME=\"GENERATOR\" CONTENT=\"CIS/CPS SE_Module\"/>\n");
    htmlPage.append("  <title>Repository-Analysis-Result of ").append(projectID).append("</title>\n");
    htmlPage.append("</head>\n<body>\n");
    htmlPage.append("  <table width=\"100%\" border=\"2\">\n");
    List namesOfRepositories = result.getRepositoryNames();
    int nrOfExaminedSeReps = namesOfRepositories.size();
    // Two columns besides the repositories: the document id and the project TOC.
    htmlPage.append("  <tr><th colspan=\"").append(nrOfExaminedSeReps + 2).append("\">");
    htmlPage.append("Repository-Analysis-Result of ").append(projectID);
    if (showDifferencesOnly)
      htmlPage.append(" <font color=\"#A00000\"> - differences</font>");
    htmlPage.append("<br>(created: ").append(new Date(System.currentTimeMillis()).toString()).append(")</th></tr>\n");
    htmlPage.append("  <tr>\n");
    htmlPage.append("    <th>Document-ID</th>\n");
    htmlPage.append("    <th><a href=\"").append(projectID).append(".toc\">").append(projectID).append(
      "-CIS-TOC</a></th>\n");
    for (int i = 0; i < nrOfExaminedSeReps; i++)
    {
      htmlPage.append("    <th><a href=\"").append(namesOfRepositories.get(i)).append(".toc\">").append(
        namesOfRepositories.get(i)).append("</a></th>\n");
    }
    htmlPage.append("  </tr>\n");
    List docIds = result.getDocIds();
    List presenceCodes = result.getPresenceCodes();
    int nrOfDocIds = docIds.size();
    for (int i = 0; i < nrOfDocIds; i++)
    {
      htmlPage.append("  <tr>\n");
      htmlPage.append("    <td>").append(docIds.get(i)).append("</td>\n");
      long presenceCode = ((TocAnalysisResultItem) presenceCodes.get(i)).getPresenceCode();
      // Bit 0 fills the project TOC column with "x"; an empty cell gets a non-breaking space so
      // the border is still drawn.
      htmlPage.append("    <td align=\"center\">").append((presenceCode & 1) != 0 ? "x" : "&nbsp;").append(
        "</td>\n");
      // The mask starts at 2 and doubles per column, matching the order in which analyseTocs
      // assigned the repository bits.
      long presenceCodeMask = 2;
      for (int repNr = 0; repNr < nrOfExaminedSeReps; repNr++)
      {
        htmlPage.append("    <td align=\"center\">").append((presenceCode & presenceCodeMask) != 0 ? "x" : "&nbsp;")
          .append("</td>\n");
        presenceCodeMask <<= 1;
      }
      htmlPage.append("  </tr>\n");
    }
    htmlPage.append("  </table>\n");
    htmlPage.append("</body>\n</html>\n");
    
    FileWriter fw = null;
    BufferedWriter writer = null;
    try
    {
      fw = new FileWriter(seRepositoryBaseDir + projectID + ".toa");
      writer = new BufferedWriter(fw);
      writer.write(htmlPage.toString());
      writer.close();
    }
    catch (IOException ioEx)
    {
      fulltextsearchLogger.error("writing TOC-Analysis-Result of {} failed:{}", new Object[]
      { projectID, ioEx.toString() });
    }
    finally
    {
      // Closing the buffered writer also closes the file writer beneath it; both are closed
      // quietly so an earlier error is not hidden.
      IOUtils.closeQuietly(writer);
      IOUtils.closeQuietly(fw);
    }
    return result;
  }

  // Holds three lists that are filled by analyseTocs: repository names in the order of their bits,
  // document ids, and presence items lined up by index with the ids.
  public static class TocAnalysisResult
  {
    private List repositoryNames;
    private List docIds;
    private List presenceCodes;

    public List getRepositoryNames()
    {
      return repositoryNames;
    }

    public void setRepositoryNames(List repositoryNames)
    {
      this.repositoryNames = repositoryNames;
    }

    public List getDocIds()
    {
      return docIds;
    }

    public void setDocIds(List docIds)
    {
      this.docIds = docIds;
    }

    public List getPresenceCodes()
    {
      return presenceCodes;
    }

    public void setPresenceCodes(List presenceCodes)
    {
      this.presenceCodes = presenceCodes;
    }

  }

  // Bit mask of the TOCs containing one document id: bit 0 for the project TOC, bit n for the n-th
  // repository read.
  public static class TocAnalysisResultItem
  {
    private long presenceCode;

    public TocAnalysisResultItem(long code)
    {
      presenceCode = code;
    }

    public long getPresenceCode()
    {
      return presenceCode;
    }

    public void setPresenceCode(long code)
    {
      presenceCode = code;
    }

    public void addPresenceCode(long code)
    {
      // Bits are ORed, so a repeated id in the same TOC leaves the mask unchanged.
      presenceCode |= code;
    }
  }

}
