package de.elvotec.idea.ftp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FtpReader extends BufferedReader {
	
	private FtpClient m_client;
	
	/**
	 * Blocks until the wrapped reader reports ready, polling every 50 ms with no timeout, so a
	 * transfer that never sends data hangs construction.
	 */
	FtpReader(Reader in, FtpClient p_client) throws IOException {
		super(in);
		m_client = p_client;
		// Poll the .ready flag until the stream has data available
		while (!in.ready()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace(Console.ignore);
			}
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
