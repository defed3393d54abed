/*
 * Adds the session ID to the return code and message of WebServiceReply. It describes that extra
 * field to Axis through its own TypeDesc, with serializer and deserializer factories that pass the
 * description on.
 */
package de.elvotec.webservice.authenticate;

import de.elvotec.webservice.WebServiceReply;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BeanDeserializer;
import org.apache.axis.encoding.ser.BeanSerializer;

/**
 * The reply of a login call of the Authenticate service: on success (code 0) it holds the ID of
 * the session created, which the other services take as their sessionID argument.
 */
public class AuthenticateReply extends WebServiceReply {

    private static final long serialVersionUID = 1L;

    private String sessionID;

    public AuthenticateReply() {
    }

    /**
     * Leaves sessionID null, which is then sent as a nil element.
     */
    public AuthenticateReply(int returnCode, String message) {
        super(returnCode, message);
    }

    public AuthenticateReply(int returnCode, String message, String sessionID) {
        super(returnCode, message);
        this.sessionID = sessionID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    // Axis type metadata used by the bean (de)serializers below.
    private static final TypeDesc typeDesc = new TypeDesc(AuthenticateReply.class);

    static {
        // The type name uses the authenticate namespace, while the element name below carries no
        // namespace.
        typeDesc.setXmlType(new QName("http://authenticate.webservice.elvotec.de", "AuthenticateReply"));
        ElementDesc elemField = new ElementDesc();
        elemField.setFieldName("sessionID");
        elemField.setXmlName(new QName("", "sessionID"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
        // Nillable, so a null session ID is sent as a nil element.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * mechType and the class arguments come from Axis; only typeDesc is fixed here.
     */
    public static Serializer getSerializer(String mechType, Class _javaType, QName _xmlType) {
        return new BeanSerializer(_javaType, _xmlType, typeDesc);
    }

    /**
     * The deserializer fills a new instance through the no-argument constructor and the setters,
     * guided by typeDesc.
     */
    public static Deserializer getDeserializer(String mechType, Class _javaType, QName _xmlType) {
        return new BeanDeserializer(_javaType, _xmlType, typeDesc);
    }
}
