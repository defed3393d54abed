/*
 * Sets up asynchronous processing as a discoverable service. init creates the event dispatcher and
 * the asynchronous processor, then hands them and a new Scheduler to add. config looks up the
 * RegistryService. start first moves schedules found under the old "reddot.schedules" registry
 * node into the root schedules and only then calls the superclass start. start needs config to
 * have run first whenever the old node exists.
 */
package de.elvotec.idea.asynch;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.app.process.AsynchronousProcessor;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RevisionInfo(
	revision="$Revision: 65568 $",
	name="$Name: 16.0.0.687_201612052302 $"
)
public class AsynchronousService extends DefaultService {

    private ProcessEventDispatcher processEventDispatcher;
    private AsynchronousProcessor asynchronousProcessor;
    private RegistryService registryService;

    @Override
    public void init(ServiceInitContext initcontext){
        super.init(initcontext);

        processEventDispatcher = new ProcessEventDispatcher();
        asynchronousProcessor = new AsynchronousProcessor();

        add(initcontext, processEventDispatcher);
        add(initcontext, asynchronousProcessor);
        add(initcontext, new Scheduler());
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        // This is the only place registryService is set, and start calls it whenever the old node
        // exists.
        registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
    }

	/**
	 * If Schedules exist under the old registry node, they are merged into the root Schedules,
	 * the old node is deleted and the root Schedules are stored.
	 */
    @Override
    public void start() {
        // A null result means there is no old node to migrate, and the root schedules are left as
        // they are.
        Attribute oldRoot = RegistryUtils.getAttribute("reddot.schedules");

        if (oldRoot != null) {
            Attribute root = SchedulerSupportUtils.getSchedules();
            // The children moved into root come from the result of defaultReplicate, not from the
            // old node itself. The old node is then deleted and the merged root stored.
            Attribute oldRootRepl = DBReplicationVisitor.defaultReplicate(oldRoot);
            merge(root, oldRootRepl);
            registryService.deleteAttribute("reddot", "schedules");
            SchedulerSupportUtils.setSchedules(root);
        }
        super.start();
    }

    /**
     * Every child of the old root is appended to root in iteration order, and root keeps its
     * existing children.
     */
    private void merge(Attribute root, Attribute oldRootRepl) {
        List<Attribute> toAdd = new ArrayList<Attribute>();
        Iterator<Attribute> attrIter = oldRootRepl.childsIterator();
        while (attrIter.hasNext()) {
            Attribute child = attrIter.next();
            toAdd.add(child);
        }
        /* childsAdd detaches the entity from its previous tree, so the children
        * are collected first instead of being added while iterating
        * */
        for (Attribute attribute : toAdd) {
            root.childsAdd(attribute);
        }
    }

    /**
     * Null until init has run; the same holds for getProcessEventDispatcher.
     */
    public AsynchronousProcessor getAsynchronousProcessor() {
        return asynchronousProcessor;
    }

    public ProcessEventDispatcher getProcessEventDispatcher() {
        return processEventDispatcher;
    }
}
