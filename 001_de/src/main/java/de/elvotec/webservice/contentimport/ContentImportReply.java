/*
 * A web service reply that carries a return code, an optional message and a content import report,
 * along with Apache Axis metadata that maps the report to an XML element. The static type
 * description is built once when the class loads and is shared by every serializer and
 * deserializer that the two factory methods create, so Axis can read and write the bean as XML.
 */
package de.elvotec.webservice.contentimport;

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

@RevisionInfo(
        revision = "$Revision: 1.4 $",
        name = "$Name: 11.0.0.329_201201102318 $"
)
public class ContentImportReply
        extends WebServiceReply
        implements Serializable {

    /**
     * Fixed identifier that Java serialization checks against a stream to confirm it matches this
     * class.
     */
    private static final long serialVersionUID = 5346915043181010778L;
    /**
     * Stays null unless set through the setter or the three-argument constructor.
     */
    private ContentImportReport report;

    public ContentImportReply() {
    }

    public ContentImportReply(int returnCode) {
        super(returnCode);
    }

    public ContentImportReply(int returnCode, String message) {
        super(returnCode, message);
    }

    public ContentImportReply(int returnCode, String message,
            ContentImportReport report) {
        super(returnCode, message);
        this.report = report;
    }

    public ContentImportReport getReport() {
        return report;
    }

    public void setReport(ContentImportReport report) {
        this.report = report;
    }

    // Axis type metadata used by the bean (de)serializers below.
    private static TypeDesc typeDesc =
            new TypeDesc(ContentImportReply.class);

    static {
        // Runs once at class load, so typeDesc is complete before any factory method can pass it
        // on.
        typeDesc.setXmlType(new QName(
                "http://contentimport.webservice.vendor.example",
                "ContentImportReply"));
        ElementDesc elemField = new ElementDesc();
        elemField.setFieldName("report");
        // An empty namespace makes the report element unqualified inside the reply.
        elemField.setXmlName(new QName("", "report"));
        elemField.setXmlType(new QName(
                "http://contentimport.webservice.vendor.example",
                "ContentImportReport"));
        // Allows a null report to be written as a nil element instead of failing.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }

    public static Serializer getSerializer(
            String mechType,
            Class _javaType,
            javax.xml.namespace.QName _xmlType) {
        // Each call returns a new serializer, ignores mechType and shares the single static
        // description.
        return new BeanSerializer(
                _javaType, _xmlType, typeDesc);
    }

    public static Deserializer getDeserializer(
            String mechType,
            Class _javaType,
            javax.xml.namespace.QName _xmlType) {
        // Mirrors the serializer factory so that reading uses the same field mapping as writing.
        return new BeanDeserializer(
                _javaType, _xmlType, typeDesc);
    }
}
