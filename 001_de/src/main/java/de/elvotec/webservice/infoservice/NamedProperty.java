/*
 * Carries a map of string key-value pairs for Apache Axis web service messages and supplies its
 * own Axis type description, serializer and schema writer. The static TypeDesc names the XML type
 * and declares a string attribute called name. Axis obtains the serializer through the static
 * getSerializer and getDeserializer methods or through SerialFactory, and each of these hands out
 * a new nested Serializer. When a NamedProperty is written, each map entry becomes one element
 * whose name attribute holds the key and whose text holds the value, and writeSchema describes
 * that shape as a string with a required name attribute.
 */
package de.elvotec.webservice.infoservice;

import de.elvotec.common.revision.RevisionInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.description.AttributeDesc;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.SerializerFactory;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public class NamedProperty implements Serializable {
    private static final long serialVersionUID = 7620605197058048651L;


    /**
     * Built once per class and completed by the static block below; Axis reads it through
     * getTypeDesc.
     */
    private static final TypeDesc typeDesc = new TypeDesc(NamedProperty.class);

    private String name;
    /**
     * Filled only through add; Serializer.serialize writes each entry as a separate element.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    static {
        typeDesc.setXmlType(new QName("http://infoservice.webservice.elvotec.de", "NamedProperty"));
        AttributeDesc attrField = new AttributeDesc();
        attrField.setAttributeName("name");
        attrField.setFieldName("name");
        attrField.setXmlName(new QName("", "name"));
        attrField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
        typeDesc.addFieldDesc(attrField);
    }

    public NamedProperty() {
    }

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * The mechanism type and the Java and XML types are ignored; every call returns a fresh
     * Serializer.
     */
    public static org.apache.axis.encoding.Serializer getSerializer(String mechType, Class _javaType, QName _xmlType) {
        return new Serializer();  
    }

    /**
     * Serializer extends DeserializerImpl, so the same class also serves as the deserializer.
     */
    public static Deserializer getDeserializer(String mechType, Class _javaType, QName _xmlType) {
        return new Serializer();
    }

    /**
     * Factory form of the two static lookups above: both getSerializerAs and getDeserializerAs
     * ignore their argument and return a new Serializer.
     */
    @RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
    public static class SerialFactory        
            implements SerializerFactory, DeserializerFactory {


        private static final long serialVersionUID = 2333346035264092231L;

        public javax.xml.rpc.encoding.Serializer getSerializerAs(String arg0) {
            return new Serializer();
        }

        public Iterator getSupportedMechanismTypes() {
            return null;
        }

        public javax.xml.rpc.encoding.Deserializer getDeserializerAs(String arg0) {
            return new Serializer();  
        }
    }

    /**
     * Writes and describes NamedProperty values; reading them back uses the behaviour inherited
     * from DeserializerImpl, since no read method is overridden here.
     */
    @RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
    public static class Serializer
            extends DeserializerImpl
            implements org.apache.axis.encoding.Serializer, Deserializer {


        private static final long serialVersionUID = 1599867884621763089L;



        public void serialize(QName name,
                              Attributes attributes,
                              Object value,
                              SerializationContext context)
                throws IOException {

            // The cast assumes Axis passes a NamedProperty; any other object throws
            // ClassCastException.
            NamedProperty namedProperty = (NamedProperty) value;

            // With an empty map nothing is written at all, not even an empty element.
            if ( namedProperty.properties.isEmpty() == false ) {

                for (Map.Entry<String, String> entry : namedProperty.properties.entrySet()) {
                    AttributesImpl itemsAttributes;
                    // A new attribute set per entry, copied from the caller's, keeps the added
                    // name attribute from piling up across entries and leaves the caller's set as
                    // it was. For example, entries a=1 and b=2 give two sibling elements, both
                    // named by the given QName: one with name="a" and text 1, the other with
                    // name="b" and text 2, in HashMap iteration order.
                    if (attributes != null) {
                        itemsAttributes = new AttributesImpl(attributes);
                    } else {
                        itemsAttributes = new AttributesImpl();
                    }                        
                    itemsAttributes.addAttribute("", "name", "name", "xsd:string", entry.getKey());
                context.startElement(name, itemsAttributes);
                String propertyValue = entry.getValue();
                // writeSafeString escapes the value for use as XML text content.
                context.writeSafeString(propertyValue);
                context.endElement();
                }
            }

        }

        public Element writeSchema(Class javaType, Types types) throws Exception {

            // complexType / complexContent / extension base="xsd:string" with a required "name" attribute
            Element complexType = types.createElement("complexType");
            Element complexContent = types.createElement("complexContent");

            complexType.appendChild(complexContent);

            Element extension = types.createElement("extension");

            complexContent.appendChild(extension);

            extension.setAttribute("base", "xsd:string");

            Element attribute = types.createElement("attribute");

            extension.appendChild(attribute);

            attribute.setAttribute("name", "name");
            attribute.setAttribute("use", "required");

            return complexType;

        }
    }

    /**
     * A repeated key replaces the earlier value, so each key yields at most one element when
     * serialized.
     */
    public void add(String key, String value) {
        properties.put(key, value);
    }
}
