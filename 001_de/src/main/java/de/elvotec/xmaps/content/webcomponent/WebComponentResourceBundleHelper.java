/*
 * Reads and writes the localised texts of one web component definition, and exports the texts of
 * stored components. An instance wraps a definition attribute tree and resolves a resource key to
 * the component, module, parameter or action attribute that the key describes. It then stores a
 * value either in that attribute's "description" or "name" child, or in a per-language child under
 * "rdeloc". The static methods build a WCLocalisation from a dialog bundle made by
 * WebComponentResourceBundleParser and a text bundle read from each text resource's content in
 * every project locale. System properties decide whether the result is serialised for the language
 * database or as plain XML.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.i18n.webcomponent.WCDialogResourceBundle;
import de.elvotec.common.util.i18n.webcomponent.WCLocalisation;
import de.elvotec.common.util.i18n.webcomponent.WCLocalisationSupport;
import de.elvotec.common.util.i18n.webcomponent.WCResourceKey;
import de.elvotec.common.util.i18n.webcomponent.WCTextResourceBundle;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.content.LocalePolicyContentParameterHandler;
import de.elvotec.xmaps.content.webcomponent.plugin.WebComponentPluginHelper;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * ResourceBundle updater for web component definitions
 */
@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $" )
public class WebComponentResourceBundleHelper
{

    /**
     * Static logger shared by all instances; it is written to only when updateEntry catches a
     * NullPointerException.
     */
    private static Logger web_componentsLogger = LoggerFactory.getLogger( LoggerConstants.WEB_COMPONENTS );


    /**
     * Rejects a definition whose name is null. The name is copied into webComponentName, but
     * findWebComponent still compares against the definition's own name, so setWebComponentName
     * does not change lookups.
     */
    public WebComponentResourceBundleHelper( Attribute webcomponentdef )
    {
        final String name = webcomponentdef.getName();
        if( name == null )
        {
            throw new IllegalArgumentException( "Invalid web component definition" );
        }
        this.webcomponentdef = webcomponentdef;
        this.webComponentName = name;
    }


    /**
     * Returns true only when a value was stored; it returns false when the key resolves to no
     * attribute or the target child is missing. For a description key in language "DEFAULT", the
     * value replaces the description itself. Any other language, and every parameter-name key,
     * stores the value in description/rdeloc/<language>. The rdeloc child is created when absent,
     * and a child named after the language is added when findAttribute returns null for it.
     */
    public boolean updateEntry( final String language, String key, final String value )
    {
        boolean success = false;
        // Only "PARMN" keys address the "name" child. A "PARM…" key without the N, like every
        // other prefix, targets "description".
        boolean isDescription = !key.startsWith( "PARMN" );
        Attribute attribute = findAttributeByKey( key );
        if( attribute != null )
        {
            String attributeName = null;
            if( isDescription )
            {
                attributeName = "description";
            }
            else
            {
                attributeName = "name";
            }
            Attribute description = BAO.Attribute().getAttributeByNameNoEx( attribute, attributeName );

            // The "DEFAULT" shortcut applies only to descriptions, so a parameter name sent with
            // language "DEFAULT" still ends up under rdeloc.
            if( "DEFAULT".equals( language ) && isDescription && description != null )
            {
                description.setValue( value );
                success = true;
            }
            else if( description != null )
            {
                Attribute rdeloc = BAO.Attribute().getAttributeByNameNoEx( description, "rdeloc" );
                if( rdeloc == null )
                {
                    rdeloc = BAO.Attribute().newAttribute( "rdeloc" );
                    description.childsAdd( rdeloc );
                }
                try
                {
                    Attribute attrLang = findAttribute( rdeloc, language );
                    if( attrLang == null )
                    {
                        attrLang = BAO.Attribute().newAttribute( language );
                        rdeloc.childsAdd( attrLang );
                    }
                    attrLang.setValue( value );
                    success = true;
                }
                catch( NullPointerException e )
                {
                    // A NullPointerException from the language lookup or from setValue is logged
                    // at info level and turned into a false result instead of being thrown.
                    web_componentsLogger.info( "Failed to update key {} in language {}", e, key, language );
                }
            }
        }

        return success;
    }


