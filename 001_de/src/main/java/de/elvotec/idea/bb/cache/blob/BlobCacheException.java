package de.elvotec.idea.bb.cache.blob;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Exception class for blob caches.
 */
@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
  )
public class BlobCacheException
  extends RuntimeException
{
  /**
   * Only code and message are part of this exception's state; the detail is kept separately and is
   * not passed to the superclass as a cause.
   */
  private static final long serialVersionUID = -8006919252891379184L;

  // variables
  private String    code;
  /**
   * Nested exception kept for a later dump; null when none was given, and never handed to
   * getCause().
   */
  private Throwable detail;

  /**
   * Creates an exception with just an error identifier.
   * @param aCode the error identifier.
   */
  public BlobCacheException( String aCode )
  {
    code = aCode;
    detail = null;
  }

  /**
   * Creates an exception with an error identifier and a error message.
   * @param aCode the error identifier.
   * @param aMessage a user friendlay error message.
   */
  public BlobCacheException( String aCode, String aMessage )
  {
    super( aMessage );
    code = aCode;
    detail = null;
  }

  /**
   * Creates an exception with an error identifier, a error message and an exception.
   * @param aCode the error identifier.
   * @param aMessage a user friendlay error message.
   * @param aDetail an exception that is saved for later dump.
   */
  public BlobCacheException( String aCode, String aMessage, Throwable aDetail )
  {
    // The detail goes only into the field, so getCause() stays null and stack traces of this
    // exception do not show it.
    super( aMessage );
    code = aCode;
    detail = aDetail;
  }

  /**
   * Return the exception specific error code.
   * @return String the error code.
   */
  public final String getCode()
  {
    return code;
  }

  /**
   * Return the detail Exception of the exception.
   * @return Throwable the detail exception
   */
  public final Throwable getDetail()
  {
    return detail;
  }
}
