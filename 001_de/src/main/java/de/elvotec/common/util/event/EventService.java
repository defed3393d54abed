package de.elvotec.common.util.event;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands events to the registered listeners of the program.
 */
public final class EventService {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.EVENT);

	/**
	 * Copy-on-write, so listeners may add or remove listeners during a broadcast; the running
	 * broadcast keeps its own snapshot.
	 */
	private static final List<Consumer<DefaultEvent>> LISTENERS = new CopyOnWriteArrayList<>();

	private EventService() {
	}

	public static void addListener(Consumer<DefaultEvent> listener) {
		// A listener added twice is called twice per event.
		LISTENERS.add(listener);
	}

	public static void removeListener(Consumer<DefaultEvent> listener) {
		LISTENERS.remove(listener);
	}

	/**
	 * Hands the event to all listeners; a failing listener does not stop the others.
	 */
	public static void brodcast(DefaultEvent event) {
		logger.debug("event {}", event);
		for (Consumer<DefaultEvent> listener : LISTENERS) {
			try {
				// Only runtime exceptions are caught here; an Error from a listener ends the loop.
				listener.accept(event);
			} catch (RuntimeException ex) {
				logger.warn("event listener failed for {}", ex, event);
			}
		}
	}
}
