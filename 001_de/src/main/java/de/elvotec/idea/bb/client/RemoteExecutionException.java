package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Carries a failure from remote execution as plain strings (name, message, trace, iolet info), so
 * no original exception object has to be transported.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RemoteExecutionException
	extends Exception {

	/**
	 * Serial version id
	 */
	private static final long serialVersionUID = -8362959991025249460L;

	/** Our exception name */
	private String exceptionName;

	/** Our exception message */
	private String exceptionMessage;

	/** Our exception trace */
	private String exceptionTrace;

	/** Our iolet info */
	private String exceptionIoletInfo;

	/**
	 * Constructor for empty exception
	 */
	public RemoteExecutionException() {
		// A null name makes the full constructor fall back to this class's own name.
		this(null, "", "");
	}

	/**
	 * Constructor for anonymous exception
	 * 
	 * @param aMessage
	 *            Exception message
	 */
	public RemoteExecutionException(final String aMessage) {
		this(null, aMessage, "");
	}

	/**
	 * Constructor for exception
	 * 
	 * @param aName
	 *            Exception name
	 * @param aMessage
	 *            Exception message
	 */
	public RemoteExecutionException(final String aName, final String aMessage) {
		this(aName, aMessage, "");
	}

	/**
	 * Constructor for exception
	 * 
	 * @param aName
	 *            Exception name
	 * @param aMessage
	 *            Exception message
	 * @param aTrace
	 *            Exception trace
	 */
	public RemoteExecutionException(final String aName, final String aMessage, final String aTrace) {
		// Iolet info defaults to "unknown" whenever a caller does not supply it.
		this(aName, aMessage, aTrace, "unknown");
	}

	/**
	 * Constructor for exception
	 * 
	 * @param aName
	 *            Exception name
	 * @param aMessage
	 *            Exception message
	 * @param aTrace
	 *            Exception trace
	 * @param aIoletInfo
	 *            Iolet info
	 */
	public RemoteExecutionException(final String aName, final String aMessage, final String aTrace, final String aIoletInfo) {

		// The message goes both to Throwable.getMessage and to getExceptionMessage and may be null
		// when passed in as null.
		super(aMessage);
		if (aName == null) {
			// For example, new RemoteExecutionException("boom") reports
			// de.elvotec.idea.bb.client.RemoteExecutionException as its name.
			exceptionName = getClass().getName();
		}
		else {
			exceptionName = aName;
		}
		exceptionMessage = aMessage;
		// Trace is the string given by the caller; the trace of this exception is not used.
		exceptionTrace = aTrace;
		exceptionIoletInfo = aIoletInfo;
	}

	/**
	 * Get exception name
	 * 
	 * @return Exception name
	 */
	public final String getExceptionName() {
		return exceptionName;
	}

	/**
	 * Get exception message
	 * 
	 * @return Exception message
	 */
	public final String getExceptionMessage() {
		return exceptionMessage;
	}

	/**
	 * Get the iolet info, containing iolet name and hash value
	 * 
	 * @return iolet info
	 */
	public final String getExceptionIoletInfo() {
		return exceptionIoletInfo;
	}

	/**
	 * Get exception trace
	 * 
	 * @return Exception trace
	 */
	public final String getExceptionTrace() {
		return exceptionTrace;
	}
}
