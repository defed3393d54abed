/*
 * Exposes the registry attributes through the Registry API as read-only views. Each call fetches
 * the container fresh from RegistryUtils and delegates to CoaAttributesTool with readOnly set.
 */
package de.elvotec.idea.apiutil.common.util;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.portalmanager.PortalManagerInterface;

import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.api.common.util.Registry;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;

import java.util.Enumeration;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class RegistryImpl extends Registry {
    @Override
    public CoaAttribute getCoaAttribute(String path) {
        // Passing true makes the returned attribute read-only; each lookup and its result are then
        // logged through PortalManagerInterface before returning.
        CoaAttribute result = CoaAttributesTool.getCoaAttribute(this.fetchRegistry(), path, true);
        PortalManagerInterface.logRegistryGetCoaAttribute(path, result);
        return result;
    }

    public Enumeration getCoaAttributeEnumeration() {
        return this.getCoaAttributeEnumeration(false);
    }

    /**
     * The enumerated children are read-only wrappers as well; recursive controls whether nested
     * children are included.
     */
    public Enumeration getCoaAttributeEnumeration(boolean recursive) {
        return CoaAttributesTool.getCoaAttributeEnumeration(this.fetchRegistry(), recursive, true);
    }

    private Attributes fetchRegistry() {
        Attributes attributes = RegistryUtils.getAttributes();
        return attributes;
    }
}
