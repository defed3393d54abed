package de.elvotec.util.discovery;

/**
 * A default service that is added to a parent service as its sub-service.
 */
public class DefaultSubService extends DefaultService implements SubService {
}
