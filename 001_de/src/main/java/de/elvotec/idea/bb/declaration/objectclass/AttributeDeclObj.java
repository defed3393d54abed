/*
 * Models one declared attribute as an event object: a path, the current and new value arrays, an
 * argument value and hidden/encrypted flags. Constructors only store values, so init() must be
 * called afterwards to fill the standard parameter types and actions through the overridable
 * hooks; until then both getters return null. Subclasses fix their class name and event object
 * name and choose their parameter set either by overriding initStandardParameterTypes or by
 * extending getStandardParameterTypesList.
 */
package de.elvotec.idea.bb.declaration.objectclass;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.declaration.DeclarationConstants;
import de.elvotec.idea.bb.declaration.action.CheckTypeParamDeclAction;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventContextFactory;
import de.elvotec.idea.bb.event.api.EventParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Whale Attribut.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AttributeDeclObj extends AbstractDeclarableObject {

	protected String path;
	/**
	 * Value arrays are kept by reference: the constructor and the setters store the caller's
	 * arrays without copying, so later changes to those arrays show here.
	 */
	protected String[] currentValues;
	protected String[] newValues;
	protected String argValue;
	protected boolean hidden = false;
	protected boolean encrypted = false;
	/**
	 * Filled only by init().
	 */
	private EventParameter[] standardParameterTypes;
	protected List<EventAction> standardActions;


	/**
	 * Creates a new instance of AttributeDeclObj.
	 *
	 * @param objClassName Class name.
	 */
	public AttributeDeclObj(String objClassName, String path, String[] currentValues, String[] newValues, String argValue) {
		// The class name goes to the base class, and the other values are stored as given, nulls
		// included.
		super(objClassName);
		this.currentValues = currentValues;
		this.newValues = newValues;
		this.argValue = argValue;
		this.path = path;
	}

	/**
	 * Leaves every field at its default, so the path, the values and the class name stay null
	 * unless set later.
	 */
	public AttributeDeclObj() {
		super();
	}

	/**
	 * Both hooks dispatch to the subclass, so each subclass's own parameter set and actions are
	 * used. Calling init() again replaces both with newly built objects.
	 */
	public void init(){
		this.standardParameterTypes = initStandardParameterTypes();
		this.standardActions = initStandardActions();
	}

	public String[] getCurrentValues() {
		return this.currentValues;
	}

	public void setCurrentValues(String[] currentValue) {
		this.currentValues = currentValue;
	}

	public void setNewValues(String[] newValue) {
		this.newValues = newValue;
	}

	public String[] getNewValues() {
		return this.newValues;
	}

	public String getPath() {
		return this.path;
	}

	public String getArgValue() {
		return this.argValue;
	}

	/**
	 * Each call builds a new context. The same instance is stored under two keys, so lookups by
	 * the attribute-specific key and by the generic event object key both return this object.
	 */
	public EventContext getEventContext() {
		EventContext result = EventContextFactory.newInstance();
		result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.AttributeDeclObj", this);
		result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj", this);
		return result;
	}

	/**
	 * Returns the live list, so a caller that adds to it changes the actions of this instance.
	 */
	public List<EventAction> getStandardActions() {
		return this.standardActions;
	}

	public EventParameter[] getStandardParameterTypes() {
		return this.standardParameterTypes;
	}

	/**
	 * Default hook: copies the list from getStandardParameterTypesList into an array in the same
	 * order, which gives seven entries.
	 */
	protected EventParameter[] initStandardParameterTypes() {
		List<EventParameter> paramList = getStandardParameterTypesList();
		return paramList.toArray(new EventParameter[paramList.size()]);
	}

	/**
	 * Get the default event context parameter meanings.
	 *
	 * @return The default event context parameter meanings.
	 */
	protected List<EventParameter> getStandardParameterTypesList() {
		// A new list is built on every call, so a subclass can append to it without affecting
		// other instances. The order is Type, Default, Values, Multivalue, MultivalueSize,
		// MultivalueMode, Readonly.
		List<EventParameter> paramList = new ArrayList<EventParameter>();

		// Datatype
		EventParameter param = new EventParameter("DeclarationStandardParam-Type", 4, "", Integer.toString(2));
		param.setSelectValues(DeclarationConstants.SELECT_VALUES);
		paramList.add(param);

		// Default
		param = new EventParameter("DeclarationStandardParam-Default", "", "");
		paramList.add(param);

		// Values
		param = new EventParameter("DeclarationStandardParam-Values", "", "");
		paramList.add(param);

		// Multivalue
		param = new EventParameter("DeclarationStandardParam-Multivalue", false, false);
		paramList.add(param);

		// Multivalue-size
		param = new EventParameter("DeclarationStandardParam-MultivalueSize", "", "");
		paramList.add(param);

		// Multivalue-mode
		param = new EventParameter("DeclarationStandardParam-MultivalueMode", 4, "", "String");
		// Two selectable options, each pairing a string code made from the integers 2 and 1 with
		// its label key.
		String[][] selectValuesMode = new String[][]{{Integer.toString(2), "DeclarationStandardParam-MultivalueMode-Ignore"},
				{Integer.toString(1), "DeclarationStandardParam-MultivalueMode-Truncate"}};
		param.setSelectValues(selectValuesMode);
		paramList.add(param);

		param = new EventParameter("DeclarationStandardParam-Readonly", false, false);
		paramList.add(param);

		return paramList;
	}

	/**
	 * Every attribute starts with exactly one standard action, a CheckTypeParamDeclAction; none of
	 * the subclasses here overrides this hook.
	 */
	protected List<EventAction> initStandardActions(){
		List<EventAction> result = new ArrayList<EventAction>();
		result.add(new CheckTypeParamDeclAction());
		return result;
	}

	/**
	 * Both flags default to false, and nothing in this class reads them.
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
}
