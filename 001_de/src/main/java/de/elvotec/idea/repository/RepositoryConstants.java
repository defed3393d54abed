package de.elvotec.idea.repository;

/**
 * Constants of the repositories (document management systems).
 */
public interface RepositoryConstants {

	/**
	 * The bridges to repositories. The class of a bridge is named by the system property
	 * reddot.idea.repository.bridge.&lt;token&gt;.class; it is not part of the program.
	 */
	enum Bridge {
		/**
		 * The token forms the property name, e.g. reddot.idea.repository.bridge.livelink92.class.
		 */
		LIVELINK_9_2("livelink92");

		private final String packageToken;

		Bridge(String packageToken) {
			this.packageToken = packageToken;
		}

		/**
		 * @return the token that names the bridge in stored connector data
		 */
		public String getPackageToken() {
			return packageToken;
		}

		/**
		 * @return the class of the bridge, null if none is configured
		 */
		public String getClassname() {
			// Read on every call, so a later property change is seen.
			return System.getProperty("reddot.idea.repository.bridge." + packageToken + ".class");
		}
	}
}
