/*
 * Turns an XViewable object into a DOM element by reflection. toXml names the element after the
 * class, collects the non-static fields of the class and its superclasses, keeps those with a
 * public no-argument getter, calls the getters in order and passes each result to handleValue.
 * handleValue and handleNonPrimitives choose the output by value type: null gives an empty
 * element, collections and ListOrderedMaps give a container with one child per entry, a nested
 * XViewable is built by a new builder, and anything else becomes text from toString. Every element
 * name is the prefix joined with a field, item or class name.
 */
package de.elvotec.mlsupport.dom.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.DOMHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.OrderedMapIterator;
import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(
        revision="$Revision: 61735 $",
        name="$Name: 16.0.0.687_201612052302 $"
)
public class XViewableElementBuilder {

    /**
     * Compared with names from Class.getName; the boolean entry holds the name of the primitive
     * type, which is how getGetters recognises a boolean field.
     */
    private static final String JAVA_LANG_OBJECT = "java.lang.Object";
    private static final String JAVA_LANG_STRING = "java.lang.String";
    private static final String JAVA_LANG_BOOLEAN = "boolean";

    private Document document;
    private String namespaceURI;
    private String namespacePrefix;
    private XViewable xviewable;

    public XViewableElementBuilder (Document doc, String rdeNS, String rdePrefix, XViewable xviewable){
        this.document = doc;
        this.namespaceURI = rdeNS;
        this.namespacePrefix = rdePrefix;
        this.xviewable = xviewable;
    }

    public Element toXml() {

        /* PureClassName without Packagename */
        Class<?> clazz = xviewable.getClass();
        String pureClassName = getPureClassName(clazz);
        // The prefix is joined with no separator, so a prefix such as "x:" gives the qualified
        // name "x:Customer" for a class Customer.
        Element result = document.createElementNS(namespaceURI, namespacePrefix+pureClassName);

        /* Non-static properties of the class and its superclasses */
        Map allFields = getFields(clazz);

        /* Getter-Methods Of Class */
        Map allGetters = getGetters(allFields, clazz);

        /* Introspection is base in this case */
        /* if FieldOrder is not null we ignore introspection order*/
        List fieldOrder = xviewable.getFieldOrder();
        Iterator iter = null;

        // With a field order only the listed names are emitted, in list order, and names without a
        // getter are dropped; without it the order is that of a HashMap key set, which is not
        // specified.
        if (fieldOrder != null)
        {
            iter=fieldOrder.iterator();
        }
        else
        {
            iter=allGetters.keySet().iterator();
        }

        while (iter.hasNext()) {
            String fieldName = (String)iter.next();
            Method method = (Method)allGetters.get(fieldName);
            if (method != null && !Modifier.isPrivate(method.getModifiers())) {

                Object methodResult = null;

                // A failing getter is logged to Console.ignore and leaves methodResult null, so
                // the field still gets an element.
                try {
                    methodResult = ReflectionHelper.invoke("XViewableElementBuilder.toXml", method,
                                                           xviewable, new Object[0]);
                }catch (IllegalArgumentException e) {
                    e.printStackTrace(Console.ignore);
                }catch (IllegalAccessException e) {
                    e.printStackTrace(Console.ignore);
                }catch (InvocationTargetException e) {
                    e.printStackTrace(Console.ignore);
                }

                Element child = handleValue(methodResult, fieldName);

                result.appendChild(child);
            }
        }
        return result;
    }

    /**
     * A null value, including one left by a failed getter, becomes an empty element.
     */
    private Element handleValue(Object value, String fieldName) {

        Element result = null;

        if (value == null)
        {
            return document.createElementNS(namespaceURI, namespacePrefix+fieldName);
        }

        // A String becomes a text element named after the field; every other object goes to
        // handleNonPrimitives.
        if (value.getClass().isPrimitive() || value.getClass().getName().equals(JAVA_LANG_STRING))
        {
            result = DOMHelper.createElementWithNonEmptyTextNS(
                             document, namespaceURI, namespacePrefix+fieldName, value.toString());
        }
        else
        {
            result = handleNonPrimitives(fieldName, value);
        }

        return result;
    }

    /**
     * The checks run in this order, so an object that is both a Collection and an XViewable is
     * written as a collection. A nested XViewable is named after its class, not after fieldName;
     * other objects fall back to toString.
     */
    private Element handleNonPrimitives(String fieldName, Object o) {

        Element result = null;

        if (o instanceof Collection)
        {
            result = handleCollection(fieldName, (Collection) o);
        }
        else if (o instanceof Map)
        {
            result = handleMap(fieldName, (Map)o);
        }
        else if (o instanceof XViewable)
        {
            result = handleXViewable((XViewable)o);
        }
        else
        {
            result = DOMHelper.createElementWithNonEmptyTextNS(
                             document, namespaceURI, namespacePrefix+fieldName, o.toString());
        }
        return result;
    }

    private Element handleCollection(String fieldName, Collection collection) {

        Element result = document.createElementNS(namespaceURI, namespacePrefix+fieldName);

        handleStandardCollection(result, collection, fieldName);

        return result;
    }

