/*
 * Converts an Attribute tree to and from JDOM elements in the rde-idea namespace. toXml writes a
 * fixed set of bean properties as field elements, then the child attributes, then the values.
 * fromXml reads the same layout back: it sets the writable properties, appends the values, and
 * builds new child attributes recursively. Both methods read property descriptors from a static
 * map that every instance shares and that the first construction fills. A failing property does
 * not stop the conversion; its message is added to the returned list.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.reflection.DbReflectionHelper;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.reflect.PropertyHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Helper class to read and write attributes from/to xml.
 */
@RevisionInfo(revision="$Revision: 68767 $", name="$Name: 16.0.0.687_201612052302 $")
public class AttributeImExHelper {

    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    private static final Logger user_imexLogger = LoggerFactory.getLogger(LoggerConstants.USER_IMEX);

    /**
     * Only stored and returned by the accessors below; neither conversion method reads it.
     */
    private ImExMetaData contextData;
    
    private AttributeImExHelper() {
        // The unlocked null check skips the synchronized call once the map is filled, and the init
        // method checks again under the lock.
        if (properties == null) {
            initPropertyDescriptors();
        }
    }

    public AttributeImExHelper(ImExMetaData contextData) {
        // Chaining to the private constructor ensures the descriptor map is loaded before any
        // conversion runs.
        this();
        this.contextData = contextData;
    }

