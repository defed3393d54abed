/*
 * Reads one report connector's settings once, at construction, from a tree of Attribute nodes into
 * plain fields, and answers later queries only from those fields. The name-only constructor
 * creates the collections and default flags; the Attribute constructor calls it first and then
 * lets init overwrite fields and fill the collections from named children. Delimited text values
 * become sets, the attributes child becomes a per-source map, and the userDefinedReports child
 * becomes a name-to-value map. The query methods read those fields: accept filters content by
 * extension and exclusion lists, and reportAttribute checks per-source attribute paths.
 */
package de.elvotec.idea.report;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Accessor for connector attributes stored within the connector element of the project description file.
 */
@RevisionInfo(revision = "$Revision: 68851 $",
              name = "$Name: 16.0.0.687_201612052302 $")
public class ConnectorData implements Serializable
{
      private static final long serialVersionUID = -110408631188194817L;

      private static Logger trackLogger = LoggerFactory.getLogger(LoggerConstants.TRACK);

      private String name;

      /**
       * Project names taken from the semicolon-separated projects value, each token trimmed.
       */
      private Set<String> projects;

      private boolean doACK;

      private String ackPixelName;

      private boolean allReferer;

      /**
       * Holds only names from ProjectConnectorsInformation.ALL_REPORT_OPTIONS whose child value
       * reads as positive; isReportOptionEnabled looks names up here.
       */
      private Set<String> optionalData;

      /**
       * Report attributes grouped by attribute source; reportAttribute reads them back through
       * getAttributes(src).
       */
      private ReportDataCollector.Attributes attributes;

      private boolean reportBrowserData;

      private boolean reportUserAgentData;

      private String browserDataPixelName;

      private String browserDataJs;

      private String servletUrl;

      /**
       * Falls back to servletUrl when the consolidation URL is empty, so it differs from
       * servletUrl only when set explicitly.
       */
      private String servletUrlConsolidation;

      private String site;

      private String serverUrl;

      /**
       * Set only by the Attribute constructor; a connector built from a name alone returns null
       * from getConstraints.
       */
      private Constraints constraints;

      private String rdbConnector;

      /**
       * Maps a report name to its content; init stores only entries with a non-empty name and a
       * non-empty value.
       */
      private Map<String, String> userDefinedReports;

      private String databaseType;

      /**
       * File extensions, without the dot, that accept lets through; init fills in a default list
       * when the configured value is empty.
       */
      private final Collection<String> extensionWhiteList = new HashSet<String>();
      private final Collection<String> groupExcludeList = new HashSet<String>();
      private final Collection<String> contentExcludeList = new HashSet<String>();

      private boolean doNotTrackSupported;

      private boolean userGroups;

      /**
       * An empty whitelist makes isUserGroupActive true for every group.
       */
      private Collection<String> userGroupWhiteList;
      
      /**
       * Read from the dotted path browser_data.browser_accept_language rather than from a direct
       * child of the root.
       */
      boolean browserAccecptLanguage;

      /**
       * Creates the collections that init adds to and sets every flag to false; string fields such
       * as site and servletUrl stay null here, while init would set them to an empty string when
       * missing.
       */
      public ConnectorData(String name)
      {
            this.name = name;
            projects = new HashSet<String>();
            doACK = false;
            allReferer = false;
            optionalData = new HashSet<String>();
            reportBrowserData = false;
            userGroups = false;
            reportUserAgentData = false;
            attributes = new ReportDataCollector.Attributes();
            userDefinedReports = new HashMap<String, String>();
            userGroupWhiteList = new HashSet<String>();
      }

      /**
       * @param rootAttr connector root attribute
       */
      public ConnectorData(Attribute rootAttr)
      {
            // Delegating first makes sure all collections exist before init starts adding to them.
            this("");
            constraints = rootAttr.getConstraints();
            init(rootAttr);
      }

      /**
       * Each setting is read from a child of rootAttr by name; through getNonNullAttributeValue a
       * missing child or null value becomes an empty string, so string fields end up empty rather
       * than null, except browserDataJs.
       */
      private void init(Attribute rootAttr)
      {
            //get name
            name = rootAttr.getName();

            //get projects
            Attribute projectsAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "projects");
            String projectsAttrValue = BAO.Attribute().getValue(projectsAttr);
            if (projectsAttrValue != null && projectsAttrValue.length() != 0)
            {
                  // StringTokenizer skips empty tokens between adjacent delimiters, so "a;;b"
                  // gives a and b; trimming turns " a ; b" into a and b.
                  StringTokenizer st = new StringTokenizer(projectsAttrValue, ";");
                  while (st.hasMoreTokens())
                  {
                        String token = st.nextToken().trim();
                        projects.add(token);
                  }
            }

