package de.elvotec.liveserver.urn.api;

/**
 * Creates the URNs of one type of object and finds the objects they name.
 */
public interface URNStrategy {

    /**
     * @return the URN of the object
     * @throws IllegalArgumentException if the object is not of the type of this strategy
     */
    URN createURN(Object object);

    /**
     * @return the URN with the given id
     */
    URN createURN(String id);

    /**
     * @return true if the object named by the URN exists
     */
    boolean existsObject(URN urn);

    /**
     * @return the object named by the URN, or null if there is none
     */
    Object getObject(URN urn);
}
