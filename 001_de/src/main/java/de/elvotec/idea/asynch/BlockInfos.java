/*
 * Holds blocking rules between queues as a map from a queue name to the set of queue names it
 * blocks, built from the "reddot.queue-synch" registry subtree by getCompleteBlockInfos. It also
 * carries an optional report in the row layout of AsynchronousMonitor.report, from which it counts
 * blocked queues that still have pending processes. Lookups treat blocking as mutual: a queue's
 * blockers are the queues whose sets name it plus the queues its own set names. Methods that read
 * or change the map synchronize on the instance, and snapshot copies it under that same lock.
 */
package de.elvotec.idea.asynch;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class which stores information about what processes are blocking another process
 *
 *
 */
@RevisionInfo(
	revision="$Revision: 61735 $",
	name="$Name: 16.0.0.687_201612052302 $"
)
public class BlockInfos
{
      /**
       * The sets are stored as passed in setBlocksFor, not copied, and canBlock returns them
       * directly.
       */
      private Map<String,Set<String>> queueBlocks;


      private List<String[]> report;


      public BlockInfos()
      {
           queueBlocks = new HashMap<String,Set<String>>();
      }

      /**
       * Makes a new map, but the blocker sets are shared with the source, and the report is not
       * copied.
       */
      protected BlockInfos(BlockInfos toCopy)
      {
          queueBlocks = new HashMap<String,Set<String>>(toCopy.queueBlocks);
      }

      /**
     * Sets the queues blocked by queue.
     * @param queue queue name.
     * @param blocks queues blocked by queue, may be null.
     * @return true, if blocks for queue were already set.
     */
    public boolean setBlocksFor(String queue, Set<String> blocks)
      {
           synchronized(this)
           {
                // A null set is stored as an empty set, so the queue still gets an entry. A
                // self-block is rejected before anything is stored.
                if(blocks == null)
                {
                     blocks = new HashSet<String>();
                }

                if(blocks.contains(queue))
                {
                     throw new IllegalStateException("Blocker may not block itself, queue=" + queue);
                }

                // The stored value is never null, so the result is true exactly when an earlier
                // entry for the queue was replaced.
                return queueBlocks.put(queue, blocks) != null;
           }
      }


      public void removeBlocksFor(String queue){
           synchronized(this)
           {
                queueBlocks.remove(queue);
           }
      }

      public Set<String> canBlock(String queue)
      {
           synchronized(this)
           {
                // Returns the stored set itself, or null for a queue with no entry.
                return queueBlocks.get(queue);
           }
      }


      /**
     * Is  queue, B, blocking or blocked thru queue, A.
     *
     * @param A queue name.
     * @param B queue name.
     *
     * @return true, if A is blocking or blocked thru B.
     *
     */
    public boolean isABlockableByB(String A, String B)
      {
           // True when B's set names A, or when A's set names B; the loop finds A's entry by
           // scanning every key. With {A:[B]}, both ("A","B") and ("B","A") return true.
           synchronized(this)
           {
                Set<String> blocks = queueBlocks.get(B);

                if(blocks != null && blocks.contains(A))
                {
                     return true;
                }
             for (Map.Entry<String, Set<String>> entry : queueBlocks.entrySet()) {
                  String  s = entry.getKey();
                   if(!s.equals(A))
                   {
                        continue;
                   }

                  Set<String> b = entry.getValue();
                  if(b.contains(B))
                  {
                          return true;
                  }
             }

             return false;
           }
      }


      /**
     * Who is blocking queue.
     *
     * @param queue queue name.
     *
     * @return Set of queues blocking queue.
     *
     * @see #isABlockableByB(String, String)
     *
     */
    public Set<String> setOfBlockersFor(String queue)
      {
           synchronized(this)
           {
                // With {A:[B,C], D:[A]}, the call for A collects D, because D's set names A, and
                // then B and C from A's own set. The call for B collects only A. A queue with no
                // matching entry gets an empty set.
                Set<String> ret = new HashSet<String>();

                for (Map.Entry<String, Set<String>> entry : queueBlocks.entrySet()) {
                     String  s = entry.getKey();
                      Set<String> b = entry.getValue();
                      if(b.contains(queue)) {
                              ret.add(s);
                          continue;
                      }

                     Iterator<String> bl = b.iterator();
                     while (bl.hasNext())
                     {
                       String t = bl.next();
                           if(queue.equals(s)) {
                             ret.add(t);
                         }
                     }
                }
                return ret;
           }
      }


      /**
       * Builds a fresh instance on every call. Each child of the subtree is a queue name, and each
       * entry under its QueueBlocks node adds its BlocksQueue value to that queue's set, so
       * duplicate values collapse. A queue that lists itself makes setBlocksFor throw
       * IllegalStateException out of this method.
       */
      public static BlockInfos getCompleteBlockInfos(){
           BlockInfos ret = new BlockInfos();

           ParameterHandler handler = RegistryUtils.getParameterHandler("reddot.queue-synch");
           for(String  child: handler.getChildren(""))
           {
               Set<String>     blocks = new HashSet<String>();

               ParameterHandler childHandler = SubTreeParameterHandler.newInstance(handler, child + "." + "QueueBlocks");
               for(String  block: childHandler.getChildren(""))
               {
                    String    value = childHandler.getParameter(block + "." + "BlocksQueue");
                       blocks.add(value);
               }
               ret.setBlocksFor(child, blocks);
          }

          return ret;
      }

      public void setReport(List<String[]> report)
      {
           this.report = report;
      }

      public List<String[]> getReport()
      {
           return report;
      }

 /**
     *
     * @return true, if there were/are blocks *now*.
     */
    public boolean reportHasBlockedQueues()
      {
           // A row counts only when BasicStringTool.isPositive accepts its blocked column and its
           // pending column is not the string "0". A null or empty report gives false.
           if(report == null || report.isEmpty())
           {
                return false;
           }

           for (Iterator<String[]> i = report.iterator(); i.hasNext();)
           {
                String[]       row = i.next();
                if(BasicStringTool.isPositive(row[AsynchronousMonitor.BLOCKED_COL]) && !"0".equals(row[AsynchronousMonitor.PENDING_COL]))
                {
                     return true;
                }
           }

           return false;
      }


      public int reportTotalBlockedQueues()
      {
           // Uses the same row test as reportHasBlockedQueues but counts the matching rows. A null
           // or empty report gives 0.
           int   ret = 0;

           if(report == null || report.isEmpty())
           {
                return ret;
           }

        for (String[] row : report) {
            if (BasicStringTool.isPositive(row[AsynchronousMonitor.BLOCKED_COL]) && !"0".equals(row[AsynchronousMonitor.PENDING_COL])) {
                ret++;
            }
        }

           return ret;
      }

      public static BlockInfos snapshot(BlockInfos toCopy)
      {
           // Holding the source's lock means none of its synchronized methods can change the map
           // while it is copied.
           synchronized (toCopy)
           {
             return new BlockInfos(toCopy);
           }
      }
}
