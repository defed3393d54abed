package de.elvotec.webservice.infoservice;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.webservice.WebServiceReply;

/**
* This class provides informations about the result a service call.
 */
@RevisionInfo(name="$Name: 11.0.0.329_201201102318 $", revision="$Revision: 1.9 $")
public class ConstantsInfoReply
        extends WebServiceReply
{

    private static final long serialVersionUID = 6736283003456243188L;
    /**
     * the list of attributes related to the invoked service operation
     */
    private ConstantsInfo[] constants;

    /**
     * Language of description
     */
    private String returnedLanguage;

    /**
     * No-args Constructor
     */
    public ConstantsInfoReply()
    {
    }

    /**
     * Returns attribute collection related to the service operation
     *
     * @return the list of attributes
     */
    public ConstantsInfo[] getConstants()
    {
        // Returns the array itself, not a copy; it stays null when the call failed or the iolet
        // gave no result.
        return constants;
    }

    /**
     * Sets the attribute list related to the service operation
     *
     * @param constants the value to set
     */
    public void setConstants(ConstantsInfo[] constants)
    {
        this.constants = constants;
    }

    /**
     * Handle serialization of the object.
     */
    private static final org.apache.axis.description.TypeDesc typeDesc =
            new org.apache.axis.description.TypeDesc(ConstantsInfoReply.class);

    static
    {
        // The XML type name and namespace must match the service's WSDL, or clients cannot map the
        // reply to their generated type.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://infoservice.webservice.elvotec.de", "ConstantsInfoReply"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        // The field names given here must match the bean property names, since the bean serializer
        // finds the getter and setter through them.
        elemField.setFieldName("constants");
        elemField.setXmlName(new javax.xml.namespace.QName("", "constants"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://infoservice.webservice.elvotec.de", "ConstantsInfo"));
        // A null array or language is sent as a nil element rather than being left out, which
        // happens when the iolet result is null or an error came back.
        elemField.setNillable(true);
        // Each array entry is written as an element named "item" inside the "constants" element.
        elemField.setItemQName(new javax.xml.namespace.QName("", "item"));
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("returnedLanguage");
        elemField.setXmlName(new javax.xml.namespace.QName("", "returnedLanguage"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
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

    /**
     * Returns the language that the information in the corresponding constant is delivered in
     */
    public String getReturnedLanguage()
    {
        return returnedLanguage;
    }

    /**
     * Sets the language that the information in the corresponding constant is delivered in
     * @param returnedLanguage the language
     */
    public void setReturnedLanguage(String returnedLanguage)
    {
        this.returnedLanguage = returnedLanguage;
    }
}
