package de.elvotec.db.access.manager.project.content;

import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.xmaps.content.StandardContent;

import java.util.HashSet;
import java.util.Set;

/**
 * Identifies a content by its full path (group path and name) and version (status), with the data
 * a content list shows.
 */
public class ContentIdentity extends ObjectIdentityImpl<StandardContent> {
	private static final long serialVersionUID = 1L;

	private final ContentStatus contentStatus;
	private String seindex;
	private int synchId;
	private Set<String> locales;

	public ContentIdentity(DBIdent dbIdent, String fullPath, ContentStatus contentStatus) {
		super(dbIdent, fullPath);
		this.contentStatus = contentStatus;
	}

	/**
	 * @return the identity of the given content version
	 */
	public static ContentIdentity newInstance(StandardContent content) {
		ContentIdentity result = new ContentIdentity(content.getDbIdent(), BAO.StandardContent().getFullPath(content),
		                                             content.getFinalStatus() ? ContentStatus.FINALONLY : ContentStatus.DRAFTONLY);
		result.setDatabaseId(content.getDatabaseId());
		result.seindex = content.getSeindex();
		result.synchId = content.getSyncId();
		// Empty, not null, when the content has no localized values; only the constructor leaves
		// it null.
		result.locales = new HashSet<String>();
		if (content.getLocvalues() != null) {
			result.locales.addAll(BAO.ContentLocalizedValueSet().getLocaleKeys(content.getLocvalues()));
		}
		return result;
	}

	public String getFullPath() {
		return (String) getKey();
	}

	/**
	 * @return the identifier of the content (its full path)
	 */
	public String getIdentifier() {
		return getFullPath();
	}

	public ContentStatus getContentStatus() {
		return contentStatus;
	}

	public String getSeindex() {
		return seindex;
	}

	public int getSynchId() {
		return synchId;
	}

	/**
	 * @return the language keys the content has data for, null if not known
	 */
	public Set<String> getLocales() {
		return locales;
	}

	@Override
	public boolean equals(Object obj) {
		// The status must match too, so the final and draft identities of one path differ. super
		// already checked the class, so the cast holds.
		return super.equals(obj) && ((ContentIdentity) obj).contentStatus == contentStatus;
	}

	@Override
	public int hashCode() {
		// Includes the status so that the hash agrees with equals.
		return super.hashCode() * 31 + (contentStatus == null ? 0 : contentStatus.hashCode());
	}
}
