/*
 * Declares twelve read-only long attributes, the byte and instance counters for input and output
 * of SOCKET, FILE and MEMORY streams, which DSIOMonitorService implements.
 */
package com.weldero.deliveryserver.util;

/**
 * Management interface of the stream counters.
 */
public interface DSIOMonitorServiceMBean {

	long getSocketInputByteCounter();

	long getSocketOutputByteCounter();

	long getFileInputByteCounter();

	long getFileOutputByteCounter();

	long getMemoryInputByteCounter();

	long getMemoryOutputByteCounter();

	long getSocketInputInstanceCounter();

	long getSocketOutputInstanceCounter();

	long getFileInputInstanceCounter();

	long getFileOutputInstanceCounter();

	long getMemoryInputInstanceCounter();

	long getMemoryOutputInstanceCounter();
}
