package de.elvotec.db.access.manager.project.content;

/**
 * Which version of a content an operation works on.
 */
public enum ContentStatus {
	/** the final version only */
	FINALONLY(true, false),
	/** the draft version only */
	DRAFTONLY(false, false),
	/** the final version, the draft if there is no final one */
	FINALPRIORITY(true, true),
	/** the draft version, the final one if there is no draft */
	DRAFTPRIORITY(false, true);

	private final boolean isFinal;
	private final boolean fallback;

	/**
	 * isFinal picks the version tried first; fallback allows the other version when that one is
	 * missing. DRAFTONLY has both false.
	 */
	ContentStatus(boolean isFinal, boolean fallback) {
		this.isFinal = isFinal;
		this.fallback = fallback;
	}

	/**
	 * @return true if the final version is asked for (first)
	 */
	public boolean isFinal() {
		return isFinal;
	}

	/**
	 * @return true if the other version is taken when the asked one is missing
	 */
	public boolean hasFallback() {
		return fallback;
	}
}
