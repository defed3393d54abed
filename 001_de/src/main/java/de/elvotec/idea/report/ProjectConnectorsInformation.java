/*
 * Records which report options and source attributes are set for project connectors. Option names
 * go into a set, so adding one twice has no effect, and isOptionEnabled is true only for names
 * that were added.
 */
package de.elvotec.idea.report;

import de.elvotec.common.revision.RevisionInfo;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 65093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectConnectorsInformation {

    /**
     * Lists six option names; addReportOption does not check added options against this list.
     */
    public static final String[] ALL_REPORT_OPTIONS =
            {"host-ip", "login", "user-language", "user-groups", "content-category",
                    "javascript-enabled"};

    private Set<String> reportOptions = new HashSet<>();

    private ReportDataCollector.Attributes attributes = new ReportDataCollector.Attributes();

    public ProjectConnectorsInformation() {

    }

    public void addReportOption(String reportOption) {
        reportOptions.add(reportOption);
    }

    public boolean isOptionEnabled(String reportOption) {
        return reportOptions.contains(reportOption);
    }

    public void addAttribute(String source, String attr) {
        // Each attribute is stored under its source with a null third value, and getAttributes
        // reads the entries back per source.
        attributes.put(source, attr, null);
    }

    public Map<String, String> getAttributes(String source) {
        return attributes.getAttributes(source);
    }

}
