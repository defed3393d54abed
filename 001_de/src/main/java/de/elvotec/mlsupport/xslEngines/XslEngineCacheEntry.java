package de.elvotec.mlsupport.xslEngines;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.DRPCacheEntry;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;

import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.Locale;

import org.w3c.dom.Document;

/** 
 * This class represents a single cache entry of the XslEngineCache. It holds a pool of prepared
 * XSL engines for one stylesheet.
 * 
 * @see XslEngineCache
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XslEngineCacheEntry extends DRPCacheEntry<LinkedList<SoftReference<XslEngine>>> {

  private XslEntryKey xslEntryKey;
  private Document stylesheet;
  private Locale locale;

  /**
   * This is the Constructor for the XslEngineCacheEntry.
   * 
   * @param key the key for the cacheEntry.
   * @param stylesheet the stylesheet used to prepare the engines.
   */
  public XslEngineCacheEntry(XslEntryKey key, Document stylesheet) {
    super(new LinkedList<SoftReference<XslEngine>>());
    this.stylesheet = stylesheet;
    this.xslEntryKey = key;
    // Base size of an empty pool; getXslEngine resets the size back to this value.
    setSize(15000);
    // The lease is 600000 ms, which is ten minutes.
    setLeasingTime(60*10*1000);
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /**
   * Returns the engine to the local queue. The size will be increased by the document size.
   */
  public void returnXslEngine(XslEngine xslEngine) {
    // The list itself is the lock shared with getXslEngine.
    LinkedList<SoftReference<XslEngine>> xslEngines = getValue();
    synchronized (xslEngines) {
      // Added at the front, so the most recently returned engine is reused first.
      xslEngines.addFirst(new SoftReference<XslEngine>(xslEngine));
      // Each pooled engine adds the document size to the entry size; taking one out subtracts it
      // again.
      incSize(getDocumentRequestProtocol().getDocumentSize());
    }
  }

  /**
   * Retrieves a single engine from the queue and returns it or will create and prepare a new one if
   * the queue is empty.
   */
  public XslEngine getXslEngine(ContentDataResolver resolver) {
    XslEngine result = null;
    LinkedList<SoftReference<XslEngine>> xslEngines = getValue();
    boolean doPrepare = false;
    // Preparation also runs under the lock, so concurrent callers of this entry wait for it.
    synchronized (xslEngines) {
      if (xslEngines.size() == 0) {
        // Still not resolved in the installed queue. We will need to instantiate the installed XSL Engine.
        result = XslEngineFactory.getInstance().getEngine();
        result.setContentDataResolver(resolver);
        doPrepare = true;
      } else {
        // Remove the engine from the installed queue, regard the engine to be processed.
        // The xsl engine might have been garbage collected since soft references are used.
        SoftReference<XslEngine> reference = xslEngines.poll();
        result = reference.get();
        if (result == null) {
          // Sets the size back to 15000, because the whole pool is cleared together with this dead
          // reference.
          incSize(-getSize() + 15000);
          xslEngines.clear();
          // xslEngine was garbage collected so we're going to recreate from beginning
          result = XslEngineFactory.getInstance().getEngine();
          result.setContentDataResolver(resolver);
          doPrepare = true;
        } else {
          incSize(-getDocumentRequestProtocol().getDocumentSize());
        }
      }
      if (doPrepare) {
        prepareEngine(result);
      }
    }
    return result;
  }

  /**
   * Returns a short description of the value: the number of pooled engines and the engines still
   * available.
   * 
   * @return a shortly descripted String defining the value.
   */
  @Override
  public String getValueToString() {
    StringBuilder result = new StringBuilder();
    LinkedList<SoftReference<XslEngine>> xslEngines = getValue();
    result.append("size=").append(xslEngines.size());
    for (SoftReference<XslEngine> reference : xslEngines) {
      if (reference.get() != null) {
        result.append(", ").append(reference.get());
      }
    }
    return result.toString();
  }

  /**
   * Times the preparation; the transaction ends even if prepare throws.
   */
  private void prepareEngine(XslEngine engine) {
    ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] { "XslEngineCacheEntry.prepareEngine", engine });
    try {
      engine.prepare(stylesheet);
    } finally {
      ResponseTimer.endTransaction(rtt);
    }
  }

  /**
   * Counts references still in the pool, including ones whose engine has been collected.
   */
  public int getClonedEngines() {
    LinkedList<SoftReference<XslEngine>> xslEngines = getValue();
    return xslEngines.size();
  }

  public XslEntryKey getXslEntryKey() {
    return xslEntryKey;
  }

}
