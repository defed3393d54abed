package com.weldero.deliveryserver.authentication;

import com.weldero.deliveryserver.constraints.ConstraintsController;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;

import java.beans.ConstructorProperties;
import java.io.Serializable;

/**
 * Holds data for the userregistration and directory service. 
 * 
 */

@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public class PostAuthenticationData implements Serializable {

  /**
   * The serial uid
   */
  private static final long serialVersionUID = 1L;

  // the name of diectory service to be used for post authentication
  private String directoryService;

  // name of a session attribute to be set after a successful login
  private String sessionAttributeName;

  /**
   * Set as a session attribute only when both name and value are non-empty.
   */
  private String sessionAttributeValue;

  // this is the parameter handler for the user registration in the database
  private ParameterHandler userRegistrationConfiguration;

  // parser for the inline expressions of the user registration
  private InlineFunctionParser inlineFunctionParser;

  //a sessionconstraint object
  private ConstraintsController constraintsController;

  /**
   * constraintsController is left out of the text.
   */
  @Override
  public String toString() {
    return "PostAuthenticationData{" + "directoryService=" + directoryService + ", sessionAttributeName=" + sessionAttributeName + ", sessionAttributeValue=" + sessionAttributeValue + ", userRegistrationConfiguration=" + userRegistrationConfiguration + ", inlineFunctionParser=" + inlineFunctionParser + '}';
  }

  /**
   * Names map the constructor arguments to the getters, in argument order. Reorder both together.
   */
  @ConstructorProperties({"directoryService","sessionAttributeName","sessionAttributeValue","userRegistrationConfiguration","inlineFunctionParser","constraintsController"})
  public PostAuthenticationData(String directoryService, String sessionAttributeName, String sessionAttributeValue, ParameterHandler userRegistrationConfiguration, InlineFunctionParser inlineFunctionParser, ConstraintsController constraintsController) {
    this.directoryService = directoryService;
    this.sessionAttributeName = sessionAttributeName;
    this.sessionAttributeValue = sessionAttributeValue;
    // Must not be null when this object reaches Authenticator.tryAuthentication, which reads
    // "create" from it.
    this.userRegistrationConfiguration = userRegistrationConfiguration;
    this.inlineFunctionParser = inlineFunctionParser;
    this.constraintsController = constraintsController;
  }

  public String getDirectoryService() {
    return directoryService;
  }

  public String getSessionAttributeName() {
    return sessionAttributeName;
  }

  public String getSessionAttributeValue() {
    return sessionAttributeValue;
  }

  public ParameterHandler getUserRegistrationConfiguration() {
    return userRegistrationConfiguration;
  }

  /**
   * Null turns off updating and creating users from SSO data.
   */
  public InlineFunctionParser getInlineFunctionParser() {
    return inlineFunctionParser;
  }

  /**
   * Kept in the session only when its mode is EVERYREQUEST.
   */
  public ConstraintsController getConstraintsController() {
    return constraintsController;
  }

}
