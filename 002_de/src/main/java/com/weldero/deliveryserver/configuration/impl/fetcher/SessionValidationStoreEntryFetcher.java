/*
 * Reads three session-validation switches from the path-property registry subtree and returns them
 * as one SessionValidationStoreEntry: whether validation is on, and whether the user agent and the
 * remote address take part.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.SessionValidationStoreEntry;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.util.ParameterHandler;

@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SessionValidationStoreEntryFetcher implements DBStoreEntryFetcher {

  private final RegistryService registryService;

  public SessionValidationStoreEntryFetcher(RegistryService registryService) {
    this.registryService = registryService;
  }

  @Override
  public DBStoreEntry fetch() {
    ParameterHandler parameterHandler = registryService.getParameterHandler("reddot.idea.configuration.pathproperty");
    // Each flag is a string turned into a boolean by isPositive; the three reads are independent,
    // so the user-agent or remote-address flag can be on while the active flag is off.
    boolean active = StringUtils.isPositive(parameterHandler.getParameter("sessionValidation_active"));
    boolean userAgent = StringUtils.isPositive(parameterHandler.getParameter("sessionValidation_userAgent"));
    boolean remoteAddress =
        StringUtils.isPositive(parameterHandler.getParameter("sessionValidation_remoteAddress"));
    return new SessionValidationStoreEntry(active, userAgent, remoteAddress);
  }
}
