package de.elvotec.idea.bb.declaration;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeConstants.Source;
import de.elvotec.idea.bb.declaration.objectclass.AttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.ContentAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.CookieAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.GroupAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.PortalInstanceAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.RdeIdAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.RegistryAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.RequestAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.ResponseAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.SessionAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.SystemAttributeDeclObj;
import de.elvotec.idea.bb.declaration.objectclass.UserAttributeDeclObj;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.util.BasicStringTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * This class provides several useful functions for the attribute declarations.
 * It contains methods for usage of attributes and declarations. These methods
 * simplifies the work with attribute declaration objects or rather the
 * DeclarableObject class and its subclasses.
 * 
 * <p>
 * The class DeclarationHelper is a singleton.
 */
@RevisionInfo(
                        revision = "$Revision: 61735 $",
                        name = "$Name: 16.0.0.687_201612052302 $")
public class DeclarationHelper {

	/**
	 * the instance of the singleton class (there can only be one instance)
	 */
	private static final DeclarationHelper INSTANCE = new DeclarationHelper();



	/**
	 * This constant specifies the prefix of the name of the user attribute,
	 * which contains the declarations. The project id is appended to it, so
	 * for the project MyProject the attribute must be named like this:
	 * attribute-declaration-MyProject.
	 * 
	 * <p>
	 * Without a project id the attribute is named like this:
	 * attribute-declaration-RDEMASTER
	 */
	private static final String DB_BINDNAME_PREFIX = "attribute-declaration-";

	/**
	 * This list holds the names of the possible DeclarableObject classes. The
	 * list is ordered by the index of the Source constants within
	 * AttributeConstants; unused indices hold null.
	 */
	private static final List<String> ATTR_DECL_OBJ_NAMES;



	static { // initialize the array with the class names of the subclasses of
				// the DeclarableObject class
		List<String> list = new ArrayList<String>();
		// The position of each name in this list is the index of its Source constant, and both
		// getAttributeSourceIndex and getObjectNameFromSourceIndex rely on that. Inserting or
		// removing an entry shifts every later mapping. The null entries keep indices without a
		// class name in place, so positions 4, 6, 8, 10 and 12 to 14 map to no name.
		list.add("__UserAttribute__");
		list.add("__SessionAttribute__");
		list.add("__RequestAttribute__");
		list.add("__ContentAttribute__");
		list.add(null);
		list.add("__SystemAttribute__");
		list.add(null);
		list.add("__GroupAttribute__");
		list.add(null);
		list.add("__RegistryAttribute__");
		list.add(null);
		list.add("__CookieAttribute__");
		list.add(null);
		list.add(null);
		list.add(null);
		list.add("__RdeIdAttribute__");
		ATTR_DECL_OBJ_NAMES = list;
	}



	/**
	 * default private constructor (singleton)
	 */
	private DeclarationHelper() {
	}



	/**
	 * This function returns the single instance of this class.
	 * 
	 * @return the single instance of this class
	 */
	public static DeclarationHelper getInstance() {
		// The instance is created eagerly during class initialisation, so this getter needs no
		// synchronisation.
		return INSTANCE;
	}

	/**
	 * This method returns the name of the user attribute inside the database on
	 * the live server.
	 *
	 * @param projectId id of live server database
	 * @return the name of the declaration attribute
	 */
	public static String getDbBindName(final String projectId) {
		// A null project id maps to the fixed suffix RDEMASTER. For example "MyProject" gives
		// attribute-declaration-MyProject and null gives attribute-declaration-RDEMASTER.
		return (projectId != null) ? DB_BINDNAME_PREFIX + projectId : DB_BINDNAME_PREFIX + "RDEMASTER";
	}

	/**
	 * this method creates a list of BaseDeclaration instances, which is built
	 * from the declaration attributes in the declarationroot-attribute.
	 *
	 * @param rootAttr root-attribute of the attribute declaration
	 * @return list of BaseDeclaration objects
	 */
	public List<BaseDeclaration> getDeclarationsFromAttribute(Attribute rootAttr) {
		List<BaseDeclaration> result = new ArrayList<BaseDeclaration>();
		// Each direct child of the root becomes one declaration, in child iteration order. A root
		// without children yields an empty list.
		for (Attribute declAttr : BAO.Attribute().getChildIterator(rootAttr)) {
			result.add(declarationFromAttribute(declAttr));
		}
		return result;
	}

