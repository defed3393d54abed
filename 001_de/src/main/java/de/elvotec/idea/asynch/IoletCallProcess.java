package de.elvotec.idea.asynch;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.CommonAttributeEditorAdapter;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * 
 * implementation for a planned task executing a iolet action.
 *
 */
@RevisionInfo(revision = "$Revision: 67691 $", name = "$Name: 16.0.0.687_201612052302 $")
public class IoletCallProcess extends AuthenticatedSchedulable {
  
  /**
   * One logger for all instances; every message from a run goes to the asynchronous processing
   * channel.
   */
  private static Logger asynchronous_processingLogger =
      LoggerFactory.getLogger(LoggerConstants.ASYNCHRONOUS_PROCESSING);
  
  /**
   * <code>IOLET_ALIAS</code> the parameter name in the call parameters array, containing the iolet
   * alias
   */
  public final static String IOLET_ALIAS = "name";
  
  /**
   * <code>IOLET_METHOD</code> the parameter name in the call parameters array, containing the iolet
   * method
   */
  public final static String IOLET_METHOD = "method";
  
  /**
   * <code>IOLET_VALUE</code> the parameter name in the call parameters array, containing the iolet
   * response value
   */
  public final static String IOLET_VALUE = "value";
  
  /** The priority of this process */
  private int processPriority = Thread.MIN_PRIORITY;
  
  /**
   * Default constructor.
   */
  public IoletCallProcess() {
    super();
  }
  
  public void init() {
    
  }
  
  /** Callback to my task queue name... */
  
  @Override
  public String getTaskQueue() {
    // Every instance reports this same fixed queue name, so all iolet calls share one task queue.
    return "Iolet Calls";
  }
  
  @Override
  public String writeReport() {
    return "rde.log";
  }
  
  @Override
  public long getPreferredLeaseInterval() {
    // -1 means no lease interval; the call is a one-shot action with no running period to renew.
    return -1L; // no real running period.
  }
  
  @Override
  public int getProcessPriority() {
    return processPriority;
  }
  
  @Override
  public void setProcessPriority(int processPriority) {
    this.processPriority = processPriority;
  }
  
  /**
   * Perform the iolet call
   * 
   * @param mustRegisterThread
   *          true if thread registration is done in this call (usual)
   */
  @Override
  public void runMe(boolean mustRegisterThread) {
    
    asynchronous_processingLogger.debug("IoletCallProcess starting ", new Object[] {}); //$NON-NLS-1$//$NON-NLS-2$
    
    // ok perform
    if (mustRegisterThread) {
      // The thread is registered here only when the caller has not done it. Otherwise the already
      // registered thread just gets this session as requestor, and the finally block leaves its
      // registration alone.
      ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE, getIoletSession());
    } else {
      ThreadCenter.getThreadInfo().setRequestor(getIoletSession());
    }
    
