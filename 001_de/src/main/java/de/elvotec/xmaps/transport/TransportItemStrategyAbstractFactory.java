/*
 * Service that maps singleton identifiers to transport item strategy factories. During init it
 * registers the zip-archive strategy factory. After that, getFactory looks up a factory by
 * identifier and returns null for any identifier without an entry, which includes every identifier
 * before init runs.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.EnumMap;
import java.util.Map;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class TransportItemStrategyAbstractFactory extends DefaultService {

   /**
    * The map is registered with MemoryManager under this class name.
    */
   private Map<SingletonEnum, TransportItemStrategyFactory> strategyFactories = MemoryManager.register(getClass().getName(), new EnumMap<SingletonEnum, TransportItemStrategyFactory>(SingletonEnum.class));

   public TransportItemStrategyFactory getFactory(SingletonEnum singletonId) {
      return strategyFactories.get(singletonId);
   }

   @Override
   public void init(ServiceInitContext initcontext) {
      super.init(initcontext);

      // Only this one entry is added, so only the zip-archive identifier can yield a factory, and
      // even then only if getInstance returned one.
      TransportItemStrategyFactory factory = ZipArchiveStrategyFactory.getInstance();
      strategyFactories.put(SingletonEnum.TRANSPORT_ITEM_ZIP_ARCHIVE_STRATEGY_FACTORY, factory);
   }
}
