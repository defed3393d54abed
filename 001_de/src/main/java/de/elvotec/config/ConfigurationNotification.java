/*
 * Sends a cluster notification of type CONFIGURATION that names which configuration action is
 * meant.
 */
package de.elvotec.config;

import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.DefaultNotification;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ConfigurationNotification extends DefaultNotification {
	private static final long serialVersionUID = 1L;

	/**
	 * RELOAD is the only constant, so a non-null configurationType always asks for a reload.
	 */
	public static enum ConfigurationType {
		RELOAD
	}

	private ConfigurationType configurationType;

	public ConfigurationNotification(final ConfigurationType configurationType) {
		super(Notification.NotificationType.CONFIGURATION, "notification");

		this.configurationType = configurationType;
	}

	public ConfigurationType getConfigurationType() {
		return configurationType;
	}

	@Override
	public String toString() {
		return "ConfigurationNotification{" + "configurationType="
				+ configurationType + '}';
	}
}