    try {
      
      // Logged before the three keys are removed below, so the log shows the full set of call
      // parameters.
      logCallParameters("IoletCallProcess, call params");
      
      // we have to call the iolet with given parameters
      String ioletAlias = getExtraParameters().remove(IOLET_ALIAS);
      String ioletMethod = getExtraParameters().remove(IOLET_METHOD);
      String ioletValue = getExtraParameters().remove(IOLET_VALUE);
      
      // now perform the iolet call, and process result...
      if (null == ioletAlias) {
        asynchronous_processingLogger.warn("Name of iolet to be called is not supplied.", new Object[] {}); //$NON-NLS-1$
      } else {
        // let's call the iolet and process response...
        try {
          IoletRequest request = IoletRequestImpl.newInstance(ioletAlias, ioletMethod, ioletValue);
          
          // maybe there are even more parameters the iolet request might need?
          for (Map.Entry<String, String> entry : getExtraParameters().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            request.setParameter(key, value);
          }
          // The request runs under the session's authentication, the same session registered on
          // the thread above.
          IoletResponse response = getIoletSession().executeIoletRequest(request);
          if (null == response) {
            asynchronous_processingLogger.warn(
                "Iolet={} called with method=do {}, resulted in a null response ", new Object[] { ioletAlias, request }); //$NON-NLS-1$
          } else {
            asynchronous_processingLogger.debug("IoletResponse.getValue()={}", ((Object[]) response.getValue()));
          }
        } catch (Exception requestException) {
          // just log...
          asynchronous_processingLogger.info("Thrown calling Iolet={}", requestException, new Object[] { ioletAlias }); //$NON-NLS-1$
        }
      }
    } finally {
      // This mirrors the registration condition above, so a thread is unregistered only if this
      // call registered it.
      if (mustRegisterThread) {
        ThreadCenter.getInstance().unregisterThread();
      }
    }
  }
  
  @Override
  public void run() {
    // A direct run always owns its thread registration.
    runMe(true);
  }
  
  /**
   * this has no function so we turn off the setter.
   */
  public void setTerminationPriority(int priority) {
  }
  
  /**
   * Fixed at the lowest int. The setter above ignores its argument, so this value never changes.
   */
  public int getTerminationPriority() {
    // This has a fixed tP as we are not suspendable.
    // Minimal priority so we definitely do not get suspended
    return Integer.MIN_VALUE;
  }
  
  /**
   * Compare two instances of this class using the terminationPriority.
   * 
   * @param o
   *          the object to compare with
   * @return the sign of the difference of the termination priorities, or -1 if o is no asynchronous process.
   */
  public int compareTo(Object o) {
    // Returns -1 for any object that is not an asynchronous process. Two instances of this class
    // compare as 0 (equal priorities).
    int compValue = -1;
    if (o instanceof IAsynchronousProcess) {
      IAsynchronousProcess process = (IAsynchronousProcess) o;
      compValue = Integer.compare(process.getTerminationPriority(), this.getTerminationPriority());
    }
    return compValue;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable#getJobSelectAdditionalParameters()
   */
  public String[][] getJobSelectAdditionalParameters() {
    // The first three pairs mark alias, method and value as call parameters. The last three give
    // their defaults: an empty alias and value, and the method "ExecDefault".
    String[][] result = { {PlannedTaskConstants.CALL_PARAMS_PARAM, IOLET_ALIAS},
        {PlannedTaskConstants.CALL_PARAMS_PARAM, IOLET_METHOD},
        {PlannedTaskConstants.CALL_PARAMS_PARAM, IOLET_VALUE}, {IOLET_ALIAS, ""}, {IOLET_METHOD, "ExecDefault"},
        {IOLET_VALUE, ""}, };
    return result;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable#getValueChoiceProvider()
   */
  @Override
  public ValueChoiceProvider getValueChoiceProvider() {
    // A new provider is built on every call; it holds no state of its own.
    return new IoletCallValueChoiceProvider();
  }
  
  @RevisionInfo(revision = "$Revision: 67691 $", name = "$Name: 16.0.0.687_201612052302 $")
  private static class IoletCallValueChoiceProvider extends ValueChoiceProvider {
    
    private static final long serialVersionUID = -8381028947413590972L;
    
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * de.elvotec.idea.apiutil.app.process.ValueChoiceProvider#getChoiceList(de.elvotec.idea.bb.weblet
     * .support.WebletSession, de.elvotec.idea.bb.weblet.support.DSWebletRequest, java.lang.String,
     * de.elvotec.dbaccess.idea.bb.attr.Attribute)
     */
    @Override
    public String[][] getChoiceList(WebletSession session, DSWebletRequest request, String valueField, Attribute itemAttr)
        throws Exception {
      // Any field other than the three iolet keys gets an empty choice list.
      String[][] ret = new String[][] {};
      if (IOLET_VALUE.equals(valueField)) {
        ret = EMPTY_D_ARRAY;
      } else if (IOLET_ALIAS.equals(valueField)) {
        Map<String, String> ioletsMap = IoletUtils.getIoletsList(session);
        // Each row is [alias, description], taken in the map's iteration order. This matches the
        // two headers returned for the alias field.
        ret = new String[ioletsMap.size()][2];
        int index = 0;
        for (Map.Entry<String, String> entry : ioletsMap.entrySet()) {
          ret[index][0] = entry.getKey();
          ret[index++][1] = entry.getValue();
        }
      } else if (IOLET_METHOD.equals(valueField)) {
        // Method choices depend on the alias stored in a sibling attribute under the same parent.
        // With no alias chosen yet, the list is empty.
        Attribute itemRoot = itemAttr.getParent();
        String ioletAlias = findValueOf(itemRoot, IOLET_ALIAS);
        
        if (null == ioletAlias) {
          ret = EMPTY_D_ARRAY;
        } else {
          List<String[]> methods = IoletUtils.getActionsSubjectsAndMethods(ioletAlias);
          ret = new String[methods.size()][1];
          int i = 0;
          for (String[] s : methods) {
            // Only the third element of each entry is offered, so every entry must have at least
            // three elements.
            ret[i][0] = s[2];
            i++;
          }
        }
      }
      return ret;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * de.elvotec.idea.apiutil.app.process.ValueChoiceProvider#getLocalizedHeaders(de.elvotec.idea
     * .bb.weblet.support.WebletSession, java.lang.String)
     */
    @Override
    public String[] getLocalizedHeaders(WebletSession session, String valueField) {
      CisResourceBundle rsrc = session.getResourceBundle();
      String[] ret = new String[] {};
      // The header count must match the row width of getChoiceList: two for the alias, one for the
      // method, none for anything else.
      if (IOLET_ALIAS.equals(valueField)) {
        ret = new String[2];
        ret[0] = rsrc.get("lbl-val_iolet_name");
        ret[1] = rsrc.get("lbl-val_iolet_class_and_source");
      } else if (IOLET_METHOD.equals(valueField)) {
        ret = new String[1];
        ret[0] = rsrc.get("lbl-val_iolet_method");
      }
      return ret;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * de.elvotec.idea.apiutil.app.process.ValueChoiceProvider#setSelectedValueForKey(de.elvotec.
     * idea.bb.weblet .support.CommonAttributeEditorAdapter,
     * de.elvotec.idea.bb.weblet.support.WebletSession,
     * de.elvotec.idea.bb.weblet.support.DSWebletRequest,
     * de.elvotec.idea.bb.weblet.support.DSWebletResponse, java.lang.String,
     * de.elvotec.dbaccess.idea.bb.attr.Attribute)
     */
    @Override
    public void setSelectedValueForKey(CommonAttributeEditorAdapter callingWeblet, WebletSession session,
        DSWebletRequest request, DSWebletResponse response, String valueField, Attribute attr) throws Exception {
      String selectedValue = request.getParameter(PlannedTaskConstants.SELECTED_VALUE);
      // A null or empty selection leaves the attribute untouched and does not mark it changed.
      if ((null != selectedValue) && !selectedValue.isEmpty()) {
        BAO.Attribute().setValue(attr, selectedValue);
        callingWeblet.setChangedFlag(session, attr);
      }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * de.elvotec.idea.apiutil.app.process.ValueChoiceProvider#validateDirectChoiceList(de.elvotec
     * .idea.bb .weblet.support.WebletSession,
     * de.elvotec.idea.bb.weblet.support.DSWebletRequest,
     * de.elvotec.idea.bb.weblet.support.DSWebletResponse, java.lang.String,
     * de.elvotec.dbaccess.idea.bb.attr.Attribute)
     */
    @Override
    public Message validateDirectChoiceList(WebletSession session, DSWebletRequest request, DSWebletResponse response,
        String valueField, Attribute attr) throws Exception {
      Message msg = null;
      CisResourceBundle rsrc = session.getResourceBundle();
      // we do some sanity checks on the parameters the user might type in.
      if (IOLET_ALIAS.equals(valueField)) {
        // ok
      } else {
        // check for a valid iolet alias
        Attribute itemsAttr = attr.getParent();
        String ioletAlias = findValueOf(itemsAttr, IOLET_ALIAS);
        
        // Empty covers both an absent and a blank alias.
        if (StringUtils.isEmptyString(ioletAlias)) {
          msg = new Message(2, 2, "PT0030W", rsrc
              .get("msgIoletAliasNotAvailable")); //$NON-NLS-1$
        } else {
          // we have an iolet-alias and it must be valid
          BaseIolet iolet = null;
          // Any Throwable, errors included, is logged and treated as an undefined alias, so
          // validation itself never fails on a lookup.
          try {
            iolet = IoletCache.getIoletFromAlias(ioletAlias);
          } catch (Throwable e) {
            logLogger.info("", e);
          }
          if (null == iolet) {
            msg = new Message(2, 2, "PT0031W", rsrc
                .get("msgIoletNotDefinedForAlias"));
          }
        }
      }
      
      // null means the entered value passed the checks.
      return msg;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * de.elvotec.idea.apiutil.app.process.ValueChoiceProvider#getParameterNameHelpID()
     */
    @Override
    public String getParameterNameHelpID() {
      return "PT0008NH";
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * de.elvotec.idea.apiutil.app.process.ValueChoiceProvider#getParameterValueHelpID()
     */
    @Override
    public String getParameterValueHelpID() {
      return "PT0008VH";
    }
    
  }
  
}