    /**
     * Parses the key with WCResourceKey and dispatches on its prefix. "PARMN" must be tested
     * before "PARM" because every "PARMN" key also starts with "PARM"; both branches resolve
     * through findWebModuleParameter. A null key or an unknown prefix yields null.
     */
    public Attribute findAttributeByKey( String key )
    {
        WCResourceKey wckey = new WCResourceKey( key );
        Attribute attribute = null;
        if( key != null )
        {
            if( key.startsWith( "WEBCOMP" ) )
            {
                attribute = findWebComponent( wckey.getComponent() );
            }
            else if( key.startsWith( "MOD" ) )
            {
                attribute = findWebModule( wckey.getModule() );
            }
            else if( key.startsWith( "PARMN" ) )
            {
                attribute = findWebModuleParameter( wckey.getComponent(), wckey.getModule(), wckey.getName() );
            }
            else if( key.startsWith( "PARM" ) )
            {
                attribute = findWebModuleParameter( wckey.getComponent(), wckey.getModule(), wckey.getName() );
            }
            else if( key.startsWith( "ACT" ) )
            {
                attribute = findWebModuleAction( wckey.getModule(), wckey.getName() );
            }
        }
        return attribute;
    }


    /**
     * Drops a leading "ls", then compares the rest with the definition name, ignoring case. For
     * example, "lsMyComp" and "mycomp" both match a definition named "MyComp". The result is the
     * wrapped definition itself or null, and a null name is not accepted.
     */
    public Attribute findWebComponent( String name )
    {
        // strip the "ls" prefix before comparing
        if( name.startsWith( "ls" ) )
        {
            name = name.substring( 2 );
        }

        if( webcomponentdef.getName().equalsIgnoreCase( name ) )
        {
            return webcomponentdef;
        }

        return null;
    }


    /**
     * Looks up a module by the "name" child value of the items under "webModules". If that child
     * is missing, the root is null and findAttribute returns null.
     */
    public Attribute findWebModule( final String name )
    {
        final Attribute root = getWebModuleRoot();
        final Attribute attribute = findAttribute( root, name );
        return attribute;
    }


    public Attribute getWebModuleRoot()
    {
        final String name = "webModules";
        final Attribute webModules = BAO.Attribute().getAttributeByNameNoEx( webcomponentdef, name );
        return webModules;
    }


    /**
     * When the module resolves, only the module's "parameters" are searched, and a miss there does
     * not fall back to the component. Only when no module matches, as with keys for
     * component-level parameters, is the component's own "parameters" child searched.
     */
    public Attribute findWebModuleParameter( String component, final String module, final String name )
    {
        Attribute parameter = null;
        final Attribute webmodule = findWebModule( module );
        if( webmodule != null )
        {
            Attribute parameters = BAO.Attribute().getAttributeByNameNoEx( webmodule, "parameters" );
            if( parameters != null )
            {
                parameter = findAttribute( parameters, name );
            }
        }
        else
        {
            Attribute webcomponent = findWebComponent( component );
            if( webcomponent != null )
            {
                Attribute parameters = BAO.Attribute().getAttributeByNameNoEx( webcomponent, "parameters" );
                if( parameters != null )
                {
                    parameter = findAttribute( parameters, name );
                }
            }
        }
        return parameter;
    }


    /**
     * Actions are searched only under the module's "Action" child; there is no component-level
     * fallback, so an unknown module gives null.
     */
    public Attribute findWebModuleAction( final String module, final String name )
    {
        Attribute action = null;
        final Attribute webmodule = findWebModule( module );
        if( webmodule != null )
        {
            final Attribute actions = BAO.Attribute().getAttributeByNameNoEx( webmodule, "Action" );
            if( actions != null )
            {
                action = findAttribute( actions, name );
            }
        }
        return action;
    }


