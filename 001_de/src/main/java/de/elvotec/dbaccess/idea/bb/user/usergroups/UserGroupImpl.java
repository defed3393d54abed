/*
 * Implements UserGroup by routing every accessor through an interceptor chain whose lowest layer,
 * Base, reads and writes the fields of this object. Each Base setter reports its write to
 * markChanged with the member's index in DAO_MEMBER_NAMES. Wrapper forwards every call to the next
 * layer, so higher layers override only what they change. References to other objects travel down
 * the chain as their interceptors and are stored and returned as root objects via DAOBase.getRoot.
 * Base also keeps both ends of the parent/child link in step: setParent updates the child lists,
 * and afterAdd and afterRemove update the parent field when the tracked child list changes.
 */
package de.elvotec.dbaccess.idea.bb.user.usergroups;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.track.InterceptorTrackingCallback;
import de.elvotec.dbaccess.helper.track.TrackedList;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.attr.AttributesImpl;
import de.elvotec.dbaccess.idea.bb.pam.PamObjectImpl;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.dbaccess.xmaps.constraints.ConstraintsImpl;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Field-backed implementation of {@link UserGroup}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class UserGroupImpl extends PamObjectImpl implements UserGroup
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of UserGroup. */
	public static final int DAO_CLASS_ID = 32;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {null, null, "guidString", "name", "path", "description", "parent", "childGroups", "ldapAlias", "attributes", "constraints", "notUseForPermissions", "permissionGroup", "virtualGroup", "sessionMultiplicity"};

	/**
	 * Layer-0 storage. The index of each name in DAO_MEMBER_NAMES, from name at 3 to
	 * sessionMultiplicity at 14, is the id Base passes to markChanged.
	 */
	protected String name;
	protected String path;
	protected String description;
	protected UserGroup parent;
	/**
	 * Both lists start empty, and Base's setters replace a null list with a new empty one, so the
	 * shown code never leaves either list null.
	 */
	protected List<UserGroup> childGroups = new ArrayList<UserGroup>();
	protected List<String> ldapAlias = new ArrayList<String>();
	/**
	 * Held as the root objects, not their interceptors; Base converts in both directions.
	 */
	protected Attributes attributes;
	protected Constraints constraints;
	protected boolean notUseForPermissions;
	protected boolean permissionGroup;
	protected boolean virtualGroup;
	protected int sessionMultiplicity;

	public UserGroupImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		// Supplies layer 0 of the chain, the one that touches the fields.
		return new Base(this);
	}

	private Interceptor icUserGroup() {
		// Returns the current head of the chain, so every public accessor passes through the
		// installed layers before reaching Base.
		return (Interceptor) getInterceptor();
	}

	public String getName() {
		return icUserGroup().getName();
	}

	public void setName(String value) {
		icUserGroup().setName(value);
	}

	public String getPath() {
		return icUserGroup().getPath();
	}

	public void setPath(String value) {
		icUserGroup().setPath(value);
	}

	public String getDescription() {
		return icUserGroup().getDescription();
	}

	public void setDescription(String value) {
		icUserGroup().setDescription(value);
	}

	public UserGroup getParent() {
		// The chain returns the parent's interceptor; getRoot unwraps it so callers get the group
		// object itself.
		return (UserGroup) DAOBase.getRoot(icUserGroup().getParent());
	}

	public void setParent(UserGroup value) {
		// Passes the parent's own interceptor so lower layers can reach it; Base unwraps it again.
		icUserGroup().setParent(value == null ? null : (UserGroupImpl.Interceptor) value.getInterceptor());
	}

	public boolean childGroupsContains(UserGroup value) {
		// All child group methods work on the list the chain returns. Base returns a TrackedList
		// over the field, built with id 7, the same id its afterAdd and afterRemove check.
		return childGroupsLive().contains(value);
	}

	public UserGroup childGroupsGet(int index) {
		return childGroupsLive().get(index);
	}

	public UserGroup childGroupsSet(int index, UserGroup value) {
		return childGroupsLive().set(index, value);
	}

	public UserGroup childGroupsRemove(int index) {
		return childGroupsLive().remove(index);
	}

	public void childGroupsAdd(int index, UserGroup value) {
		childGroupsLive().add(index, value);
	}

	public int childGroupsSize() {
		return childGroupsLive().size();
	}

	public boolean childGroupsIsEmpty() {
		return childGroupsLive().isEmpty();
	}

	public void childGroupsAdd(UserGroup value) {
		childGroupsLive().add(value);
	}

	public void childGroupsClear() {
		childGroupsLive().clear();
	}

	public Iterator<UserGroup> childGroupsIterator() {
		return childGroupsLive().iterator();
	}

	public boolean childGroupsRemove(UserGroup value) {
		return childGroupsLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<UserGroup> childGroupsLive() {
		// The chain returns a raw List, hence the unchecked cast. In Base each call wraps the live
		// field in a fresh TrackedList, so writes reach the field.
		return icUserGroup().getChildGroups();
	}

	public boolean ldapAliasContains(String value) {
		return ldapAliasLive().contains(value);
	}

	public String ldapAliasGet(int index) {
		return ldapAliasLive().get(index);
	}

	public String ldapAliasSet(int index, String value) {
		return ldapAliasLive().set(index, value);
	}

	public String ldapAliasRemove(int index) {
		return ldapAliasLive().remove(index);
	}

	public void ldapAliasAdd(int index, String value) {
		ldapAliasLive().add(index, value);
	}

	public int ldapAliasSize() {
		return ldapAliasLive().size();
	}

	public boolean ldapAliasIsEmpty() {
		return ldapAliasLive().isEmpty();
	}

	public void ldapAliasAdd(String value) {
		ldapAliasLive().add(value);
	}

	public void ldapAliasClear() {
		ldapAliasLive().clear();
	}

	public Iterator<String> ldapAliasIterator() {
		return ldapAliasLive().iterator();
	}

	public boolean ldapAliasRemove(String value) {
		return ldapAliasLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<String> ldapAliasLive() {
		// Same pattern as childGroupsLive, with id 8; alias strings carry no back links.
		return icUserGroup().getLdapAlias();
	}

	public Attributes getAttributes() {
		return (Attributes) DAOBase.getRoot(icUserGroup().getAttributes());
	}

	public void setAttributes(Attributes value) {
		// Passes the set's interceptor down. This alone stores no link from the set back to the
		// group; UserGroupBao.setAttributes adds that link.
		icUserGroup().setAttributes(value == null ? null : (AttributesImpl.Interceptor) value.getInterceptor());
	}

	public Constraints getConstraints() {
		return (Constraints) DAOBase.getRoot(icUserGroup().getConstraints());
	}

	public void setConstraints(Constraints value) {
		icUserGroup().setConstraints(value == null ? null : (ConstraintsImpl.Interceptor) value.getInterceptor());
	}

	public boolean getNotUseForPermissions() {
		return icUserGroup().getNotUseForPermissions();
	}

	public void setNotUseForPermissions(boolean value) {
		icUserGroup().setNotUseForPermissions(value);
	}

	public boolean getPermissionGroup() {
		return icUserGroup().getPermissionGroup();
	}

	public void setPermissionGroup(boolean value) {
		icUserGroup().setPermissionGroup(value);
	}

	public boolean getVirtualGroup() {
		return icUserGroup().getVirtualGroup();
	}

	public void setVirtualGroup(boolean value) {
		icUserGroup().setVirtualGroup(value);
	}

	public int getSessionMultiplicity() {
		return icUserGroup().getSessionMultiplicity();
	}

	public void setSessionMultiplicity(int value) {
		icUserGroup().setSessionMultiplicity(value);
	}

	@Override
	public String getBindName() {
		// The bind name is the path, so it changes whenever the path is rewritten, e.g. by
		// UserGroupBao.setParent, but not by setName alone.
		return getPath();
	}

	/**
	 * The properties of UserGroup in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends PamObjectImpl.Interceptor
	{
		String getName();

		void setName(String value);
		String getPath();

		void setPath(String value);
		String getDescription();

		void setDescription(String value);
		/**
		 * The parent, and the attributes and constraints below, are passed as interceptors of
		 * those objects, not as the objects.
		 */
		UserGroupImpl.Interceptor getParent();

		void setParent(UserGroupImpl.Interceptor value);
		/**
		 * Lists are raw: the child group list holds UserGroup objects and the alias list holds
		 * strings.
		 */
		List getChildGroups();

		void setChildGroups(List value);
		List getLdapAlias();

		void setLdapAlias(List value);
		AttributesImpl.Interceptor getAttributes();

		void setAttributes(AttributesImpl.Interceptor value);
		ConstraintsImpl.Interceptor getConstraints();

		void setConstraints(ConstraintsImpl.Interceptor value);
		boolean getNotUseForPermissions();

		void setNotUseForPermissions(boolean value);
		boolean getPermissionGroup();

		void setPermissionGroup(boolean value);
		boolean getVirtualGroup();

		void setVirtualGroup(boolean value);
		int getSessionMultiplicity();

		void setSessionMultiplicity(int value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends PamObjectImpl.Wrapper implements Interceptor
	{
		/**
		 * next is the layer below, which must implement UserGroupImpl.Interceptor because every
		 * method here casts it; layerId is handed to the superclass.
		 */
		public Wrapper(UserGroupImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public String getName() {
			// Each method forwards the call unchanged; a subclass overrides only the members its
			// layer alters.
			return ((UserGroupImpl.Interceptor) next).getName();
		}

		public void setName(String value) {
			((UserGroupImpl.Interceptor) next).setName(value);
		}
		public String getPath() {
			return ((UserGroupImpl.Interceptor) next).getPath();
		}

		public void setPath(String value) {
			((UserGroupImpl.Interceptor) next).setPath(value);
		}
		public String getDescription() {
			return ((UserGroupImpl.Interceptor) next).getDescription();
		}

		public void setDescription(String value) {
			((UserGroupImpl.Interceptor) next).setDescription(value);
		}
		public UserGroupImpl.Interceptor getParent() {
			return ((UserGroupImpl.Interceptor) next).getParent();
		}

		public void setParent(UserGroupImpl.Interceptor value) {
			((UserGroupImpl.Interceptor) next).setParent(value);
		}
		public List getChildGroups() {
			return ((UserGroupImpl.Interceptor) next).getChildGroups();
		}

		public void setChildGroups(List value) {
			((UserGroupImpl.Interceptor) next).setChildGroups(value);
		}
		public List getLdapAlias() {
			return ((UserGroupImpl.Interceptor) next).getLdapAlias();
		}

		public void setLdapAlias(List value) {
			((UserGroupImpl.Interceptor) next).setLdapAlias(value);
		}
		public AttributesImpl.Interceptor getAttributes() {
			return ((UserGroupImpl.Interceptor) next).getAttributes();
		}

		public void setAttributes(AttributesImpl.Interceptor value) {
			((UserGroupImpl.Interceptor) next).setAttributes(value);
		}
		public ConstraintsImpl.Interceptor getConstraints() {
			return ((UserGroupImpl.Interceptor) next).getConstraints();
		}

		public void setConstraints(ConstraintsImpl.Interceptor value) {
			((UserGroupImpl.Interceptor) next).setConstraints(value);
		}
		public boolean getNotUseForPermissions() {
			return ((UserGroupImpl.Interceptor) next).getNotUseForPermissions();
		}

		public void setNotUseForPermissions(boolean value) {
			((UserGroupImpl.Interceptor) next).setNotUseForPermissions(value);
		}
		public boolean getPermissionGroup() {
			return ((UserGroupImpl.Interceptor) next).getPermissionGroup();
		}

		public void setPermissionGroup(boolean value) {
			((UserGroupImpl.Interceptor) next).setPermissionGroup(value);
		}
		public boolean getVirtualGroup() {
			return ((UserGroupImpl.Interceptor) next).getVirtualGroup();
		}

		public void setVirtualGroup(boolean value) {
			((UserGroupImpl.Interceptor) next).setVirtualGroup(value);
		}
		public int getSessionMultiplicity() {
			return ((UserGroupImpl.Interceptor) next).getSessionMultiplicity();
		}

		public void setSessionMultiplicity(int value) {
			((UserGroupImpl.Interceptor) next).setSessionMultiplicity(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends PamObjectImpl.Base implements Interceptor
	{
		protected Base(UserGroupImpl root) {
			super(root);
		}

		public String getName() {
			return ((UserGroupImpl) root).name;
		}

		public void setName(String value) {
			UserGroupImpl self = (UserGroupImpl) root;
			self.name = value;
			// Ids passed to markChanged are the member's index in DAO_MEMBER_NAMES: 3 for name, 4
			// for path and so on up to 14.
			self.markChanged(3);
		}

		public String getPath() {
			return ((UserGroupImpl) root).path;
		}

		public void setPath(String value) {
			UserGroupImpl self = (UserGroupImpl) root;
			self.path = value;
			self.markChanged(4);
		}

		public String getDescription() {
			return ((UserGroupImpl) root).description;
		}

		public void setDescription(String value) {
			UserGroupImpl self = (UserGroupImpl) root;
			self.description = value;
			self.markChanged(5);
		}

		public UserGroupImpl.Interceptor getParent() {
			UserGroup value = ((UserGroupImpl) root).parent;
			// Returns the parent's current interceptor, not the parent object, as the interface
			// requires.
			return value == null ? null : (UserGroupImpl.Interceptor) value.getInterceptor();
		}

		public void setParent(UserGroupImpl.Interceptor value) {
			UserGroupImpl self = (UserGroupImpl) root;
			// Keeps both sides of the link in step by working on the child list fields directly
			// rather than through a TrackedList. Example: moving g from A to B removes g from A's
			// list, sets g.parent to B and adds g to B's list.
			UserGroup old = self.parent;
			UserGroup newValue = (UserGroup) DAOBase.getRoot(value);
			// Re-setting the same parent skips the removal, and the contains check below then
			// avoids a duplicate entry.
			if (old != null && old != newValue) {
				((UserGroupImpl) old).childGroups.remove(self);
			}
			self.parent = newValue;
			// Only this group's parent change is recorded; the edits to the old and new parents'
			// child lists call no markChanged.
			self.markChanged(6);
			if (newValue != null && !((UserGroupImpl) newValue).childGroups.contains(self)) {
				((UserGroupImpl) newValue).childGroups.add(self);
			}
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getChildGroups() {
			// Creates a new TrackedList on each call, wrapping the live field with id 7 and a
			// callback on this layer, so changes made through it write through to the field.
			return new TrackedList(((UserGroupImpl) root).childGroups, new InterceptorTrackingCallback(this), 7);
		}

		@SuppressWarnings("unchecked")
		public void setChildGroups(List value) {
			if (value instanceof TrackedList) {
				// A TrackedList is unwrapped so the field never holds the wrapper, and null
				// becomes a new empty list. Replacing the list leaves the parent field of every
				// child as it was.
				value = ((TrackedList) value).getWrapped();
			}
			((UserGroupImpl) root).childGroups = value == null ? new ArrayList<UserGroup>() : value;
			((UserGroupImpl) root).markChanged(7);
		}
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getLdapAlias() {
			return new TrackedList(((UserGroupImpl) root).ldapAlias, new InterceptorTrackingCallback(this), 8);
		}

		@SuppressWarnings("unchecked")
		public void setLdapAlias(List value) {
			if (value instanceof TrackedList) {
				// Same unwrapping and null handling as setChildGroups.
				value = ((TrackedList) value).getWrapped();
			}
			((UserGroupImpl) root).ldapAlias = value == null ? new ArrayList<String>() : value;
			((UserGroupImpl) root).markChanged(8);
		}
		public AttributesImpl.Interceptor getAttributes() {
			Attributes value = ((UserGroupImpl) root).attributes;
			return value == null ? null : (AttributesImpl.Interceptor) value.getInterceptor();
		}

		public void setAttributes(AttributesImpl.Interceptor value) {
			UserGroupImpl self = (UserGroupImpl) root;
			Attributes newValue = (Attributes) DAOBase.getRoot(value);
			// Stores the root object; no back link from the set to this group is made here.
			self.attributes = newValue;
			self.markChanged(9);
		}

		public ConstraintsImpl.Interceptor getConstraints() {
			Constraints value = ((UserGroupImpl) root).constraints;
			return value == null ? null : (ConstraintsImpl.Interceptor) value.getInterceptor();
		}

		public void setConstraints(ConstraintsImpl.Interceptor value) {
			UserGroupImpl self = (UserGroupImpl) root;
			// Constraints are stored as the root object, like attributes.
			Constraints newValue = (Constraints) DAOBase.getRoot(value);
			self.constraints = newValue;
			self.markChanged(10);
		}

		public boolean getNotUseForPermissions() {
			return ((UserGroupImpl) root).notUseForPermissions;
		}

		public void setNotUseForPermissions(boolean value) {
			UserGroupImpl self = (UserGroupImpl) root;
			self.notUseForPermissions = value;
			self.markChanged(11);
		}

		public boolean getPermissionGroup() {
			return ((UserGroupImpl) root).permissionGroup;
		}

		public void setPermissionGroup(boolean value) {
			UserGroupImpl self = (UserGroupImpl) root;
			self.permissionGroup = value;
			self.markChanged(12);
		}

		public boolean getVirtualGroup() {
			return ((UserGroupImpl) root).virtualGroup;
		}

		public void setVirtualGroup(boolean value) {
			UserGroupImpl self = (UserGroupImpl) root;
			self.virtualGroup = value;
			self.markChanged(13);
		}

		public int getSessionMultiplicity() {
			return ((UserGroupImpl) root).sessionMultiplicity;
		}

		public void setSessionMultiplicity(int value) {
			UserGroupImpl self = (UserGroupImpl) root;
			self.sessionMultiplicity = value;
			self.markChanged(14);
		}


		@Override
		public void afterAdd(int id, Object key, Object value) {
			// Id 7 is the child group list. Example: adding g, whose parent is A, to group B's
			// list removes g from A's list field and sets g.parent to B directly, without
			// markChanged. A child already parented here is left alone.
			if (id == 7) {
				UserGroupImpl child = (UserGroupImpl) DAOBase.getRoot(value);
				if (child != null && child.parent != root) {
					if (child.parent != null) {
						((UserGroupImpl) child.parent).childGroups.remove(child);
					}
					child.parent = (UserGroup) root;
				}
			}
			// The superclass hook runs after the back link is fixed.
			super.afterAdd(id, key, value);
		}

		@Override
		public void afterRemove(int id, Object key, Object value) {
			if (id == 7) {
				UserGroupImpl child = (UserGroupImpl) DAOBase.getRoot(value);
				// Only a child that points here loses its parent; a child whose parent is another
				// group keeps it.
				if (child != null && child.parent == root) {
					child.parent = null;
				}
			}
			super.afterRemove(id, key, value);
		}
	}
}
