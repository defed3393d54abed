package de.elvotec.xmaps.searchengine.indexingconnector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.util.ParameterHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The abstract base class for all testers in the indexing connector framework.
 */
@RevisionInfo(revision = "$Revision: 62181 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AbstractIndexingConnectorTest implements IndexingConnectorConstants {

	/**
	 * The class holding settings which are in the scope of a certain tester.
	 */
	protected class RemoteSettings {

		/**
		 * The remote report.
		 */
		private String remoteReport;

		/**
		 * The settings for this tester.
		 */
		private Map<String, String> settings;

		/**
		 * Flag indicating whether there are any configuration variables which
		 * should be considered.
		 */
		private boolean settingsAvailable = false;

		/**
		 * Creates an instance of RemoteSettings.
		 */
		public RemoteSettings() {

			// A plain HashMap, so a later put or putAll with an existing key replaces the earlier
			// value, and null keys and values are accepted.
			settings = new HashMap<String, String>();
		}

		/**
		 * Sets the remote report.
		 * 
		 * @param report
		 *            the remote report to set.
		 */
		public void setReport(final String report) {

			// Nothing here is checked: the report may be null, and each call replaces the previous
			// report.
			remoteReport = report;
		}

		/**
		 * Sets one remote setting.
		 * 
		 * @param key
		 *            the key to the remote setting.
		 * @param value
		 *            the value of the remote setting.
		 */
		public void setRemoteSetting(final String key, final String value) {

			settings.put(key, value);
		}

		/**
		 * Add several settings.
		 * 
		 * @param additionalSettings
		 *            a map of settings to add
		 */
		public void addRemoteSettings(final Map<String, String> additionalSettings) {

			// Entries from the supplied map overwrite settings with equal keys. A null map throws
			// a NullPointerException.
			settings.putAll(additionalSettings);
		}

		/**
		 * Sets the flag indicating whether there are any configuration
		 * variables which should be considered.
		 * 
		 * @param settingsAvailable
		 *            the flag to set
		 */
		public void setSettingsAvailable(final boolean settingsAvailable) {

			// This flag is kept apart from the map contents, so it can be true while
			// getRemoteSettingSize() is zero, or false while settings exist.
			this.settingsAvailable = settingsAvailable;
		}

		/**
		 * Returns the remote report.
		 * 
		 * @return the remote report.
		 */
		public String getReport() {

			return remoteReport;
		}

		/**
		 * Gets the specified setting.
		 * 
		 * @param key
		 *            the key to the remote setting.
		 * @return the value of the remote setting.
		 */
		public String getRemoteSetting(final String key) {

			// Returns null both for an unknown key and for a key stored with a null value.
			return settings.get(key);
		}

		/**
		 * Returns the flag indicating whether there are any configuration
		 * variables which should be considered.
		 * 
		 * @return the flag
		 */
		public boolean isSettingsAvailable() {

			return settingsAvailable;
		}

		/**
		 * Returns the remote setting size.
		 * 
		 * @return the remote setting size.
		 */
		public int getRemoteSettingSize() {

			return settings.size();
		}
	}

	/**
	 * The configuration of the connector instance which has to be tested.
	 */
	protected ParameterHandler configuration;

	/**
	 * The IoletSession inside which the tester is invoked.
	 */
	protected IoletSession session;

	/**
	 * The instance of the RemoteSettings which has to be filled by the tester.
	 */
	protected RemoteSettings remoteSettings = new RemoteSettings();

	/**
	 * Creates a new instance of AbstractIndexingConnectorTest.
	 * 
	 * @param session
	 *            the iolet session
	 * @param confAttr
	 *            the configuration attribute
	 */
	public AbstractIndexingConnectorTest(final IoletSession session, final Attribute confAttr) {

		this.session = session;
		// The configuration is read from the registry source of the supplied attribute. Every
		// parameter lookup in this class goes through this handler.
		this.configuration = new AttributeParameterHandler(confAttr,
				AttributeConstants.Source.REGISTRY);
		this.configuration.getName();
	}

	/**
	 * Returns the IoletSession inside which the tester is invoked.
	 * 
	 * @return the IoletSession
	 */
	protected IoletSession getSession() {

		return this.session;
	}

	/**
	 * Creates the test report of this tester. Has to be implemented in
	 * subclasses, to perform the actual test.
	 * 
	 * @return Returns the report of the test.
	 */
	protected abstract String createTestReport();

	/**
	 * Parses the comma separated list of projects and returns a list of single
	 * project names.
	 * 
	 * @return the <code>List</code> filled with all specified project names.
	 */
	protected List<String> getProjectNames() {

		List<String> projectNames = new ArrayList<String>();
		// StringTokenizer throws a NullPointerException on a null string, so the projects
		// parameter must be present before this method is called.
		String localProjects = this.configuration.getParameter(PROJECTS);
		// Empty tokens are skipped and names are not trimmed. For example "a,,b" gives [a, b], and
		// "a, b" gives [a, " b"] with the leading space kept. An empty parameter gives an empty
		// list.
		StringTokenizer st = new StringTokenizer(localProjects, ",");
		while (st.hasMoreTokens()) {
			String prjName = st.nextToken();
			projectNames.add(prjName);
		}

		return projectNames;
	}

	/**
	 * Collects all template names belonging to this tester and returns them as
	 * a list.
	 * 
	 * @return the <code>List</code> of all template names.
	 */
	protected List<String> getTemplatenames() {

		List<String> templateNames = new ArrayList<String>();
		String templateName;
		// The list gets one entry per child of xml-templates, so its size always equals the number
		// of children.
		for (String child : this.configuration.getChildren("xml-templates")) {
			templateName = this.configuration.getParameter("xml-templates." + child + ".xml-alias");
			templateNames.add(templateName);
		}

		return templateNames;
	}

	/**
	 * Prints the supplied exception stack trace to a string
	 * 
	 * @param t
	 *            the throwable which has to be printed out
	 * 
	 * @return the stacktrace
	 */
	protected String exceptionToString(final Throwable t) {

		StringBuilder sb = new StringBuilder("");
		PrintWriter pw = null;
		String trace = null;

		try {
			// The bytes are turned back into text with the platform default charset.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			pw = new PrintWriter(baos);
			t.printStackTrace(pw);
			// The flush has to run before baos.toString(); otherwise characters still buffered in
			// the PrintWriter would be missing from the trace.
			pw.flush();
			trace = baos.toString();
		} finally {
			// Closing the PrintWriter also closes the in-memory stream, which holds no system
			// resource. The trace has already been copied by then.
			if (pw != null) {
				pw.close();
			}
		}
		if (null != trace) {
			// Splitting on "\n" drops empty lines, and any '\r' from a CRLF separator stays at the
			// end of the line. Each line gets a newline and a tab in front of it, so the result
			// starts with "\n\t". For example "A\nB" gives "\n\tA\n\tB".
			StringTokenizer st = new StringTokenizer(trace, "\n");
			while (st.hasMoreTokens()) {
				sb.append("\n\t").append(st.nextToken());
			}
		}
		return sb.toString();
	}
}
