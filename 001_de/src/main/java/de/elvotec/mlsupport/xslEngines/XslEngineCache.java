/*
 * Service cache that hands out XslEngineCacheEntry objects, each pooling engines for one
 * stylesheet. init must run first: it builds the reserved-engine map, gives the base cache an
 * XslEngineFactory and publishes the singleton. getEntry serves the reserved names from that map
 * and everything else through the base cache lookup. Entries carry a project/stylesheet task key,
 * which content notifications invalidate, while script notifications can reset every entry at
 * once.
 */
package de.elvotec.mlsupport.xslEngines;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.ContentAction;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.DRPVariantCache;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.PublicElement;
import de.elvotec.util.discovery.Service;
import de.elvotec.util.discovery.ServiceInitContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This Class implements the XslEngineCache. It holds the prepared XSL engines per stylesheet. As
 * soon as a transformation is required and there is no such Entry available, a new XSL engine
 * will be created and prepared. The reserved stylesheets rdesrdef.xsl and rdetostring.xsl are
 * served by built-in engines.
 */
@PublicElement()
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XslEngineCache extends DRPVariantCache implements Service, XslEngineCacheMBean {

	/**
	 * Logger for this cache
	 */
	private final Logger log;
	/**
	 * Set at the end of init; getInstance returns null before that, and the cache initialized last
	 * wins.
	 */
	private static XslEngineCache instance;
	/**
	 * Reserved stylesheet names mapped to fixed entries; not changed after init.
	 */
	private Map<String,XslEngineCacheEntry> reservedEngines;
	
	static public XslEngineCache getInstance() {
		return instance;
	}

	public XslEngineCache() {
		log = LoggerFactory.getLogger(LoggerConstants.XML_XSL);		
	}

	@Override
	public Logger getLogger() {
		return log;
	}

	public XslEngineCacheEntry getEntry(XslEntryKey entryKey, Session session, DSWebletRequest request, DSWebletResponse response) {
		XslEngineCacheEntry result = null;
		String key = entryKey.getXslId();
		// Reserved names match on the stylesheet id alone, so rdesrdef.xsl resolves to the
		// built-in entry in any project; only other ids reach the base cache, keyed by the string
		// form of the whole entry key.
		result = reservedEngines.get(key);
		if (result == null) { 
			result = (XslEngineCacheEntry) lookup(entryKey.toString(), session, request, response, false);
		}

		return result;
	}

	/*
	 * Overload the Notification Handler. A script notification may reset all entries contained within
	 * the XSLEngineCache; content notifications invalidate the entries of the affected stylesheet.
	 * 
	 * @param notification the notification.
	 * @return the notification result including all tasks.
	 */
	@Override
  public NotificationResult handleNotification(Notification notification) {
		// Lets the base cache handle the notification first; the work below only adds
		// invalidations.
		NotificationResult result = super.handleNotification(notification);

		// Only if a notification should be handled.
		//
		if (notification.getType() == Notification.NotificationType.NOTIFICATION) {

			ActionNotification actionNotification = (ActionNotification) notification;

			for (Action action : actionNotification) {

				switch (action.getActionType()) {

				case CONTENT:

					ContentAction contentAction = (ContentAction) action;

					switch (contentAction.getContentType()) {
					// Only content type 1 is acted on; other content types leave the cache alone.
					case 1:
						String projectId = contentAction.getProject();
						String contentId = contentAction.getContentId();
						// Builds the same project/id shape that getTaskKeys registers, so project
						// P1 with content Main.XSL invalidates P1/Main.XSL and then p1/main.xsl;
						// the second call is skipped when the key is already lower case.
						String key = projectId + "/" + contentId;
						invalidateTaskKey(key, false);
						String keyLower = StringUtils.toLowerCase(key);
						if (!key.equals(keyLower)) {
							invalidateTaskKey(keyLower, false);
						}
						break;
					}
					break;

				case STRING:
					StringAction stringAction = (StringAction) action;
					String actionKey = stringAction.getActionKey();
					if (actionKey.startsWith("[SCRIPT[")) {
						// The extracted parts are read by position: element 0 as project, 2 as id,
						// 3 as type.
						String prjAndType[] = ClusterCommunicationUtils.extractPrjId_GrpId_ScriptIdFromKey(actionKey);
						String strProjectId=prjAndType[0];
            String strTyp=prjAndType[3];
            String strId=prjAndType[2];
						// Every entry is reset when a key without a project carries the
						// CLEAR_XSLENGINEPOOL type, or when the key has no id, whatever its
						// project.
						if( (strProjectId == null && "CLEAR_XSLENGINEPOOL".equals(strTyp)) || strId == null ) {
							resetEntries();
						}
					}
					break;
				}

			}

		}

		return result;

	}
	
  @Override
  public Set<String> getTaskKeys(String key, CacheEntry<?> cacheEntry) {
    // Adds project/xslId to the base task keys so that content notifications can invalidate this
    // entry through its stylesheet.
    Set<String> result = super.getTaskKeys(key, cacheEntry);
    if (cacheEntry instanceof XslEngineCacheEntry) {
      XslEngineCacheEntry entry = (XslEngineCacheEntry)cacheEntry;
      XslEntryKey xslEntryKey  = entry.getXslEntryKey();
      result.add(xslEntryKey.getProject()+ "/"+xslEntryKey.getXslId());
    }
    return result;
  }

	@Override
	public void init(ServiceInitContext initcontext) {
	  super.init(initcontext);
	  // Created here rather than in the constructor, so getEntry and isReservedXslEngine depend on
	  // init having run.
	  reservedEngines = new HashMap<String,XslEngineCacheEntry>();
	  // add reserved engines
	  reservedEngines.put("rdesrdef.xsl", new XslEngineCacheReservedEntry(this, new StringRenderingXslEngine()));
	  reservedEngines.put("rdetostring.xsl", new XslEngineCacheReservedEntry(this, new ToStringXslEngine()));
	  add(initcontext, new XslEngineFactory());
	  setName("XslEngineCache");
	  instance = this;
	}

	public boolean isReservedXslEngine(String xslName) {
	  // Exact, case-sensitive match against the reserved names, so RDESRDEF.XSL does not count as
	  // reserved.
	  boolean result = reservedEngines.containsKey(xslName);
	  return result;
	}
	
  @Override
  public String getMinMemKey() {
    return "reddot.idea.xsl.mincache";
  }

	public MessageListener.Priority getPriority() {
	  return MessageListener.Priority.XSLENGINECACHE;
	}

}
