/*
 * Carries the content groups returned for a project, along with the return code and message kept
 * by WebServiceReply. A static Axis TypeDesc maps the contentgroups field to a nillable XML array
 * of ContentGroup elements named "item" in the infoservice namespace. getSerializer and
 * getDeserializer pass that same descriptor to Axis bean (de)serializers, so renaming the field or
 * its accessors means updating the descriptor as well.
 */
package de.elvotec.webservice.infoservice;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.webservice.WebServiceReply;

/**
 * This class is the reply of the 'GetContentGroups' call of CIS InfoService
 * <br>
 *
 */
@RevisionInfo(name="$Name: 11.0.0.329_201201102318 $", revision="$Revision: 1.12 $")
public class ContentGroupsReply
        extends WebServiceReply
        implements java.io.Serializable
{
	private static final long serialVersionUID = -3394684806524806238L;
	private ContentGroup[] contentgroups;


    /** Creates a new instance of ContentGroupsReply */
    public ContentGroupsReply()
    {
    }

    public ContentGroupsReply(int returncode)
    {
        super(returncode);
    }

    public ContentGroupsReply(int returncode, String message)
    {
        super(returncode, message);
    }

    /**
     * Sets code, message and groups in one step; the array is stored by reference, so later
     * changes to it show in the reply.
     */
    public ContentGroupsReply(int returncode, String message, ContentGroup[] contentgroups)
    {
        super(returncode, message);
        this.contentgroups = contentgroups;
    }

    public ContentGroup[] getContentgroups()
    {
        return contentgroups;
    }

    public void setContentgroups(ContentGroup[] contentgroups)
    {
        this.contentgroups = contentgroups;
    }

    /**
     * Handle serialization of the object.
     */
    private static final org.apache.axis.description.TypeDesc typeDesc =
            new org.apache.axis.description.TypeDesc(ContentGroupsReply.class);

    /**
     * Runs once when the class loads, so the descriptor is complete before Axis asks for a
     * serializer or deserializer.
     */
    static
    {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://infoservice.webservice.elvotec.de", "ContentGroupsReply"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("contentgroups");
        elemField.setXmlName(new javax.xml.namespace.QName("", "contentgroups"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://infoservice.webservice.elvotec.de", "ContentGroup"));
        elemField.setItemQName(new javax.xml.namespace.QName("", "item"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc()
    {
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
            String mechType,
            Class _javaType,
            javax.xml.namespace.QName _xmlType)
    {
        // A new BeanSerializer is built on every call, but all of them share the single static
        // typeDesc.
        return new org.apache.axis.encoding.ser.BeanSerializer(
                _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
            String mechType,
            Class _javaType,
            javax.xml.namespace.QName _xmlType)
    {
        return new org.apache.axis.encoding.ser.BeanDeserializer(
                _javaType, _xmlType, typeDesc);
    }

}
