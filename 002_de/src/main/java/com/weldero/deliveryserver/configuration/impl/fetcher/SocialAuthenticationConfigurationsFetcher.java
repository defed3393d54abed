/*
 * Builds the social-login configurations, one per active connector under the social-authentication
 * registry subtree. For each connector, the OAuth settings of its active providers are gathered
 * into a Properties object keyed by network name, loaded into a SocialAuthConfig and paired with a
 * ConstraintsController read from the connector's ds-constraints subtree. The result maps
 * connector name to configuration; a connector whose setup throws is logged and left out while the
 * others are still built.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.authentication.socialauth.SocialAuthenticationConfiguration;
import com.weldero.deliveryserver.authentication.socialauth.SocialAuthenticationConfigurations;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.constraints.ConstraintsController;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.brickred.socialauth.SocialAuthConfig;

@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SocialAuthenticationConfigurationsFetcher implements DBStoreEntryFetcher {
  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CLUSTERING);

  private final RegistryService registryService;

  public SocialAuthenticationConfigurationsFetcher(RegistryService registryService) {
    this.registryService = registryService;
  }

  @Override
  public SocialAuthenticationConfigurations fetch() {
    Map<String, SocialAuthenticationConfiguration> result = new HashMap<String, SocialAuthenticationConfiguration>();
    ParameterHandler parameterHandler = registryService.getParameterHandler("reddot.idea.auth.socialauthentication");
    for (String child : parameterHandler.getChildren("")) {
      // A fresh Properties per connector keeps provider settings from carrying over between
      // connectors.
      Properties prop = new Properties();
      ParameterHandler connector = SubTreeParameterHandler.newInstance(parameterHandler, child);
      connector.getParameter("description");
      String connectorActive = connector.getParameter("active");
      // Inactive connectors are skipped entirely and get no entry in the result.
      if (!BasicStringTool.isPositive(connectorActive)) {
        continue;
      }
      // Providers are listed under the connector's provider child, and each provider's settings
      // sit in the subtree provider.<name>.
      for (String providerName : connector.getChildren("provider")) {
        ParameterHandler provider = SubTreeParameterHandler.newInstance(connector, "provider." + providerName);
        String active = provider.getParameter("AuthProviderActive");
        if (BasicStringTool.isPositive(active)) {
          String network = provider.getParameter("AuthServiceNetwork");
          // Key, secret and permissions fall back to the literal default when the parameter is
          // null or empty, so an empty SelectionAuthOauthK gives a consumer_key of default.
          String key = StringUtils.defaultIfEmpty(provider.getParameter("SelectionAuthOauthK"), "default");
          String secret = StringUtils.defaultIfEmpty(provider.getParameter("SelectionAuthOauthS"), "default");
          String perms = StringUtils.defaultIfEmpty(provider.getParameter("SelectionOauthPerms"), "default");
          String url = provider.getParameter("SuccessURL");

          // Property names are prefixed with the network, so network n gives n.consumer_key,
          // n.consumer_secret and n.consumer_perms; two active providers with the same network
          // leave the later provider's values.
          prop.setProperty(network + ".consumer_key", key);
          prop.setProperty(network + ".consumer_secret", secret);
          prop.setProperty(network + ".consumer_perms", perms);
          // Properties.setProperty rejects a null value, so the success URL is set only when the
          // parameter is present.
          if (url != null) {
            prop.setProperty(network + ".successurl", url);
          }
        }
      }
      // Loading the SocialAuth config and building the constraints both sit in the try, so a
      // failure in either drops only this connector.
      try {
        SocialAuthConfig config = new SocialAuthConfig();
        config.load(prop);

        ConstraintsController constraintsController =
            ConstraintsController.newInstance(new SubTreeParameterHandler(connector, "ds-constraints"));
        result.put(child, new SocialAuthenticationConfiguration(config, constraintsController));
      } catch (Exception e) {
        logger.error("RegistryDataStore.setupSocialAuthPropertiesObj - could not load social auth configuration properties", e);
      }
    }
    return new SocialAuthenticationConfigurations(result);
  }

}
