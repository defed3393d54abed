/*
 * Parameter keys and form tables for content validation services. CoaContentValidationServiceImpl
 * reads the type, the pre-check content type and the two filter paths with their per-child level
 * and id keys; the other keys appear only in the tables here. Each table row is seven strings with
 * the parameter key first and a tab constant or null last.
 */
package de.elvotec.xmaps.apiutil.validation.content;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision = "$Revision: 1.8 $",
   name     = "$Name: 11.0.0.329_201201102318 $"
)
public class ContentValidationServiceConstants {

   /**
    * Tab identifiers used as the last entry of the rows in CVS_PARAMS and CVS_WCM_PARAMS; rows of
    * CVS_RESULTS_DISPLAY and CVS_RESULTS_FILTER leave it null.
    */
   public static final String CVS_TABULATOR_GENERAL         = "cvs-tab-general";
   public static final String CVS_TABULATOR_CONNECTION      = "cvs-tab-connection";
   public static final String CVS_TABULATOR_AUTHENTICATION  = "cvs-tab-authentication";
   public static final String CVS_TABULATOR_VALIDATION      = "cvs-tab-validation";
   public static final String CVS_TABULATOR_ERRORHANDLING   = "cvs-tab-errorhandling";
   public static final String CVS_TABULATOR_PRECHECK        = "cvs-tab-precheck";
   public static final String CVS_TABULATOR_RESULTS         = "cvs-tab-results";
   public static final String CVS_TABULATOR_TEST            = "cvs-tab-test";

   public static final String CVS_DESCRIPTION               = "description";
   public static final String CVS_ACTIVE                    = "active";
   public static final String CVS_NAME                      = "cvs_name";
   /**
    * Read once in CoaContentValidationServiceImpl.init to choose the delegate, where the value is
    * compared with the literal "Web Compliance Manager".
    */
   public static final String CVS_TYPE                      = "type";
   public static final String CVS_TYPE_DATA                 = "cvs-data";

   /**
    * Read by checkCondition and parsed as an int; when toInt yields its default -1 every content
    * type passes the pre-check.
    */
   public static final String CVS_PRECHECK_CONTENTTYPE      = "cvs-precheck-contenttypes";

   /**
    * Leaf names under each child of results-filter or results-total: the level value is resolved
    * to a result level and the id value is a glob on the result id.
    */
   public static final String CVS_RESULT_FILTER_LEVEL       = "result-filter-level";
   public static final String CVS_RESULT_FILTER_ID          = "result-filter-id";

   public static final String CVS_RESULTS                   = "results";

   /**
    * The eight display keys cover each pairing of single or total, XML or HTML, and project or
    * XSL, and each one is a row of CVS_RESULTS_DISPLAY.
    */
   public static final String RESULT_DISPLAY_SINGLE_XML_PROJECT = "singleXmlProject";

   public static final String RESULT_DISPLAY_SINGLE_XML_XSL     = "singleXmlXsl";

   public static final String RESULT_DISPLAY_SINGLE_HTML_PROJECT = "singleHtmlProject";

   public static final String RESULT_DISPLAY_SINGLE_HTML_XSL     = "singleHtmlXsl";

   public static final String RESULT_DISPLAY_TOTAL_XML_PROJECT = "totalXmlProject";

   public static final String RESULT_DISPLAY_TOTAL_XML_XSL     = "totalXmlXsl";

   public static final String RESULT_DISPLAY_TOTAL_HTML_PROJECT  = "totalHtmlProject";

   public static final String RESULT_DISPLAY_TOTAL_HTML_XSL     = "totalHtmlXsl";

   /**
    * The filter dialog data is the sixth entry of both the results-filter and results-total rows
    * in CVS_WCM_PARAMS.
    */
   public static final String CVS_RESULTS_DISPLAY_DIALOGDATA = "cvs-results-display-dialogdata";
   public static final String CVS_RESULTS_FILTER_DIALOGDATA  = "cvs-results-filter-dialogdata";

