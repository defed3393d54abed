package de.elvotec.common.revision;

/**
 * The values of a {@link RevisionInfo} annotation read from a class file.
 */
public class RevisionInfoBean {

	private String revision;
	private String name;

	public RevisionInfoBean() {
	}

	public RevisionInfoBean(String revision, String name) {
		this.revision = revision;
		this.name = name;
	}

	/**
	 * @return true if the class has a revision info
	 */
	public boolean hasInfo() {
		// Either value alone counts; a bean from the no-argument constructor gives false.
		return revision != null || name != null;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
