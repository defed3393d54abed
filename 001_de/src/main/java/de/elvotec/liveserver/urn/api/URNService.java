package de.elvotec.liveserver.urn.api;

/**
 * Creates URNs of objects, parses URN strings and finds the objects URNs name.
 */
public interface URNService {

    /**
     * @return the URN of the object, by the strategy of its class
     */
    <T extends URN> T createURN(Object o);

    /**
     * Tells whether the URN names an object that exists, without returning that object.
     */
    boolean existsObject(URN urn);

    <T> T getObject(URN urn);

    /**
     * @param urnAsString <code>urn:nid:type:id</code>
     * @throws InvalidURNException if the string is no valid URN
     */
    <T extends URN> T getURN(String urnAsString);
}
