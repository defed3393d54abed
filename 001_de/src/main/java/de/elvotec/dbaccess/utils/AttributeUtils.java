/*
 * Stacks three interceptor layers on an attribute's DAO chain that keep attribute trees consistent
 * when a name, path, parent, owner, child or value changes. LogicEnhancement keeps name, path,
 * path hash, parent and owner in step and cascades them to children and values.
 * ContentAttrEnhancement repeats tree changes on every language variant of the same path within a
 * content and reads several flags from the default-language variant. DeclarationEnhancement
 * reapplies attribute declarations and encryption state when source, path, children or values
 * change. Layers reach the one below through DAOBase.getInterceptor(x, layerId - 1), and list
 * changes arrive through TrackedList wrappers that call afterAdd/afterRemove with ids 17
 * (children) and 20 (values).
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.fattr.FAttrOwnerImpl;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.track.InterceptorTrackingCallback;
import de.elvotec.dbaccess.helper.track.TrackedList;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeBao;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImpl;
import de.elvotec.dbaccess.idea.bb.attr.AttributeValue;
import de.elvotec.dbaccess.idea.bb.attr.AttributeValueImpl;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.StandardContentImpl;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.declaration.BaseDeclaration;
import de.elvotec.idea.bb.declaration.DeclarationHelper;
import de.elvotec.idea.bb.declaration.DeclarationStore;
import de.elvotec.idea.bb.declaration.DeclarationStoreService;
import de.elvotec.idea.bb.declaration.objectclass.AttributeDeclObj;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.AttributePathSeparator;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.IteratorUtils;

@RevisionInfo(revision = "$Revision: 65605 $",
              name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeUtils {

	/**
	 * Only static members are used, so instances are blocked.
	 */
	private AttributeUtils() {}

	public static void config(ServiceConfigContext context) {}

	/**
	 * Wraps the given chain in three layers, in order: LogicEnhancement (layer 3),
	 * ContentAttrEnhancement (layer 4) and DeclarationEnhancement (layer 6). Each new layer takes
	 * the previous result as its next link, so later layers sit further out.
	 */
	public static DAOBase.InterceptorImpl addInterceptor(AttributeImpl root,
	                                                     DAOBase.InterceptorImpl interceptorChain) {
		DAOBase.InterceptorImpl result = interceptorChain;
		// 2.3 Attribute DAO Methoden erweiterungen
		result = new LogicEnhancement(root, result, 3);
		// 2.4 Attribute Content DAO Methoden erweiterungen
			// 2.4.1 Content spezifische Eigenschaften können auf self gesetzt werden (self.xxx wird zu content.xxx)
			// 2.4.2 Rekursion über alle Abbilder des DAOs
		result = new ContentAttrEnhancement(root, result, 4);
		// The declaration layer is created last, so it is the outermost wrapper in the returned
		// chain.
		result = new DeclarationEnhancement(root, result, 6);
		return result;
	}

	/**
	 * Layer 4, which treats the owners of one content as language variants of one tree. Flag
	 * getters read from the default-language counterpart at the same path, flag setters on a
	 * language-tagged owner go through the content BAO, and tree changes (name, owner, parent,
	 * children) are repeated on each counterpart at layer 3.
	 */
	@RevisionInfo(revision = "$Revision: 65605 $",
	              name = "$Name: 16.0.0.687_201612052302 $")
	private static class ContentAttrEnhancement extends AttributeImpl.Wrapper {

		public ContentAttrEnhancement(AttributeImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		/**
		 * Returns the counterpart of dao in the default-language owner of the same content, at
		 * dao's own layer. It falls back to dao itself when dao has no owner or content, when the
		 * language tag is empty, or when the default owner or the path is missing there. Callers
		 * detect the fallback by identity (pair != this).
		 */
		private AttributeImpl.Interceptor getPair(AttributeImpl.Interceptor dao) {
			AttributeImpl.Interceptor result = dao;
			if ((dao.getOwner() != null) && (dao.getOwner().getContent() != null)
					&& !StringUtils.isEmptyString(dao.getOwner().getLanguageTag())) {
				// The owner under the empty language tag is the one the forceAttribute calls in
				// this class write to.
				FAttrOwner pairFo = (FAttrOwner)dao.getOwner().getContent().getFattr().get("");
				if (pairFo != null) {
					Attribute pairAttr = pairFo.attributesGet(dao.getPath());
					if (pairAttr != null) {
						result =
								(AttributeImpl.Interceptor)DAOBase.getInterceptor(pairAttr, dao.getLayerId());
					}
				}
			}
			return result;
		}

		/**
		 * Getter pattern shared by the flag and cookie getters below. Start from this layer's
		 * value. If a default-language counterpart exists, return its value instead and copy it
		 * into this layer whenever the two differ, so the local copy stays in step on later reads.
		 */
		@Override
		public boolean getCisAutomatic() {
			boolean result = super.getCisAutomatic();
			AttributeImpl.Interceptor pair = getPair(this);
			if (pair != this) {
				result = pair.getCisAutomatic();
				// Writes back only on a difference, which avoids a setter call (and any cascade
				// below it) on every read.
				if (result != super.getCisAutomatic()) {
					super.setCisAutomatic(result);
				}
			}
			return result;
		}

		@Override
		public boolean getCisReserved() {
			boolean result = super.getCisReserved();
			AttributeImpl.Interceptor pair = getPair(this);
			if (pair != this) {
				result = pair.getCisReserved();
				if (result != super.getCisReserved()) {
					super.setCisReserved(result);
				}
			}
			return result;
		}

		@Override
		public String getCookieName() {
			String result = super.getCookieName();
			AttributeImpl.Interceptor pair = getPair(this);
			if (pair != this) {
				result = pair.getCookieName();
				// Compares the strings by content instead of identity, unlike the primitive
				// getters.
				if (!StringUtils.equals(result, super.getCookieName())) {
					super.setCookieName(result);
				}
			}
			return result;
		}

		@Override
		public boolean getDisplayChilds() {
			boolean result = super.getDisplayChilds();
			AttributeImpl.Interceptor pair = getPair(this);
			if (pair != this) {
				result = pair.getDisplayChilds();
				if (result != super.getDisplayChilds()) {
					super.setDisplayChilds(result);
				}
			}
			return result;
		}

		@Override
		public boolean getDontPersistValues() {
			boolean result = super.getDontPersistValues();
			AttributeImpl.Interceptor pair = getPair(this);
			if (pair != this) {
				result = pair.getDontPersistValues();
				if (result != super.getDontPersistValues()) {
					super.setDontPersistValues(result);
				}
			}
			return result;
		}

		@Override
		public int getEncryption() {
			int result = super.getEncryption();
			AttributeImpl.Interceptor pair = getPair(this);
			if (pair != this) {
				result = pair.getEncryption();
				if (result != super.getEncryption()) {
					super.setEncryption(result);
				}
			}
			return result;
		}

		@Override
		public int getEncryptionMode() {
			int result = super.getEncryptionMode();
			AttributeImpl.Interceptor pair = getPair(this);
			if (pair != this) {
				result = pair.getEncryptionMode();
				if (result != super.getEncryptionMode()) {
					super.setEncryptionMode(result);
				}
			}
			return result;
		}

		@Override
		public boolean getReadonly() {
			boolean result = super.getReadonly();
			AttributeImpl.Interceptor pair = getPair(this);
			if (pair != this) {
				result = pair.getReadonly();
				if (result != super.getReadonly()) {
					super.setReadonly(result);
				}
			}
			return result;
		}

		/**
		 * Setter pattern shared by the flag, encryption and cookie setters below. A direct set
		 * applies only when there is no owner, the owner's language tag is empty, or there is no
		 * content. Otherwise the value goes to the StandardContent BAO together with a
		 * per-property number. getLanguageTag() is dereferenced before the content check, so the
		 * owner must have a non-null tag.
		 */
		@Override
		public void setCisAutomatic(boolean newValue) {
			if ((getOwner() == null) || (getOwner().getLanguageTag().length() == 0)
					|| (getOwner().getContent() == null)) {
				super.setCisAutomatic(newValue);
			} else {
				// Hands the write to the content BAO instead of storing it on this variant.
				BAO.StandardContent().attributeDelegateSetter(getOwner().getContent(),
				                                              this,
				                                              11,
				                                              newValue);
			}
		}

		@Override
		public void setCisReserved(boolean newValue) {
			if ((getOwner() == null) || (getOwner().getLanguageTag().length() == 0)
					|| (getOwner().getContent() == null)) {
				super.setCisReserved(newValue);
			} else {
				BAO.StandardContent().attributeDelegateSetter(getOwner().getContent(),
				                                              this,
				                                              10,
				                                              newValue);
			}
		}

		@Override
		public void setCookieName(String newValue) {
			if ((getOwner() == null) || (getOwner().getLanguageTag().length() == 0)
					|| (getOwner().getContent() == null)) {
				super.setCookieName(newValue);
			} else {
				BAO.StandardContent().attributeDelegateSetter(getOwner().getContent(),
				                                              this,
				                                              6,
				                                              newValue);
			}
		}

		@Override
		public void setDisplayChilds(boolean newValue) {
			if ((getOwner() == null) || (getOwner().getLanguageTag().length() == 0)
					|| (getOwner().getContent() == null)) {
				super.setDisplayChilds(newValue);
			} else {
				BAO.StandardContent().attributeDelegateSetter(getOwner().getContent(),
				                                              this,
				                                              8,
				                                              newValue);
			}
		}

		@Override
		public void setDontPersistValues(boolean newValue) {
			if ((getOwner() == null) || (getOwner().getLanguageTag().length() == 0)
					|| (getOwner().getContent() == null)) {
				super.setDontPersistValues(newValue);
			} else {
				BAO.StandardContent().attributeDelegateSetter(getOwner().getContent(),
				                                              this,
				                                              7,
				                                              newValue);
			}
		}

		@Override
		public void setEncryption(int newValue) {
			if ((getOwner() == null) || (getOwner().getLanguageTag().length() == 0)
					|| (getOwner().getContent() == null)) {
				super.setEncryption(newValue);
			} else {
				BAO.StandardContent().attributeDelegateSetter(getOwner().getContent(),
				                                              this,
				                                              13,
				                                              newValue);
			}
		}

		@Override
		public void setEncryptionMode(int newValue) {
			if ((getOwner() == null) || (getOwner().getLanguageTag().length() == 0)
					|| (getOwner().getContent() == null)) {
				super.setEncryptionMode(newValue);
			} else {
				BAO.StandardContent().attributeDelegateSetter(getOwner().getContent(),
				                                              this,
				                                              14,
				                                              newValue);
			}
		}

		@Override
		public void setReadonly(boolean newValue) {
			if ((getOwner() == null) || (getOwner().getLanguageTag().length() == 0)
					|| (getOwner().getContent() == null)) {
				super.setReadonly(newValue);
			} else {
				BAO.StandardContent().attributeDelegateSetter(getOwner().getContent(),
				                                              this,
				                                              9,
				                                              newValue);
			}
		}

		/**
		 * Renames every variant at this path through its layer-3 interceptor. This attribute
		 * itself is reached through collectPairs, not through super.setName.
		 */
		@Override
		public void setName(String newValue) {
			Iterator iter = collectPairs(this);
			while (iter.hasNext()) {
				AttributeImpl.Interceptor dao = (AttributeImpl.Interceptor)iter.next();
				dao.setName(newValue);
			}
		}

		/**
		 * Moves every language variant to the new owner. Variants in another language than the new
		 * owner get that language's owner inside the new owner's content, so each variant keeps
		 * its language.
		 */
		@Override
		public void setOwner(FAttrOwnerImpl.Interceptor newValue) {
			if (!DAOBase.rootSame(getOwner(), newValue)) {
				if (newValue == null) {
					// A null owner is replaced by a fresh detached owner from
					// LogicEnhancement.newOwner, keeping the variants attached to some owner.
					newValue = LogicEnhancement.newOwner(this);
				}
				Iterator iter = collectPairs(this);
				while (iter.hasNext()) {
					AttributeImpl.Interceptor dao = (AttributeImpl.Interceptor)iter.next();
					FAttrOwnerImpl.Interceptor newOwner = newValue;
					// defaultbezogen zuordnen
					if ((dao.getOwner() != null) && (dao.getOwner().getContent() != null)
							&& !(dao.getOwner().getLanguageTag().equals(newOwner.getLanguageTag()))) {
						// Example: newValue is in language "de" and a variant sits in "en". That
						// variant moves to the "en" owner of the new content, created by
						// forceFAttr if needed.
						newOwner = forceFAttr(newValue.getContent(), dao.getOwner().getLanguageTag());
					}
					dao.setOwner(newOwner);
				}
				// When the new owner is language-tagged inside a content, make sure the
				// default-language owner there also has an attribute at this path, so getPair
				// finds a counterpart.
				if (!StringUtils.isEmptyString(newValue.getLanguageTag())
				    && (newValue.getContent() != null)) {
					BAO.StandardContent()
					   .forceAttribute((StandardContent)newValue.getContent().getRoot(),
					                   getPath(),
					                   "");
				}
			}
		}

		/**
		 * Reparents every language variant. collectParentPairs pairs each variant with the parent
		 * at the same path in its own language, so no variant is attached to a parent in another
		 * language.
		 */
		@Override
		public void setParent(AttributeImpl.Interceptor newValue) {
			if (!DAOBase.rootSame(getParent(), newValue)) {
				FAttrOwnerImpl.Interceptor newOwner = (newValue == null) ? LogicEnhancement.newOwner(this)
				                                                         : newValue.getOwner();
				if (newValue == null) {
					// A null parent means the owner root of a fresh detached owner, which matches
					// the null handling in LogicEnhancement.setParent.
					newValue = LogicEnhancement.forceRoot(newOwner);
				}
				// separie Eltern und Kind Anpassungen
				Iterator<AttributeImpl.Interceptor[]> pairIter = collectParentPairs(this,
				                                                                    newValue,
				                                                                    newOwner);
				// The pairs are collected in full before any setParent runs, so reparenting one
				// variant cannot change the iteration.
				while (pairIter.hasNext()) {
					AttributeImpl.Interceptor[] pair = pairIter.next();
					AttributeImpl.Interceptor child = pair[0];
					AttributeImpl.Interceptor parent = pair[1];
					child.setParent(parent);
				}
				// As in setOwner, keep a default-language counterpart at the path this attribute
				// now has.
				if ((getOwner() != null) && !StringUtils.isEmptyString(getOwner().getLanguageTag())
				    && (getOwner().getContent() != null)) {
					BAO.StandardContent()
					   .forceAttribute((StandardContent)getOwner().getContent().getRoot(),
					                   getPath(),
					                   "");
				}
			}
		}

		/**
		 * Collects the layer-below interceptors of every attribute at dao's path across all owners
		 * of dao's content. A HashSet removes duplicates, so the order is unspecified. Without
		 * owner or content the result is just dao's own root at the lower layer. Used so that tree
		 * changes reach each variant exactly once.
		 */
		public static Iterator collectPairs(AttributeImpl.Interceptor dao) {
			int childLayerId = dao.getLayerId() - 1;
			Object o;
			if ((dao.getOwner() != null) && (dao.getOwner().getContent() != null)) {
				Set<CommonInterceptor> resultSet = new HashSet<>();
				StandardContentImpl.Interceptor content = dao.getOwner().getContent();
				Iterator iterator = content.getFattr().values().iterator();
				while (iterator.hasNext()) {
					FAttrOwner fo = (FAttrOwner)iterator.next();
					Attribute locAttr = fo.attributesGet(dao.getPath());
					if (locAttr != null) {
						resultSet.add(DAOBase.getInterceptor(locAttr, childLayerId));
					}
				}
				o = resultSet.iterator();
			} else {
				// With no content there are no language variants, so only the attribute itself is
				// affected.
				o = IteratorUtils.singletonIterator(dao.getRoot().getInterceptor(childLayerId));
			}
			return (Iterator)o;
		}

		/**
		 * Builds [child, parent] pairs at the layer below, one for each owner of the child's
		 * content that holds the child's path. The parent is forced at the new parent's path in
		 * newOwner's content for that owner's language, so each variant's parent exists before
		 * setParent runs.
		 */
		private Iterator<AttributeImpl.Interceptor[]> collectParentPairs(AttributeImpl.Interceptor child,
		                                                                 AttributeImpl.Interceptor parent,
		                                                                 FAttrOwnerImpl.Interceptor newOwner) {
			int childLayerId = child.getLayerId() - 1;
			Object o;
			if ((child.getOwner() != null) && (child.getOwner().getContent() != null)) {
				StandardContentImpl.Interceptor content = child.getOwner().getContent();
				String parentPath = parent.getPath();
				List<AttributeImpl.Interceptor[]> resultList = new LinkedList<>();
				Iterator iterator = content.getFattr().values().iterator();
				while (iterator.hasNext()) {
					FAttrOwner fo = (FAttrOwner)iterator.next();
					AttributeImpl locChild = (AttributeImpl)fo.attributesGet(child.getPath());
					if (locChild != null) {
						// forceAttribute creates the parent path in that language if it is
						// missing, which is why a pair can be built for every language that has
						// the child.
						Attribute locParent = BAO.StandardContent()
						                         .forceAttribute((StandardContent)newOwner
						                                                .getContent()
						                                         .getRoot(),
						                                         parentPath,
						                                         fo.getLanguageTag());
						resultList.add(new AttributeImpl.Interceptor[] {
						               (AttributeImpl.Interceptor)DAOBase.getInterceptor(locChild,
						                                                                 childLayerId),
						               (AttributeImpl.Interceptor)DAOBase.getInterceptor(locParent,
						                                                                 childLayerId)
						});
					}
				}
				o = resultList.iterator();
			} else {
				o = IteratorUtils.singletonIterator(new AttributeImpl.Interceptor[] {
				                              (AttributeImpl.Interceptor)child.getRoot().getInterceptor(
				                                                                             childLayerId),
				                              (AttributeImpl.Interceptor)parent.getRoot().getInterceptor(
				                                                                              childLayerId)
				                      });
			}
			return (Iterator)o;
		}

		/**
		 * Case 17 is the child-list id that LogicEnhancement.getChilds registers. The added child
		 * is first copied into every other language variant. Then the lower layer attaches it
		 * locally, and finally a default-language counterpart is forced at the child's new path.
		 */
		@Override
		public void afterAdd(int id, Object key, Object value) {
			switch (id) {
				case 17:
					AttributeImpl.Interceptor addedValue = (AttributeImpl.Interceptor)value;

					childsAfterAdd(this, addedValue);
					// Runs after childsAfterAdd. The next layer sets the child's path and owner,
					// and forceAttribute after it uses the path this call produced.
					super.afterAdd(id, key, value);

					FAttrOwnerImpl.Interceptor fo = this.getOwner();
					if ((fo != null) && !StringUtils.isEmptyString(fo.getLanguageTag())
					    && (fo.getContent() != null)) {
						BAO.StandardContent()
						   .forceAttribute((StandardContent)fo.getContent().getRoot(),
						                   addedValue.getPath(),
						                   "");
					}
					break;
				default:
					super.afterAdd(id, key, value);
			}
		}

		/**
		 * For a removed child, its variants in the other languages are detached first, and only
		 * then is the event passed on.
		 */
		@Override
		public void afterRemove(int id, Object key, Object value) {
			switch (id) {
				case 17:
					AttributeImpl.Interceptor removedValue = (AttributeImpl.Interceptor)value;
					// Das Entfernen der verknüpfungen erfolgt nachdem der Datensatz entkoppelt wurde
					childsAfterRemove(this, removedValue);
					// The event goes to the interceptor returned by next(4) and not through
					// super.afterRemove as in the default case.
					AttributeImpl.Interceptor nextIc =
							(AttributeImpl.Interceptor)next(4);
					removedValue =
							(AttributeImpl.Interceptor)removedValue.next(4);
					nextIc.afterRemove(id, key, value);
					break;
				default:
					super.afterRemove(id, key, value);
			}
		}

		/**
		 * Adds the child's counterpart in each other language (pairs whose root differs from
		 * addedValue) to this attribute's counterpart in that language. That counterpart is found
		 * through the content's owner map keyed by language tag and then the owner's attributes
		 * keyed by this path. Languages without such a counterpart are skipped.
		 */
		public void childsAfterAdd(AttributeImpl.Interceptor dao,
		                           AttributeImpl.Interceptor addedValue) {
			FAttrOwnerImpl.Interceptor fo = dao.getOwner();
			// erfüge Child zu allen Paaren hinzu
			Iterator iterator = collectPairs(addedValue);
			while (iterator.hasNext()) {
				AttributeImpl.Interceptor addedPair = (AttributeImpl.Interceptor)iterator.next();
				// The added child itself is already in this attribute's child list, so only the
				// other variants need linking.
				if (!DAOBase.rootSame(addedValue, addedPair)) {
					// 2. erfrage die betreffende Eltern property zur project sprache
					AttributeImpl.Interceptor pair = null;
					FAttrOwnerImpl.Interceptor pairFo =
							(FAttrOwnerImpl.Interceptor)DAOBase.getInterceptor((DAO)fo.getContent()
							                                                          .getFattr()
							                                                          .get(addedPair
							                                                                  .getOwner()
							                                                                          .getLanguageTag()),
							                                                   this.getLayerId() - 1);
					if (pairFo != null) {
						pair = (AttributeImpl.Interceptor)DAOBase.getInterceptor((DAO)pairFo.getAttributes()
						                                                                    .get(dao.getPath()),
						                                                         this.getLayerId() - 1);
					}

					if (pair != null) {
						// Adds the root object, not the interceptor. The tracked list of the
						// target then fires its own afterAdd for that variant.
						pair.getChilds().add(addedPair.getRoot());
					}
				}
			}
		}

		/**
		 * Gets or creates the owner for languageTag inside the given content and returns its
		 * interceptor at this layer, so the caller can pass it to setOwner on this layer.
		 */
		private FAttrOwnerImpl.Interceptor forceFAttr(StandardContentImpl.Interceptor content,
		                                              String languageTag) {
			FAttrOwner fo = BAO.StandardContent().forceFAttr((StandardContent)content.getRoot(),
			                                                 languageTag);
			FAttrOwnerImpl.Interceptor result = (FAttrOwnerImpl.Interceptor)DAOBase.getInterceptor(fo,
			                                                                                       this.getLayerId());
			return result;
		}

		/**
		 * Detaches each language variant of the removed child into a fresh content. The variant of
		 * the removed child uses the new owner directly, and every other variant gets the owner
		 * for its language inside that same content. Each one becomes a top-level attribute under
		 * its owner's root, and its subtree follows.
		 */
		public void childsAfterRemove(AttributeImpl.Interceptor dao,
		                              AttributeImpl.Interceptor removedValue) {
			// A fresh owner means the detached subtree no longer shares a content or owner with
			// the tree it left.
			FAttrOwnerImpl.Interceptor fo = LogicEnhancement.newOwner(removedValue);
			Iterator iterator = collectPairs(removedValue);
			while (iterator.hasNext()) {
				AttributeImpl.Interceptor removedPair = (AttributeImpl.Interceptor)iterator.next();
				FAttrOwnerImpl.Interceptor pairFo = fo;
				// Only variants other than the removed child itself need forceFAttr. Without a
				// content, collectPairs returns only the child itself, so forceFAttr is never
				// reached with a null content.
				if (!DAOBase.rootSame(removedValue, removedPair)) {
					pairFo = forceFAttr(fo.getContent(), removedPair.getOwner().getLanguageTag());
				}
				if (removedPair != null) {
					// Joining the name with an empty parent path gives a top-level path, so later
					// path updates in the subtree start from the detached root.
					AttributePathSeparator cdps = new AttributePathSeparator("", removedPair.getName());
					removedPair.setName(cdps.getName());
					removedPair.setPath(cdps.getFullPath());
					// neue separate Liaisson
					AttributeImpl.Interceptor newRoot = LogicEnhancement.forceRoot(pairFo);

					removedPair.setParent(newRoot);
					removedPair.setOwner(pairFo);
					// Kaskadiere ownership falls notwendig
					AttributeUtils.updateChildren(removedPair, true, true);
				}
			}
		}

	}

	/**
	 * Layer 3, which keeps one attribute's name, path, path hash, parent and owner consistent.
	 * Whenever the path or owner changes it cascades to child attributes and to values through
	 * updateChildren. Its tracked lists turn child and value list edits into afterAdd/afterRemove
	 * calls with ids 17 and 20.
	 */
	@RevisionInfo(revision = "$Revision: 65605 $",
	              name = "$Name: 16.0.0.687_201612052302 $")
	public static class LogicEnhancement extends AttributeImpl.Wrapper {

		/**
		 * Sensibles Liste für das hinzufügen des Interceptops
		 */
		private TrackedList trackedChilds;

		/**
		 * Sensibles Liste für das hinzufügen des Interceptops
		 */
		private TrackedList trackedValues;

		public LogicEnhancement(AttributeImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		/**
		 * Wraps the list from the layer below once, with a tracking callback bound to this layer
		 * and id 17, and returns that wrapper from then on. The cast requires the lower layer to
		 * return a TrackedList. If that list is null and nothing is cached yet, null is returned.
		 */
		@Override
		public List getChilds() {
			List result = super.getChilds();
			if ((this.trackedChilds == null) && (result != null)) {
				this.trackedChilds = new TrackedList(((TrackedList)result).getWrapped(),
				                                     new InterceptorTrackingCallback(this),
				                                     17);
			}
			// The cached wrapper is returned even if the lower list object changes later.
			// setChilds clears the cache for that case.
			result = this.trackedChilds;
			return result;
		}

		/**
		 * Clears the cached wrapper so the next getChilds wraps the new list.
		 */
		@Override
		public void setChilds(List newValue) {
			this.trackedChilds = null;
			super.setChilds(newValue);
		}

		/**
		 * Same lazy wrapping as getChilds, with id 20 so value edits take the values branch in
		 * afterAdd/afterRemove.
		 */
		@Override
		public List getValues() {
			List result = super.getValues();
			if ((this.trackedValues == null) && (result != null)) {
				this.trackedValues = new TrackedList(((TrackedList)result).getWrapped(),
				                                     new InterceptorTrackingCallback(this),
				                                     20);
			}
			result = this.trackedValues;
			return result;
		}

		@Override
		public void setValues(List newValue) {
			this.trackedValues = null;
			super.setValues(newValue);
		}

		/**
		 * Creates a detached owner for attr at attr's layer. If attr lives in a content, a
		 * brand-new content is created and the owner for attr's language is forced in it, which
		 * keeps the language. Otherwise a bare FAttrOwner is created.
		 */
		protected static FAttrOwnerImpl.Interceptor newOwner(AttributeImpl.Interceptor attr) {
			FAttrOwnerImpl.Interceptor result = null;
			FAttrOwner newOwner = null;
			if ((attr.getOwner() != null) && (attr.getOwner().getContent() != null)) {
				StandardContent content = BAO.StandardContent().newStandardContent();
				newOwner = BAO.StandardContent().forceFAttr(content, attr.getOwner().getLanguageTag());
			} else {
				newOwner = BAO.FAttrOwner().newFAttrOwner();
			}
			result = (FAttrOwnerImpl.Interceptor)DAOBase.getInterceptor(newOwner, attr.getLayerId());
			return result;
		}

		/**
		 * Gets or creates the root attribute of owner's root object and returns it at the owner's
		 * layer. It is the default parent for attributes that have none.
		 */
		protected static AttributeImpl.Interceptor forceRoot(FAttrOwnerImpl.Interceptor owner) {
			Attribute attr = BAO.FAttrOwner().forceRoot((FAttrOwner)DAOBase.getRoot(owner));
			AttributeImpl.Interceptor result =
					(AttributeImpl.Interceptor)DAOBase.getInterceptor(attr, owner.getLayerId());
			return result;
		}

		/**
		 * Rebuilds the full path from the parent path and the new name, and acts only if that path
		 * differs. The owner is detached while name, path and hash change and then reattached, so
		 * the owner never holds the attribute during the change. A non-root path without a parent
		 * gets the owner root as parent. Children then receive new paths but keep their owners.
		 */
		@Override
		public void setName(String newValue) {
			// A null name is handled as an empty name, so AttributePathSeparator always receives a
			// string.
			if (newValue == null) {
				newValue = "";
			}
			AttributePathSeparator cdps = new AttributePathSeparator(super.getParent() == null ? "" :
			                                                         super.getParent().getPath(),
			                                                         newValue);
			if (!cdps.getFullPath().equals(super.getPath())) {
				FAttrOwnerImpl.Interceptor owner = super.getOwner();
				// entferne Owner
				super.setOwner(null);
				super.setName(cdps.getName());
				super.setPath(cdps.getFullPath());
				super.setPathHash(cdps.getFullPath().hashCode());
				super.setOwner(owner);

				// 3. aufbau der parent beziehung
				if ((owner != null) && !cdps.isRoot() && (super.getParent() == null)) {
					// Keeps the invariant that every non-root attribute with an owner has a
					// parent.
					super.setParent(forceRoot(owner));
				}
				AttributeUtils.updateChildren(this, true, false);
			}
		}

		/**
		 * Acts only when the root owner really changes, and a null owner becomes a fresh detached
		 * owner. The old owner is dropped first. The attribute is moved under the new owner's root
		 * when it has a name but no parent, or when its parent belongs to a different owner. The
		 * path is then recomputed, the new owner set, and values and children follow.
		 */
		@Override
		public void setOwner(FAttrOwnerImpl.Interceptor newValue) {
			// Kaskadiert falls notwendig
			if (!DAOBase.rootSame(getOwner(), newValue)) {
				if (newValue == null) {
					newValue = LogicEnhancement.newOwner(this);
				}
				// Detaching first means the attribute is not held by either owner while parent and
				// path change.
				super.setOwner(null);

				// Parent ist nicht vorhanden oder (Hauptediting) der Parent ist nicht von der Sprache des neuen Owners
				if (((super.getParent() == null) && !StringUtils.isEmptyString(super.getName())) ||
				    ((super.getParent() != null) && (super.getParent().getOwner() != null) &&
				     !DAOBase.rootSame(super.getParent().getOwner(), newValue))) {
					// Prevents a parent owned by a different owner from staying in place after the
					// move.
					AttributeImpl.Interceptor newParent = LogicEnhancement.forceRoot(newValue);
					super.setParent(newParent);
				}
				// 3. path aktualisieren
				boolean pathChange = false;
				AttributePathSeparator cdps =
						new AttributePathSeparator(super.getParent() == null ? "" : super.getParent()
						                                                                   .getPath(),
						                           super.getName());
				if (!cdps.getFullPath().equals(super.getPath())) {
					pathChange = true;
					super.setName(cdps.getName());
					super.setPath(cdps.getFullPath());
					super.setPathHash(cdps.getFullPath().hashCode());
				}
				// The owner is set only after name, path and hash are final, so the new owner
				// receives the attribute with its final path.
				super.setOwner(newValue);
				// Owner propagation is always requested, while path propagation happens only if
				// the path actually changed.
				AttributeUtils.updateChildren(this, pathChange, true);
			}
		}

		/**
		 * Removes the parent and owner, then takes the new parent's owner, or a fresh detached
		 * owner and its root when the new parent is null. The path is recomputed under the new
		 * parent, parent and owner are set in that order, and children follow when owner or path
		 * changed.
		 */
		@Override
		public void setParent(AttributeImpl.Interceptor newValue) {
			// Kaskadiert falls notwendig
			if (!DAOBase.rootSame(super.getParent(), newValue)) {
				FAttrOwnerImpl.Interceptor owner = super.getOwner();

				// entferne Parent Beziehung und owner
				super.setParent(null);
				super.setOwner(null);

				// Both the parent and the owner must be resolved before the path is recomputed,
				// because the path comes from the final parent.
				FAttrOwnerImpl.Interceptor newOwner =
						(newValue == null) ? LogicEnhancement.newOwner(this) : newValue.getOwner();
				if (newValue == null) {
					newValue = forceRoot(newOwner);
				}

				// Compares interceptor references, not roots as the guards above do.
				boolean ownerChange = owner != newOwner;
				// 3. path aktualisieren
				boolean pathChange = false;
				AttributePathSeparator cdps =
						new AttributePathSeparator(newValue == null ? "" : newValue.getPath(),
						                           super.getName());
				if (!cdps.getFullPath().equals(super.getPath())) {
					pathChange = true;
					super.setName(cdps.getName());
					super.setPath(cdps.getFullPath());
					super.setPathHash(cdps.getFullPath().hashCode());
				}
				super.setParent(newValue);
				super.setOwner(newOwner);

				// Skipping the cascade when nothing changed avoids walking the whole subtree on a
				// plain re-link.
				if (ownerChange || pathChange) {
					AttributeUtils.updateChildren(this, pathChange, ownerChange);
				}
			}
		}

		/**
		 * With a parent, only the name part of newValue is kept and is joined to the parent's
		 * path, so a path can never disagree with its parent. Without a parent, newValue is parsed
		 * as a full path. Same owner detach and reattach as setName.
		 */
		@Override
		public void setPath(String newValue) {
			AttributePathSeparator cdps;
			if (getParent() != null) {
				cdps = new AttributePathSeparator(getParent() == null ? "" : getParent().getPath(),
				                                  AttributePathSeparator.getName(newValue));
			} else {
				cdps = new AttributePathSeparator(newValue);
			}
			if (!cdps.getFullPath().equals(getPath())) {
				FAttrOwnerImpl.Interceptor owner = super.getOwner();
				// entferne Owner
				super.setOwner(null);
				super.setName(cdps.getName());
				super.setPath(cdps.getFullPath());
				super.setPathHash(cdps.getFullPath().hashCode());
				super.setOwner(owner);

				// Cascades through AttributeBao.updateChildren, not the updateChildren in this
				// class, with path only.
				AttributeBao.updateChildren(this, true, false);
			}
		}

		/**
		 * Ignores the argument and always stores the hash of the current path, so the hash cannot
		 * drift from the path. Example: path "a" stores 97 ("a".hashCode()), and a null path
		 * stores 0.
		 */
		@Override
		public void setPathHash(int value) {
			int newValue = (getPath() == null) ? 0 : getPath().hashCode();
			super.setPathHash(newValue);
		}

		/**
		 * The lower layer handles the event first. A child (17) then gets its path under this
		 * attribute and this attribute's owner. A value (20) is removed from its previous owner's
		 * value list and then gets this attribute's owner.
		 */
		@Override
		public void afterAdd(int id, Object key, Object value) {
			super.afterAdd(id, key, value);
			switch (id) {
				case 17:
					AttributeImpl.Interceptor addedValue = (AttributeImpl.Interceptor)value;
					childsAfterAdd(this, addedValue);
					break;
				case 20:
					AttributeValueImpl.Interceptor addedValue_values =
							(AttributeValueImpl.Interceptor)value;
					FAttrOwnerImpl.Interceptor oldFo = addedValue_values.getOwner();
					if (oldFo != null) {
						// Removes the root, not the interceptor, from the old owner's list, so a
						// value is never listed under two owners.
						oldFo.getAttributeValues().remove(addedValue_values.getRoot());
					}
					FAttrOwnerImpl.Interceptor newFo = this.getOwner();
					addedValue_values.setOwner(newFo);
					break;
			}
		}

		/**
		 * A removed child goes to a fresh owner, and a removed value loses its owner, so neither
		 * keeps a link to this tree.
		 */
		@Override
		public void afterRemove(int id, Object key, Object value) {
			super.afterRemove(id, key, value);
			switch (id) {
				case 17:
					AttributeImpl.Interceptor removedValue = (AttributeImpl.Interceptor)value;
					childsAfterRemove(this, removedValue);
					break;
				case 20:
					AttributeValueImpl.Interceptor removedValue_values =
							(AttributeValueImpl.Interceptor)value;
					// With id 20 only the owner link is cleared, and the value object stays
					// unchanged.
					removedValue_values.setOwner(null);
					break;
			}
		}

		/**
		 * Places the added child under this attribute: its path is rebuilt from this path and its
		 * own name, it takes this owner, and its values and children follow both changes.
		 */
		public void childsAfterAdd(AttributeImpl.Interceptor dao,
		                           AttributeImpl.Interceptor addedValue) {
			// Neue separate Liaisson
			AttributePathSeparator cdps = new AttributePathSeparator(dao.getPath(),
			                                                         addedValue.getName());

			addedValue.setName(cdps.getName());
			addedValue.setPath(cdps.getFullPath());
			addedValue.setOwner(dao.getOwner());

			AttributeUtils.updateChildren(addedValue, true, true);
		}

		/**
		 * Moves the removed child to a fresh detached owner. If that owner has a language and a
		 * content, an attribute at the child's path is also forced in the new content's
		 * default-language owner, matching what ContentAttrEnhancement expects.
		 */
		public void childsAfterRemove(AttributeImpl.Interceptor dao,
		                              AttributeImpl.Interceptor removedValue) {
			// Neue separate Liaisson
			FAttrOwnerImpl.Interceptor fo = LogicEnhancement.newOwner(removedValue);

			removedValue.setOwner(fo);
			if (!StringUtils.isEmptyString(fo.getLanguageTag()) && (fo.getContent() != null)) {
				BAO.StandardContent()
				   .forceAttribute((StandardContent)fo.getContent().getRoot(),
				                   removedValue.getPath(),
				                   "");
			}
		}
	}

	/**
	 * Layer 6, the outermost layer, which runs declaration handling on the attribute and its
	 * subtree. It records the old owner, source or path, lets the lower layers apply the change,
	 * and then compares the result. It also runs on added children and before a value is added.
	 */
	@RevisionInfo(revision = "$Revision: 65605 $",
	              name = "$Name: 16.0.0.687_201612052302 $")
	public static class DeclarationEnhancement extends AttributeImpl.Wrapper {

		private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

		/**
		 * Sensibles Liste für das hinzufügen eines Value Interceptops
		 */
		private TrackedList trackedValues;

		/**
		 * Sensibles Liste für das hinzufügen eines Child Interceptops
		 */
		private TrackedList trackedChilds;

		public DeclarationEnhancement(AttributeImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		@Override
		public List getChilds() {
			List result = super.getChilds();
			if ((this.trackedChilds == null) && (result != null)) {
				this.trackedChilds = new TrackedList(((TrackedList)result).getWrapped(),
				                                     new InterceptorTrackingCallback(this),
				                                     17);
			}
			result = this.trackedChilds;
			return result;
		}

		@Override
		public void setChilds(List newValue) {
			this.trackedChilds = null;
			super.setChilds(newValue);
		}

		@Override
		public List getValues() {
			List result = super.getValues();
			if ((this.trackedValues == null) && (result != null)) {
				this.trackedValues = new TrackedList(((TrackedList)result).getWrapped(),
				                                     new InterceptorTrackingCallback(this),
				                                     20);
			}
			result = this.trackedValues;
			return result;
		}

		@Override
		public void setValues(List newValue) {
			this.trackedValues = null;
			super.setValues(newValue);
		}

		/**
		 * The source is read before and after the lower layers run. Declarations are reapplied
		 * only when the root owner changed and the source changed to a specified value.
		 */
		@Override
		public void setOwner(FAttrOwnerImpl.Interceptor value) {
			FAttrOwnerImpl.Interceptor oldOwner = super.getOwner();
			// Captured before super.setOwner, because the lower layers may change the source index
			// by moving the attribute.
			AttributeConstants.Source oldSourceIndex =
					BAO.Attribute().getSourceIndex((Attribute)getRoot());

			// Kaskadiert je nach DAO Schicht
			super.setOwner(value);

			if (!DAOBase.rootSame(value, oldOwner)) {
				AttributeConstants.Source newSourceIndex =
						BAO.Attribute().getSourceIndex((Attribute)getRoot());
				if ((oldSourceIndex != newSourceIndex) &&
				    (newSourceIndex != AttributeConstants.Source.UNSPECIFIED)) {
					handleDeclarationDeep(this);
				}
			}
		}

		/**
		 * Declarations are keyed by path, so a rename reapplies them to the subtree whenever the
		 * path changed and the source is specified.
		 */
		@Override
		public void setName(String value) {
			String oldPath = super.getPath();
			// Kaskadiert je nach DAO Schicht
			super.setName(value);

			AttributeConstants.Source newSourceIndex =
					BAO.Attribute().getSourceIndex((Attribute)getRoot());
			String newPath = super.getPath();
			if ((newSourceIndex != AttributeConstants.Source.UNSPECIFIED) &&
			    !StringUtils.equals(oldPath, newPath)) {
				handleDeclarationDeep(this);
			}
		}

		/**
		 * Reapplies declarations to the subtree when the source is specified and either the source
		 * or the path changed as a result of the reparent.
		 */
		@Override
		public void setParent(AttributeImpl.Interceptor value) {
			FAttrOwnerImpl.Interceptor oldOwner = super.getOwner();
			AttributeConstants.Source oldSourceIndex =
					BAO.Attribute().getSourceIndex((Attribute)getRoot());
			String oldPath = super.getPath();
			// Kaskadiert je nach DAO Schicht
			super.setParent(value);

			if (!DAOBase.rootSame(value, oldOwner)) {
				AttributeConstants.Source newSourceIndex =
						BAO.Attribute().getSourceIndex((Attribute)getRoot());
				String newPath = super.getPath();
				if ((newSourceIndex != AttributeConstants.Source.UNSPECIFIED) &&
				    ((oldSourceIndex != newSourceIndex) || !StringUtils.equals(oldPath, newPath))) {
					handleDeclarationDeep(this);
				}
			}
		}

		/**
		 * A newly attached child and its whole subtree get declaration handling after the lower
		 * layers have set its path and owner.
		 */
		@Override
		public void afterAdd(int id, Object key, Object value) {
			super.afterAdd(id, key, value);
			switch (id) {
				case 17:
					AttributeImpl.Interceptor addedChild = (AttributeImpl.Interceptor)value;
					handleDeclarationDeep(addedChild);
					break;
				default:
					break;
			}
		}

		/**
		 * For values (20), declaration handling runs before the value is inserted, so the
		 * encryption state can be set with that value included. Other ids pass straight through.
		 */
		@Override
		public boolean beforeAdd(int id, Object key, Object value) {
			boolean result = true;
			switch (id) {
				case 20:
					AttributeValueImpl.Interceptor addedValue_values =
							(AttributeValueImpl.Interceptor)value;
					result = valuesBeforeAdd(this, addedValue_values);
					break;
				default:
					break;
			}
			// Lower layers are asked only when this layer allows the add, so any veto from below
			// still applies.
			if (result) {
				result = super.beforeAdd(id, key, value);
			}
			return result;
		}

		/**
		 * Always allows the add. It exists to run handleDeclaration on the incoming value.
		 */
		public boolean valuesBeforeAdd(AttributeImpl.Interceptor dao,
		                               AttributeValueImpl.Interceptor addedValue) {

			handleDeclaration(dao, addedValue);

			return true;
		}

		/**
		 * Public entry that resolves the attribute at layer 4, the id addInterceptor gives
		 * ContentAttrEnhancement.
		 */
		public static void handleDeclarationDeep(Attribute dao) {
			handleDeclarationDeep((AttributeImpl.Interceptor)DAOBase.getInterceptor(dao, 4));
		}

		/**
		 * Handles dao and then each child recursively, depth-first and parent before child,
		 * keeping dao's layer id. No value is passed, so only the attribute's existing values are
		 * involved.
		 */
		private static void handleDeclarationDeep(AttributeImpl.Interceptor dao) {
			handleDeclaration(dao, null);
			Iterator iterator = dao.getChilds().iterator();
			while (iterator.hasNext()) {
				Attribute child = (Attribute)iterator.next();
				handleDeclarationDeep((AttributeImpl.Interceptor)DAOBase.getInterceptor(child,
				                                                                        dao.getLayerId()));
			}
		}

		/**
		 * Runs only for attributes with a specified source that are neither automatic nor
		 * reserved. From start level 7 on, it looks up a declaration for (project, source, path).
		 * If one is found, it fires a write event and sets the encryption state from the
		 * declaration. Otherwise, for REGISTRY, USER, GROUP or CONTENT sources with encryption
		 * mode 1, it sets state 1.
		 */
		private static void handleDeclaration(AttributeImpl.Interceptor dao,
		                                      AttributeValueImpl.Interceptor addedValue) {
			AttributeConstants.Source source = BAO.Attribute().getSourceIndex((Attribute)dao.getRoot());
			if ((source != AttributeConstants.Source.UNSPECIFIED) &&
			    !dao.getCisAutomatic() && !dao.getCisReserved()) {
				// "handleDeclaration" im primären Attribut
				String projectId = null;
				// An attribute without a database ident is looked up with a null project id.
				if (dao.getRoot().getDbIdent() != null) {
					projectId = dao.getRoot().getDbIdent().getProjectId();
				}
				String attributePath = dao.getPath();

				boolean declarationApplied = false;
				// Below this start level the declaration lookup is skipped entirely, and only the
				// fallback at the end can apply.
				if (Startup.getCurrentstartlevel() >= 7) {
					ThreadInfo myThreadInfo = ThreadCenter.getThreadInfo();
					// A non-null thread parameter marks a lookup already running in this thread.
					// Nested calls, such as those caused by changeEncryptionState adding or
					// changing values, skip the lookup instead of recursing.
					if (myThreadInfo.getParameter(ThreadInfo.ParameterType.ATTRIBUTEBAO_VALUEBEFOREADD) == null) {
						try {
							// Sperre gegen erneuten Eintritt im selben Thread
							myThreadInfo.setParameter(ThreadInfo.ParameterType.ATTRIBUTEBAO_VALUEBEFOREADD,
							                          "");

							BaseDeclaration declaration = null;
							try {
								DeclarationStoreService declarationStoreService =
										Startup.getDiscoverSingleton()
										                                .get(DeclarationStoreService.class);
								DeclarationStore declarationStore =
										declarationStoreService.getDeclarationStore();

								declaration =
										declarationStore.getAttributeDeclaration(projectId, source, attributePath);
							} catch (Throwable t) {
								logLogger.critical("AttributeBao.handleDeclaration: projectId={}, sourceIndex={}, attributePath={}",
								                   t,
								                   new Object[] {
								                   projectId,
								                   source,
								                   attributePath
								});
							}
							// The declaration object is built from the decrypted current values,
							// so listeners of the write event see plain values.
							if (declaration != null) {
								AttributeDeclObj declObj =
										DeclarationHelper.getInstance()
										                 .createAttributeDeclObj(source,
										                                         attributePath,
										                                         BAO.Attribute()
										                                            .getValuesDecrypted(
										                                                                (Attribute)dao
										                                                                                         .getRoot()),
										                                         null,
										                                         null);
								EventContext eventCtx = declObj.getEventContext();
								eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId",
								                  projectId);
								FireEventUtils.fireEvent(null,
								                         "de.elvotec.idea.bb.event.OnAttributeWriteEvent",
								                         eventCtx);
								// Passes 1 when the declaration is encrypted and 2 otherwise,
								// together with the value being added (if any).
								BAO.Attribute()
								   .changeEncryptionState((Attribute)dao.getRoot(),
								                          declObj.isEncrypted() ? 1 : 2,
								                          (AttributeValue)DAOBase.getRoot(addedValue));
								declarationApplied = true;
							}
						} finally {
							// Cleared in finally, so an exception cannot leave the thread blocked
							// from later lookups.
							myThreadInfo.setParameter(ThreadInfo.ParameterType.ATTRIBUTEBAO_VALUEBEFOREADD,
							                          null);
						}
					}
				}

				// The fallback only applies the attribute's own encryption mode and runs only when
				// no declaration was applied.
				if (!declarationApplied &&
				    ((source == AttributeConstants.Source.REGISTRY) ||
				     (source == AttributeConstants.Source.USER) ||
				     (source == AttributeConstants.Source.GROUP) ||
				     (source == AttributeConstants.Source.CONTENT)) &&
				    (dao.getEncryptionMode() == 1)) {
					BAO.Attribute()
					   .changeEncryptionState((Attribute)dao.getRoot(),
					                          1,
					                          (AttributeValue)DAOBase.getRoot(addedValue));
				}
			}
		}
	}

	/**
	 * Cascades the path and/or owner of dao to its subtree at dao's layer. With owner set, every
	 * value of dao gets dao's owner. Then each child's path is rebuilt from dao's path and the
	 * child's name, its owner is aligned, and the same is done for its own subtree.
	 */
	public static void updateChildren(AttributeImpl.Interceptor dao, boolean path, boolean owner) {
		if (owner) {
			// Values are set unconditionally, unlike children, which are compared with rootSame
			// first.
			for (Iterator iterator = dao.getValues().iterator(); iterator.hasNext();) {
				AttributeValueImpl attrValue = (AttributeValueImpl)iterator.next();
				((AttributeValueImpl.Interceptor)DAOBase.getInterceptor(attrValue, dao.getLayerId()))
				        .setOwner(dao.getOwner());
			}
		}

		// Children are reached at dao's layer, so their setters run with the same wrapping as
		// dao's.
		Iterator iter = dao.getChilds().iterator();
		while (iter.hasNext()) {
			AttributeImpl.Interceptor child =
					(AttributeImpl.Interceptor)DAOBase.getInterceptor((DAOBase)iter.next(),
					                                                  dao.getLayerId());
			// Example: dao's path changes and a child keeps its name. The child's full path is
			// rebuilt from the new parent path, and setPath is called only when it differs.
			if (path) {
				String oldPath = child.getPath();
				String newPath = AttributePathSeparator.getFullPath(dao.getPath(), child.getName());
				if (!oldPath.equals(newPath)) {
					child.setPath(newPath);
				}
			}
			// The child's own setOwner runs and may cascade by itself. The recursive call below
			// then walks the subtree again.
			if (owner && !DAOBase.rootSame(dao.getOwner(), child.getOwner())) {
				child.setOwner(dao.getOwner());
			}
			// The recursion uses the same flags, so the whole subtree is updated.
			updateChildren(child, path, owner);
		}
		return;
	}
}
