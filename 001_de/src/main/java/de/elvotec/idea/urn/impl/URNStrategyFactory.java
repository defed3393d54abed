package de.elvotec.idea.urn.impl;

import de.elvotec.cache.FetchException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.urn.api.InvalidURNException;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.api.URNStrategy;
import de.elvotec.util.SingletonFactory;
import de.elvotec.util.discovery.ServiceInitContext;

import java.io.IOException;
import java.util.Properties;

@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class URNStrategyFactory extends SingletonFactory<String, URNStrategy>  {

    /** map downStrategies, loaded from URNStrategyFactory.properties */
    private Properties keyToSingletonClassName;

    /**
     * Returns the {@link URNStrategy} identified by the supplied nid and type.
     * @param nid
     *          the strategy's nid
     * @param type
     *          the strategy's type
     * @return the {@link URNStrategy} identified by the supplied nid and type
     */
    public URNStrategy getURNStrategy(String nid, String type) {
        // Only type selects the strategy.
        try {
            return lookup(type);
        } catch (FetchException ex) {
            // An unknown type surfaces as InvalidURNException, not FetchException.
            throw new InvalidURNException("unknown type '" + type + "'");
        }
    }

    /**
     * Returns the {@link URNStrategy} identified by the supplied {@link URN}.
     * @param urn
     *      the {@link URN} that identifies the {@link URNStrategy}
     * @return returns the {@link URNStrategy} identified by the supplied {@link URN}
     */
    public URNStrategy getURNStrategy(URN urn) {
        return getURNStrategy(urn.getNid(), urn.getType());
    }

    /**
     * Loads map for downStrategies.
     * @param initcontext
     * see super
     */
    @Override
    public void init(ServiceInitContext initcontext) {
        // Superclass initialisation runs before the key-to-class table is loaded.
        super.init(initcontext);
        keyToSingletonClassName = new Properties();
        try {
            keyToSingletonClassName.load(getClass().getResourceAsStream("URNStrategyFactory.properties"));
        } catch (IOException e) {
            // A failed read is only printed, leaving the table empty, so every later lookup fails.
            e.printStackTrace(Console.ignore);
        }
    }

    /*
    * (non-Javadoc)
    * @see de.elvotec.util.SingletonFactory#getSingletonClass(java.lang.Object)
    */
   protected Class<URNStrategy> getSingletonClass(String key) throws Exception {
       String singletonClassName = keyToSingletonClassName.getProperty(key);
       if (singletonClassName == null)
           throw new IllegalArgumentException("unknown singleton class '" + key + "'");
       Class<URNStrategy> singletonClass = null;
       // alias same as other class?
       if (singletonClassName.startsWith("#")) {
           key = singletonClassName.substring(1);
           singletonClass = getSingletonClass(key);
       } else {
           singletonClass = ReflectionHelper.forName("URNStrategyFactory.getSingletonClass", singletonClassName);
       }
       return singletonClass;
   }

}
