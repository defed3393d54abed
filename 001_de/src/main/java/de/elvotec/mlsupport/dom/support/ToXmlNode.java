/*
 * Turns arbitrary objects into DOM elements that belong to one target Document. toXmlNode picks
 * the conversion by runtime type. XmlViewable objects call back into one of the visit methods
 * here. Maps, collections, locales, strings and foreign elements are built directly. Anything else
 * goes through a reflective toXml(Document) call or a plain text element. Every builder writes its
 * element into the shared result field, and toXmlNode reads that field after dispatch. The field
 * level sets how deep the output goes, and the session plus resource bundle prefixes drive the
 * localization of map keys and values. Most persistence types are handed to one database
 * externaliser through visitDAO.
 */
package de.elvotec.mlsupport.dom.support;

import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.cluster.ClusterNode;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.fattr.FAttrTarget;
import de.elvotec.dbaccess.fattr.FAttrTarget1;
import de.elvotec.dbaccess.fattr.FAttrTarget2;
import de.elvotec.dbaccess.fattr.FAttrTarget3;
import de.elvotec.dbaccess.fattr.FAttrTarget4;
import de.elvotec.dbaccess.fattr.FAttrTarget5;
import de.elvotec.dbaccess.fattr.FAttrTarget6;
import de.elvotec.dbaccess.fattr.FAttrTarget7;
import de.elvotec.dbaccess.fattr.FAttrTarget8;
import de.elvotec.dbaccess.fattr.FAttrTargetOld;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics1;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics2;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics3;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics4;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics5;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics6;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics7;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics8;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.imex.DBXmlExternaliser;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.helper.visitors.UserDefinedVisitGroup;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImexInfo;
import de.elvotec.dbaccess.idea.bb.attr.AttributeValue;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.attr.ObjectFieldAttribute;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclaration;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationEntry;
import de.elvotec.dbaccess.idea.bb.binding.ObjectBinding;
import de.elvotec.dbaccess.idea.bb.email.Email;
import de.elvotec.dbaccess.idea.bb.email.EmailAttachment;
import de.elvotec.dbaccess.idea.bb.email.Recipient;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.idea.bb.pam.PamRelation;
import de.elvotec.dbaccess.idea.bb.rights.roles.Role;
import de.elvotec.dbaccess.idea.bb.rights.roles.Roles;
import de.elvotec.dbaccess.idea.bb.urlmapping.UrlMapping;
import de.elvotec.dbaccess.idea.bb.user.PWDigest;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.imex.AttributeImportRule;
import de.elvotec.dbaccess.idea.bb.user.imex.ExportConnector;
import de.elvotec.dbaccess.idea.bb.user.imex.StandardImportConnector;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.calendar.Period;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.idea.license.License;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.idea.staging.ImexInfo;
import de.elvotec.dbaccess.idea.staging.ImexInfoReportPart;
import de.elvotec.dbaccess.idea.version.ChangeSet;
import de.elvotec.dbaccess.idea.version.PartDiff;
import de.elvotec.dbaccess.idea.version.PartId;
import de.elvotec.dbaccess.idea.version.UniqueUrn;
import de.elvotec.dbaccess.idea.version.Version;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.dbaccess.tagging.TagAggregation;
import de.elvotec.dbaccess.tagging.TagAggregationRecord;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.tagging.TagTarget;
import de.elvotec.dbaccess.taskqueue.TaskQueueEntry;
import de.elvotec.dbaccess.xmaps.constraints.AttributeConstraint;
import de.elvotec.dbaccess.xmaps.constraints.Constraint;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.dbaccess.xmaps.constraints.ConstraintsHolder;
import de.elvotec.dbaccess.xmaps.constraints.ExpressionConstraint;
import de.elvotec.dbaccess.xmaps.constraints.UserPermissionConstraint;
import de.elvotec.dbaccess.xmaps.content.ContentChangeInfo;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextContentData;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.dbaccess.xmaps.db.ExportContentDefinition;
import de.elvotec.dbaccess.xmaps.db.ImportReferenceList;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.dbaccess.xmaps.searchengine.LastId;
import de.elvotec.dbaccess.xmaps.searchengine.SearchEngineAlias;
import de.elvotec.idea.apiutil.common.cache.CoaCacheEntry;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.blob.CachedBlobChunk;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.db.ImexMeta;
import de.elvotec.idea.bb.user.CacheUserParameterHandler;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.idea.util.i18n.CisResourceBundleImpl;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.CacheEntryValue;
import de.elvotec.liveserver.parameterhandler.operation.Operation;
import de.elvotec.liveserver.placeholder.StringPartToken;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.portal.app.PortalApplication;
import de.elvotec.portal.app.PortalApplicationInstance;
import de.elvotec.portal.proxy.PortalApplicationCookie;
import de.elvotec.xmaps.content.displayitem.ContentDisplayItem;
import de.elvotec.xmaps.content.webcomponent.WebComponentData;
import de.elvotec.xmaps.content.webcomponent.WebModuleData;
import de.elvotec.xmaps.rendering.HeaderField;
import de.elvotec.xmaps.rendering.RenderedSite;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.UserAttributeCondition;
import de.elvotec.xmaps.searchengine.SearchArgs;
import de.elvotec.xmaps.searchengine.SearchEngineResult;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The class serves both as the ToXml helper and as the visitor that XmlViewable.acceptVisitor
 * calls back into. The visit methods hand their output over only through the result field; their
 * return value is always null. Because result, level, session and the prefixes are instance
 * fields, one instance carries the state of one conversion together with all of its nested calls.
 */
