/*
 * Walks a configuration class's bean properties and, for each one that is not a primitive,
 * wrapper, enum or String, makes sure the parameter handler has an entry for it, creating an empty
 * one when it is absent. It then recurses into the nested bean type through a sub-tree handler
 * named after the property, so nested configuration trees get their tabulator entries at every
 * depth.
 */
package de.elvotec.xmaps.ui;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.liveserver.util.bean.BeanSerializerUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class GenericServiceConfigurationUtils {

    private GenericServiceConfigurationUtils() {
    }

    /**
     * Defaults populateUntouchedTabsAlso to false.
     */
    public static void handleTabulatorAttributes(ParameterHandler handler, Class<?> configurationClass) throws IntrospectionException {
        handleTabulatorAttributes(handler, configurationClass, false);
    }

    public static void handleTabulatorAttributes(ParameterHandler handler, Class<?> configurationClass, boolean populateUntouchedTabsAlso) throws IntrospectionException {
        BeanInfo beanInfo = Introspector.getBeanInfo(configurationClass);


        for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
            String id = pd.getName();

            if ("class".equals(id)) {
                continue;
            }

            // Only nested bean properties get tabulator entries; simple values are left to the
            // handler as they are.
            if (!BeanSerializerUtils.isPrimitiveEnumWrapperOrString(pd.getPropertyType())) {
                String value = handler.getParameter(id);

                // Creates an empty entry so the tabulator exists even when nothing was stored for
                // it.
                if (value == null) {
                    handler.setParameter(id, "");
                }

                // now recurse into nested beans
                SubTreeParameterHandler parameterHandler = SubTreeParameterHandler.newInstance(handler, id);
                parameterHandler.setName(id);
                // Recurses with the nested type and a handler scoped to this property's subtree,
                // so the recursion has no depth limit of its own.
                handleTabulatorAttributes(parameterHandler, pd.getPropertyType(), false);
            }
        }
    }
}
