/*
 * Reads the OTDS connection settings (WSDL URL, resource id and authenticator) from the parameter
 * handler and turns them into an OtdsClient, which is created lazily and cached per instance. As a
 * DBStoreEntry it answers cluster notifications: it ignores each one, but reports removal from the
 * store when the notification carries a registry action. TestResult is a plain holder for an
 * activation flag, an error code and a message.
 */
package com.weldero.deliveryserver.authentication.api;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.model.DefaultStoreEntry;
import com.weldero.otds.OtdsException;
import com.weldero.otds.client.OtdsClient;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.util.ParameterHandler;

import org.apache.commons.codec.binary.Base64;

@RevisionInfo(revision="$Revision: 63822 $", name="$Name: 16.0.0.687_201612052302 $")
public class OtdsAuthenticationConfiguration
  extends DefaultAuthenticationConfiguration
  implements DBStoreEntry
{
  /**
   * Set on the first getOtdsClient call and reused after that; it is only touched inside methods
   * synchronized on this instance.
   */
  private OtdsClient otdsClient;

  public OtdsAuthenticationConfiguration(String name, ParameterHandler parameterHandler)
  {
    super(name, parameterHandler);
  }

  public String getWsdlUrl()
  {
    return getParameter("otdsauthenticationwsdlurl");
  }

  public String getResourceId()
  {
    return getParameter("otdsauthenticationresourceid");
  }

  public byte[] getAuthenticator()
  {
    // The stored value is decrypted first and then Base64-decoded.
    byte[] authenticator = Base64.decodeBase64(getParameterDecrypted("otdsauthenticationauthenticator"));

    // An empty decoded array becomes null, so callers only have to check one form of a missing
    // authenticator.
    if ((authenticator != null) && (authenticator.length == 0)) {
      authenticator = null;
    }
    return authenticator;
  }

  /**
   * Because of the synchronization, concurrent first calls create only one client; if creation
   * throws, the field stays null and the next call tries again.
   */
  public synchronized OtdsClient getOtdsClient() throws OtdsException {
    if (this.otdsClient == null) {
      this.otdsClient = createOtdsClient();
    }
    return this.otdsClient;
  }

  /**
   * Builds a fresh client from the current parameters on each call and leaves the cached one
   * untouched.
   */
  public synchronized OtdsClient createOtdsClient() throws OtdsException {
    return new OtdsClient(getWsdlUrl(), getResourceId(), getAuthenticator());
  }

  public NotificationResult handleNotification(Notification notification)
  {
    // Every notification gets the same constant ignore result, so notifications never change this
    // entry.
    NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
    return result;
  }

  /**
   * Whether to drop this entry depends only on DefaultStoreEntry.containsRegistryAction for the
   * notification.
   */
  public boolean removeFromStore(Notification notification) {
    return DefaultStoreEntry.containsRegistryAction(notification);
  }

  /**
   * Read through StringUtils.isPositive, like isActive, under its own parameter key.
   */
  public boolean isIdeaAuthenticationRequired() {
    return StringUtils.isPositive(getParameter("otdsauthenticationideaauthenctication"));
  }

  /**
   * The fields are package-visible and are set only by the constructor here; activated is a
   * Boolean and may be null.
   */
  public static class TestResult
  {
    Boolean activated;
    int errorCode;
    String errorMessage;
    
    public TestResult(Boolean activated, int errorCode, String errorMessage)
    {
      this.activated = activated;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
      // Produces text such as 'activated=true / errorCode=0 / msg=null'; a null flag or message
      // prints as 'null'.
      return new StringBuilder("activated=").append(getActivated()).append(" / errorCode=").append(this.errorCode).append(" / msg=").append(this.errorMessage).toString();
    }

    public Boolean getActivated()
    {
      return this.activated;
    }

    public int getErrorCode()
    {
      return this.errorCode;
    }

    public String getErrorMessage()
    {
      return this.errorMessage;
    }
  }
}
