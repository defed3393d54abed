package de.elvotec.idea.bb.iolet.support;

import de.elvotec.api.CoaException;
import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.common.session.AbstractCoaSession;
import de.elvotec.idea.apiutil.common.session.CoaIoletSession;
import de.elvotec.idea.bb.base.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionUserData;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.server.ServerBroker;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.util.Requestor;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 *
 *
 *
 * <DT>The IoletSession is the database for a particular session.</DT>
 *
 * <DD>The IoletSession inherits from the Session, thus is responsible for
 * a given client.  The request/response structure handled by the Session
 * is the IoletRequest and IoletResponse.
 * These are a generalization of the SOAP message pattern, taking any number
 * of strings or objects as Parameters in the Request and returning any
 * number of strings or objects as Values in the Response.</DD>
 *
 */
@RevisionInfo( revision = "$Revision: 1.123 $",
               name = "$Name: 11.0.0.329_201201102318 $")
public class IoletSession extends Session {

  private static final long serialVersionUID = -179067796015581666L;

  private static final Logger logger = LoggerFactory.getLogger( BasicLoggerConstants.SESSION );

  /** The server broker of this session. */
  private ServerBroker serverBroker;
  /** The timeout of this session. */
  private int timeout;
  
  /**
   * processInfos Map
   *
   */
  private transient Map<String,ProcessInfo> processInfos;


  /** Creates and initializes a new session. */
  public static IoletSession newInstance( String aSessionId,
                                          Locale aLocale,
                                          SessionUserData sessionUserData ) {

    IoletSession result = new IoletSession( sessionUserData );
    result.init( aSessionId, aLocale );
    return result;
  }

  private IoletSession( SessionUserData sessionData ) {
    super( sessionData );
  }

  @Override
  public void init( String aSessionId, Locale aLocale ) {
    // The map is created before super.init, which may already reach process infos through
    // overridden methods.
    processInfos = new ConcurrentHashMap<String, ProcessInfo>();
    super.init( aSessionId, aLocale );
    // A new session starts without a broker; executeIoletRequest would throw NullPointerException
    // until setServerBroker is called.
    this.serverBroker = null;
    // 60 is the fallback timeout in minutes, used only while no user is assigned.
    this.timeout = 60;
    logger.trace( "Constructor locale={}", new Object[] { LocaleUtils.toString( this.sessionLocale ) });
  }


  /**
   * Returns the session type.
   * @return The session type.
   * @see Session#getSessionType()
   */
  @Override
  public int getSessionType() {
    return 0;
  }


  @Override
  public AbstractCoaSession getWrappedSession() {
    // The wrapper is created lazily and then reused; without synchronization, concurrent first
    // calls may each build one.
    if( this.wrapperSession == null ) {
      this.wrapperSession = new CoaIoletSession( this );
    }
    return this.wrapperSession;
  }


  @Override
  public IoletResponse executeIoletRequest( IoletRequest request ) throws Exception {
    IoletResponseImpl response = serverBroker.handleRequest( (IoletRequestImpl) request );
    // A RemoteExecutionException carried inside the response is thrown to the caller; any other
    // exception value is returned inside the response.
    if( response != null &&
        response.isException() &&
        response.getValue() instanceof RemoteExecutionException )
    {
      throw (RemoteExecutionException)response.getValue();
    }
    return response;
  }

  @Override
  public IoletResponse executeIoletRequestUnsynchronized( IoletRequest request ) throws Exception {
    // This session type has no separate unsynchronized path and delegates to the normal execution.
    return executeIoletRequest(request);
  }


  /**
   * Forces some special assertions concerning session values used in IDEA.
   * @see Session#forceSessionValueAssertions(String, Object)
   */
  @Override
  public final Object forceSessionValueAssertions( String aName, Object aValue ) {
    Object val = super.forceSessionValueAssertions( aName, aValue );
    if( aName.equals("idea.user.user") ) {
      // A different User object with the same login as the session user is replaced by the
      // session's own instance, so edits reach the session user.
      if( aValue instanceof User
          && getSessionUserData().getUser() != null
          && ((User)aValue).getLogin().equals( getSessionUserData().getUser().getLogin())
          && aValue.hashCode() != getSessionUserData().getUser().hashCode() ) {
        logger.debug( "IoletSession putValue name={} assertion: editing the user of actual session must be done on session.getUser() object", new Object[] { aName });
        val =  getSessionUserData().getUser();
      }
      // Setting the user to edit clears all dependent "idea.user." and "idea.attr." values,
      // including any set earlier.
      if( aName.equals("idea.user.user")  ) {
        logger.debug( "IoletSession putValue name={} assertion: setting the user to edit removes all dependant session values", new Object[] { aName });
        removeValues( "idea.user." );
        removeValues( "idea.attr." );
      }
    }
    return val;
  }


  @Override
  public boolean forceSessionValueAssertion( String name ) {
    return "idea.user.user".equals( name );
  }

