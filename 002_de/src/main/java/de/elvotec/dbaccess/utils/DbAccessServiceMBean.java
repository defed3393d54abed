/*
 * Management interface that reports counts of begun, ended and currently open transactions.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "")
public interface DbAccessServiceMBean
{
  long getCounterTransactionsBegin();
  
  long getCounterTransactionsEnd();
  
  long getCounterTransactionsOpen();
  
}
