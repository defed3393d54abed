/*
 * Holds a list of CoaWebletFilter instances as a ListStoreEntry, passing the given list unchanged
 * to the superclass constructor.
 */
package de.elvotec.api.web.weblet;

import com.weldero.deliveryserver.configuration.model.ListStoreEntry;

import de.elvotec.common.revision.RevisionInfo;

import java.util.List;

@RevisionInfo(
        revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebletFilterConfiguration extends ListStoreEntry<CoaWebletFilter> {
    public WebletFilterConfiguration(List<CoaWebletFilter> data) {
        super(data);
    }
}
