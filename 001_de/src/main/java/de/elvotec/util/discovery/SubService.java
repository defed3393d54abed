package de.elvotec.util.discovery;

/**
 * A service that lives inside another service: it is added by its parent with
 * {@link AbstractDefaultService#add(ServiceInitContext, SubService)} and follows the parent's life cycle.
 */
public interface SubService extends Service {
}
