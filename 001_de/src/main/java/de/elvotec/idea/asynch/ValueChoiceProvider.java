package de.elvotec.idea.asynch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.CommonAttributeEditorAdapter;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * defines some Parameter value choice providing interface for the various classes
 * of the Scheduling service support, such as queues, or ProcessInfos
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ValueChoiceProvider implements Serializable{
	private static final long	serialVersionUID	= 8036869007819346747L;

	/**
	 * Shared empty arrays. Callers must not write into them, since every user sees the same
	 * instance.
	 */
	protected static final String[][] EMPTY_D_ARRAY		= new String[0][];
	protected static final String[]   EMPTY_ARRAY		= new String[0];
	/** 
	 * some standard value choices
	 */
	protected static final String[][] TRUE_FALSE = new String[][] {{"true"}, {"false"}};
	

	/**
	 * the constructor for all the stuff, nothing to do
	 */
	public ValueChoiceProvider() {
	}
	
	
	/**
	 * asks the provider if it directly provides a direct choice list for the
	 * given valueField within getChoiceList. 
	 * @param valueField
	 * @return true if the provider handles valueField in getChoiceList
	 */
	public boolean providesChoicesDirectlyFor(String valueField) {
		// Defaults to true for every field, even though the base getChoiceList returns no choices.
		return true;
	}
	
	/**
	 * ask the provider to directly validate the selected flag (aSelectedIndexProperty 1+x or aValueProperty y! or aCurrentValueProperty z?) and
	 * put stuff or error message into result and 
	 * 
	 * @param session The webletsession
	 * @param request the request asking for the value choices
	 * @param response the result, to which directly information can be added
	 * @param valueField the name of the valuefield that is edited
	 * @param modifiedAttribute the Attribute to which the value is edited TODO this attribute may be a new one or one one we currently edit=>we need the parameter for both cases!
	 * @return the Message in case of validation errors, or null if everything is ok
	 */
	public Message validateDirectChoiceList(WebletSession session, DSWebletRequest request, DSWebletResponse response, String valueField, Attribute modifiedAttribute) throws Exception {
		// Null means the selection is accepted.
		return null;
	}

	
	/**
	 * gets the dropdown choice list values for the value field
	 * 
	 * @param session The session
	 * @param valueField the id of the value field the choice is for
	 * @param plannedTask The Attribute of the plannedtask to edit
	 *
	 * @return a 2-dim array String[][], empty if there are no choices
	 */
	public String[][] getChoiceList(WebletSession session, DSWebletRequest request, String valueField, Attribute plannedTask) throws Exception {
		String[][] empty  = new String[0][];
		return empty;
	}

	
	/**
	 * some providers need to add some additional input and call the server for
	 * some data where we need to perform some alternative or additional 
	 * ServerRequest to perform.
	 * @param session
	 * @param request
	 * @param response
	 * @param plannedTask
	 */
	public Message performAlternativeRequest(WebletSession session, DSWebletRequest request, DSWebletResponse response, String valueField, Attribute plannedTask) throws Exception {
		// Subclasses that need a second request must override this; the base class always throws.
		throw new UnsupportedOperationException("performAlternativeRequest not supported in this implementation");
	}

	
	/**
	 * Overwrite to do something after a value item has been selected, like
	 * adding new input fields etc. The data manipulated by this also needs to be 
	 * setChanged into the callingWeblet
	 * 
	 * @param callingWeblet the weblet editing the data
	 * @param session The webletsession
	 * @param request the request asking for the callparameters
	 * @param response the result, to which directly information can be added
	 * @param valueField the name of the valuefield that is edited
	 * @param currentValue the Attribute which gets the selected value
	 */
	public void setSelectedValueForKey(CommonAttributeEditorAdapter callingWeblet,  WebletSession session, DSWebletRequest request, DSWebletResponse response, String valueField, Attribute currentValue) throws Exception {
		// A missing or empty selection leaves the attribute unchanged and does not mark the weblet
		// as changed.
		String selectedValue = request.getParameter("selected.value");
		if (selectedValue != null && selectedValue.length () > 0) {
			BAO.Attribute().setValue(currentValue, selectedValue);
			callingWeblet.setChangedFlag(session, currentValue);
		}
	}

	
	/**
	 * presets the listheaders for the value choices
	 * @param session
	 * @return the header names, empty if none
	 */
	public String[] getLocalizedHeaders(WebletSession session, String valueField) {
		return EMPTY_ARRAY;
	}

	/**
	 * gets the Help addon id (CustomizingID) for a parameter name
	 * @return
	 */
	public String getParameterNameHelpID() {
		return "PT00007H";
	}
	
	
	/**
	 * gets the Help addon id (CustomizingID) for the parameters values
	 * @return
	 */
	public String getParameterValueHelpID() {
		return "PT00007H";		
	}

	
	/**
	 * gets a list of realized projects, sorted for dropdown choicelists
	 * @param session The session
	 * 
	 * @return a 2-dim array String[][] with one project name per row
	 */
	protected final String[][] getProjectChoices(WebletSession session) {
		// The project names are copied into a new list before sorting, so the source collection is
		// not reordered.
		List<String> tmp = new ArrayList<String>( ProjectPropertyUtils.getProjectNames());
		
		Collections.sort(tmp);
		// One row per project with one column. For example, projects "b" and "a" give
		// {{"a"},{"b"}}.
		String[][] ret = new String[tmp.size()][1];
		
		for (int i = 0; i < tmp.size(); i++) {
			ret[i][0] = tmp.get(i);
		}
		
		return ret;
	}

	
	/**
	 * find/get the value of the planned task parameter attribute key in an attribute itemsRoot
	 * @param itemsRoot
	 * @param key
	 * @return the value or null
	 */
	protected final String findValueOf(Attribute itemsRoot, String key) {
		// Parameter items are children of itemsRoot, each with a ParamKey and a ParamValue child.
		// The first item whose key matches wins. The result is null when nothing matches, and key
		// must not be null.
		String ret = null;
		Iterator<Attribute> children = BAO.Attribute().getChildIterator(itemsRoot);
		while (children != null && children.hasNext()) {
			Attribute itemAttr = children.next();
			Attribute keyAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "ParamKey");
			String keyName = BAO.Attribute().get(keyAttr);
			if (key.equals(keyName)) {
				Attribute valueAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "ParamValue");
				ret = BAO.Attribute().get(valueAttr);
				break;
			}
		}
		return ret;
	}

	
	/**
	 * find/gets the Attribute of the planned task parameter attribute represented by 'key'
	 * @param itemsRoot
	 * @param key
	 * @return the 'valueField' Attribute
	 */
	protected final Attribute getAttributeFor(Attribute itemsRoot, String key) {
		// Same search as findValueOf, but returns the ParamValue attribute itself so a caller can
		// change it in place.
		Attribute ret = null;
		Iterator<Attribute> children = BAO.Attribute().getChildIterator(itemsRoot);
		while (children != null && children.hasNext()) {
			Attribute itemAttr = children.next();
			Attribute keyAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "ParamKey");
			String keyName = BAO.Attribute().get(keyAttr);
			if (key.equals(keyName)) {
				ret = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "ParamValue");
				break;
			}
		}
		return ret;
	}

	
}
