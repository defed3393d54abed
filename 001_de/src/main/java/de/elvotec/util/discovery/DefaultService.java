package de.elvotec.util.discovery;

/**
 * A service with the default life cycle of {@link AbstractDefaultService}; services of the service
 * list extend it and override the steps they need.
 */
public class DefaultService extends AbstractDefaultService {
}
