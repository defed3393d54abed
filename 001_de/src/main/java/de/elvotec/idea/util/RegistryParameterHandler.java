/*
 * Exposes the registry attributes through a parameter handler. The public class passes a private
 * nested AttributesParameterHandler to its UnmodifiableParameterHandler superclass. That nested
 * handler reports the REGISTRY type and reads its attributes from RegistryUtils each time they are
 * asked for.
 */
package de.elvotec.idea.util;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributesParameterHandler;

/**
 * @version $Revision: 61735 $ $Name: 16.0.0.687_201612052302 $
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RegistryParameterHandler extends UnmodifiableParameterHandler {
   private static final long serialVersionUID = 6021968137445880693L;

   public RegistryParameterHandler() {
      super(new InternRegistryParameterHandler());
   }

   @RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
   private static class InternRegistryParameterHandler extends AttributesParameterHandler {
      private static final long serialVersionUID = -6290158222836003120L;

      /**
       * Instantiates a new registry parameter handler that is wrapped as unmodifiable.
       */
      public InternRegistryParameterHandler() {
         // Passes null as the first argument; the attributes themselves come from getAttributes
         // below.
         super(null, AttributeConstants.Source.REGISTRY);
      }

      @Override
      public ParameterHandlerConstants.ParameterHandlerType getType() {
         return ParameterHandlerConstants.ParameterHandlerType.REGISTRY;
      }

      /**
       * Reads from RegistryUtils on every call, so this handler keeps no copy of the attributes.
       */
      public Attributes getAttributes() {
         return RegistryUtils.getAttributes();
      }
   }
}
