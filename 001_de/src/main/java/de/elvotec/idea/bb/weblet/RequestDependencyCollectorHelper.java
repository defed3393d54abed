/*
 * Collects, per request, the rendered sites the request depended on and reports them as response
 * headers. collectRequestDependencies binds a RequestDependencyResource under the root thread's id
 * when that root thread carries the COLLECTREQUESTDEPENDENCIES parameter. modifyResponse later
 * reads every resource bound under that id, writes headers and unbinds them. Keying on the root
 * thread lets renders in child threads of one request add to a single collection.
 */
package de.elvotec.idea.bb.weblet;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.weblet.support.WebletResponseImpl;
import de.elvotec.util.bind.ResourceBindable;
import de.elvotec.util.bind.ResourceBinder;
import de.elvotec.util.bind.ResourceBinderConstants;
import de.elvotec.xmaps.rendering.RenderedSite;

import java.util.Collection;
import java.util.HashSet;

@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class RequestDependencyCollectorHelper {

    public static void collectRequestDependencies(RenderedSite renderedSite) {
        if (renderedSite != null) {
            ThreadInfo threadInfo = ThreadCenter.getInstance().getThreadInfo().getRootThread();
            if (threadInfo.getParameter(ThreadInfo.ParameterType.COLLECTREQUESTDEPENDENCIES) != null) {
                // A site without a thread id is stamped with the root thread's id, which then
                // becomes the key of the bound resource.
                if(renderedSite.getThreadId() == null){
                	renderedSite.setThreadId(threadInfo.getId());
                }
                ResourceBinder.getInstance().bind(threadInfo.getId(), new RequestDependencyResource(renderedSite.getThreadId(), renderedSite.getLeasingTime()));
            }
        }
    }

    public static void modifyResponse(WebletResponseImpl response) {
        ThreadInfo threadInfo = ThreadCenter.getInstance().getThreadInfo().getRootThread();
        Collection<ResourceBindable> resources = ResourceBinder.getInstance().get(threadInfo.getId());
        if (resources != null && !resources.isEmpty()) {
            // The header gets the smallest leasing time: sites with 300 and 120 give 120. If no
            // bound resource is a request dependency, Long.MAX_VALUE is sent and the id header is
            // empty.
            long leasingTime = Long.MAX_VALUE;
            // The set drops duplicate keys, and its order, hence the order of the space-separated
            // ids, is unspecified.
            Collection<String> keys = new HashSet<String>();
            for (ResourceBindable resource : resources) {
                if (resource.getType() == ResourceBinderConstants.BindableType.REQUESTDEPENDENCY) {
                    RequestDependencyResource requestDependencyResource = (RequestDependencyResource) resource;
                    keys.add(requestDependencyResource.getKey().toString());
                    if (requestDependencyResource.getLeasingTime() < leasingTime) {
                        leasingTime = requestDependencyResource.getLeasingTime();
                    }
                }
            }
            response.setHeader("lsrequestleasingtime", Long.toString(leasingTime));
            StringBuilder sb = new StringBuilder();
            for (String key : keys){
            	if(sb.length() > 0){
            		sb.append(' ');
            	}
				sb.append(key);
			}
            response.setHeader("lsrequestcacheids", sb.toString());
        }
        // Clears the bindings whether or not headers were written, so a later call for the same id
        // starts empty.
        ResourceBinder.getInstance().unbind(threadInfo.getId());
    }
}