    /**
     *
     * @param parent Parent-Element of List-Element
     * @param c Collection
     * @param collectionName FieldName of Collection
     */
    private void handleStandardCollection(Element parent, Collection c, String collectionName) {

        Iterator iter = c.iterator();

        while (iter.hasNext())
        {
            Object currentElem = iter.next();

            // The item name comes from the XViewable of this builder, keyed by the collection's
            // field name, and is asked again for each element; null gives "item". Example: field
            // entries with no custom name yields entries holding item children, and an item that
            // is itself a collection is named item, with children named by
            // getCollectionElementName("item").
            String itemName = xviewable.getCollectionElementName(collectionName);
            if (itemName == null)
            {
                itemName = "item";
            }

            Element child = handleValue(currentElem, itemName);
            parent.appendChild(child);
        }
    }

    /**
     * Only a ListOrderedMap is written; any other Map throws UnsupportedOperationException, which
     * toXml does not catch.
     */
    private Element handleMap(String fieldName, Map map) {

        Element result = document.createElementNS(namespaceURI, namespacePrefix+fieldName);

        if (map instanceof ListOrderedMap)
        {
            handleListOrderedMap(result,(ListOrderedMap) map, fieldName);
        }
        else
        {
            throw new UnsupportedOperationException();
        }

        return result;
    }

    private void handleListOrderedMap(Element parent, ListOrderedMap map, String collectionName){

        // Keys are not written; only the values appear, in the map's list order, named like
        // collection items.
        OrderedMapIterator iter = map.orderedMapIterator();

        while (iter.hasNext())
        {
            // orderedMapIterator needs iter.next() before getValue
            iter.next();

            Object currentElem = iter.getValue();

            String itemName = xviewable.getCollectionElementName(collectionName);
            if (itemName == null)
            {
                itemName = "item";
            }

            Element child = handleValue(currentElem, itemName);
            parent.appendChild(child);
        }
    }

    private Element handleXViewable(XViewable xviewObj) {

        Element result = null;

        // The nested builder shares the document, namespace and prefix, so the nested element fits
        // directly under this one.
        XViewableElementBuilder elemBuilder =
                new XViewableElementBuilder(document, namespaceURI, namespacePrefix, xviewObj);
        result = elemBuilder.toXml();

        return result;
    }

    /** Liefert alle nicht-statischen Properties der Klasse und ihrer Oberklassen (auch die Private ). */
    private Map<String, Field> getFields(Class<?> clazz) {

        // Subclass fields are read first, and a superclass field of the same name replaces the
        // entry through put; the loop stops once it reaches Object, whose fields are never read.
        Map<String,Field> result = new HashMap();
        Class superClass = clazz;

        do{
            Field[] fields = superClass.getDeclaredFields();
            for (int i=0; i<fields.length; i++) {
                if( !Modifier.isStatic(fields[i].getModifiers()) )
                    result.put(fields[i].getName(), fields[i]);
            }
            superClass = superClass.getSuperclass();
        }while (!JAVA_LANG_OBJECT.equals(superClass.getName()));

        return result;
    }

    /** Liefert die öffentlichen Getter-Methoden zu den gegebenen Properties. */
    private Map<String, Method> getGetters(Map allFields, Class<?> clazz) {

        // The lookup uses getMethod, so only public methods without parameters, inherited ones
        // included, are found, and each miss is logged to Console.ignore. Example: a primitive
        // boolean field active tries getActive and then isActive, while a Boolean object field
        // only tries getActive.
        Map<String, Method> result = new HashMap();
        Iterator iter = allFields.entrySet().iterator();

        while (iter.hasNext()) {

            Map.Entry entry = (Map.Entry)iter.next();
            String fieldName = (String)entry.getKey();
            String getterName = getGetterMethodName(fieldName, false);
            Method method = null;

            try {
                method = clazz.getMethod(getterName);
            } catch (NoSuchMethodException e) {
                e.printStackTrace(Console.ignore);
            }

            if (method == null)
            {
                /* Only for GetterMethods "isXyz(Boolean isxyz"*/
                Field field = (Field)entry.getValue();
                if (field.getType().isPrimitive() &&
                    field.getType().getName().equals(JAVA_LANG_BOOLEAN))
                {
                    getterName = getGetterMethodName(fieldName, true);
                    try {
                        method = clazz.getMethod(getterName);
                    }catch (NoSuchMethodException e) {
                        e.printStackTrace(Console.ignore);
                    }
                }
            }

            if (method != null)
            {
                result.put(fieldName, method);
            }
        }

        return result;
    }

    /** relies on javabean-standards for getter-methods  */
    private String getGetterMethodName(String fieldName, boolean isBoolean) {

        // Example: name gives getName, or isName when isBoolean is true; only the first character
        // is upper-cased.
        StringBuilder methodName = new StringBuilder();

        if(isBoolean)
        {
            methodName.append("is");
        }
        else
        {
            methodName.append("get");
        }

        methodName.append(Character.toUpperCase(fieldName.charAt(0)));
        methodName.append(fieldName.substring(1));

        return methodName.toString();
    }

    private String getPureClassName(Class clazz) {

        // Cuts the package name and its dot, then keeps the text after the first '$'. Example:
        // de.x.Outer$Inner gives Inner, while de.x.Outer$Mid$Inner gives Mid$Inner.
        String packageName = clazz.getPackage().getName();
        String result = (clazz.getName()).substring(packageName.length()+1);
        int separatorIndex = result.indexOf('$');
        if (separatorIndex != -1)
        {
            /* Workaround if Class-Name in are declared in another Class or an Inner-Class */
            result = result.substring(separatorIndex+1);
        }
        return result;
    }
}
