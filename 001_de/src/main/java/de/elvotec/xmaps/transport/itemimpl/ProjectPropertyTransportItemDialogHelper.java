package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.InternalWeblet;
import de.elvotec.idea.bb.weblet.support.AttributeDialogHelper;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.SelectProjectPrepareAction;
import de.elvotec.xmaps.transport.SelectProjectProcessResultAction;
import de.elvotec.xmaps.transport.SelectProjectPropertyPrepareAction;
import de.elvotec.xmaps.transport.SelectProjectPropertyProcessResultAction;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Dialog helper for the configuration of a {@link ProjectPropertyTransportItem} in the transport package wizard.
 * <dl>
 * 		<dt>Wizard customizations</dt>
 * 		<dd>Property dialog as configured by {@link ProjectPropertyTransportItemDialogHelper#getDialogDefinition()} and
 * 			implemented by {@link ProjectPropertyTransportItemDialogHelper#prepareParamButtonAction} and
 * 			{@link ProjectPropertyTransportItemDialogHelper#processParamButtonResult}</dd>
 * 	</dl>
 */
@RevisionInfo(revision = "$Revision: 67857 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectPropertyTransportItemDialogHelper extends TransportItemDialogHelper {
    
	public static final String PROJECTPROPERTYPREFIX = "hfl_prj_";
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returns the customized definition of the transport item configuration dialog
	 */
	@Override
	public String[][] getDialogDefinition() {
        // Each row describes one dialog element: attribute name, action handler, element type,
        // display mode, option value, label key, and one unused slot. Rows that share an attribute
        // name build one field, so the three importModeOfProjectProperty rows form one select box
        // with three options. The last row has a null name and closes the fieldset opened by
        // lblLooseEndAssignment.
        String result[][] = {
                { "project", null, "cis-text", "display-readonly", null, null, null },
                { "project", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null },
                { "projectProperty", null, "cis-textbox", "display-nochange", null, null, null },
                { "projectProperty", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null },

                { "transport_groups", null, "cis-text", "display-ever", null, null, null },

                { "importModeOfProjectProperty", null, "cis-selectbox", "display-ever", "appendAndOverWriteItems", "optAppendAndOverwrite", null },
                { "importModeOfProjectProperty", null, "cis-selectbox", "display-ever", "appendDoNotImportExistingItems", "optAppendAndNotImportExistingItems", null },
                { "importModeOfProjectProperty", null, "cis-selectbox", "display-ever", "discardExistingItems", "optOverwriteFields", null },

                { "lblLooseEndAssignment", null, "cis-fieldset", "display-ever", null, null, null },
                { "loose_ends", null, "cis-dyn-selectbox", "display-ever", null, null, null },
                { null, null, "cis-fieldset", "display-ever", null, null, null }
        };
        return result;
	}
	
    /**
     * Prepares the processing of the parameter buttons defined in the transport item configuration dialog. These buttons
     * are customized elements for this kind of transport item.<br/>
     * The property dialog is called with the currently set property values.<br/>
     * If parameterButtonName is not equal any of the supported customized parameter button names of this implementation,
     * this implementation returns null.
     * 
     * @param session
     * 		defines user session
     * @param req defines incoming request
     * @param resp defines outgoing response
     * @param parameterButtonName
     * 		defines the parameter button name supported by this implementation
     * @param transportItem
     * 		defines the {@link Attribute} entry of the transport item to be edited
     * @param requestParams
     * 		defines original request parameters supplied to the calling dialog
     * @param requestParamsOfReturnUrl
     * 		defines original request parameters supplied to the calling dialog (request parameters which are
     * 		mentioned in the return url to be supported for client side interaction)
     * @return
     * 		returns a {@link WebletCallData} element defining which dialog shall be called by the parameter button.<br/>
     * 		Returns null if parameterButtonName is not equal any of the supported parameter button names
     * 		of this implementation
     */
	@Override
    public WebletCallData prepareParamButtonAction(
			final WebletSession session, final DSWebletRequest req, final WebletResponse resp, final String parameterButtonName,
			final Attribute transportItem, final Map requestParams, final Map requestParamsOfReturnUrl)
	{
        WebletCallData result = null;
        if( "project".equals( parameterButtonName ) )
        {
            // The child is dereferenced without a null check, so a transport item without a
            // "project" child fails here with a NullPointerException.
            final Attribute attr = BAO.Attribute().getChildByNameNoEx( transportItem, parameterButtonName );
            final String currentValue = attr.getValue();
            // The returned project names are discarded; the call is kept only for whatever side
            // effect it has.
            ProjectPropertyUtils.getProjectNames();
            result = new SelectProjectPrepareAction().execute( session, currentValue );
        } else if( "projectProperty".equals( parameterButtonName ) )
        {
            // The property dialog needs the selected project, so the "project" child is read
            // rather than the child named by the button.
            final Attribute attr = BAO.Attribute().getChildByNameNoEx( transportItem, "project" );
            final String projectName = attr.getValue();
            final Attribute projectPropertyNode = BAO.Attribute().getChildByNameNoEx( transportItem, parameterButtonName );
            Attribute currentValue = null;
            // The current selection is stored as a child named after the project, so it is looked
            // up only when the property node already has children; otherwise the dialog opens with
            // no preselection.
            if( projectPropertyNode != null && !projectPropertyNode.childsIsEmpty() )
            {
                currentValue = BAO.Attribute().getChildByNameNoEx( projectPropertyNode, projectName );
            }
            result = new SelectProjectPropertyPrepareAction().execute( session, projectName, requestParams, requestParamsOfReturnUrl, currentValue );
        }
        return result;
    }

    /**
     * Processes the dialog result data related with call of parameter button supported by this implementation. These
     * buttons are customized elements for this kind of transport item.<br/>
     * If the selected project changes, the project property of the transport item is reset. The property dialog
     * returns a property {@link Attribute} element which replaces the property of the transport item.<br/>
     * If processParamButtonResult is called for anything else than the parameter button supported by this implementation,
     * this implementation does nothing but returns null.
     * 
     * @param session
     * 		defines user session
     * @param req defines incoming request
     * @param resp defines outgoing response
     * @param buttonName
     * 		defines the parameter button name supported by this implementation
     * @param currentParameterButtonContent
     * 		defines current content of the parameter button supported by this implementation
     * @param transportItem
     * 		supplies the current {@link Attribute} entry of the transport item to be modified
     * @return
     * 		returns new content of the supported parameter button as defined by the processed dialog result.<br/>
     * 		Returns null if buttonName is not equal any of the supported parameter button names of this implementation
     */
	@Override
    public String processParamButtonResult(
			final WebletSession session, final DSWebletRequest req, final WebletResponse resp, final String buttonName,
			final String currentParameterButtonContent, final Attribute transportItem)
	{
        String result = null;
        if( "project".equals( buttonName ) )
        {
            result = new SelectProjectProcessResultAction().execute( session, req, currentParameterButtonContent );
            // reset the property if project is changed
            if( currentParameterButtonContent != null && result != null && !currentParameterButtonContent.equals( result ))
            {
                final Attribute projectProp = BAO.Attribute().getChildByNameNoEx( transportItem, "projectProperty" );
                if( projectProp != null )
                {
                   // Both the value and the children are cleared, so no property chosen for the
                   // previous project stays attached to the new one.
                   projectProp.setValue( "" );
                   projectProp.childsClear();
                }
            }
            
        } else if( "projectProperty".equals( buttonName ) )
        { 
            final Attribute projectPropValue = new SelectProjectPropertyProcessResultAction().execute( session );
            final Attribute attrValue = projectPropValue;
            final Attribute attr = BAO.Attribute().getChildByNameNoEx( transportItem, "projectProperty" );
            // An empty result is returned when the dialog yields nothing or the item has no
            // projectProperty node, as well as when the selection is empty.
            result = "";
            if( attrValue != null && attr != null )
            {
                // The old selection is always removed first, so the returned attribute replaces it
                // instead of being added next to it.
                attr.childsClear();
                if( !projectPropValue.childsIsEmpty() )
                {
                    BAO.Attribute().appendChild( attr, attrValue );
                    // A fixed placeholder text is shown on the button because the real content is
                    // the attached attribute subtree, not a single string.
                    result = "...........";
                }else{
                    attr.setValue( "" );
                }
            } 
        }
        return result;
    }

	
    @Override
	public String getLocalizedValue( WebletSession session, String fieldValue, String fullAttributeName, Attribute attr )
    {
        String structuredLocalizedValue = fieldValue;
        // Only the projectProperty field gets a structured rendering; every other field returns
        // fieldValue unchanged.
        if( "projectProperty".equals( getAttributeNameFromPath( fullAttributeName ) ) )
        {
            structuredLocalizedValue="";
            final String categPath = getCategoryPath(fullAttributeName);
            // The category path starts at "transportItemCategories". Only the first child of that
            // category is rendered, at depth 1.
            final Attribute categ = BAO.Attribute().getChildByPathNoEx( attr, categPath );
            if( categ != null )
            {
                final Iterator<Attribute> iter = BAO.Attribute().getChildIterator( categ );
                if( iter != null && iter.hasNext() )
                {
                    final Attribute property=iter.next();
                    if( property != null )
                    {
                        final CisResourceBundle rsrc = session.getResourceBundle();

                        // Starting at depth 1 gives grandchildren depth 3 and deeper nodes depth
                        // 5, 7 and so on, because each level adds 2. These are the depths that
                        // AttributeToString checks for.
                        structuredLocalizedValue = ProjectPropertyTransportItemDialogHelper.AttributeToString( property, 1, rsrc);  
                    }    
                }
            }
        }
        return structuredLocalizedValue;
    }
	
    private String getAttributeNameFromPath( String localized_lstValue_path )
    {
        String attributeName = "";
        if( localized_lstValue_path != null )
        {
            // For example, "a.b.projectProperty" yields "projectProperty". A path without a dot,
            // or a null path, yields "".
            final int index = localized_lstValue_path.lastIndexOf( '.' );
            if( index >= 0 )
            {
                attributeName = localized_lstValue_path.substring( index + 1 );
            }
        }
        return attributeName;
    }
    
    private String getCategoryPath( String localized_lstValue_path )
    {
        String categoryPath = "";
        if( localized_lstValue_path != null )
        {
            // The returned text keeps "transportItemCategories" and everything after it. If the
            // marker is missing, "" is returned.
            final int index = localized_lstValue_path.indexOf( "transportItemCategories" );
            if( index >= 0 )
            {
                categoryPath = localized_lstValue_path.substring(index);
            }
        }
        return categoryPath;
    }
    

    /**
     * Recursively renders an attribute tree as indented, localized text.
     *
     * @param attribute
     *            current node
     * @param depth
     *            current indentation
     * @param rsrc
     *            resource bundle used for localization
     */
    public static String AttributeToString( final Attribute attribute, int depth, final CisResourceBundle rsrc)
    {
        final StringBuilder result = new StringBuilder( );
        for( int i = 0; i < depth; i++ )
            result.append( " " );

        final String attributeName = attribute.getName();

        if( attributeName == null || attributeName.length() == 0 )
            result.append( "null" );
        else
        {
            if( depth == 3 )
            {
                if( attributeName.charAt( 0 ) != '#' )
                {
                    result.append( rsrc.get( attributeName) );
                }else
                {
                    // A name starting with '#' removes the depth spaces just appended, so the node
                    // produces no text of its own while its children are still rendered.
                    final int l = result.length();
                    // ignore, some internal text
                    result.delete( l - depth, l );
                }
            } else
            {
                if( depth > 3 )
                {
                    if( attributeName.startsWith( "item-" ) )
                    {
                        result.append( attributeName );
                    } else
                    {
                        // some property item that needs a localization;
                        result.append( rsrc.get( new String[] {PROJECTPROPERTYPREFIX}, attributeName ) );
                    }
                } else
                {
                    // simply add key
                    result.append( attributeName );
                }
                result.append( "\n" );
            }
        }

        // Null children are skipped. The iterator returned by getChildIterator is assumed non-null
        // here, unlike in getLocalizedValue, where it is checked.
        for( final Attribute child : BAO.Attribute().getChildIterator( attribute ) )
        {
            if( child != null )
            {
                result.append( AttributeToString( child, depth + 2, rsrc) );
            }
        }
        return result.toString();
    }
    
    @Override
    public int getTextAreaRow( AttributeDialogHelper attrDiagHelper, WebletSession session, String currentAttrPath, String dialogFieldAttr, String sValue )
    {
        return 6;
    }
    
    /* 
     * Enable only if a valid project is selected 
     */
    @Override
    public boolean isElementDisabled( WebletSession session, Attribute currentEditItem, String currentAttrPath, String dialogFieldAttr )
    {
        boolean disable = false;
        // The projectProperty field stays disabled until a non-empty project name is set and that
        // project exists, because the property dialog needs a real project to list from.
        if( "projectProperty".equals(dialogFieldAttr ) && currentEditItem != null )
        {
            final String projectName = BAO.Attribute().getChildValueNoEx(currentEditItem,"project");
            if( BasicStringTool.isEmptyString(projectName) )
            {
                disable=true;
            } else if( !ProjectPropertyUtils.projectExists(projectName) )
            {
                disable=true;
            }    
        }
        return disable;
    }
    
    @Override
    public Message validateDynamicDialog( WebletSession session, DSWebletRequest req, AttributeDialogHelper attrDiagHelper, String currentDialogName, InternalWeblet internalWebletHost )
    {
        Message msg = null;
        if( attrDiagHelper != null && currentDialogName != null )
        {
            final Attribute destAttribute = attrDiagHelper.getEditAttribute();
            if( destAttribute != null )
            {
                // currentItem is used only to tell the host which dialog field to return to when
                // the message is shown.
                final Attribute currentItem = BAO.Attribute().getChildByPathNoEx( destAttribute, currentDialogName );
                final String projectPropertyPath = currentDialogName+'.'+"projectProperty";
                final Attribute projectPropertyAttr = BAO.Attribute().getChildByPathNoEx( destAttribute, projectPropertyPath );
                // A property node that is missing and one without children are treated the same,
                // because the selection is stored as a child attribute.
                if( projectPropertyAttr == null || projectPropertyAttr.childsIsEmpty() )
                {
                    final CisResourceBundle rsrc = session.getResourceBundle();
                    msg = new Message( 2, 0, "TPW0002F", rsrc.get("msgEmptyProperty"));
                    internalWebletHost.setReturnMessageDialogKey( session, currentItem, "projectProperty" );
                }
                
                
            }
        }

        return msg;
    }


	@Override
    public String[][] getDynamicSelectBoxContent( final WebletSession session, final String fullAttrPath, final AttributeDialogHelper attrDiagHelper )
    {
        final CisResourceBundle rsrc = session.getResourceBundle();

        final List<String> placeholderList = TransportPackageHelper.getPlaceHolderList( attrDiagHelper );
        final int plcSize = placeholderList.size();

        // Row 0 always holds the interactive dialog option, and placeholders follow in list order.
        // For example, two placeholders produce a 3x2 array. Each placeholder uses its own name as
        // both value and label.
        final String[][] options = new String[1 + plcSize ][2];
        options[0][0] = "interactiveDialog";
        options[0][1] = rsrc.get( "trp-optInteractiveDialog" );
        if( plcSize > 0 )
        {
            int idx = 1;
            for ( final String plcName : placeholderList )
            {
                options[idx][0] = plcName;
                options[idx][1] = plcName;
                idx++;
            }
        }
        return options;
        
    }

	@Override
	public boolean isPlaceHolderInUse( final Attribute projectPropertyCategory, final String placeholderName, final String attrPath )
    {
        boolean isInUse = false;
        if( projectPropertyCategory != null && placeholderName != null )
        {
            // A null attrPath means all children of the category are searched. Otherwise only the
            // child at that path is checked.
            if( attrPath == null )
            {
                final Iterator<Attribute> iter = projectPropertyCategory.childsIterator();
                while( iter.hasNext() )
                {
                    final Attribute child = iter.next();
                    final String plcName = BAO.Attribute().getChildValueNoEx(child, "loose_ends");
                    if( placeholderName.equals( plcName ) )
                    {
                        isInUse = true;
                        break;
                    }
                }    
            }else
            {
                final Attribute child = BAO.Attribute().getAttributeByNameNoEx( projectPropertyCategory, attrPath );
            	if( child != null )
	            {
	                final String plcName = BAO.Attribute().getChildValueNoEx(child, "loose_ends");
	                if( placeholderName.equals( plcName ) )
	                {
	                    isInUse = true;
	                }       
	           }     
            }
        }        
        return isInUse;
    }	
	
	public static String getPlaceHolder( String loose_endsvalue )
	{
		String plcName = null;
        // "interactiveDialog" means no placeholder was chosen, so it maps to null, just like a
        // missing value.
        if( loose_endsvalue != null && !loose_endsvalue.equals( "interactiveDialog" ) )
        {
            plcName = loose_endsvalue;
        }
		return plcName;
	}
	
	public static void updateProjectHolder( final WebletSession session )
    {
        // The temp map is taken out of the session, and both maps are cast without checks. If
        // either attribute is absent, the loops below throw a NullPointerException.
        final Map<String, ProjectDBProperties> projectMapTemp = (Map<String, ProjectDBProperties>)session.removeValue( "session_xtrpackage_project_temp" );
        final Map<String, ProjectDBProperties> projectMap = (Map<String, ProjectDBProperties>)session.getValue( "session_xtrpackage_project" );
        
        final Map<String, ProjectDBProperties> toUpdate = new HashMap<>();
        final Map<String, String> plcHolder = new HashMap<>();
        
        for( final Map.Entry<String, ProjectDBProperties> entry : projectMap.entrySet() )
        {
            final ProjectDBProperties dbProp = entry.getValue();
            final String plcName = dbProp.getPlaceHolder();
            if( plcName != null )
            {
                toUpdate.put(plcName, dbProp);
                // Entries of the current map that carry a placeholder become the source for
                // updating temp entries with the same placeholder. If several entries share one
                // placeholder, the last one iterated wins.
                plcHolder.put(plcName, dbProp.getProjectToImport());
            }
        }

        for( final Map.Entry<String, ProjectDBProperties> entry : projectMapTemp.entrySet() )
        {
            updateProjectDBProperties( entry.getValue(), toUpdate );
        }
        
        // Entries of the current map override temp entries with the same key. The merged temp map
        // then becomes the new "session_xtrpackage_project".
        projectMapTemp.putAll(projectMap);

        if( !plcHolder.isEmpty() )
        {
            session.putValue( "session_xtrpackage_placeholder", (java.io.Serializable) plcHolder );
            // This runs while the old map is still stored in the session, because
            // addToExternTransportItem reads "session_xtrpackage_project" before it is replaced.
            addToExternTransportItem( session, plcHolder );
        }
        session.putValue( "session_xtrpackage_project", (java.io.Serializable) projectMapTemp );
    }
    
    
    public static void updateProjectDBProperties( final ProjectDBProperties dbProp, final Map<String, ProjectDBProperties> toUpdate )
    {
        final String plc = dbProp.getPlaceHolder();
        
        // Entries with an empty placeholder, or one that has no source, keep their own settings.
        if( !BasicStringTool.isEmptyString(plc) && toUpdate.containsKey(plc) )
        {
            final ProjectDBProperties prop = toUpdate.get(plc);
            if( prop != null )
            {
                dbProp.setNewProject( prop.getNewProjectName() );
                dbProp.setPrjRepository( prop.getPrjRepository() );
                dbProp.setPrjInstance( prop.getPrjInstance() );
                dbProp.setArchvRepository( prop.getArchvRepository() );
                dbProp.setArchvInstance( prop.getArchvInstance() );
                dbProp.setPlaceHolderType( prop.getPlaceHolderType() );
            }
        }    
    }
    
    @SuppressWarnings("unchecked")
    private static void addToExternTransportItem( final WebletSession session, final Map<String, String> plcHolder ) 
    {
        if( plcHolder != null && !plcHolder.isEmpty() )
        {
            final Map<String, ProjectDBProperties> projectMap = (Map<String, ProjectDBProperties>)session.getValue( "session_xtrpackage_project" );
            if( projectMap != null && !projectMap.isEmpty() )
            {
                final List<TransportItem> externItem = new ArrayList<TransportItem>();

                for( final Map.Entry<String, ProjectDBProperties> entry : projectMap.entrySet() )
                {
                    final String key = entry.getKey();
                    final ProjectDBProperties dbProp = entry.getValue();
                    final String plzHolder = dbProp.getPlaceHolder();
                    final String project = dbProp.getNewProjectName();

                    if( !BasicStringTool.isEmptyString( project ) )
                    {
                        // An extern item is created only for an entry whose key equals its own
                        // placeholder, whose placeholder is in plcHolder, and whose target project
                        // does not exist yet.
                        if( plcHolder.containsKey( plzHolder ) && key.equals(plzHolder) && !ProjectPropertyUtils.projectExists( project ) )
                        {
                            final ProjectPropertyTransportItem item = new ProjectPropertyTransportItem();
                            item.setProjectId( project );
                            item.setExternItem( true );
                            externItem.add( item );
                        }
                    }
                }
                if( !externItem.isEmpty() )
                {
                    // New extern items are appended to an existing session list, or a new list is
                    // stored if there is none.
                    final List<TransportItem> list = TransportUtils.getExternTransportItemList( session );
                    if( list != null )
                    {
                        list.addAll( externItem );
                    }else
                    {
                        TransportUtils.setExternTransportItemList( session, externItem );
                    }
                }
            }
        }
    }
    
}
