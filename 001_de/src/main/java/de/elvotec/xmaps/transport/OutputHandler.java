package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

@RevisionInfo(
				revision="$Revision: 68093 $",
				name="$Name: 16.0.0.687_201612052302 $"
				)
public abstract class OutputHandler implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only subclasses can create instances.
	 */
	protected OutputHandler() {
	}

	/**
	 * Prepare a new output (e.g. make sure the output directory exists)
	 *
	 * @throws IOException if the output can not be prepared
	 */
	public abstract void init() throws IOException;

	/**
	 * Write a node (String version)
	 *
	 * @param path The path of the file to write
	 * @param content The content as String
	 * @param charsetName Name of the character set to convert NodeDataValues with to bytes
	 * @throws IOException when writing failed
	 */
	public abstract void write(String path, String content, String charsetName) throws IOException;

	/**
	 * Write a node (Properties version)
	 *
	 * @param path The path of the file to write
	 * @param properties The properties to write
	 * @throws IOException when writing failed
	 */
	public abstract void write(String path, Properties properties) throws IOException;

	/**
	 * Write a node (InputStream)
	 *
	 * @param filePath The path of the file to be written
	 * @param content The content as a InputStream
	 * @throws IOException when writing failed
	 */
	public abstract void write(String filePath, InputStream content) throws IOException;

	/**
	 * Write a node
	 *
	 * @param filePath The path of the file to be written
	 * @param content the content as a stream
	 * @param processInfo the process info to fill
	 * @throws IOException when writing failed
	 */
	public abstract void write(String filePath, InputStream content, ProcessInfo processInfo) throws IOException;

	/**
	 * Close the current output (may do nothing)
	 *
	 * @throws IOException if the output can not be prepared
	 */
	public abstract void close() throws IOException;

	/**
	 * Delete the current output.
	 *
	 * @throws IOException when the output can not be deleted
	 */
	public abstract void delete() throws IOException;

}
