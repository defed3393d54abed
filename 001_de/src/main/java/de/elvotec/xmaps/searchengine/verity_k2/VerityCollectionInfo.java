package de.elvotec.xmaps.searchengine.verity_k2;

import com.verity.api.administration.CollectionConfiguration;
import com.verity.api.administration.ConfigurationException;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.searchengine.verity.IVerityCollectionInfo;

@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class VerityCollectionInfo implements IVerityCollectionInfo, Verity_K2Constants {

    private static Logger   logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);
    private CollectionConfiguration collConfig = null;

    /**
   * Get a CollectionInfo for a given Collection.
   * The collection configuration needs to be passed as parameter.
   *
   * @param collConfiguration The collection configuration
   */
    public VerityCollectionInfo(CollectionConfiguration collConfiguration) {
        collConfig = collConfiguration;
    }

    public CollectionConfiguration getCollectionConfiguration() {
        return collConfig;
    }


    /**
   *
   *
   * @return the collection alias without the instance information.
   */
    public String getAlias() {
        String alias = null;
       
        alias = collConfig.getAlias();
        //strip off the instance information because that information is only for rdls internal work
        int delimIdx = alias.lastIndexOf(Verity_K2Constants.SE_VERITY_K2_COLLECTIONINSTANCE_DELIMITER);
        if (delimIdx > 0){
            alias = alias.substring(0, delimIdx);
        }
        
        return alias;

    }

    /**
   *
   *
   * @return the file system path of the collection.
   */
    public String getPath() {
        String p = null;
        try{
            // Returns null when the configuration cannot resolve the path; the exception is only
            // logged.
            p= collConfig.getAbsolutePath();
        }        
        catch (ConfigurationException eIgnored) {
            logLogger.log( "", eIgnored );
        }

        return  p;

    }

}
