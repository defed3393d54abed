/*
 * Reacts to the process events of ProcessThread queues and decides when each queue may start its
 * next process, using the blocking rules held in blockInfos. The processors map finds queues by
 * name, and blockedQueues holds, in arrival order, the queues that are waiting because a queue
 * blocking them is running. A queue counts as blocked when any queue in its setOfBlockersFor
 * result is registered here and is running a process. Added and completed events either start a
 * queue's next process or put it at the back of blockedQueues, and a started event takes it out.
 * Most scheduling events end with report(), which builds one five-column row per queue and writes
 * a fixed-width table to the trace log.
 */
package de.elvotec.idea.asynch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.apiutil.app.process.ProcessThread;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This monitors all processors (or threads), listens for process added and completed to ensure the correct threads run at the correct time,
 * taking the blocks between queues into account.
 *
 */
@RevisionInfo(
	revision="$Revision: 61735 $",
	name="$Name: 16.0.0.687_201612052302 $"
)
public class AsynchronousMonitor implements ProcessEventListener{

     private static Logger
               asynchronous_processingLogger = LoggerFactory.getLogger(LoggerConstants.ASYNCHRONOUS_PROCESSING);

     /**
      * Each label is padded to 20 characters, and the tab stops below are built from these
      * lengths. Changing the padding of one label therefore shifts every later column.
      */
     private static final String QUEUE_NAME = "Queue name          ";
     private static final String PENDING = "Pending processes   ";
     private static final String BLOCKED = "Blocked             ";
     private static final String BLOCKED_BY = "Blocked by          ";
     private static final String PROCESS = "Process running";
     private static final int COL_1 = 0;
     private static final int COL_2 = 1;
     private static final int COL_3 = 2;
     private static final int COL_4 = 3;
     private static final int COL_5 = 4;
     private static final int COLS = 5;
     /**
      * Public indexes into the rows returned by report(). BlockInfos reads BLOCKED_COL and
      * PENDING_COL from those rows.
      */
     public static final int QUEUE_COL = COL_1;
     public static final int PENDING_COL = COL_2;
     public static final int BLOCKED_COL = COL_3;
     public static final int BLOCKED_BY_COL = COL_4;
     public static final int PROCESS_COL = COL_5;

     private static final String HEADER =  QUEUE_NAME + PENDING + BLOCKED + BLOCKED_BY + PROCESS;

     /**
      * Each tab stop is the running total of label lengths and marks where a column ends: 20, 40,
      * 60 and 80.
      */
     private static final int     TAB_BLOCKED = QUEUE_NAME.length();
     private static final int     TAB_PENDING = TAB_BLOCKED + PENDING.length();
     private static final int     TAB_BLOCKED_BY = TAB_PENDING + BLOCKED.length();
     private static final int     TAB_PROCESS = TAB_BLOCKED_BY + BLOCKED_BY.length();

     /**
      * isBlocked looks blockers up in this map, so a blocker name with no registered processor
      * never blocks anything.
      */
     private Map<String, ProcessThread> processors = new HashMap<String, ProcessThread>();
     /**
      * Starts empty and is replaced by a fresh load from the registry on each queue creation and
      * each added process. processCompleted uses whatever copy was loaded last.
      */
     private BlockInfos blockInfos = new BlockInfos();
     private List<ProcessThread> blockedQueues = new LinkedList<ProcessThread>();



     /**
      * The rules are reloaded before the queue is registered, so the next block check already sees
      * any rules configured for the new queue.
      */
     @Override
    public void queueCreated(ProcessEvent evt) {
          ProcessThread tp = (ProcessThread)evt.getSource();

          asynchronous_processingLogger.info("Queue created event received for queue:{}", tp.getQueueName());
          blockInfos = BlockInfos.getCompleteBlockInfos();
          addProcessor(tp);
     }

     @Override
    public void queueDestroyed(ProcessEvent evt) {
          ProcessThread tp = (ProcessThread)evt.getSource();
          String queue = tp.getQueueName();

          asynchronous_processingLogger.debug("Queue destroyed event received for queue:{}", queue);

          // Only the rules keyed by this queue are dropped, and only from this in-memory copy.
          // Once the processor is removed, isBlocked also ignores any other rule that still names
          // this queue.
          blockInfos.removeBlocksFor(queue);
          processors.remove(queue);
          blockedQueues.remove(tp);
     }

