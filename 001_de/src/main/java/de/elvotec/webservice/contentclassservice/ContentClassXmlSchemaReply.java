/*
 * A bean reply that carries one schema string and describes itself to Axis. The static TypeDesc
 * built at class load maps the xmlSchema property to a nillable xsd:string element, and the static
 * factory methods hand that same description to Axis's bean serializer and deserializer.
 */
package de.elvotec.webservice.contentclassservice;

import de.elvotec.webservice.WebServiceReply;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BeanDeserializer;
import org.apache.axis.encoding.ser.BeanSerializer;

/**
 * The reply of the getDefaultXmlSchema call of the ContentClassService: the XML schema that is
 * active by default.
 */
public class ContentClassXmlSchemaReply extends WebServiceReply {

    private static final long serialVersionUID = 1L;

    private String xmlSchema;

    public ContentClassXmlSchemaReply() {
    }

    public String getXmlSchema() {
        return xmlSchema;
    }

    public void setXmlSchema(String xmlSchema) {
        this.xmlSchema = xmlSchema;
    }

    // Axis type metadata used by the bean (de)serializers below.
    private static final TypeDesc typeDesc = new TypeDesc(ContentClassXmlSchemaReply.class);

    static {
        // This namespace and local name become the XML type of the serialized reply, so changing
        // either changes what clients must bind to.
        typeDesc.setXmlType(new QName("http://contentclassservice.webservice.elvotec.de", "ContentClassXmlSchemaReply"));
        ElementDesc elemField = new ElementDesc();
        // The field name has to match the bean property behind getXmlSchema/setXmlSchema, because
        // the bean serializer reads and writes the value through those accessors.
        elemField.setFieldName("xmlSchema");
        elemField.setXmlName(new QName("", "xmlSchema"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
        // A null schema is allowed and goes out as a nil element.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * mechType is not used; each call returns a new serializer bound to the shared typeDesc.
     */
    public static Serializer getSerializer(String mechType, Class _javaType, QName _xmlType) {
        return new BeanSerializer(_javaType, _xmlType, typeDesc);
    }

    public static Deserializer getDeserializer(String mechType, Class _javaType, QName _xmlType) {
        return new BeanDeserializer(_javaType, _xmlType, typeDesc);
    }
}
