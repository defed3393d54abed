/*
 * Wraps the writer of an FTP data transfer in a 1024-character buffer and hands out the raw output
 * stream it was given.
 */
package de.elvotec.idea.ftp;

import de.elvotec.common.revision.RevisionInfo;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FtpWriter extends BufferedWriter {
	
	private FtpClient m_client;
	private OutputStream outputStream;
	
	FtpWriter(Writer out, OutputStream p_outputStream, FtpClient p_client) throws IOException {
		super(out,1024);
		m_client = p_client;
		outputStream = p_outputStream;
	}
	
	/**
	 * Closing flushes the buffer first, then has the client close its transfer socket.
	 */
	public void close() throws IOException {
		super.close();
		m_client.closeTransferSocket();
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}
}
