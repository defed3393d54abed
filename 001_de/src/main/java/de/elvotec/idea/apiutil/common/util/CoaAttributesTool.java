/*
 * Maps API-facing CoaAttribute wrappers onto the Attribute tree held in an Attributes container,
 * with attributes addressed by dot-separated paths. Write methods unwrap the wrapper to its
 * Attribute and split the target path at its last dot into a parent path and a leaf name. They
 * replicate the attribute when it belongs elsewhere, then hand it to forceAttribute under the
 * parent path. Read methods look up by path or enumerate children, wrapping each in a decrypting
 * decorator and optionally a read-only one. Path arguments are validated first, and an
 * AttributeException is logged at info level and rethrown as a CoaException through
 * ExceptionMapper.
 */
package de.elvotec.idea.apiutil.common.util;

import de.elvotec.api.CoaException;
import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.apiutil.common.attribute.CoaDecryptAttribute;
import de.elvotec.idea.apiutil.common.attribute.CoaReadOnlyAttribute;
import de.elvotec.idea.bb.attr.AttributeException;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.StringUtils;

@RevisionInfo(
    revision = "$Revision: 68311 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class CoaAttributesTool {
   /**
    * Shared by every method; it is assigned in the static initializer, and each caught
    * AttributeException is logged here with the path involved before being rethrown.
    */
   private static final Logger attributesLogger;

   /**
    * Removes wrapper layers: a decrypt wrapper yields its held Attribute directly, while a
    * read-only wrapper is unwrapped recursively, so read-only around decrypt also ends at the
    * inner Attribute. Any other value must itself be an Attribute, or Class.cast throws
    * ClassCastException; null gives null.
    */
   public static Attribute unwrap(CoaAttribute attribute) {
      Attribute result = null;
      if (attribute != null) {
         if (attribute instanceof CoaDecryptAttribute) {
            CoaDecryptAttribute cda = (CoaDecryptAttribute)attribute;
            result = cda.getAttribute();
         } else if (attribute instanceof CoaReadOnlyAttribute) {
            CoaReadOnlyAttribute croa = (CoaReadOnlyAttribute)attribute;
            result = unwrap(croa.getCoaAttribute());
         } else {
            result = Attribute.class.cast(attribute);
         }
      }

      return result;
   }

   /**
    * Stores the attribute at its own current path, so for path "a.b.c" it is forced under parent
    * "a.b", and a top-level "a" is forced with a null parent path. A null attribute returns null
    * and leaves the container untouched.
    */
   public static Attribute setCoaAttribute(Attributes attributes, CoaAttribute attribute) {
      Attribute attr = unwrap(attribute);
      if (attr == null) {
         return null;
      } else {
         try {
            String path = BAO.Attribute().getPath(attr);
            String parentPath = null;
            // 46 is the char code of '.', so lastSep is the position of the last dot, or -1 when
            // the path has none.
            int lastSep = path.lastIndexOf(46);
            if (lastSep > -1) {
               parentPath = path.substring(0, lastSep);
            }

            // When the attribute's root is not owned by this container, a replica from
            // defaultReplicate is inserted instead of the given instance.
            if (replicationRequired(attributes, attr)) {
               attr = DBReplicationVisitor.defaultReplicate(attr);
            }

            return BAO.Attributes().forceAttribute(attributes, parentPath, attr);
         } catch (AttributeException attrEx) {
            String path = attr == null ? "null" : BAO.Attribute().getPath(attr);
            attributesLogger.info("setCoaAttribute({})", attrEx, new Object[]{path});
            throw ExceptionMapper.getCoaException(attrEx);
         }
      }
   }

   /**
    * Stores the attribute under destPath, renamed to its last segment. Besides the foreign-root
    * case, a replica is also made whenever the current path differs from destPath. The setParent
    * and setName calls below then change the replica, so the source stays as it was. For example,
    * an attribute at "x.y" stored to "p.q" is replicated, renamed "q" and forced under "p".
    */
   public static Attribute setCoaAttribute(Attributes attributes, String destPath, CoaAttribute attribute) {
      checkPathConditions(destPath);
      Attribute attr = unwrap(attribute);
      if (attr == null) {
         return null;
      } else {
         if (replicationRequired(attributes, attr) || !BAO.Attribute().getPath(attr).equals(destPath)) {
            attr = DBReplicationVisitor.defaultReplicate(attr);
         }

         String parentPath = null;
         String attrName = destPath;
         int lastSep = destPath.lastIndexOf(46);
         if (lastSep > -1) {
            parentPath = destPath.substring(0, lastSep);
            attrName = destPath.substring(lastSep + 1);
         }

         try {
            // Detaching from any parent before renaming lets forceAttribute place the attribute
            // under parentPath by the new name.
            attr.setParent((Attribute)null);
            attr.setName(attrName);
            return BAO.Attributes().forceAttribute(attributes, parentPath, attr);
         } catch (AttributeException attrEx) {
            attributesLogger.info("setCoaAttribute({},{})", attrEx, new Object[]{destPath, attr.getName()});
            throw ExceptionMapper.getCoaException(attrEx);
         }
      }
   }

   /**
    * Builds a fresh single-value attribute from the last path segment. For example, "a.b" with "v"
    * creates "b" = "v" and forces it under "a"; a path without a dot is created at top level with
    * a null parent path.
    */
   public static Attribute setCoaAttribute(Attributes attributes, String path, String value) {
      checkPathConditions(path);
      String parentPath = null;
      int lastSep = path.lastIndexOf(46);
      if (lastSep > -1) {
         parentPath = path.substring(0, lastSep);
      }

      try {
         String attrName = lastSep == -1 ? path : path.substring(lastSep + 1);
         Attribute attribute = BAO.Attribute().newAttribute(attrName, value);
         return BAO.Attributes().forceAttribute(attributes, parentPath, attribute);
      } catch (AttributeException attrEx) {
         attributesLogger.info("setCoaAttribute({},{})", attrEx, new Object[]{path, value});
         throw ExceptionMapper.getCoaException(attrEx);
      }
   }

   /**
    * Same as the single-value variant, except the attribute is created empty and setValues fills
    * in the array before it is forced into place.
    */
   public static Attribute setCoaAttribute(Attributes attributes, String path, String[] values) {
      checkPathConditions(path);
      String parentPath = null;
      int lastSep = path.lastIndexOf(46);
      if (lastSep > -1) {
         parentPath = path.substring(0, lastSep);
      }

      try {
         String attrName = lastSep == -1 ? path : path.substring(lastSep + 1);
         Attribute attribute = BAO.Attribute().newAttribute(attrName);
         attribute.setValues(values);
         return BAO.Attributes().forceAttribute(attributes, parentPath, attribute);
      } catch (AttributeException attrEx) {
         // StringUtils.join turns the values into one string, used only for the log entry.
         attributesLogger.info("setCoaAttribute({},{})", attrEx, new Object[]{path, StringUtils.join(values)});
         throw ExceptionMapper.getCoaException(attrEx);
      }
   }

   /**
    * Returns false when nothing exists at the path; otherwise the result reports whether removal
    * took place.
    */
   public static boolean removeCoaAttribute(Attributes attributes, String path) {
      checkPathConditions(path);
      Attribute ua = getAttributeByNameNoEx(attributes, path);
      if (ua == null) {
         return false;
      } else {
         boolean removed = false;

         try {
            // A path without a dot names a top-level entry, removed through removeProfile and
            // always reported as removed. Nested entries are detached from their parent, and the
            // result comes from removeChild.
            if (path.indexOf(46) == -1) {
               BAO.Attributes().removeProfile(attributes, path);
               removed = true;
            } else {
               Attribute uaParent = ua.getParent();
               // A nested attribute whose parent is null cannot be detached from anything, so this
               // is an error rather than a false result.
               if (uaParent == null) {
                  throw new CoaException("cannot remove the specified Attribute");
               }

               removed = BAO.Attribute().removeChild(uaParent, ua);
            }

            return removed;
         } catch (AttributeException attrEx) {
            attributesLogger.info("removeCoaAttribute({})", attrEx, new Object[]{path});
            throw ExceptionMapper.getCoaException(attrEx);
         }
      }
   }

   /**
    * Removes the source through removeCoaAttribute, using the path the attribute reports about
    * itself, then renames the same instance and forces it under the destination's parent. Returns
    * false when the source is missing or the removal reported false.
    */
   public static boolean moveCoaAttribute(Attributes attributes, String srcPath, String destPath) {
      checkPathConditions(srcPath);
      checkPathConditions(destPath);
      boolean moved = false;
      Attribute ua = getAttributeByNameNoEx(attributes, srcPath);
      if (ua == null) {
         return false;
      } else {
         String attrPath = BAO.Attribute().getPath(ua);
         boolean removed = removeCoaAttribute(attributes, attrPath);
         if (removed) {
            String parentPath = null;
            String attrName = destPath;
            int lastSep = destPath.lastIndexOf(46);
            if (lastSep > -1) {
               parentPath = destPath.substring(0, lastSep);
               attrName = destPath.substring(lastSep + 1);
            }

            try {
               ua.setParent((Attribute)null);
               ua.setName(attrName);
               BAO.Attributes().forceAttribute(attributes, parentPath, ua);
               moved = true;
            } catch (AttributeException attrEx) {
               attributesLogger.info("moveCoaAttribute({},{})", attrEx, new Object[]{srcPath, destPath});
               throw ExceptionMapper.getCoaException(attrEx);
            }
         }

         return moved;
      }
   }

   /**
    * Equal paths count as success with no change. When the source lies below the destination, for
    * example "a.b.c" into "a.b", the call is delegated to moveCoaAttribute. Otherwise a replica of
    * the source is renamed and forced at destPath, and the original stays where it is.
    */
   public static boolean copyCoaAttribute(Attributes attributes, String srcPath, String destPath) {
      checkPathConditions(srcPath);
      checkPathConditions(destPath);
      if (srcPath.equals(destPath)) {
         return true;
      } else if (srcPath.startsWith(destPath + ".")) {
         return moveCoaAttribute(attributes, srcPath, destPath);
      } else {
         Attribute ua = getAttributeByNameNoEx(attributes, srcPath);
         if (ua == null) {
            return false;
         } else {
            Attribute replica = DBReplicationVisitor.defaultReplicate(ua);
            String parentPath = null;
            String attrName = destPath;
            int lastSep = destPath.lastIndexOf(46);
            if (lastSep > -1) {
               parentPath = destPath.substring(0, lastSep);
               attrName = destPath.substring(lastSep + 1);
            }

            try {
               replica.setParent((Attribute)null);
               replica.setName(attrName);
               BAO.Attributes().forceAttribute(attributes, parentPath, replica);
               return true;
            } catch (AttributeException attrEx) {
               attributesLogger.info("copyCoaAttribute({},{})", attrEx, new Object[]{srcPath, destPath});
               throw ExceptionMapper.getCoaException(attrEx);
            }
         }
      }
   }

   /**
    * Defaults to a writable (not read-only) result.
    */
   public static CoaAttribute getCoaAttribute(Attributes attributes, String path) {
      return getCoaAttribute(attributes, path, false);
   }

   /**
    * The found Attribute is always wrapped for decryption first, and the read-only wrapper, when
    * requested, goes around that. This is the nesting that unwrap peels back.
    */
   public static CoaAttribute getCoaAttribute(Attributes attributes, String path, boolean readOnly) {
      checkPathConditions(path);
      Attribute attr = null;

      try {
         attr = getAttribute(attributes, path);
      } catch (AttributeException attrEx) {
         attributesLogger.info("getCoaAttribute({})", attrEx, new Object[]{path});
         throw ExceptionMapper.getCoaException(attrEx);
      }

      CoaAttribute result = CoaDecryptAttribute.decorate(attr);
      if (readOnly) {
         result = CoaReadOnlyAttribute.decorate(result);
      }

      return result;
   }

   public static Enumeration<CoaAttribute> getCoaAttributeEnumeration(Attributes attributes, boolean recursive) {
      return getCoaAttributeEnumeration(attributes, recursive, false);
   }

   /**
    * Both decorators drain the child iterator into a list, so the returned enumeration holds the
    * children as they were during this call. With no children, an empty enumeration is returned
    * without decorating.
    */
   public static Enumeration<CoaAttribute> getCoaAttributeEnumeration(Attributes attributes, boolean recursive, boolean readOnly) {
      Iterator<Attribute> children = BAO.Attributes().getChildEnumeration(attributes, recursive);
      Iterator<CoaAttribute> result = Collections.<CoaAttribute>emptyList().iterator();
      if (children.hasNext()) {
         result = decorateDecrypt(children);
         if (readOnly) {
            result = decorateReadOnly(result);
         }
      }

      // IteratorUtils.asEnumeration adapts the decorated iterator to the Enumeration type the API
      // returns.
      return (Enumeration)ReflectionHelper.cast(IteratorUtils.asEnumeration((Iterator)result));
   }

   /**
    * Rejects paths that isEmptyString treats as empty, and paths ending in a dot such as "a.b.",
    * whose split would leave an empty leaf name.
    */
   private static void checkPathConditions(String path) {
      if (BasicStringTool.isEmptyString(path)) {
         throw new CoaException("Attribute-Path not specified");
      } else if (path.endsWith(".")) {
         throw new CoaException("Attribute-Path not specified must not end with a dot");
      }
   }

   // Replication is needed unless the attribute's root already belongs to the given attributes.
   private static boolean replicationRequired(Attributes attributes, Attribute attribute) {
      // Walks parent links up to the root of the attribute's tree, because the owning container is
      // looked up from the root.
      Attribute parent;
      for(parent = attribute; parent.getParent() != null; parent = parent.getParent()) {
      }

      Attributes pattrs = BAO.Attribute().getParentAttributes(parent);
      // Ownership is compared by identity, so an equal but distinct container still leads to
      // replication.
      return pattrs == null || pattrs != attributes;
   }

   /**
    * Looks up an attribute by its full dotted path through getNamedAttribute;
    * getAttributeByNameNoEx below makes the identical call.
    */
   public static final Attribute getAttribute(Attributes attributes, String name) {
      Attribute attr = BAO.Attributes().getNamedAttribute(attributes, name);
      return attr;
   }

   public static final Attribute getAttributeByNameNoEx(Attributes attributes, String name) {
      return BAO.Attributes().getNamedAttribute(attributes, name);
   }

   /**
    * Wraps each element eagerly into a new list, which consumes the source iterator.
    */
   private static Iterator<CoaAttribute> decorateReadOnly(Iterator<CoaAttribute> attributes) {
      List<CoaAttribute> result = new ArrayList();

      while(attributes.hasNext()) {
         result.add(CoaReadOnlyAttribute.decorate(attributes.next()));
      }

      return result.iterator();
   }

   /**
    * Wraps each raw Attribute for decryption eagerly into a new list, which consumes the source
    * iterator.
    */
   private static Iterator<CoaAttribute> decorateDecrypt(Iterator<Attribute> attributes) {
      List<CoaAttribute> result = new ArrayList();

      while(attributes.hasNext()) {
         result.add(CoaDecryptAttribute.decorate(attributes.next()));
      }

      return result.iterator();
   }

   static {
      // Uses the ATTRIBUTES logger category, so all attribute failures from this class share one
      // log channel.
      attributesLogger = LoggerFactory.getLogger(LoggerConstants.ATTRIBUTES);
   }
}
