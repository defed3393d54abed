package de.elvotec.liveserver.weblet;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.dbaccess.tagging.TagAggregation;
import de.elvotec.dbaccess.tagging.TagAggregationRecord;
import de.elvotec.liveserver.tagging.impl.TagAggregationRule;
import de.elvotec.liveserver.tagging.impl.TaggingConfiguration;
import de.elvotec.liveserver.tagging.impl.TaggingConfigurationImpl;
import de.elvotec.liveserver.tagging.impl.TimePattern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RevisionInfo(revision = "$Revision: 1.10 $", name = "$Name: 11.0.0.329_201201102318 $")
public class TagAggregationContext implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/** tag configuration list. */
	private List<TaggingConfiguration> tagConfList;
	
	/** Aggregate tag list. */
	private List<TagAggregation> tagAggregationList;
	
	/** Aggregate tag item list. */
	private List<TagAggregationRecord> tagAggregationRecordList;
	
	/** current selected TagAggregation. */
	private TagAggregation currentTagAggregation;
	
	/** current selected TagAggregationRecord. */
	private TagAggregationRecord currentTagAggregationRecord;
	
	/** filtered list of startTime. */
	private List startTimeList;
	
	/** selected project. */
	private String project; 
	
	/** selected configuration. */
	private String configurationName;
	
	/** selected storageProject */ 
	private String storageProject;
	
	/** is manual edit flag. */
	private boolean isManualEdit;
	
	/** index of results list */
	private int startIndex;
	
	/**
	 * Constructor.
	 * @param confList
	 * @param prj String
	 * @param configName String
	 * 
	 */
	public TagAggregationContext(List<TaggingConfiguration> confList, String prj, String configName) {
		this.tagConfList = confList;
		this.project = prj;
		this.configurationName = configName;
		this.startIndex = 0;
	}
	
	
	/**
	 * set project.
	 * 
	 * @param prj String
	 */
	public void setProject(String prj) {
		this.project = prj;
	}
	
	/**
	 * get project.
	 * 
	 * @return String
	 */
	public String getProject() {
		return this.project;
	}
	
	/**
	 * set storage project.
	 * 
	 * @param prj String
	 */
	public void setStorageProject(String prj) {
		this.storageProject = prj;
	}
	
	/**
	 * get storage project.
	 * 
	 * @return String
	 */
	public String getStorageProject() {
		return this.storageProject;
	}
	
	/**
	 * set config name.
	 * 
	 * @param cfg String
	 */
	public void setConfigName(String cfg) {
		this.configurationName = cfg;
	}
	
	/**
	 * get config name.
	 * 
	 * @return configurationName String
	 */
	public String getConfigName() {
		return this.configurationName;
	}
	
	/**
	 * set tag configuration list.
	 * 
	 * @param list List
	 */
	public void setTagConfList(List<TaggingConfiguration> list) {
		this.tagConfList = list;
	}
	
	/**
	 * get tag configuration list.
	 * @return list
	 */
	public List getTagConfList() {
		return this.tagConfList;
	}
	
	/**
	 * get selected TaggingConfiguration according to project name and config name.
	 * @return TaggingConfigurationImpl
	 */
	public TaggingConfigurationImpl getTaggingConfiguration() {
		TaggingConfigurationImpl tagConfig = null;
		
		if (this.configurationName != null && this.project != null) {
			TaggingConfigurationImpl tagConf;
			Iterator iter = tagConfList.iterator();
			while (iter.hasNext()) {
				tagConf = (TaggingConfigurationImpl)iter.next();
				if (this.project.equals(tagConf.getConfigProject()) && this.configurationName.equals(tagConf.getName()) ) {
					tagConfig = tagConf;          	
					break;
				}
			}
		}
		return tagConfig;
	}
	
	/**
	 * returns if the tagAggregationList is empty.
	 * 
	 * @return boolean
	 */
	public boolean isEmptyTagAggrList() {
		boolean emptyList = true;
		
		if (tagAggregationList != null) {
			if (!tagAggregationList.isEmpty()) {
				emptyList = false;
			}
		}
		return emptyList;
	}
	
	/**
	 * set tag aggregation list.
	 * 
	 * @param list List
	 */
	public void setTagAggrList(List<TagAggregation> list) {
		this.tagAggregationList = list;
	}
	
	/**
	 * get TagAggregation from tagAggregationList.
	 * @param idx integer
	 * @return TagAggregation
	 */
	public TagAggregation getTagAggregation(int idx) {
		TagAggregation result = null;
		if (tagAggregationList != null && !tagAggregationList.isEmpty() && idx > -1) {
			result = tagAggregationList.get(idx);
		}
		return result;
	}
	
	/**
	 * set current tag aggregation.
	 * 
	 * @param ctag TagAggregation
	 */
	public void setCurrentTagAggregation(TagAggregation ctag) {
		this.currentTagAggregation = ctag;
	}
	
	/**
	 * get current tag aggregation.
	 * 
	 * @return TagAggregation
	 */
	public TagAggregation getCurrentTagAggregation() {
		return this.currentTagAggregation;
	}
	
	/**
	 * set current tag aggregation record.
	 * 
	 * @param ctag TagAggregationRecord
	 */
	public void setCurrentTagAggregationRecord(TagAggregationRecord ctag) {
		this.currentTagAggregationRecord = ctag;
	}
	
	/**
	 * get current tag aggregation record.
	 * 
	 * @return TagAggregationRecord
	 */
	public TagAggregationRecord getCurrentTagAggregationRecord() {
		return this.currentTagAggregationRecord;
	}
	
	/**
	 * remove tag aggregation record list.
	 */
	public void removeTagAggrRecList() {
		this.tagAggregationRecordList = null;
	}

    /**
     * Clamps startIndex so a full page stays visible. With 40 records it moves down to 10; with
     * fewer than MAX_ROW records the negative target becomes 0 in setStartIndex.
     */
    public void setTagAggrRecList(List<TagAggregationRecord> list) {
        tagAggregationRecordList = list;
        // remember start index for tag list view
        if (tagAggregationRecordList == null) {
            startIndex = 0;
        } else {
            if (startIndex > tagAggregationRecordList.size() - TagAggregationConstants.MAX_ROW) {
                setStartIndex(tagAggregationRecordList.size() - TagAggregationConstants.MAX_ROW);
            }
        }

    }
	
	public List<TagAggregationRecord> getTagAggregationRecList() {
		return tagAggregationRecordList;
	}
	
	/**
	 * get start time list.
	 * @return List
	 */
	public List getStartTimeList() {
		return this.startTimeList;
	}
	
	/**
	 * get an element in tagAggregationRecordList by given index.
	 * @param idx integer
	 * @return TagAggregationRecord
	 */
	public TagAggregationRecord getTagAggregationRec(int idx) {
		TagAggregationRecord  result = null;
		if (tagAggregationRecordList != null && !tagAggregationRecordList.isEmpty() && idx > -1) {
			result = tagAggregationRecordList.get(idx);
		}
		return result;
	}
	
	/**
	 * get filtered tag aggregation by selected time step & start time.
	 * @param interval String
	 * @param startTime long
	 * @param current TagAggregation
	 * @return TagAggregation
	 */
	public TagAggregation getFilteredTagAggregation(String interval, long startTime, TagAggregation current) {
		TagAggregation tagAggr;
		TagAggregation result = null;
		Iterator iter;
		long strTime;
		startTimeList = null;
		
		TimePattern.TimeUnit unit = EnumHelper.valueOf(TimePattern.TimeUnit.class, interval, TimePattern.TimeUnit.EVER);
		
		if (tagAggregationList != null) {
			if (!tagAggregationList.isEmpty()) {
				startTimeList = new ArrayList<Long>();
				iter = tagAggregationList.iterator();
				while (iter.hasNext()) {
					tagAggr = (TagAggregation)iter.next();
					if (tagAggr.getTimeStep() == unit.ordinal()) {
						// A negative startTime means no start time was chosen, so the first
						// aggregation with a matching step is taken.
						if (startTime > -1) {
							// set result based on startTime 
							if (tagAggr.getStartTime() == startTime && result == null) {
							    result = tagAggr;
								// When current is given, the match is kept only if it is that same
								// instance, compared by reference; otherwise null is returned.
								if (current != null) {
								    if (current != result) {
								        result = null;
								    }
								}
								// extract start time for dropdown choice
								strTime = tagAggr.getStartTime();   
								// insert into head of list
								if (startTimeList.contains(strTime)) {
									// Moves the selected start time to the head of the dropdown
									// list without duplicating it.
									startTimeList.remove(Long.valueOf(strTime));
								}   
								startTimeList.add(0, Long.valueOf(strTime));
							}
						} else {
							if (result == null) {
					            result = tagAggr; 
							}
							if (current != null) {
							    if (current != result) {
							        result = null;
							    }
							}
						}
						// extract start time for dropdown choice
						strTime = tagAggr.getStartTime(); 
						// append into list
						if (!startTimeList.contains(strTime)) {
							startTimeList.add(Long.valueOf(strTime)); 
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * set isManualEdit flag according to selected tagAggregation.
	 */
	public void setManualEdit() {
		TaggingConfigurationImpl configuration = getTaggingConfiguration();
		if (this.currentTagAggregation != null) {
			String rule = currentTagAggregation.getAggregationRule();
			if (rule != null) {
				TagAggregationRule ruleObj = configuration.getAggregationRule(rule);
				if (ruleObj != null) {
					this.isManualEdit = ruleObj.isManualEdit();
				}
			}
		}
	}
	
	
	/**
	 * set isManualEdit flag.
	 * 
	 * @param manualEdit boolean
	 */
	public void setManualEdit(boolean manualEdit) {
		this.isManualEdit = manualEdit;
	}
	
	/**
	 * returns isManualEdit flag.
	 * 
	 * @return boolean
	 */
	public boolean isManualEdit() {
		return this.isManualEdit;
	}
	
	/**
	 * set start index for tag list view
	 */
	public void setStartIndex(int i) {
	    // Negative values are stored as 0.
	    if (i <0) {
	        startIndex = 0;
	    } else {
	        this.startIndex = i; 
	    }
	}
	
	/**
	 * get start index for tag list view
	 */
	public int getStartIndex() {
	    return startIndex;   
	}

    
    /**
     * Returns true if there are more row above the given startIndex
     * @return boolean
     */
    public boolean isMoreUp() {
        return startIndex > 0;
    }
    
    /**
     * Returns true if there are more row below the given startIndex + MAX_ROW
     * @return boolean
     */
    public boolean isMoreDown() {
	    // A null record list counts as empty. There are more rows only when records exist past
	    // startIndex plus MAX_ROW.
	    int size = 0;
	    if (tagAggregationRecordList != null) {
	        size = tagAggregationRecordList.size();
	    }    
        return size > startIndex + TagAggregationConstants.MAX_ROW;
    }


    public int getAggregationRecordListSize() {
        if (tagAggregationRecordList == null) {
            return 0; 
        } else {
            return tagAggregationRecordList.size();   
        }
    }
	
}
