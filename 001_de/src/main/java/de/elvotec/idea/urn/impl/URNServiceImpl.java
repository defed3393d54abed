/*
 * Implements URNService by delegating each operation to the URNStrategy that URNStrategyFactory
 * picks, either from a namespace and class name or from an existing URN. config must run before
 * any other call, since it looks up the factory. Results are cast unchecked to the caller's type,
 * so a wrong type surfaces as a ClassCastException at the caller.
 */
package de.elvotec.idea.urn.impl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.urn.api.URNStrategyFactory;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.urn.api.InvalidURNException;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.api.URNService;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;

@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class URNServiceImpl extends DefaultService implements URNService {


    private URNStrategyFactory urnStrategyFactory;


    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);

        urnStrategyFactory = context.getService(URNStrategyFactory.class);
    }



    /* (non-Javadoc)
     * @see de.elvotec.liveserver.urn.api.URNService#createURN(java.lang.Object)
     */
    @Override
    public <T extends URN> T createURN (Object o) {
        // The strategy is chosen from a fixed namespace and the runtime class name of o, so o must
        // not be null.
        return (T) urnStrategyFactory.getURNStrategy("reddot", o.getClass().getName()).createURN(o);
    }


    /* (non-Javadoc)
     * @see de.elvotec.liveserver.urn.api.URNService#existsObject(de.elvotec.liveserver.urn.api.URN)
     */
    @Override
    public boolean existsObject(URN urn) {
        return urnStrategyFactory.getURNStrategy(urn).existsObject(urn);
    }



    /* (non-Javadoc)
     * @see de.elvotec.liveserver.urn.api.URNService#getObject(de.elvotec.liveserver.urn.api.URN)
     */
    @Override
    public <T> T getObject(URN urn) {
        return (T) urnStrategyFactory.getURNStrategy(urn).getObject(urn);
    }


    /* (non-Javadoc)
     * @see de.elvotec.liveserver.urn.api.URNService#getURN(java.lang.String)
     */
    @Override
    public <T extends URN> T getURN(String urnAsString) {
        // Expects urn:namespace:class:id, e.g. urn:ns:com.x.Foo:ab12 gives namespace ns, class
        // com.x.Foo and the hex-encoded id ab12, which is decoded before createURN. split drops
        // trailing empty parts, so urn:ns:com.x.Foo: has only three parts and is rejected.
        String[] s = urnAsString.split(":");
        assertUrnStringParts(s);
        return (T)urnStrategyFactory.getURNStrategy(s[1], s[2]).createURN(BasicStringTool.decodeFromHexHex(s[3]));
    }



    protected static void assertUrnStringParts(String[] s) {
        if (s.length < 4) {
            throw new InvalidURNException("not all required parts given");
        }
        if (s.length > 4) {
            throw new InvalidURNException("unknown part after id");
        }
        if (!"urn".equals(s[0])) {
            throw new InvalidURNException("urn must start with 'urn:'");
        }
    }

}
