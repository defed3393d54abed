/*
 * Builds MD5 fingerprints of stored content so that content can be compared by hash.
 * updatePatchListProperties walks a content list, hashes each item with contentHash and records
 * the hash in patchList, and the item's GUID in pathList, under the key prjId:wecoId:identity.
 * contentHash feeds attributes and localized data into one digest in sorted order, so the same
 * content yields the same hash whatever the iteration order. toString turns such a Properties
 * object into key=value lines.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.idea.bb.base.ProcessInfo;
import de.elvotec.idea.bb.cache.blob.BlobStreamHandler;
import de.elvotec.logging.api.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ContentHashUtils
{
    /**
     * Same as the overload below but without cancellation or progress reporting; it passes a null
     * ProcessInfo.
     */
    public static void updatePatchListProperties(Logger logger, String prjId, String wecoId, Iterable<StandardContent> contentList, Properties patchList, Properties pathList)
    {
        updatePatchListProperties(null, logger, prjId, wecoId, contentList, patchList, pathList);
    }
    
    public static void updatePatchListProperties(ProcessInfo pi, Logger logger, String prjId, String wecoId, Iterable<StandardContent> contentList, Properties patchList, Properties pathList)
    {
        for (StandardContent content : contentList)
        {
            // Stopping keeps the entries already written to patchList and pathList; the remaining
            // items get no entry.
            if (pi != null && pi.getShallStop())
            {
                break;
            }
            
            // Prefixing the project and web component ids keeps keys from different web components
            // apart in one shared Properties, e.g. "p1:w1:" followed by the content identity.
            String identity = prjId + ":" + wecoId + ":" + BAO.StandardContent().getIdentity(content);
            String hash = contentHash(logger, identity, content);
            // setProperty replaces any earlier hash for the same key, so a repeated identity keeps
            // only the hash of its last item.
            patchList.setProperty(identity, hash);
            if (pathList != null)
            {
                pathList.setProperty(identity, content.getGuidString());
            }
            
            if (pi != null)
            {
                pi.setProgressStatusLine("Counter = " + pi.incrCounter());
            }
        }
    }
    
    /**
     * Calculates MD5 hash from all relevant parts of content (attributes, locale data).
     * 
     * @return MD5 hash or "0" (zero) if hash can not be calculated
     */
    public static String contentHash(Logger logger, String identity, StandardContent content)
    {
        // Stays "0" only when MD5 is unavailable; every other path overwrites it with the hex
        // digest.
        String result = "0";
        
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            
            // all attributes of all locales, sorted by locale and path
            SortedMap<String, String> sortedAttributes = new TreeMap<String, String>();
            Iterator<Map.Entry<String, FAttrOwner>> entryIter = content.fattrEntryIterator();
            while (entryIter.hasNext())
            {
                Map.Entry<String, FAttrOwner> entry = entryIter.next();
                String locale = entry.getKey();
                FAttrOwner fo = entry.getValue();
                Iterator<Attribute> attrIter = fo.attributesIterator();
                while (attrIter.hasNext())
                {
                    Attribute attr = attrIter.next();
                    // Attributes with an empty path are left out of the hash.
                    if (!"".equals(attr.getPath()))
                    {
                        // Locale and path are joined without a separator, e.g. "de" and "/title"
                        // give "de/title"; an attribute with an equal key replaces the earlier one
                        // in the map.
                        String key = locale + attr.getPath();
                        String values = BAO.Attribute().getValuesAsString(attr);
                        sortedAttributes.put(key, values);
                    }
                }
            }
            // TreeMap iterates in key order, which makes the digest independent of the order of
            // fattrEntryIterator. The key and value bytes follow each other with no delimiter.
            for (Map.Entry<String, String> entry : sortedAttributes.entrySet())
            {
                try
                {
                    digest.update(entry.getKey().getBytes("UTF-8"));
                    digest.update(entry.getValue().getBytes("UTF-8"));
                }
                catch (UnsupportedEncodingException ex)
                {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // expected to run.
                    logger.ignore("UTF-8 should always be supported", ex);
                }
            }
            
            ContentLocalizedValueSet locvalues = content.getLocvalues();
            if (locvalues != null)
            {
                // retrieve all content data from all locales
                SortedSet<String> sortedLocales = new TreeSet<String>();
                // Locales are sorted first for the same reason as the attributes: a stable order
                // of input to the digest.
                CollectionUtils.addAll(sortedLocales, locvalues.locvaluesKeyIterator());
                for (String locale : sortedLocales)
                {
                    ContentData contentData = locvalues.locvaluesGet(locale);
                    // Text data contributes its text; any other content data contributes the raw
                    // bytes of its blob.
                    if (contentData instanceof TextData)
                    {
                        TextData textData = (TextData) contentData;
                        String text = BAO.TextData().getText(textData);
                        try
                        {
                            digest.update(text.getBytes("UTF-8"));
                        }
                        catch (UnsupportedEncodingException ex)
                        {
                            logger.ignore("UTF-8 should always be supported", ex);
                        }
                    } else
                    {
                        InputStream in = null;
                        try
                        {
                            in = BlobStreamHandler.getStream(null, contentData.getBlob());
                            // Reads in 8000-byte chunks and feeds only the bytes actually read
                            // (size), so a short last read adds no leftover buffer bytes.
                            byte[] buffer = new byte[8000];
                            int size = in.read(buffer);
                            while (size != -1)
                            {
                                digest.update(buffer, 0, size);
                                size = in.read(buffer);
                            }
                        }
                        catch (IOException e)
                        {
                            // A read failure is logged and the loop goes on to the next locale;
                            // the digest keeps whatever bytes were fed before the failure.
                            logger.error("DifferenceIolet.contentHash - can not create hash for blob - content '{}' locale '{}'", e, identity, locale);
                        }
                        finally
                        {
                            // closeQuietly also accepts the null that remains when getStream
                            // throws before in is assigned.
                            IOUtils.closeQuietly(in);
                        }
                    }
                }
            }
            
            byte[] hash = digest.digest();
            StringBuilder resultBuilder = new StringBuilder();
            for (byte hashPart : hash)
            {
                // The & 0xFF mask turns the signed byte into 0..255 before formatting, e.g. byte
                // -1 becomes "ff" instead of "ffffffff".
                resultBuilder.append(Integer.toHexString(hashPart & 0xFF));
            }
            result = resultBuilder.toString();
        }
        catch (NoSuchAlgorithmException ex)
        {
            logger.error("Can not calculate MD5 for conternt {}", ex, identity);
        }
        return result;
    }
    
    /**
     * Writes each entry as key=value plus a newline in the Hashtable iteration order of
     * Properties, which is not sorted; keys and values are cast to String.
     */
    public static String toString(Properties properties)
    {
        StringBuilder contentBuilder = new StringBuilder();
        for (Map.Entry entry : properties.entrySet())
        {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            contentBuilder.append(key).append("=").append(value).append("\n");
        }
        String result = contentBuilder.toString();
        return result;
    }
}
