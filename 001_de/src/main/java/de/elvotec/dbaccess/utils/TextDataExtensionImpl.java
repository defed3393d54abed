package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.group.TextDataExtension;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ContentTextFilter;
import de.elvotec.idea.util.ContentTextFilterImpl;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.StringTool;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * @version $Revision: 67145 $
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 67145 $")
public class TextDataExtensionImpl implements TextDataExtension {

  public String[] splitString(String aText){
    return BasicStringTool.splitString(aText);
  }
  
  /**
   * convert the given document to a string
   */
  public String dom2String(Document doc){
    // Strips the rde namespace declarations from the live document before serialising, so the
    // caller's document is changed as well as the returned string.
    DOMHelper.removeRdeNamespaces(doc.getDocumentElement());
    String result = DOMHelper.toString(doc, false);
    return result;
  }

  public Document toDom(String xml) {
      return XmlDocumentStringHandler.createDocument(xml);
  }
  
  /**
   * compute and set the searchTextStrings / context Text
   * 
   * mode bits 0==1 : create the search text string
   *           1==2 : create the context string
   *           2==4 : create the extracted text
   * 
   * @param params is used as list of tags to extract strings
   * @param useExistingValues use existing values (if values are provided)
   * @param cf the textFilter to use if none is specified, one is created
   * @return the search text string if mode bit 1 is set, otherwise null
   */
  public String computeSearchTextString(TextData dao, int mode, ContentTextFilter cf, Iterator<String> params, boolean useExistingValues) {

    String result = null;
    // Captured before any call below sets entity replacement to true, so a caller-supplied filter
    // that had it off gets it switched back off at the end.
    boolean resetDoReplaceEntities = cf != null && !cf.isDoReplaceEntities();
    ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("TextDataExtensionImpl.computeSearchTextString");
    try {
        boolean hasSearchTextString = BAO.TextData().hasSearchTextString(dao);
        // --- create new or use search text strings
        if ((mode & 1) > 0) {
            if (useExistingValues && hasSearchTextString) {
                result = dao.getSearchTextStrings();
            } else {
                if (cf == null) {
                    cf = new ContentTextFilterImpl();
                }
                // Entity replacement is forced on because the search text is built from markup
                // text.
                cf.setDoReplaceEntities(true);
                result = cf.getFilteredText(BAO.TextData().getText(dao));
                // A null filter result is stored as an empty string, so the search text is marked
                // as computed even for empty content.
                if (result == null) {
                    result = "";
                }
                BAO.TextData().setSearchText(dao, result);
                // Records in the added-redundancy bits that the search text was derived.
                dao.setAddedRedundancyMode(dao.getAddedRedundancyMode() | 1);
            }
        }
        // --- create named tags
        if ((mode & 4) > 0) {
            // Without reuse, all extracted tags are dropped first, so every requested tag is
            // parsed again.
            if (useExistingValues == false) {
                dao.extractedTagsClear();
            }
            if (params != null) {
                StringTool st = null;
                while (params.hasNext()) {
                    String tagName = params.next();
                    // A tag already present is kept, which also means a duplicate name in params
                    // is extracted only once.
                    if (dao.extractedTagsGet(tagName) == null) {
                        // The text is parsed lazily and only once, and only if at least one tag is
                        // really missing.
                        if (st == null) {
                            st = new StringTool(BAO.TextData().getText(dao));
                            st.parseEntities();
                        }
                        String tagValue = st.getTagValue(tagName, false, true);
                        if (tagValue == null) {
                            tagValue = "";
                        }
                        dao.extractedTagsPut(tagName, stringTobyteArray(tagValue));
                        dao.setAddedRedundancyMode(dao.getAddedRedundancyMode() | 4);
                    }
                }
            }
        }
        // --- create context beginning
        if ((mode & 2) > 0) {
            String tagValue = BAO.TextData().getContextBeginningChunk(dao, cf, useExistingValues, false);
            if (tagValue == null || tagValue.length() == 0) {
                if (cf == null) {
                    cf = new ContentTextFilterImpl();
                }
                cf.setDoReplaceEntities(true);
                // Fallback when no beginning chunk exists: the first 220 characters of filtered
                // text, with an empty suffix.
                tagValue = cf.getFilteredText(BAO.TextData().getText(dao), 220, "");
                dao.setAddedRedundancyMode(dao.getAddedRedundancyMode() | 2);
            }
            if (tagValue == null) {
                tagValue = "";
            }
            if (dao.extractedTagsIsEmpty()) {
                dao.extractedTagsClear();
            }
            // Stored under a fixed tag name next to the named tags, as UTF-8 bytes.
            dao.extractedTagsPut("rdeContextstart", stringTobyteArray(tagValue));
        }
        // Only reached without an exception; if a step throws, a caller's filter keeps entity
        // replacement on.
        if (resetDoReplaceEntities) {
            cf.setDoReplaceEntities(false);
        }
    } finally {
        ResponseTimer.endTransaction(rtt);
    }
    return result;

  }

