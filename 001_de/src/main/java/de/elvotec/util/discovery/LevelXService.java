package de.elvotec.util.discovery;

/**
 * A service that is not part of the fixed service list but is handed to the framework at run time
 * (e.g. by a servlet filter); it is started at whatever start level the server has reached.
 */
public interface LevelXService extends Service {
}
