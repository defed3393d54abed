/*
 * Rewrites an incoming request URI using an ordered list of regex and pattern rules read from a
 * registry attribute. For the first rule whose regex matches, the capture groups become context
 * parameters and the rule's pattern is expanded by an inline function parser, which also sees the
 * request parameters plus server, port and scheme. The rule list is loaded when the service starts
 * and reloaded whenever a cluster notification carries a string action keyed
 * "request-controller-entry". RegExHelper instances are kept in a pool guarded by that pool's
 * monitor. config must run before start, because start registers with the cluster service that
 * config looks up.
 */
package de.elvotec.idea.bb.weblet;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.user.AttributeHelper;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ProxyParameterHandler;
import de.elvotec.idea.util.RegExHelper;
import de.elvotec.liveserver.inlinefunction.DefaultInlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.transport.TransportPackageHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.apache.oro.text.regex.MatchResult;

@RevisionInfo(revision="$Revision: 65605 $", name="$Name: 16.0.0.687_201612052302 $")
public class UrlModifier extends DefaultService implements MessageListener{

  /**
   * Debug output for each rule test and each capture group goes to the request-exchange logger.
   */
  private static Logger exchange_requestLogger = LoggerFactory.getLogger(LoggerConstants.EXCHANGE_REQUEST);

  /**
   * Pool of reusable regex helpers, used only while synchronized on itself; clear also takes this
   * lock while it swaps the rule list.
   */
  private final Deque<RegExHelper> regExHelperStack = new ArrayDeque<RegExHelper>();

  /**
   * Replaced as a whole list by clear, so modify iterates one consistent snapshot without locking;
   * stays null until start calls clear.
   */
  private volatile List<Data> datas;
  private TransportPackageHelper trpackageHelper;
  private ClusterCommunicationService dsClusterCommunicationService;

  public UrlModifier() {
    super();
  }

  public void config(ServiceConfigContext context) {
    super.config(context);
    // The service found here is used by start and stop, so config has to come first.
    dsClusterCommunicationService = (ClusterCommunicationService) Startup.getDiscoverSingleton().get(DSClusterCommunicationService.class);
  }

  public void start() {
    super.start();
    // Registering makes handleNotification receive cluster messages; trpackageHelper is assigned
    // before clear runs.
    dsClusterCommunicationService.registerMessageListener(this);
    trpackageHelper = TransportPackageHelper.getBaseInstance();
    clear();
  }

  public void stop() {
    super.stop();
    // Guarded because stop can run without config ever having set the service.
    if(dsClusterCommunicationService != null){
      dsClusterCommunicationService.unregisterMessageListener(this);
    }
  }


  /**
   * Reloads the rules once for each string action keyed "request-controller-entry", so a
   * notification holding two such actions reloads twice; the returned result is always the ignore
   * constant.
   */
  public NotificationResult handleNotification(Notification notification) {

    NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
    if(notification.getType() == Notification.NotificationType.NOTIFICATION){
      ActionNotification actionNotification = (ActionNotification)notification;
      Iterator<Action> actionIterator = actionNotification.iterator();
      while(actionIterator.hasNext()){
        Action action = actionIterator.next();
        if(action.getActionType() == Action.ActionType.STRING){
          StringAction stringAction = (StringAction) action;
          if("request-controller-entry".equals(stringAction.getActionKey())){
            clear();
          }
        }
      }
    }
    return result;
  }

  public String getReadableBestId() {
    return this.getClass().toString();
  }

  public int getListenerPriority() {
    // Integer.MAX_VALUE is the highest possible listener priority value.
    return Integer.MAX_VALUE;
  }

  /**
   * Hands out a pooled helper, or a new one when the pool is empty; the caller must give it back
   * through pushRegExHelper.
   */
  private RegExHelper popRegExHelper(){
    RegExHelper result = null;
    synchronized(regExHelperStack) {
      if(regExHelperStack.isEmpty()){
        result = new RegExHelper();
      } else {
        result = regExHelperStack.pop();
      }
    }
    return result;
  }

  private void pushRegExHelper(RegExHelper regExHelper){
    synchronized(regExHelperStack) {
      regExHelperStack.push(regExHelper);
    }
  }

