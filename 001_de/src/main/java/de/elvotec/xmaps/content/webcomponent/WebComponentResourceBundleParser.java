/*
 * Turns web component data into a dialog resource bundle. It reads the component description and
 * parameters, then each web module's description, parameters and actions. For every text it adds a
 * "DEFAULT" entry holding the internal value, plus one entry per language from its localisation
 * map. Each entry is stored under a key that WCResourceKey builds from type, component, module,
 * name and classifier.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.i18n.webcomponent.WCDialogResourceBundle;
import de.elvotec.common.util.i18n.webcomponent.WCResourceBundle;
import de.elvotec.common.util.i18n.webcomponent.WCResourceBundleEntryFilter;
import de.elvotec.common.util.i18n.webcomponent.WCResourceBundleParser;
import de.elvotec.common.util.i18n.webcomponent.WCResourceKey;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Composition of the WCResourceBundle from the web component data.
 */
@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $" )
public class WebComponentResourceBundleParser
    implements WCResourceBundleParser
{

    /**
     * Map key under which callers hand over the component data; it is unrelated to the "DEFAULT"
     * language used for bundle entries.
     */
    protected static final String DEFAULT = "WebComponentResourceBundleParser";


    /**
     * Parses without a filter.
     */
    public WCResourceBundle parse( final Map languageFiles )
    {
        return parse( languageFiles, null );
    }


    /**
     * Returns null when the map has no value under DEFAULT. Component-level entries use a null
     * module, and parameter names use the classifier "name" while descriptions use null. For
     * example, parameter "size" of module "nav" produces two keys: ("parameter", component, "nav",
     * "size", null) for its description and the same with "name" for its name.
     */
    @SuppressWarnings("unchecked")
    public WCResourceBundle parse( final Map languageFiles, final WCResourceBundleEntryFilter filter )
    {
        WCDialogResourceBundle bundle = null;
        final WebComponentData data = (WebComponentData)languageFiles.get( DEFAULT );
        if( data != null )
        {
            bundle = new WCDialogResourceBundle();
            final String component = data.getName();

            //description
            setDescription( component, null, "description", null, null, data.getDescription(),
                data.getLocalisedDescription(), bundle );

            // Component parameters are keyed with a null module, which is what lets
            // findWebModuleParameter fall back to the component when the module lookup fails.
            final Map cparameters = data.getParameters();
            Iterator j = cparameters.entrySet().iterator();
            while( j.hasNext() )
            {
                Map.Entry pentry = (Map.Entry)j.next();
                final Parameter parameter = (Parameter)pentry.getValue();
                //parameter.description
                setDescription( //
                    component, null, "parameter", parameter.getName(), null, //
                    parameter.getDescription(), parameter.getLocalisedDescription(), bundle );
                //parameter.name
                setDescription( //
                    component, null, "parameter", parameter.getName(), "name", //
                    parameter.getName(), parameter.getLocalisedName(), bundle );
            }

            final Map webmodules = data.getWebModules();
            final Set entries = webmodules.entrySet();
            final Iterator i = entries.iterator();
            while( i.hasNext() )
            {
                final Map.Entry entry = (Map.Entry)i.next();
                final WebModuleData webmodule = (WebModuleData)entry.getValue();
                final String module = webmodule.getName();

                //webmodule.description
                setDescription( component, module, "description", null, null, //
                    webmodule.getDescription(), webmodule.getLocalisedDescription(), bundle );

                //parameter.description, parameter.name
                final Map mparameters = webmodule.getParameters();
                final Iterator j1 = mparameters.entrySet().iterator();
                while( j1.hasNext() )
                {
                    final Map.Entry pentry = (Map.Entry)j1.next();
                    final Parameter parameter = (Parameter)pentry.getValue();
                    //parameter.description
                    setDescription( //
                        component, module, "parameter", parameter.getName(), null, //
                        parameter.getDescription(), parameter.getLocalisedDescription(), bundle );
                    //parameter.name
                    setDescription( //
                        component, module, "parameter", parameter.getName(), "name", //
                        parameter.getName(), parameter.getLocalisedName(), bundle );
                }

                //action.description
                final Map mactions = webmodule.getActions();
                final Iterator j2 = mactions.entrySet().iterator();
                while( j2.hasNext() )
                {
                    final Map.Entry aentry = (Map.Entry)j2.next();
                    final WebModuleData.ModuleAction action = (WebModuleData.ModuleAction)aentry.getValue();
                    setDescription( //
                        component, module, "action", action.getName(), null, //
                        action.getDescription(), action.getLocalisedDescription(), bundle );
                }
            }
        }

        return bundle;
    }


    /**
     * Adds nothing at all, not even the DEFAULT entry, when the localisation map is null; an empty
     * map adds only the DEFAULT entry. The map's keys are languages and its values are the texts,
     * and the unchecked cast assumes both are Strings.
     */
    @SuppressWarnings("unchecked")
    private void setDescription( final String component, final String module, final String type, final String name,
        final String classifier, final String internalDescription, final Map localisation, final WCDialogResourceBundle bundle )
    {

        if( localisation != null )
        {
            final String key = new WCResourceKey( type, component, module, name, classifier ).getKey();
            bundle.addLanguageEntry( "DEFAULT", key, internalDescription );

            Map.Entry<String, String> entry;
            final Iterator<Map.Entry<String, String>> i =
                ( (Set<Map.Entry<String, String>>)localisation.entrySet() ).iterator();
            while( i.hasNext() )
            {
                entry = i.next();
                bundle.addLanguageEntry( entry.getKey(), key, entry.getValue() );
            }
        }
    }

}
