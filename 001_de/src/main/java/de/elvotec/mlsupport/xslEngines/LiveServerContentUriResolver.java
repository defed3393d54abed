/*
 * Resolves resource requests for two XSLT APIs, the JAXP URIResolver and the jclark UrlResolver.
 * Requests without a base are read as plain paths through the content data resolver. Under JAXP
 * every other request goes to the optional delegate.
 */
package de.elvotec.mlsupport.xslEngines;

import com.jclark.xsl.tr.UrlResolver;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;

import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * URI resolver to be used by Live server.
 */
@RevisionInfo(revision = "$Revision: 63640 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LiveServerContentUriResolver implements URIResolver, UrlResolver {

  private final URIResolver delegate;
  private final ContentDataResolver contentDataResolver;

  public LiveServerContentUriResolver(URIResolver delegate, ContentDataResolver contentDataResolver) {
    this.delegate = delegate;
    this.contentDataResolver = contentDataResolver;
  }

  @Override
  public Source resolve(String href, String base) throws TransformerException {
    Source result = null;

    // With an empty base and a resolver present the result is a StreamSource, which is never null,
    // so in that case the delegate is not consulted even if the stream is null.
    if (StringUtils.isEmptyString(base) && contentDataResolver != null) {
      // No base given: resolve the resource through the content data resolver.
      InputStream stream = contentDataResolver.getContentData(href);
      result = new StreamSource(stream);
    }

    if (result == null) {
      // Without a delegate, unresolved hrefs yield null, which JAXP processors take as a request
      // to use their default resolution.
      result = delegate == null ? null : delegate.resolve(href, base);
    }

    return result;
  }

  public InputSource resolve(URL href, String base) {
    InputSource result = null;

    // Here the path comes from base, not href: only a null URL is served, by reading base through
    // the resolver; every other call returns null.
    if (href == null && contentDataResolver != null) {
      InputStream stream = contentDataResolver.getContentData(base);
      result = new InputSource(stream);
    }

    return result;
  }
}
