/*
 * Publishes the stream counters kept by IOMonitorService as management attributes through
 * DSIOMonitorServiceMBean. For each of the SOCKET, FILE and MEMORY stream types it offers four
 * getters: bytes in, bytes out, input instances and output instances. Each getter reads the
 * inherited counter for its type, so all counting happens in the base class and this class only
 * names the values.
 */
package com.weldero.deliveryserver.util;

import de.elvotec.common.util.IOMonitorService;

/**
 * The service (SingletonEnum.DSIOMONITORSERVICE) that shows the stream counters of
 * {@link IOMonitorService} as MBean attributes.
 */
public class DSIOMonitorService extends IOMonitorService implements DSIOMonitorServiceMBean {

	@Override
	public long getSocketInputByteCounter() {
		// Read from the base class at the moment of the call; nothing is cached here.
		return getInputByteCounter(StreamType.SOCKET);
	}

	@Override
	public long getSocketInputInstanceCounter() {
		// Instance counters are raised by inputOpened calls, which the wrapping helpers make once
		// per stream.
		return getInputInstanceCounter(StreamType.SOCKET);
	}

	@Override
	public long getSocketOutputByteCounter() {
		return getOutputByteCounter(StreamType.SOCKET);
	}

	@Override
	public long getSocketOutputInstanceCounter() {
		return getOutputInstanceCounter(StreamType.SOCKET);
	}

	@Override
	public long getFileInputByteCounter() {
		return getInputByteCounter(StreamType.FILE);
	}

	@Override
	public long getFileInputInstanceCounter() {
		return getInputInstanceCounter(StreamType.FILE);
	}

	@Override
	public long getFileOutputByteCounter() {
		return getOutputByteCounter(StreamType.FILE);
	}

	@Override
	public long getFileOutputInstanceCounter() {
		return getOutputInstanceCounter(StreamType.FILE);
	}

	@Override
	public long getMemoryInputByteCounter() {
		return getInputByteCounter(StreamType.MEMORY);
	}

	@Override
	public long getMemoryInputInstanceCounter() {
		return getInputInstanceCounter(StreamType.MEMORY);
	}

	@Override
	public long getMemoryOutputByteCounter() {
		return getOutputByteCounter(StreamType.MEMORY);
	}

	@Override
	public long getMemoryOutputInstanceCounter() {
		return getOutputInstanceCounter(StreamType.MEMORY);
	}
}