    /**
     * Find the child of the parent attribute that has a "name" attribute with the given value
     * 
     * @param parent parent attribute
     * @param name value of the "name" attribute, compared ignoring case
     * @return matching child of the parent attribute, or null
     */
    public Attribute findAttribute( final Attribute parent, final String name )
    {
        if( parent != null && name != null )
        {
            // Only direct children of the parent are candidates, and iteration stops at the first
            // one whose "name" child matches. Later children with the same name are never
            // returned.
            Iterator i = BAO.Attribute().getChildEnumeration( parent );
            while( i.hasNext() )
            {
                final Attribute attribute = (Attribute)i.next();
                if( attribute != null )
                {
                    // The candidate's children are scanned for one named "name"; the comparison
                    // against the wanted value ignores case.
                    Enumeration e = attribute.getChildEnumeration( true );
                    while( e.hasMoreElements() )
                    {
                        final Attribute child = (Attribute)e.nextElement();
                        if( "name".equals( child.getName() ) )
                        {
                            if( name.equalsIgnoreCase( child.getValue() ) )
                                return attribute;
                        }
                    }
                }
            }
        }
        return null;
    }


    public String getWebComponentName()
    {
        return this.webComponentName;
    }


    public void setWebComponentName( final String webComponentName )
    {
        this.webComponentName = webComponentName;
    }


    /**
     * Gathers every web component the session can see into one shared localisation named "WEB
     * COMPONENTS" and serialises it once at the end.
     */
    public static String exportWebComponents( final WebletSession session )
    {
        WCLocalisation localisation = new WCLocalisation( "WEB COMPONENTS" );

        Set webcomponents = WebComponentPluginHelper.getAllWebComponents( session ).entrySet();
        Iterator i = webcomponents.iterator();
        while( i.hasNext() )
        {
            Map.Entry entry = (Map.Entry)i.next();

            // The project id is the part of the map key before the first colon; a key without a
            // colon is used whole.
            String projectId = ( (String)entry.getKey() ).split( ":" )[0];

            WebComponentData webcomponent = (WebComponentData)entry.getValue();
            getLocalisation( session, webcomponent, projectId, localisation );
        }

        String xml = null;

        // The format is "langdb" only when the property equals that exactly; any other value or no
        // value produces toXML. Under "langdb", an empty locale uses the one-argument export.
        // Otherwise the locale is passed twice, with the encoding defaulting to "UTF-16" and the
        // product id to "15".
        String format = SysProp.getProperty( "reddot.idea.wcexport.format" );
        if( "langdb".equals( format ) )
        {
            String locale = SysProp.getProperty( "reddot.idea.wcexport.locale" );
            if( BasicStringTool.isEmptyString( locale ) )
            {
                xml = WCLocalisationSupport.exportForLanguageDB( localisation );
            }
            else
            {
                String encoding = StringUtils.defaultString( SysProp.getProperty( "reddot.idea.wcexport.encoding" ),
                    "UTF-16" );
                String productId = StringUtils.defaultString( SysProp.getProperty( "reddot.idea.wcexport.productId" ),
                    "15" );
                xml = WCLocalisationSupport.exportForLanguageDB( localisation, locale, locale, encoding, productId );
            }
        }
        else
        {
            xml = WCLocalisationSupport.toXML( localisation );
        }
        return xml;
    }


    /**
     * Exports a single component of one project, using the same format selection as
     * exportWebComponents; a change to either block has to be mirrored in the other.
     */
    public static String exportWebComponent( final WebletSession session, WebComponentData webcomponent,
        final String projectId )
    {
        final WCLocalisation localisation = getLocalisation( session, webcomponent, projectId );
        String xml = null;

        String format = SysProp.getProperty( "reddot.idea.wcexport.format" );
        if( "langdb".equals( format ) )
        {
            String locale = SysProp.getProperty( "reddot.idea.wcexport.locale" );
            if( BasicStringTool.isEmptyString( locale ) )
            {
                xml = WCLocalisationSupport.exportForLanguageDB( localisation );
            }
            else
            {
                String encoding = StringUtils.defaultString( SysProp.getProperty( "reddot.idea.wcexport.encoding" ),
                    "UTF-16" );
                String productId = StringUtils.defaultString( SysProp.getProperty( "reddot.idea.wcexport.productId" ),
                    "15" );
                xml = WCLocalisationSupport.exportForLanguageDB( localisation, locale, locale, encoding, productId );
            }
        }
        else
        {
            xml = WCLocalisationSupport.toXML( localisation );
        }
        return xml;
    }


    /**
     * Starts a fresh localisation named after the component.
     */
    public static WCLocalisation getLocalisation( final WebletSession session, WebComponentData webcomponent,
        final String projectId )
    {
        return getLocalisation( session, webcomponent, projectId, null );
    }


