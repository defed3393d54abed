package de.elvotec.mlsupport.xslEngines;

import de.elvotec.common.revision.RevisionInfo;

import java.io.InputStream;

/**
 * Interface that allows to resolve external resources in stylesheet. This can be implemented, when
 * xsl string or xsl dom document is used as base for xslt.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ContentDataResolver {
  /**
   * Get external resource by its path.
   * 
   * @param path resource path
   * @return resource input stream
   */
  public InputStream getContentData(String path);
}
