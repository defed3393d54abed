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
 * The reply of the validateContentClass call of the ContentClassService: one report for each
 * element of the content class checked against the schema, and the HTML body built from them.
 */
public class ContentClassValidationReply extends WebServiceReply {

    private static final long serialVersionUID = 1L;

    /** Empty until the validator stores the reports, so callers can always iterate it. */
    private ContentClassXmlReport[] reports = new ContentClassXmlReport[0];

    private String reportBody;

    public ContentClassValidationReply() {
    }

    /**
     * Returns the array itself, not a copy.
     */
    public ContentClassXmlReport[] getReports() {
        return reports;
    }

    public void setReports(ContentClassXmlReport[] reports) {
        // Passing null replaces the empty default, so getReports can then return null.
        this.reports = reports;
    }

    /** @return the HTML body that lists the reports */
    public String getReportBody() {
        return reportBody;
    }

    public void setReportBody(String reportBody) {
        this.reportBody = reportBody;
    }

    // Axis type metadata used by the bean (de)serializers below.
    private static final TypeDesc typeDesc = new TypeDesc(ContentClassValidationReply.class);

    static {
        // Changing this namespace or local name changes the XML type the reply is written and read
        // as.
        typeDesc.setXmlType(new QName("http://contentclassservice.webservice.elvotec.de", "ContentClassValidationReply"));
        ElementDesc elemField = new ElementDesc();
        elemField.setFieldName("reports");
        elemField.setXmlName(new QName("", "reports"));
        // Each report travels as an "item" element of the ContentClassXmlReport type in the
        // service namespace.
        elemField.setXmlType(new QName("http://contentclassservice.webservice.elvotec.de", "ContentClassXmlReport"));
        elemField.setNillable(true);
        elemField.setItemQName(new QName("", "item"));
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("reportBody");
        elemField.setXmlName(new QName("", "reportBody"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * mechType is not used; each call builds a new serializer over the one shared type
     * description.
     */
    public static Serializer getSerializer(String mechType, Class _javaType, QName _xmlType) {
        return new BeanSerializer(_javaType, _xmlType, typeDesc);
    }

    public static Deserializer getDeserializer(String mechType, Class _javaType, QName _xmlType) {
        return new BeanDeserializer(_javaType, _xmlType, typeDesc);
    }
}
