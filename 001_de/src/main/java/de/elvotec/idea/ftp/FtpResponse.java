package de.elvotec.idea.ftp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReadLineLimiter;
import de.elvotec.idea.log.Console;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;

@RevisionInfo(revision = "$Revision: 64345 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FtpResponse {
	
	private String m_message;
	private String m_returnCode;
	
	public final static char REPLY_POSITIVE_PRELIMINARY          = '1';
	public final static char REPLY_POSITIVE_COMPLETION           = '2';
	public final static char REPLY_POSITIVE_INTERMEDIARY         = '3';
	public final static char REPLY_TRANSIENT_NEGATIVE_COMPLETION = '4';
	public final static char REPLY_PERMANENT_NEGATIVE_COMPLETION = '5';
	public final static char REGARDING_SYNTAX                    = '0';
	public final static char REGARDING_INFORMATION               = '1';
	public final static char REGARDING_CONNECTION                = '2';
	public final static char REGARDING_AUTHENTICATION            = '3';
	public final static char REGARDING_UNSPECIFIED               = '4';
	public final static char REGARDING_FILE_SYSTEM               = '5';

	/**
	 * Reads a complete reply, including every continuation line, before the object is usable.
	 */
	FtpResponse(BufferedReader p_in) throws IOException {
			setMessage(p_in);
	}
	
	public String getMessage() {
			return m_message;
	}
	
	public String getReturnCode() {
			return m_returnCode;
	}
	
	@Override
	public String toString() {
			return m_message;
	}

	/**
	 * Returns true if the first digit of the reply code is a ‘1’.
	 * 
	 * @return boolean
	 */
	public boolean isPositivePreliminary() {
		// Valid only after a reply has set the code; charAt needs at least one character.
		return m_returnCode.charAt(0) == REPLY_POSITIVE_PRELIMINARY;
	}

	/**
	 * Returns true if the first digit of the reply code is a ‘2’.
	 * 
	 * @return boolean
	 */
	public boolean isPositiveCompletion() {
		return m_returnCode.charAt(0) == REPLY_POSITIVE_COMPLETION;
	}

	/**
	 * Returns true if the first digit of the reply code is a ‘3’.
	 * 
	 * @return boolean
	 */
	public boolean isPositiveIntermediary() {
		return m_returnCode.charAt(0) == REPLY_POSITIVE_INTERMEDIARY;
	}

	/**
	 * Returns true if the first digit of the reply code is a ‘4’.
	 * 
	 * @return boolean
	 */
	public boolean isTransientNegativeCompletion() {
		return m_returnCode.charAt(0) == REPLY_TRANSIENT_NEGATIVE_COMPLETION;
	}

	/**
	 * Returns true if the first digit of the reply code is a ‘5’.
	 * 
	 * @return boolean
	 */
	public boolean isPermanentNegativeCompletion() {
		return m_returnCode.charAt(0) == REPLY_PERMANENT_NEGATIVE_COMPLETION;
	}

	/**
	 * Returns true if the second digit of the reply code is a ‘0’.
	 * 
	 * @return boolean
	 */
	public boolean isRegardingSyntax() {
		// Needs a code of at least two characters.
		return m_returnCode.charAt(1) == REGARDING_SYNTAX;
	}

	/**
	 * Returns true if the second digit of the reply code is a ‘1’.
	 * 
	 * @return boolean
	 */
	public boolean isRegardingInformation() {
		return m_returnCode.charAt(1) == REGARDING_INFORMATION;
	}

	/**
	 * Returns true if the second digit of the reply code is a ‘2’.
	 * 
	 * @return boolean
	 */
	public boolean isRegardingConnection() {
		return m_returnCode.charAt(1) == REGARDING_CONNECTION;
	}

	/**
	 * Returns true if the second digit of the reply code is a ‘3’.
	 * 
	 * @return boolean
	 */
	public boolean isRegardingAuthentication() {
		return m_returnCode.charAt(1) == REGARDING_AUTHENTICATION;
	}

	/**
	 * Returns true if the second digit of the reply code is a ‘5’.
	 * 
	 * @return boolean
	 */
	public boolean isRegardingFileSystem() {
		return m_returnCode.charAt(1) == REGARDING_FILE_SYSTEM;
	}

	/**
	 * Collects reply lines until the terminating line: same three-character code as the first
	 * line, followed by a space. For example "230-Welcome", "230 OK" ends on the second line.
	 */
	private void setMessage(BufferedReader p_in) throws IOException {
		StringBuilder buffer = new StringBuilder();
		for (;;) {
			// Waits for the next character with no timeout, so a silent server blocks forever.
			p_in.mark(1);
			if (p_in.read() < 0) {
				throw new EOFException("Connection closed before the reply was complete");
			}
			p_in.reset();
			if (! p_in.ready()) {
				try {
                 Thread.sleep(10);
              } catch (InterruptedException e) {
                 e.printStackTrace(Console.ignore);
              }
				continue;
			}
			// Each line is read through the limiter with 1024 as its bound.
			String line = ReadLineLimiter.readLine(p_in, 1024);
			if (m_returnCode == null) {
				// The code comes from the first line only; a first line shorter than three
				// characters throws here.
				m_returnCode = line.substring(0, 3);
			}
			// Every line, continuation lines included, is kept with a trailing newline in the
			// message.
			buffer.append(line).append('\n');
			if (line.length() >= 4 &&
				 line.charAt(3) == ' ' &&
				 m_returnCode.equals(line.substring(0, 3))) {
				m_message = buffer.toString();
				return;
			}
		}
	}
}