     @Override
    public void processAddedToQueue(ProcessEvent evt) {
          ProcessThread tp = (ProcessThread)evt.getSource();
          IAsynchronousProcess proc = evt.getProcess();
          tp.addProcess(proc);
          blockInfos=BlockInfos.getCompleteBlockInfos();
          String queue = tp.getQueueName();

          asynchronous_processingLogger.info("Process Added event received for queue:{}", queue);

          // Reloads the rules on every added process and then asks who blocks this queue; the
          // result is an empty set, never null, when no rule applies.
          Set<String> blockers = blockInfos.setOfBlockersFor(queue);
          if (!isBlocked(blockers))
          {
               asynchronous_processingLogger.info("Process Added event received for queue:{}Queue not blocked, can run available process.", queue);

               //not blocked by anyone, run the queue

               if (!tp.isRunningAProcess())
               {
                    // Only an idle queue is started here. A busy queue picks up the new process
                    // when processCompleted runs for it.
                    tp.runNextProcess();
               }
          }
          else if (!blockedQueues.contains(tp))
          {
               asynchronous_processingLogger.info("Process Added event received for queue:{}Queue blocked and is not currently noted as such.", queue);
               // The contains check keeps each queue in the wait list at most once, so it holds a
               // single place in the FIFO order.
               blockedQueues.add(tp);
          }
          report();
     }

     @Override
    public void processCompleted(ProcessEvent evt) {
          ProcessThread tp = (ProcessThread)evt.getSource();
          tp.setShouldRun(false);
          String queue = tp.getQueueName();

          asynchronous_processingLogger.info("Process Completed event received for queue:{}", queue);
          asynchronous_processingLogger.info("Process Completed event received for queue:{}Checking for unblocked queues that can run", queue);
          // Waiting queues are checked front to back. Any queue whose blockers are all idle and
          // that has queued tasks is started; queues that still have a running blocker keep their
          // place.
          for(ProcessThread btp:blockedQueues)
          {
               if (!isBlocked(blockInfos.setOfBlockersFor(btp.getQueueName())))
               {
                    asynchronous_processingLogger.info("Process Completed event received for queue:{}Queue:{} was blocked and can now run.", queue, btp.getQueueName());

                    if (btp.getQueuedTaskCount() > 0)
                         {
                           btp.runNextProcess();
                         }
               }
          }

          // A queue that is already waiting keeps its current place, and a queue marked to
          // terminate is not run again.
          if (!blockedQueues.contains(tp) && !tp.isToTerminate())
          {
               asynchronous_processingLogger.info("Process Completed event received for queue:{}Adding to back of queue (maintain FIFO queue)", queue);

               //need to maintain the FIFO queue, may still have pending processes.

               if (isBlocked(blockInfos.setOfBlockersFor(tp.getQueueName())))
               {
                    blockedQueues.add(tp);
               }
               else
               {
                    tp.runNextProcess();
               }
          }
          report();
     }

     @Override
    public void processStarted(ProcessEvent evt) {
          ProcessThread tp = (ProcessThread)evt.getSource();
          String queue = tp.getQueueName();

          asynchronous_processingLogger.info("Process Started event received for queue:{}Queue removed from FIFO queue.", queue);
          // List.remove does nothing for a queue that was not waiting, so every started event can
          // call it.
          blockedQueues.remove(tp);
          report();
     }

     @Override
    public void queuePaused(ProcessEvent evt) {
          // Pausing and restarting a queue are only logged here; they do not change blockedQueues
          // or start anything.
          ProcessThread pt = (ProcessThread)evt.getSource();
          String queue = pt.getQueueName();

          asynchronous_processingLogger.info("Queue Paused event received for queue:{}", queue);
     }

     @Override
    public void queueRestarted(ProcessEvent evt) {
          ProcessThread pt = (ProcessThread)evt.getSource();
          String queue = pt.getQueueName();

          asynchronous_processingLogger.info("Queue Restarted event received for queue:{}", queue);
     }

     @Override
    public void forceProcess(ProcessEvent evt) {
          ProcessThread pt = (ProcessThread)evt.getSource();

          asynchronous_processingLogger.debug("Queue:{}Attempting to force process", pt.getQueueName() );

          // Skips the block check on purpose. A waiting, idle queue with queued tasks runs its
          // next process even while a blocker is running, and it stays in the list until its
          // started event arrives.
          if (blockedQueues.contains(pt) && !pt.isRunningAProcess())
          {
                  if (pt.getQueuedTaskCount() > 0)
                  {
                      asynchronous_processingLogger.debug("Queue:{}Not running a job, has jobs to run and will attempt to run the next one", pt.getQueueName());
                      pt.runNextProcess();
                  }
          }
          report();
     }

