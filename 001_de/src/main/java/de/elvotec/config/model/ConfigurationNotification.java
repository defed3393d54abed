/*
 * Carries a configuration request, currently only RELOAD, as a cluster notification. The
 * constructor fixes the notification type to CONFIGURATION and the text to "notification" in the
 * base class, so instances differ only by their configuration type.
 */
package de.elvotec.config.model;

import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.DefaultNotification;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Notification for Configuration plugin.
 */
@RevisionInfo(
    revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $"
)
public class ConfigurationNotification extends DefaultNotification {

  private static final long serialVersionUID = 1L;

  /**
   * Type of configuration.
   */
  public enum ConfigurationType {RELOAD}

  /**
   * Type of configuration.
   */
  private ConfigurationType configurationType;

  /**
   * Constructor.
   *
   * @param configurationType configuration type.
   */
  public ConfigurationNotification(ConfigurationType configurationType) {
    super(Notification.NotificationType.CONFIGURATION, "notification");
    // Stored without any check, so a null type is accepted and shows as "null" in toString.
    this.configurationType = configurationType;
  }

  /**
   * Returns the configuration type.
   * @return configuration type.
   */
  public ConfigurationType getConfigurationType() {
    return configurationType;
  }

  @Override
  public String toString() {
    // Only the configuration type is included here; fields held by the base class are left out of
    // this text.
    return "ConfigurationNotification{"
        + "configurationType=" + configurationType
        + '}';
  }
}