  /**
   * Returns the timeout of this session.
   * @return The timeout of this session.
   * @see Session#getTimeout()
   */
  @Override
  public int getTimeout() {
    User userTemp = getSessionUserData().getUser();
    int result = 0;
    if( userTemp == null ) {
      result = this.timeout;
    } else if( userTemp.getSessionTimeOut() > -1 ) { // session timeout of the actual user
      result = userTemp.getSessionTimeOut();
    } else { // global session timeout
      // Converted from milliseconds to minutes, e.g. 1800000 ms gives 30.
      result = (int)(WebletSession.sessionTotalTimeout / 60000) ; // millis to minutes
    }
    return result;
  }


  /**
   * Set's the timeout for this session.
   * @param timeoutInMins The session timeout in minutes.
   * @return The old timeout.
   * @see Session#setTimeout(int)
   */
  @Override
  public int setTimeout( int timeoutInMins ) {
    // The old value is read before the field changes so that the caller gets the prior effective
    // timeout.
    int priorTimeout = getTimeout();
    this.timeout = timeoutInMins;
    if( getSessionUserData().getUser() != null ) {
      // With a user assigned, the new timeout is stored on that user too, so it takes effect
      // through getTimeout() and outlives this session.
      BAO.User().setSessionTimeOut( getSessionUserData().getUser(), timeoutInMins );
    }
    setAttribute( "rde-rd:timeoutToBeSet", Integer.toString( timeoutInMins ));
    return priorTimeout;
  }


  /**
   * Assigns a server broker to this session.  A session that does not
   * have a server broker cannot communicate to the server.
   * @param aBroker The server broker for the session.
   */
  public final void setServerBroker( ServerBroker aBroker ) {
    serverBroker = aBroker;
  }


  /**
   * Check whether the session has a broker.
   * @return True, if the session has a broker, otherwise False.
   */
  public boolean hasBroker() {
    return serverBroker != null;
  }


  /**
   * Destroys this session.
   */
  @Override
  public final void destroy() {
    // Destroys with fixed reason code 4.
    destroy( 4 );
  }


  /**
   * Stringification.
   * @return A string representation of this instance.
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {

    String ioSessionString = null;
    StringBuilder tempBuf = new StringBuilder();
    tempBuf.append( "IoletSession " );
    tempBuf.append( " Session Id = " );
    tempBuf.append( this.sessionId );
    tempBuf.append( " Session Start = " );
    tempBuf.append( new Timestamp( this.creationTime ).toString() );
    tempBuf.append( " Values = { " );

    if( this.getValues() != null ) {
      Iterator keys = this.getValues().keySet().iterator();
      while( keys.hasNext() ) {
        String tempKey = (String)keys.next();
        Object tempValue = this.getValues().get( tempKey );
        // The session is skipped when stored among its own values, because appending it would call
        // toString() recursively.
        if( tempValue != this ) {
          tempBuf.append( " { Key = " );
          tempBuf.append( tempKey );
          tempBuf.append( " Value = " );
          tempBuf.append( tempValue );
          tempBuf.append( " } " );
        }
      }
    } else {
      tempBuf.append( " null " );
    }
    tempBuf.append( " } " );

    tempBuf.append( " User = { " );

    if( this.getSessionUserData().getUser() != null ) {
      tempBuf.append( this.getSessionUserData().getUser().toString() );
    } else {
      tempBuf.append( " null " );
    }
    tempBuf.append( " } " );

    tempBuf.append( " Locale = " );

    LocaleUtils.append( tempBuf, this.sessionLocale );


    ioSessionString = tempBuf.toString();

    return ioSessionString;
  }

  
  public final void logCIS( Level aLevel, String aMessageAttribute, String aMessageValue ) {
    logger.log( aLevel, "{} {}", new Object[] { aMessageAttribute, aMessageValue });
  }




  // ////////////////////
  // //////////////////// Overridden methods present in interface ICoaSession
  // ////////////////////


  /* (non-Javadoc)
  * @see de.elvotec.idea.bb.base.Session#assignUser(java.lang.String, java.lang.String)
  */
  @Override
  public int assignUser( String userLogin, String pwd ) {
    // Iolet sessions get their user from SessionUserData at creation; every assignUser variant
    // refuses reassignment.
    throw new CoaException( "assignUser(String,String) not allowed for this type of session." );
  }
  
  
  /**
   * Not allowed for this type of session.
   * @param login
   * @param pwd
   * @param directoryService
   * @throws CoaException always
   */
  @Override
  public int assignUser(String login, String pwd, String directoryService) throws CoaException
  {
    throw new CoaException
      ("assignUser( String, String, String ) not allowed for this type of session.");
  } // end of overriden method assignUser()
  
  /**
   * Not allowed for this type of session.
   * 
   * @param login login of user to be assigned.
   * @param pwd clear text password of user to be assigned
   * @param directoryService directory service type (get this from ICoaDirectoryServiceBroker)
   * @param project id or name of project
   * @param sessionMultiplicityType one of the types in ICoaSession
   * @throws CoaException always
   */
  @Override
  public int assignUser(String login, String pwd, String directoryService,
      String project, int sessionMultiplicityType) throws CoaException
  {
    
    throw new CoaException(
        "assignUser( String, String, String ) not allowed for this type of session.");
  }// end of overriden method assignUser()

