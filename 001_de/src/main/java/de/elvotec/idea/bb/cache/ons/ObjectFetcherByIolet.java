/*
 * Fetches an object by running a preset IoletRequest through the context's session and returning
 * the response value. setIoletRequest must be called before fetchObject.
 */
package de.elvotec.idea.bb.cache.ons;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")

public class ObjectFetcherByIolet extends ObjectFetcher {
    
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    private static Logger ons_cacheLogger = LoggerFactory.getLogger(LoggerConstants.ONS_CACHE);

    private IoletRequest ioletRequest = null;
    
    public void setIoletRequest( IoletRequest req ){
        ioletRequest = req;
    }
  
  /* (non-Javadoc)
   * @see de.elvotec.idea.bb.cache.ons.ObjectFetcher#fetchObject(de.elvotec.idea.bb.cache.ons.ObjectFetchingContext)
   */
  public Object fetchObject( ObjectFetchingContext context ) {
    
    Object object = null;
    
    // Without a request, and on any exception from the session or the call, null is returned; the
    // failure is only logged at info level, not rethrown.
    if( ioletRequest == null ){      
     ons_cacheLogger.info( "IoletRequest missing.");    
    } else {
      try {
          // forceSession creates a pooled session and stores it in the context when none is set
          // yet.
          IoletResponse response = context.forceSession().executeIoletRequest(ioletRequest);
          object = response.getValue();
      } catch (Exception ex){
        logLogger.info("", ex);
      }
    }
    return object;
    
  }
  
  

}
