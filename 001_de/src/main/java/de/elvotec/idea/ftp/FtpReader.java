package de.elvotec.idea.ftp;

import de.elvotec.common.revision.RevisionInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FtpReader extends BufferedReader {
	
	private FtpClient m_client;
	
	/**
	 * Blocks until the stream has data available or has ended (an empty file sends none).
	 */
	FtpReader(Reader in, FtpClient p_client) throws IOException {
		super(in);
		m_client = p_client;
		// Wait for the first character or the end of the stream, and keep the character
		mark(1);
		if (read() >= 0) {
			reset();
		}
	}
	
	/**
	 * Closes the data stream first and then asks the client to close the transfer socket.
	 */
	public void close() throws IOException {
		super.close();
		m_client.closeTransferSocket();
	}
}
