/*
 * Holds the settings of a social media integration as seventeen string properties and publishes
 * them to the portlet container. config and reconfig both fill them from one registry parameter
 * group, splitting the configured URL into hostname, port and two path prefixes. init puts a map
 * view of this bean under a fixed key, and destroy sets that key to null. Because the map reads
 * through the getters, values loaded by a later config or reconfig show through the same published
 * map. The setters fill the bean directly, and equals, hashCode and toString cover every property.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.socialmedia.SocialMediaVersionUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.portlet.PortletContainerStaticResources;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.beanutils.BeanMap;

@RevisionInfo( revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CommunitySystemConfig {

  /**
   * Used only for the trace, warn and debug messages in init, destroy and internConfig.
   */
  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.VIGNETTESERVICE);

  /**
   * Raw configured URL; hostname, port, getPrefix and postPrefix are derived from it in
   * internConfig.
   */
  private String url;
  private String secret;
  private String getPrefix;
  private String hostname;
  /**
   * Kept as a string; internConfig resets it to "80" on each load before parsing the URL.
   */
  private String port;
  private String postPrefix;
  private String apiKey;
  private String apiServerName;
  private String apiServerPath;
  private String password;
  private String servicePort;
  private String sharedSecret;
  private String username;
  private String viewPath;
  private String domain;
  private String site;
  private String realm;

  /**
   * Wraps this bean in a commons-beanutils BeanMap, whose keys are the property names taken from
   * the getters. For example, getGetPrefix yields the key "getPrefix". A NoClassDefFoundError is
   * only traced, so init never fails when a needed class cannot be loaded.
   */
  public void init() {
    try {
      Map m = new BeanMap(this);
      PortletContainerStaticResources.put("CommunitySystemConfig", m);
    } catch (NoClassDefFoundError e) {
      logger.trace("CommunitySystemConfig.init", e, new Object[0]);
    }
  }

  /**
   * Clears the entry that init published, under the same key, and swallows NoClassDefFoundError
   * the same way init does.
   */
  public void destroy() {
    try {
      PortletContainerStaticResources.put("CommunitySystemConfig", null);
    } catch (NoClassDefFoundError e) {
      logger.trace("CommunitySystemConfig.destroy", e, new Object[0]);
    }
  }

  /**
   * Same work as reconfig; both delegate to internConfig.
   */
  public void config(RegistryService registryService) {
    internConfig(registryService);
  }

  private void internConfig(RegistryService registryService) {
    // With no social media version, nothing is read. The fields keep their previous values, or
    // stay null if config has never loaded them.
    if (SocialMediaVersionUtils.getSocialMediaVersion() != null) {
      ParameterHandler ph = registryService.getParameterHandler("reddot.sc_medias");

      this.secret = ph.getParameter("configuration_secret");
      this.url = ph.getParameter("configuration_url");

      // Defaults are reset before parsing. An empty or malformed URL therefore leaves hostname "",
      // port "80" and both prefixes "", instead of values from an earlier load.
      this.hostname = "";
      this.port = "80";
      this.getPrefix = "";
      this.postPrefix = "";
      if (!BasicStringTool.isEmptyString(this.url)) {
        try {
          URL urlObj = new URL(this.url);
          this.hostname = urlObj.getHost();
          int urlPort = urlObj.getPort() != -1 ? urlObj.getPort() : urlObj.getDefaultPort();
          // A protocol with no default port reports -1, and port then stays "80".
          if (urlPort != -1) {
            this.port = Integer.toString(urlPort);
          }
          this.getPrefix = urlObj.getPath();
          this.postPrefix = urlObj.getPath();
        } catch (MalformedURLException e) {
          logger
            .warn(
              "CommunitySystemConfig.config: MalformedURLException url={} - Social Media Integration is not configured correctly, check Collaboration/Configuration/URL",
              new Object[] { this.url });
          logger.debug("CommunitySystemConfig.config: MalformedURLException", e, new Object[0]);
        }
      }

      // These parameters are read whatever the outcome of the URL parsing; a missing parameter
      // yields whatever getParameter returns.
      this.apiKey = ph.getParameter("configuration_video_apikey");
      this.apiServerName = ph.getParameter("configuration_video_apiservername");
      this.apiServerPath = ph.getParameter("configuration_video_apiserverpath");
      this.password = ph.getParameter("configuration_video_password");
      this.servicePort = ph.getParameter("configuration_video_serverport");
      this.sharedSecret = ph.getParameter("configuration_video_sharedsecret");
      this.username = ph.getParameter("configuration_video_username");
      this.viewPath = ph.getParameter("configuration_video_viewpath");

      this.domain = ph.getParameter("user_domain");
      // site is the only value not taken from the parameter handler; it comes from
      // SocialMediaVersionUtils.
      this.site = SocialMediaVersionUtils.getDefaultSite();
      this.realm = ph.getParameter("userauthrealm");
    }
  }

  /**
   * Re-reads every setting through the same path as config, including the reset of the URL-derived
   * defaults.
   */
  public void reconfig(RegistryService registryService) {
    internConfig(registryService);
  }

  /**
   * Getters also define the BeanMap keys that init publishes, so renaming one changes what the
   * portlet container sees.
   */
  public String getUrl() {
    return this.url;
  }

  public String getSecret() {
    return this.secret;
  }

  public String getGetPrefix() {
    return this.getPrefix;
  }

  public String getHostname() {
    return this.hostname;
  }

  public String getPort() {
    return this.port;
  }

  public String getPostPrefix() {
    return this.postPrefix;
  }

  public String getApiKey() {
    return this.apiKey;
  }

  public String getApiServerName() {
    return this.apiServerName;
  }

  public String getApiServerPath() {
    return this.apiServerPath;
  }

  public String getPassword() {
    return this.password;
  }

  public String getServicePort() {
    return this.servicePort;
  }

  public String getSharedSecret() {
    return this.sharedSecret;
  }

  public String getUsername() {
    return this.username;
  }

  public String getViewPath() {
    return this.viewPath;
  }

  public String getDomain() {
    return this.domain;
  }

  public String getSite() {
    return this.site;
  }

  public String getRealm() {
    return this.realm;
  }

  /**
   * Setters change only the field. The next config or reconfig with a social media version
   * overwrites the values they set.
   */
  public void setUrl(String url) {
    this.url = url;
  }

  public void setSecret(String secret) {
    this.secret = secret;
  }

  public void setGetPrefix(String getPrefix) {
    this.getPrefix = getPrefix;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public void setPostPrefix(String postPrefix) {
    this.postPrefix = postPrefix;
  }

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public void setApiServerName(String apiServerName) {
    this.apiServerName = apiServerName;
  }

  public void setApiServerPath(String apiServerPath) {
    this.apiServerPath = apiServerPath;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setServicePort(String servicePort) {
    this.servicePort = servicePort;
  }

  public void setSharedSecret(String sharedSecret) {
    this.sharedSecret = sharedSecret;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setViewPath(String viewPath) {
    this.viewPath = viewPath;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public void setSite(String site) {
    this.site = site;
  }

  public void setRealm(String realm) {
    this.realm = realm;
  }

  /**
   * Two instances are equal only when canEqual passes and all seventeen properties, read through
   * the getters, are pairwise equal. Two nulls count as equal, and a null never equals a non-null
   * value.
   */
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!(o instanceof CommunitySystemConfig))
      return false;
    CommunitySystemConfig other = (CommunitySystemConfig)o;
    // Asking the other object lets a subclass that overrides canEqual refuse equality with this
    // class, which keeps equals symmetric.
    if (!other.canEqual(this))
      return false;
    // Properties are compared in declaration order, and the first mismatch returns false.
    Object this$url = getUrl(); Object other$url = other.getUrl(); if (this$url == null) { if (other$url != null) return false; } else if (!this$url.equals(other$url)) return false; Object this$secret = getSecret(); Object other$secret = other.getSecret(); if (this$secret == null) { if (other$secret != null) return false; } else if (!this$secret.equals(other$secret)) return false; Object this$getPrefix = getGetPrefix(); Object other$getPrefix = other.getGetPrefix(); if (this$getPrefix == null) { if (other$getPrefix != null) return false; } else if (!this$getPrefix.equals(other$getPrefix)) return false; Object this$hostname = getHostname(); Object other$hostname = other.getHostname(); if (this$hostname == null) { if (other$hostname != null) return false; } else if (!this$hostname.equals(other$hostname)) return false; Object this$port = getPort(); Object other$port = other.getPort(); if (this$port == null) { if (other$port != null) return false; } else if (!this$port.equals(other$port)) return false; Object this$postPrefix = getPostPrefix(); Object other$postPrefix = other.getPostPrefix(); if (this$postPrefix == null) { if (other$postPrefix != null) return false; } else if (!this$postPrefix.equals(other$postPrefix)) return false; Object this$apiKey = getApiKey(); Object other$apiKey = other.getApiKey(); if (this$apiKey == null) { if (other$apiKey != null) return false; } else if (!this$apiKey.equals(other$apiKey)) return false; Object this$apiServerName = getApiServerName(); Object other$apiServerName = other.getApiServerName(); if (this$apiServerName == null) { if (other$apiServerName != null) return false; } else if (!this$apiServerName.equals(other$apiServerName)) return false; Object this$apiServerPath = getApiServerPath(); Object other$apiServerPath = other.getApiServerPath(); if (this$apiServerPath == null) { if (other$apiServerPath != null) return false; } else if (!this$apiServerPath.equals(other$apiServerPath)) return false; Object this$password = getPassword(); Object other$password = other.getPassword(); if (this$password == null) { if (other$password != null) return false; } else if (!this$password.equals(other$password)) return false; Object this$servicePort = getServicePort(); Object other$servicePort = other.getServicePort(); if (this$servicePort == null) { if (other$servicePort != null) return false; } else if (!this$servicePort.equals(other$servicePort)) return false; Object this$sharedSecret = getSharedSecret(); Object other$sharedSecret = other.getSharedSecret(); if (this$sharedSecret == null) { if (other$sharedSecret != null) return false; } else if (!this$sharedSecret.equals(other$sharedSecret)) return false; Object this$username = getUsername(); Object other$username = other.getUsername(); if (this$username == null) { if (other$username != null) return false; } else if (!this$username.equals(other$username)) return false; Object this$viewPath = getViewPath(); Object other$viewPath = other.getViewPath(); if (this$viewPath == null) { if (other$viewPath != null) return false; } else if (!this$viewPath.equals(other$viewPath)) return false; Object this$domain = getDomain(); Object other$domain = other.getDomain(); if (this$domain == null) { if (other$domain != null) return false; } else if (!this$domain.equals(other$domain)) return false; Object this$site = getSite(); Object other$site = other.getSite(); if (this$site == null) { if (other$site != null) return false; } else if (!this$site.equals(other$site)) return false; Object this$realm = getRealm(); Object other$realm = other.getRealm(); if (this$realm == null) { if (other$realm != null) return false; } else if (!this$realm.equals(other$realm)) return false; return true;
  }

  /**
   * Accepts any CommunitySystemConfig or subclass; subclasses can narrow it to keep equals
   * symmetric.
   */
  protected boolean canEqual(Object other)
  {
    return other instanceof CommunitySystemConfig;
  }

  /**
   * Uses the same properties as equals, so equal objects get equal hashes.
   */
  public int hashCode()
  {
    // Folds each property into result as result * 59 plus the property's hash, with 43 standing in
    // for null and result starting at 1. A first null property gives 1 * 59 + 43 = 102. The int
    // arithmetic wraps on overflow.
    int PRIME = 59; int result = 1; Object $url = getUrl(); result = result * 59 + ($url == null ? 43 : $url.hashCode()); Object $secret = getSecret(); result = result * 59 + ($secret == null ? 43 : $secret.hashCode()); Object $getPrefix = getGetPrefix(); result = result * 59 + ($getPrefix == null ? 43 : $getPrefix.hashCode()); Object $hostname = getHostname(); result = result * 59 + ($hostname == null ? 43 : $hostname.hashCode()); Object $port = getPort(); result = result * 59 + ($port == null ? 43 : $port.hashCode()); Object $postPrefix = getPostPrefix(); result = result * 59 + ($postPrefix == null ? 43 : $postPrefix.hashCode()); Object $apiKey = getApiKey(); result = result * 59 + ($apiKey == null ? 43 : $apiKey.hashCode()); Object $apiServerName = getApiServerName(); result = result * 59 + ($apiServerName == null ? 43 : $apiServerName.hashCode()); Object $apiServerPath = getApiServerPath(); result = result * 59 + ($apiServerPath == null ? 43 : $apiServerPath.hashCode()); Object $password = getPassword(); result = result * 59 + ($password == null ? 43 : $password.hashCode()); Object $servicePort = getServicePort(); result = result * 59 + ($servicePort == null ? 43 : $servicePort.hashCode()); Object $sharedSecret = getSharedSecret(); result = result * 59 + ($sharedSecret == null ? 43 : $sharedSecret.hashCode()); Object $username = getUsername(); result = result * 59 + ($username == null ? 43 : $username.hashCode()); Object $viewPath = getViewPath(); result = result * 59 + ($viewPath == null ? 43 : $viewPath.hashCode()); Object $domain = getDomain(); result = result * 59 + ($domain == null ? 43 : $domain.hashCode()); Object $site = getSite(); result = result * 59 + ($site == null ? 43 : $site.hashCode()); Object $realm = getRealm(); result = result * 59 + ($realm == null ? 43 : $realm.hashCode()); return result;
  }

  /**
   * Lists every property in declaration order, with null printed as "null".
   */
  public String toString()
  {
    return "CommunitySystemConfig(url=" + getUrl() + ", secret=" + getSecret() + ", getPrefix=" + getGetPrefix() + ", hostname=" + getHostname() + ", port=" + getPort() + ", postPrefix=" + getPostPrefix() + ", apiKey=" + getApiKey() + ", apiServerName=" + getApiServerName() + ", apiServerPath=" + getApiServerPath() + ", password=" + getPassword() + ", servicePort=" + getServicePort() + ", sharedSecret=" + getSharedSecret() + ", username=" + getUsername() + ", viewPath=" + getViewPath() + ", domain=" + getDomain() + ", site=" + getSite() + ", realm=" + getRealm() + ")";
  }
}
