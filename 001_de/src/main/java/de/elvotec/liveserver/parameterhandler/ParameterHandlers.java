package de.elvotec.liveserver.parameterhandler;

import de.elvotec.idea.util.ParameterHandler;

/**
 * Gives the parameter handler for a {@link NameBean}, i.e. for the source (and source infos) it names.
 */
public interface ParameterHandlers extends Iterable<ParameterHandler> {

    /**
     * @return the parameter handler for the source of the name bean, or null if there is none
     */
    ParameterHandler get(NameBean nameBean);
}