     //forces all blocked processes.
     @Override
    public void forceAllProcesses(ProcessEvent evt) {
          // event type of a force process event
          evt.setEventType(7);

          // The one event object is reused for every waiting queue with a new source each time, so
          // when this returns the caller's event has the last queue as its source.
          for(Object o: blockedQueues)
          {
                  evt.setSource(o);
                  forceProcess(evt);
          }
     }

     public BlockInfos getSnapshot(){
          // The copy is a new map over the same blocker sets, made while holding the lock on the
          // current BlockInfos.
          return BlockInfos.snapshot(blockInfos);
     }

     public void addProcessor(ProcessThread tp) {
          String queue = tp.getQueueName();
          asynchronous_processingLogger.info("processor (queue) added, queue:{}", queue);
          // A second queue with the same name replaces the earlier processor.
          processors.put(queue , tp);
     }

     public List<String[]> report(){

          List<String[]> ret = new ArrayList<String[]>();

          StringBuilder buff= new StringBuilder();
          buff.append("\nProcessor Details\n");
          buff.append("-----------------\n");
          buff.append(HEADER);
          buff.append("\n");

          for (Map.Entry<String,ProcessThread> entry : processors.entrySet())
          {
               String[] cols = new String[COLS];
               String name = entry.getKey();
               ProcessThread processor = entry.getValue();

               String displayName = name;
               // Names of 20 or more characters are cut to 17 characters plus "...". For example,
               // a 25-character name becomes exactly 20 characters, the width of column one.
               if (displayName.length()>= BLOCKED.length())
               {
                    displayName = displayName.substring(0,BLOCKED.length() - 3)+"...";
               }

               Set<String> blockers = blockInfos.setOfBlockersFor(name);

               cols[0]= displayName;
               cols[1] =Integer.toString(processor.getQueuedTaskCount());
               cols[2] = Boolean.toString(isBlocked(blockers));
               cols[3] = blockers.toString();
               cols[4] = processor.getRunningProcessID();

               buff.append(formatReport(cols));
               buff.append("\n");

               StringBuilder bBuff= new StringBuilder();
               for (String s : blockers)
               {
                    bBuff.append(s).append("\n");
               }
               cols[3]= bBuff.toString();
               ret.add(cols);
          }
          // The rows are returned whether or not trace is on. Only the log output depends on it,
          // and StringTokenizer drops the blank lines and logs each remaining line on its own.
          if(asynchronous_processingLogger.isTraceEnabled()) {
	          StringTokenizer st = new StringTokenizer(buff.toString(),"\n");
	          if (st.hasMoreTokens())
	          {
	               asynchronous_processingLogger.trace("{}", st.nextToken());
	          }
	          while (st.hasMoreTokens())
	          {
	               asynchronous_processingLogger.trace("{}", st.nextToken());
	          }
          }
          return ret;
     }

     /**
      * Returns true as soon as one blocker is registered and running a process. With blockers {A,
      * B}, where A is unknown and B is running, the result is true; an empty set gives false
      * straight away.
      */
     private boolean isBlocked(Set<String> blockers){
          boolean ret = false;
          if (blockers.isEmpty())
          {
               return ret;
          }

          for (String  b: blockers)
          {
               ProcessThread processor = processors.get(b);

               if (processor == null)
               {
                    ret = false;
               }
               else
               {
                    if (processor.isRunningAProcess())
                    {
                         ret = true;
                         break;
                    }
               }
          }
          return ret;
     }

     /**
      * Needs at least five parts. Each of the first four is padded up to its tab stop and the
      * fifth is added with no padding, so "Q1", "3", "true", "[Q2]", "p7" puts "3" at position 20
      * and "p7" at 80.
      */
     public static String formatReport(String[] parts){
          StringBuilder buff = new StringBuilder();
          appendWithSpaces(buff, parts[COL_1], TAB_BLOCKED);
          appendWithSpaces(buff, parts[COL_2], TAB_PENDING);
          appendWithSpaces(buff, parts[COL_3], TAB_BLOCKED_BY);
          appendWithSpaces(buff, parts[COL_4], TAB_PROCESS);
          buff.append(parts[COL_5]);
          return buff.toString();
     }

     /**
      * Pads the whole buffer, not just the appended value, and never truncates. A value that runs
      * past its stop gets no padding and pushes every later column to the right.
      */
     private static void appendWithSpaces(StringBuilder buff, String toAppend, int tab)
     {
          buff.append(toAppend);
          while (buff.length() < tab)
          {
               buff.append(' ');
          }
     }
}
