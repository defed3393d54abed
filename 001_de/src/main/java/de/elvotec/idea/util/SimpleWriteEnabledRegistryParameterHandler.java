/*
 * Reads registry attributes from RegistryUtils and writes changed parameters back through a
 * RegistryService modification block. setParameter uses forceAttribute to make sure an attribute
 * exists for the dotted key and captures its current values. It then either sets the new values or
 * clears them through removeParameter. Both paths end in storeParameter, which opens a block, sets
 * the attribute's path and values on the block's handler, and commits the block.
 */
package de.elvotec.idea.util;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributesParameterHandler;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * <p>
 * Parameter handler on the registry attributes. Changed parameters are written back through the
 * {@link RegistryService}.
 * 
 * <p>
 * Derived from {@link AttributesParameterHandler}.
 * 
 * 
 */
@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SimpleWriteEnabledRegistryParameterHandler extends AttributesParameterHandler {
   private static final long serialVersionUID = 5212738769865746475L;
   
   private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CLUSTERING);
   
   
   
   /**
    * Instantiates a new simple registry parameter handler.
    */
   public SimpleWriteEnabledRegistryParameterHandler() {
      super(null, AttributeConstants.Source.REGISTRY);
   }
   
   @Override
   public ParameterHandlerConstants.ParameterHandlerType getType() {
      return ParameterHandlerConstants.ParameterHandlerType.REGISTRYSIMPLEWRITE;
   }

   public Attributes getAttributes() {
      return RegistryUtils.getAttributes();
   }
   
   public void setAttributes(Attributes attributes) {
      // Always throws, with the concrete class name as the message, because the attribute set can
      // only come from RegistryUtils.
      throw new UnsupportedOperationException(getClass().getName());
   }
   
   public Attribute forceAttribute(String name) {
      Attribute result = getAttribute(name);
      
      if (result == null) {
         // Splits the key at its last dot: for "a.b.c" the path is "a.b" and the attribute name is
         // "c". A key without a dot keeps its full name and gets an empty path.
         int index = name.lastIndexOf('.');
         String path = "";
         if (index > -1) {
            path = name.substring(0, index);
            name = name.substring(index + 1);
         }
         
         Attributes r = getAttributes();
         // The new attribute starts empty and is attached at that path to the attributes returned
         // by getAttributes.
         result = BAO.Attribute().newAttribute(name);
         BAO.Attributes().forceAttribute(r, path, result);
      }
      return result;
   }
   
   @Override
   public void removeAttribute(String key) {
      // Changes the registry attributes only; unlike removeParameter, this does not call
      // storeParameter.
      BAO.Attributes().remove(getAttributes(), key);
   }
   
   @Override
   public String[] removeParameter(String aName) {
      String[] result = null;
      
      Attribute value = getAttribute(aName);
      if (value != null) {
         // Reads the old values before clearing so they can be returned. A missing attribute
         // returns null and stores nothing.
         result = getParameterValues(aName);
         
         value.removeAllValues();
         
         storeParameter(value);
      }
      return result;
   }
   
   @Override
   public String[] setParameter(String key, String[] values) {
      if (key == null) {
         return null;
      }
      
      String[] result = null;
      
      Attribute parameter = forceAttribute(key);
      
      // Read after forceAttribute but before any change, so the previous values are what gets
      // returned.
      result = getParameterValues(key);
      
      // The first value replaces any existing values and the rest are appended in order. A null or
      // empty array goes to removeParameter instead, which clears the attribute just forced.
      if (values != null && values.length > 0) {
         parameter.setValue(values[0]);
         for (int i = 1; i < values.length; i++) {
            parameter.appendValue(values[i]);
         }
         
         storeParameter(parameter);
      } else {
         removeParameter(key);
      }
      return result;
   }
   
   private void storeParameter(Attribute attr) {
      try {
         logger.info(getClass().getName() + ": storeParameter({})", attr);
         
         RegistryService registryService = Startup.getDiscoverSingleton()
               .get(RegistryService.class);
         
         RegistryModificationBlock block = registryService.beginModification();
         try {
            ParameterHandler handler = block.getParameterHandler();
            handler.setParameter(attr.getPath(), attr.getValues());
         } finally {
            // Commits in finally so the block from beginModification is closed even when
            // setParameter throws.
            registryService.commitModifcation(block);
         }
      } catch (Throwable t) {
         // Any failure, including the service lookup, is only logged, so callers still get the old
         // values and are not told that the store failed.
         logger.error(getClass().getName() + ": storeParameter({})", t, attr);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      return "SimpleRegistryParameterHandler";
   }
   
}
