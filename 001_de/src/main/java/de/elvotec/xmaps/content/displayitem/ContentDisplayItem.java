package de.elvotec.xmaps.content.displayitem;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.ons.CacheSizeAware;
import de.elvotec.idea.bb.cache.ons.CacheSizeHelper;
import de.elvotec.idea.bb.cache.ons.ONSEntryValue;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 61934 $", name = "$Name: 16.0.0.687_201612052302 $")
/**
 * Stores the xml representation of the item that might be cached in RAM or on the disc.
 * 
 */
public class ContentDisplayItem implements ONSEntryValue, XmlViewable, CacheSizeAware {

	private static final long serialVersionUID = -5516877060329756226L;

	/** the Info Log facility for this class. */
	private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	/**
	 * Both elements stay null until set; getCacheSize treats them via CacheSizeHelper and the
	 * fetcher treats a null metadata as a skipped item.
	 */
	private Element metadata = null;

	private Element content = null;

	private DocumentRequestProtocol drp = null;

	private int cacheSize;

	public Element getMetadata() {
		return metadata;
	}

	public void setMetadata(Element metadata) {
		this.metadata = metadata;
	}

	public Element getContent() {
		return content;
	}

	public void setContent(Element content) {
		this.content = content;
	}

	@Override
	public DocumentRequestProtocol getDrp() {
		return drp;
	}

	public void setDrp(DocumentRequestProtocol drp) {
		this.drp = drp;
	}
	
	@Override
	public Object acceptVisitor(Visitor visitor) {
	    // Any visitor other than an XmlViewableVisitor fails here with a ClassCastException.
	    XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
	    return viewableVisitor.visitContentDisplayItem(this);
	}

	public String getName() {
		return "";
	}

	/**
	 * Provides the time in ms until the current value may be removed.
	 * 
	 * @return long the timeout value. A value smaller than '0' means, that the value may be removed immediately, but is not very useful. A value equal to '0' means, that the value must never be removed.
	 */
	@Override
	public long getLeasingTime() {
		// ten minutes
		return 600000L;
	}

	/**
	 * Returns the TTL scope for this entry. Depending on the return value the Object Naming Service will remove other entries addressed by the given naming key as well.
	 */
	@Override
	public CacheConstants.CacheScope getTTlScope() {
		// Entries expire by timeout only, matching the ten-minute leasing time.
		return CacheConstants.CacheScope.TIMEOUT;
	}

	@Override
	public long getCacheSize(CacheEntry entry) {
		// The size is computed once and memoized, so later changes to metadata or content are not
		// reflected; a computed size of zero is recomputed on every call. Example: 300 for
		// metadata plus 200 for content gives 500 + 300 + 200 = 1000.
		if (cacheSize == 0) {
			cacheSize = 500 + CacheSizeHelper.getCacheSize(metadata) + CacheSizeHelper.getCacheSize(content);
		}
		return cacheSize;
	}


}
