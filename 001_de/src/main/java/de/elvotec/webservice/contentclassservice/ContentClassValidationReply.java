package de.elvotec.webservice.contentclassservice;

import de.elvotec.webservice.WebServiceReply;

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

    public ContentClassXmlReport[] getReports() {
        return reports;
    }

    public void setReports(ContentClassXmlReport[] reports) {
        this.reports = reports;
    }

    /** @return the HTML body that lists the reports */
    public String getReportBody() {
        return reportBody;
    }

    public void setReportBody(String reportBody) {
        this.reportBody = reportBody;
    }
}
