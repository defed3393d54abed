package de.elvotec.common.util;

import de.elvotec.util.discovery.DefaultService;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the streams opened by the program and the bytes that went through them, per kind of
 * stream (file, memory, socket) and direction. The counters are shared by all instances.
 */
public class IOMonitorService extends DefaultService {

	/**
	 * The kinds of streams.
	 */
	public enum StreamType {
		FILE, MEMORY, SOCKET
	}

	/**
	 * There is one counter per StreamType, indexed by its ordinal, so a constant added to the enum
	 * gets counters in every array without further changes.
	 */
	private static final AtomicLong[] INPUT_BYTES = newCounters();
	private static final AtomicLong[] OUTPUT_BYTES = newCounters();
	private static final AtomicLong[] INPUT_INSTANCES = newCounters();
	private static final AtomicLong[] OUTPUT_INSTANCES = newCounters();

	private static AtomicLong[] newCounters() {
		AtomicLong[] counters = new AtomicLong[StreamType.values().length];
		for (int i = 0; i < counters.length; i++) {
			counters[i] = new AtomicLong();
		}
		return counters;
	}

	/** Counts an opened input stream. */
	public static void inputOpened(StreamType type) {
		// A null type throws NullPointerException at ordinal(), here and in every other method.
		INPUT_INSTANCES[type.ordinal()].incrementAndGet();
	}

	/** Counts an opened output stream. */
	public static void outputOpened(StreamType type) {
		OUTPUT_INSTANCES[type.ordinal()].incrementAndGet();
	}

	/** Counts bytes read. */
	public static void bytesRead(StreamType type, long count) {
		// Zero and negative counts are ignored, so a byte total never decreases.
		if (count > 0) {
			INPUT_BYTES[type.ordinal()].addAndGet(count);
		}
	}

	/** Counts bytes written. */
	public static void bytesWritten(StreamType type, long count) {
		if (count > 0) {
			OUTPUT_BYTES[type.ordinal()].addAndGet(count);
		}
	}

	public static long getInputByteCounter(StreamType type) {
		return INPUT_BYTES[type.ordinal()].get();
	}

	public static long getOutputByteCounter(StreamType type) {
		return OUTPUT_BYTES[type.ordinal()].get();
	}

	public static long getInputInstanceCounter(StreamType type) {
		return INPUT_INSTANCES[type.ordinal()].get();
	}

	public static long getOutputInstanceCounter(StreamType type) {
		return OUTPUT_INSTANCES[type.ordinal()].get();
	}
}
