/*
 * Holds one static table that maps each event name to the fully qualified name of the class that
 * carries it and to the resource key of its display name. Several names point to one shared class:
 * ContentAttributeEvent serves the three attribute events, UserEvent the three authentication and
 * session ones, and ScheduledJobEvent and ImportDefinitionEvent two each. The class has no
 * behaviour of its own.
 */
package de.elvotec.idea.bb.event;

/**
 * The events the program fires: rows {event name, class of the event, resource key of its display
 * name}, read by {@link EventFactory}. Several names may share one event class.
 */
public final class EventNameMappings {

	/**
	 * Package that the event names are built from by appending the simple event name.
	 */
	private static final String PREFIX = "de.elvotec.idea.bb.event.";
	/**
	 * Subpackage under PREFIX that holds the event classes; the second column of every row starts
	 * with it.
	 */
	private static final String CLASSES = PREFIX + "eventclasses.";

	/**
	 * Each row has exactly three columns: event name, event class, display name key. In every row
	 * the key is "opt" followed by the simple event name. For example, the row for
	 * AfterContentAttributeUpdateEvent gives
	 * "de.elvotec.idea.bb.event.AfterContentAttributeUpdateEvent", then
	 * "de.elvotec.idea.bb.event.eventclasses.ContentAttributeEvent", then
	 * "optAfterContentAttributeUpdateEvent". Package-private access limits readers to this
	 * package.
	 */
	static final String[][] EVENT_NAME_MAPPINGS = new String[][] {
		{PREFIX + "OnContentLoadEvent", CLASSES + "OnContentLoadEvent", "optOnContentLoadEvent"},
		{PREFIX + "OnContentIndexEvent", CLASSES + "OnContentIndexEvent", "optOnContentIndexEvent"},
		{PREFIX + "OnContentCreateEvent", CLASSES + "OnContentCreateEvent", "optOnContentCreateEvent"},
		{PREFIX + "OnContentUpdateEvent", CLASSES + "OnContentUpdateEvent", "optOnContentUpdateEvent"},
		{PREFIX + "OnContentDeleteEvent", CLASSES + "OnContentDeleteEvent", "optOnContentDeleteEvent"},
		{PREFIX + "OnContentIncludeEvent", CLASSES + "OnContentIncludeEvent", "optOnContentIncludeEvent"},
		{CLASSES + "OnContentReleaseEvent", CLASSES + "OnContentReleaseEvent", "optOnContentReleaseEvent"},
		{PREFIX + "AfterContentAttributeCreateEvent", CLASSES + "ContentAttributeEvent", "optAfterContentAttributeCreateEvent"},
		{PREFIX + "AfterContentAttributeUpdateEvent", CLASSES + "ContentAttributeEvent", "optAfterContentAttributeUpdateEvent"},
		{PREFIX + "AfterContentAttributeDeleteEvent", CLASSES + "ContentAttributeEvent", "optAfterContentAttributeDeleteEvent"},
		{PREFIX + "AfterImportContentReadEvent", CLASSES + "ImportDefinitionEvent", "optAfterImportContentReadEvent"},
		{PREFIX + "BeforeImportContentSaveEvent", CLASSES + "ImportDefinitionEvent", "optBeforeImportContentSaveEvent"},
		{PREFIX + "BeforeScheduledJobEvent", CLASSES + "ScheduledJobEvent", "optBeforeScheduledJobEvent"},
		{PREFIX + "AfterScheduledJobEvent", CLASSES + "ScheduledJobEvent", "optAfterScheduledJobEvent"},
		{PREFIX + "BeforeWebServiceExecutionEvent", CLASSES + "BeforeWebServiceExecutionEvent", "optBeforeWebServiceExecutionEvent"},
		{PREFIX + "AfterWebServiceExecutionEvent", CLASSES + "AfterWebServiceExecutionEvent", "optAfterWebServiceExecutionEvent"},
		{PREFIX + "OnAttributeWriteEvent", CLASSES + "OnAttributeWriteEvent", "optOnAttributeWriteEvent"},
		{PREFIX + "OnAttributeDynaMentReadEvent", CLASSES + "OnAttributeDynaMentReadEvent", "optOnAttributeDynaMentReadEvent"},
		{PREFIX + "OnAttributeDynaMentWriteEvent", CLASSES + "OnAttributeDynaMentWriteEvent", "optOnAttributeDynaMentWriteEvent"},
		{PREFIX + "OnPortletDynaMentIncludeEvent", CLASSES + "OnPortletDynaMentIncludeEvent", "optOnPortletDynaMentIncludeEvent"},
		{PREFIX + "OnRedirectEvent", CLASSES + "RedirectEvent", "optOnRedirectEvent"},
		{PREFIX + "OnUserAuthenticateEvent", CLASSES + "OnUserAuthenticateEvent", "optOnUserAuthenticateEvent"},
		{PREFIX + "OnUserIsAuthenticatedEvent", CLASSES + "UserEvent", "optOnUserIsAuthenticatedEvent"},
		{PREFIX + "OnSessionCloseEvent", CLASSES + "UserEvent", "optOnSessionCloseEvent"},
		{PREFIX + "OnSessionIsClosedEvent", CLASSES + "UserEvent", "optOnSessionIsClosedEvent"},
		{PREFIX + "TestEvent", CLASSES + "TestEvent", "optTestEvent"}
	};

	/**
	 * No instances are made; only the static table is used.
	 */
	private EventNameMappings() {
	}
}
