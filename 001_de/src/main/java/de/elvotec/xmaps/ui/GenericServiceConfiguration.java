/*
 * Builds the list of UI item controllers, and the matching dialog definition, for a configuration
 * bean by introspecting its properties. A factory method creates the instance, fills
 * configurationList recursively, adding each controller's FieldsData to dynamicDialogDefinition as
 * it goes, and then reorders both by the bean's optional UI_ORDER and HIDDEN_FIELDS methods.
 * Control types come from a UiConfigurationController when it knows a property, otherwise from the
 * property's Java type. configurationList and dynamicDialogDefinition are kept in step, so any
 * change to one must be mirrored in the other. validateConfigurationList checks how buttons and
 * duplicate ids are placed in the finished list.
 */
package de.elvotec.xmaps.ui;

import com.weldero.deliveryserver.integration.common.ui.UiConfigurationController;
import com.weldero.deliveryserver.searchservice.base.SearchserverPassword;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.Identifiable;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.bb.weblet.support.DynamicDialogDefinition;
import de.elvotec.idea.bb.weblet.support.FieldsData;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.util.bean.BeanSerializerUtils;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class GenericServiceConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.EXTENSIONPOINTS);
    /**
     * this is the generated port config class used by the UI:
     */
    private Class<?> configClass;

    /**
     * this is the internal configurationList:
     */
    private List<ItemController> configurationList;

    /**
     * this is the internal dialogDefinition used by the iGUIw marshaler:
     */
    private DynamicDialogDefinition dynamicDialogDefinition;

    /**
     * an arbitrary String, e.g. a file name or a URL, identifying the source of this
     * configuration.
     */
    private String source;

    /**
     * configClass is not set here; fillConfigurationList takes it from configObject's class on its
     * first call. Sorting must come after filling, because it reads both lists.
     */
    public static GenericServiceConfiguration newInstance(UiConfigurationController uiConfigController, Object configObject, String source) {
        GenericServiceConfiguration result = new GenericServiceConfiguration(source);
        result.initConfigurationFromURL(uiConfigController, configObject);
        result.sortDialogDefinitionList();
        return result;
    }

    /**
     * @param source a String, e.g. a file name or URL, identifying the
     * configuration source.
     */
    private GenericServiceConfiguration(String source) {
        dynamicDialogDefinition = new DynamicDialogDefinition("GENERIC");
        this.source = source;
    }

    /**
     * Builds the configuration from a fresh instance of configClazz, so the class needs an
     * accessible no-argument constructor for defaults to be read.
     */
    public static GenericServiceConfiguration newInstance(UiConfigurationController uiConfigController, String name, Class<?> configClazz, String source) {
        GenericServiceConfiguration result = new GenericServiceConfiguration(name, source);
        // configClass is set before filling, so fillConfigurationList keeps it even when the
        // instance cannot be created.
        result.configClass = configClazz;

        try {
            // If instantiation fails, the exception is logged and configurationList stays null;
            // sortDialogDefinitionList then finds uiOrder null and leaves it so.
            result.initConfigurationFromURL(uiConfigController, configClazz.newInstance());
        } catch (InstantiationException ex) {
            logger.critical("GenericServiceConfiguration.newInstance:", ex);
        } catch (IllegalAccessException ex) {
            logger.critical("GenericServiceConfiguration.newInstance:", ex);
        }

        // Runs even after a failed fill; the sort only reads the lists when UI_ORDER yields an
        // order.
        result.sortDialogDefinitionList();
        return result;
    }

    /**
     * @param source a String, e.g. a file name or URL, identifying the
     * configuration source.
     */
    private GenericServiceConfiguration(String name, String source) {
        dynamicDialogDefinition = new DynamicDialogDefinition(name);
        this.source = source;
    }

    /**
     * @return a String, e.g. a file name or URL, identifying the configuration
     * source.
     */
    public String getSource() {
        return source;
    }

    /**
     * @param source a String, e.g. a file name or URL, identifying the
     * configuration source.
     */
    public void setSource(String source) {
        this.source = source;
    }

    public Class<?> getConfigClass() {
        return configClass;
    }

    private void initConfigurationFromURL(UiConfigurationController configUiController, Object configObject) {

        // A new list on every call, so each fill starts empty; the dialog definition is not reset
        // here and keeps the FieldsData it already holds.
        configurationList = new ArrayList<ItemController>();

        // Starts at depth 0 with an empty prefix, so top-level items keep their plain property
        // names as ids.
        fillConfigurationList(configUiController, GenericConstants.GENERIC_TABULATOR_GENERAL, "", configObject.getClass(), configObject, 0);

    }

    /**
     * Fills itemController configuration list with items from UI definition of
     * a config class.
     *
     * @param configUiController  - normally a UiConfigurationController instance
     * @param tabulatorName       - the name of the tabulator
     * @param attributePrefix     - prefix of parameter
     * @param configClazz         - configuration class, which parameters are listed
     *                            as tabulators
     * @param configObject        - instance of configuration class, from which
     *                            parameter default values are picked
     * @param depth               - nesting depth, 0 for the top level configuration class;
     *                            only on depth 0 nested beans get their own tabulator
     */
    public void fillConfigurationList(UiConfigurationController configUiController, String tabulatorName, String attributePrefix, Class<?> configClazz, Object configObject, int depth) {

        // Only the outermost call sets the class; nested calls pass their property types and must
        // not replace it.
        if (configClass == null) {
            configClass = configClazz;  // first call -- will be system configuration, setup in initConfigurationFromURL
        }

        try {
            // Introspection failures are caught below and logged, leaving the list with whatever
            // was added before the failure.
            BeanInfo beanInfo = Introspector.getBeanInfo(configClazz);


            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {

                String id = pd.getName();

                // Skips the synthetic "class" property that every bean reports through getClass.
                if ("class".equals(id)) {
                    continue;
                }
                // nested beans as a separate tabulator

                if (depth == 0 && BeanSerializerUtils.typeNeedsOwnTabulator(pd.getPropertyType())) {
                    // Nesting goes one level deep only: for property "server" the items go on
                    // tabulator "tabserver" with ids like "server.host"; deeper beans are handled
                    // as plain items.
                    String newTabulatorName = "tab" + id;
                    String newAttributePrefix = attributePrefix + id + ".";

                    // May be null when configObject is null or the read fails, so the nested items
                    // then get no default values.
                    Object propertyValue = getPropertyValue(pd, configObject);

                    // Recurse for aggregate classes, indicating new tabulator and prefix:
                    fillConfigurationList(configUiController, newTabulatorName, newAttributePrefix, pd.getPropertyType(), propertyValue, depth + 1);

                } else {
                    // First, get the UI controller specification for the given property:
                    UiProperty uiProperty = getUiProperties(configUiController, pd, tabulatorName, attributePrefix, configObject);

                    // getUiProperties sets control_type only in the cases it handles, so this may
                    // carry the field's initial value.
                    String controllerType = uiProperty.control_type;

                    ItemController itemController = null;



                    // Each non-option property yields at most one controller.
                    if (!controllerType.equals("cis-option")) {
                        // create an item controller with plain vanilla id WITHOUT encoded list index:
                        if (!controllerType.equals("cis-param-button")) {
                            // buttons get no item controller of their own
                            itemController = createController(controllerType, attributePrefix, id);
                        }

                        // Gives int and Integer text fields the integer value type, so they are
                        // not treated as strings.
                        if ((pd.getPropertyType() == int.class || pd.getPropertyType() == Integer.class) && itemController instanceof TextController) {
                            ((TextController) itemController).setValueType(GenericConstants.TYPE_INT);
                        }

                        // createController returns null for unknown control types, and buttons are
                        // never created here, so such properties add nothing.
                        if (itemController != null) {
                            itemController.updateUiProperty(uiProperty);
                            dynamicDialogDefinition.addFieldsData(itemController.getFieldsData());

                            configurationList.add(itemController);
                        }
                    }
                    else if (controllerType.equals("cis-option") && uiProperty != null && uiProperty.optionList != null) {
                        // Each row of the internal option list is a value and label pair; one
                        // radio controller is created per row, all sharing the same id, which is
                        // why validateConfigurationList accepts duplicate ids for "cis-option".
                        int len = uiProperty.getOptionListIntern().length;

                        for (int i = 0; i < len; i++) {
                            // create an item controller with plain vanilla id WITHOUT encoded list index:
                            itemController = createController(controllerType, attributePrefix, id);

                            if (uiProperty.name != null) {
                                itemController.setName(uiProperty.name);
                            }

                            if (uiProperty.displayType != null) {
                                itemController.setDisplayType(uiProperty.displayType);

                            }

                            // Column 0 becomes the option's value and column 1 its label.
                            itemController.setDefaultValue(uiProperty.getOptionListIntern()[i][0]);
                            itemController.setLabel(uiProperty.getOptionListIntern()[i][1]);

                            if (uiProperty.tabulator != null) {
                                itemController.setTabulator(uiProperty.tabulator);
                            }

                            // The cast holds because createController maps "cis-option" to
                            // RadioButtonController.
                            if (uiProperty.checkedValue != null) {
                                ((RadioButtonController) itemController).setCheckedValue(uiProperty.checkedValue);
                            }

                            dynamicDialogDefinition.addFieldsData(itemController.getFieldsData());

                            configurationList.add(itemController);
                        }

                    }
                }

            }

        } catch (IntrospectionException e) {
            logger.error("GenericServiceConfiguration.initConfigurationFromURL - can not introspect class for its bean configuration", e);
        }
    }

    /**
     * sort the dialog definition to get correct display order of parameters. The order is taken from the
     * UI_ORDER method of the configuration class; fields named by its HIDDEN_FIELDS method are left out of
     * the ordered part. Members not named in the order are appended.
     */
    private void sortDialogDefinitionList() {
        // Stays null when UI_ORDER is absent or fails, and then nothing is reordered.
        String[] uiOrder = null;
        Collection<String> hiddenFields = new HashSet<String>();

        try {
            // UI_ORDER is looked up first; if it is missing, NoSuchMethodException skips
            // HIDDEN_FIELDS too.
            Method method = configClass.getMethod(GenericConstants.METHODNAME_UI_ORDER);
            // A fresh instance from the no-argument constructor, so both methods see default state
            // rather than the object used for filling.
            Object configObject = configClass.newInstance();

            uiOrder = (String[]) ReflectionHelper.invoke("GenericServiceConfiguration.sortDialogDefinitionList", method, configObject);

            // Reached only after UI_ORDER succeeded; if HIDDEN_FIELDS is missing, uiOrder is kept
            // and hiddenFields stays empty.
            method = configClass.getMethod(GenericConstants.METHODNAME_HIDDEN_FIELDS);
            String[] hiddenFieldsValue = (String[]) ReflectionHelper.invoke("GenericServiceConfiguration.sortDialogDefinitionList", method, configObject);

            // A null or empty result leaves hiddenFields empty, so nothing is dropped.
            if (hiddenFieldsValue != null && hiddenFieldsValue.length > 0) {
                hiddenFields.addAll(Arrays.asList(hiddenFieldsValue));
            }

        } catch (NoSuchMethodException ex) {
            logger.trace("no sort order given", ex); // this is not an error.
        } catch (InstantiationException ex) {
            logger.trace("cannot instantiate config object", ex);
        } catch (IllegalAccessException ex) {
            logger.trace("cannot access sort order member", ex);
        } catch (InvocationTargetException ex) {
            logger.trace("cannot invoke method.", ex);
        }

        if (uiOrder != null)

        {
            List<ItemController> orderedControllerList = new ArrayList<ItemController>();
            List<FieldsData> orderedFieldsDataList = new ArrayList<FieldsData>();
            // Both maps are keyed by id, so only the last controller and the last FieldsData for
            // each id take part in the sort.
            Map<String, ItemController> memberPath2Controller = new HashMap<String, ItemController>();
            Map<String, FieldsData> memberPath2Ddfd = new HashMap<String, FieldsData>();

            try {

                for (ItemController controller : configurationList) {
                    memberPath2Controller.put(controller.getId(), controller);
                }

                for (FieldsData ddfd : dynamicDialogDefinition.getDialogDefinitionList()) {
                    memberPath2Ddfd.put(ddfd.getId(), ddfd);
                }

                // Every listed id is removed from both maps, whether it is kept or hidden, so
                // hidden ids are dropped from the dialog entirely rather than appended later.
                // Example: controllers a, b and c, order {"b","a"}, hidden {"a"} give the result
                // b, c.
                for (String memberPath : uiOrder) {
                    FieldsData ddfd = memberPath2Ddfd.remove(memberPath);
                    ItemController controller = memberPath2Controller.remove(memberPath);

                    // Ids in the order that have no controller are skipped.
                    if (controller != null && !hiddenFields.contains(ddfd.getId())) {
                        orderedControllerList.add(controller);
                        orderedFieldsDataList.add(ddfd);
                    }
                }

                // Ids left unnamed by the order follow in the maps' iteration order, not in the
                // order they were filled.
                orderedControllerList.addAll(memberPath2Controller.values());
                orderedFieldsDataList.addAll(memberPath2Ddfd.values());

                // rebuild dynamicDialogDefinition, as it must reflect the order of properties from configList:
                DynamicDialogDefinition sortedDynamicDialogDefinition = new DynamicDialogDefinition(dynamicDialogDefinition.getName());

                for (FieldsData data : orderedFieldsDataList) {
                    sortedDynamicDialogDefinition.addFieldsData(data);
                }

                // Both fields are replaced only after the rebuild completes, so an exception above
                // leaves the unsorted lists in place.
                dynamicDialogDefinition = sortedDynamicDialogDefinition;
                configurationList = orderedControllerList;

            } catch (Exception e) {
                logger.warn("problem sorting the config objects members",e);
            }
        }

    }

    /**
     * Returns an object holding the ui properties of a configuration bean property.
     * The control type is taken from the ui configuration controller if it knows the
     * property, otherwise it is derived from the property type.
     */
    private UiProperty getUiProperties(UiConfigurationController configUiController, PropertyDescriptor pd, String tabulatorName, String attributePrefix, Object configObject) {
        // The returned object is never null, which fillConfigurationList relies on when it reads
        // control_type.
        UiProperty result = new UiProperty();

        result.tabulator = tabulatorName;
        // The prefixed name, such as "server.host", is both the key looked up in the UI controller
        // and the item's display name.
        result.name = attributePrefix + pd.getName();

        com.weldero.deliveryserver.integration.common.ui.UiProperty property = null;

        if (configUiController != null) {
            property = configUiController.getUiProperty(result.name);
        }

        // When the UI controller knows the property, only DYNSELECTBOXEVENT sets a control type;
        // the type-based defaults below are not applied.
        if (property != null) { // ui properties will be picked from property
            switch (property.getControlType()) {
            case DYNSELECTBOXEVENT:
                result.control_type = "cis-dyn-selectbox_event";

                Class<?> type = pd.getPropertyType();

                // Enums implementing Identifiable offer their getId values as options; other enums
                // offer their constants. The cast assumes the property type is an enum.
                if (Identifiable.class.isAssignableFrom(type)) {
                    List<String> optionList = new ArrayList<String>();

                    int i = 0;
                    for (Enum<?> e : ((Class<Enum<?>>)pd.getPropertyType()).getEnumConstants()) {
                        optionList.add(((Identifiable) e).getId());
                    }

                    result.optionList = optionList;
                } else { // default case: fail over to enum literal
                    List<Enum<?>> optionList = new ArrayList<Enum<?>>();

                    for (Enum<?> e : ((Class<Enum<?>>)pd.getPropertyType()).getEnumConstants()) {
                        optionList.add(e);
                    }

                    result.optionList = optionList;
                }
                break;

            default:
                break;
            }   // end of switch

        } else { //properties from property can not be picked, generic ui property will be used
            // The checks below run in order and the first match wins: boolean, then password by
            // name or type, then the name "description", then enums; anything else stays a text
            // field.
            result.control_type = "cis-text";

            // determine control type by means of property Class
            if (pd.getPropertyType() == boolean.class || pd.getPropertyType() == Boolean.class) {
                result.control_type = "cis-checkbox";
            } else if ("password".equals(pd.getName()) || pd.getPropertyType().equals(Password.class) || pd.getPropertyType().equals(SearchserverPassword.class)) {
                result.control_type = "cis-password";
            } else if ("description".equals(pd.getName())) {
                result.control_type = "cis-textbox";
            } else if (pd.getPropertyType().isEnum()) {
                result.control_type = "cis-dyn-selectbox";

                Class<?> type = pd.getPropertyType();

                if (Identifiable.class.isAssignableFrom(type)) {
                    List<String> optionList = new ArrayList<String>();

                    for (Enum<?> e : ((Class<Enum<?>>)pd.getPropertyType()).getEnumConstants()) {
                        optionList.add(((Identifiable) e).getId());
                    }

                    result.optionList = optionList;
                } else { // default case: fail over to enum literal
                    List<Enum<?>> optionList = new ArrayList<Enum<?>>();

                    for (Enum<?> e : ((Class<Enum<?>>)pd.getPropertyType()).getEnumConstants()) {
                        optionList.add(e);
                    }

                    result.optionList = optionList;
                }
            }
        }

        // Default values are read only for simple types; for nested beans toString would give no
        // usable value.
        if (BeanSerializerUtils.isPrimitiveEnumWrapperOrString(pd.getPropertyType()))  // simple value types only
        {
            Object defaultValue = getPropertyValue(pd, configObject);

            // A null value keeps the default null rather than the string "null".
            if (defaultValue == null) {
                result.setDefaultValue(null);
            } else {
                result.setDefaultValue(defaultValue.toString());
            }
        }

        return result;
    }

    /**
     * Reads a property through its getter and returns null when there is no instance; reflection
     * failures are logged and also give null.
     */
    private Object getPropertyValue(PropertyDescriptor pd, Object configObject) {
        Object result = null;
        try {
            if (configObject != null)  // no instance to read the value from
            {
                result = ReflectionHelper.invoke("GenericServiceConfiguration.getPropertyValue", pd.getReadMethod(), configObject, (Object[]) null);
            }
        } catch (IllegalArgumentException e) {
            logger.warn("GenericServiceConfiguration.initConfigurationFromURL - can not determine default value for class:{} property:{}", e, configObject.getClass(), pd.getName());
        } catch (IllegalAccessException e) {

            logger.warn("GenericServiceConfiguration.initConfigurationFromURL - can not determine default value for class:{} property:{}", e, configObject.getClass(), pd.getName());
        } catch (InvocationTargetException e) {
            logger.warn("GenericServiceConfiguration.initConfigurationFromURL - can not determine default value for class:{} property:{}", e, configObject.getClass(), pd.getName());
        }
        return result;
    }

    /**
     * Checks the finished list: a button may not come first, and must follow a controller with the
     * same id that is neither "cis-text" nor "cis-textbox". An id seen before is allowed only for
     * radio options or for a button directly after a non-button item with that id. Example: text
     * "port" followed by button "port" fails on the button because the previous type is
     * "cis-text".
     */
    public boolean validateConfigurationList() {
        boolean result = true;
        Set<String> set = new HashSet<String>();
        int size = configurationList.size();

        for (int i = 0; i < size; i++) {
            ItemController itemController = configurationList.get(i);
            String controlId = itemController.getId();
            String controlType = itemController.getControlType();

            // A button in the first place has no predecessor to attach to, so the list is
            // rejected.
            if (i == 0 && "cis-param-button".equals(controlType)) {
                result = false;
                break;
            } else if ("cis-param-button".equals(controlType)) {
                ItemController prevController = configurationList.get(i - 1);
                String prevId = prevController.getId();
                String prevType = prevController.getControlType();

                if (!controlId.equals(prevId) || "cis-text".equals(prevType) || "cis-textbox".equals(prevType)) {
                    result = false;
                    break;
                }
            }

            // Reached only when the button checks above passed, or for non-button items.
            if (set.contains(controlId)) {
                if ("cis-param-button".equals(controlType)) {
                    ItemController prevController = configurationList.get(i - 1);
                    String prevId = prevController.getId();
                    String prevType = prevController.getControlType();

                    if (!controlId.equals(prevId) || "cis-param-button".equals(prevType)) {
                        result = false;
                        break;
                    }
                } else if (!"cis-option".equals(controlType)) {
                    result = false;
                    break;
                }
            }

            set.add(controlId);
        }

        return result;
    }

    /**
     * Maps a control type string to a new controller whose id is the prefix plus the property
     * name; unknown types give null.
     */
    private ItemController createController(String controlType, String attributePrefix, String id) {
        ItemController controller = null;

        if ("cis-text".equals(controlType)) {
            controller = new TextController(attributePrefix + id);
        }

        if ("cis-textbox".equals(controlType)) {
            controller = new TextAreaController(attributePrefix + id);
        }

        if ("cis-dyn-selectbox".equals(controlType)) {
            controller = new SelectBoxController(attributePrefix + id, "cis-dyn-selectbox");
        }

        if ("cis-dyn-selectbox_event".equals(controlType)) {
            controller = new SelectBoxController(attributePrefix + id, "cis-dyn-selectbox_event");
        }

        if ("cis-checkbox".equals(controlType)) {
            controller = new CheckBoxController(attributePrefix + id);
        }

        if ("cis-option".equals(controlType)) {
            controller = new RadioButtonController(attributePrefix + id);
        }

        if ("cis-param-button".equals(controlType)) {
            controller = new ButtonController(attributePrefix + id);
        }

        if ("cis-password".equals(controlType)) {
            controller = new PasswordController(attributePrefix + id);
        }

        return controller;
    }

    public List<ItemController> getConfigurationList() {
        return configurationList;
    }

    public DynamicDialogDefinition getDynamicDialogDefinition() {
        return dynamicDialogDefinition;
    }

}
