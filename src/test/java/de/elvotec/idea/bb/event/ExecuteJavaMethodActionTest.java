package de.elvotec.idea.bb.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.elvotec.idea.bb.client.MasterServlet;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventActionFactory;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventContextFactory;
import de.elvotec.idea.timing.ResponseTimer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the program as the servlet container does and fires an event whose action list holds an
 * ExecuteJavaMethodAction (built by EventActionFactory from its stored name and parameter): the
 * action finds the method through the JavaMethodActionHelper of the data store and calls it.
 * (The class is public: the helper creates it and calls the method by reflection.)
 */
public class ExecuteJavaMethodActionTest {

	private static final MasterServlet servlet = new MasterServlet();

	/** the parameter maps the called method got */
	private static final List<Map<?, ?>> calls = Collections.synchronizedList(new ArrayList<Map<?, ?>>());

	@BeforeAll
	static void start() throws Exception {
		Path webapp = Files.createTempDirectory(Paths.get("target"), "event-action-test").toAbsolutePath();
		copy(Paths.get("src", "main", "webapp", "WEB-INF", "conf"), webapp.resolve("WEB-INF").resolve("conf"));
		Map<String, Object> context = new HashMap<>();
		context.put("getRealPath", webapp.toString() + File.separator);
		context.put("getContextPath", "");
		context.put("getServletContextName", "Delivery Server");
		ServletContext servletContext = proxy(ServletContext.class, context,
				args -> open(webapp.resolve(((String) args[0]).substring(1))));
		Map<String, Object> config = new HashMap<>();
		config.put("getServletContext", servletContext);
		config.put("getServletName", "MasterServlet");
		servlet.init(proxy(ServletConfig.class, config, null));
	}

	@AfterAll
	static void stop() {
		servlet.destroy();
		ResponseTimer.resetAll();
	}

	/** the method the action calls */
	public static void onRedirect(Map<?, ?> params) {
		calls.add(params);
	}

	@Test
	void firedEventCallsTheJavaMethodOfTheAction() {
		EventAction action = EventActionFactory.getInstance().createEventAction("ExecuteJavaMethodAction");
		action.getEventActionParameter()[0].setValue(ExecuteJavaMethodActionTest.class.getName() + "::onRedirect");
		EventContext ctx = EventContextFactory.newInstance();
		ctx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ExpandedEventActionList",
				Collections.singletonList(action));

		FireEventUtils.fireEvent(null, "de.elvotec.idea.bb.event.OnRedirectEvent", ctx);

		assertFalse(ctx.hasEventActionErrorMessages(), String.valueOf(ctx.getHighestEventActionErrorMessage()));
		assertEquals(1, calls.size());
	}

	/** Answers getResourceAsStream by the fallback, the rest from the map or a default. */
	private static <T> T proxy(Class<T> type, Map<String, Object> values, Resource resource) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
			String name = method.getName();
			if (values.containsKey(name)) {
				return values.get(name);
			} else if (resource != null && name.equals("getResourceAsStream")) {
				return resource.open(args);
			}
			Class<?> returnType = method.getReturnType();
			if (returnType == boolean.class) {
				return false;
			} else if (returnType == int.class) {
				return 0;
			} else if (returnType == long.class) {
				return 0L;
			} else if (returnType == java.util.Enumeration.class) {
				return Collections.emptyEnumeration();
			} else if (name.equals("toString")) {
				return type.getSimpleName() + " of " + ExecuteJavaMethodActionTest.class.getSimpleName();
			} else if (name.equals("hashCode")) {
				return System.identityHashCode(p);
			} else if (name.equals("equals")) {
				return p == args[0];
			}
			return null;
		}));
	}

	private interface Resource {
		InputStream open(Object[] args);
	}

	private static InputStream open(Path file) {
		try {
			return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
		} catch (IOException ex) {
			return null;
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
