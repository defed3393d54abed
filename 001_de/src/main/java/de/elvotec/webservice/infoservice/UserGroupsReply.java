/*
 * A web service reply that carries an array of user groups alongside the return code and message
 * inherited from WebServiceReply. Its static TypeDesc tells Apache Axis how to map the array to
 * XML, and the static getSerializer and getDeserializer pass that description to the generic Axis
 * bean serializer and deserializer.
 */
package de.elvotec.webservice.infoservice;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.webservice.WebServiceReply;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BeanDeserializer;
import org.apache.axis.encoding.ser.BeanSerializer;

@RevisionInfo(revision = "$Revision: 1.12 $", name = "$Name: 11.0.0.329_201201102318 $")
public class UserGroupsReply extends WebServiceReply implements Serializable {
    private static final long serialVersionUID = -105855354823363143L;
    private UserGroup[] usergroups;

    public UserGroupsReply() {
    }

    public UserGroupsReply(int returnCode) {
        super(returnCode);
    }

    public UserGroupsReply(int returnCode, String message) {
        super(returnCode, message);
    }

    /**
     * Stores the array reference as passed; it may be null.
     */
    public UserGroupsReply(int returnCode, String message, UserGroup[] usergroups) {
        super(returnCode, message);
        this.usergroups = usergroups;
    }  

    public UserGroup[] getUsergroups() {
        return usergroups;
    }

    public void setUsergroups(UserGroup[] usergroups) {
        this.usergroups = usergroups;
    }

    /**
     * Its initializer must come before the static block that fills it in, because static
     * initializers run in textual order.
     */
    private static TypeDesc typeDesc =
            new TypeDesc(UserGroupsReply.class);

    static {
        typeDesc.setXmlType(new QName("http://infoservice.webservice.elvotec.de", "UserGroupsReply"));
        ElementDesc elemField = new ElementDesc();
        elemField.setFieldName("usergroups");
        elemField.setXmlName(new QName("", "usergroups"));
        elemField.setXmlType(new QName("http://infoservice.webservice.elvotec.de", "UserGroup"));
        // Each array element is written as an item child of usergroups, and nillable lets a null
        // array go out as a nil element.
        elemField.setItemQName(new QName("", "item"));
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