    /**
     * Adds a new attribute element to the attributes element.
     * @param attributesElement The element with the attributes
     * @param attribute The current attribute
     */
    @SuppressWarnings("unchecked")
    public List<String> toXml(Element attributesElement, Attribute attribute) {
        // Collects messages from this attribute and from every descendant, because the recursive
        // calls add theirs.
        List<String> expList = new LinkedList<>();
        Element attributeElement = new Element("attribute", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
        attributeElement.setAttribute("name", attribute.getName());
        attributesElement.addContent(attributeElement);

        Element fieldsElement = new Element("fields", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
        attributeElement.addContent(fieldsElement);
        PropertyDescriptor pd;
        Object res;
        // Every entry in propertyNames is exported, including path, which has no setter name.
        for (String[] propertyName : propertyNames) {
            try {
                pd = properties.get(propertyName[0]);
                // Any error from the lookup or the getter is caught below, so the field is left
                // out and the loop goes on with the next property.
                res = PropertyHandler.getProperty(attribute, pd);
                Element field = new Element("field", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
                field.setAttribute("name", propertyName[0]);
                // A null property value still produces a field element, with no text.
                if (res != null) {
                    field.setText(res.toString());
                }
                fieldsElement.addContent(field);
            } catch (Throwable e) {
                e.printStackTrace(Console.err);
                Console.err.println("Exception accessing property=" + propertyName[0]);
                expList.add(e.getMessage());
                user_imexLogger.trace("Thrown in toXml", e);

            }
        }

        Element childElements = new Element("attributes", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
        // Children are written depth first. For example, an attribute with two children gets an
        // attributes element holding two attribute elements, each with its own fields, attributes
        // and values.
        for (Iterator<Attribute> children = BAO.Attribute().getChildIterator(attribute); children.hasNext();) {
            expList.addAll(toXml(childElements, children.next()));
        }
        // The attributes element is always added, even when it is empty, and fromXml relies on
        // finding it.
        attributeElement.addContent(childElements);

        Element valuesElement = new Element("values", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
        attributeElement.addContent(valuesElement);

        for (Iterator<String> valuesIterator = BAO.Attribute().getValueIterator(attribute); valuesIterator.hasNext();) {
            Element valueElement = new Element("value", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
            String value = valuesIterator.next();
            // Encrypted attributes export one empty value element per stored value, so the number
            // of values survives but their content does not.
            if (attribute.isEncrypted()) {
                valueElement.setText("");
            } else {
                valueElement.setText(value);
            }
            valuesElement.addContent(valueElement);
        }
        return expList;
    }

    /**
     * Writes the data from the xml into the given attribute
     * @param attributeElement The element with the attribute data
     * @param attribute The current attribute
     */
    @SuppressWarnings("unchecked")
    public List<String> fromXml(Element attributeElement, Attribute attribute) {
        // Expects the fields, values and attributes children that toXml writes.
        List<String> expList = new LinkedList<>();
        Element fields = attributeElement.getChild("fields", Namespace.getNamespace("rde-idea", "http://www.elvotec.de/2000/rde/idea"));
        Element valuesElement = attributeElement.getChild("values", Namespace.getNamespace("rde-idea", "http://www.elvotec.de/2000/rde/idea"));
        Element childElements = attributeElement.getChild("attributes", Namespace.getNamespace("rde-idea", "http://www.elvotec.de/2000/rde/idea"));

        PropertyDescriptor pd;
        Method m;
        String fieldValue;
        String fieldName;
        for (Iterator<Element> fieldsIterator = fields.getChildren("field", Namespace.getNamespace("rde-idea", "http://www.elvotec.de/2000/rde/idea")).iterator(); fieldsIterator.hasNext();) {
            Element field = fieldsIterator.next();
            fieldName = field.getAttributeValue("name");
            fieldValue = field.getText();
            pd = properties.get(fieldName);
            // Unknown field names and properties whose descriptors failed to load are skipped
            // without a message.
            if (pd == null) continue;
            m = pd.getWriteMethod();
            // Properties without a write method are not restored, even though they were exported.
            if (m == null) continue;
            try {
                PropertyHandler.setProperty(attribute, pd, fieldValue);
            } catch (Throwable fieldException) {
                logLogger.info("", fieldException);
                expList.add(fieldException.toString());
                user_imexLogger.trace("Thrown in fromXml", fieldException);

            } // try
        } // for

        // values can only be appended while the attribute is writable
        boolean readOnly = attribute.getReadonly();
        // Values are appended after the fields have been set, so a readonly flag read from the XML
        // is saved here and restored afterwards.
        attribute.setReadonly(false);
        for (Iterator<Element> valuesIterator = valuesElement.getChildren("value", Namespace.getNamespace("rde-idea", "http://www.elvotec.de/2000/rde/idea")).iterator(); valuesIterator.hasNext();) {
            Element valueElement = valuesIterator.next();
            String value = valueElement.getText();
            attribute.appendValue(value);
        }
        attribute.setReadonly(readOnly);

        for (Iterator<Element> children = childElements.getChildren("attribute", Namespace.getNamespace("rde-idea", "http://www.elvotec.de/2000/rde/idea")).iterator(); children.hasNext();) {
            Element childElement = children.next();
            // Each child is filled recursively before it is appended to the parent.
            Attribute childAttribute = BAO.Attribute().newAttribute();
            expList.addAll(fromXml(childElement, childAttribute));
            BAO.Attribute().appendChild(attribute, childAttribute);
        }

        return expList;
    }

    /**
     * Bean to property names that are im and exported. Their meaning is:
     * name: The field name inside the bean
     * getMethod: The getter method name
     * setMethod: The setter method name (may be null)
     */
    private final static String[][] propertyNames = { { "name", "getName", "setName" }, { "path", "getPath", null },
            { "cookieName", "getCookieName", "setCookieName" },
            { "displayChilds", "getDisplayChilds", "setDisplayChilds" },
            { "passwordFlag", "getPasswordFlag", "setPasswordFlag" }, { "readonly", "getReadonly", "setReadonly" } };

    /** Cached property descritors */
    private static volatile Map<String, PropertyDescriptor> properties = null;

    /**
     * Loads all the property descriptors.
     */
    @SuppressWarnings("unchecked")
    private static synchronized void initPropertyDescriptors() {
        // Second check under the lock: two threads may both pass the unlocked check in the
        // constructor, and only the first one should build the map.
        if (properties != null) {
            return;
        }
        // The map is registered with the MemoryManager under the class name once it is filled;
        // entries that fail to load are left out, and get() returns null for them later.
        Map<String, PropertyDescriptor> map = new HashMap<String, PropertyDescriptor>();
        // Descriptors are built from the name, getter and setter columns of propertyNames.
        for (String[] propertyName : propertyNames) {
            try {
                map.put(propertyName[0], DbReflectionHelper.getPropertyDescriptor(propertyName[0], 74, propertyName[1],
                        propertyName[2]));
            } catch (Exception e) {
                logLogger.info("", e);
            }
        } // for
        // The volatile write makes the filled map visible to threads that read properties without
        // taking the lock.
        properties = MemoryManager.register(AttributeImExHelper.class.getName(), map);
    }

    /**
     * Returns whatever the constructor or the setter last stored, possibly null.
     */
    public ImExMetaData getContextData() {
        return contextData;
    }

    public void setContextData(ImExMetaData contextData) {
        this.contextData = contextData;
    }
}
