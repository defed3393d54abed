/*
 * Defines the names shared by the search-engine attribute item and its dialog: the child attribute
 * keys stored in dialog data and metadata, and the option values that pick the project and
 * indexing import behaviour. The item reads and writes its settings under these keys, and its
 * import filters compare the stored behaviour strings against the option values. The dialog table
 * lists the fields, with one select row for each indexing option.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attrdecl.AttributeAssignmentBean;

/**
 * Constants from <code>SearchEnginesAttrTransportItem</code> class.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface SearchEnginesAttrTransportItemConstants
{
	//
	// Rule names.
	//
	static final String ATTR_ASSIGN_FIELD_NAME = "attr_assign_fieldName";
	static final String ATTR_ASSIGN_PATH = "attr_assign_path";
	static final String ATTR_ASSIGN_PROJECT = "attr_assign_project";
	static final String ATTR_ASSIGN_CONNECTOR = "attr_assign_connector";
	static final String SEARCH_ENG_ATTRIBUTE = "search_engine_attribute";
	/**
	 * The value under this key is the checkbox that keeps existing assignments from being replaced
	 * on import.
	 */
	static final String NOT_IMPORT_IF_EXISTS = "not_import_if_exists";
	static final String SEARCH_ENG_ASSIGNMENT = "search_engine_assignment";
	static final String SEARCH_ENG_PROJECT_ASSIGN = "search_engine_project_assignment";
	static final String SEARCH_ENG_INDEXING_ASSIGN = "search_engine_indexing_assignment";
	
	/**
	 * These are matched against the project behaviour; a value outside this group is treated as a
	 * placeholder key.
	 */
	static final String OPT_NOT_EXISTS_PROJECT_ASSIGN_TOO = "optNotExistingProjectAssignToo";
	static final String OPT_ONLY_EXISTS_PROJECT_ASSIGN = "optOnlyExistingProjectAssign";
	static final String OPT_IMPORT_WITHOUT_LIMITATION = "optImportWithoutLimitation";
	/**
	 * Shared by the project and the indexing behaviour, so the same value drops an item under
	 * either filter.
	 */
	static final String OPT_DO_NOT_IMPORT_ENG_ATTR = "optDoNotImportEngAttr";

	/**
	 * These are matched against the indexing behaviour, together with OPT_DO_NOT_IMPORT_ENG_ATTR.
	 */
	static final String OPT_NOT_EXISTS_INDEXING_ASSIGN_TOO = "optNotExistingIndexingAssignToo";
	static final String OPT_ONLY_EXISTS_INDEXING_ASSIGN = "optOnlyExistingIndexingAssign";
	static final String OPT_IMPORT_WITHOUT_INDEXING = "optImportWithoutIndexing";
	
	/**
	 * The literals equal ATTR_ASSIGN_PROJECT, ATTR_ASSIGN_PATH, ATTR_ASSIGN_FIELD_NAME and
	 * ATTR_ASSIGN_CONNECTOR in that order, so they must change together with those constants.
	 */
	static final AttributeAssignmentBean ASSIGNMENT_PARAMETER 
		  										= new AttributeAssignmentBean("attr_assign_project",
		  																		"attr_assign_path",
		  																		"attr_assign_fieldName",
		  																		"attr_assign_connector");
		/**
		 * Lists all seven keys the item stores, which adds the flag and the two behaviour keys to
		 * the four assignment keys.
		 */
		static final String[] ASSIGNMENT_PARAMETER_
			= { ATTR_ASSIGN_PROJECT, ATTR_ASSIGN_PATH, ATTR_ASSIGN_FIELD_NAME, NOT_IMPORT_IF_EXISTS, SEARCH_ENG_PROJECT_ASSIGN, SEARCH_ENG_INDEXING_ASSIGN,
				ATTR_ASSIGN_CONNECTOR };


	//
	//  properties ({item name/value}, {onchange action}, {type}, {display}, {mandatory if}, {display if}, {maxLength} )
	//
	//
	public static final String[][] SEARCH_ENG_ATTRIBUTE_ITEM_DIALOG = new String[][] {
				{SEARCH_ENG_ATTRIBUTE, null, "cis-fieldset", "display-ever", null, null, null},
			{ ATTR_ASSIGN_FIELD_NAME, null, "cis-text", "display-readonly", "", null, null },
			{ ATTR_ASSIGN_FIELD_NAME, "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null },

			{ ATTR_ASSIGN_PATH, null, "cis-text", "display-readonly", "", null, null },
			
			{ ATTR_ASSIGN_PROJECT, null, "cis-optionlist", "display-ever", null, null, null },
			{ ATTR_ASSIGN_CONNECTOR, null, "cis-optionlist", "display-ever", null, null, null },
			
			{ null, null, "cis-fieldset", "display-ever", null, null, null },
			
			{ "transport_groups", null, "cis-text", "display-ever", null, null, null },
	
			{ NOT_IMPORT_IF_EXISTS, null, "cis-checkbox", "display-ever", null, null, null},

			{ SEARCH_ENG_ASSIGNMENT, null, "cis-fieldset", "display-ever", null, null, null},
			{ SEARCH_ENG_PROJECT_ASSIGN, null, "cis-dyn-selectbox", "display-ever", null, null, null},
			{ SEARCH_ENG_INDEXING_ASSIGN, null, "cis-selectbox", "display-ever", OPT_NOT_EXISTS_INDEXING_ASSIGN_TOO, OPT_NOT_EXISTS_INDEXING_ASSIGN_TOO, null},
			{ SEARCH_ENG_INDEXING_ASSIGN, null, "cis-selectbox", "display-ever", OPT_ONLY_EXISTS_INDEXING_ASSIGN, OPT_ONLY_EXISTS_INDEXING_ASSIGN, null},
			{ SEARCH_ENG_INDEXING_ASSIGN, null, "cis-selectbox", "display-ever", OPT_IMPORT_WITHOUT_INDEXING, OPT_IMPORT_WITHOUT_INDEXING, null},
			{ SEARCH_ENG_INDEXING_ASSIGN, null, "cis-selectbox", "display-ever", OPT_DO_NOT_IMPORT_ENG_ATTR, OPT_DO_NOT_IMPORT_ENG_ATTR, null},
			

			{ null, null, "cis-fieldset", "display-ever", null, null, null } };

}
