/*
 * Runs the K2 search engine service and builds K2 names and paths. Each lifecycle call goes to the
 * superclass first and then to a SearchEngineAdministration that init creates. The administration
 * object therefore exists only after init. getSearch gives out a new Search for each caller. The
 * static helpers read VerityRegistry to build collection and styleset names, and they end
 * instance-specific names with "_i_" and an index.
 */
package de.elvotec.xmaps.searchengine.verity_k2;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.xmaps.searchengine.ISearch;
import de.elvotec.xmaps.searchengine.ISearchEngineAdministration;
import de.elvotec.xmaps.searchengine.verity.AbstractSearchEngineServiceManagerVerity;
import de.elvotec.xmaps.searchengine.verity.VerityRegistry;

import java.io.File;

@RevisionInfo(revision = "$Revision: 1.15 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SearchEngineServiceManager extends AbstractSearchEngineServiceManagerVerity implements Verity_K2Constants {

    private static Logger   fulltextsearchLogger = LoggerFactory.getLogger(BasicLoggerConstants.FULLTEXTSEARCH);
    
    static int TIMEDOUT = -100;
    private  SearchEngineAdministration searchEngineAdministration;

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);        
        searchEngineAdministration.config(context);
    }
    @Override
    public void destroy() {
        super.destroy();        
        searchEngineAdministration.destroy();
    }
    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);        
        // Only init assigns this field. Called before init, config, start, stop and destroy throw
        // a NullPointerException, and getAdministrator returns null.
        searchEngineAdministration = new SearchEngineAdministration();
        searchEngineAdministration.init(initcontext);
    }
    @Override
    public void reconfig(ServiceConfiguration context) {
        // Unlike the other lifecycle methods, reconfig reaches only the superclass; the
        // administration object never sees the new configuration.
        super.reconfig(context);        
    }
    @Override
    public void start() {
        super.start();        
        searchEngineAdministration.start();
    }
    @Override
    public void stop() {
        super.stop();        
        searchEngineAdministration.stop();
    }


    @Override
    public ISearchEngineAdministration getAdministrator() {

        return searchEngineAdministration;
    }
    @Override
    public ISearch getSearch() {
        // Every call returns a new, unprepared Search, so callers never share prepare or execute
        // state or error records.
        return new Search();
    }


    public void cleanup(){
        
        //TODO: Implement me
    }
    
    public static String getDatabasePathK2Pov( String alias, int idxDB){
        
        String pathK2Pov = VerityRegistry.getInstance().getDatabasePathK2Pov( idxDB );
        
        // A null alias returns the registry path unchanged. Otherwise the alias is appended with
        // no separator added: path "/k2/" and alias "news" give "/k2/news".
        if ( alias != null ){
            pathK2Pov = pathK2Pov + alias;
        }

        return pathK2Pov;
    }



    public static String localePackage2CharSet( String localePackage ){
        
        // charSet is never reassigned, so the result is "UTF-8" for every localePackage; the
        // property lookup only feeds the debug message.
        String charSet = "UTF-8";
        
        String charSetProp = SysProp.getProperty("reddot.searchengine.verity.charsetmapping."+localePackage);
        fulltextsearchLogger.debug("getting charset for locale={}==>{}props: ({} )", new Object[]{localePackage, charSet, charSetProp});
        
        return charSet;
    }
    
    
    /**
   * Constructs the collection path (in the K2 data dir or the database path) + collectionAlias_i_instance
   *
   * @return a <code>String</code> value
   */
    public static String getPath_LSPov(String alias, int idx) {
        
        VerityRegistry registry = VerityRegistry.getInstance();
        boolean useK2DataCollsDir = registry.useDataCollsDir();
        // With the colls dir in use, alias "news" and idx 2 give k2dataDir + "colls" + separator +
        // "news_i_2". No separator is inserted after k2dataDir. Otherwise the inherited
        // getDatabasePath supplies the base.
        String path_LSPov = useK2DataCollsDir ? registry.getK2dataDir()+"colls"+File.separator+alias : getDatabasePath(alias, idx);
        
        path_LSPov += "_i_" + idx;

        return path_LSPov;
    }
    
    
    /**
   * Builds the Verity style set alias from the given path and a collection number.
   * <br>
   * The style set alias is the prefix plus the last part of the path
   * plus the instance number
   *
   * @param confStylePath The path on LS file system in which the style set is located.
   * @param idxDB The collectionIndex that represents the server prefix.
   */
    public static String getStylesetAlias(String confStylePath,
                                          int idxDB) {     
        // With "/" as separator, "/conf/styles/basic" and idxDB 3 give "rdlsss_basic_i_3". A path
        // without a separator gives -1 here, so the whole path is used. A null path throws.
        int i = confStylePath.lastIndexOf(File.separator);
        
        String stylesetAlias = new StringBuffer(RDLS_STYLESET_PREFIX).
                               append(confStylePath.substring(i+1)).
                               append("_i_").
                               append(idxDB).toString();

        return stylesetAlias;
    }

}
