/*
 * Carries the version string of a getServiceVersion reply on top of the return code and message of
 * WebServiceReply. The static TypeDesc gives the Axis bean serializer and deserializer the XML
 * type name and maps the version field to an element. The getSerializer and getDeserializer
 * factories hand that description over.
 */
package de.elvotec.webservice;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BeanDeserializer;
import org.apache.axis.encoding.ser.BeanSerializer;

/**
 * The reply of the getServiceVersion call of each web service: the return code and the version
 * (revision) of the service.
 */
public class VersionInfoReply extends WebServiceReply {

    private static final long serialVersionUID = 1L;

    private String version;

    public VersionInfoReply() {
    }

    /**
     * Leaves the return message null.
     */
    public VersionInfoReply(int returnCode, String version) {
        super(returnCode);
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    // Axis type metadata used by the bean (de)serializers below.
    private static final TypeDesc typeDesc = new TypeDesc(VersionInfoReply.class);

    static {
        // Declares a nillable xsd:string element named version with no namespace, so a null
        // version is written as a nil element.
        typeDesc.setXmlType(new QName("http://webservice.elvotec.de", "VersionInfoReply"));
        ElementDesc elemField = new ElementDesc();
        elemField.setFieldName("version");
        elemField.setXmlName(new QName("", "version"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }

    public static Serializer getSerializer(String mechType, Class _javaType, QName _xmlType) {
        // mechType is not used; each call builds a new serializer over the shared typeDesc.
        return new BeanSerializer(_javaType, _xmlType, typeDesc);
    }

    public static Deserializer getDeserializer(String mechType, Class _javaType, QName _xmlType) {
        return new BeanDeserializer(_javaType, _xmlType, typeDesc);
    }
}
