/*
 * Holds one attribute node: name, path, flags, encryption settings, a child list with a parent
 * link, an owner, a value list, constraints and parentAttributes. Every accessor goes through the
 * interceptor chain down to Base. Base writes the field and calls markChanged with the member's
 * index in DAO_MEMBER_NAMES. Base also keeps links consistent: parent and childs are kept two-way,
 * the owner's attribute map follows changes of path and owner, and children taken out of the child
 * list collect in removedChilds. Lists are exposed only through the childs* and values* methods,
 * which act on the list view the chain returns. String value handling is delegated to
 * BAO.Attribute().
 */
package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.fattr.FAttrOwnerImpl;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.track.InterceptorTrackingCallback;
import de.elvotec.dbaccess.helper.track.TrackedList;
import de.elvotec.dbaccess.idea.bb.pam.PamObjectImpl;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.dbaccess.xmaps.constraints.ConstraintsImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Field-backed implementation of {@link Attribute}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class AttributeImpl extends PamObjectImpl implements Attribute
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of Attribute. */
	public static final int DAO_CLASS_ID = 74;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {null, null, "guidString", "name", "path", "pathHash", null, null, null, null, null, null, null, null, null, null, null, "childs", null, null, "values", "cookieName", "dontPersistValues", "displayChilds", "readonly", "cisReserved", "cisAutomatic", "encryption", "encryptionMode", "index", "parent", "owner", "constraints", "passwordFlag", "hashCodeSet", "hashCode", "parentAttributes"};

	/**
	 * Only Base reads and writes these fields for this object. Base also edits the parent, childs
	 * and removedChilds fields of other AttributeImpl objects directly to keep parent links
	 * two-way.
	 */
	protected String name;
	protected String path;
	protected int pathHash;
	protected String cookieName;
	protected boolean dontPersistValues;
	protected boolean displayChilds;
	protected boolean readonly;
	protected boolean cisReserved;
	protected boolean cisAutomatic;
	/**
	 * -1 means not encrypted (see isEncrypted), so a new object starts unencrypted.
	 */
	protected int encryption = -1;
	protected int encryptionMode;
	protected int index;
	/**
	 * Raw child list, replaced with an empty list rather than null by setChilds. Base exposes it
	 * wrapped in a TrackedList with member id 17. setParent, afterAdd and afterRemove edit other
	 * attributes' raw lists directly, bypassing that wrapper.
	 */
	protected List<Attribute> childs = new ArrayList<Attribute>();
	/**
	 * Kept in step with the parent's childs list by setParent, afterAdd and afterRemove.
	 */
	protected Attribute parent;
	/**
	 * The owner's attribute map holds this object under its path, with a null path keyed as the
	 * empty string; setPath and setOwner keep that entry current.
	 */
	protected FAttrOwner owner;
	/**
	 * Raw value list; Base exposes it wrapped in a TrackedList with member id 20.
	 */
	protected List<AttributeValue> values = new ArrayList<AttributeValue>();
	protected Constraints constraints;
	protected boolean passwordFlag;
	protected boolean hashCodeSet;
	protected int hashCode;
	protected Attributes parentAttributes;
	/** Children removed since the object was created or loaded. */
	protected transient List<Attribute> removedChilds;

	public AttributeImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Supplies Base, the layer that touches the fields, as the bottom of this object's interceptor
	 * chain.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * The cast throws ClassCastException if the layer at the head of the chain does not implement
	 * AttributeImpl.Interceptor.
	 */
	private Interceptor icAttribute() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Scalar accessors like this only forward to the chain head. Any layer above Base acts there,
	 * and Base records the change, so setting the field directly would skip both.
	 */
	public String getName() {
		return icAttribute().getName();
	}

	public void setName(String value) {
		icAttribute().setName(value);
	}

	public String getPath() {
		return icAttribute().getPath();
	}

	/**
	 * At layer 0 this also moves the attribute's entry in the owner's map from the old path key to
	 * the new one.
	 */
	public void setPath(String value) {
		icAttribute().setPath(value);
	}

	public int getPathHash() {
		return icAttribute().getPathHash();
	}

	/**
	 * Base's setPath does not touch pathHash; it changes only through this setter.
	 */
	public void setPathHash(int value) {
		icAttribute().setPathHash(value);
	}

	public String getCookieName() {
		return icAttribute().getCookieName();
	}

	public void setCookieName(String value) {
		icAttribute().setCookieName(value);
	}

	public boolean getDontPersistValues() {
		return icAttribute().getDontPersistValues();
	}

	public void setDontPersistValues(boolean value) {
		icAttribute().setDontPersistValues(value);
	}

	public boolean getDisplayChilds() {
		return icAttribute().getDisplayChilds();
	}

	public void setDisplayChilds(boolean value) {
		icAttribute().setDisplayChilds(value);
	}

	public boolean getReadonly() {
		return icAttribute().getReadonly();
	}

	public void setReadonly(boolean value) {
		icAttribute().setReadonly(value);
	}

	public boolean getCisReserved() {
		return icAttribute().getCisReserved();
	}

	public void setCisReserved(boolean value) {
		icAttribute().setCisReserved(value);
	}

	public boolean getCisAutomatic() {
		return icAttribute().getCisAutomatic();
	}

	public void setCisAutomatic(boolean value) {
		icAttribute().setCisAutomatic(value);
	}

	public int getEncryption() {
		return icAttribute().getEncryption();
	}

	public void setEncryption(int value) {
		icAttribute().setEncryption(value);
	}

	public int getEncryptionMode() {
		return icAttribute().getEncryptionMode();
	}

	public void setEncryptionMode(int value) {
		icAttribute().setEncryptionMode(value);
	}

	public int getIndex() {
		return icAttribute().getIndex();
	}

	public void setIndex(int value) {
		icAttribute().setIndex(value);
	}

	/**
	 * Each childs* method takes a fresh list view from the chain. Base builds that view with a
	 * callback to itself and member id 17, the id afterAdd and afterRemove react to. That is how
	 * adds and removes here update the child's parent and removedChilds.
	 */
	public boolean childsContains(Attribute value) {
		return childsLive().contains(value);
	}

	public Attribute childsGet(int index) {
		return childsLive().get(index);
	}

	public Attribute childsSet(int index, Attribute value) {
		return childsLive().set(index, value);
	}

	public Attribute childsRemove(int index) {
		return childsLive().remove(index);
	}

	public void childsAdd(int index, Attribute value) {
		childsLive().add(index, value);
	}

	public int childsSize() {
		return childsLive().size();
	}

	public boolean childsIsEmpty() {
		return childsLive().isEmpty();
	}

	public void childsAdd(Attribute value) {
		childsLive().add(value);
	}

	public void childsClear() {
		childsLive().clear();
	}

	public Iterator<Attribute> childsIterator() {
		return childsLive().iterator();
	}

	public boolean childsRemove(Attribute value) {
		return childsLive().remove(value);
	}

	/**
	 * Unchecked because the Interceptor returns a raw List; its elements are assumed to be
	 * Attribute.
	 */
	@SuppressWarnings("unchecked")
	private List<Attribute> childsLive() {
		return icAttribute().getChilds();
	}

	/**
	 * The chain hands references around as interceptors; DAOBase.getRoot turns the parent's
	 * interceptor back into the Attribute object.
	 */
	public Attribute getParent() {
		return (Attribute) DAOBase.getRoot(icAttribute().getParent());
	}

	/**
	 * Passes the parent's interceptor, with null left as null. Base then detaches this attribute
	 * from the old parent's childs and appends it to the new parent's childs if it is not already
	 * there.
	 */
	public void setParent(Attribute value) {
		icAttribute().setParent(value == null ? null : (AttributeImpl.Interceptor) value.getInterceptor());
	}

	public FAttrOwner getOwner() {
		return (FAttrOwner) DAOBase.getRoot(icAttribute().getOwner());
	}

	/**
	 * Same pattern as setParent. Base then moves this attribute's path entry from the old owner's
	 * map to the new owner's.
	 */
	public void setOwner(FAttrOwner value) {
		icAttribute().setOwner(value == null ? null : (FAttrOwnerImpl.Interceptor) value.getInterceptor());
	}

	/**
	 * The values* views carry member id 20. afterAdd and afterRemove only add bookkeeping for id
	 * 17, so changes to the value list go straight to super.
	 */
	public boolean valuesContains(AttributeValue value) {
		return valuesLive().contains(value);
	}

	public AttributeValue valuesGet(int index) {
		return valuesLive().get(index);
	}

	public AttributeValue valuesSet(int index, AttributeValue value) {
		return valuesLive().set(index, value);
	}

	public AttributeValue valuesRemove(int index) {
		return valuesLive().remove(index);
	}

	public void valuesAdd(int index, AttributeValue value) {
		valuesLive().add(index, value);
	}

	public int valuesSize() {
		return valuesLive().size();
	}

	public boolean valuesIsEmpty() {
		return valuesLive().isEmpty();
	}

	public void valuesAdd(AttributeValue value) {
		valuesLive().add(value);
	}

	public void valuesClear() {
		valuesLive().clear();
	}

	public Iterator<AttributeValue> valuesIterator() {
		return valuesLive().iterator();
	}

	public boolean valuesRemove(AttributeValue value) {
		return valuesLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<AttributeValue> valuesLive() {
		return icAttribute().getValues();
	}

	public Constraints getConstraints() {
		return (Constraints) DAOBase.getRoot(icAttribute().getConstraints());
	}

	public void setConstraints(Constraints value) {
		icAttribute().setConstraints(value == null ? null : (ConstraintsImpl.Interceptor) value.getInterceptor());
	}

	public boolean getPasswordFlag() {
		return icAttribute().getPasswordFlag();
	}

	public void setPasswordFlag(boolean value) {
		icAttribute().setPasswordFlag(value);
	}

	public boolean getHashCodeSet() {
		return icAttribute().getHashCodeSet();
	}

	public void setHashCodeSet(boolean value) {
		icAttribute().setHashCodeSet(value);
	}

	public int getHashCode() {
		return icAttribute().getHashCode();
	}

	public void setHashCode(int value) {
		icAttribute().setHashCode(value);
	}

	public Attributes getParentAttributes() {
		return (Attributes) DAOBase.getRoot(icAttribute().getParentAttributes());
	}

	public void setParentAttributes(Attributes value) {
		icAttribute().setParentAttributes(value == null ? null : (AttributesImpl.Interceptor) value.getInterceptor());
	}

	/**
	 * Example: a fresh object has encryption -1, so this returns false; after setEncryption(0) it
	 * returns true.
	 */
	public boolean isEncrypted() {
		return getEncryption() != -1;
	}

	/**
	 * True as soon as the value list has one entry, whatever that entry holds.
	 */
	public boolean hasValues() {
		return !valuesIsEmpty();
	}

	/**
	 * The string-value methods below all delegate to BAO.Attribute() with this object; their
	 * boolean results come from there unchanged.
	 */
	public boolean setValue(String value) {
		return BAO.Attribute().setValue(this, value);
	}

	public boolean setValues(String[] values) {
		return BAO.Attribute().setValues(this, values);
	}

	public boolean addValue(String value) {
		return BAO.Attribute().addValue(this, value);
	}

	public boolean appendValue(String value) {
		return BAO.Attribute().appendValue(this, value);
	}

	public String getValue() {
		return BAO.Attribute().getValue(this);
	}

	public String[] getValues() {
		return BAO.Attribute().getValues(this);
	}

	public boolean removeValue(String value) {
		return BAO.Attribute().removeValue(this, value);
	}

	public boolean removeAllValues() {
		return BAO.Attribute().removeAllValues(this);
	}

	public Enumeration<Attribute> getChildEnumeration() {
		return getChildEnumeration(false);
	}

	/**
	 * Enumerates whatever list collectChilds returns for this attribute, passing recursive
	 * straight through and null as the second argument.
	 */
	public Enumeration<Attribute> getChildEnumeration(boolean recursive) {
		return Collections.enumeration(BAO.Attribute().collectChilds(this, null, recursive));
	}

	/**
	 * While nothing has been removed this returns an immutable empty list. Otherwise it returns
	 * the removedChilds list itself, so a caller that edits it changes what is tracked. The field
	 * is transient, so it is null again after deserialization.
	 */
	public List<Attribute> getRemovedChilds() {
		return removedChilds == null ? Collections.<Attribute>emptyList() : removedChilds;
	}

	/**
	 * null maps to oid 0L; any Number is converted with longValue, so Integer 42 gives 42L. Any
	 * other type throws ClassCastException.
	 */
	public void setDatabaseId(Object databaseId) {
		setDaoOid(databaseId == null ? 0L : ((Number) databaseId).longValue());
	}

	/**
	 * The bind name is the path itself, so changing the path changes the bind name.
	 */
	@Override
	public String getBindName() {
		return getPath();
	}

	/**
	 * The properties of Attribute in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends PamObjectImpl.Interceptor
	{
		String getName();

		void setName(String value);
		String getPath();

		void setPath(String value);
		int getPathHash();

		void setPathHash(int value);
		String getCookieName();

		void setCookieName(String value);
		boolean getDontPersistValues();

		void setDontPersistValues(boolean value);
		boolean getDisplayChilds();

		void setDisplayChilds(boolean value);
		boolean getReadonly();

		void setReadonly(boolean value);
		boolean getCisReserved();

		void setCisReserved(boolean value);
		boolean getCisAutomatic();

		void setCisAutomatic(boolean value);
		int getEncryption();

		void setEncryption(int value);
		int getEncryptionMode();

		void setEncryptionMode(int value);
		int getIndex();

		void setIndex(int value);
		List getChilds();

		void setChilds(List value);
		AttributeImpl.Interceptor getParent();

		void setParent(AttributeImpl.Interceptor value);
		FAttrOwnerImpl.Interceptor getOwner();

		void setOwner(FAttrOwnerImpl.Interceptor value);
		List getValues();

		void setValues(List value);
		ConstraintsImpl.Interceptor getConstraints();

		void setConstraints(ConstraintsImpl.Interceptor value);
		boolean getPasswordFlag();

		void setPasswordFlag(boolean value);
		boolean getHashCodeSet();

		void setHashCodeSet(boolean value);
		int getHashCode();

		void setHashCode(int value);
		AttributesImpl.Interceptor getParentAttributes();

		void setParentAttributes(AttributesImpl.Interceptor value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends PamObjectImpl.Wrapper implements Interceptor
	{
		/**
		 * next is the layer below; layerId is handed on to PamObjectImpl.Wrapper unchanged.
		 */
		public Wrapper(AttributeImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		/**
		 * Every override here casts next to AttributeImpl.Interceptor and forwards unchanged. A
		 * layer below that lacks that interface fails with ClassCastException. References such as
		 * parent and owner travel as interceptors, not root objects.
		 */
		public String getName() {
			return ((AttributeImpl.Interceptor) next).getName();
		}

		public void setName(String value) {
			((AttributeImpl.Interceptor) next).setName(value);
		}
		public String getPath() {
			return ((AttributeImpl.Interceptor) next).getPath();
		}

		public void setPath(String value) {
			((AttributeImpl.Interceptor) next).setPath(value);
		}
		public int getPathHash() {
			return ((AttributeImpl.Interceptor) next).getPathHash();
		}

		public void setPathHash(int value) {
			((AttributeImpl.Interceptor) next).setPathHash(value);
		}
		public String getCookieName() {
			return ((AttributeImpl.Interceptor) next).getCookieName();
		}

		public void setCookieName(String value) {
			((AttributeImpl.Interceptor) next).setCookieName(value);
		}
		public boolean getDontPersistValues() {
			return ((AttributeImpl.Interceptor) next).getDontPersistValues();
		}

		public void setDontPersistValues(boolean value) {
			((AttributeImpl.Interceptor) next).setDontPersistValues(value);
		}
		public boolean getDisplayChilds() {
			return ((AttributeImpl.Interceptor) next).getDisplayChilds();
		}

		public void setDisplayChilds(boolean value) {
			((AttributeImpl.Interceptor) next).setDisplayChilds(value);
		}
		public boolean getReadonly() {
			return ((AttributeImpl.Interceptor) next).getReadonly();
		}

		public void setReadonly(boolean value) {
			((AttributeImpl.Interceptor) next).setReadonly(value);
		}
		public boolean getCisReserved() {
			return ((AttributeImpl.Interceptor) next).getCisReserved();
		}

		public void setCisReserved(boolean value) {
			((AttributeImpl.Interceptor) next).setCisReserved(value);
		}
		public boolean getCisAutomatic() {
			return ((AttributeImpl.Interceptor) next).getCisAutomatic();
		}

		public void setCisAutomatic(boolean value) {
			((AttributeImpl.Interceptor) next).setCisAutomatic(value);
		}
		public int getEncryption() {
			return ((AttributeImpl.Interceptor) next).getEncryption();
		}

		public void setEncryption(int value) {
			((AttributeImpl.Interceptor) next).setEncryption(value);
		}
		public int getEncryptionMode() {
			return ((AttributeImpl.Interceptor) next).getEncryptionMode();
		}

		public void setEncryptionMode(int value) {
			((AttributeImpl.Interceptor) next).setEncryptionMode(value);
		}
		public int getIndex() {
			return ((AttributeImpl.Interceptor) next).getIndex();
		}

		public void setIndex(int value) {
			((AttributeImpl.Interceptor) next).setIndex(value);
		}
		public List getChilds() {
			return ((AttributeImpl.Interceptor) next).getChilds();
		}

		public void setChilds(List value) {
			((AttributeImpl.Interceptor) next).setChilds(value);
		}
		public AttributeImpl.Interceptor getParent() {
			return ((AttributeImpl.Interceptor) next).getParent();
		}

		public void setParent(AttributeImpl.Interceptor value) {
			((AttributeImpl.Interceptor) next).setParent(value);
		}
		public FAttrOwnerImpl.Interceptor getOwner() {
			return ((AttributeImpl.Interceptor) next).getOwner();
		}

		public void setOwner(FAttrOwnerImpl.Interceptor value) {
			((AttributeImpl.Interceptor) next).setOwner(value);
		}
		public List getValues() {
			return ((AttributeImpl.Interceptor) next).getValues();
		}

		public void setValues(List value) {
			((AttributeImpl.Interceptor) next).setValues(value);
		}
		public ConstraintsImpl.Interceptor getConstraints() {
			return ((AttributeImpl.Interceptor) next).getConstraints();
		}

		public void setConstraints(ConstraintsImpl.Interceptor value) {
			((AttributeImpl.Interceptor) next).setConstraints(value);
		}
		public boolean getPasswordFlag() {
			return ((AttributeImpl.Interceptor) next).getPasswordFlag();
		}

		public void setPasswordFlag(boolean value) {
			((AttributeImpl.Interceptor) next).setPasswordFlag(value);
		}
		public boolean getHashCodeSet() {
			return ((AttributeImpl.Interceptor) next).getHashCodeSet();
		}

		public void setHashCodeSet(boolean value) {
			((AttributeImpl.Interceptor) next).setHashCodeSet(value);
		}
		public int getHashCode() {
			return ((AttributeImpl.Interceptor) next).getHashCode();
		}

		public void setHashCode(int value) {
			((AttributeImpl.Interceptor) next).setHashCode(value);
		}
		public AttributesImpl.Interceptor getParentAttributes() {
			return ((AttributeImpl.Interceptor) next).getParentAttributes();
		}

		public void setParentAttributes(AttributesImpl.Interceptor value) {
			((AttributeImpl.Interceptor) next).setParentAttributes(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends PamObjectImpl.Base implements Interceptor
	{
		/**
		 * root is the AttributeImpl whose fields this layer reads and writes.
		 */
		protected Base(AttributeImpl root) {
			super(root);
		}

		public String getName() {
			return ((AttributeImpl) root).name;
		}

		/**
		 * Each setter marks the member's index in DAO_MEMBER_NAMES, here 3 for name. The other
		 * setters follow the same table: path 4, pathHash 5, childs 17, values 20, cookieName 21
		 * and so on up to parentAttributes 36.
		 */
		public void setName(String value) {
			AttributeImpl self = (AttributeImpl) root;
			self.name = value;
			self.markChanged(3);
		}

		public String getPath() {
			return ((AttributeImpl) root).path;
		}

		/**
		 * The owner's map entry must follow the path, so the old key is dealt with before the
		 * field changes. Example: moving from "a/b" to "a/c" removes key "a/b" if it points here,
		 * then puts this object under "a/c".
		 */
		public void setPath(String value) {
			AttributeImpl self = (AttributeImpl) root;
			String old = self.path;
			// The old key is removed only if it still maps to this object, so another attribute
			// registered under the same path keeps its entry.
			if (self.owner != null && self.owner.attributesGet(old == null ? "" : old) == self) {
				self.owner.attributesRemove(old == null ? "" : old);
			}
			self.path = value;
			self.markChanged(4);
			// The put happens even when the path is unchanged, which re-registers this object
			// under that key.
			if (self.owner != null) {
				self.owner.attributesPut(value == null ? "" : value, self);
			}
		}

		public int getPathHash() {
			return ((AttributeImpl) root).pathHash;
		}

		public void setPathHash(int value) {
			AttributeImpl self = (AttributeImpl) root;
			self.pathHash = value;
			self.markChanged(5);
		}

		public String getCookieName() {
			return ((AttributeImpl) root).cookieName;
		}

		public void setCookieName(String value) {
			AttributeImpl self = (AttributeImpl) root;
			self.cookieName = value;
			self.markChanged(21);
		}

		public boolean getDontPersistValues() {
			return ((AttributeImpl) root).dontPersistValues;
		}

		public void setDontPersistValues(boolean value) {
			AttributeImpl self = (AttributeImpl) root;
			self.dontPersistValues = value;
			self.markChanged(22);
		}

		public boolean getDisplayChilds() {
			return ((AttributeImpl) root).displayChilds;
		}

		public void setDisplayChilds(boolean value) {
			AttributeImpl self = (AttributeImpl) root;
			self.displayChilds = value;
			self.markChanged(23);
		}

		public boolean getReadonly() {
			return ((AttributeImpl) root).readonly;
		}

		public void setReadonly(boolean value) {
			AttributeImpl self = (AttributeImpl) root;
			self.readonly = value;
			self.markChanged(24);
		}

		public boolean getCisReserved() {
			return ((AttributeImpl) root).cisReserved;
		}

		public void setCisReserved(boolean value) {
			AttributeImpl self = (AttributeImpl) root;
			self.cisReserved = value;
			self.markChanged(25);
		}

		public boolean getCisAutomatic() {
			return ((AttributeImpl) root).cisAutomatic;
		}

		public void setCisAutomatic(boolean value) {
			AttributeImpl self = (AttributeImpl) root;
			self.cisAutomatic = value;
			self.markChanged(26);
		}

		public int getEncryption() {
			return ((AttributeImpl) root).encryption;
		}

		public void setEncryption(int value) {
			AttributeImpl self = (AttributeImpl) root;
			self.encryption = value;
			self.markChanged(27);
		}

		public int getEncryptionMode() {
			return ((AttributeImpl) root).encryptionMode;
		}

		public void setEncryptionMode(int value) {
			AttributeImpl self = (AttributeImpl) root;
			self.encryptionMode = value;
			self.markChanged(28);
		}

		public int getIndex() {
			return ((AttributeImpl) root).index;
		}

		public void setIndex(int value) {
			AttributeImpl self = (AttributeImpl) root;
			self.index = value;
			self.markChanged(29);
		}

		/**
		 * Each call wraps the current raw list in a new TrackedList. The wrapper gets a callback
		 * to this layer and member id 17, the id afterAdd and afterRemove test for.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getChilds() {
			return new TrackedList(((AttributeImpl) root).childs, new InterceptorTrackingCallback(this), 17);
		}

		/**
		 * A TrackedList is unwrapped so the field holds the plain list and the next getChilds does
		 * not wrap a wrapper; null becomes a new empty list. Replacing the list here does not
		 * touch the children's parent fields or removedChilds.
		 */
		@SuppressWarnings("unchecked")
		public void setChilds(List value) {
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((AttributeImpl) root).childs = value == null ? new ArrayList<Attribute>() : value;
			((AttributeImpl) root).markChanged(17);
		}
		/**
		 * Converts the stored Attribute to its interceptor so layers above deal only in
		 * interceptors; null stays null.
		 */
		public AttributeImpl.Interceptor getParent() {
			Attribute value = ((AttributeImpl) root).parent;
			return value == null ? null : (AttributeImpl.Interceptor) value.getInterceptor();
		}

		/**
		 * Keeps both directions of the parent link. The old parent loses this child, the field is
		 * set, and the new parent gains the child.
		 */
		public void setParent(AttributeImpl.Interceptor value) {
			AttributeImpl self = (AttributeImpl) root;
			Attribute old = self.parent;
			Attribute newValue = (Attribute) DAOBase.getRoot(value);
			// This detaches only when the parent really changes. The old parent's raw list is
			// edited, not a tracked view, so its afterRemove is skipped and nothing lands in its
			// removedChilds.
			if (old != null && old != newValue) {
				((AttributeImpl) old).childs.remove(self);
			}
			self.parent = newValue;
			self.markChanged(30);
			// The contains check keeps the child from appearing twice. Example: calling
			// setParent(p) twice leaves p.childs with a single entry for this attribute.
			if (newValue != null && !((AttributeImpl) newValue).childs.contains(self)) {
				((AttributeImpl) newValue).childs.add(self);
			}
		}

		public FAttrOwnerImpl.Interceptor getOwner() {
			FAttrOwner value = ((AttributeImpl) root).owner;
			return value == null ? null : (FAttrOwnerImpl.Interceptor) value.getInterceptor();
		}

		/**
		 * Moves this attribute's path entry between owners' maps.
		 */
		public void setOwner(FAttrOwnerImpl.Interceptor value) {
			AttributeImpl self = (AttributeImpl) root;
			FAttrOwner old = self.owner;
			FAttrOwner newValue = (FAttrOwner) DAOBase.getRoot(value);
			// The key is the current path, with null keyed as the empty string, the same rule
			// setPath uses.
			String key = self.path == null ? "" : self.path;
			// The old owner loses the entry only when the owner really changes and the entry under
			// this path still points here.
			if (old != null && old != newValue && old.attributesGet(key) == self) {
				old.attributesRemove(key);
			}
			self.owner = newValue;
			self.markChanged(31);
			// The put also runs when the owner is unchanged, which refreshes the entry under the
			// current path.
			if (newValue != null) {
				newValue.attributesPut(key, self);
			}
		}

		/**
		 * Same pattern as getChilds, with member id 20. afterAdd and afterRemove do no extra work
		 * for this id.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getValues() {
			return new TrackedList(((AttributeImpl) root).values, new InterceptorTrackingCallback(this), 20);
		}

		/**
		 * Same unwrapping and null handling as setChilds.
		 */
		@SuppressWarnings("unchecked")
		public void setValues(List value) {
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((AttributeImpl) root).values = value == null ? new ArrayList<AttributeValue>() : value;
			((AttributeImpl) root).markChanged(20);
		}
		public ConstraintsImpl.Interceptor getConstraints() {
			Constraints value = ((AttributeImpl) root).constraints;
			return value == null ? null : (ConstraintsImpl.Interceptor) value.getInterceptor();
		}

		/**
		 * Unlike parent and owner, no back-reference is maintained; only the field and its change
		 * mark are set.
		 */
		public void setConstraints(ConstraintsImpl.Interceptor value) {
			AttributeImpl self = (AttributeImpl) root;
			Constraints newValue = (Constraints) DAOBase.getRoot(value);
			self.constraints = newValue;
			self.markChanged(32);
		}

		public boolean getPasswordFlag() {
			return ((AttributeImpl) root).passwordFlag;
		}

		public void setPasswordFlag(boolean value) {
			AttributeImpl self = (AttributeImpl) root;
			self.passwordFlag = value;
			self.markChanged(33);
		}

		public boolean getHashCodeSet() {
			return ((AttributeImpl) root).hashCodeSet;
		}

		public void setHashCodeSet(boolean value) {
			AttributeImpl self = (AttributeImpl) root;
			self.hashCodeSet = value;
			self.markChanged(34);
		}

		public int getHashCode() {
			return ((AttributeImpl) root).hashCode;
		}

		/**
		 * Stored as plain data at this layer; setting it does not set hashCodeSet, which changes
		 * only through its own setter.
		 */
		public void setHashCode(int value) {
			AttributeImpl self = (AttributeImpl) root;
			self.hashCode = value;
			self.markChanged(35);
		}

		public AttributesImpl.Interceptor getParentAttributes() {
			Attributes value = ((AttributeImpl) root).parentAttributes;
			return value == null ? null : (AttributesImpl.Interceptor) value.getInterceptor();
		}

		/**
		 * Only the field and its change mark are set; parentAttributes gets no back-reference from
		 * here.
		 */
		public void setParentAttributes(AttributesImpl.Interceptor value) {
			AttributeImpl self = (AttributeImpl) root;
			Attributes newValue = (Attributes) DAOBase.getRoot(value);
			self.parentAttributes = newValue;
			self.markChanged(36);
		}


		/**
		 * For the child list (id 17), a child that is added again leaves removedChilds. A child
		 * taken from another parent is pulled out of that parent's raw list. The child's parent is
		 * then pointed here by direct field write, so the child gets no markChanged(30).
		 */
		@Override
		public void afterAdd(int id, Object key, Object value) {
			if (id == 17) {
				AttributeImpl child = (AttributeImpl) DAOBase.getRoot(value);
				if (((AttributeImpl) root).removedChilds != null) {
					((AttributeImpl) root).removedChilds.remove(child);
				}
				// Example: q.childsAdd(c) while c.parent is p removes c from p.childs and sets
				// c.parent to q. A child already under this parent is left as is.
				if (child != null && child.parent != root) {
					if (child.parent != null) {
						((AttributeImpl) child.parent).childs.remove(child);
					}
					child.parent = (Attribute) root;
				}
			}
			// Runs for every list id, after the child bookkeeping above.
			super.afterAdd(id, key, value);
		}

		/**
		 * For the child list, every removed child is recorded in removedChilds. Its parent is
		 * cleared only if it still points here, so a child that has already moved to another
		 * parent keeps that parent.
		 */
		@Override
		public void afterRemove(int id, Object key, Object value) {
			if (id == 17) {
				AttributeImpl attr = (AttributeImpl) root;
				// removedChilds is created on first removal; until then getRemovedChilds returns
				// an empty list.
				if (attr.removedChilds == null) {
					attr.removedChilds = new ArrayList<Attribute>();
				}
				AttributeImpl child = (AttributeImpl) DAOBase.getRoot(value);
				attr.removedChilds.add(child);
				if (child != null && child.parent == attr) {
					child.parent = null;
				}
			}
			super.afterRemove(id, key, value);
		}
	}
}