  public int assignUser( String userLogin, String pwd, boolean flag ) {
    UnsupportedOperationException e = new UnsupportedOperationException();
    // The stack trace is printed to the console before throwing, unlike the other variants, which
    // throw CoaException.
    e.printStackTrace( Console.err );
    throw e;
  }
  
  /* (non-Javadoc)
   * @see de.elvotec.idea.bb.base.Session#assignUserTrusted(java.lang.String, java.lang.String)
   */
  @Override
  public int assignUserTrusted(String login, String directoryService)
  {
    throw new CoaException
    ("assignUserTrusted(String) not allowed for this type of session.");
  }// end of overriden method assignUserTrusted()

  /**
   * Not allowed for this type of session.
   * 
   * @param login login of user to be assigned.
   * @param directoryService directory service type (get this from ICoaDirectoryServiceBroker)
   * @param project id or name of project
   * @param sessionMultiplicityType one of the types in ICoaSession
   * @throws CoaException always
   */
  @Override
  public int assignUserTrusted(String login, String directoryService,
      String project, int sessionMultiplicityType)
  {
    
    throw new CoaException
    ("assignUserTrusted(String) not allowed for this type of session.");
  }// end of overriden method assignUserTrusted()

  /* (non-Javadoc)
   * @see de.elvotec.idea.bb.base.Session#assignUserTrusted(java.lang.String)
   */
  @Override
  public int assignUserTrusted(String login)
  {
    throw new CoaException
    ("assignUserTrusted(String) not allowed for this type of session.");
  }// end of overriden method assignUserTrusted()

  /* (non-Javadoc)
   * @see de.elvotec.idea.bb.base.Session#getHttpSession()
   */
  @Override
  @Deprecated
  public HttpSession getHttpSession() {
    throw new CoaException( "getHttpSession() not allowed for this type of session." );
  }


  @Override
  public boolean hasActiveProcess()
  {
    boolean result = false;
    if( this.processInfos != null )
    {
      Iterator iterator = this.processInfos.values().iterator();
      ProcessInfo processInfo;
      
      while( iterator.hasNext() )
      {
        processInfo = (ProcessInfo)iterator.next();
        if( processInfo != null )
      {
          // Only a process whose status is "AsynchRunning" counts as active; null entries are
          // skipped.
          if( processInfo.getStatus().equals( "AsynchRunning" )) {
          result = true;
          break;
        }
      }
    }
    }
    
    return result;
  }


  
  
  @Override
  public Map<String,ProcessInfo> getProcessInfos(){
    return this.processInfos;
  }
  
  
  /**
   * Convenience method that returns the first process info of the session.
   * This is useful if only one process info is expected for this session.
   * @return first process info or null if none exists.
   */
  @Override
  public ProcessInfo getFirstProcessInfo()	{
    if( this.processInfos != null && !this.processInfos.isEmpty()) {
      // ConcurrentHashMap has no defined order, so "first" is any entry; this is meaningful only
      // when one entry exists.
      return (ProcessInfo)this.processInfos.values().iterator().next();
    } else {
      return null;
    }
  }

  /**
   * Returns the processInfos
   */
  @Override
  public Map<String,ProcessInfo> forceProcessInfos(){
    return this.processInfos;
  }
  
  
  @Override
  public ProcessInfo forceProcessKey( String aKey ){
    ProcessInfo processInfo = this.processInfos.get( aKey );
    // An unknown key discards every existing process info, resetting each report, so the session
    // holds at most one process created this way.
    if( processInfo == null ){
      
      Iterator<ProcessInfo> it = this.processInfos.values().iterator();
      while( it.hasNext() ) {
      ProcessInfo pi = it.next();
        pi.resetReport();
      }
      this.processInfos.clear();
      
      processInfo = ProcessInfo.newInstance( aKey );
      processInfo.setSessionId( getId() );
      this.processInfos.put( aKey , processInfo );
    }
    return processInfo;
  }
  
  /**
   * Sets the processInfos
   */
  @Override
  public void setProcessInfos( Map<String,ProcessInfo> aInfo)
   {
    // The old infos' reports are reset before the map is replaced; the new map is taken as is and
    // may be null.
    if( this.processInfos != null )
    {
      Iterator<ProcessInfo> it = this.processInfos.values().iterator();
      while( it.hasNext() ) {
      ProcessInfo pi = it.next();
        pi.resetReport();
      }
    }
    this.processInfos = aInfo;
  }

  
  
  /**
   * Removes one process info from the session.
   * @param processKey key of process info.
   * @return the removed process info or null if the given key is not found.
   */
  @Override
  public ProcessInfo removeProcessInfo( String processKey )	{
    ProcessInfo result = null;
    if( processKey != null && this.processInfos != null ) {
      // The removed info has its report reset before it is returned.
      result = this.processInfos.remove( processKey );
      if( result != null ) {
        result.resetReport();
      }
    }
    return result;
  }

  
  public Requestor.RequestorType getRequestorType(){
    return getSessionUserData().getRequestorType();
  }
  

}