            // get user group settings
            Attribute userGroupWhiteListAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "user-group-whitelist");
            if (userGroupWhiteListAttr != null)
            {
                  String userGroupsAttrValue = BAO.Attribute().getValue(userGroupWhiteListAttr);
                  if (userGroupsAttrValue != null && userGroupsAttrValue.length() != 0)
                  {
                        StringTokenizer st = new StringTokenizer(userGroupsAttrValue, ";");
                        while (st.hasMoreTokens())
                        {
                              String token = st.nextToken().trim();
                              userGroupWhiteList.add(token);
                        }
                  }
            }

            //get do_acknowledge flag
            Attribute doACKAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "do_acknowledge");
            doACK = BasicStringTool.isPositive(BAO.Attribute().getValue(doACKAttr));

            //get ack pixelname
            Attribute ackPixelNameAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "ack_pixel_name");
            ackPixelName = getNonNullAttributeValue(ackPixelNameAttr);

            //get all referer flag
            Attribute refererAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "referer_mode");
            // Only the exact value all_referers turns the flag on; any other value, or a missing
            // child, leaves it false.
            allReferer = "all_referers".equals(getNonNullAttributeValue(refererAttr));

            //get optional data
            initSet(ProjectConnectorsInformation.ALL_REPORT_OPTIONS, rootAttr, optionalData);

            //get site
            Attribute siteAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "site");
            site = getNonNullAttributeValue(siteAttr);

            //get extensionWhiteList
            Attribute extensionWhiteListAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "extensionWhiteList");
            String whiteListValue = getNonNullAttributeValue(extensionWhiteListAttr);
            // An empty or missing value falls back to the default list, so extensions such as html
            // and pdf pass accept unless a list is configured.
            if (StringUtils.isEmptyString(whiteListValue))
            {
                  whiteListValue = "html htm xml pdf";
            }
            // Space, semicolon and comma all separate entries, so "html;pdf, xml" yields html, pdf
            // and xml with no trimming needed.
            StringTokenizer stringTokenizer = new StringTokenizer(whiteListValue, " ;,");
            while (stringTokenizer.hasMoreTokens())
            {
                  String token = stringTokenizer.nextToken();
                  extensionWhiteList.add(token);
            }

            //get groupExcludeList
            String groupExcludeListValue = getNonNullAttributeValue(BAO.Attribute().getChildByNameNoEx(rootAttr,
                        "groupExcludeList"));
            // Unlike the extension whitelist there is no default, so an empty value leaves the
            // exclude list empty.
            StringTokenizer stringTokenizer1 = new StringTokenizer(groupExcludeListValue, " ;,");
            while (stringTokenizer1.hasMoreTokens())
            {
                  String token = stringTokenizer1.nextToken();
                  groupExcludeList.add(token);
            }

            //get contentExcludeList
            String contentExcludeListValue = getNonNullAttributeValue(BAO.Attribute().getChildByNameNoEx(rootAttr,
                        "contentExcludeList"));
            StringTokenizer stringTokenizer2 = new StringTokenizer(contentExcludeListValue, " ;,");
            while (stringTokenizer2.hasMoreTokens())
            {
                  String token = stringTokenizer2.nextToken();
                  contentExcludeList.add(token);
            }

            //get attributes
            Attribute attributesAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "attributes");
            if (attributesAttr != null)
            {
                  // Each item holds an attribute_source and an attribute_entry; entries that are
                  // null or blank after trimming are skipped, so an item with entry "  " adds
                  // nothing.
                  for (Attribute itemAttr : BAO.Attribute().getChildIterator(attributesAttr))
                  {
                        Attribute sourceAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "attribute_source");
                        String source = BAO.Attribute().getValue(sourceAttr);
                        Attribute entryAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "attribute_entry");
                        String entryValue = BAO.Attribute().getValue(entryAttr);
                        if (entryValue != null)
                        {
                              entryValue = entryValue.trim();
                              if (entryValue.length() != 0)
                              {
                                    attributes.put(source, entryValue, null);
                              }
                        }
                  }
            }

            //get reportbrowserdata flag
            Attribute browserDataAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "browser_data");
            // The browser_data child is not null-checked before its own child is looked up, so
            // that lookup may receive null when it is missing.
            Attribute reportDataAttr = BAO.Attribute().getChildByNameNoEx(browserDataAttr, "report_browser_data");
            String value = getNonNullAttributeValue(reportDataAttr);
			// A missing report_browser_data value reads as "" here. "script" and "useragent" each
			// set one flag; any other value sets only the browser flag, and only when it reads as
			// positive.
			switch (value)
			{
				case "script":
					reportBrowserData = true;
					break;
				case "useragent":
					reportUserAgentData = true;
					break;
				default:
					reportBrowserData = StringUtils.isPositive(value);
					break;
			}

            //get browser pixelname
            Attribute browserDataPixelAttr = BAO.Attribute().getChildByNameNoEx(browserDataAttr, "browser_pixel_name");
            // The browser pixel name is read from under browser_data, not from the root.
            browserDataPixelName = getNonNullAttributeValue(browserDataPixelAttr);

            //get browser data js
            Attribute browserDataJsAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "txBrowserDataJsRCW");
            // Stays null when the child is missing, unlike the other string settings, which become
            // empty strings.
            if (browserDataJsAttr != null)
            {
                  browserDataJs = BAO.Attribute().getValue(browserDataJsAttr);
            }
            else
            {
                  browserDataJs = null;
            }

            //get report data servlet url
            Attribute servletUrlAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "ReportDataServletUrl");
            servletUrl = getNonNullAttributeValue(servletUrlAttr);

            //get support do not track flag
            Attribute doNotTrackSupportetAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "DNT_support");
            doNotTrackSupported = StringUtils.isPositive(getNonNullAttributeValue(doNotTrackSupportetAttr));

            //get user group flag
            Attribute userGroupAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "user-groups");
            userGroups = StringUtils.isPositive(getNonNullAttributeValue(userGroupAttr));

            //get report data servlet url for consolidation servlet
            Attribute servletUrlConsolidationAttr = BAO.Attribute().getChildByNameNoEx(rootAttr,
                        "ReportDataServletUrlConsolidation");
            servletUrlConsolidation = getNonNullAttributeValue(servletUrlConsolidationAttr);
            // With only ReportDataServletUrl configured, getServletUrl and
            // getServletUrlConsolidation both return that URL.
            if ("".equals(servletUrlConsolidation))
            {
                  servletUrlConsolidation = servletUrl;
            }

            //get server url
            Attribute serverUrlAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "server_url");
            serverUrl = getNonNullAttributeValue(serverUrlAttr);

            //get rdbConnector
            Attribute rdbConnectorAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "rdbConnector");
            rdbConnector = getNonNullAttributeValue(rdbConnectorAttr);

            // get database type
            Attribute databaseTypeAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "databaseType");
            databaseType = getNonNullAttributeValue(databaseTypeAttr);

            // get accept language
            Attribute browserAccecptLanagueAttr = BAO.Attribute().getAttributeByNameNoEx(rootAttr,
                        "browser_data.browser_accept_language");
            browserAccecptLanguage = StringUtils.isPositive(getNonNullAttributeValue(browserAccecptLanagueAttr));

            initUserDefinedReports(rootAttr);
      }

      /**
       * Each item needs a non-empty reportName and a non-empty reportValue; items failing either
       * check are only traced and skipped, and a later item with the same name replaces an earlier
       * one through put.
       */
      private void initUserDefinedReports(Attribute attr)
      {
            Attribute userDefinedReportsAttr = BAO.Attribute().getChildByNameNoEx(attr, "userDefinedReports");
            if (userDefinedReportsAttr != null)
            {
                  for (Attribute itemAttr : BAO.Attribute().getChildIterator(userDefinedReportsAttr))
                  {
                        Attribute nameAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "reportName");
                        String reportName = nameAttr.getValue();
                        if (reportName != null && reportName.length() != 0)
                        {
                              Attribute reportValueAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "reportValue");
                              String reportValue = reportValueAttr.getValue();
                              if (reportValue != null && reportValue.length() != 0)
                              {
                                    userDefinedReports.put(reportName, reportValue);
                              }
                              else
                              {
                                    trackLogger.trace("User defined report has no content report={}, report-connector={}",
                                                reportName, name);
                              }
                        }
                        else
                        {
                              trackLogger.trace("Name of user defined report is empty report-connector={}", name);
                        }
                  }
            }
      }

      /**
       * Returns an empty string for a missing attribute or a null value, so callers can use
       * equals, a string switch (which throws on null) or tokenizing without null checks.
       */
      private String getNonNullAttributeValue(Attribute attr)
      {
            String result = null;
            if (attr != null)
            {
                  result = BAO.Attribute().getValue(attr);
            }
            return result != null ? result : "";
      }

      /**
       * Tests only the names in allValues as children of dataAttr; a child with any other name is
       * never added, and a null dataAttr leaves result unchanged.
       */
      private void initSet(String[] allValues, Attribute dataAttr, Set<String> result)
      {
            if (dataAttr != null)
            {
                  for (String currentValue : allValues)
                  {
                        Attribute currentAttr = BAO.Attribute().getChildByNameNoEx(dataAttr, currentValue);
                        if (currentAttr != null && BasicStringTool.isPositive(BAO.Attribute().getValue(currentAttr)))
                        {
                              result.add(currentValue);
                        }
                  }
            }
      }

      /**
       * @return the names of the projects of the connector.
       */
      public Set<String> getProjects()
      {
            // Returns the field itself, so a caller that changes the set changes this connector's
            // projects.
            return projects;
      }

      public String getServletUrl()
      {
            return servletUrl;
      }
      
      public String getServletUrlConsolidation()
      {
    	  return servletUrlConsolidation;
      }

      /**
       * Checks if a special report is enabled.
       * 
       * @param option The name of the report to be checked.
       * @return Returns true if the report is enabled, otherwise false.
       */
      public boolean isReportOptionEnabled(String option)
      {
            // Matches only exact option names that init found enabled.
            return optionalData.contains(option);
      }

      /**
       * Checks if all referers should be reported.
       * 
       * @return Returns true if all referers should be reported.
       */
      public boolean isAllRefererEnabled()
      {
            return allReferer;
      }

      /**
       * Retrieves the configured attributes for this connector.
       * 
       * @return Returns the attributes to be reported, grouped by attribute source.
       */
      public ReportDataCollector.Attributes getAttributes()
      {
            return attributes;
      }

      /**
       * @return Returns true if the execution of browser data JavaScript is activated. Otherwise false.
       */
      public boolean isBrowserDataEnabled()
      {
            return reportBrowserData;
      }

    public boolean isUserAgentDataEnabled() {
        return reportUserAgentData;
    }

	/**
       * @return Returns the browser data JavaScript.
       */
      public String getBrowserDataJs()
      {
            return browserDataJs;
      }

      /**
       * @return Returns the name of the pixel to be executed in order to execute browser data collecting JavaScript.
       */
      public String getBrowserPixelName()
      {
            return browserDataPixelName;
      }

      public boolean isAcknowledgeEnabled()
      {
            return doACK;
      }

      /**
       * @return Returns the name of the pixel used for tracking acknowledge information.
       */
      public String getAcknowledgePixelName()
      {
            return ackPixelName;
      }

      public String getSite()
      {
            return site;
      }

      public String getServerUrl()
      {
            return serverUrl;
      }

      /**
       * Checks if the attribute is present within the given source attributes.
       * 
       * @param src Attribute source
       * @param path Attribute path
       * @return Returns true if the attribute source is defined and has a wildcard attribute
       * path or the specified attribute name.
       */
      public boolean reportAttribute(String src, String path)
      {
            boolean result = false;
            // A source with no configured attributes yields null here and so reports nothing.
            Map<String, String> currentAttrs = attributes.getAttributes(src);
            if (currentAttrs != null)
            {
                  // The wildcard key wins over the path: a source holding {"*"} reports every
                  // path, while one holding {"a.b"} reports only "a.b".
                  result = currentAttrs.containsKey("*");
                  if (!result)
                  {
                        result = currentAttrs.containsKey(path);
                  }
            }
            return result;
      }

      public Constraints getConstraints()
      {
            return constraints;
      }

      public String getRdbConnector()
      {
            return rdbConnector;
      }

      public String getName()
      {
            return name;
      }

      public String getUserDefinedReport(String reportName)
      {
            return userDefinedReports.get(reportName);
      }

      public String getDatabaseType()
      {
            return databaseType;
      }

      /**
       * A null contentId is accepted without any check; otherwise the extension, then the exact
       * content id, then the group are tested in that order, and the first failing test ends with
       * false.
       */
      public boolean accept(String group, String contentId)
      {
            boolean result = true;
            if (contentId != null)
            {
                  // Only the text after the last dot counts, so "file.tar.gz" is checked as "gz";
                  // a content id with no dot skips the whitelist and goes straight to the
                  // exclusion checks.
                  int index = contentId.lastIndexOf('.');
                  if (index > -1)
                  {
                        String extension = contentId.substring(index + 1);
                        result = extensionWhiteList.contains(extension);
                  }
                  if (result)
                  {
                        result = !contentExcludeList.contains(contentId);
                        if (result)
                        {
                              // Dots in the group become slashes before lookup, so group "a.b" is
                              // rejected when "a/b" is in the exclude list.
                              result = !groupExcludeList.contains(group.replace('.', '/'));
                        }
                  }
            }
            return result;
      }

      public boolean isDoNotTrackSupported()
      {
            return doNotTrackSupported;
      }

      public boolean isUserGroups()
      {
            return userGroups;
      }

      public boolean isUserGroupActive(String group)
      {
            // With an empty whitelist every group is active; otherwise only exact members are.
            return userGroupWhiteList.isEmpty() || userGroupWhiteList.contains(group);
      }
      public boolean isBrowserAccecptLanguage()
      {
        return browserAccecptLanguage;
      }
}
