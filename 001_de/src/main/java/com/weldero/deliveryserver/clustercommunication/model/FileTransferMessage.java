/*
 * Carries a file-transfer notification of type FILETRANSFER and passes the fixed string
 * "notification" to the superclass, in the slot IoletCallMessage fills with a channel group. Each
 * of the three constructors fills its own set of fields: directory and hash; name; or project,
 * swap type, final status, locale and full path. The fields a constructor skips keep Java defaults
 * (null, 0, false). A receiver should therefore read only the getters that match the constructor
 * the sender used, and can tell which one from getFileTransferType.
 */
package com.weldero.deliveryserver.clustercommunication.model;

import com.weldero.deliveryserver.clustercommunication.api.Notification;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Locale;

@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class FileTransferMessage extends DefaultNotification {


    public static enum FileTransferType {
	    HOTDEPLOYMENT, SWAPPEDFILE, FILEDEPLOY
    }
    
    /**
	* Serial version UID
	*/
    private static final long serialVersionUID = 7302917500704572652L;
    private FileTransferType fileTransferType;
    private String name;
	private boolean finalStatus;
	private String fullPath;
	private Locale locale;
	private String project;
	private int swapType;
	private String directory;
	/**
	 * This stored long is separate from Object.hashCode(): getHashCode returns this field, not the
	 * object's identity hash.
	 */
	private long hashCode;

    /**
     * Sets only type, directory and hash, so getName, getProject, getLocale and getFullPath return
     * null, getSwapType 0 and isFinalStatus false.
     */
    public FileTransferMessage(final FileTransferType fileTransferType, final String directory, final long hashCode) {
	    super(Notification.NotificationType.FILETRANSFER,
                "notification");
	    this.fileTransferType = fileTransferType;
	    this.hashCode=hashCode;
	    this.directory=directory;
    }

	/**
	 * Sets only type and name; every other field keeps its default.
	 */
	public FileTransferMessage(final FileTransferType fileTransferType, final String name) {
		super(Notification.NotificationType.FILETRANSFER,
                "notification");
		this.fileTransferType = fileTransferType;
		this.name = name;
	}

    /**
     * Sets type, project, swapType, finalStatus, locale and fullPath, leaving name and directory
     * null and hashCode 0.
     */
    public FileTransferMessage(final FileTransferType fileTransferType, final String project, final int swapType, final boolean finalStatus,
							   final Locale locale,final String fullPath ) {
	    super(Notification.NotificationType.FILETRANSFER,
                "notification");
	    this.fileTransferType = fileTransferType;
	    this.project=project;
		this.swapType=swapType;
		this.finalStatus = finalStatus;
		this.locale=locale;
		this.fullPath= fullPath;
    }

    public FileTransferType getFileTransferType() {
    	return this.fileTransferType;
    }

	public String getName() {
		return name;
	}

	public boolean isFinalStatus() {
		return finalStatus;
	}

	public String getFullPath() {
		return fullPath;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getProject() {
		return project;
	}

	public int getSwapType() {
		return swapType;
	}

	public String getDirectory() { return directory;}

	public long getHashCode() { return hashCode;}
}
