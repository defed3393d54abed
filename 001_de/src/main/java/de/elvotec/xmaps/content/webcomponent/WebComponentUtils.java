/*
 * Builds wildcard path patterns for the localisable fields of web component definitions. Given a
 * name, the patterns are rooted at "webcomponentsdef.<name>." and cover the component description,
 * its parameters, and each module's description, parameters and actions. Without a name, it
 * returns a shorter set that begins with "*".
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;

import java.util.ArrayList;
import java.util.List;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $" )
public class WebComponentUtils
{

    /**
     * Get regex list for the web component fields
     * 
     * @param name name of the web component
     * @return regex list for the fields of the web component
     */
    public static List<String> getRegexList( final String name )
    {
        List<String> fields = new ArrayList<String>();
        // A name that BasicStringTool.isEmptyString accepts falls through to the unnamed patterns.
        if( !BasicStringTool.isEmptyString( name ) )
        {
            final String pathPrefix = "webcomponentsdef." + name + ".";
            fields.add( pathPrefix + "description" );
            fields.add( pathPrefix + "parameters.item*.name" );
            fields.add( pathPrefix + "parameters.item*.description" );
            // Module items are matched with "item-?????" while parameter and action items use
            // "item*"; these two forms are kept distinct in every module pattern.
            fields.add( pathPrefix + "webModules.item-?????.description" );
            fields.add( pathPrefix + "webModules.item-?????.parameters.item*.name" );
            fields.add( pathPrefix + "webModules.item-?????.parameters.item*.description" );
            fields.add( pathPrefix + "webModules.item-?????.Action.item*.description" );
        }
        else
        {
            // The unnamed set has four patterns and no entry for the plain component description;
            // the leading "*" takes the place of the named prefix.
            fields.add( "*parameters.item*.name" );
            fields.add( "*parameters.item*.description" );
            fields.add( "*Action.item*.description" );
            fields.add( "*webModules.item-?????.description" );
        }
        return fields;
    }

}
