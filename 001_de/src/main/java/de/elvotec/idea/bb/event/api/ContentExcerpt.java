package de.elvotec.idea.bb.event.api;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.event.model.ChangedContentAttributeData;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.content.ContentUtilities;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the content attribute events need to know of a changed content: the declared actions of
 * the after-create/update/delete events, the attributes before and after the change and the
 * identity of the content. Filled by EventDeclarationHelper.getContentExcerpt.
 */
public class ContentExcerpt implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the key of the project id in an event context */
	private static final String KEY_PROJECT_ID = "de.elvotec.idea.bb.event.eventctx-param-key.ProjectId";

	/**
	 * The action lists start empty rather than null, so getters return null only after a setter
	 * was given null.
	 */
	private List<EventAction> afterContentAttributeCreateEventActions = Collections.emptyList();
	private List<EventAction> afterContentAttributeUpdateEventActions = Collections.emptyList();
	private List<EventAction> afterContentAttributeDeleteEventActions = Collections.emptyList();
	private Map<String, Map<String, String>> oldAttributes;
	private Map<String, Map<String, String>> newAttributes;
	private Map<String, ChangedContentAttributeData> changedAttributes;
	/**
	 * Transient: the context is not serialized and is null in a deserialized excerpt, while the
	 * fields taken from it, such as the project id, survive.
	 */
	private transient EventContext eventContext;
	private String projectId;
	private String groupName;
	private String groupPath;
	private String contentType;
	private String contentName;
	private String contentFinalStatus;

	public List<EventAction> getAfterContentAttributeCreateEventActions() {
		return afterContentAttributeCreateEventActions;
	}

	public void setAfterContentAttributeCreateEventActions(List<EventAction> actions) {
		this.afterContentAttributeCreateEventActions = actions;
	}

	public List<EventAction> getAfterContentAttributeUpdateEventActions() {
		return afterContentAttributeUpdateEventActions;
	}

	public void setAfterContentAttributeUpdateEventActions(List<EventAction> actions) {
		this.afterContentAttributeUpdateEventActions = actions;
	}

	public List<EventAction> getAfterContentAttributeDeleteEventActions() {
		return afterContentAttributeDeleteEventActions;
	}

	public void setAfterContentAttributeDeleteEventActions(List<EventAction> actions) {
		this.afterContentAttributeDeleteEventActions = actions;
	}

	/**
	 * @return the attribute values before the change: attribute name to values by locale
	 */
	public Map<String, Map<String, String>> getOldAttributes() {
		return oldAttributes;
	}

	public void setOldAttributes(Map<String, Map<String, String>> oldAttributes) {
		this.oldAttributes = oldAttributes;
	}

	/**
	 * @return the attribute values after the change: attribute name to values by locale
	 */
	public Map<String, Map<String, String>> getNewAttributes() {
		return newAttributes;
	}

	public void setNewAttributes(Map<String, Map<String, String>> newAttributes) {
		this.newAttributes = newAttributes;
	}

	public Map<String, ChangedContentAttributeData> getChangedAttributes() {
		return changedAttributes;
	}

	public void setChangedAttributes(Map<String, ChangedContentAttributeData> changedAttributes) {
		this.changedAttributes = changedAttributes;
	}

	/**
	 * Takes the event context, project, group and type of the content.
	 */
	public void setContentInformation(Requestor session, StandardContent content) {
		// A null content leaves every field as it was.
		if (content == null) {
			return;
		}
		eventContext = BAO.StandardContent().getEventContext(content);
		// The project id from the event context wins; the database identity of the content is only
		// a fallback.
		if (eventContext != null) {
			Object project = eventContext.getValue(KEY_PROJECT_ID);
			projectId = project == null ? null : project.toString();
		}
		// A project id kept from an earlier call also skips this fallback.
		if (projectId == null && content.getDbIdent() != null) {
			projectId = content.getDbIdent().getProjectId();
		}
		ContentGroup group = content.getContentGroup();
		// Without a group the group name and path keep their previous values, null on a fresh
		// excerpt.
		if (group != null) {
			groupName = group.getName();
			groupPath = group.getPath();
		}
		contentType = ContentUtilities.getContentTypeName(content.getType());
		contentName = content.getName();
		// String.valueOf never returns null, so after this method "contentFinalStatus" is always a
		// key of getContentInformation.
		contentFinalStatus = String.valueOf(content.getFinalStatus());
	}

	/**
	 * @return a new map of the content information that is set: "contentName",
	 *         "contentFinalStatus", "project", "contentType", "contentGroupName",
	 *         "contentGroupPath"
	 */
	public Map<String, Object> getContentInformation() {
		// A fresh map per call, so callers may change it. Null values are left out, so a missing
		// key means the value is unknown. Keys pair with values by position; the project id goes
		// under "project".
		Map<String, Object> result = new HashMap<String, Object>();
		String[] keys = {"contentName", "contentFinalStatus", "project", "contentType", "contentGroupName", "contentGroupPath"};
		String[] values = {contentName, contentFinalStatus, projectId, contentType, groupName, groupPath};
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) {
				result.put(keys[i], values[i]);
			}
		}
		return result;
	}

	/**
	 * @return the event context of the content the excerpt was taken from
	 */
	public EventContext getEventContext() {
		return eventContext;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupPath() {
		return groupPath;
	}

	/**
	 * @return the name of the content type, e.g. "XML"
	 */
	public String getContentType() {
		return contentType;
	}
}