  /**
   * build a context text around the first highlight word, or else return the beginning chunk of the text
   */
  public String prepareContext(TextData dao, List<String> highlightWords, ContentTextFilter cf, String rttPrefix) {

    String context = null;
    ResponseTimeTransaction rttContext = ResponseTimer.beginTransaction("TextDataBao.prepareContext", rttPrefix, " Content Get DisplayItem AS data");
    boolean hasSearchTextString = BAO.TextData().hasSearchTextString(dao);

    // if there are highlight words, find one and extract around
    if (highlightWords != null && !highlightWords.isEmpty()) {
        ResponseTimeTransaction rttContext2 = ResponseTimer.beginTransaction("TextDataBao.prepareContext", rttPrefix, " Content Context Display (markup)");
        if (!hasSearchTextString) {
          // Mode 3 fills both search text and context so the search text can be read below.
          BAO.TextData().computeSearchTextString(dao, 3, cf);
        }
        // Only the first highlight word is searched, case-insensitively.
        String highlight = StringUtils.toLowerCase(highlightWords.get(0));
        int startIndex = 0;
        String testString = dao.getSearchTextStrings();
        String testStringLC = StringUtils.toLowerCase(testString);
        // If the word is not found, context stays null and the beginning chunk is used instead.
        int index = testStringLC.indexOf(highlight, startIndex);
        if (index != -1) {
            // take about 180 chars around the match, extended to word boundaries
            int min = Math.max(index - 90, 0);
            int max = Math.min(min + 180, testString.length());
            if (min > 0) {
                // Moves the start back to just after the previous space; with no space this gives
                // 0.
                min = testString.lastIndexOf(' ', min) + 1;
            }
            // The end is widened only when at least two characters follow it.
            if (max < testString.length()-1) {
                int spacePos = testString.indexOf(' ', max);
                if (spacePos == -1) {
                    max = testString.length();
                } else {
                    max = spacePos;
                }
            }
            // An ellipsis marks text cut off at either end.
            StringBuilder contextBuffer = new StringBuilder(min > 0 ? "... " : "");
            contextBuffer.append(testString.substring(min, max));
            if (testString.length() > max) {
                contextBuffer.append(" ...");
            }
            context = contextBuffer.toString();
        }
        ResponseTimer.endTransaction(rttContext2);
    }

    // if no highlighted context was needed, get the standard context
    if (context == null) {
        context = BAO.TextData().getContextBeginningChunk(dao, cf);
    }

    ResponseTimer.endTransaction(rttContext);
    return context;
  }

  /**
   * convert a byte array to string
   */
  public String byteArrayToString(byte[] bytes) {
      if (bytes == null) {
          return null;
      }
      try {
        // UTF-8 is always supported, so the catch is not reached in practice.
        return new String(bytes, "UTF-8");
      } catch (UnsupportedEncodingException ex) {
        throw new IllegalArgumentException(ex);
      }
  }


  /**
   * convert a string to byte[]
   */
  public byte[] stringTobyteArray(String text) {
    try {
      return text.getBytes("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalArgumentException(ex);
    }
  }

}
