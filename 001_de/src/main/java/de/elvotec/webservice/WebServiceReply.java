/*
 * Holds the return code and message shared by all web service replies and describes them to Axis.
 * With that description, BeanSerializer and BeanDeserializer map the fields to the returnCode and
 * returnMessage elements of the WebServiceReply XML type. Subclasses add their own fields and
 * their own TypeDesc in the same way.
 */
package de.elvotec.webservice;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BeanDeserializer;
import org.apache.axis.encoding.ser.BeanSerializer;

/**
 * The reply of a web service call: a return code (0 = success, negative = error) and a message.
 * The replies of the single services extend it with their data.
 */
public class WebServiceReply implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 unless set, which the class comment defines as success.
     */
    private int returnCode;

    private String returnMessage;

    /**
     * The bean deserializer needs this no-argument constructor.
     */
    public WebServiceReply() {
    }

    /**
     * Leaves returnMessage null, which its nillable element then carries as nil.
     */
    public WebServiceReply(int returnCode) {
        this.returnCode = returnCode;
    }

    public WebServiceReply(int returnCode, String returnMessage) {
        this.returnCode = returnCode;
        this.returnMessage = returnMessage;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    public void setReturnMessage(String returnMessage) {
        this.returnMessage = returnMessage;
    }

    // Axis type metadata used by the bean (de)serializers below.
    private static final TypeDesc typeDesc = new TypeDesc(WebServiceReply.class);

    static {
        typeDesc.setXmlType(new QName("http://webservice.elvotec.de", "WebServiceReply"));
        ElementDesc elemField = new ElementDesc();
        elemField.setFieldName("returnCode");
        elemField.setXmlName(new QName("", "returnCode"));
        // xsd:int without the nillable flag, matching the primitive field that can't be null.
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "int"));
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("returnMessage");
        elemField.setXmlName(new QName("", "returnMessage"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
        // The message may be null, so its element is nillable.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * Each call returns a new serializer bound to this class's typeDesc; mechType is ignored.
     */
    public static Serializer getSerializer(String mechType, Class _javaType, QName _xmlType) {
        return new BeanSerializer(_javaType, _xmlType, typeDesc);
    }

    public static Deserializer getDeserializer(String mechType, Class _javaType, QName _xmlType) {
        return new BeanDeserializer(_javaType, _xmlType, typeDesc);
    }
}
