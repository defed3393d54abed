/*
 * Estimates how much cache memory an object or a DOM subtree will take. For an arbitrary object it
 * checks two cases: an object implementing CacheSizeAware reports its own size, and a DAO is sized
 * by the BAO from BAO.getBaoFor when that BAO is a CacheSizeAwareBao. isCacheSizeAware applies the
 * same test, so callers can check before asking for a size. XML elements are sized by walking
 * every node beneath them.
 */
package de.elvotec.idea.bb.cache.ons;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.bb.cache.CacheEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")

public class CacheSizeHelper {

    public static final long DEFAULT_ONS_SIZE = 30000;

    /**
     * Methode, checking whether the cache size of an object can be evaluated.
     */
    public static boolean isCacheSizeAware ( Object obj) {
        // A null obj fails both instanceof tests, so it is reported as not size-aware.
        boolean cacheSizeAware = obj instanceof CacheSizeAware;
        if ( !cacheSizeAware && obj instanceof DAO) {
            Object bao = BAO.getBaoFor((DAO) obj);
            cacheSizeAware = bao instanceof CacheSizeAwareBao;
        }
        return cacheSizeAware;
    }

    /**
     * Methode, evaluating the cache size of an object.
     */
    public static long getCacheSize(Object obj, CacheEntry cacheEntry) {
        // Objects matching neither branch yield 0, including null and DAOs whose BAO is not a
        // CacheSizeAwareBao; only the CacheSizeAware branch receives cacheEntry.
        long cacheSize = 0;
        if (obj instanceof CacheSizeAware) {
            cacheSize = ((CacheSizeAware) obj).getCacheSize(cacheEntry);
        } else if (obj instanceof DAO) {
            Object bao = BAO.getBaoFor((DAO) obj);
            if (bao instanceof CacheSizeAwareBao) {
                cacheSize = ((CacheSizeAwareBao) bao).getCacheSize((DAO) obj);
            }
        }
        return cacheSize;
    }

    /**
     * Returns 100 for a null element and 5000 when the owner document cannot create node
     * iterators. Otherwise it returns 100 plus 24 per visited node plus the character count of
     * each text or CDATA node. The iterator's first node is the element itself, so an element
     * holding only the text "abc" gives 100 + 24 + 24 + 3 = 151.
     */
    public static int getCacheSize(Element element) {
        int result = 100; // overhead
        if (element != null) {
            result = 5000; // overhead
            Document doc = NullHandlerDocumentWrapper.decorateNullHandler(element.getOwnerDocument());
            if (doc instanceof DocumentTraversal) {
                result = 100; // overhead
                DocumentTraversal documentTraversal = DocumentTraversal.class.cast(doc);
                NodeIterator iter = documentTraversal.createNodeIterator(element, NodeFilter.SHOW_ALL, null, true);
                for (Node node = iter.nextNode(); node != null; node = iter.nextNode()) {
                    result += 24; // Node = 8 + 3 * pointers = 24 Byte
                    switch (node.getNodeType()) {
                        case Node.TEXT_NODE:
                        case Node.CDATA_SECTION_NODE:
                            result += node.getNodeValue().length();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return result;
    }

}