	/**
	 * This method translates a single Attribute into a BaseDeclaration.
	 * 
	 * @param attr attribute of the whole attribute declaration
	 * @return BaseDeclaration instance created from attr
	 */
	protected BaseDeclaration declarationFromAttribute(final Attribute attr) {
		String declarationName = attr.getName();

		Attribute declarationDescriptionAttr = BAO.Attribute().getChildByNameNoEx(attr, "description");
		String declarationDescription = declarationDescriptionAttr.getValue();

		Attribute activeAttr = BAO.Attribute().getChildByNameNoEx(attr, "active");
		boolean active = BasicStringTool.isPositive(activeAttr.getValue());

		Attribute pathAttr = BAO.Attribute().getChildByNameNoEx(attr, "path");
		String path = pathAttr.getValue();

		Attribute inheritanceAttr = BAO.Attribute().getChildByNameNoEx(attr, "inheritance");
		boolean inheritance = BasicStringTool.isPositive(inheritanceAttr.getValue());

		Attribute objClassAttr = BAO.Attribute().getChildByNameNoEx(attr, "objectclass");
		String objClass = objClassAttr.getValue();

		// The object class decides which standard parameter types are read below.
		DeclarableObject declObj = DeclarableObjectInformation.getInstance().getDeclarableObjInstance(objClass);

		List<EventParameter> standardParamList = new LinkedList<EventParameter>();
		// Only children named after the object class's standard parameter types are read, and any
		// other child of standard_parameter is ignored. A type without a matching child is left
		// out rather than added with an empty value.
		Attribute standardParameterAttr = BAO.Attribute().getChildByNameNoEx(attr, "standard_parameter");
		if (standardParameterAttr != null) {
			EventParameter[] paramTypes = declObj.getStandardParameterTypes();
			for (EventParameter eventParameter : paramTypes) {
				Attribute paramAttr = BAO.Attribute().getChildByNameNoEx(standardParameterAttr, eventParameter.getName());
				if (paramAttr != null) {
					String paramValue = paramAttr.getValue();
					EventParameter newParam = new EventParameter();
					// The value is set on a new parameter, not on the type object returned by the
					// declarable object.
					newParam.copyFrom(eventParameter);
					newParam.setValue(paramValue);
					standardParamList.add(newParam);
				}
			}
		}

		List<EventParameter> additionalParamList = new ArrayList<EventParameter>();
		Attribute additionalParamAttr = BAO.Attribute().getChildByNameNoEx(attr, "additional_parameter");
		if (additionalParamAttr != null) {

			// Items are placed by their seq-order value, not by child order. The array has exactly
			// one slot per child, so seq-order must run from 0 to n-1. A value outside that range
			// throws ArrayIndexOutOfBoundsException. A repeated value overwrites the earlier item,
			// and the unused slot is added to the list as null.
			EventParameter[] sortedParams = new EventParameter[additionalParamAttr.childsSize()];
			for (Attribute itemAttr : BAO.Attribute().getChildIterator(additionalParamAttr)) {
				Attribute seqAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "seq-order");
				int pos = BAO.Attribute().getIntValue(seqAttr);

				Attribute nameAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "additional_param_name");
				String paramName = nameAttr.getValue();

				Attribute valueAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "additional_param_value");
				String paramValue = valueAttr.getValue();

