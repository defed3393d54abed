/*
 * Starts a program with a weblet session and a new project whose declarations send five content
 * events to this class's static onEvent. Events are then fired through the real content
 * controller, the user attribute controller and FireEventUtils, and the tests inspect the
 * parameter maps onEvent collected. The shared calls list is the only channel back. Each test
 * clears it and makes the weblet session the thread's requestor. store clears it again after
 * inserting, so a fixture's own create event is not counted. The last test fires with a proxy
 * session that sends content and dynament requests to the iolets' do-methods and records the
 * dynament request and response.
 */
package de.elvotec.idea.bb.event;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.apiutil.common.connector.DynamentCallIolet;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.declaration.BaseDeclaration;
import de.elvotec.idea.bb.declaration.DeclarationHelper;
import de.elvotec.idea.bb.declaration.DeclarationStoreService;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.api.ContentExcerpt;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventActionFactory;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventContextFactory;
import de.elvotec.idea.bb.event.api.EventDeclaration;
import de.elvotec.idea.bb.event.api.EventFactory;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.eventactions.ProcessDynamentAction;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.user.UserFAttrsController;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.content.ContentIolet;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The events the program fires get their event classes (EventNameMappings): the attribute events
 * add the actions of the attribute declarations, the content events hand the content's parameters
 * to the Java method actions declared for the project, and ProcessDynamentAction processes the
 * dynaments of an XML content with the event's parameters. (The class is public: the declared
 * actions call its method by reflection.)
 */
public class EventClassesTest {

	/**
	 * Prefix of event context keys; the excerpt and the action list of the dynament test are put
	 * under it.
	 */
	private static final String KEY = "de.elvotec.idea.bb.event.eventctx-param-key.";

	/**
	 * Namespace declaration for the dm prefix of the dynament element in the XML content.
	 */
	private static final String DM = " xmlns:dm=\"http://www.elvotec.de/rde/ns/dm\"";

	/**
	 * The time stamp gives each run a fresh project name.
	 */
	private static final String PROJECT = "junitevt" + System.currentTimeMillis();

	private static RunningProgram program;

	private static WebletSession webletSession;

	private static IoletSession session;

	/**
	 * Bound to the test project; every content is stored, read and changed through it so that its
	 * events fire.
	 */
	private static ContentController contents;

