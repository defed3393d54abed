/*
 * Holds the settings of an export connector (alias, description, encoding, two default action
 * ints, two lists of AttributeImportRule and a set of boolean flags) and sends every public read
 * and write through an interceptor chain instead of touching the fields directly.
 * createBaseInterceptor supplies Base as the bottom layer, Wrapper is the pass-through parent for
 * layers stacked above it, and icExportConnector casts whatever getInterceptor returns to this
 * class's Interceptor. Within this class only Base reads or writes the fields. Each Base setter
 * reports a member id to markChanged, and that id is the property's position in DAO_MEMBER_NAMES.
 * The two rule lists leave Base wrapped in a TrackedList carrying the same ids, 8 and 9.
 */
package de.elvotec.dbaccess.idea.bb.user.imex;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.track.InterceptorTrackingCallback;
import de.elvotec.dbaccess.helper.track.TrackedList;
import de.elvotec.dbaccess.idea.bb.pam.PamObjectImpl;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Field-backed implementation of {@link ExportConnector}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class ExportConnectorImpl extends PamObjectImpl implements ExportConnector
{
	/**
	 * Fixed value, so Java serialization accepts stored instances as long as the class keeps this
	 * number.
	 */
	private static final long serialVersionUID = 1L;

	/** DAO class id of ExportConnector. */
	public static final int DAO_CLASS_ID = 63;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {null, null, "guidString", "alias", "description", "encoding", "defaultUserAttributeImportAction", "defaultUserGroupAttributeImportAction", "userAttributeImportRules", "userGroupAttributeImportRules", "toDeleteRolesDifference", "toDeleteUserAttributeDifference", "toDeleteUserDifference", "toDeleteUserGroupAttributeDifference", "toDeleteUserGroupDifference", "toImportRoles", "toImportUserAttributes", "toImportUserGroupAttributes", "toImportUserGroups", "toNotImportExistingUserGroups", "toInsertMissingUserGroups", "toImportUsers", "toNotImportExistingUsers", "changed"};

	/**
	 * Field storage for layer 0; the public accessors never read these directly but go through
	 * icExportConnector, so layers above Base see every access.
	 */
	protected String alias;
	protected String description;
	protected String encoding;
	/**
	 * Plain int with no range check anywhere in this class; Base stores whatever value it is
	 * given.
	 */
	protected int defaultUserAttributeImportAction;
	protected int defaultUserGroupAttributeImportAction;
	/**
	 * Starts as an empty list and Base replaces a null argument with a new empty ArrayList, so the
	 * field is non-null whenever only Base writes it; getUserAttributeImportRules wraps it without
	 * checking for null.
	 */
	protected List<AttributeImportRule> userAttributeImportRules = new ArrayList<AttributeImportRule>();
	protected List<AttributeImportRule> userGroupAttributeImportRules = new ArrayList<AttributeImportRule>();
	/**
	 * Flags start false, the Java default for boolean fields, until a setter runs.
	 */
	protected boolean toDeleteRolesDifference;
	protected boolean toDeleteUserAttributeDifference;
	protected boolean toDeleteUserDifference;
	protected boolean toDeleteUserGroupAttributeDifference;
	protected boolean toDeleteUserGroupDifference;
	protected boolean toImportRoles;
	protected boolean toImportUserAttributes;
	protected boolean toImportUserGroupAttributes;
	protected boolean toImportUserGroups;
	protected boolean toNotImportExistingUserGroups;
	protected boolean toInsertMissingUserGroups;
	protected boolean toImportUsers;
	protected boolean toNotImportExistingUsers;
	protected boolean changed;

	/**
	 * A new instance starts with null strings, zero actions, false flags and two empty rule lists,
	 * as declared above.
	 */
	public ExportConnectorImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		// The same constant for every instance, taken from DAO_CLASS_ID.
		return DAO_CLASS_ID;
	}

	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		// Base is bound to this instance as root and reads and writes this object's fields, which
		// makes it layer 0 of the chain.
		return new Base(this);
	}

	private Interceptor icExportConnector() {
		// The cast requires the top layer to implement ExportConnectorImpl.Interceptor, which Base
		// and every Wrapper subclass do; any other layer type ends in a ClassCastException on the
		// first property access.
		return (Interceptor) getInterceptor();
	}

	/**
	 * Each public accessor delegates to the top of the chain, so overriding layers can observe or
	 * change the call. Writing the field directly would bypass them and also skip markChanged.
	 */
	public String getAlias() {
		return icExportConnector().getAlias();
	}

	public void setAlias(String value) {
		icExportConnector().setAlias(value);
	}

	public String getDescription() {
		return icExportConnector().getDescription();
	}

	public void setDescription(String value) {
		icExportConnector().setDescription(value);
	}

	public String getEncoding() {
		return icExportConnector().getEncoding();
	}

	public void setEncoding(String value) {
		icExportConnector().setEncoding(value);
	}

	/**
	 * The int is passed through untouched; with only Base below, a set value is returned unchanged
	 * by the getter and marked as member 6.
	 */
	public int getDefaultUserAttributeImportAction() {
		return icExportConnector().getDefaultUserAttributeImportAction();
	}

	public void setDefaultUserAttributeImportAction(int value) {
		icExportConnector().setDefaultUserAttributeImportAction(value);
	}

	public int getDefaultUserGroupAttributeImportAction() {
		return icExportConnector().getDefaultUserGroupAttributeImportAction();
	}

	public void setDefaultUserGroupAttributeImportAction(int value) {
		icExportConnector().setDefaultUserGroupAttributeImportAction(value);
	}

	/**
	 * Every list method fetches the list from the chain through userAttributeImportRulesLive and
	 * applies the List operation to it. No index or null check is made here, so bad indexes or
	 * null rules behave as the returned list defines.
	 */
	public boolean userAttributeImportRulesContains(AttributeImportRule value) {
		return userAttributeImportRulesLive().contains(value);
	}

	public AttributeImportRule userAttributeImportRulesGet(int index) {
		return userAttributeImportRulesLive().get(index);
	}

	/**
	 * Returns the element previously at index, following the List.set contract.
	 */
	public AttributeImportRule userAttributeImportRulesSet(int index, AttributeImportRule value) {
		return userAttributeImportRulesLive().set(index, value);
	}

	/**
	 * Overloaded with the by-value remove below: an int argument such as 0 removes by position and
	 * returns the element, while a rule argument removes the first equal element and returns
	 * whether one was found.
	 */
	public AttributeImportRule userAttributeImportRulesRemove(int index) {
		return userAttributeImportRulesLive().remove(index);
	}

	public void userAttributeImportRulesAdd(int index, AttributeImportRule value) {
		userAttributeImportRulesLive().add(index, value);
	}

	public int userAttributeImportRulesSize() {
		return userAttributeImportRulesLive().size();
	}

	public boolean userAttributeImportRulesIsEmpty() {
		return userAttributeImportRulesLive().isEmpty();
	}

	/**
	 * Appends at the end, unlike the two-argument add, which inserts at index and shifts later
	 * elements up by one.
	 */
	public void userAttributeImportRulesAdd(AttributeImportRule value) {
		userAttributeImportRulesLive().add(value);
	}

	public void userAttributeImportRulesClear() {
		userAttributeImportRulesLive().clear();
	}

	/**
	 * The iterator comes from the list fetched for this call; with Base at the bottom, that is a
	 * TrackedList built just for it.
	 */
	public Iterator<AttributeImportRule> userAttributeImportRulesIterator() {
		return userAttributeImportRulesLive().iterator();
	}

	public boolean userAttributeImportRulesRemove(AttributeImportRule value) {
		return userAttributeImportRulesLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<AttributeImportRule> userAttributeImportRulesLive() {
		return icExportConnector().getUserAttributeImportRules();
	}

	/**
	 * Mirrors the user rule methods but works on the second list, which Base tracks under member
	 * id 9 instead of 8.
	 */
	public boolean userGroupAttributeImportRulesContains(AttributeImportRule value) {
		return userGroupAttributeImportRulesLive().contains(value);
	}

	public AttributeImportRule userGroupAttributeImportRulesGet(int index) {
		return userGroupAttributeImportRulesLive().get(index);
	}

	/**
	 * Index and null handling are left to the list the chain returns, as with the user rule
	 * methods.
	 */
	public AttributeImportRule userGroupAttributeImportRulesSet(int index, AttributeImportRule value) {
		return userGroupAttributeImportRulesLive().set(index, value);
	}

	public AttributeImportRule userGroupAttributeImportRulesRemove(int index) {
		return userGroupAttributeImportRulesLive().remove(index);
	}

	public void userGroupAttributeImportRulesAdd(int index, AttributeImportRule value) {
		userGroupAttributeImportRulesLive().add(index, value);
	}

	public int userGroupAttributeImportRulesSize() {
		return userGroupAttributeImportRulesLive().size();
	}

	public boolean userGroupAttributeImportRulesIsEmpty() {
		return userGroupAttributeImportRulesLive().isEmpty();
	}

	public void userGroupAttributeImportRulesAdd(AttributeImportRule value) {
		userGroupAttributeImportRulesLive().add(value);
	}

	public void userGroupAttributeImportRulesClear() {
		userGroupAttributeImportRulesLive().clear();
	}

	public Iterator<AttributeImportRule> userGroupAttributeImportRulesIterator() {
		return userGroupAttributeImportRulesLive().iterator();
	}

	/**
	 * Removes by equality, so a rule equal to one in the list is removed even if it is a different
	 * object.
	 */
	public boolean userGroupAttributeImportRulesRemove(AttributeImportRule value) {
		return userGroupAttributeImportRulesLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<AttributeImportRule> userGroupAttributeImportRulesLive() {
		return icExportConnector().getUserGroupAttributeImportRules();
	}

	/**
	 * Each flag getter and setter forwards to the chain; with Base at the bottom, a set writes the
	 * field and marks member ids 10 to 23 in DAO_MEMBER_NAMES order.
	 */
	public boolean getToDeleteRolesDifference() {
		return icExportConnector().getToDeleteRolesDifference();
	}

	public void setToDeleteRolesDifference(boolean value) {
		icExportConnector().setToDeleteRolesDifference(value);
	}

	public boolean getToDeleteUserAttributeDifference() {
		return icExportConnector().getToDeleteUserAttributeDifference();
	}

	public void setToDeleteUserAttributeDifference(boolean value) {
		icExportConnector().setToDeleteUserAttributeDifference(value);
	}

	public boolean getToDeleteUserDifference() {
		return icExportConnector().getToDeleteUserDifference();
	}

	public void setToDeleteUserDifference(boolean value) {
		icExportConnector().setToDeleteUserDifference(value);
	}

	public boolean getToDeleteUserGroupAttributeDifference() {
		return icExportConnector().getToDeleteUserGroupAttributeDifference();
	}

	public void setToDeleteUserGroupAttributeDifference(boolean value) {
		icExportConnector().setToDeleteUserGroupAttributeDifference(value);
	}

	public boolean getToDeleteUserGroupDifference() {
		return icExportConnector().getToDeleteUserGroupDifference();
	}

	public void setToDeleteUserGroupDifference(boolean value) {
		icExportConnector().setToDeleteUserGroupDifference(value);
	}

	public boolean getToImportRoles() {
		return icExportConnector().getToImportRoles();
	}

	public void setToImportRoles(boolean value) {
		icExportConnector().setToImportRoles(value);
	}

	public boolean getToImportUserAttributes() {
		return icExportConnector().getToImportUserAttributes();
	}

	public void setToImportUserAttributes(boolean value) {
		icExportConnector().setToImportUserAttributes(value);
	}

	public boolean getToImportUserGroupAttributes() {
		return icExportConnector().getToImportUserGroupAttributes();
	}

	public void setToImportUserGroupAttributes(boolean value) {
		icExportConnector().setToImportUserGroupAttributes(value);
	}

	public boolean getToImportUserGroups() {
		return icExportConnector().getToImportUserGroups();
	}

	public void setToImportUserGroups(boolean value) {
		icExportConnector().setToImportUserGroups(value);
	}

	/**
	 * Stored independently of toImportUserGroups; nothing in this class ties the two flags
	 * together.
	 */
	public boolean getToNotImportExistingUserGroups() {
		return icExportConnector().getToNotImportExistingUserGroups();
	}

	public void setToNotImportExistingUserGroups(boolean value) {
		icExportConnector().setToNotImportExistingUserGroups(value);
	}

	public boolean getToInsertMissingUserGroups() {
		return icExportConnector().getToInsertMissingUserGroups();
	}

	public void setToInsertMissingUserGroups(boolean value) {
		icExportConnector().setToInsertMissingUserGroups(value);
	}

	public boolean getToImportUsers() {
		return icExportConnector().getToImportUsers();
	}

	public void setToImportUsers(boolean value) {
		icExportConnector().setToImportUsers(value);
	}

	public boolean getToNotImportExistingUsers() {
		return icExportConnector().getToNotImportExistingUsers();
	}

	public void setToNotImportExistingUsers(boolean value) {
		icExportConnector().setToNotImportExistingUsers(value);
	}

	/**
	 * changed is an ordinary property here: setting it goes through the chain like any other and
	 * is itself marked as member 23.
	 */
	public boolean getChanged() {
		return icExportConnector().getChanged();
	}

	public void setChanged(boolean value) {
		icExportConnector().setChanged(value);
	}

	/**
	 * The properties of ExportConnector in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends PamObjectImpl.Interceptor
	{
		/**
		 * Rule lists are typed as raw List, so layers may return a TrackedList; the Live helpers
		 * in ExportConnectorImpl cast the result to List<AttributeImportRule>.
		 */
		String getAlias();

		void setAlias(String value);
		String getDescription();

		void setDescription(String value);
		String getEncoding();

		void setEncoding(String value);
		int getDefaultUserAttributeImportAction();

		void setDefaultUserAttributeImportAction(int value);
		int getDefaultUserGroupAttributeImportAction();

		void setDefaultUserGroupAttributeImportAction(int value);
		List getUserAttributeImportRules();

		/**
		 * Only callers holding the interceptor reach this, since ExportConnectorImpl has no public
		 * method that replaces a whole rule list.
		 */
		void setUserAttributeImportRules(List value);
		List getUserGroupAttributeImportRules();

		void setUserGroupAttributeImportRules(List value);
		boolean getToDeleteRolesDifference();

		void setToDeleteRolesDifference(boolean value);
		boolean getToDeleteUserAttributeDifference();

		void setToDeleteUserAttributeDifference(boolean value);
		boolean getToDeleteUserDifference();

		void setToDeleteUserDifference(boolean value);
		boolean getToDeleteUserGroupAttributeDifference();

		void setToDeleteUserGroupAttributeDifference(boolean value);
		boolean getToDeleteUserGroupDifference();

		void setToDeleteUserGroupDifference(boolean value);
		boolean getToImportRoles();

		void setToImportRoles(boolean value);
		boolean getToImportUserAttributes();

		void setToImportUserAttributes(boolean value);
		boolean getToImportUserGroupAttributes();

		void setToImportUserGroupAttributes(boolean value);
		boolean getToImportUserGroups();

		void setToImportUserGroups(boolean value);
		boolean getToNotImportExistingUserGroups();

		void setToNotImportExistingUserGroups(boolean value);
		boolean getToInsertMissingUserGroups();

		void setToInsertMissingUserGroups(boolean value);
		boolean getToImportUsers();

		void setToImportUsers(boolean value);
		boolean getToNotImportExistingUsers();

		void setToNotImportExistingUsers(boolean value);
		boolean getChanged();

		void setChanged(boolean value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends PamObjectImpl.Wrapper implements Interceptor
	{
		/**
		 * next is the layer below and layerId is handed to PamObjectImpl.Wrapper. Every method
		 * casts next to ExportConnectorImpl.Interceptor, so next has to be a Base or another layer
		 * implementing that interface.
		 */
		public Wrapper(ExportConnectorImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public String getAlias() {
			// Pure forwarding: a subclass that overrides only some methods still passes every
			// other call down unchanged.
			return ((ExportConnectorImpl.Interceptor) next).getAlias();
		}

		/**
		 * A layer that overrides a setter and does not call next keeps the value from reaching
		 * Base, so the field and markChanged are not touched.
		 */
		public void setAlias(String value) {
			((ExportConnectorImpl.Interceptor) next).setAlias(value);
		}
		public String getDescription() {
			return ((ExportConnectorImpl.Interceptor) next).getDescription();
		}

		public void setDescription(String value) {
			((ExportConnectorImpl.Interceptor) next).setDescription(value);
		}
		public String getEncoding() {
			return ((ExportConnectorImpl.Interceptor) next).getEncoding();
		}

		public void setEncoding(String value) {
			((ExportConnectorImpl.Interceptor) next).setEncoding(value);
		}
		public int getDefaultUserAttributeImportAction() {
			return ((ExportConnectorImpl.Interceptor) next).getDefaultUserAttributeImportAction();
		}

		public void setDefaultUserAttributeImportAction(int value) {
			((ExportConnectorImpl.Interceptor) next).setDefaultUserAttributeImportAction(value);
		}
		public int getDefaultUserGroupAttributeImportAction() {
			return ((ExportConnectorImpl.Interceptor) next).getDefaultUserGroupAttributeImportAction();
		}

		public void setDefaultUserGroupAttributeImportAction(int value) {
			((ExportConnectorImpl.Interceptor) next).setDefaultUserGroupAttributeImportAction(value);
		}
		/**
		 * Returns whatever the layer below returns; with Base at the bottom, that is a fresh
		 * TrackedList for member 8.
		 */
		public List getUserAttributeImportRules() {
			return ((ExportConnectorImpl.Interceptor) next).getUserAttributeImportRules();
		}

		/**
		 * Forwards the list object as given; a TrackedList argument is unwrapped only when the
		 * call reaches Base.
		 */
		public void setUserAttributeImportRules(List value) {
			((ExportConnectorImpl.Interceptor) next).setUserAttributeImportRules(value);
		}
		public List getUserGroupAttributeImportRules() {
			return ((ExportConnectorImpl.Interceptor) next).getUserGroupAttributeImportRules();
		}

		public void setUserGroupAttributeImportRules(List value) {
			((ExportConnectorImpl.Interceptor) next).setUserGroupAttributeImportRules(value);
		}
		public boolean getToDeleteRolesDifference() {
			return ((ExportConnectorImpl.Interceptor) next).getToDeleteRolesDifference();
		}

		public void setToDeleteRolesDifference(boolean value) {
			((ExportConnectorImpl.Interceptor) next).setToDeleteRolesDifference(value);
		}
		public boolean getToDeleteUserAttributeDifference() {
			return ((ExportConnectorImpl.Interceptor) next).getToDeleteUserAttributeDifference();
		}

		public void setToDeleteUserAttributeDifference(boolean value) {
			((ExportConnectorImpl.Interceptor) next).setToDeleteUserAttributeDifference(value);
		}
		public boolean getToDeleteUserDifference() {
			return ((ExportConnectorImpl.Interceptor) next).getToDeleteUserDifference();
		}

		public void setToDeleteUserDifference(boolean value) {
			((ExportConnectorImpl.Interceptor) next).setToDeleteUserDifference(value);
		}
		public boolean getToDeleteUserGroupAttributeDifference() {
			return ((ExportConnectorImpl.Interceptor) next).getToDeleteUserGroupAttributeDifference();
		}

		public void setToDeleteUserGroupAttributeDifference(boolean value) {
			((ExportConnectorImpl.Interceptor) next).setToDeleteUserGroupAttributeDifference(value);
		}
		public boolean getToDeleteUserGroupDifference() {
			return ((ExportConnectorImpl.Interceptor) next).getToDeleteUserGroupDifference();
		}

		public void setToDeleteUserGroupDifference(boolean value) {
			((ExportConnectorImpl.Interceptor) next).setToDeleteUserGroupDifference(value);
		}
		public boolean getToImportRoles() {
			return ((ExportConnectorImpl.Interceptor) next).getToImportRoles();
		}

		public void setToImportRoles(boolean value) {
			((ExportConnectorImpl.Interceptor) next).setToImportRoles(value);
		}
		public boolean getToImportUserAttributes() {
			return ((ExportConnectorImpl.Interceptor) next).getToImportUserAttributes();
		}

		public void setToImportUserAttributes(boolean value) {
			((ExportConnectorImpl.Interceptor) next).setToImportUserAttributes(value);
		}
		public boolean getToImportUserGroupAttributes() {
			return ((ExportConnectorImpl.Interceptor) next).getToImportUserGroupAttributes();
		}

		public void setToImportUserGroupAttributes(boolean value) {
			((ExportConnectorImpl.Interceptor) next).setToImportUserGroupAttributes(value);
		}
		public boolean getToImportUserGroups() {
			return ((ExportConnectorImpl.Interceptor) next).getToImportUserGroups();
		}

		public void setToImportUserGroups(boolean value) {
			((ExportConnectorImpl.Interceptor) next).setToImportUserGroups(value);
		}
		public boolean getToNotImportExistingUserGroups() {
			return ((ExportConnectorImpl.Interceptor) next).getToNotImportExistingUserGroups();
		}

		public void setToNotImportExistingUserGroups(boolean value) {
			((ExportConnectorImpl.Interceptor) next).setToNotImportExistingUserGroups(value);
		}
		public boolean getToInsertMissingUserGroups() {
			return ((ExportConnectorImpl.Interceptor) next).getToInsertMissingUserGroups();
		}

		public void setToInsertMissingUserGroups(boolean value) {
			((ExportConnectorImpl.Interceptor) next).setToInsertMissingUserGroups(value);
		}
		public boolean getToImportUsers() {
			return ((ExportConnectorImpl.Interceptor) next).getToImportUsers();
		}

		public void setToImportUsers(boolean value) {
			((ExportConnectorImpl.Interceptor) next).setToImportUsers(value);
		}
		public boolean getToNotImportExistingUsers() {
			return ((ExportConnectorImpl.Interceptor) next).getToNotImportExistingUsers();
		}

		public void setToNotImportExistingUsers(boolean value) {
			((ExportConnectorImpl.Interceptor) next).setToNotImportExistingUsers(value);
		}
		public boolean getChanged() {
			// Forwarded like any other flag; a layer watching for changes sees setChanged calls as
			// ordinary writes.
			return ((ExportConnectorImpl.Interceptor) next).getChanged();
		}

		public void setChanged(boolean value) {
			((ExportConnectorImpl.Interceptor) next).setChanged(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends PamObjectImpl.Base implements Interceptor
	{
		/**
		 * root is the ExportConnectorImpl this layer serves; each method casts it back to reach
		 * the protected fields.
		 */
		protected Base(ExportConnectorImpl root) {
			super(root);
		}

		public String getAlias() {
			// Reads do not call markChanged; only setters mark a member.
			return ((ExportConnectorImpl) root).alias;
		}

		public void setAlias(String value) {
			// The field is written first, so the object already holds the new value when
			// markChanged(3) runs. The mark is made even when the new value equals the old one,
			// because no comparison is done.
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.alias = value;
			self.markChanged(3);
		}

		public String getDescription() {
			return ((ExportConnectorImpl) root).description;
		}

		public void setDescription(String value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.description = value;
			self.markChanged(4);
		}

		public String getEncoding() {
			return ((ExportConnectorImpl) root).encoding;
		}

		public void setEncoding(String value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.encoding = value;
			self.markChanged(5);
		}

		public int getDefaultUserAttributeImportAction() {
			return ((ExportConnectorImpl) root).defaultUserAttributeImportAction;
		}

		public void setDefaultUserAttributeImportAction(int value) {
			// Stored as given with no range check, then marked as member 6.
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.defaultUserAttributeImportAction = value;
			self.markChanged(6);
		}

		public int getDefaultUserGroupAttributeImportAction() {
			return ((ExportConnectorImpl) root).defaultUserGroupAttributeImportAction;
		}

		public void setDefaultUserGroupAttributeImportAction(int value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.defaultUserGroupAttributeImportAction = value;
			self.markChanged(7);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getUserAttributeImportRules() {
			// Builds a new TrackedList on every call around the field's current list, with a
			// callback on this layer and id 8, the same id the setter below marks.
			return new TrackedList(((ExportConnectorImpl) root).userAttributeImportRules, new InterceptorTrackingCallback(this), 8);
		}

		@SuppressWarnings("unchecked")
		public void setUserAttributeImportRules(List value) {
			// A TrackedList passed in, such as one obtained from the getter, is replaced by the
			// list it wraps. This keeps the field holding the plain list, so the next get wraps
			// that list and not a wrapper. A null argument becomes a new empty ArrayList, and
			// member 8 is marked in every case.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((ExportConnectorImpl) root).userAttributeImportRules = value == null ? new ArrayList<AttributeImportRule>() : value;
			((ExportConnectorImpl) root).markChanged(8);
		}
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getUserGroupAttributeImportRules() {
			// Same scheme as the user rule list but with id 9, matching the markChanged(9) in the
			// setter below.
			return new TrackedList(((ExportConnectorImpl) root).userGroupAttributeImportRules, new InterceptorTrackingCallback(this), 9);
		}

		@SuppressWarnings("unchecked")
		public void setUserGroupAttributeImportRules(List value) {
			// Unwraps a TrackedList and replaces null with an empty ArrayList in the same way as
			// the user rule setter, then marks member 9.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((ExportConnectorImpl) root).userGroupAttributeImportRules = value == null ? new ArrayList<AttributeImportRule>() : value;
			((ExportConnectorImpl) root).markChanged(9);
		}
		public boolean getToDeleteRolesDifference() {
			return ((ExportConnectorImpl) root).toDeleteRolesDifference;
		}

		/**
		 * From here on each flag setter writes its field and marks the next member id in
		 * DAO_MEMBER_NAMES order, starting with 10 for toDeleteRolesDifference.
		 */
		public void setToDeleteRolesDifference(boolean value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.toDeleteRolesDifference = value;
			self.markChanged(10);
		}

		public boolean getToDeleteUserAttributeDifference() {
			return ((ExportConnectorImpl) root).toDeleteUserAttributeDifference;
		}

		public void setToDeleteUserAttributeDifference(boolean value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.toDeleteUserAttributeDifference = value;
			self.markChanged(11);
		}

		public boolean getToDeleteUserDifference() {
			return ((ExportConnectorImpl) root).toDeleteUserDifference;
		}

		public void setToDeleteUserDifference(boolean value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.toDeleteUserDifference = value;
			self.markChanged(12);
		}

		public boolean getToDeleteUserGroupAttributeDifference() {
			return ((ExportConnectorImpl) root).toDeleteUserGroupAttributeDifference;
		}

		public void setToDeleteUserGroupAttributeDifference(boolean value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.toDeleteUserGroupAttributeDifference = value;
			self.markChanged(13);
		}

		public boolean getToDeleteUserGroupDifference() {
			return ((ExportConnectorImpl) root).toDeleteUserGroupDifference;
		}

		/**
		 * Marks 14, the last of the five toDelete flags, which occupy ids 10 to 14.
		 */
		public void setToDeleteUserGroupDifference(boolean value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.toDeleteUserGroupDifference = value;
			self.markChanged(14);
		}

		public boolean getToImportRoles() {
			return ((ExportConnectorImpl) root).toImportRoles;
		}

		public void setToImportRoles(boolean value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.toImportRoles = value;
			self.markChanged(15);
		}

		public boolean getToImportUserAttributes() {
			return ((ExportConnectorImpl) root).toImportUserAttributes;
		}

		public void setToImportUserAttributes(boolean value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.toImportUserAttributes = value;
			self.markChanged(16);
		}

		public boolean getToImportUserGroupAttributes() {
			return ((ExportConnectorImpl) root).toImportUserGroupAttributes;
		}

		public void setToImportUserGroupAttributes(boolean value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.toImportUserGroupAttributes = value;
			self.markChanged(17);
		}

		public boolean getToImportUserGroups() {
			return ((ExportConnectorImpl) root).toImportUserGroups;
		}

		/**
		 * Marks 18; the flags toImportRoles through toImportUserGroups occupy ids 15 to 18.
		 */
		public void setToImportUserGroups(boolean value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.toImportUserGroups = value;
			self.markChanged(18);
		}

		public boolean getToNotImportExistingUserGroups() {
			return ((ExportConnectorImpl) root).toNotImportExistingUserGroups;
		}

		public void setToNotImportExistingUserGroups(boolean value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.toNotImportExistingUserGroups = value;
			self.markChanged(19);
		}

		public boolean getToInsertMissingUserGroups() {
			return ((ExportConnectorImpl) root).toInsertMissingUserGroups;
		}

		public void setToInsertMissingUserGroups(boolean value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.toInsertMissingUserGroups = value;
			self.markChanged(20);
		}

		public boolean getToImportUsers() {
			return ((ExportConnectorImpl) root).toImportUsers;
		}

		/**
		 * Marks 21, which sits between toInsertMissingUserGroups at 20 and
		 * toNotImportExistingUsers at 22 in DAO_MEMBER_NAMES.
		 */
		public void setToImportUsers(boolean value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.toImportUsers = value;
			self.markChanged(21);
		}

		public boolean getToNotImportExistingUsers() {
			return ((ExportConnectorImpl) root).toNotImportExistingUsers;
		}

		public void setToNotImportExistingUsers(boolean value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.toNotImportExistingUsers = value;
			self.markChanged(22);
		}

		public boolean getChanged() {
			return ((ExportConnectorImpl) root).changed;
		}

		/**
		 * Marks 23, the last index of DAO_MEMBER_NAMES; a setChanged(false) call is recorded
		 * through markChanged as well.
		 */
		public void setChanged(boolean value) {
			ExportConnectorImpl self = (ExportConnectorImpl) root;
			self.changed = value;
			self.markChanged(23);
		}
	}
}