    /**
     * Adds one dialog bundle and one text bundle to the localisation, creating it when null, and
     * returns it. Both bundles get the id from WCResourceKey.fixComponentName. Text resource
     * contents are read at FINALPRIORITY once per resource path, then read through a
     * LocalePolicyContentParameterHandler for each locale of the project.
     */
    protected static WCLocalisation getLocalisation( final WebletSession session, WebComponentData webcomponent,
        final String projectId, WCLocalisation localisation )
    {
        if( localisation == null )
        {
            localisation = new WCLocalisation( webcomponent.getName() );
        }

        WebComponentResourceBundleParser parser = new WebComponentResourceBundleParser();
        // The parser reads only the entry under its DEFAULT key, so this single-entry map is all
        // it needs.
        final Map<String, WebComponentData> webcomponents = new HashMap<String, WebComponentData>( 1 );
        webcomponents.put( WebComponentResourceBundleParser.DEFAULT, webcomponent );

        WCDialogResourceBundle dialogBundle = (WCDialogResourceBundle)parser.parse( webcomponents );
        String id = WCResourceKey.fixComponentName( webcomponent.getName() );
        dialogBundle.setId( id );
        localisation.getDialogResources().add( dialogBundle );

        Project project = ProjectPropertyUtils.getProject( projectId );
        // The locales come from the project resolved by projectId, so the same component yields
        // text entries for every locale configured in that project.
        Locale[] locale = project.getLocales();

        //Setting contentcontroller
        DBIdent dbident = DBIdent.getProject( project.getName() );
        final ContentController ctrl = ControllerFactory.getContentController( dbident );

        WCTextResourceBundle textBundle = new WCTextResourceBundle();
        textBundle.setId( id );

        final List textResources = getTextResources( webcomponent );
        Iterator i = textResources.iterator();
        while( i.hasNext() )
        {
            final String textResourcePath = (String)i.next();
            final StandardContent content = ctrl.readContent( session, textResourcePath, ContentStatus.FINALPRIORITY );

            for( int j = 0; j < locale.length; j++ )
            {
                final String localeName = LocaleUtils.toString( locale[j] );
                textBundle.setLanguagePath( localeName, textResourcePath );
                final ParameterHandler parameterHandler = new LocalePolicyContentParameterHandler( content,
                    LocalePolicy.NONE, locale[j], false );
                for( final String key : parameterHandler )
                {
                    // Parameters whose key starts with "rde-fields" are left out, as are null
                    // values; everything else becomes a language entry for the locale.
                    if( !key.startsWith( "rde-fields" ) )
                    {
                        final String value = parameterHandler.getParameter( key );
                        if( value != null )
                        {
                            textBundle.addLanguageEntry( localeName, key, value );
                        }
                    }
                }

                // The one textBundle carries the entries of all resources and locales; it is added
                // once, with the first locale.
                if( !localisation.getTextResources().contains( textBundle ) )
                {
                    localisation.getTextResources().add( textBundle );
                }
            }
        }

        return localisation;
    }


    /**
     * Lists the text resource file names of the component's modules, in module map order and built
     * with flag true, followed by the component's own file built with flag false. All are built
     * with the component prefix, so the list always has at least one entry.
     */
    private static List getTextResources( WebComponentData webcomponent )
    {
        List list = new ArrayList();

        Set webmodules = webcomponent.getWebModules().entrySet();
        Iterator i = webmodules.iterator();
        while( i.hasNext() )
        {
            Map.Entry entry = (Map.Entry)i.next();
            WebModuleData data = (WebModuleData)entry.getValue();
            final String resource = WebComponentHelper.getInstance().getTextResourceFileName( data.getName(), true,
                webcomponent.getPrefix() );
            list.add( resource );
        }

        final String resource = WebComponentHelper.getInstance().getTextResourceFileName( webcomponent.getName(),
            false, webcomponent.getPrefix() );
        list.add( resource );

        return list;
    }

    /**
     * The definition tree that every lookup starts from; it is assigned only in the constructor.
     */
    private Attribute webcomponentdef;
    /**
     * Starts as the definition's name and is otherwise touched only through its getter and setter.
     */
    private String webComponentName;
}
