/*
 * Entry for a reserved stylesheet that pools nothing: each getXslEngine call returns a fresh copy
 * of the held engine and ignores the resolver, and returned engines are dropped.
 */
package de.elvotec.mlsupport.xslEngines;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.AbstractCache;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XslEngineCacheReservedEntry extends XslEngineCacheEntry {

	private AbstractXslEngine xslEngine;
	private AbstractCache cache;

	public XslEngineCacheReservedEntry(AbstractCache cache, AbstractXslEngine xslEngine) {
		// A null key and stylesheet are passed, so getXslEntryKey returns null and no engine here
		// is prepared from a stylesheet.
		super(null, null);
		this.xslEngine = xslEngine;
		this.cache = cache;
	}
	
	@Override
	public void returnXslEngine(XslEngine xslEngine) {
	}
	
	@Override
	public XslEngine getXslEngine(ContentDataResolver contentDataResolver) {
		XslEngine result = xslEngine.copy();
		return result;
	}
	
	@Override
	public AbstractCache getCache() {
		return cache;
	}
	
}
