/*
 * Serializable holder for the values that an authenticator puts into the session under
 * "sso.connector.postauthentication" once it has accepted a user. Both CisAuthentication and
 * ExternalAuthentication create one. All fields are final and are set once by the constructor, and
 * only getters expose them. Serialization works only if the non-null handler, parser and
 * controller objects are themselves serializable.
 */
package com.weldero.deliveryserver.authentication.impl;

import com.weldero.deliveryserver.constraints.ConstraintsController;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;

import java.beans.ConstructorProperties;
import java.io.Serializable;

@RevisionInfo(revision = "$Revision: 62478 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PostAuthenticationData implements Serializable {
  
  /**
   * Fixed stream version; changing it makes instances serialized earlier fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The id of the directory service this user shall be fetched from, can be <code>null</code> for standard directory.
   */
  private final String directoryService;
  
  /**
   * The name of the session attribute to set after authentication.
   */
  private final String sessionAttributeName;
  
  /**
   * The value of that session attribute.
   */
  private final String sessionAttributeValue;
  
  /**
   * The user registration configuration.
   */
  private final ParameterHandler userRegistrationConfiguration;
  
  /**
   * The inline function parser used in the authentication.
   */
  private final InlineFunctionParser inlineFunctionParser;
  
  /**
   * The constraintsController object used in the authentication.
   */
  private final ConstraintsController constraintsController;

  /**
   * Maps each constructor argument to its bean property name, so that java.beans tools such as
   * XMLEncoder can rebuild an instance through this constructor despite the lack of setters.
   */
  @ConstructorProperties({ "directoryService", "sessionAttributeName", "sessionAttributeValue", "userRegistrationConfiguration", "inlineFunctionParser", "constraintsController" })
  public PostAuthenticationData(
      String directoryService,
      String sessionAttributeName,
      String sessionAttributeValue,
      ParameterHandler userRegistrationConfiguration,
      InlineFunctionParser inlineFunctionParser,
      ConstraintsController constraintsController) {
    // No argument is checked; CisAuthentication passes null for the directory service, the parser
    // and the constraints controller, so getters may return null.
    this.directoryService = directoryService;
    this.sessionAttributeName = sessionAttributeName;
    this.sessionAttributeValue = sessionAttributeValue;
    this.userRegistrationConfiguration = userRegistrationConfiguration;
    this.inlineFunctionParser = inlineFunctionParser;
    this.constraintsController = constraintsController;
  }

  @Override
  public String toString() {
    // Builds the text from the getters, so null fields appear as "null" and the attribute value is
    // included as it stands.
    return "PostAuthenticationData(directoryService=" + getDirectoryService() + ", sessionAttributeName="
        + getSessionAttributeName() + ", sessionAttributeValue=" + getSessionAttributeValue()
        + ", userRegistrationConfiguration=" + getUserRegistrationConfiguration() + ", inlineFunctionParser="
        + getInlineFunctionParser() + ", constraintsController=" + getConstraintsController() + ")";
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

  public InlineFunctionParser getInlineFunctionParser() {
    return inlineFunctionParser;
  }

  public ConstraintsController getConstraintsController() {
    return constraintsController;
  }
}
