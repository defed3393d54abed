/*
 * Adds nothing to DefaultAuthenticationConfiguration; it only gives external authentication
 * settings their own type, built from the same name and parameter handler.
 */
package com.weldero.deliveryserver.authentication.api;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;

@RevisionInfo(revision="$Revision: 62390 $", name="$Name: 16.0.0.687_201612052302 $")
public class ExternalAuthenticationConfiguration
  extends DefaultAuthenticationConfiguration
{
  public ExternalAuthenticationConfiguration(String name, ParameterHandler parameterHandler)
  {
    super(name, parameterHandler);
  }
}
