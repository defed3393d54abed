/*
 * Extends CommonXmlViewableVisitor with one visit method for each further kind of XmlViewable, so
 * an implementation handles every listed type in its own method.
 */
package de.elvotec.mlsupport.dom.support;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Every method is generic in T and returns T, so the caller gets back its argument's static type
 * without a cast, whether an implementation returns the same object or a replacement of that type.
 */
@RevisionInfo(revision = "$Revision: 68018 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface XmlViewableVisitor extends CommonXmlViewableVisitor {

  <T extends XmlViewable> T visitContentDisplayItem(T cdi);

  <T extends XmlViewable> T visitDocumentRequestProtocol(T drp);

  <T extends XmlViewable> T visitObjectNamingService(T ons);

  <T extends XmlViewable> T visitPortalApplication(T app);

  <T extends XmlViewable> T visitPortalApplicationCookie(T cookie);

  <T extends XmlViewable> T visitPortalApplicationInstance(T instance);

  <T extends XmlViewable> T visitSearchEngineResult(T searchEngineResult);

  <T extends XmlViewable> T visitUserAttributeCondition(T userAttributeCondition);

  <T extends XmlViewable> T visitWebletRequestImpl(T wri);

  <T extends XmlViewable> T visitMessage(T message);

  <T extends XmlViewable> T visitImexMeta(T imexMeta);
  
  <T extends XmlViewable> T visitWebComponentData(T webComponentData);
  
  <T extends XmlViewable> T visitWebModuleData(T webModuleData);
  
  <T extends XmlViewable> T visitCacheEntryValue(T cacheEntryValue);
  
  <T extends XmlViewable> T visitRenderedSite(T renderedSite);
  
  <T extends XmlViewable> T visitCoaCacheEntry(T coaCacheEntry);
  
  <T extends XmlViewable> T visitCachedBlobChunk(T cachedBlobChunk);
  
  /* dummy container acting as parent of content data */
  
  <T extends XmlViewable> T visitContentDataDummyParent(T dummy);

}