@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ToXmlNode
        implements XmlConvertableHelper.ToXml, XmlViewableVisitor, XmlConvertableConstants
{

    /**
     * Written to only at trace level, when the reflective toXml call in defaultToXml fails.
     */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * Every element created here belongs to this document. Nodes that come from other documents
     * are copied in with importNode before they are appended.
     */
    private Document document;
    /**
     * The element built by the current conversion step. Visit methods assign it and toXmlNode
     * returns it. It is saved and restored around each nested call, so an outer builder still
     * holds its own element after converting a child.
     */
    private Element result;

    /**
     * @param document - Ziel-Document
     */
    ToXmlNode(Document document)
    {
        // A null argument gives the converter a new empty document from DOMHelper, so document is
        // non-null after construction.
        if (document == null)
        {
            document = DOMHelper.newDocument();
        }
        this.document = document;
    }

    ToXmlNode()
    {
        // Passes null, so the converter builds into a new document of its own.
        this(null);
    }

    /**
     * Converts the given object into an xml element of this converter's document.
     *
     * @param src object to convert
     * @return the created element, or null if src is null
     */
    public Element toXmlNode(Object src)
    {
        // A null source returns null at once and leaves result untouched. append() relies on this
        // to skip absent members.
        if (src == null)
        {
            return null;
        }
        // Nested builders call toXmlNode recursively, and each call overwrites result. The outer
        // value is kept here and put back in the finally block. Without that, a map builder would
        // go on appending entries to the last child element instead of to its own root.
        Element tmpResult = result;
        try
        {
            // Cleared so that a conversion that sets nothing returns null rather than the stale
            // element of an enclosing call.
            result = null;

            // The XmlViewable test comes first. An object that is also a Map or Collection
            // therefore gets its dedicated visit method rather than generic map or collection
            // output. acceptVisitor ends in one of the visit methods below. Those methods report
            // through result, so their return values are ignored.
            if (src instanceof XmlViewable)
            {
                ((XmlViewable) src).acceptVisitor(this);
            } else if (src instanceof Map)
            {
                mapToXml((Map<?, ?>) src);
            } else if (src instanceof Collection)
            {
                collectionToXml((Collection<?>) src);
            } else if (src instanceof Locale)
            {
                localeToXml((Locale) src);
            } else if (src instanceof String)
            {
                // Strings become a single text element in the rde namespace, not the rde-rd
                // namespace used by the map, collection and locale builders.
                result = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns", "rde:String", (String) src);
            } else if (src instanceof Element)
            {
                // A DOM node from another document cannot be appended directly. It is deep-copied
                // into this document with importNode and then wrapped in an rde:Element.
                result = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:Element");
                result.appendChild(document.importNode((Element) src, true));
            } else
            {
                // The last resort for objects of any other type. Its result is stored in result
                // before it is returned.
                result = defaultToXml(document, src);
            }

            // Returns whatever the chosen branch or visitor left in result, which may be null. The
            // finally block then puts back the caller's element.
            return result;
        } finally
        {
            // This runs on both normal return and exception, so a failing nested conversion cannot
            // leave a foreign element in result.
            this.result = tmpResult;
        }
    }

    /**
     * Looks up a public toXml(Document) method, including inherited ones, through getMethod and
     * invokes it through ReflectionHelper. If there is no such method, if the call fails, or if it
     * returns null, a text element named rde: plus the pure class name is built instead, holding
     * arrayToString of the object. For example, an Integer 42 has no toXml(Document), so it gets
     * that element with text "42", and an int[] {1,2} gets "[1,2]".
     */
    private Element defaultToXml(Document document, Object src)
    {
        Element element = null;
        try
        {
            // getMethod only finds public methods, so a non-public toXml(Document) is not used and
            // the text fallback applies.
            Method toXmlMethod = src.getClass().getMethod("toXml", Document.class);
            element = (Element) ReflectionHelper.invoke(ToXmlNode.class.getSimpleName() + ".defaultToXml", toXmlMethod,
                    src, new Object[]
                    { document });
        } catch (SecurityException | IllegalArgumentException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e)
        {
            // Reflection failures are swallowed here and show up only in a trace-level log entry.
            // The caller still gets the text fallback below.
            logLogger.trace(ToXmlNode.class.getSimpleName() + ".defaultToXml", e, new Object[0]);
        }
        // This one check covers both a failed reflective call and a toXml implementation that
        // returned null.
        if (element == null)
        {
            element = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns",
                    "rde:" + StringTool.getPureClassName(src), arrayToString(src));
        }
        // Also sets the field, so the result matches the other builders. toXmlNode stores the same
        // value again right after.
        this.result = element;
        return this.result;
    }


    /* Level on which to operate */
    private int level = LEVEL_DEEP;

    /**
     * Session providing the resource bundle for localization.
     */
    private Session session;

    /**
     * Prefixes for language bundle context.
     */
    private String[] resourceBundlePrefixes;

    /**
     * the depth of the xml respresentation
     */
    public static final int LEVEL_REFERENCE = 1;
    /**
     * the depth of the xml respresentation
     */
    public static final int LEVEL_SELF = 2;
    /**
     * the depth of the xml respresentation
     */
    public static final int LEVEL_DEEP = 4;

    /**
     * Parameter that states the treedepth of the xml representation
     */
    public static final String XMLREP_TREEDEPTH = "rde.xml.representation.treedepth";

    /**
     * Parameter that states the rootname of the xml representation
     */
    public static final String XMLREP_ROOTNAME = "rde.xml.representation.rootname";

    /**
     * Parameter that states the pathname of the xml representation
     */
    public static final String XMLREP_PATHNAME = "rde.xml.representation.path";

    /*
     * Hilfsmethoden
     */

    /**
     * @param session session
     */
    public void setSession(Session session)
    {
        // A null session is allowed. getLocalized then returns keys unchanged, and the map and
        // collection builders fall back to the default bundle.
        this.session = session;
    }

    /**
     * Prefixes for language bundle context. For the resource keys, this
     * prefixes are tried in the given sequence, if the get fails without
     * prefix.
     *
     * @param resourceBundlePrefix resourceBundlePrefix
     */
    public void setResourceBundlePrefixes(String[] resourceBundlePrefix)
    {
        // The array is stored as given, not copied. getLocalized tries the prefixes in array
        // order, and the map and collection builders pass the whole array to the bundle's
        // get(prefixes, key) method.
        this.resourceBundlePrefixes = resourceBundlePrefix;
    }

    /**
     * Skips null children. toXmlNode returns null for null members, so absent parts of an object
     * simply produce no child element.
     */
    private void append(Element parent, Element childToAppend)
    {
        if (childToAppend != null)
        {
            parent.appendChild(childToAppend);
        }
    }

    /**
     * Writes one rde-rd:data element per map entry under parent, in the map's iteration order. The
     * name attribute holds the localized key. XmlViewable values are converted recursively. Any
     * other value is written as CDATA from its toString, after BasicStringTool removes characters
     * that are illegal in XML. A null map adds nothing.
     */
    private void appendMap(Node parent, Map<String, Object> hashtable)
    {
        if (hashtable != null)
        {
            for (Map.Entry<String, Object> entry : hashtable.entrySet())
            {
                String key = entry.getKey();
                Object data = entry.getValue();
                Element dataNode;

                // isXmlViewable decides between a structured child element and flat CDATA text.
                if (XmlConvertableHelper.isXmlViewable(data))
                {
                    dataNode = toXmlNode(data);
                } else
                {
                    dataNode = DOMHelper.createElementWithChildNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:data",
                            document.createCDATASection(
                                    BasicStringTool.escapeIllegalXmlChars(data.toString())));
                }

                // Display names come from the resource bundle, so the key stored in the map may
                // differ from the name attribute in the output.
                dataNode.setAttribute("name", getLocalized(key));
                parent.appendChild(dataNode);
            }
        }
    }

    /**
     * Returns text unchanged unless the session's bundle maps it to something else. A bundle
     * result equal to the key counts as a miss. In that case each prefix is prepended in turn, and
     * the first lookup whose result differs from the unprefixed text wins. For example, if
     * get("title") returns "Title", then "Title" is returned and the prefixes are never tried.
     * With no session, or no bundle, the key comes back as is.
     */
    private String getLocalized(String text)
    {
        String result = text;

        CisResourceBundle rsrc = null;
        if (session != null)
        {
            rsrc = session.getResourceBundle();
        }
        if (rsrc != null)
        {
            String test = rsrc.get(text);

            // A lookup result equal to the key itself is treated as "not found", which is what
            // triggers the prefix search below.
            if (!text.equals(test))
            {
                result = test;
            } else if (resourceBundlePrefixes != null)
            {
                for (int i = 0; i < resourceBundlePrefixes.length; i++)
                {
                    test = rsrc.get(resourceBundlePrefixes[i] + text);

                    if (!text.equals(test))
                    {
                        result = test;
                        // Stops at the first prefix that yields a different string, so earlier
                        // prefixes take precedence.
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null when there is no session or the session has no bundle. mapToXml and
     * collectionToXml then use CisResourceBundleImpl.getBundle() instead, while getLocalized just
     * skips localization.
     */
    private CisResourceBundle getResourceBundle()
    {
        CisResourceBundle rsrc = null;

        if (session != null)
        {
            rsrc = session.getResourceBundle();
        }

        return rsrc;
    }

    protected void localeToXml(Locale value)
    {
        // Holds the Locale's monitor for the whole build. Only code that also synchronizes on the
        // same object is kept out.
        synchronized (value)
        {

            result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:locale");
            // The hash code identifies the instance in the output. Long.toString of the widened
            // int prints the same digits as Integer.toString.
            result.setAttribute("hashCode", Long.toString(value.hashCode()));

            // At reference depth only the bare element with its hashCode attribute is produced.
            // Returning from inside the synchronized block releases the monitor.
            if (level == LEVEL_REFERENCE)
            {
                return;
            }

            Element dataNode;
            // The language comes from LocaleUtils.getLanguage, while country and variant come
            // straight from the Locale. For a German locale for Germany the variant is the empty
            // string.
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:language",
                    LocaleUtils.getLanguage(value));
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:country",
                    value.getCountry());
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:variant",
                    value.getVariant());
            result.appendChild(dataNode);
        }
    }

    /**
     * Convert collection representation into xml node.
     *
     * @param value value
     */
    protected void collectionToXml(Collection<?> value)
    {
        // Produces an element named after the collection's class, carrying a hashCode attribute.
        // Unless level is LEVEL_REFERENCE, it adds one rde-rd:entry per element, in iterator
        // order, with an index attribute counting from 0. Each entry holds an rde-rd:value. It
        // wraps the recursive conversion for XmlViewable items and CDATA text otherwise. The
        // collection is locked while it is iterated.
        synchronized (value)
        {
            // Non-viewable items are passed through the bundle, so a bundle is needed even without
            // a session.
            CisResourceBundle rsrc = getResourceBundle();
            if (rsrc == null)
            {
                rsrc = CisResourceBundleImpl.getBundle();
            }
            // Strips the package name and the following dot from the fully qualified name. For
            // example, java.util.ArrayList gives the element rde-rd:ArrayList.
            String collectionType = value.getClass().getName()
                    .substring(value.getClass().getPackage().getName().length() + 1);
            result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:" + collectionType);
            result.setAttribute("hashCode", Long.toString(value.hashCode()));

            if (level == LEVEL_REFERENCE)
            {
                return;
            }

            // The counter i numbers the entries 0, 1, 2 in iterator order. For unordered
            // collections this order is whatever the iterator yields.
            Iterator<?> iter = value.iterator();
            int i = 0;
            while (iter.hasNext())
            {
                Element datasNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:entry");
                datasNode.setAttribute("index", Integer.toString(i++));
                // The entry is attached before its value is built. The recursive toXmlNode call
                // below saves and restores result, so later entries still go under this
                // collection's element.
                result.appendChild(datasNode);

                Object mapValue = iter.next();
                Element dataNode;
                if (XmlConvertableHelper.isXmlViewable(mapValue))
                {
                    dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:value");
                    dataNode.appendChild(toXmlNode(mapValue));
                } else
                {
                    // Plain items are rendered through arrayToString and then looked up in the
                    // bundle with the configured prefixes. A value that matches a resource key is
                    // therefore replaced by its localized text.
                    dataNode = DOMHelper.createElementWithChildNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:value",
                            document.createCDATASection(rsrc.get(resourceBundlePrefixes, arrayToString(mapValue))));
                }
                datasNode.appendChild(dataNode);
            }
        }
    }

    /**
     * Renders arrays as a bracketed, comma-separated list, using Array.get so that primitive
     * arrays work too. Any other object uses its own toString. For example, new int[] {1, 2, 3}
     * gives "[1,2,3]" and an empty array gives "[]". Elements that are themselves arrays print
     * with their default toString.
     */
    private String arrayToString(Object mapValue)
            throws ArrayIndexOutOfBoundsException, IllegalArgumentException
    {
        String text;
        if (mapValue.getClass().isArray())
        {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for (int j = 0; j < Array.getLength(mapValue); j++)
            {
                if (j > 0)
                {
                    builder.append(",");
                }
                builder.append(Array.get(mapValue, j));
            }
            builder.append("]");
            text = builder.toString();
        } else
        {
            text = mapValue.toString();
        }
        return text;
    }

    /**
     * Convert map representation into xml node.
     *
     * @param value value
     */
    protected void mapToXml(Map<?, ?> value)
    {
        // Produces an element named after the map's class, carrying a hashCode attribute. Unless
        // level is LEVEL_REFERENCE, it adds one rde-rd:entry per mapping with an rde-rd:key child
        // and one or more rde-rd:value children. For example, {"a" -> {"x","y"}} gives an entry
        // with key a and the two values x and y. Entries follow entrySet iteration order, and the
        // map is locked while it is iterated.
        synchronized (value)
        {

            CisResourceBundle rsrc = getResourceBundle();
            if (rsrc == null)
            {
                rsrc = CisResourceBundleImpl.getBundle();
            }
            // Same naming rule as in collectionToXml: the class name without its package. For
            // example, java.util.HashMap gives rde-rd:HashMap.
            String mapType = value.getClass().getName()
                    .substring(value.getClass().getPackage().getName().length() + 1);
            result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:" + mapType);
            result.setAttribute("hashCode", Long.toString(value.hashCode()));

            if (level == LEVEL_REFERENCE)
            {
                return;
            }

            Iterator<? extends Map.Entry<?, ?>> iter = value.entrySet().iterator();
            while (iter.hasNext())
            {
                Element datasNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:entry");
                result.appendChild(datasNode);

                Map.Entry<?, ?> entry = iter.next();
                Object entryKey = entry.getKey();
                Object entryValue = entry.getValue();
                Element dataNode;
                // Keys are converted with toString, localized with the prefixes, and written as
                // CDATA.
                dataNode = DOMHelper.createElementWithChildNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:key",
                        document.createCDATASection(rsrc.get(resourceBundlePrefixes, entryKey.toString())));
                datasNode.appendChild(dataNode);

                // ACHTUNG: Rekursion!
                if (XmlConvertableHelper.isXmlViewable(entryValue))
                {
                    dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:value");
                    dataNode.appendChild(toXmlNode(entryValue));
                } else if (entryValue instanceof String[])
                {
                    // Each array element gets its own rde-rd:value, appended right away and
                    // escaped for illegal XML characters. The elements are not localized.
                    String[] vals = (String[]) entryValue;
                    for (int i = 0; i < vals.length; i++)
                    {
                        dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:value");
                        dataNode.appendChild(document.createCDATASection(BasicStringTool.escapeIllegalXmlChars(vals[i])));
                        datasNode.appendChild(dataNode);
                    }
                } else
                {
                    // Scalar values and other arrays are flattened with arrayToString, localized,
                    // escaped, and wrapped in a single value element.
                    dataNode = DOMHelper.createElementWithChildNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:value",
                            document.createCDATASection(BasicStringTool.escapeIllegalXmlChars(
                                    rsrc.get(resourceBundlePrefixes, arrayToString(entryValue)))));
                }
                // In the String[] branch this appends the last node again, or the key node again
                // if the array was empty. DOM appendChild first detaches a node that already has a
                // parent, so this only moves it to the end of the same entry and nothing is
                // duplicated.
                datasNode.appendChild(dataNode);
            }
        }
    }

    /*
     * ---------------------------------
     * XmlViewableVisitor
     * ---------------------------------
     */

    /*
     * ContentDisplayItem
     */
    public <T extends XmlViewable> T visitContentDisplayItem(T value)
    {

        // Always builds three unnamespaced children, metadata, content and drp, even when their
        // sources are null. Metadata and content are DOM nodes deep-copied into this document. The
        // drp object is converted recursively. The level setting does not affect this element.
        ContentDisplayItem contentDisplayItem = (ContentDisplayItem) value;
        synchronized (contentDisplayItem)
        {

            Element childNode;
            result = document.createElement("ContentDisplayItem");

            childNode = document.createElement("metadata");
            result.appendChild(childNode);
            if (contentDisplayItem.getMetadata() != null)
            {
                childNode.appendChild(document.importNode(contentDisplayItem.getMetadata(), true));
            }
            childNode = document.createElement("content");
            result.appendChild(childNode);
            if (contentDisplayItem.getContent() != null)
            {
                childNode.appendChild(document.importNode(contentDisplayItem.getContent(), true));
            }
            childNode = document.createElement("drp");
            result.appendChild(childNode);
            if (contentDisplayItem.getDrp() != null)
            {
                // The nested toXmlNode call restores result afterwards, so result still holds the
                // ContentDisplayItem element when this method returns.
                childNode.appendChild(toXmlNode(contentDisplayItem.getDrp()));
            }
        }

        return null;
    }

    /*
     * DocumentRequestProtocol
     */
    public <T extends XmlViewable> T visitDocumentRequestProtocol(T value)
    {

        // Converts eight member objects through toXmlNode, and each one appears only when its
        // getter returns non-null. Scalar fields follow in a fixed order. The int reference and
        // the long times are written as decimal text. Comment, project id and max age are written
        // as CDATA. The flushCookies flag becomes "true" or "false". The debug document's root
        // element is copied in last, when present. The level setting is not consulted.
        DocumentRequestProtocol documentRequestProtocol = (DocumentRequestProtocol) value;

        synchronized (documentRequestProtocol)
        {
            Element dataNode;
            result = document.createElement("DocumentRequestProtocol");

            // The members go through the general dispatch, so maps, collections, strings and
            // viewables each get their own representation.
            append(result, toXmlNode(documentRequestProtocol.getAttributeDependencies()));
            append(result, toXmlNode(documentRequestProtocol.getIncludedContentXML()));
            append(result, toXmlNode(documentRequestProtocol.getIncludedContentXSL()));
            append(result, toXmlNode(documentRequestProtocol.getXslParameter()));
            append(result, toXmlNode(documentRequestProtocol.getTrackContentXml()));
            append(result, toXmlNode(documentRequestProtocol.getContentActions()));
            append(result, toXmlNode(documentRequestProtocol.getUserRoles()));
            append(result, toXmlNode(documentRequestProtocol.getParams()));

            dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd",
                    "rde-rd:processingInstructionReference");
            dataNode.appendChild(document
                    .createTextNode(Integer.toString(documentRequestProtocol.getProcessingInstructionReference())));
            result.appendChild(dataNode);

            dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:minLeasingtime");
            dataNode.appendChild(document.createTextNode(Long.toString(documentRequestProtocol.getMinLeasingtime())));
            result.appendChild(dataNode);

            dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:creationTime");
            dataNode.appendChild(document.createTextNode(Long.toString(documentRequestProtocol.getCreationTime())));
            result.appendChild(dataNode);

            dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:comment");
            dataNode.appendChild(document.createCDATASection(documentRequestProtocol.getComment()));
            result.appendChild(dataNode);

            dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:flushCookies");
            dataNode.appendChild(document.createTextNode(Boolean.toString(documentRequestProtocol.getFlushCookies())));
            result.appendChild(dataNode);

            dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:flushCookiesProjectId");
            dataNode.appendChild(document.createCDATASection(documentRequestProtocol.getFlushCookiesProjectId()));
            result.appendChild(dataNode);

            dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:flushCookiesMaxAge");
            dataNode.appendChild(document.createCDATASection(documentRequestProtocol.getFlushCookiesMaxAge()));
            result.appendChild(dataNode);

            if (documentRequestProtocol.getDebugDocument() != null)
            {
                // The debug document belongs to a different DOM, so its root element is
                // deep-imported before being appended.
                result.appendChild(document.importNode(documentRequestProtocol.getDebugDocument().getDocumentElement(), true));
            }
        }

        return null;
    }

    /*
     * ObjectNamingService
     */
    public <T extends XmlViewable> T visitObjectNamingService(T value)
    {

        // Only the name is written. This builder neither locks the object nor looks at level.
        ObjectNamingService objectNamingService = (ObjectNamingService) value;
        result = document.createElement("ObjectNamingService");

        Element dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:name",
                objectNamingService.getName());
        result.appendChild(dataNode);

        return null;
    }

    /*
     * PortalApplication
     */
    public <T extends XmlViewable> T visitPortalApplication(T value)
    {
        // Uses all three depths. LEVEL_REFERENCE gives only the element with its name attribute.
        // LEVEL_SELF also adds the runtime properties under rde-rd:runtime-data. LEVEL_DEEP also
        // adds the declared properties under rde-rd:declared-data. Each property list is written
        // by appendMap with localized names, and a null map leaves its wrapper out.
        PortalApplication portalApplication = (PortalApplication) value;
        synchronized (portalApplication)
        {
            result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:portal-application");
            result.setAttribute("name", portalApplication.getName());

            if (level == LEVEL_REFERENCE)
            {
                return null;
            }

            Map<String, Object> hashtable = portalApplication.getRuntimeProperties();
            if (hashtable != null)
            {
                Node base = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:runtime-data");
                result.appendChild(base);
                // appendMap may recurse into toXmlNode for viewable property values. That call
                // restores result, so the declared-data section below still goes onto this
                // element.
                appendMap(base, hashtable);
            }

            if (level == LEVEL_SELF)
            {
                return null;
            }

            hashtable = portalApplication.getDeclaredProperties();
            if (hashtable != null)
            {
                Node base = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:declared-data");
                result.appendChild(base);
                appendMap(base, hashtable);
            }
        }
        return null;
    }

    /*
     * PortalCookie
     */
    public <T extends XmlViewable> T visitPortalApplicationCookie(T value)
    {
        // Unless level is LEVEL_REFERENCE, writes the cookie's fields as rde-rd:data children of
        // runtime-data, in the order value, path, maxage, domain, version, secure, expires and
        // comment. The name attribute gives each field's name. Strings go in as CDATA, while
        // numbers and the secure flag go in as text via String.valueOf. The expires field appears
        // only when it is non-null.
        PortalApplicationCookie portalApplicationCookie = (PortalApplicationCookie) value;
        synchronized (portalApplicationCookie)
        {

            result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:portal-cookie");
            result.setAttribute("name", portalApplicationCookie.getName());

            if (level == LEVEL_REFERENCE)
            {
                return null;
            }

            Element datasNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:runtime-data");
            result.appendChild(datasNode);

            Element dataNode;
            dataNode = DOMHelper.createElementWithChildNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:data",
                    document.createCDATASection(portalApplicationCookie.getValue()));
            dataNode.setAttribute("name", "value");
            datasNode.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithChildNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:data",
                    document.createCDATASection(portalApplicationCookie.getPath()));
            dataNode.setAttribute("name", "path");
            datasNode.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:data",
                    String.valueOf(portalApplicationCookie.getMaxAge()));
            dataNode.setAttribute("name", "maxage");
            datasNode.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithChildNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:data",
                    document.createCDATASection(portalApplicationCookie.getDomain()));
            dataNode.setAttribute("name", "domain");
            datasNode.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:data",
                    String.valueOf(portalApplicationCookie.getVersion()));
            dataNode.setAttribute("name", "version");
            datasNode.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:data",
                    String.valueOf(portalApplicationCookie.getSecure()));
            dataNode.setAttribute("name", "secure");
            datasNode.appendChild(dataNode);
            if (portalApplicationCookie.getExpires() != null)
            {
                dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:data",
                        portalApplicationCookie.getExpires());
                dataNode.setAttribute("name", "expires");
                datasNode.appendChild(dataNode);
            }
            dataNode = DOMHelper.createElementWithChildNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:data",
                    document.createCDATASection(portalApplicationCookie.getComment()));
            dataNode.setAttribute("name", "comment");
            datasNode.appendChild(dataNode);
        }
        return null;
    }

    /**
     * Methode visitDAO
     *
     * @param value DAO
     * @return Object
     */
    public Object visitDAO(DAO value)
    {
        // The target of every DAO visit method below. It uses a new DBXmlImEx per call with visit
        // group id 12, which visitConstraintsHolder also uses, and the externaliser's element
        // becomes the result. The level setting does not affect DAO output.
        DBXmlExternaliser dbXmlExt = new DBXmlImEx();
        dbXmlExt.setVisitGroupId(12);
        result = dbXmlExt.toXml(value, document);

        return null;
    }

    /*
     * PortalApplicationInstance
     */
    public <T extends XmlViewable> T visitPortalApplicationInstance(T value)
    {
        // The owning PortalApplication is converted before the level check, so it appears even at
        // LEVEL_REFERENCE. That nested conversion follows the same level, so at reference depth it
        // carries only its name attribute. At deeper levels the instance's runtime properties are
        // then added through appendMap.
        PortalApplicationInstance portalApplicationInstance = (PortalApplicationInstance) value;
        synchronized (portalApplicationInstance)
        {

            result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:portal-instance");
            result.setAttribute("name", portalApplicationInstance.getName());

            if (portalApplicationInstance.getPortalApplication() != null)
            {
                result.appendChild(toXmlNode(portalApplicationInstance.getPortalApplication()));
            }

            if (level == LEVEL_REFERENCE)
            {
                return null;
            }

            // The raw Map type is passed to appendMap, which expects Map<String, Object>. Keys are
            // read as Strings during the loop there.
            Map runtimeProperties = portalApplicationInstance.getRuntimeProperties();
            if (runtimeProperties != null)
            {
                Node base = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:runtime-data");
                result.appendChild(base);
                appendMap(base, runtimeProperties);
            }
        }
        return null;
    }

    /*
     * SearchEngineResult
     */
    public <T extends XmlViewable> T visitSearchEngineResult(T value)
    {
        // Unless level is LEVEL_REFERENCE, writes the search arguments, cache statistics, the
        // sessions, an error element, the hits and the categories. Time, size and counter values
        // are written through String.valueOf. The visiting sessions and session results are
        // converted recursively, whatever their types. The error element is always present and
        // stays empty when there is no error.
        SearchEngineResult searchEngineResult = (SearchEngineResult) value;
        synchronized (searchEngineResult)
        {
            Element dataNode;
            result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:SearchEngineResult");
            result.setAttribute("hashCode", Long.toString(this.hashCode()));

            if (level == LEVEL_REFERENCE)
            {
                return null;
            }

            SearchArgs searchArgs = searchEngineResult.getSearchArgs();
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:key",
                    searchArgs.getCacheKey());
            result.appendChild(dataNode);
            // The search engine name is an enum, written as its constant name in lower case via
            // BasicStringTool.
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:searchEngineName",
                    BasicStringTool.toLowerCase(searchArgs.getSearchEngineName().name()));
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:projectName",
                    searchArgs.getProjectNamesWithDefaultLocales());
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:localeString",
                    searchArgs.getLocaleString());
            result.appendChild(dataNode);
            dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:queryExpression");
            dataNode.appendChild(document.createCDATASection(searchArgs.getEffectiveQuery()));
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:maxHits",
                    searchArgs.getMaxHits());
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:sortedby",
                    searchArgs.getSortedby());
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:sortorder",
                    searchArgs.getSortorder());
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:contextMode",
                    searchArgs.getContextMode());
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:contextTagsString",
                    searchArgs.getContextTagsString());
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:includeModeString",
                    searchArgs.getIncludeModeString());
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:metainfoString",
                    searchArgs.getMetainfoString());
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:depth",
                    searchArgs.getDepth());
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:localePolicy",
                    searchArgs.getLocalePolicy());
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:doHighlight",
                    searchArgs.getDoHighlight());
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:queryUntranslated",
                    searchArgs.getOriginalQuery());
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:cacheRelevantSize",
                    String.valueOf(searchEngineResult.getSize()));
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:lastAccessTime",
                    String.valueOf(searchEngineResult.getLastUseTime()));
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:queryExecuted",
                    String.valueOf(searchEngineResult.isQueryExecuted()));
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:accessCounter",
                    String.valueOf(searchEngineResult.getAccessCounter()));
            result.appendChild(dataNode);
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:lastValidTime",
                    String.valueOf(searchEngineResult.getLastValidTime()));
            result.appendChild(dataNode);
            // Task keys are joined with semicolons. For example, the keys t1 and t2 give "t1;t2".
            dataNode = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:taskKeys",
                    StringUtils.join(searchEngineResult.getTaskKeys().iterator(), ";"));
            result.appendChild(dataNode);
            dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:visitingSessions");
            dataNode.appendChild(toXmlNode(searchEngineResult.getVisitingSessions()));
            result.appendChild(dataNode);

            dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:error");
            // toXmlNode returns null when there is no error, and the check keeps the null out of
            // appendChild.
            Element errorToXml = toXmlNode(searchEngineResult.getError());
            if (errorToXml != null)
            {
                dataNode.appendChild(errorToXml);
            }
            result.appendChild(dataNode);

            List<DocumentRecord> hits = searchEngineResult.getSearchQueryResult().getDocumentRecords();
            boolean[] mustConfirm = searchEngineResult.getMustConfirm();

            if (hits != null)
            {
                dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:hits");
                result.appendChild(dataNode);

                // The loop bound comes from getNumberOfContents, and the hits list is then indexed
                // by the same counter. Each hit element carries a namespaced seq attribute
                // numbered from 0.
                for (int i = 0; i < searchEngineResult.getNumberOfContents(); i++)
                {
                    Element itemNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:hit");
                    itemNode.setAttributeNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:seq", Integer.toString(i));
                    dataNode.appendChild(itemNode);

                    // The must-confirm flag is written only for indices the array covers. For
                    // example, with two flags and three contents, hits 0 and 1 get the flag and
                    // hit 2 does not.
                    if (mustConfirm != null && i < mustConfirm.length)
                    {
                        itemNode.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:must-confirm", Boolean.toString(mustConfirm[i])));
                    }

                    itemNode.appendChild(toXmlNode(hits.get(i)));
                }
            }

            Element categories = searchEngineResult.getSearchQueryResult().categoriesToElement();
            if (categories != null)
            {
                dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:categories");
                result.appendChild(dataNode);

                // The categories element belongs to a different DOM. It is imported, and only its
                // children are moved under rde-rd:categories, so the source's own wrapper element
                // is dropped.
                DOMHelper.appendChildren(dataNode, document.importNode(categories, true).getChildNodes());
            }

            dataNode = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:sessionResults");
            dataNode.appendChild(toXmlNode(searchEngineResult.getSessionResults()));
            result.appendChild(dataNode);
        }
        return null;
    }

    /**
     * Represents a list of conditions. Each condition is referring an user
     * attribute to a value and can be given an operator. The attributes must
     * exist in the user db.
     */

    public <T extends XmlViewable> T visitUserAttributeCondition(T value)
    {
        // At LEVEL_REFERENCE only the attribute-condition element with its hashCode attribute is
        // written. Otherwise the condition's toString output is added as CDATA.
        UserAttributeCondition userAttributeCondition = (UserAttributeCondition) value;
        synchronized (userAttributeCondition)
        {

            result = DOMHelper.createElementNS(document, "attribute-condition");
            result.setAttribute("hashCode", Long.toString(userAttributeCondition.hashCode()));

            if (level == LEVEL_REFERENCE)
            {
                return null;
            }

            result.appendChild(document.createCDATASection(userAttributeCondition.toString()));
        }
        return null;
    }

    /*
     * WebletRequestImpl
     */
    public <T extends XmlViewable> T visitWebletRequestImpl(T value)
    {
        // The element name is the literal string given here, with the session id as an attribute.
        // The request parameters are converted recursively and appended. This builder neither
        // locks the request nor looks at level.
        DSWebletRequest webletRequest = (DSWebletRequest)value;
        result = document.createElement("de.elvotec.idea.bb.weblet.support.WebletRequestImpl");
        result.setAttribute("sessionId", webletRequest.getSessionId());
        result.appendChild(toXmlNode(webletRequest.getRequestParameters()));
        return null;
    }
    /*
     * Message
     */
    public <T extends XmlViewable> T visitMessage(T value)
    {

        // Builds rde-idea:message with an explicit xmlns:rde-idea attribute. At LEVEL_REFERENCE it
        // stops there. Otherwise it adds type, severity, code, text and success as text children,
        // with the numeric and boolean values converted through String.valueOf.
        Message message = (Message) value;

        result = document.createElementNS("http://www.elvotec.de/rde/ns/idea", "rde-idea:message");
        result.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:rde-idea", "http://www.elvotec.de/2000/rde-idea");

        if (level == LEVEL_REFERENCE)
        {
            return null;
        }

        result.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:type",
                String.valueOf(message.getType())));
        result.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:severity",
                String.valueOf(message.getSeverity())));
        result.appendChild(
                DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:code", message.getCode()));
        result.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:text",
                message.getText()));
        result.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:success",
                String.valueOf(message.isSuccess())));

        return null;
    }

    /*
     * ImexMeta
     */
    public <T extends XmlViewable> T visitImexMeta(T value)
    {

        // Writes counters, mode and start time as text, and name and description as CDATA. User
        // and export definition name appear only when non-null. The export definition is added
        // through BAO's filterXmlNode. An rde-idea:attributes element is always appended, and it
        // stays empty when there are no attributes. The level setting is not consulted.
        ImexMeta imexMeta = (ImexMeta) value;

        result = document.createElementNS("http://www.elvotec.de/rde/ns/idea", "rde-idea:meta");
        result.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:project",
                imexMeta.getProject()));
        result.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:errors",
                String.valueOf(imexMeta.getErrors())));
        result.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:warnings",
                String.valueOf(imexMeta.getWarnings())));
        result.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:objects",
                String.valueOf(imexMeta.getObjects())));
        result.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:mode",
                String.valueOf(imexMeta.getMode())));
        result.appendChild(DOMHelper.createElementWithChildNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:name",
                document.createCDATASection(imexMeta.getShortName())));
        result.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:start-time",
                String.valueOf(imexMeta.getStartTime())));
        if (imexMeta.getUser() != null)
        {
            result.appendChild(DOMHelper.createElementWithChildNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:user", document.createCDATASection(imexMeta.getUser())));
        }
        result.appendChild(DOMHelper.createElementWithChildNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:description", document.createCDATASection(imexMeta.getDescription())));
        if (imexMeta.getExportDefinitionName() != null)
        {
            result.appendChild(DOMHelper.createElementWithChildNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:export-definition-name", document.createCDATASection(imexMeta.getExportDefinitionName())));
        }

        if (imexMeta.getExportDefinition() != null)
        {
            result.appendChild(BAO.ExportContentDefinition().filterXmlNode(imexMeta.getExportDefinition(), document));
        }


        Attribute attribute = imexMeta.getAttributes();
        Element attr = document.createElementNS("http://www.elvotec.de/rde/ns/idea", "rde-idea:attributes");
        if (attribute != null)
        {
            // One visit group, built from the numbers 74 and 8 with member 18 excluded, is shared
            // by every child attribute below. Each child gets its own DBXmlImEx configured with
            // it.
            UserDefinedVisitGroup vg = UserDefinedVisitGroup.newInstance(74, 8);
            vg.excludeMember(18);
            // Only the child attributes returned by BAO's child iterator are exported, in iterator
            // order. The top attribute itself is not written.
            for (Attribute child : BAO.Attribute().getChildIterator(attribute))
            {
                DBXmlImEx externalizer = new DBXmlImEx();
                externalizer.setVisitGroup(vg);
                attr.appendChild(externalizer.toXml(child, document));
            }
        }
        result.appendChild(attr);
        return null;
    }

    /**
     * Sets a parameter. Valid parameters are:
     * <ul>
     *   <li>session: The session to be used.</li>
     *   <li>resourceBundlePrefixes: String array containing lookup prefixes.</li>
     * </ul>
     *
     * If an unknown parameter is given, an IllegalArgumentException
     * is thrown.
     *
     * @param paramName The name of the parameter.
     * @param param The parameter.
     */
    public void setParam(String paramName, Object param)
    {
        // Only two parameter names are recognized. The cast throws ClassCastException if the value
        // has the wrong type, and null is accepted and clears the setting. Any other name throws
        // IllegalArgumentException before any state changes.
        if ("resourceBundlePrefixes".equals(paramName))
        {
            setResourceBundlePrefixes((String[]) param);
        } else if ("session".equals(paramName))
        {
            setSession((Session) param);
        } else
        {
            throw new IllegalArgumentException("unknown parameter");
        }
    }

    /**
     * Methode visitObjectFieldAttribute
     *
     * @param value parameter
     * @return Object
     */
    public Object visitObjectFieldAttribute(ObjectFieldAttribute value)
    {
        // The element is created first and then passed to the three-argument toXml overload of a
        // plain DBXmlExternaliser, together with the document. No visit group is set here, unlike
        // visitDAO.
        result = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:ObjectFieldAttribute");
        new DBXmlExternaliser().toXml(value, result, document);
        return null;
    }

    /*
     * WebComponentData
     */
    public <T extends XmlViewable> T visitWebComponentData(T value)
    {
        WebComponentData webComponentData = (WebComponentData)value;

        // XViewableElementBuilder builds the whole element in the rde-rd namespace with the
        // rde-rd: prefix. visitWebModuleData uses the same call.
        result = new XViewableElementBuilder(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:", webComponentData).toXml();
        return null;
    }

    /*
     * WebModuleData
     */
    public <T extends XmlViewable> T visitWebModuleData(T value)
    {
        WebModuleData webModuleData = (WebModuleData)value;

        // Same builder and namespace as visitWebComponentData, applied to module data.
        result = new XViewableElementBuilder(document, "http://www.elvotec.de/2000/rde/rd", "rde-rd:", webModuleData).toXml();
        return null;
    }

    /*
     * CacheEntryValue
     */
    public <T extends XmlViewable> T visitCacheEntryValue(T arg)
    {
        // Iterating the entry yields its parameter keys. Each key becomes an rde:parameter with an
        // attributepath attribute, its values and its operations. For a key whose password flag is
        // set, each value is replaced by five asterisks and operations use toStringEncrypted. For
        // example, a flagged key with values {"1234"} writes the single value "*****". Session ids
        // are listed only for a CacheUserParameterHandler.
        CacheEntryValue cacheEntryValue = (CacheEntryValue)arg;
        result = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:CacheEntryValue");
        result.setAttribute("key", cacheEntryValue.getKey());
        Element parameters = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:parameters");
        result.appendChild(parameters);

        for (String key : cacheEntryValue)
        {
            boolean encrypted = cacheEntryValue.isPasswordFlag(key);
            Element parameter = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:parameter");
            parameters.appendChild(parameter);
            parameter.setAttribute("attributepath", key);
            Element values = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:values");
            parameter.appendChild(values);
            String[] valuesArray = cacheEntryValue.getParameterValues(key);
            // The values wrapper is always appended, but it stays empty when BasicStringTool
            // reports the array as empty.
            if (!BasicStringTool.isStringArrayEmpty(valuesArray))
            {
                for (int i=0; i< valuesArray.length; i++)
                {
                    String string = valuesArray[i];
                    if (encrypted)
                    {
                        string = "*****";
                    }
                    Element value = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:value");
                    values.appendChild(value);
                    value.appendChild(document.createTextNode(string));
                }
            }
            Element operations = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:operations");
            parameter.appendChild(operations);
            List<Operation> operationList = cacheEntryValue.getOperationList(key);
            // The operations wrapper is likewise always present, and it stays empty for a null or
            // empty operation list.
            if (operationList != null && !operationList.isEmpty())
            {
                for (Operation operation : operationList)
                {
                    Element operationElement = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:operation");
                    operations.appendChild(operationElement);
                    if (encrypted)
                    {
                        operationElement.appendChild(document.createTextNode(operation.toStringEncrypted()));
                    } else
                    {
                        operationElement.appendChild(document.createTextNode(operation.toString()));
                    }
                }
            }
        }
        // Other parameter handler types have no session listing, so the rde:sessions element is
        // left out entirely.
        if (cacheEntryValue.getParameterHandler() instanceof CacheUserParameterHandler)
        {
            CacheUserParameterHandler cacheUserParameterHandler = (CacheUserParameterHandler) cacheEntryValue.getParameterHandler();
            Element sessions = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:sessions");
            result.appendChild(sessions);

            for (WebletSession webletSession : cacheUserParameterHandler.sessions())
            {
                Element sessionElement = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:session");
                sessions.appendChild(sessionElement);
                sessionElement.appendChild(document.createTextNode(webletSession.getId()));
            }
        }
        return null;
    }

    /*
     * CoaCacheEntry
     */
    public <T extends XmlViewable> T visitCoaCacheEntry(T value)
    {
        // The cached object goes through the general dispatch, so its representation depends on
        // its runtime type.
        CoaCacheEntry coaCacheEntry = (CoaCacheEntry)value;
        result = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:CoaCacheEntry");
        Object obj = coaCacheEntry.getObject();
        Element objChild = toXmlNode(obj);
        result.appendChild(objChild);
        return null;
    }

    /**
     * Methode visitConstraintsHolder
     *
     * @param value parameter
     * @return Object
     */
    public Object visitConstraintsHolder(ConstraintsHolder value)
    {
        // The sharedContent child is the negation of isOwnCacheEntry. For example, an entry that
        // owns its cache entry writes "false". The content is then externalised with a plain
        // DBXmlExternaliser using visit group 12, the same id visitDAO uses.
        result = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:ConstraintsHolder");
        result.appendChild(DOMHelper.createElementWithTextNode(document, "sharedContent", Boolean.toString(value.isOwnCacheEntry() == false)));

        StandardContent content = value.getContent();
        DBXmlExternaliser dbXmlExt = new DBXmlExternaliser();
        dbXmlExt.setVisitGroupId(12);
        Element contentResult = dbXmlExt.toXml(content, document);
        result.appendChild(contentResult);
        return null;
    }

    /*
     * CachedBlobChunk
     */
    public <T extends XmlViewable> T visitCachedBlobChunk(T value)
    {

        // Writes the blob id and the hit and miss counters as unnamespaced text children, with the
        // counters in decimal.
        CachedBlobChunk cachedBlobChunk = (CachedBlobChunk) value;
        result = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:CachedBlobChunk");
        result.appendChild(DOMHelper.createElementWithTextNode(document, "blobId", cachedBlobChunk.getBlobId()));
        result.appendChild(DOMHelper.createElementWithTextNode(document, "hits", Integer.toString(cachedBlobChunk.getHit())));
        result.appendChild(DOMHelper.createElementWithTextNode(document, "miss", Integer.toString(cachedBlobChunk.getMiss())));

        return null;
    }

    /**
     * Methode visitContentDataDummyParent
     *
     * @param value parameter
     * @return T extends XmlViewable
     */
    public <T extends XmlViewable> T visitContentDataDummyParent(T value)
    {
        // An empty marker element with no children or attributes.
        result = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:DummyContent");
        return null;
    }

    /*
     * DAO visitors, all delegating to visitDAO
     */

    public Object visitAttribute(Attribute value)
    {
        // This and each of the following visit methods for persistence types delegate to visitDAO.
        // All of them therefore share the same externaliser and visit group 12, and none of them
        // look at level.
        return visitDAO(value);
    }

    public Object visitAttributeValue(AttributeValue value)
    {
        return visitDAO(value);
    }

    public Object visitAttributes(Attributes value)
    {
        return visitDAO(value);
    }

    public Object visitBLOB(BLOB value)
    {
        return visitDAO(value);
    }

    public Object visitConstraint(Constraint value)
    {
        return visitDAO(value);
    }

    public Object visitConstraints(Constraints value)
    {
        return visitDAO(value);
    }

    public Object visitContentChangeInfo(ContentChangeInfo value)
    {
        return visitDAO(value);
    }

    public Object visitContentData(ContentData value)
    {
        return visitDAO(value);
    }

    public Object visitContentGroup(ContentGroup value)
    {
        return visitDAO(value);
    }

    public Object visitContentImportDefinition(ContentImportDefinition value)
    {
        return visitDAO(value);
    }

    public Object visitContentLocalizedValueSet(ContentLocalizedValueSet value)
    {
        return visitDAO(value);
    }

    public Object visitFAttrOwner(FAttrOwner value)
    {
        return visitDAO(value);
    }

    public Object visitPamObject(PamObject value)
    {
        return visitDAO(value);
    }

    public Object visitPeriod(Period value)
    {
        return visitDAO(value);
    }

    public Object visitRole(Role value)
    {
        return visitDAO(value);
    }

    public Object visitRoles(Roles value)
    {
        return visitDAO(value);
    }

    public Object visitStandardContent(StandardContent value)
    {
        return visitDAO(value);
    }

    public Object visitTaskQueueEntry(TaskQueueEntry value)
    {
        return visitDAO(value);
    }

    public Object visitTextContentData(TextContentData value)
    {
        return visitDAO(value);
    }

    public Object visitTextData(TextData value)
    {
        return visitDAO(value);
    }

    public Object visitUser(User value)
    {
        return visitDAO(value);
    }

    public Object visitUserGroup(UserGroup value)
    {
        return visitDAO(value);
    }

    public Object visitXmlContentData(XmlContentData value)
    {
        return visitDAO(value);
    }

    public Object visitAttributeConstraint(AttributeConstraint value)
    {
        return visitDAO(value);
    }

    public Object visitAttributeDeclaration(AttributeDeclaration value)
    {
        return visitDAO(value);
    }

    public Object visitAttributeDeclarationEntry(AttributeDeclarationEntry value)
    {
        return visitDAO(value);
    }

    public Object visitAttributeImexInfo(AttributeImexInfo value)
    {
        return visitDAO(value);
    }

    public Object visitAttributeImportRule(AttributeImportRule value)
    {
        return visitDAO(value);
    }

    public Object visitChangeSet(ChangeSet value)
    {
        return visitDAO(value);
    }

    public Object visitEmail(Email value)
    {
        return visitDAO(value);
    }

    public Object visitEmailAttachment(EmailAttachment value)
    {
        return visitDAO(value);
    }

    public Object visitExportConnector(ExportConnector value)
    {
        return visitDAO(value);
    }

    public Object visitExportContentDefinition(ExportContentDefinition value)
    {
        return visitDAO(value);
    }

    public Object visitExpressionConstraint(ExpressionConstraint value)
    {
        return visitDAO(value);
    }

    /**
     * The numbered FAttrTarget variants are handled exactly like the base type, through visitDAO.
     */
    public Object visitFAttrTarget(FAttrTarget value)
    {
        return visitDAO(value);
    }

    public Object visitFAttrTarget1(FAttrTarget1 value)
    {
        return visitDAO(value);
    }

    public Object visitFAttrTarget2(FAttrTarget2 value)
    {
        return visitDAO(value);
    }

    public Object visitFAttrTarget3(FAttrTarget3 value)
    {
        return visitDAO(value);
    }

    public Object visitFAttrTarget4(FAttrTarget4 value)
    {
        return visitDAO(value);
    }

    public Object visitFAttrTarget5(FAttrTarget5 value)
    {
        return visitDAO(value);
    }

    public Object visitFAttrTarget6(FAttrTarget6 value)
    {
        return visitDAO(value);
    }

    public Object visitFAttrTarget7(FAttrTarget7 value)
    {
        return visitDAO(value);
    }

    public Object visitFAttrTarget8(FAttrTarget8 value)
    {
        return visitDAO(value);
    }

    public Object visitFAttrTargetOld(FAttrTargetOld value)
    {
        return visitDAO(value);
    }

    public Object visitImexInfo(ImexInfo value)
    {
        return visitDAO(value);
    }

    public Object visitImexInfoReportPart(ImexInfoReportPart value)
    {
        return visitDAO(value);
    }

    public Object visitImportReferenceList(ImportReferenceList value)
    {
        return visitDAO(value);
    }

    public Object visitImportTask(ImportTask value)
    {
        return visitDAO(value);
    }

    public Object visitLastId(LastId value)
    {
        return visitDAO(value);
    }

    public Object visitLicense(License value)
    {
        return visitDAO(value);
    }

    public Object visitObjectBinding(ObjectBinding value)
    {
        return visitDAO(value);
    }

    public Object visitPWDigest(PWDigest value)
    {
        return visitDAO(value);
    }

    public Object visitPamRelation(PamRelation value)
    {
        return visitDAO(value);
    }

    public Object visitPartDiff(PartDiff value)
    {
        return visitDAO(value);
    }

    public Object visitPartId(PartId value)
    {
        return visitDAO(value);
    }

    public Object visitRecipient(Recipient value)
    {
        return visitDAO(value);
    }

    public Object visitSearchEngineAlias(SearchEngineAlias value)
    {
        return visitDAO(value);
    }

    public Object visitStandardImportConnector(StandardImportConnector value)
    {
        return visitDAO(value);
    }

    public Object visitTag(Tag value)
    {
        return visitDAO(value);
    }

    public Object visitTagAggregation(TagAggregation value)
    {
        return visitDAO(value);
    }

    public Object visitTagAggregationRecord(TagAggregationRecord value)
    {
        return visitDAO(value);
    }

    public Object visitTagAssignment(TagAssignment value)
    {
        return visitDAO(value);
    }

    /**
     * The numbered statistics variants are handled exactly like the base type, through visitDAO.
     */
    public Object visitTagAssignmentStatistics(TagAssignmentStatistics value)
    {
        return visitDAO(value);
    }

    public Object visitTagAssignmentStatistics1(TagAssignmentStatistics1 value)
    {
        return visitDAO(value);
    }

    public Object visitTagAssignmentStatistics2(TagAssignmentStatistics2 value)
    {
        return visitDAO(value);
    }

    public Object visitTagAssignmentStatistics3(TagAssignmentStatistics3 value)
    {
        return visitDAO(value);
    }

    public Object visitTagAssignmentStatistics4(TagAssignmentStatistics4 value)
    {
        return visitDAO(value);
    }

    public Object visitTagAssignmentStatistics5(TagAssignmentStatistics5 value)
    {
        return visitDAO(value);
    }

    public Object visitTagAssignmentStatistics6(TagAssignmentStatistics6 value)
    {
        return visitDAO(value);
    }

    public Object visitTagAssignmentStatistics7(TagAssignmentStatistics7 value)
    {
        return visitDAO(value);
    }

    public Object visitTagAssignmentStatistics8(TagAssignmentStatistics8 value)
    {
        return visitDAO(value);
    }

    public Object visitTagTarget(TagTarget value)
    {
        return visitDAO(value);
    }

    public Object visitUniqueUrn(UniqueUrn value)
    {
        return visitDAO(value);
    }

    public Object visitUrlMapping(UrlMapping value)
    {
        return visitDAO(value);
    }

    public Object visitVersion(Version value)
    {
        return visitDAO(value);
    }

    public Object visitClusterNode(ClusterNode value)
    {
        return visitDAO(value);
    }

    /**
     * Handled like the other constraint types, through the same visitDAO call.
     */
    public Object visitUserPermissionConstraint(UserPermissionConstraint value) {
        return visitDAO(value);
    }

    /*
     * RenderedSite
     */
    public <T extends XmlViewable> T visitRenderedSite(T value)
    {
        // Writes the site key as an attribute, one unnamespaced head element per header field with
        // its name as an attribute and its value as text, and the content as one text node per
        // token. Adjacent text nodes serialize as one run, so tokens "Hello, " and "world" read as
        // "Hello, world".
        RenderedSite renderedSite = (RenderedSite)value;
        result = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:RenderedSite");
        result.setAttribute("key", renderedSite.getKey());
        Element headers = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:headers");
        result.appendChild(headers);

        for (HeaderField field : renderedSite.headerFields())
        {
            Element head = document.createElement("head");
            head.setAttribute("name", field.getName());
            head.appendChild(document.createTextNode(field.getValue()));
            headers.appendChild(head);
        }

        Element content = document.createElementNS("http://www.elvotec.de/rde/ns", "rde:content");
        result.appendChild(content);

        for (StringPartToken partToken : renderedSite.getTokens())
        {
           // Each token contributes its toString output. The tokens are appended in the order
           // getTokens returns them.
           content.appendChild(document.createTextNode(partToken.toString()));
        }

        return null;
    }


}
