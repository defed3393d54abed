/*
 * Returns the cached rendering from lookup when there is one and otherwise renders directly, for
 * both plain requests and PSX. Unlike the monitor key strategy, concurrent misses are not
 * coordinated, so each one renders.
 */
package de.elvotec.idea.bb.weblet;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.rendering.RenderedSite;

@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SimpleWebletDeliverStrategy extends WebletDeliverStrategy {

    @Override
    public RenderedSite handlePSX() throws Exception {
        RenderedSite result = lookup();
        if(result == null){
            result = executePSX();
        }
        return result;
    }

    @Override
    public RenderedSite handleRequest() throws Exception {
        RenderedSite result = lookup();
        if(result == null){
            result = executeRequest();
        }
        return result;
    }
 
}
