/*
 * A bean reply that carries the project names next to the return code and message of
 * WebServiceReply, and describes itself to Axis. The static TypeDesc maps projectNames to a
 * nillable array of xsd:string items, and the static factories give Axis bean serializers and
 * deserializers bound to that description.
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
 * The reply of the getProjectNames call of the InfoService: the names of the projects.
 */
public class ProjectNamesReply extends WebServiceReply {

    private static final long serialVersionUID = 1L;

    private String[] projectNames;

    public ProjectNamesReply() {
    }

    /**
     * Leaves projectNames null, as used for replies that carry only a code and message.
     */
    public ProjectNamesReply(int returnCode, String message) {
        super(returnCode, message);
    }

    /**
     * Builds a complete reply; the names are null for a non-zero code.
     */
    public ProjectNamesReply(int returnCode, String message, String[] projectNames) {
        super(returnCode, message);
        this.projectNames = projectNames;
    }

    public String[] getProjectNames() {
        return projectNames;
    }

    public void setProjectNames(String[] projectNames) {
        this.projectNames = projectNames;
    }

    // Axis type metadata used by the bean (de)serializers below.
    private static final TypeDesc typeDesc = new TypeDesc(ProjectNamesReply.class);

    static {
        // This namespace and local name become the XML type of the serialized reply; changing them
        // changes what clients bind to.
        typeDesc.setXmlType(new QName("http://infoservice.webservice.elvotec.de", "ProjectNamesReply"));
        ElementDesc elemField = new ElementDesc();
        // Must match the bean property behind getProjectNames/setProjectNames, which the bean
        // serializer uses to read and write the array.
        elemField.setFieldName("projectNames");
        elemField.setXmlName(new QName("", "projectNames"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
        // Each name is written as its own "item" element inside projectNames.
        elemField.setItemQName(new QName("", "item"));
        // A null array, as from the two-argument constructor, goes out as a nil element.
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
