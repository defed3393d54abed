/*
 * Interface that exposes the registry service's running counts of modification starts, commits,
 * retried and failed commits and cancellations for monitoring.
 */
package com.weldero.deliveryserver.configuration.impl;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract interface RegistryServiceImplMBean
{
  public abstract long getBeginModificationCount();
  
  public abstract long getCommitFailedCount();
  
  public abstract long getCommitRetryCount();
  
  public abstract long getCancelCount();
  
  public abstract long getCommitCount();
}
