// Stand-in for the cluster messaging channel of the servlet container's cluster library; on a
// single node no channel is needed.
package org.apache.catalina.tribes;

/**
 * A cluster messaging channel. Only used as a type; a single node sends nothing.
 */
public interface Channel {
}
