/*
 * Stores the properties of an import connector object (three strings, a flag for forcing a new
 * password, two int default actions, two lists of AttributeImportRule and a row of boolean
 * switches) and routes every read and write through a chain of interceptor layers. The public
 * accessors take the top of the chain from getInterceptor. Each Wrapper layer forwards the call to
 * its next layer, and the Base layer at the bottom reads or writes the protected fields of the
 * root object. Each Base setter stores the value first and then calls markChanged with the
 * member's index, which is the position of that field's name in DAO_MEMBER_NAMES. The two rule
 * lists are handed out as a TrackedList around the stored list, tied to a callback on the Base
 * layer.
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
 * Field-backed implementation of {@link StandardImportConnector}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class StandardImportConnectorImpl extends PamObjectImpl implements StandardImportConnector
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of StandardImportConnector. */
	public static final int DAO_CLASS_ID = 48;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {null, null, "guidString", "alias", "description", "encoding", "forceNewPasswordOnLogin", "defaultUserAttributeImportAction", "defaultUserGroupAttributeImportAction", "userAttributeImportRules", "userGroupAttributeImportRules", "exportMetadataToOverride", "toValidateOnImport", "toDeleteRolesDifference", "toDeleteUserAttributeDifference", "toDeleteUserDifference", "toDeleteUserGroupAttributeDifference", "toDeleteUserGroupDifference", "toImportRoles", "toImportUserAttributes", "toImportUserGroupAttributes", "toImportUserGroups", "toNotImportExistingUserGroups", "toInsertMissingUserGroups", "toImportUsers", "toNotImportExistingUsers", "changed"};

	/**
	 * These are the backing fields of layer 0. In this class only Base reads or writes them;
	 * callers of the public accessors reach them through the interceptor chain. Until a setter
	 * runs, the strings are null, the booleans are false and the ints are 0.
	 */
	protected String alias;
	protected String description;
	protected String encoding;
	protected boolean forceNewPasswordOnLogin;
	protected int defaultUserAttributeImportAction;
	protected int defaultUserGroupAttributeImportAction;
	/**
	 * Both rule lists start as empty ArrayLists, and Base stores a new empty ArrayList when a null
	 * list is set. So these fields hold a list after construction and after any set that goes
	 * through Base.
	 */
	protected List<AttributeImportRule> userAttributeImportRules = new ArrayList<AttributeImportRule>();
	protected List<AttributeImportRule> userGroupAttributeImportRules = new ArrayList<AttributeImportRule>();
	protected boolean exportMetadataToOverride;
	protected boolean toValidateOnImport;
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
	/**
	 * The changed field is itself a tracked member with index 26. Setting it through Base calls
	 * markChanged like every other property.
	 */
	protected boolean changed;

	/**
	 * Adds no state of its own beyond the field initializers above. The bottom layer of the chain
	 * is supplied by createBaseInterceptor.
	 */
	public StandardImportConnectorImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * Casts the current top of the chain to this class's Interceptor. If the top layer does not
	 * implement it, the first property access throws ClassCastException. Each Wrapper below casts
	 * its own next layer in the same way.
	 */
	private Interceptor icStandardImportConnector() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Like every scalar accessor below, this only delegates. The result is whatever the top layer
	 * returns; with no overriding layer, that is the alias field as read by Base.
	 */
	public String getAlias() {
		return icStandardImportConnector().getAlias();
	}

	/**
	 * Nothing is checked or stored here. Any null handling or conversion is left to the layers of
	 * the chain, and Base stores the value as given.
	 */
	public void setAlias(String value) {
		icStandardImportConnector().setAlias(value);
	}

	public String getDescription() {
		return icStandardImportConnector().getDescription();
	}

	public void setDescription(String value) {
		icStandardImportConnector().setDescription(value);
	}

	public String getEncoding() {
		return icStandardImportConnector().getEncoding();
	}

	public void setEncoding(String value) {
		icStandardImportConnector().setEncoding(value);
	}

	public boolean getForceNewPasswordOnLogin() {
		return icStandardImportConnector().getForceNewPasswordOnLogin();
	}

	public void setForceNewPasswordOnLogin(boolean value) {
		icStandardImportConnector().setForceNewPasswordOnLogin(value);
	}

	public int getDefaultUserAttributeImportAction() {
		return icStandardImportConnector().getDefaultUserAttributeImportAction();
	}

	public void setDefaultUserAttributeImportAction(int value) {
		icStandardImportConnector().setDefaultUserAttributeImportAction(value);
	}

	public int getDefaultUserGroupAttributeImportAction() {
		return icStandardImportConnector().getDefaultUserGroupAttributeImportAction();
	}

	public void setDefaultUserGroupAttributeImportAction(int value) {
		icStandardImportConnector().setDefaultUserGroupAttributeImportAction(value);
	}

	/**
	 * Each rule-list method asks the chain for a list and applies one java.util.List operation to
	 * it. With Base at the bottom, that list is a new TrackedList built around the
	 * userAttributeImportRules field with member index 9.
	 */
	public boolean userAttributeImportRulesContains(AttributeImportRule value) {
		return userAttributeImportRulesLive().contains(value);
	}

	public AttributeImportRule userAttributeImportRulesGet(int index) {
		return userAttributeImportRulesLive().get(index);
	}

	/**
	 * Returns the rule that was at index before the replacement, as List.set does.
	 */
	public AttributeImportRule userAttributeImportRulesSet(int index, AttributeImportRule value) {
		return userAttributeImportRulesLive().set(index, value);
	}

	/**
	 * This int overload removes by position and returns the removed rule. The overload further
	 * down that takes an AttributeImportRule removes by equality and returns whether a matching
	 * rule was found.
	 */
	public AttributeImportRule userAttributeImportRulesRemove(int index) {
		return userAttributeImportRulesLive().remove(index);
	}

	/**
	 * Inserts at index and moves later rules up by one. An index equal to the current size
	 * appends, so with two rules, index 2 puts the new rule last.
	 */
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
	 * Appends at the end of the list returned by the chain, so the new rule takes the index that
	 * size() reported before the call.
	 */
	public void userAttributeImportRulesAdd(AttributeImportRule value) {
		userAttributeImportRulesLive().add(value);
	}

	/**
	 * Empties the list obtained from the chain. The field itself keeps the same list object,
	 * because no setter runs here.
	 */
	public void userAttributeImportRulesClear() {
		userAttributeImportRulesLive().clear();
	}

	public Iterator<AttributeImportRule> userAttributeImportRulesIterator() {
		return userAttributeImportRulesLive().iterator();
	}

	/**
	 * Removes the first rule equal to value, if there is one, and returns false when nothing
	 * matched.
	 */
	public boolean userAttributeImportRulesRemove(AttributeImportRule value) {
		return userAttributeImportRulesLive().remove(value);
	}

	/**
	 * Central access point for the user rule list. The interceptor returns a raw List, which is
	 * cast unchecked to List<AttributeImportRule>. A list holding another element type would only
	 * fail where an element is used as an AttributeImportRule.
	 */
	@SuppressWarnings("unchecked")
	private List<AttributeImportRule> userAttributeImportRulesLive() {
		return icStandardImportConnector().getUserAttributeImportRules();
	}

	/**
	 * The group rule methods mirror the user rule methods one for one. With Base at the bottom,
	 * they work on a TrackedList around the userGroupAttributeImportRules field with member index
	 * 10.
	 */
	public boolean userGroupAttributeImportRulesContains(AttributeImportRule value) {
		return userGroupAttributeImportRulesLive().contains(value);
	}

	public AttributeImportRule userGroupAttributeImportRulesGet(int index) {
		return userGroupAttributeImportRulesLive().get(index);
	}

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

	public boolean userGroupAttributeImportRulesRemove(AttributeImportRule value) {
		return userGroupAttributeImportRulesLive().remove(value);
	}

	/**
	 * Same unchecked cast as userAttributeImportRulesLive, applied to the raw list for member 10.
	 */
	@SuppressWarnings("unchecked")
	private List<AttributeImportRule> userGroupAttributeImportRulesLive() {
		return icStandardImportConnector().getUserGroupAttributeImportRules();
	}

	/**
	 * From here to the end, each boolean switch makes one round trip through the chain. No value
	 * is cached in this class, so a layer that overrides a getter changes what every caller sees.
	 */
	public boolean getExportMetadataToOverride() {
		return icStandardImportConnector().getExportMetadataToOverride();
	}

	public void setExportMetadataToOverride(boolean value) {
		icStandardImportConnector().setExportMetadataToOverride(value);
	}

	public boolean getToValidateOnImport() {
		return icStandardImportConnector().getToValidateOnImport();
	}

	public void setToValidateOnImport(boolean value) {
		icStandardImportConnector().setToValidateOnImport(value);
	}

	public boolean getToDeleteRolesDifference() {
		return icStandardImportConnector().getToDeleteRolesDifference();
	}

	public void setToDeleteRolesDifference(boolean value) {
		icStandardImportConnector().setToDeleteRolesDifference(value);
	}

	public boolean getToDeleteUserAttributeDifference() {
		return icStandardImportConnector().getToDeleteUserAttributeDifference();
	}

	public void setToDeleteUserAttributeDifference(boolean value) {
		icStandardImportConnector().setToDeleteUserAttributeDifference(value);
	}

	public boolean getToDeleteUserDifference() {
		return icStandardImportConnector().getToDeleteUserDifference();
	}

	public void setToDeleteUserDifference(boolean value) {
		icStandardImportConnector().setToDeleteUserDifference(value);
	}

	public boolean getToDeleteUserGroupAttributeDifference() {
		return icStandardImportConnector().getToDeleteUserGroupAttributeDifference();
	}

	public void setToDeleteUserGroupAttributeDifference(boolean value) {
		icStandardImportConnector().setToDeleteUserGroupAttributeDifference(value);
	}

	public boolean getToDeleteUserGroupDifference() {
		return icStandardImportConnector().getToDeleteUserGroupDifference();
	}

	public void setToDeleteUserGroupDifference(boolean value) {
		icStandardImportConnector().setToDeleteUserGroupDifference(value);
	}

	public boolean getToImportRoles() {
		return icStandardImportConnector().getToImportRoles();
	}

	public void setToImportRoles(boolean value) {
		icStandardImportConnector().setToImportRoles(value);
	}

	public boolean getToImportUserAttributes() {
		return icStandardImportConnector().getToImportUserAttributes();
	}

	public void setToImportUserAttributes(boolean value) {
		icStandardImportConnector().setToImportUserAttributes(value);
	}

	public boolean getToImportUserGroupAttributes() {
		return icStandardImportConnector().getToImportUserGroupAttributes();
	}

	public void setToImportUserGroupAttributes(boolean value) {
		icStandardImportConnector().setToImportUserGroupAttributes(value);
	}

	public boolean getToImportUserGroups() {
		return icStandardImportConnector().getToImportUserGroups();
	}

	public void setToImportUserGroups(boolean value) {
		icStandardImportConnector().setToImportUserGroups(value);
	}

	public boolean getToNotImportExistingUserGroups() {
		return icStandardImportConnector().getToNotImportExistingUserGroups();
	}

	public void setToNotImportExistingUserGroups(boolean value) {
		icStandardImportConnector().setToNotImportExistingUserGroups(value);
	}

	public boolean getToInsertMissingUserGroups() {
		return icStandardImportConnector().getToInsertMissingUserGroups();
	}

	public void setToInsertMissingUserGroups(boolean value) {
		icStandardImportConnector().setToInsertMissingUserGroups(value);
	}

	/**
	 * Reads only this switch. This class does not combine it with toNotImportExistingUsers; each
	 * of the two is stored and returned on its own.
	 */
	public boolean getToImportUsers() {
		return icStandardImportConnector().getToImportUsers();
	}

	public void setToImportUsers(boolean value) {
		icStandardImportConnector().setToImportUsers(value);
	}

	public boolean getToNotImportExistingUsers() {
		return icStandardImportConnector().getToNotImportExistingUsers();
	}

	public void setToNotImportExistingUsers(boolean value) {
		icStandardImportConnector().setToNotImportExistingUsers(value);
	}

	/**
	 * Read from the changed field through the chain, like any other boolean property.
	 */
	public boolean getChanged() {
		return icStandardImportConnector().getChanged();
	}

	public void setChanged(boolean value) {
		icStandardImportConnector().setChanged(value);
	}

	/**
	 * The properties of StandardImportConnector in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends PamObjectImpl.Interceptor
	{
		/**
		 * Every property has a getter and a setter that each layer must implement. The two rule
		 * lists appear as raw List, which is why the outer class casts them.
		 */
		String getAlias();

		void setAlias(String value);
		String getDescription();

		void setDescription(String value);
		String getEncoding();

		void setEncoding(String value);
		boolean getForceNewPasswordOnLogin();

		void setForceNewPasswordOnLogin(boolean value);
		int getDefaultUserAttributeImportAction();

		void setDefaultUserAttributeImportAction(int value);
		int getDefaultUserGroupAttributeImportAction();

		void setDefaultUserGroupAttributeImportAction(int value);
		/**
		 * Raw List type. Base returns a TrackedList here and accepts either a TrackedList or a
		 * plain list in the matching setter.
		 */
		List getUserAttributeImportRules();

		void setUserAttributeImportRules(List value);
		List getUserGroupAttributeImportRules();

		void setUserGroupAttributeImportRules(List value);
		boolean getExportMetadataToOverride();

		void setExportMetadataToOverride(boolean value);
		boolean getToValidateOnImport();

		void setToValidateOnImport(boolean value);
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
		 * Builds a pass-through layer over next with the given layer id. Every method below casts
		 * next to this class's Interceptor before forwarding, so next must implement it.
		 */
		public Wrapper(StandardImportConnectorImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		/**
		 * Forwards unchanged. A subclass that overrides only setAlias still gets its reads served
		 * by the layer below.
		 */
		public String getAlias() {
			return ((StandardImportConnectorImpl.Interceptor) next).getAlias();
		}

		public void setAlias(String value) {
			((StandardImportConnectorImpl.Interceptor) next).setAlias(value);
		}
		public String getDescription() {
			return ((StandardImportConnectorImpl.Interceptor) next).getDescription();
		}

		public void setDescription(String value) {
			((StandardImportConnectorImpl.Interceptor) next).setDescription(value);
		}
		public String getEncoding() {
			return ((StandardImportConnectorImpl.Interceptor) next).getEncoding();
		}

		public void setEncoding(String value) {
			((StandardImportConnectorImpl.Interceptor) next).setEncoding(value);
		}
		public boolean getForceNewPasswordOnLogin() {
			return ((StandardImportConnectorImpl.Interceptor) next).getForceNewPasswordOnLogin();
		}

		public void setForceNewPasswordOnLogin(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setForceNewPasswordOnLogin(value);
		}
		public int getDefaultUserAttributeImportAction() {
			return ((StandardImportConnectorImpl.Interceptor) next).getDefaultUserAttributeImportAction();
		}

		public void setDefaultUserAttributeImportAction(int value) {
			((StandardImportConnectorImpl.Interceptor) next).setDefaultUserAttributeImportAction(value);
		}
		public int getDefaultUserGroupAttributeImportAction() {
			return ((StandardImportConnectorImpl.Interceptor) next).getDefaultUserGroupAttributeImportAction();
		}

		public void setDefaultUserGroupAttributeImportAction(int value) {
			((StandardImportConnectorImpl.Interceptor) next).setDefaultUserGroupAttributeImportAction(value);
		}
		/**
		 * Passes on whatever list the lower layer returns. Unless an intermediate layer replaces
		 * the list, a subclass receives the TrackedList built by Base.
		 */
		public List getUserAttributeImportRules() {
			return ((StandardImportConnectorImpl.Interceptor) next).getUserAttributeImportRules();
		}

		/**
		 * The list reaches the lower layer as given. In Base, a TrackedList is unwrapped and null
		 * becomes an empty list.
		 */
		public void setUserAttributeImportRules(List value) {
			((StandardImportConnectorImpl.Interceptor) next).setUserAttributeImportRules(value);
		}
		public List getUserGroupAttributeImportRules() {
			return ((StandardImportConnectorImpl.Interceptor) next).getUserGroupAttributeImportRules();
		}

		public void setUserGroupAttributeImportRules(List value) {
			((StandardImportConnectorImpl.Interceptor) next).setUserGroupAttributeImportRules(value);
		}
		public boolean getExportMetadataToOverride() {
			return ((StandardImportConnectorImpl.Interceptor) next).getExportMetadataToOverride();
		}

		public void setExportMetadataToOverride(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setExportMetadataToOverride(value);
		}
		public boolean getToValidateOnImport() {
			return ((StandardImportConnectorImpl.Interceptor) next).getToValidateOnImport();
		}

		public void setToValidateOnImport(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setToValidateOnImport(value);
		}
		public boolean getToDeleteRolesDifference() {
			return ((StandardImportConnectorImpl.Interceptor) next).getToDeleteRolesDifference();
		}

		public void setToDeleteRolesDifference(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setToDeleteRolesDifference(value);
		}
		public boolean getToDeleteUserAttributeDifference() {
			return ((StandardImportConnectorImpl.Interceptor) next).getToDeleteUserAttributeDifference();
		}

		public void setToDeleteUserAttributeDifference(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setToDeleteUserAttributeDifference(value);
		}
		public boolean getToDeleteUserDifference() {
			return ((StandardImportConnectorImpl.Interceptor) next).getToDeleteUserDifference();
		}

		public void setToDeleteUserDifference(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setToDeleteUserDifference(value);
		}
		public boolean getToDeleteUserGroupAttributeDifference() {
			return ((StandardImportConnectorImpl.Interceptor) next).getToDeleteUserGroupAttributeDifference();
		}

		public void setToDeleteUserGroupAttributeDifference(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setToDeleteUserGroupAttributeDifference(value);
		}
		public boolean getToDeleteUserGroupDifference() {
			return ((StandardImportConnectorImpl.Interceptor) next).getToDeleteUserGroupDifference();
		}

		public void setToDeleteUserGroupDifference(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setToDeleteUserGroupDifference(value);
		}
		public boolean getToImportRoles() {
			return ((StandardImportConnectorImpl.Interceptor) next).getToImportRoles();
		}

		public void setToImportRoles(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setToImportRoles(value);
		}
		public boolean getToImportUserAttributes() {
			return ((StandardImportConnectorImpl.Interceptor) next).getToImportUserAttributes();
		}

		public void setToImportUserAttributes(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setToImportUserAttributes(value);
		}
		public boolean getToImportUserGroupAttributes() {
			return ((StandardImportConnectorImpl.Interceptor) next).getToImportUserGroupAttributes();
		}

		public void setToImportUserGroupAttributes(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setToImportUserGroupAttributes(value);
		}
		public boolean getToImportUserGroups() {
			return ((StandardImportConnectorImpl.Interceptor) next).getToImportUserGroups();
		}

		public void setToImportUserGroups(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setToImportUserGroups(value);
		}
		public boolean getToNotImportExistingUserGroups() {
			return ((StandardImportConnectorImpl.Interceptor) next).getToNotImportExistingUserGroups();
		}

		public void setToNotImportExistingUserGroups(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setToNotImportExistingUserGroups(value);
		}
		public boolean getToInsertMissingUserGroups() {
			return ((StandardImportConnectorImpl.Interceptor) next).getToInsertMissingUserGroups();
		}

		public void setToInsertMissingUserGroups(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setToInsertMissingUserGroups(value);
		}
		public boolean getToImportUsers() {
			return ((StandardImportConnectorImpl.Interceptor) next).getToImportUsers();
		}

		public void setToImportUsers(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setToImportUsers(value);
		}
		public boolean getToNotImportExistingUsers() {
			return ((StandardImportConnectorImpl.Interceptor) next).getToNotImportExistingUsers();
		}

		public void setToNotImportExistingUsers(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setToNotImportExistingUsers(value);
		}
		public boolean getChanged() {
			return ((StandardImportConnectorImpl.Interceptor) next).getChanged();
		}

		/**
		 * Last pass-through method. Together with the others, it forwards all 48 getters and
		 * setters of the Interceptor interface.
		 */
		public void setChanged(boolean value) {
			((StandardImportConnectorImpl.Interceptor) next).setChanged(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends PamObjectImpl.Base implements Interceptor
	{
		/**
		 * Binds layer 0 to its root object. Every method casts root to
		 * StandardImportConnectorImpl, and the constructor's parameter type ensures that cast
		 * holds.
		 */
		protected Base(StandardImportConnectorImpl root) {
			super(root);
		}

		public String getAlias() {
			return ((StandardImportConnectorImpl) root).alias;
		}

		/**
		 * Stores the value before calling markChanged(3), so the field already holds the new alias
		 * when the member is flagged. There is no comparison with the old value, so setting the
		 * same alias again still marks index 3.
		 */
		public void setAlias(String value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.alias = value;
			self.markChanged(3);
		}

		public String getDescription() {
			return ((StandardImportConnectorImpl) root).description;
		}

		/**
		 * Same store-then-mark order with index 4, which is description in DAO_MEMBER_NAMES.
		 */
		public void setDescription(String value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.description = value;
			self.markChanged(4);
		}

		public String getEncoding() {
			return ((StandardImportConnectorImpl) root).encoding;
		}

		public void setEncoding(String value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.encoding = value;
			self.markChanged(5);
		}

		public boolean getForceNewPasswordOnLogin() {
			return ((StandardImportConnectorImpl) root).forceNewPasswordOnLogin;
		}

		public void setForceNewPasswordOnLogin(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.forceNewPasswordOnLogin = value;
			self.markChanged(6);
		}

		public int getDefaultUserAttributeImportAction() {
			return ((StandardImportConnectorImpl) root).defaultUserAttributeImportAction;
		}

		/**
		 * The int is stored as given with no range check, and index 7 is marked.
		 */
		public void setDefaultUserAttributeImportAction(int value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.defaultUserAttributeImportAction = value;
			self.markChanged(7);
		}

		public int getDefaultUserGroupAttributeImportAction() {
			return ((StandardImportConnectorImpl) root).defaultUserGroupAttributeImportAction;
		}

		public void setDefaultUserGroupAttributeImportAction(int value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.defaultUserGroupAttributeImportAction = value;
			self.markChanged(8);
		}

		/**
		 * Builds a new TrackedList on every call, wrapping the list the field holds at that
		 * moment, with a callback on this Base and member index 9. After
		 * setUserAttributeImportRules replaces the field, wrappers returned earlier still wrap the
		 * old list object.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getUserAttributeImportRules() {
			return new TrackedList(((StandardImportConnectorImpl) root).userAttributeImportRules, new InterceptorTrackingCallback(this), 9);
		}

		/**
		 * Replaces the stored list and marks member 9. A wrapper obtained from
		 * getUserAttributeImportRules is unwrapped first, so one TrackedList never ends up stored
		 * inside another. A null argument becomes a new empty ArrayList.
		 */
		@SuppressWarnings("unchecked")
		public void setUserAttributeImportRules(List value) {
			// Example: passing in the result of getUserAttributeImportRules unwraps it, so the
			// field ends up holding the same list object it held before. Index 9 is still marked.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((StandardImportConnectorImpl) root).userAttributeImportRules = value == null ? new ArrayList<AttributeImportRule>() : value;
			((StandardImportConnectorImpl) root).markChanged(9);
		}
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getUserGroupAttributeImportRules() {
			// Uses member index 10, which matches userGroupAttributeImportRules in
			// DAO_MEMBER_NAMES; otherwise identical to the user rule wrapper. Each call creates a
			// new wrapper around the current field.
			return new TrackedList(((StandardImportConnectorImpl) root).userGroupAttributeImportRules, new InterceptorTrackingCallback(this), 10);
		}

		/**
		 * Unwraps a TrackedList and turns null into a new empty ArrayList before storing, then
		 * marks index 10. Setting the result of the getter therefore keeps the same list object.
		 */
		@SuppressWarnings("unchecked")
		public void setUserGroupAttributeImportRules(List value) {
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((StandardImportConnectorImpl) root).userGroupAttributeImportRules = value == null ? new ArrayList<AttributeImportRule>() : value;
			((StandardImportConnectorImpl) root).markChanged(10);
		}
		public boolean getExportMetadataToOverride() {
			return ((StandardImportConnectorImpl) root).exportMetadataToOverride;
		}

		/**
		 * The boolean setters from here on follow the same store-then-mark order. Their indexes
		 * run from 11 to 26 in field order, and each equals the field's position in
		 * DAO_MEMBER_NAMES.
		 */
		public void setExportMetadataToOverride(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.exportMetadataToOverride = value;
			self.markChanged(11);
		}

		public boolean getToValidateOnImport() {
			return ((StandardImportConnectorImpl) root).toValidateOnImport;
		}

		/**
		 * Index 12. Like the other boolean setters, it flags the member on every call, whether or
		 * not the value differs from what was stored.
		 */
		public void setToValidateOnImport(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.toValidateOnImport = value;
			self.markChanged(12);
		}

		public boolean getToDeleteRolesDifference() {
			return ((StandardImportConnectorImpl) root).toDeleteRolesDifference;
		}

		public void setToDeleteRolesDifference(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.toDeleteRolesDifference = value;
			self.markChanged(13);
		}

		public boolean getToDeleteUserAttributeDifference() {
			return ((StandardImportConnectorImpl) root).toDeleteUserAttributeDifference;
		}

		public void setToDeleteUserAttributeDifference(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.toDeleteUserAttributeDifference = value;
			self.markChanged(14);
		}

		public boolean getToDeleteUserDifference() {
			return ((StandardImportConnectorImpl) root).toDeleteUserDifference;
		}

		public void setToDeleteUserDifference(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.toDeleteUserDifference = value;
			self.markChanged(15);
		}

		public boolean getToDeleteUserGroupAttributeDifference() {
			return ((StandardImportConnectorImpl) root).toDeleteUserGroupAttributeDifference;
		}

		public void setToDeleteUserGroupAttributeDifference(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.toDeleteUserGroupAttributeDifference = value;
			self.markChanged(16);
		}

		public boolean getToDeleteUserGroupDifference() {
			return ((StandardImportConnectorImpl) root).toDeleteUserGroupDifference;
		}

		public void setToDeleteUserGroupDifference(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.toDeleteUserGroupDifference = value;
			self.markChanged(17);
		}

		public boolean getToImportRoles() {
			return ((StandardImportConnectorImpl) root).toImportRoles;
		}

		public void setToImportRoles(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.toImportRoles = value;
			self.markChanged(18);
		}

		public boolean getToImportUserAttributes() {
			return ((StandardImportConnectorImpl) root).toImportUserAttributes;
		}

		public void setToImportUserAttributes(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.toImportUserAttributes = value;
			self.markChanged(19);
		}

		public boolean getToImportUserGroupAttributes() {
			return ((StandardImportConnectorImpl) root).toImportUserGroupAttributes;
		}

		public void setToImportUserGroupAttributes(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.toImportUserGroupAttributes = value;
			self.markChanged(20);
		}

		public boolean getToImportUserGroups() {
			return ((StandardImportConnectorImpl) root).toImportUserGroups;
		}

		public void setToImportUserGroups(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.toImportUserGroups = value;
			self.markChanged(21);
		}

		public boolean getToNotImportExistingUserGroups() {
			return ((StandardImportConnectorImpl) root).toNotImportExistingUserGroups;
		}

		/**
		 * Index 22. This switch is stored independently of toImportUserGroups (index 21); Base
		 * does not check whether the two combine sensibly.
		 */
		public void setToNotImportExistingUserGroups(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.toNotImportExistingUserGroups = value;
			self.markChanged(22);
		}

		public boolean getToInsertMissingUserGroups() {
			return ((StandardImportConnectorImpl) root).toInsertMissingUserGroups;
		}

		public void setToInsertMissingUserGroups(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.toInsertMissingUserGroups = value;
			self.markChanged(23);
		}

		public boolean getToImportUsers() {
			return ((StandardImportConnectorImpl) root).toImportUsers;
		}

		public void setToImportUsers(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.toImportUsers = value;
			self.markChanged(24);
		}

		public boolean getToNotImportExistingUsers() {
			return ((StandardImportConnectorImpl) root).toNotImportExistingUsers;
		}

		/**
		 * Index 25. It is stored independently of toImportUsers (index 24), so both can be true at
		 * the same time as far as this class is concerned.
		 */
		public void setToNotImportExistingUsers(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.toNotImportExistingUsers = value;
			self.markChanged(25);
		}

		public boolean getChanged() {
			return ((StandardImportConnectorImpl) root).changed;
		}

		/**
		 * Last member. Index 26 is the final entry of DAO_MEMBER_NAMES, which has 27 entries, so
		 * this is the highest index passed to markChanged.
		 */
		public void setChanged(boolean value) {
			StandardImportConnectorImpl self = (StandardImportConnectorImpl) root;
			self.changed = value;
			self.markChanged(26);
		}
	}
}
