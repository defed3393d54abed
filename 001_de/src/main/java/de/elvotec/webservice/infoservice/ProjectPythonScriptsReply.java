/*
 * Carries the outcome of a web service call, meaning the return code and message held by
 * WebServiceReply, together with an array of script names. It also describes its own XML form for
 * Axis. The static block fills one TypeDesc when the class loads. getSerializer and
 * getDeserializer hand that same descriptor to Axis bean (de)serializers. As a result, the XML
 * element "scriptNames" maps to the field of that name, and each string is written in its own
 * "item" element.
 */
package de.elvotec.webservice.infoservice;

import de.elvotec.webservice.WebServiceReply;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BeanDeserializer;
import org.apache.axis.encoding.ser.BeanSerializer;

/**
 * The reply of the getProjectPythonScriptNames call of the InfoService: the names of the Python scripts of a project.
 */
public class ProjectPythonScriptsReply extends WebServiceReply {

    private static final long serialVersionUID = 1L;

    private String[] scriptNames;

    public ProjectPythonScriptsReply() {
    }

    public ProjectPythonScriptsReply(int returnCode, String message) {
        super(returnCode, message);
    }

    /**
     * Builds a complete reply; the names are null for a non-zero code.
     */
    public ProjectPythonScriptsReply(int returnCode, String message, String[] scriptNames) {
        super(returnCode, message);
        // Keeps the caller's array reference itself rather than a copy, so later changes to that
        // array show in the reply.
        this.scriptNames = scriptNames;
    }

    public String[] getScriptNames() {
        // Returns the stored array itself, so callers share it with the reply.
        return scriptNames;
    }

    public void setScriptNames(String[] scriptNames) {
        this.scriptNames = scriptNames;
    }

    // Axis type metadata used by the bean (de)serializers below.
    private static final TypeDesc typeDesc = new TypeDesc(ProjectPythonScriptsReply.class);

    static {
        typeDesc.setXmlType(new QName("http://infoservice.webservice.elvotec.de", "ProjectPythonScriptsReply"));
        ElementDesc elemField = new ElementDesc();
        elemField.setFieldName("scriptNames");
        elemField.setXmlName(new QName("", "scriptNames"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setItemQName(new QName("", "item"));
        // Nillable, so a reply whose names are null can still be serialized and read back.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }

    public static Serializer getSerializer(String mechType, Class _javaType, QName _xmlType) {
        return new BeanSerializer(_javaType, _xmlType, typeDesc);
    }

    public static Deserializer getDeserializer(String mechType, Class _javaType, QName _xmlType) {
        return new BeanDeserializer(_javaType, _xmlType, typeDesc);
    }
}