  /**
   * Builds a fresh list from the attribute's ordered children, pairing each child's
   * "request-controller-reqgex" value with its "request-controller-pattern" value; a missing
   * attribute yields an empty list, so modify then returns null.
   */
  private void clear(){
    synchronized(regExHelperStack) {
      List<Data> newDatas = new ArrayList<Data>();
      Attribute urlRegExs = RegistryUtils.getAttribute("reddot.idea.configuration.request.request-controller-entry");
      if(urlRegExs != null){
        AttributeHelper.getInstance();
        Attribute[] regexAttrs = AttributeHelper.getOrderedChildren(urlRegExs);
        for (int i = 0; i < regexAttrs.length; i++) {
          TransportPackageHelper trpackageHelper = this.trpackageHelper;
          String regEx = TransportPackageHelper.getUserAttributeValue(regexAttrs[i], "request-controller-reqgex");
          TransportPackageHelper patternTrpackageHelper = this.trpackageHelper;
          String urlPattern = TransportPackageHelper.getUserAttributeValue(regexAttrs[i], "request-controller-pattern");
          newDatas.add(new Data(regEx,urlPattern));
        }
      }
      datas = newDatas;
      // Pooled helpers are dropped, so later pops create new ones.
      regExHelperStack.clear();
    }
  }

  /**
   * Returns the expanded pattern of the first matching rule, or null when no rule matches. For
   * example, if the helper matches "/shop/(\w+)" against the URI "/shop/books", parameters "0" and
   * "1" become "/shop/books" and "books".
   */
  public String modify(DSWebletRequest request){
    String value = request.getHttpServletRequest().getRequestURI();
    String result = null;
    RegExHelper regExHelper = popRegExHelper();
    ParameterHandlerList parameterHandlerList = new ParameterHandlerList();
    // The server name, the port as a decimal string and the scheme are added beside the request
    // parameters under the request bean.
    ParameterHandler requestParameterHandler = new ProxyParameterHandler(request.getRequestParameterHandler());
    requestParameterHandler.setParameter("server",request.getHttpServletRequest().getServerName());
    requestParameterHandler.setParameter("serverport",Integer.toString(request.getHttpServletRequest().getServerPort()));
    requestParameterHandler.setParameter("scheme",request.getHttpServletRequest().getScheme());
    parameterHandlerList.set(requestParameterHandler, NameBean.REQUEST_BEAN);
    DefaultInlineFunctionDatas basicInlineFunctionParserDatas = new DefaultInlineFunctionDatas(parameterHandlerList);
    // The parser reads from parameterHandlerList, so the context bean set inside the loop is
    // visible when the pattern is expanded.
    InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser(basicInlineFunctionParserDatas);
    for (Data data: datas) {
      
      if(!regExHelper.match(data.getRegEx(), value, false)){
        exchange_requestLogger.debug("UrlModifier:regular expression {} match {}", data.getRegEx(), value);
        continue;
      }

      exchange_requestLogger.debug("UrlModifier:regular expression {} match {}", data.getRegEx(), value);
      MatchResult matchResult = regExHelper.getMatch();
      ParameterHandler regExParameterHandler = new MapParameterHandler();
      // groups() includes group 0, the whole match, so parameter "0" is always set.
      for (int i = 0; i < matchResult.groups(); i++) {
        regExParameterHandler.setParameter(Integer.toString(i),matchResult.group(i));
        exchange_requestLogger.debug("UrlModifier:regular expression group {}:{}",i,matchResult.group(i));
      }
      parameterHandlerList.set(regExParameterHandler, NameBean.CONTEXT_BEAN);
      result = parser.replaceInlineExpression(data.getPattern());
      // Only the first match is used, so the order of the registry children decides precedence.
      break;
    }
    // The helper goes back to the pool for the next request.
    pushRegExHelper(regExHelper);
    return result;
  }

  /**
   * Immutable pair of one rule's regex and its replacement pattern.
   */
  private static class Data {
    private String regEx;
    private String pattern;

    public Data(String regEx, String pattern) {
      this.regEx = regEx;
      this.pattern = pattern;
    }

    public String getRegEx() {
      return regEx;
    }

    public String getPattern() {
      return pattern;
    }
  }

  public Priority getPriority(){
    return MessageListener.Priority.URLMODIFIER;
  }
}
