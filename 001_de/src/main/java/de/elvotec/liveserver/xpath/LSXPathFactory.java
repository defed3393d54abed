package de.elvotec.liveserver.xpath;

import javax.xml.xpath.XPathFactory;

/**
 * Creates {@link LSXPath} objects. An LSXPath is not thread safe; create one per use.
 */
public final class LSXPathFactory {
    /**
     * XPathFactory instances are not thread safe, so each thread keeps one of its own.
     */
    private static final ThreadLocal<XPathFactory> FACTORY = new ThreadLocal<XPathFactory>() {
        @Override
        protected XPathFactory initialValue() {
            return XPathFactory.newInstance();
        }
    };

    private LSXPathFactory() {
    }

    public static LSXPath newXPath() {
        return new LSXPath(FACTORY.get().newXPath());
    }
}
