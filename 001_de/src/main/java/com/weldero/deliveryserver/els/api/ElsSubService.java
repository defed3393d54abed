/*
 * Declares the contract that ElsService loads during configuration: a single call that returns a
 * CAP ticket string for the full name passed in.
 */
package com.weldero.deliveryserver.els.api;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.SubService;

/**
 * ELS subservice definition
 */
@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract interface ElsSubService
  extends SubService
{
  public abstract String getCapTicket(String paramString);
}