   /**
    * Lookups go by the exact string, so a saved value is found only under these keys as spelled;
    * they head the first three rows of CVS_WCM_PARAMS.
    */
   public static final String CVS_WCM_WS_URL                = "wcm_wc_url";
   public static final String CVS_WCM_WS_TIMEOUT            = "wcm_wc_timout";
   public static final String CVS_WCM_RULE                  = "wcm_rule";
   public static final String CVS_WCM_URL                   = "wcm_url";

   /**
    * Parent paths whose children filter() enumerates: results-filter chooses which delegate
    * results are kept, results-total which kept results reject the content.
    */
   public static final String CVS_RESULTS_FILTER_SUB        = "results-filter";
   public static final String CVS_RESULTS_TOTAL_SUB         = "results-total";
   public static final String CVS_RESULTS_DISPLAY_SUB       = "results-display";

   /**
    * Keys of the rows on the test tab of CVS_WCM_PARAMS.
    */
   public static final String CVS_TEST_LOCAL                = "cvs_test_local";
   public static final String CVS_TEST_CONTENT              = "cvs_test_content";
   public static final String CVS_TEST_CONTENTTYPE          = "cvs_test_contenttype";
   public static final String CVS_TEST_RESULTS              = "cvs_test_results";

   /**
    * The second entry is null in every row of every table here; the type row carries empty strings
    * in its fifth and sixth places, and the data row fills only its key and tab.
    */
   public static final String[][] CVS_PARAMS = new String[][] {
      {
         ContentValidationServiceConstants.CVS_DESCRIPTION,
         null,
         "cis-textbox",
         "display-ever",
         null,
         null,
         ContentValidationServiceConstants.CVS_TABULATOR_GENERAL },
      {
         ContentValidationServiceConstants.CVS_ACTIVE,
         null,
         "cis-checkbox",
         "display-ever",
         null,
         null,
         ContentValidationServiceConstants.CVS_TABULATOR_GENERAL },
      {
         ContentValidationServiceConstants.CVS_TYPE,
         null,
         "cis-dyn-selectbox_event",
         "display-ever",
         "",
         "",
         ContentValidationServiceConstants.CVS_TABULATOR_GENERAL },
      {
         ContentValidationServiceConstants.CVS_TYPE_DATA,
         null,
         null,
         null,
         null,
         null,
         ContentValidationServiceConstants.CVS_TABULATOR_GENERAL } };

