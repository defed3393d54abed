/*
 * Variant of the web component data used for tree display. It keeps the root attribute's path and
 * an optional action and project. Its web module map is ordered by each module's "seq-order" value
 * and leaves out modules flagged as not displayed in the CMS. The newInstance factories set these
 * fields in the private constructors before calling init on the same root attribute.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

import java.util.Iterator;

import org.apache.commons.collections.map.ListOrderedMap;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $" )
public class WebComponentTreeObject
    extends WebComponentData
{

    public static WebComponentTreeObject newInstance( Attribute rootAttr )
    {
        WebComponentTreeObject result = new WebComponentTreeObject( rootAttr );
        result.init( rootAttr );
        return result;
    }


    private WebComponentTreeObject( Attribute rootAttr )
    {
        // Only the path string of the root attribute is kept, not the attribute itself.
        this.attribute = rootAttr.getPath();
    }


    public static WebComponentTreeObject newInstance( Attribute rootAttr, String action, String project )
    {
        WebComponentTreeObject result = new WebComponentTreeObject( rootAttr, action, project );
        result.init( rootAttr );
        return result;
    }


    private WebComponentTreeObject( Attribute rootAttr, String action, String project )
    {
        this.attribute = rootAttr.getPath();
        this.action = action;
        this.project = project;
    }


    public String getAction()
    {
        return action;
    }


    public void setAction( String action )
    {
        this.action = action;
    }


    public String getAttribute()
    {
        return attribute;
    }


    public void setAttribute( String attribute )
    {
        this.attribute = attribute;
    }


    public String getProject()
    {
        return project;
    }


    @Override
    public void setProject( String project )
    {
        this.project = project;
    }


    /**
     * Appends the project in parentheses; for example, name "Nav" and project "web" give "Nav
     * (web)", and a null project gives "Nav (null)".
     */
    public String getRenderName()
    {
        return getName() + " (" + getProject() + ")";
    }


    /**
     * Each child of "webModules" is placed at the array index given by its "seq-order" child, so
     * those values must be distinct and lie in 0..childCount-1. An out-of-range value throws
     * ArrayIndexOutOfBoundsException. A duplicate overwrites the earlier module and leaves an
     * empty slot, and that slot's null throws in the second loop. ListOrderedMap keeps insertion
     * order, so iteration follows seq-order. Without a "webModules" child the map stays empty.
     */
    @Override
    protected void initWebModuleData( Attribute rootAttr )
    {
        webModules = new ListOrderedMap();
        Attribute webModulesAttr = BAO.Attribute().getChildByNameNoEx( rootAttr, "webModules" );
        if( webModulesAttr != null )
        {
            int childCount = webModulesAttr.childsSize();
            WebModuleData[] webModulesArray = new WebModuleData[childCount];
            Iterator iter = BAO.Attribute().getChildIterator( webModulesAttr );
            while( iter.hasNext() )
            {
                Attribute itemAttr = (Attribute)iter.next();
                Attribute seqOrderAttr = BAO.Attribute().getChildByNameNoEx( itemAttr, "seq-order" );
                int pos = BAO.Attribute().getIntValue( seqOrderAttr );
                WebModuleTreeObject webModuleData = new WebModuleTreeObject( itemAttr );
                webModulesArray[pos] = webModuleData;
            }
            for( int i = 0; i < webModulesArray.length; i++ )
            {
                WebModuleData webModuleData = webModulesArray[i];
                if( webModuleData.isCmsNotDisplay() == false )
                {
                    webModules.put( webModulesArray[i].getName(), webModuleData );
                }
            }
        }
    }


    private String action;

    private String attribute;

    private String project;

}