	/** the parameter maps the declared method got */
	private static final List<Map<?, ?>> calls = Collections.synchronizedList(new ArrayList<Map<?, ?>>());

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("event-classes-test");
		// Cast to the implementation to create a weblet session directly.
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		webletSession = pool.createWebletSession(WebletSessionPoolType.IDEA, null, "evttest", true);
		// This iolet session is the caller of every content operation below.
		session = webletSession.getIoletSession();
		contents = ControllerFactory.getContentController(RunningProgram.addProject(PROJECT, "event project"));
		// the project declares the method action for the content update, load, create, delete and release events
		Attribute root = BAO.Attribute().newAttribute(EventDeclarationHelper.getDbBindName(PROJECT));
		// Each entry is appended to the event package name to form the event name, so the release
		// entry becomes de.elvotec.idea.bb.event.eventclasses.OnContentReleaseEvent.
		for (String event : new String[] {"OnContentUpdateEvent", "OnContentLoadEvent", "OnContentCreateEvent", "OnContentDeleteEvent",
				"eventclasses.OnContentReleaseEvent"}) {
			EventDeclaration declaration = new EventDeclaration("de.elvotec.idea.bb.event." + event, Collections.emptyMap(),
					Collections.singletonList(methodAction()));
			// The declaration name is the text after the first dot. For
			// eventclasses.OnContentReleaseEvent, indexOf gives 12 and the name is
			// OnContentReleaseEvent. For names without a dot, indexOf gives -1 and substring(0)
			// keeps the whole name.
			declaration.setDeclarationName(event.substring(event.indexOf('.') + 1));
			declaration.setDeclarationDescription("test");
			declaration.setActive(true);
			BAO.Attribute().appendChild(root, declaration.declarationToAttribute());
		}
		// The tree is written under the project's bind name, and the test requires the write to
		// return 0.
		assertEquals(0, UserAttributeDbController.writeAttributeTree(DBIdent.fromAlias(PROJECT), EventDeclarationHelper.getDbBindName(PROJECT), root));
	}

	@AfterAll
	static void stop() throws Exception {
		// Clears the requestor beginRequest set before the project is removed and the program
		// stops.
		ThreadCenter.getThreadInfo().setRequestor(null);
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	@BeforeEach
	void beginRequest() {
		// Each test starts with no recorded calls.
		calls.clear();
		// The test thread works for the weblet session while the test runs.
		ThreadCenter.getThreadInfo().setRequestor(webletSession);
	}

	/** the method the declared actions call */
	public static void onEvent(Map<?, ?> params) {
		// Keeps the maps in call order, which the create, release and delete test relies on.
		calls.add(params);
	}

	private static EventAction methodAction() {
		EventAction action = EventActionFactory.getInstance().createEventAction("ExecuteJavaMethodAction");
		// Parameter 0 names the target as class name::method name, here this class's onEvent.
		action.getEventActionParameter()[0].setValue(EventClassesTest.class.getName() + "::onEvent");
		return action;
	}

	/** a system declaration of an attribute of the source with a string default value */
	private static void declare(AttributeConstants.Source source, String path, String defaultValue, List<EventAction> actions) {
		// Standard parameters of the declaration: type 1 and the default in quotes.
		// applyDeclaration returns this default for an empty attribute.
		List<EventParameter> standard = Arrays.asList(new EventParameter("DeclarationStandardParam-Type", "1", "1"),
				new EventParameter("DeclarationStandardParam-Default", "\"" + defaultValue + "\"", ""));
		// Added with no project (null) as a system declaration of the attribute, carrying the
		// given actions.
		Startup.getDiscoverSingleton().get(DeclarationStoreService.class).getDeclarationStore().addDeclaration(null,
				new BaseDeclaration(path, "", DeclarationHelper.getInstance().getObjectNameFromSourceIndex(source), path, true, standard,
						new ArrayList<EventParameter>(), actions, false));
	}

	private static StandardContent store(String path, int type, String text) {
		// Created with data in the session locale, marked final and inserted. The read with
		// FINALONLY then returns the stored final version the tests work on.
		StandardContent content = contents.createContent(session, path, type, "content " + path);
		BAO.StandardContent().add(content, ContentUtilities.buildContentData(text, (short) type, session.getLocale()));
		content.setFinalStatus(true);
		contents.insertContent(session, content, true, true);
		calls.clear(); // the call of its create event
		return contents.readContent(session, path, ContentStatus.FINALONLY);
	}

	@Test
	void eachFiredNameGetsItsEventClassAndOthersThePlainEvent() {
		for (String[] row : EventNameMappings.EVENT_NAME_MAPPINGS) {
			// Each mapping row holds the fired name, the event class name and the resource key.
			assertEquals(row[1], EventFactory.getInstance().getEventInstance(row[0]).getClass().getName());
			assertEquals(row[2], EventFactory.getInstance().getResourceKey(row[0]));
		}
		// A name in no row gets a plain event, which returns the action list unchanged and uses
		// the name itself as resource key.
		String unknown = "de.elvotec.idea.bb.event.OnNothingEvent";
		List<EventAction> actions = Collections.singletonList(methodAction());
		assertEquals(actions, EventFactory.getInstance().getEventInstance(unknown).expandEventContextAndActionList(EventContextFactory.newInstance(), actions));
		assertEquals(unknown, EventFactory.getInstance().getResourceKey(unknown));
	}

	/** UserUtils writes the declared default of an empty user attribute through the attribute write event */
	@Test
	void attributeWriteRunsTheActionsOfTheDeclaration() {
		declare(AttributeConstants.Source.USER, "junitevt.title", "guest", Collections.singletonList(methodAction()));

		// An empty value array makes the controller write the declared default, which fires the
		// write event with the declared action.
		String[] values = new UserFAttrsController().applyDeclaration(session, "junitevt.title", new String[0]);

		assertArrayEquals(new String[] {"guest"}, values);
		// Exactly one call: the single declared action ran once.
		assertEquals(1, calls.size());
	}

	/** an HTML content is fetched and its load event hands the content's parameters to the method */
	@Test
	void javaMethodActionReceivesTheParametersOfTheLoadedContent() {
		// Type 7 is what the load event reports as contentType HTML.
		store("news/page.html", 7, "<p>news</p>");

		// The fetch fires the load event; calls is empty before it because store cleared the
		// create call.
		StandardContent fetched = ContentUtilities.fetchContentFromDatabase(session, PROJECT, "news/page.html", 0, false, null);

		assertNotNull(fetched);
		assertEquals(1, calls.size());
		Map<?, ?> params = calls.get(0);
		assertEquals("onContentLoad", params.get("eventName"));
		// The path news/page.html is split into contentGroupPath news and contentName page.html.
		assertEquals("page.html", params.get("contentName"));
		assertEquals("HTML", params.get("contentType"));
		assertEquals("news", params.get("contentGroupPath"));
		// contentLocalizedStrings maps the session locale to the stored text.
		assertEquals(Collections.singletonMap(session.getLocale().toString(), "<p>news</p>"), params.get("contentLocalizedStrings"));
	}

	/** updating the data of a content fires its update event, storing it unchanged does not */
	@Test
	void contentUpdateFiresItsEventWhenTheDataChange() {
		StandardContent content = store("news/update.xml", 0, "<page>one</page>");
		// New data is added to the read content, so the first update changes the data.
		BAO.StandardContent().add(content, ContentUtilities.buildContentData("<page>two</page>", (short) 0, session.getLocale()));

		contents.updateContent(session, content);
		// The second update stores the version just read with unchanged data, so calls must stay
		// at one.
		contents.updateContent(session, contents.readContent(session, "news/update.xml", ContentStatus.FINALONLY));

		assertEquals(1, calls.size());
		Map<?, ?> params = calls.get(0);
		assertEquals("onContentUpdate", params.get("eventName"));
		assertEquals("update.xml", params.get("contentName"));
		assertEquals(PROJECT, params.get("project"));
		// The final flag arrives as the string true because store set it.
		assertEquals("true", params.get("contentFinalStatus"));
	}

	/** creating a draft, releasing and deleting it run the declared actions with the content's parameters */
	@Test
	void contentCreateReleaseAndDeleteRunTheirActions() {
		StandardContent draft = contents.createContent(session, "news/release.xml", 0, "release");
		BAO.StandardContent().add(draft, ContentUtilities.buildContentData("<page>draft</page>", (short) 0, session.getLocale()));

		// Insert, release and delete, in this order, each record one call, so calls holds three
		// maps in this order.
		contents.insertContent(session, draft, true, true);
		contents.releaseContent(session, "news/release.xml");
		contents.deleteContent(session, "news/release.xml");

		assertEquals(3, calls.size());
		// The draft was never marked final, so its create event carries false; the delete after
		// the release carries true.
		assertEquals(Arrays.asList("onContentCreate", "release.xml", "false"), Arrays.asList(calls.get(0).get("eventName"),
				calls.get(0).get("contentName"), calls.get(0).get("contentFinalStatus")));
		assertEquals("onContentRelease", calls.get(1).get("eventName"));
		// The release event hands over the content object itself, already marked released.
		CoaContent released = (CoaContent) calls.get(1).get("coaContent");
		assertEquals(Arrays.asList("news/release.xml", true), Arrays.asList(released.getPath(), released.isReleased()));
		assertEquals(Arrays.asList("onContentDelete", "release.xml", "true", PROJECT), Arrays.asList(calls.get(2).get("eventName"),
				calls.get(2).get("contentName"), calls.get(2).get("contentFinalStatus"), calls.get(2).get("project")));
	}

	/**
	 * The action reads its XML content (XCONTENT GetRawContent) and has its dynaments processed
	 * (DYNAMENTCALL ProcessDocument) with the event's parameters as request parameters; its
	 * attribute dynament reads the declared default of an empty request attribute. The session of
	 * the event hands both requests to the iolets' do-methods.
	 */
	@Test
	void processDynamentActionProcessesTheContentWithTheEventParameters() throws Exception {
		// Request attribute junitevtgreeting with default hello and no actions. The dm:attribute
		// element in the content reads it, and no request value is set for it.
		declare(AttributeConstants.Source.REQUEST, "junitevtgreeting", "hello", new ArrayList<EventAction>());
		StandardContent content = store("jobs/process.xml", 0,
				"<page" + DM + "><dm:attribute mode=\"read\" source=\"request\" attribute=\"junitevtgreeting\" tag=\"notag\"/></page>");
		ProcessDynamentAction action = (ProcessDynamentAction) EventActionFactory.getInstance().createEventAction("ProcessDynamentAction");
		// Project and content parameters of the action name the content just stored.
		action.getEventActionParameter()[ProcessDynamentAction.ACTION_PARAM_INDEX_PROJECT].setValue(PROJECT);
		action.getEventActionParameter()[ProcessDynamentAction.ACTION_PARAM_INDEX_CONTENT].setValue("jobs/process.xml");
		ContentExcerpt excerpt = new ContentExcerpt();
		excerpt.setContentInformation(session, content);
		// The old and new attribute maps are empty; the excerpt carries the content's information.
		excerpt.setOldAttributes(new HashMap<String, Map<String, String>>());
		excerpt.setNewAttributes(new HashMap<String, Map<String, String>>());
		EventContext ctx = EventContextFactory.newInstance();
		// The event takes the excerpt and the action list from the context under the key prefix.
		ctx.putValue(KEY + "ContentAttrDataExcerpt", excerpt);
		ctx.putValue(KEY + "ExpandedEventActionList", Collections.singletonList(action));
		List<Object> processed = new ArrayList<Object>();

		// Fired with the proxy session, so the action's content read and dynament call are
		// answered by the iolets' do-methods.
		FireEventUtils.fireEvent(iolets(processed), "de.elvotec.idea.bb.event.AfterContentAttributeUpdateEvent", ctx);

		// The highest error message is the failure text if an action reported errors.
		assertFalse(ctx.hasEventActionErrorMessages(), String.valueOf(ctx.getHighestEventActionErrorMessage()));
		// Two entries, the dynament request and its response; the content read is not recorded.
		assertEquals(2, processed.size());
		DynamentProcessingBean data = ((IoletRequest) processed.get(0)).getParameter("dynamentprocessingdata");
		// Event parameters reach the dynament request as rde-rd:eventParam- plus the parameter
		// name, so contentName becomes rde-rd:eventParam-contentName.
		assertEquals("process.xml", data.getRequestParameters().getParameter("rde-rd:eventParam-contentName"));
		assertEquals("afterContentAttributeUpdate", data.getRequestParameters().getParameter("rde-rd:eventParam-eventName"));
		// The text of the processed document's root is the dynament's output, the declared default
		// hello.
		assertEquals("hello", ((Document) IoletUtils.getNodeValue((IoletResponse) processed.get(1))).getDocumentElement().getTextContent());
	}

	/** the session of the test: the content and dynament requests go to the iolets' do-methods */
	private static IoletSession iolets(List<Object> processed) {
		// Proxy on IoletSession that intercepts handleRequest and executeIoletRequest and forwards
		// every other call to the real session.
		return (IoletSession) Proxy.newProxyInstance(IoletSession.class.getClassLoader(), new Class<?>[] {IoletSession.class}, (proxy, method, args) -> {
			if ("handleRequest".equals(method.getName()) || "executeIoletRequest".equals(method.getName())) {
				IoletRequestImpl request = (IoletRequestImpl) args[0];
				// XCONTENT requests go to the content iolet's raw read, called with the real
				// session.
				if (request.getIoletAlias() == IoletCache.IoletAlias.XCONTENT) {
					return new ContentIolet().doGetRawContent(session, request);
				}
				if (request.getIoletAlias() == IoletCache.IoletAlias.DYNAMENTCALL) {
					// DYNAMENTCALL requests are processed with the real session, then the request
					// and then the response are recorded.
					IoletResponse response = new DynamentCallIolet().doProcessDocument(session, request);
					processed.add(request);
					processed.add(response);
					return response;
				}
			}
			try {
				// Other calls go to the real session. The target exception is rethrown, so callers
				// see the session's own exception rather than the reflection wrapper.
				return method.invoke(session, args);
			} catch (InvocationTargetException ex) {
				throw ex.getTargetException();
			}
		});
	}
}
