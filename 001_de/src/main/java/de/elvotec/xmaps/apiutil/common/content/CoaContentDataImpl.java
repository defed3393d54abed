/*
 * Wraps a backend ContentData and exposes its blob stream, text, MIME type, size, encoding and
 * locale through BAO helpers and BlobStreamHandler. Text access requires content data whose type
 * code is 2; otherwise getText and setText throw UnsupportedOperationException, and getEncoding
 * returns null.
 */
package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.idea.bb.cache.blob.BlobStreamHandler;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

@RevisionInfo(revision = "$Revision: 65591 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentDataImpl implements CoaContentData {
  private final ContentData contentData;

  public CoaContentDataImpl(ContentData contentData) {
    this.contentData = contentData;
  }

  public ContentData getRealContentData() {
    return contentData;
  }

  @Override
  public InputStream getStream() {
    return BlobStreamHandler.getStream(contentData.getBlob());
  }

  @Override
  public String getText() {
    assertIsText();
    return BAO.TextData().getText((TextData) contentData);
  }

  @Override
  public void setStream(InputStream stream, int streamSize, String textEncoding) throws UnsupportedEncodingException {
    // For text data, the encoding is checked, stored, and extracted tags are cleared before the
    // blob is written. An unsupported name therefore leaves the data unchanged, and a null name
    // makes Charset.isSupported throw IllegalArgumentException.
    if (isText()) {
      if (!Charset.isSupported(textEncoding))
        throw new UnsupportedEncodingException(textEncoding);

      ((TextData) contentData).setEncoding(textEncoding);
      ((TextData) contentData).extractedTagsClear();
    }
    BLOB blob = contentData.getBlob();
    // A blob is created and attached on first write, so data without a blob can still receive a
    // stream.
    if (blob == null) {
      blob = BAO.BLOB().newBLOB();
      contentData.setBlob(blob);
    }
    BlobStreamHandler.setStream(blob, stream, streamSize);
  }

  @Override
  public void setText(String text) {
    assertIsText();
    BAO.TextData().setText((TextData) contentData, text);
  }

  @Override
  public String getMimeType() {
    return BAO.ContentData().getMimeType(contentData);
  }

  @Override
  public void setMimeType(String mimeType) {
    BAO.ContentData().setMimeType(contentData, mimeType);
  }

  @Override
  public long getSize() {
    // The reported size is the cache size kept by the backend.
    return BAO.ContentData().getCacheSize(contentData);
  }

  @Override
  public String getEncoding() {
    if (isText())
      return ((TextData) contentData).getEncoding();
    return null;
  }

  @Override
  public boolean isText() {
    return BAO.ContentData().getContentDataType(contentData) == 2;
  }

  private void assertIsText() {
    if (!isText())
      throw new UnsupportedOperationException("non textual contentdata (isText==false)");
  }

  @Override
  public Locale getLocale() {
    return BAO.ContentData().getLocale(contentData);
  }

}
