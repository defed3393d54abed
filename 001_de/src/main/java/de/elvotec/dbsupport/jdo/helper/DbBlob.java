package de.elvotec.dbsupport.jdo.helper;

import java.io.Serializable;

/**
 * The stored form of a blob of a persistent object: its data plus cache hints and a flag for
 * data found broken.
 */
public class DbBlob implements Serializable {
	private static final long serialVersionUID = 1L;

	private BlobData blobData;
	private boolean corrupt;
	private String cacheKey;
	private int cacheMode;

	/**
	 * Leaves the data null until setBlobData is called.
	 */
	public DbBlob() {
	}

	public DbBlob(BlobData blobData) {
		this.blobData = blobData;
	}

	/**
	 * @return the data (null if none)
	 */
	public BlobData getBlobData() {
		return blobData;
	}

	/**
	 * @return the data as held, without reading it
	 */
	public BlobData getBlobDataNoFetch() {
		// This returns the same field as getBlobData.
		return blobData;
	}

	public void setBlobData(BlobData blobData) {
		this.blobData = blobData;
	}

	public boolean getCorrupt() {
		return corrupt;
	}

	public void setCorrupt(boolean corrupt) {
		this.corrupt = corrupt;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public int getCacheMode() {
		return cacheMode;
	}

	public void setCacheMode(int cacheMode) {
		this.cacheMode = cacheMode;
	}

	public long getSize() {
		// No data counts as size 0. Data of unknown size passes its -1 through unchanged.
		return blobData == null ? 0 : blobData.getSize();
	}
}
