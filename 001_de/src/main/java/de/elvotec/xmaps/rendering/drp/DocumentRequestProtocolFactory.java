package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;

/**
 * This class is a factory, that loads the effective implementation of the
 * DocumentRequestProtocol interface by reflection.
 * Per convention the name of the class is composed of the name of the interface
 * plus the postfix "Impl".
 */
@RevisionInfo(revision ="$Revision: 62605 $",
              name = "$Name: 16.0.0.687_201612052302 $")
public class DocumentRequestProtocolFactory {
    /**
     * Hidden constructor to avoid instantiations outside of this class.
     */
    private DocumentRequestProtocolFactory() {
    }

    /**
     * Create a implementation
     * @param owner the owner
     * @return  the implementation
     */
    public static DocumentRequestProtocol newInstance(Object owner) {
        // Looks up the implementation by name, e.g.
        // "de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolImpl", which must have a public
        // constructor taking one Object.
        return (DocumentRequestProtocol)ReflectionHelper.newInstance(
                "DocumentRequestProtocolFactory.newInstance",
                DocumentRequestProtocol.class.getName() + "Impl",
                new Class[] {Object.class},
                new Object[] {owner});
    }
}
