/*
 * Holds the string constants that describe a queue-synchronisation monitor dialogue as tables.
 * Each row of DIALOGUE_DEFINITION and BLOCKS_DIALOGUE_DEF has seven columns. The cis-dyndialogue
 * row refers to "BLOCKS_DIALOGUE_DEF", which is also the value of BLOCKS_DIALOGUE_DEFINITION and
 * the name of the nested table. Renaming that table therefore means changing both strings.
 */
package de.elvotec.idea.asynch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface QueueSynchronisationConstants  extends AttributeConstants {
  public static final String ROOT = "reddot.queue-synch";
  public static final String RESOURCE_PREFIX = "QueueSynch";

	// Field Names
	public final static String PLANNED_TASK_DATA = "planned.task.data";
	
	// Tabs and Control Blocks
	public final static String MONITOR_TAB	    		= "MonitorTab";
	public final static String BLOCKS        = "QueueBlocks";
	
	public final static String BLOCKS_QUEUE	    	 = "BlocksQueue";
	
	/**
	 * Must stay equal to the name of the array below and to the token used in DIALOGUE_DEFINITION.
	 */
	public final static String BLOCKS_DIALOGUE_DEFINITION = "BLOCKS_DIALOGUE_DEF";
	
	// Definitions
  
  public final static String[][] BLOCKS_DIALOGUE_DEF = {
    { BLOCKS_QUEUE, null, "cis-text", "display-edit-readonly", null, null, MONITOR_TAB },
    { BLOCKS_QUEUE, "iqsynch::listAvailableQueues", "cis-param-button", 
      "display-ever", "select", "ChooseQueue", MONITOR_TAB }
  };

	/**
	 * Its second row embeds the BLOCKS_DIALOGUE_DEF table.
	 */
	public final static String[][] DIALOGUE_DEFINITION = {
		{ "description", null, "cis-textbox", "display-ever", "", null, MONITOR_TAB },
    { BLOCKS, null, "cis-dyndialogue", "display-ever", null, "BLOCKS_DIALOGUE_DEF", "#" + MONITOR_TAB }
  };

}
