/*
 * Keeps an attribute set in fields and sends every property access through a chain of interceptor
 * layers taken from getInterceptor(). Public getters and setters call the top Interceptor. Wrapper
 * layers pass each call to the next layer. The Base layer reads or writes the fields and marks the
 * member id as changed. Parent user and group references travel between layers as their
 * interceptors and are turned back into objects with DAOBase.getRoot. The attribute map is handed
 * out live, so the map-style methods change the field's map in place.
 */
package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.fattr.FAttrOwnerImpl;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.idea.bb.pam.PamObjectImpl;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.UserImpl;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroupImpl;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Field-backed implementation of {@link Attributes}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class AttributesImpl extends PamObjectImpl implements Attributes
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of Attributes. */
	public static final int DAO_CLASS_ID = 45;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {null, null, "guidString", null, "description", "attributes", "parentUser", "parentUserGroup"};

	/**
	 * Member id 4 in DAO_MEMBER_NAMES; Base.setDescription marks this id as changed.
	 */
	protected String description;
	/**
	 * Member id 5, keyed by attribute name. Insertion order is kept, so iteration, and with it
	 * AttributesBao.getChildEnumeration, follows the order in which profiles were put. Putting an
	 * existing key replaces the value but keeps its position.
	 */
	protected Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();
	/**
	 * Member ids 6 and 7 are stored as objects, although the Interceptor exposes them as
	 * interceptors.
	 */
	protected User parentUser;
	protected UserGroup parentUserGroup;

	public AttributesImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Supplies the bottom layer of the chain, the only layer that touches the fields.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * Every layer in the chain must implement this type's Interceptor, or this cast throws
	 * ClassCastException.
	 */
	private Interceptor icAttributes() {
		return (Interceptor) getInterceptor();
	}

	public String getDescription() {
		return icAttributes().getDescription();
	}

	public void setDescription(String value) {
		icAttributes().setDescription(value);
	}

	/**
	 * These map operations act directly on the map returned by the chain. At the Base layer they
	 * never call markChanged, so only setAttributes marks member 5 as changed.
	 */
	public Attribute attributesGet(String key) {
		return attributesLive().get(key);
	}

	public Attribute attributesPut(String key, Attribute value) {
		return attributesLive().put(key, value);
	}

	public Attribute attributesRemove(String key) {
		return attributesLive().remove(key);
	}

	public boolean attributesContainsKey(String key) {
		return attributesLive().containsKey(key);
	}

	public int attributesSize() {
		return attributesLive().size();
	}

	public boolean attributesIsEmpty() {
		return attributesLive().isEmpty();
	}

	public void attributesClear() {
		attributesLive().clear();
	}

	/**
	 * The iterator runs over the live map and is fail-fast. A put or remove during iteration
	 * causes ConcurrentModificationException, so AttributesBao copies the values into a list
	 * before removing profiles.
	 */
	public Iterator<Attribute> attributesIterator() {
		return attributesLive().values().iterator();
	}

	public Iterator<String> attributesKeyIterator() {
		return attributesLive().keySet().iterator();
	}

	public Iterator<Map.Entry<String, Attribute>> attributesEntryIterator() {
		return attributesLive().entrySet().iterator();
	}

	/**
	 * The Interceptor declares a raw Map; this unchecked cast assumes String keys and Attribute
	 * values.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Attribute> attributesLive() {
		return icAttributes().getAttributes();
	}

	/**
	 * The chain returns the parent's interceptor, and DAOBase.getRoot maps it back to the owning
	 * User.
	 */
	public User getParentUser() {
		return (User) DAOBase.getRoot(icAttributes().getParentUser());
	}

	/**
	 * Passes the parent's interceptor down the chain, and Base converts it back to the object
	 * before storing it; a null parent is passed down as null.
	 */
	public void setParentUser(User value) {
		icAttributes().setParentUser(value == null ? null : (UserImpl.Interceptor) value.getInterceptor());
	}

	public UserGroup getParentUserGroup() {
		return (UserGroup) DAOBase.getRoot(icAttributes().getParentUserGroup());
	}

	public void setParentUserGroup(UserGroup value) {
		icAttributes().setParentUserGroup(value == null ? null : (UserGroupImpl.Interceptor) value.getInterceptor());
	}

	/**
	 * Keys the value by value.getName() and replaces any attribute of that name. Unlike
	 * AttributesBao.setProfile, it does not link the attribute back to this set.
	 */
	public void attributesAdd(Attribute value) {
		attributesPut(value.getName(), value);
	}

	/**
	 * Builds a new owner on each call from all attributes, depth first, keyed by path; an
	 * attribute without a path goes under the empty key. Attributes added or removed after the
	 * call do not appear in the returned owner.
	 */
	public FAttrOwner getAttributes() {
		FAttrOwner view = new FAttrOwnerImpl();
		Iterator<Attribute> iter = BAO.Attributes().getChildEnumeration(this, true);
		while (iter.hasNext()) {
			Attribute attr = iter.next();
			view.attributesPut(attr.getPath() == null ? "" : attr.getPath(), attr);
		}
		return view;
	}

	/**
	 * The properties of Attributes in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends PamObjectImpl.Interceptor
	{
		String getDescription();

		void setDescription(String value);
		/**
		 * Base returns the field's map itself, untyped; AttributesImpl casts it to Map<String,
		 * Attribute>.
		 */
		Map getAttributes();

		void setAttributes(Map value);
		UserImpl.Interceptor getParentUser();

		void setParentUser(UserImpl.Interceptor value);
		UserGroupImpl.Interceptor getParentUserGroup();

		void setParentUserGroup(UserGroupImpl.Interceptor value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends PamObjectImpl.Wrapper implements Interceptor
	{
		/**
		 * Each method casts next to this Interceptor, so the layer below must implement it.
		 */
		public Wrapper(AttributesImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public String getDescription() {
			return ((AttributesImpl.Interceptor) next).getDescription();
		}

		public void setDescription(String value) {
			((AttributesImpl.Interceptor) next).setDescription(value);
		}
		public Map getAttributes() {
			return ((AttributesImpl.Interceptor) next).getAttributes();
		}

		public void setAttributes(Map value) {
			((AttributesImpl.Interceptor) next).setAttributes(value);
		}
		public UserImpl.Interceptor getParentUser() {
			return ((AttributesImpl.Interceptor) next).getParentUser();
		}

		public void setParentUser(UserImpl.Interceptor value) {
			((AttributesImpl.Interceptor) next).setParentUser(value);
		}
		public UserGroupImpl.Interceptor getParentUserGroup() {
			return ((AttributesImpl.Interceptor) next).getParentUserGroup();
		}

		public void setParentUserGroup(UserGroupImpl.Interceptor value) {
			((AttributesImpl.Interceptor) next).setParentUserGroup(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends PamObjectImpl.Base implements Interceptor
	{
		protected Base(AttributesImpl root) {
			super(root);
		}

		public String getDescription() {
			return ((AttributesImpl) root).description;
		}

		/**
		 * Stores the value, then marks member 4; AttributesBao.getChanged reports true once any
		 * change mark is set.
		 */
		public void setDescription(String value) {
			AttributesImpl self = (AttributesImpl) root;
			self.description = value;
			self.markChanged(4);
		}

		public Map getAttributes() {
			return ((AttributesImpl) root).attributes;
		}

		/**
		 * A null map is replaced by an empty LinkedHashMap, so this layer never returns null for a
		 * map set through it; marks member 5.
		 */
		@SuppressWarnings("unchecked")
		public void setAttributes(Map value) {
			((AttributesImpl) root).attributes = value == null ? new LinkedHashMap<String, Attribute>() : value;
			((AttributesImpl) root).markChanged(5);
		}
		/**
		 * Returns the parent's interceptor, as given by its getInterceptor(), rather than the
		 * object.
		 */
		public UserImpl.Interceptor getParentUser() {
			User value = ((AttributesImpl) root).parentUser;
			return value == null ? null : (UserImpl.Interceptor) value.getInterceptor();
		}

		public void setParentUser(UserImpl.Interceptor value) {
			AttributesImpl self = (AttributesImpl) root;
			// getRoot turns the interceptor back into the owning User before it is stored; marks
			// member 6.
			User newValue = (User) DAOBase.getRoot(value);
			self.parentUser = newValue;
			self.markChanged(6);
		}

		public UserGroupImpl.Interceptor getParentUserGroup() {
			UserGroup value = ((AttributesImpl) root).parentUserGroup;
			return value == null ? null : (UserGroupImpl.Interceptor) value.getInterceptor();
		}

		public void setParentUserGroup(UserGroupImpl.Interceptor value) {
			AttributesImpl self = (AttributesImpl) root;
			// Same conversion for the group; marks member 7.
			UserGroup newValue = (UserGroup) DAOBase.getRoot(value);
			self.parentUserGroup = newValue;
			self.markChanged(7);
		}
	}
}
