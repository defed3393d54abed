/*
 * Adds an interceptor layer to XmlContentData objects that keeps their text and its BLOB in step.
 * addInterceptor wraps the given chain in a LogicEnhancement with layer id 3 and returns that as
 * the new head, so callers must use the returned value. The layer normalizes locale strings, loads
 * text lazily from the BLOB on first read, and on each write stores the text into the BLOB, clears
 * the cached DOM and recomputes the search text. prettyPrint is a separate static helper that
 * parses and reformats an XML string.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.blob.BLOBImpl;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.XmlContentDataImpl;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;

@RevisionInfo(
        revision = "$Revision: 65591 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class XmlContentDataUtils
{

  /**
   * normalize the input xml using DOMHelper.prettyPrint
   * 
   * @param docStr
   *          xml document as a String
   * @return xml document as a String (prettyPrint)
   */
  public static String prettyPrint(String docStr)
  {
    Document xmlDoc = XmlDocumentStringHandler.createDocument(docStr);
    String result = DOMHelper.prettyPrint(xmlDoc);
    return result;
  }

  public static DAOBase.InterceptorImpl addInterceptor(XmlContentDataImpl root,
      DAOBase.InterceptorImpl interceptorChain)
  {
    DAOBase.InterceptorImpl result = interceptorChain;
    // Layer id 3 is kept by the wrapper and reused when setText creates a BLOB interceptor.
    result = new LogicEnhancement(root, result, 3);

    return result;
  }

  /**
   * add the specific logic for XmlContentData
   */
  @RevisionInfo(
      revision = "$Revision: 65591 $",
      name = "$Name: 16.0.0.687_201612052302 $")
  private static class LogicEnhancement
      extends XmlContentDataImpl.Wrapper
  {
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    public LogicEnhancement(XmlContentDataImpl root, DAOBase.InterceptorImpl next, int layerId)
    {
      super(root, next, layerId);
    }

    @Override
    public void setLocaleString(String newValue)
    {
      String result = newValue;
      // Non-empty values go through locale parsing and back so that they are stored in normalized
      // form; null or empty values pass through unchanged.
      if (!BasicStringTool.isEmptyString(newValue))
      {
        // --- Avoid to store invalid locales
        result = LocaleUtils.toString(LocaleUtils.toLocale(newValue));
      }
      super.setLocaleString(result);
    }

    @Override
    public String getText()
    {
      String text = super.getText();

      // Null text is decoded from the BLOB and stored with super.setText, so later reads skip the
      // decoding; with no BLOB the text stays null.
      if (text == null)
      {
        BLOBImpl.Interceptor blob = getBlob();
        if (blob != null)
        {
          byte[] data = BAO.BLOB().getData((BLOB) blob.getRoot());
          try
          {
            if (getEncoding() == null)
            {
              // A missing encoding is set to UTF-8 on the object itself, not only used for this
              // decoding. If decoding fails, the error is logged and the text stays null.
              setEncoding("UTF-8");
            }
            text = new String(data, getEncoding());
          }
          catch (UnsupportedEncodingException e)
          {
            logLogger.info("", e);
          }
        }
        super.setText(text);
      }
      return text;
    }

    @Override
    public void setText(String newValue)
    {
      // Null is stored as empty text.
      if (newValue == null)
      {
        newValue = "";
      }
      super.setText(newValue);

      // --- store the data as text
      try
      {
        BLOBImpl.Interceptor blob = getBlob();

        // A BLOB is created on demand and wrapped at this wrapper's own layer.
        if (blob == null)
        {
          blob = (BLOBImpl.Interceptor) DAOBase.getInterceptor(BAO.BLOB().newBLOB(), getLayerId());
          setBlob(blob);
        }

        if (getEncoding() == null)
        {
          setEncoding("UTF-8");
        }

        BAO.BLOB().setData((BLOB) blob.getRoot(), newValue, getEncoding());
      }
      catch (UnsupportedEncodingException e)
      {
        logLogger.info("", e);
      }

      // Clearing the cached DOM forces a reparse from the new text; the search text is then
      // recomputed from the root object.
      setDocDOM(null);
      setDynamic(true);
      BAO.TextData().recomputeSearchTextString((TextData) getRoot());
    }
  }
}
