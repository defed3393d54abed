/*
 * Declares the criteria of a content query, with a getter and setter for each criterion. The
 * project name is the one criterion that can only be read. Creation and validity are bounded by
 * from/to Date pairs.
 */
package de.elvotec.api.common.content;

import java.util.Date;

/**
 * The filter of a content query: project, group, name, type, status, dates and attributes.
 */
public interface CoaContentFilter {

	String getProjectName();

	long getCachingTime();

	void setCachingTime(long cachingTime);

	String getContentGroupPath();

	void setContentGroupPath(String contentGroupPath);

	String getContentName();

	void setContentName(String contentName);

	/**
	 * Content type and status are plain ints here, and this interface does not define their
	 * values.
	 */
	int getContentType();

	void setContentType(int contentType);

	Date getCreatedFrom();

	void setCreatedFrom(Date createdFrom);

	Date getCreatedTo();

	void setCreatedTo(Date createdTo);

	String getCreator();

	void setCreator(String creator);

	String getDescription();

	void setDescription(String description);

	int getStatus();

	void setStatus(int status);

	Date getValidFrom();

	void setValidFrom(Date validFrom);

	Date getValidTo();

	void setValidTo(Date validTo);
}
