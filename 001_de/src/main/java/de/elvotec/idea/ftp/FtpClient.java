package de.elvotec.idea.ftp;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A small FTP client (RFC 959) on plain sockets: connect, login, change directory, store and
 * retrieve files through an {@link FtpWriter} / {@link FtpReader}, delete files and log out. Data
 * connections are opened passively (PASV, the server listens) or actively (PORT, the client
 * listens); closing the reader or writer of a transfer closes its data connection and reads the
 * reply that ends the transfer.
 */
public class FtpClient {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);

	/** The standard FTP control port. */
	public static final int DEFAULT_PORT = 21;

	private Socket controlSocket;
	private BufferedReader controlIn;
	private Writer controlOut;
	private FtpResponse lastResponse;

	private boolean passive = false;
	/** address the server listens on for the next passive data connection */
	private InetSocketAddress passiveAddress;
	/** local socket the server connects to for the next active data connection */
	private ServerSocket activeServerSocket;

	/** data connection of the running transfer */
	private Socket transferSocket;
	private boolean transferPending = false;

	private Charset charset = Charset.defaultCharset();

	public FtpClient() {
		// connect opens the control connection
	}

	/**
	 * Opens the control connection to the standard port of the host.
	 *
	 * @throws IOException if the server does not greet with a positive reply
	 */
	public void connect(String hostName) throws UnknownHostException, IOException {
		connect(hostName, DEFAULT_PORT);
	}

	/**
	 * Opens the control connection; an open connection is closed first.
	 *
	 * @throws IOException if the server does not greet with a positive reply
	 */
	public synchronized void connect(String hostName, int port) throws UnknownHostException, IOException {
		if (isConnected()) {
			disconnect();
		}
		controlSocket = new Socket(hostName, port);
		// ISO-8859-1 maps every byte to one character, so replies on the control connection always
		// decode.
		controlIn = new BufferedReader(new InputStreamReader(controlSocket.getInputStream(), StandardCharsets.ISO_8859_1));
		controlOut = new OutputStreamWriter(controlSocket.getOutputStream(), StandardCharsets.ISO_8859_1);
		lastResponse = new FtpResponse(controlIn);
		// 120 (ready in some minutes) is followed by the real greeting
		if (lastResponse.isPositivePreliminary()) {
			lastResponse = new FtpResponse(controlIn);
		}
		if (!lastResponse.isPositiveCompletion()) {
			FtpResponse greeting = lastResponse;
			// The refusing reply is kept in a local before the connection is closed, so it can
			// still be shown in the exception.
			disconnect();
			throw new IOException("FTP server " + hostName + " refused the connection: " + greeting);
		}
	}

	/**
	 * @return true while the control connection is open
	 */
	public synchronized boolean isConnected() {
		// Socket.isConnected() stays true after close(), so isClosed() must be checked too.
		return controlSocket != null && controlSocket.isConnected() && !controlSocket.isClosed();
	}

	/**
	 * Logs in with user and password.
	 *
	 * @throws IOException if the server does not accept the login
	 */
	public synchronized void login(String user, String password) throws IOException {
		FtpResponse response = sendCommand("USER " + (user == null ? "anonymous" : user));
		if (response.isPositiveIntermediary()) {
			// PASS is sent only after a 3xx reply to USER; a server that accepts the user at once
			// gets no password. The secret flag keeps the password out of the trace log.
			response = sendCommand("PASS " + (password == null ? "" : password), true);
		}
		if (!response.isPositiveCompletion()) {
			throw new IOException("FTP login of user " + user + " failed: " + response);
		}
	}

	/**
	 * Data connections are opened passively from now on: the server listens, the client connects.
	 */
	public synchronized void passiveMode() {
		passive = true;
	}

	/**
	 * Data connections are opened actively from now on: the client listens, the server connects.
	 */
	public synchronized void activeMode() {
		passive = false;
	}

	/**
	 * @return true for passive data connections
	 */
	public synchronized boolean isPassiveMode() {
		return passive;
	}

	/**
	 * Prepares the data connection of the next transfer: in passive mode the server is asked for
	 * its data port (PASV), in active mode a local port is opened and announced (PORT). A transfer
	 * prepares its data connection itself when this has not been called before.
	 */
	public synchronized void dataPort() throws IOException {
		// An address or local port prepared before but never used is dropped first, so only one
		// data port is open at a time.
		releaseDataPort();
		if (passive) {
			FtpResponse response = sendCommand("PASV");
			if (!response.isPositiveCompletion()) {
				throw new IOException("FTP server does not support passive mode: " + response);
			}
			passiveAddress = new InetSocketAddress(controlSocket.getInetAddress(), parsePassivePort(response.getMessage()));
		} else {
			InetAddress localAddress = controlSocket.getLocalAddress();
			// Port 0 picks any free port, backlog 1 allows only the one data connection, and
			// binding to the control connection's local address announces an address the server
			// already reached.
			activeServerSocket = new ServerSocket(0, 1, localAddress);
			int port = activeServerSocket.getLocalPort();
			FtpResponse response;
			if (localAddress instanceof Inet4Address) {
				String host = localAddress.getHostAddress().replace('.', ',');
				// The port is split into two bytes: 50000 is sent as 195,80 since 195 * 256 + 80 =
				// 50000.
				response = sendCommand("PORT " + host + ',' + (port >> 8) + ',' + (port & 0xFF));
			} else {
				// Addresses other than IPv4 cannot be written as PORT, so EPRT with protocol 2 is
				// used instead.
				response = sendCommand("EPRT |2|" + localAddress.getHostAddress() + '|' + port + '|');
			}
			if (!response.isPositiveCompletion()) {
				// The listening socket is closed when the server refuses the port, so it does not
				// stay open.
				releaseDataPort();
				throw new IOException("FTP server does not accept the data port: " + response);
			}
		}
	}

	/**
	 * Reads the port of a "227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)" reply. The host is
	 * taken from the control connection, not from the reply.
	 */
	private static int parsePassivePort(String message) throws IOException {
		int start = message.indexOf('(');
		int end = message.indexOf(')', start + 1);
		// Without parentheses the first four characters are dropped and the rest is read as the
		// number list.
		String numbers = start >= 0 && end > start ? message.substring(start + 1, end) : message.substring(4).trim();
		String[] parts = numbers.split(",");
		if (parts.length < 6) {
			throw new IOException("malformed passive mode reply: " + message);
		}
		try {
			// The last two numbers are the port bytes: "(h1,h2,h3,h4,195,80)" gives 195 << 8 + 80
			// = 50000.
			return (Integer.parseInt(parts[4].trim()) << 8) + Integer.parseInt(parts[5].trim());
		} catch (NumberFormatException ex) {
			throw new IOException("malformed passive mode reply: " + message, ex);
		}
	}

	/**
	 * Changes the working directory on the server.
	 *
	 * @throws IOException if the server does not change to the directory
	 */
	public synchronized void chDir(String directory) throws IOException {
		FtpResponse response = sendCommand("CWD " + directory);
		if (!response.isPositiveCompletion()) {
			throw new IOException("FTP change to directory " + directory + " failed: " + response);
		}
	}

	/**
	 * Starts storing a file (binary, the text in the platform charset); the transfer ends when the
	 * returned writer is closed.
	 *
	 * @return the writer for the content, null if the server refuses the file
	 */
	public synchronized FtpWriter put(String fileName) throws IOException {
		Socket socket = openTransfer("STOR " + fileName);
		if (socket == null) {
			return null;
		}
		OutputStream out = socket.getOutputStream();
		return new FtpWriter(new OutputStreamWriter(out, charset), out, this);
	}

	/**
	 * Starts retrieving a file (binary, the text in the platform charset); the transfer ends when
	 * the returned reader is closed.
	 *
	 * @return the reader of the content, null if the server refuses the file
	 */
	public synchronized FtpReader get(String fileName) throws IOException {
		Socket socket = openTransfer("RETR " + fileName);
		if (socket == null) {
			return null;
		}
		return new FtpReader(new InputStreamReader(socket.getInputStream(), charset), this);
	}

	/**
	 * Deletes a file on the server.
	 *
	 * @throws IOException if the server does not delete the file
	 */
	public synchronized void delete(String fileName) throws IOException {
		FtpResponse response = sendCommand("DELE " + fileName);
		if (!response.isPositiveCompletion()) {
			throw new IOException("FTP deletion of " + fileName + " failed: " + response);
		}
	}

	/**
	 * Logs out (QUIT) and closes the connection.
	 */
	public synchronized void logout() throws IOException {
		try {
			if (isConnected()) {
				sendCommand("QUIT");
			}
		} finally {
			disconnect();
		}
	}

	/**
	 * Closes the connection without logging out.
	 */
	public synchronized void disconnect() {
		// The data port and the running transfer are dropped before the control connection,
		// leaving no socket open; nulling the control socket makes isConnected() false.
		releaseDataPort();
		closeQuietly(transferSocket);
		transferSocket = null;
		transferPending = false;
		closeQuietly(controlSocket);
		controlSocket = null;
		controlIn = null;
		controlOut = null;
	}

	/**
	 * Sends a command on the control connection and reads its reply.
	 */
	public synchronized FtpResponse sendCommand(String command) throws IOException {
		return sendCommand(command, false);
	}

	private FtpResponse sendCommand(String command, boolean secret) throws IOException {
		if (!isConnected()) {
			throw new IOException("not connected to an FTP server");
		}
		if (logger.isTraceEnabled()) {
			// For secret commands only the four-letter verb is logged, e.g. "PASS ****".
			logger.trace("FTP command: {}", secret ? command.substring(0, 4) + " ****" : command);
		}
		controlOut.write(command);
		controlOut.write("\r\n");
		controlOut.flush();
		lastResponse = new FtpResponse(controlIn);
		return lastResponse;
	}

	/**
	 * @return the last reply of the server, null before the first one
	 */
	public synchronized FtpResponse getLastResponse() {
		return lastResponse;
	}

	/**
	 * Sets the charset of the text transferred by the readers and writers (default: platform
	 * charset).
	 */
	public synchronized void setCharset(Charset charset) {
		// Null restores the platform default instead of leaving no charset.
		this.charset = charset != null ? charset : Charset.defaultCharset();
	}

	/**
	 * Sends a transfer command and opens its data connection.
	 *
	 * @return the data connection, null if the server refuses the command
	 */
	private Socket openTransfer(String command) throws IOException {
		// Only one transfer may run at a time; its reply is still unread on the control connection
		// until its reader or writer is closed.
		if (transferPending) {
			throw new IOException("an FTP transfer is still running");
		}
		// Every transfer is binary, so the readers and writers alone decide the text charset.
		FtpResponse typeResponse = sendCommand("TYPE I");
		if (!typeResponse.isPositiveCompletion()) {
			throw new IOException("FTP server does not accept binary transfers: " + typeResponse);
		}
		// A data port prepared by an earlier dataPort() call is used as is; otherwise one is
		// prepared now.
		if (passiveAddress == null && activeServerSocket == null) {
			dataPort();
		}
		Socket socket = null;
		try {
			if (passive) {
				// In passive mode the client connects before sending the command, so the server
				// finds the data connection ready.
				socket = new Socket();
				socket.connect(passiveAddress);
			}
			FtpResponse response = sendCommand(command);
			// The server must answer 1xx before data flows; any other reply means the file is
			// refused and null is returned.
			if (!response.isPositivePreliminary()) {
				logger.debug("FTP command {} refused: {}", command, response);
				closeQuietly(socket);
				return null;
			}
			if (!passive) {
				// In active mode the server connects only after accepting the command, so accept()
				// has to follow the 1xx reply.
				socket = activeServerSocket.accept();
			}
			transferSocket = socket;
			transferPending = true;
			return socket;
		} catch (IOException ex) {
			closeQuietly(socket);
			throw ex;
		} finally {
			// A prepared data port serves one transfer only; it is dropped whether the transfer
			// started, was refused or failed.
			releaseDataPort();
		}
	}

	/**
	 * Closes the data connection of the running transfer and reads the reply that ends it; called
	 * when the reader or writer of the transfer is closed.
	 *
	 * @throws IOException if the server reports that the transfer failed
	 */
	synchronized void closeTransferSocket() throws IOException {
		// The data connection is closed before the reply is read: on a store the server ends the
		// transfer and sends its final reply only after seeing the end of the data.
		closeQuietly(transferSocket);
		transferSocket = null;
		if (transferPending) {
			// The flag is cleared before the reply is read, so a failed transfer still lets the
			// next one start.
			transferPending = false;
			if (isConnected()) {
				lastResponse = new FtpResponse(controlIn);
				if (!lastResponse.isPositiveCompletion()) {
					throw new IOException("FTP transfer failed: " + lastResponse);
				}
			}
		}
	}

	private void releaseDataPort() {
		passiveAddress = null;
		if (activeServerSocket != null) {
			try {
				activeServerSocket.close();
			} catch (IOException ex) {
				logger.trace("FtpClient.releaseDataPort", ex);
			}
			activeServerSocket = null;
		}
	}

	private static void closeQuietly(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ex) {
				logger.trace("FtpClient.closeQuietly", ex);
			}
		}
	}
}