				// Additional parameters carry only a name and a value, with no type.
				EventParameter param = new EventParameter(paramName, paramValue, null);
				sortedParams[pos] = param;
			}
			additionalParamList.addAll(Arrays.asList(sortedParams));
		}

		List<EventAction> actionList = new LinkedList<EventAction>();
		Attribute actionsAttr = BAO.Attribute().getChildByNameNoEx(attr, "declaration_actions");
		if (actionsAttr != null) {
			// The same seq-order rule applies as for additional parameters: one position in 0..n-1
			// per child.
			EventAction[] sortedActions = new EventAction[actionsAttr.childsSize()];
			for (Attribute itemAttr : BAO.Attribute().getChildIterator(actionsAttr)) {
				Attribute seqAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "seq-order");
				int pos = BAO.Attribute().getIntValue(seqAttr);

				// The name and parameter children are taken from a replica, so the appendChild
				// calls below work on children of the copy and not of itemAttr.
				Attribute itemAttrCopy = DBReplicationVisitor.defaultReplicate(itemAttr);

				Attribute actionNameAttr = BAO.Attribute().getChildByNameNoEx(itemAttrCopy, "action_name");

				Attribute actionParamsAttr = BAO.Attribute().getChildByNameNoEx(itemAttrCopy, "action_parameters");

				// actionFromAttribute receives a fresh root holding only action_name and
				// action_parameters, with seq-order and additional_action_event excluded.
				Attribute actionRootAttr = BAO.Attribute().newAttribute();
				BAO.Attribute().appendChild(actionRootAttr, actionNameAttr);
				BAO.Attribute().appendChild(actionRootAttr, actionParamsAttr);

				EventAction action = EventAction.actionFromAttribute(actionRootAttr);

				// The event names are read from the original item, not from the replica.
				Attribute actionEventAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "additional_action_event");

				String eventNames = actionEventAttr.getValue();

				// Only getAction() of the entry goes into the list, so eventNames does not reach
				// the resulting BaseDeclaration.
				BaseDeclaration.DeclActionListEntry listEntry = new BaseDeclaration.DeclActionListEntry(action, eventNames);
				sortedActions[pos] = listEntry.getAction();
			}
			actionList.addAll(Arrays.asList(sortedActions));
		}

		BaseDeclaration result = new BaseDeclaration(declarationName, declarationDescription, objClass, path, active, standardParamList, additionalParamList, actionList, inheritance);

		return result;
	}

	/**
	 * This method returns an instance of AttributeDeclObj depending on source
	 * (USER, SESSION and so on).
	 * 
	 * @param source source of the given attribute (see: AttributeConstants)
	 * @param attrName name of the attribute
	 * @param currentValues currentvalue of the attribute. Can be null if attr
	 *        has multiplicity 0
	 * @param newValues new value of the attribute. Can be null if attr has
	 *        multiplicity 0
	 * @param argValue additional argument (for USER source it must specify the
	 *        user table; for SESSION source it must specify application code)
	 * @return instance of AttributeDeclObj, or null for an unsupported source
	 */
	public AttributeDeclObj createAttributeDeclObj(final Source source, final String attrName, final String[] currentValues, final String[] newValues, final String argValue) {
		AttributeDeclObj result = null;
		// A null source throws NullPointerException at this switch.
		switch (source) {
		case USER:
			result = new UserAttributeDeclObj(attrName, currentValues, newValues, argValue);
			break;
		case SESSION:
			result = new SessionAttributeDeclObj(attrName, currentValues, newValues, argValue);
			break;
		case REQUEST:
			result = new RequestAttributeDeclObj(attrName, currentValues, newValues, argValue);
			break;
		case SYSTEM:
			result = new SystemAttributeDeclObj(attrName, currentValues, newValues, argValue);
			break;
		case GROUP:
			result = new GroupAttributeDeclObj(attrName, currentValues, newValues, argValue);
			break;
		case CONTENT:
			result = new ContentAttributeDeclObj(attrName, currentValues, newValues, argValue);
			break;
		case REGISTRY:
			result = new RegistryAttributeDeclObj(attrName, currentValues, newValues, argValue);
			break;
		case COOKIE:
			result = new CookieAttributeDeclObj(attrName, currentValues, newValues, argValue);
			break;
		case RESPONSE:
			result = new ResponseAttributeDeclObj(attrName, currentValues, newValues, argValue);
			break;
		case RDE_ID:
			result = new RdeIdAttributeDeclObj(attrName, currentValues, newValues, argValue);
			break;
		case PORTALINSTANCE:
			result = new PortalInstanceAttributeDeclObj(attrName, currentValues, newValues, argValue);
			break;
		// Any source without a case here, such as UNSPECIFIED, leaves result null and skips init.
		default:
			// other sources are not supported
			break;
		}

		// initialize the created object, only when result is not null
		if (result != null) {
			result.init();
		}
		
		return result;
	}

	/**
	 * This returns the constant of AttributeConstants from the given name of an
	 * AttributeDeclObj subclass. So it is possible to transform for example the
	 * name __RequestAttribute__ into the constant Source.REQUEST. For a null or
	 * empty name Source.UNSPECIFIED will be returned.
	 * 
	 * @param objClassName name of one of the AttributeDeclObj subclasses
	 * 
	 * @return the source constant matching the position of the name in the
	 *         list of object class names
	 */
	public Source getAttributeSourceIndex(final String objClassName) {
		Source result = Source.UNSPECIFIED;
		// A non-empty name that is not in the list gives indexOf -1, which is passed to
		// Source.valueOf as is.
		if (objClassName == null || objClassName.length() == 0) {
			result = Source.UNSPECIFIED;
		} else {
			// get the index, this is exactly the same as the constants in
			// AttributeConstants
			result = Source.valueOf(ATTR_DECL_OBJ_NAMES.indexOf(objClassName));
		}

		return result;
	}

	/**
	 * This returns the name of an AttributeDeclObj subclass from the given
	 * constant of AttributeConstants. So it is possible to transform for example the
	 * constant Source.REQUEST into the string __RequestAttribute__. If the
	 * given source index is not valid, null will be returned.
	 * 
	 * @param source
	 *            the constant of the AttributeConstants set
	 * 
	 * @return the name of one of the AttributeDeclObj subclasses, or null if
	 *         the given source number is not a valid index of the source
	 *         constants list
	 */
	public String getObjectNameFromSourceIndex(final Source source) {
		String result = null;
		int sourceIndex = source.getIndex();
		// An index at or beyond the list size (16 or more) returns null, and so do positions that
		// hold null.
		if (sourceIndex < ATTR_DECL_OBJ_NAMES.size() && sourceIndex >= 0) {
			result = ATTR_DECL_OBJ_NAMES.get(sourceIndex);
		}

		return result;
	}

}