   /**
    * Rows are ordered by tab: connection, validation, precheck, results, test. The timeout row
    * carries "30" as its fifth entry, the two result rows are multidialogue entries keyed by the
    * filter paths, and the last three rows repeat CVS_TEST_CONTENTTYPE with fifth and sixth
    * entries "0"/"XML", "1"/"XSL" and "7"/"HTML", one row per select box choice.
    */
   public static final String[][] CVS_WCM_PARAMS = new String[][] {
      {
         CVS_WCM_WS_URL,
         null,
         "cis-text",
         "display-ever",
         "http://{server:port}/imergo/services/ImergoService?wsdl",
         null,
         ContentValidationServiceConstants.CVS_TABULATOR_CONNECTION },
      {
         CVS_WCM_WS_TIMEOUT,
         null,
         "cis-text",
         "display-ever",
         "30",
         null,
         ContentValidationServiceConstants.CVS_TABULATOR_CONNECTION },
      {
         CVS_WCM_RULE,
         null,
         "cis-dyn-selectbox",
         "display-ever",
         null,
         null,
         ContentValidationServiceConstants.CVS_TABULATOR_VALIDATION },
      {
         ContentValidationServiceConstants.CVS_PRECHECK_CONTENTTYPE,
         null,
         "cis-dyn-selectbox",
         "display-ever",
         null,
         null,
         ContentValidationServiceConstants.CVS_TABULATOR_PRECHECK },
      {
         ContentValidationServiceConstants.CVS_RESULTS_FILTER_SUB,
         null,
         "cis-multidialogue",
         "display-ever",
         null,
         ContentValidationServiceConstants.CVS_RESULTS_FILTER_DIALOGDATA,
         ContentValidationServiceConstants.CVS_TABULATOR_RESULTS },
      {
         ContentValidationServiceConstants.CVS_RESULTS_TOTAL_SUB,
         null,
         "cis-multidialogue",
         "display-ever",
         null,
         ContentValidationServiceConstants.CVS_RESULTS_FILTER_DIALOGDATA,
         ContentValidationServiceConstants.CVS_TABULATOR_RESULTS },
      {
         CVS_TEST_LOCAL,
         null,
         "cis-text",
         "display-ever",
         null,
         null,
         ContentValidationServiceConstants.CVS_TABULATOR_TEST },
      {
         CVS_TEST_CONTENT,
         null,
         "cis-textbox",
         "display-ever",
         null,
         null,
         ContentValidationServiceConstants.CVS_TABULATOR_TEST },
      {
         CVS_TEST_CONTENTTYPE,
         null,
         "cis-selectbox",
         "display-ever",
         Integer.toString(0),
         "XML",
         ContentValidationServiceConstants.CVS_TABULATOR_TEST },
      {
         CVS_TEST_CONTENTTYPE,
         null,
         "cis-selectbox",
         "display-ever",
         Integer.toString(1),
         "XSL",
         ContentValidationServiceConstants.CVS_TABULATOR_TEST },
      {
         CVS_TEST_CONTENTTYPE,
         null,
         "cis-selectbox",
         "display-ever",
         Integer.toString(7),
         "HTML",
         ContentValidationServiceConstants.CVS_TABULATOR_TEST }
   };

   /**
    * One text row per display key, with every entry after the fourth null.
    */
   public static final String[][] CVS_RESULTS_DISPLAY = new String[][] {
      {
         ContentValidationServiceConstants.RESULT_DISPLAY_SINGLE_XML_PROJECT,
         null,
         "cis-text",
         "display-ever",
         null,
         null,
         null },
      {
         ContentValidationServiceConstants.RESULT_DISPLAY_SINGLE_XML_XSL,
         null,
         "cis-text",
         "display-ever",
         null,
         null,
         null },
      {
         ContentValidationServiceConstants.RESULT_DISPLAY_SINGLE_HTML_PROJECT,
         null,
         "cis-text",
         "display-ever",
         null,
         null,
         null },
      {
         ContentValidationServiceConstants.RESULT_DISPLAY_SINGLE_HTML_XSL,
         null,
         "cis-text",
         "display-ever",
         null,
         null,
         null },
      {
         ContentValidationServiceConstants.RESULT_DISPLAY_TOTAL_XML_PROJECT,
         null,
         "cis-text",
         "display-ever",
         null,
         null,
         null },
      {
         ContentValidationServiceConstants.RESULT_DISPLAY_TOTAL_XML_XSL,
         null,
         "cis-text",
         "display-ever",
         null,
         null,
         null },
      {
         ContentValidationServiceConstants.RESULT_DISPLAY_TOTAL_HTML_PROJECT,
         null,
         "cis-text",
         "display-ever",
         null,
         null,
         null },
      {
         ContentValidationServiceConstants.RESULT_DISPLAY_TOTAL_HTML_XSL,
         null,
         "cis-text",
         "display-ever",
         null,
         null,
         null }
   };

   /**
    * Form rows for a single results-filter or results-total child; their keys are the leaf names
    * filter() reads under each child, and the id row carries "*" as its fifth entry.
    */
   public static final String[][] CVS_RESULTS_FILTER = new String[][] {
      {
         ContentValidationServiceConstants.CVS_RESULT_FILTER_LEVEL,
         null,
         "cis-dyn-selectbox",
         "display-ever",
         null,
         null,
         null },
      {
         ContentValidationServiceConstants.CVS_RESULT_FILTER_ID,
         null,
         "cis-text",
         "display-ever",
         "*",
         null,
         null }
   };
}
