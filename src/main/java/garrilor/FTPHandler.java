/*
 * Drives one FTP client session over a control socket: connecting, logging in, changing directory,
 * creating directories and uploading streams in ASCII or binary over passive or active data
 * connections. Every command goes through command(), which writes the line and calls
 * receiveResponse(). That method reads until testAndSetReply() accepts a final reply, stores its
 * code and text in shared fields, and checks the code against the per-command table in
 * ProtocolChecker; callers then inspect the stored reply. remoteStatus gates the calls: open()
 * needs INIT and ends in OPEN, the directory and upload operations need OPEN, and close() ends in
 * CLOSED. Replies and traced steps go with a timestamp into an in-memory list that close() can
 * write to a file, and failures are raised as FtpException subtypes built by the factory methods
 * at the end.
 */
package garrilor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class FTPHandler {

	public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright Sample Vendor 2005, 2008"; 

	public static final String SCCSID = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/FTPHandler.java"; 

	public static final String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of Sample Vendor "
		+ "63H9336 (c) Copyright Sample Vendor 2005, 2008. All Rights Reserved. "
		+ "US Government Users Restricted Rights - Use, duplication or disclosure "
		+ "restricted by GSA ADP Schedule Contract with Sample Vendor."; 

	/**
	 * Type-safe constant for how the data connection is made; the private constructor limits it to
	 * the two instances below, so the code compares them with == as well as equals().
	 */
	public static class ConnectionType {
		private final String connectionType;

		private ConnectionType(String conn) {
			connectionType = conn;
		}
		
		public String toString() {
			return connectionType;
		}
		
		public static final ConnectionType ACTIVE = new ConnectionType("active"); 
		public static final ConnectionType PASSIVE = new ConnectionType("passive"); 
	}
	
	/**
	 * Type-safe constant for the representation type; putStream() compares against these instances
	 * to pick the upload, and setServerTransferMode() maps them to the TYPE codes.
	 */
	public static class TransferMode {
		private final String mode;

		private TransferMode(String mode) {
			this.mode = mode;
		}
		
		public String toString() {
			return mode;
		}
		
		public static final TransferMode ASCII = new TransferMode("ascii"); 
		public static final TransferMode BINARY = new TransferMode("binary"); 
	}
	
	/**
	 * Connection state, compared by identity; the shown code moves it from INIT to FAILED at the
	 * start of open(), to OPEN after login and the system-type query, and to CLOSED in close().
	 */
	protected static class RemoteStatus {
		private final String status;
		
		private RemoteStatus(String state) {
			status = state;
		}
		
		public String toString() {
			return status;
		}
		
		public static final RemoteStatus INIT= new RemoteStatus("init"); 
		public static final RemoteStatus FAILED= new RemoteStatus("failed"); 
		public static final RemoteStatus OPEN= new RemoteStatus("open"); 
		public static final RemoteStatus CLOSED= new RemoteStatus("closed"); 
		public static final RemoteStatus TRANSFER= new RemoteStatus("transfer"); 
	}
	
	/**
	 * Nothing sets INIT again, so a handler can be opened at most once.
	 */
	protected RemoteStatus remoteStatus = RemoteStatus.INIT;
	/**
	 * Host name or address only; any port suffix has already been split off by serverPart() in the
	 * constructors.
	 */
	protected String server;
	protected String user;
	protected String password;
	
	private String className = "FTP"; 
	private String acctInfo = ""; 
	/**
	 * Last final reply accepted by testAndSetReply(), plus its three-digit code and the text after
	 * the space; every caller inspects these after command() returns, and each new reply
	 * overwrites them.
	 */
	private String reply = ""; 
	private String replyCode = ""; 
	private String replyText = ""; 
	/**
	 * Control connection with its reader and writer, created in open() and set back to null in
	 * close(); command() sends nothing while out is null.
	 */
	private java.net.Socket socket = null;
	private java.io.BufferedReader in = null;
	private java.io.PrintWriter out = null;
	private int port = PORT_DEFAULT;
	private TransferMode transferMode = TransferMode.BINARY;
	private ConnectionType connectionType = ConnectionType.PASSIVE;
	private String directory = ""; 
	/**
	 * Milliseconds; used as the connect timeout, as the read timeout of the control and data
	 * sockets, and as the accept timeout in active mode.
	 */
	private int timeout = TIMEOUT_DEFAULT;
	/**
	 * Filled by setSystemType() from the SYST reply: the first word and the rest of the text.
	 */
	private String systemType = ""; 
	private String systemTypeText = ""; 
	/**
	 * Enables the extra begin and end entries most methods add; reply lines, sent commands and
	 * exceptions are logged whether or not it is set.
	 */
	private boolean isTracing = true;

	/**
	 * Reused by every binary upload; its only user runs inside the synchronized putBinaryStream().
	 */
	private final byte[] transferBuffer = new byte[BUFFER_SIZE];
	
	/**
	 * Reply codes each command may legally receive, keyed by the command text as sent, including
	 * its trailing space when it takes an argument, followed by the code: "USER " and "331" give
	 * "USER 331", "PASV" and "227" give "PASV227". FTP_INIT is the pseudo-command for the greeting
	 * read in open().
	 */
	private static final class ProtocolChecker {
		
		public static String[] listOfcodes = { 
				//Init Commands
		"FTP_INIT120", 
				"FTP_INIT220", 
				"FTP_INIT421", 
					
		//Account information 
		"ACCT 230", "ACCT 202", "ACCT 530", "ACCT 500", "ACCT 501", 
		"ACCT 503", "ACCT 421",
	
		//Change to Parent Directory
		"CDUP200", "CDUP500", "CDUP501", "CDUP502", 
		"CDUP421", "CDUP530", "CDUP550",
	 
		//Change Working Directory
		"CWD 250", "CWD 500", "CWD 501", "CWD 502", "CWD 421", 
		"CWD 530", "CWD 550",
	 
		//Delete a File 
		"DELE 250", "DELE 450", "DELE 550", "DELE 500", 
		"DELE 501", "DELE 502", "DELE 421", "DELE 530",
 	 
		//Extended Port command
		"EPRT 200", "EPRT 500", "EPRT 501", "EPRT 421", 
		"EPRT 530", "EPRT 522", 
	 
		//List
		"LIST125", "LIST150", "LIST226", "LIST250", 
		"LIST425", "LIST426", "LIST451", "LIST450", 
		"LIST500", "LIST501", "LIST502", "LIST421", "LIST530", 
	 
		//Name List 
		"NLST125", "NLST150", "NLST226", "NLST250", 
		"NLST425", "NLST426", "NLST451", "NLST450", 
		"NLST500", "NLST501", "NLST502", "NLST421", "NLST530", 

		//Make Directory 
		"MKD 257", "MKD 500", "MKD 501", "MKD 502", 
		"MKD 421", "MKD 530", "MKD 550", 
	 
		//Passive Port command
		"PASV227", "PASV500", "PASV501", "PASV502", 
		"PASV421", "PASV530", 	
	 
		//Password 
		"PASS 230", "PASS 202", "PASS 530", "PASS 500", 
		"PASS 501", "PASS 503", "PASS 421", "PASS 332", 	
	 
		//Port 
		"PORT 200", "PORT 500", "PORT 501", "PORT 421", 
		"PORT 530", 	
	 
		//Print Working Directory 
		"PWD257", "PWD500", "PWD501", "PWD502", 
		"PWD421", "PWD550", 	
	 
		//Quit (terminate service) 
		"QUIT221", "QUIT500", 		
	 
		//Retrieve a Copy of a File 
		"RETR 125", "RETR 150", "RETR 226", "RETR 250", 
		"RETR 425", "RETR 426", "RETR 451", "RETR 450", 
		"RETR 550", "RETR 500", "RETR 501", "RETR 421", "RETR 530", 	
	 
		//Rename from 
		"RNFR 450", "RNFR 550", "RNFR 500", "RNFR 501", 
		"RNFR 502", "RNFR 421", "RNFR 530", "RNFR 350", 
	 
		//Rename to 
		"RNTO 250", "RNTO 532", "RNTO 553", "RNTO 500", 
		"RNTO 501", "RNTO 502", "RNTO 503", "RNTO 421", 
		"RNTO 530", 	
	 
		//Restart 
		"REST 500", "REST 501", "REST 502", "REST 421", 
		"REST 530", "REST 350", 
	 
		//Remove Directory 
		"RMD 250", "RMD 500", "RMD 501", "RMD 502", 
		"RMD 421", "RMD 530", "RMD 550", 
	 
		//Store File 
		"STOR 125", "STOR 150", "STOR 226", "STOR 250", 
		"STOR 425", "STOR 426", "STOR 451", "STOR 551",
		"STOR 552", "STOR 532", "STOR 450", "STOR 452", 
		"STOR 553", "STOR 500", "STOR 501", "STOR 421", "STOR 530",	
	 
		//System Type 
		"SYST215", "SYST500", "SYST501", "SYST502", 
		"SYST421",
	 
		//Representation Type
		"TYPE 200", "TYPE 500", "TYPE 501", "TYPE 504", 
		"TYPE 421","TYPE 530", 

		//User Name 
		"USER 230", "USER 530", "USER 500", "USER 501", 
		"USER 421", "USER 331", "USER 332" };

		/**
		 * Built once from listOfcodes; lookups are exact string matches, so a code absent here
		 * makes receiveResponse() reject an otherwise well-formed reply.
		 */
		private static final Set validCmdReplyCodes = new HashSet(Arrays.asList(listOfcodes));

		
		/**
		 * Concatenates with no separator, so the command must be passed exactly as its CMD_
		 * constant: "CWD " with "550" matches "CWD 550", but "CWD" with "550" would not.
		 */
		public static final boolean isValidReplyCode( String command, String replyCode ) {
			
			return validCmdReplyCodes.contains( command + replyCode );
		}
	}
	
	/**
	 * Key used only to validate the server greeting in open().
	 */
	private static final String CONNECT = "FTP_INIT"; 
	private static final String CMD_ACCT = "ACCT "; //$NON-NLS-1$
	private static final String CMD_CWD = "CWD "; //$NON-NLS-1$
	private static final String CMD_CDUP = "CDUP"; //$NON-NLS-1$
	private static final String CMD_DELE = "DELE "; //$NON-NLS-1$
	private static final String CMD_MKD = "MKD "; //$NON-NLS-1$
	private static final String CMD_PASV = "PASV"; //$NON-NLS-1$
	private static final String CMD_PASS = "PASS "; //$NON-NLS-1$
	private static final String CMD_PORT = "PORT "; //$NON-NLS-1$
	private static final String CMD_PWD ="PWD"; //$NON-NLS-1$
	private static final String CMD_QUIT = "QUIT"; //$NON-NLS-1$
	private static final String CMD_RMD = "RMD "; //$NON-NLS-1$
	private static final String CMD_REST = "REST "; //$NON-NLS-1$
	private static final String CMD_RETR = "RETR "; //$NON-NLS-1$
	private static final String CMD_RNTO = "RNTO "; //$NON-NLS-1$
	private static final String CMD_RNFR = "RNFR "; //$NON-NLS-1$
	private static final String CMD_SITE = "SITE "; //$NON-NLS-1$
	private static final String CMD_STOR = "STOR "; //$NON-NLS-1$
	private static final String CMD_SYST = "SYST"; //$NON-NLS-1$
	private static final String CMD_USER = "USER "; //$NON-NLS-1$
	private static final String CMD_TYPE = "TYPE "; //$NON-NLS-1$
	private static final String CMD_LIST = "LIST"; //$NON-NLS-1$
	private static final String CMD_NLST = "NLST"; //$NON-NLS-1$
	private static final String CMD_EPRT = "EPRT "; //$NON-NLS-1$
	
	private static final String MODE_ASCII = "A"; //$NON-NLS-1$
	private static final String MODE_BINARY = "I"; //$NON-NLS-1$
	
	/**
	 * Charset of the control connection and of the text written by ASCII uploads.
	 */
	private static final String ENCODING = "US-ASCII"; //$NON-NLS-1$
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Size in characters of the reader and writer buffers used by ASCII uploads.
	 */
	private static final int BUFFER_ASCII_LINE_SIZE = 2048;

	private static final int PORT_DEFAULT = 21;
	/**
	 * Port range 1 to 65535 checked by portPart(); any parsed value outside it falls back to 21.
	 */
	private static final int PORT_MIN = 0x1;
	private static final int PORT_MAX = 0xffff;

	private static final int TIMEOUT_DEFAULT = 5000;

	/**
	 * The constructor resets both flags: by default close() writes the log list to a file, and
	 * entries are echoed through the logger only when writeLogToScreen is set.
	 */
	private boolean writeLogToFile = true;
	
	private boolean writeLogToScreen = false;
	
	File logFile;
	
	/**
	 * Timestamped entries kept for the handler's whole life; the shown code never removes any, and
	 * writeLogsToFile() writes them all.
	 */
	private ArrayList logs;

	private Logger logger;

	/**
	 * Constructors without a port take it from the server string through the private constructor
	 * that splits it, e.g. "host:2121" connects to host on 2121; passive binary is the default.
	 */
	public FTPHandler (String server, String directory, Logger providedLogger) {
		this(server, TransferMode.BINARY, TIMEOUT_DEFAULT, ConnectionType.PASSIVE, directory, providedLogger);
	}

	/**
	 * Constructors with an explicit port strip any port from the server string and use the given
	 * one instead: server "host:2121" with port 21 connects to host on 21.
	 */
	public FTPHandler (String server, int port, String directory, Logger providedLogger) {
		this(server, port, ConnectionType.PASSIVE, directory, providedLogger);
	}

	public FTPHandler (String server, int port, ConnectionType type, String directory, Logger providedLogger) {
		this(serverPart(server), port, TransferMode.BINARY, TIMEOUT_DEFAULT, type, directory, providedLogger);
	}

	public FTPHandler (String server, TransferMode transferType, ConnectionType type, String directory, Logger providedLogger) {
		this(server, transferType, TIMEOUT_DEFAULT, type, directory, providedLogger);
	}

	public FTPHandler (String server, ConnectionType type, String directory, Logger providedLogger) {
		this(server, TransferMode.BINARY, TIMEOUT_DEFAULT, type, directory, providedLogger);
	}

	/**
	 * Splits the server string before delegating, e.g. "[::1]:2121" gives host "::1" and port
	 * 2121.
	 */
	private FTPHandler (String server, TransferMode transferType, int timeout, ConnectionType type, String directory, Logger providedLogger) {
		this(serverPart(server), portPart(server), transferType, timeout, type, directory, providedLogger);
	}

	/**
	 * Only stores settings and resets the log flags; no connection is made until open().
	 */
	private FTPHandler (String server, int port, TransferMode transferType, int timeout, ConnectionType type, String directory, Logger providedLogger)
	{
		isTracing = true;
		this.writeLogToFile = true;
		this.writeLogToScreen = false;
		// The list must exist before the first log() call below.
		this.logs = new ArrayList();
		this.logger = providedLogger;
		if (isTracing) 
		{ 
			log("Creating new Handler with server :" + server
				+ " Port: " + port  
				+ " Transfer type: " + transferType + " Timeout: " + timeout 
				+ " ConnectionType: " + type + " Directory " + directory + "."); 
		} 
		
		this.server = server;
		this.port = port;
		this.transferMode = transferType;
		this.timeout = timeout;
		this.connectionType = type;
		this.directory = directory;
		
		if (isTracing) 
		{ 
			log("Creating Handler complete."); 
		} 
	}
	
	/**
	 * A leading '[' marks a bracketed IPv6 literal, returned without brackets up to the last ']';
	 * otherwise everything before the last ':' is returned. "host:2121" gives "host", "[::1]:21"
	 * gives "::1", while "host", an empty string and "[::1" with no closing bracket come back
	 * unchanged.
	 */
	private static final String serverPart(String hostAndPort) {
		String host = hostAndPort.trim();
		int splitPort;

		if (host.length() == 0) {
			return host;
		}
		if (host.charAt(0) == '[') {
			splitPort = host.lastIndexOf(']');
			if (-1 == splitPort) {
				return host;
			}
			return host.substring(1, splitPort);
		} else {
			splitPort = host.lastIndexOf(':');
			if (-1 == splitPort) {
				return host;
			}
			return host.substring(0, splitPort);
		}
	}

	/**
	 * For a bracketed host only the text after ']' is searched for ':'. "host:2121" and
	 * "[::1]:2121" give 2121; "host" gives 21; "host:abc" gives 21 because parsing fails;
	 * "host:70000" and "host:0" give 21 because they are outside 1 to 65535.
	 */
	private static final int portPart(String hostAndPort) {
		String host = hostAndPort.trim();
		int splitPort, port = PORT_DEFAULT;
		
		if (host.length() == 0) {
			return port;
		}
		if (host.charAt(0) == '[') {
			splitPort = host.lastIndexOf(']');
			if (splitPort == -1) {
				return port;
			} else {
				host = host.substring(splitPort+1);
			}
		}
		splitPort = host.lastIndexOf(':');
		if (splitPort != -1) {
			try {
				port = Integer.parseInt(host.substring(splitPort+1));
			} catch (NumberFormatException ex) {
				// ignore any invalid formatting, just keep the old port
			}
		}
		if (!inRange(port, PORT_MIN, PORT_MAX)) {
			port = PORT_DEFAULT;
		}

		return port;
	}
	
	/**
	 * Inclusive at both ends.
	 */
	private static final boolean inRange(int a, int min, int max) {
		return (min<=a && a<=max);
	}

	
	public boolean isTracing() 
	{ 
		return isTracing; 
	} 
	
	public void setTracing(boolean isTracing) 
	{ 
		this.isTracing = isTracing; 
	} 
	
	// Connects to the server, logs in and changes to the configured directory.
	public synchronized void open(String user, String password, String acctInfo) throws Exception {

		if (isTracing) {
			log(className + ": Trying to open connection for user: " + user + " Account info: " + acctInfo + ". "); 
		}
		try {
			// Only a new handler passes; after a completed or failed open the state is OPEN or
			// CLOSED, so reconnecting needs a new instance.
			if (remoteStatus != RemoteStatus.INIT) {
				throw ftpStateException("OPEN", server,  
						"State:" + remoteStatus.toString()); //$NON-NLS-1$
	
			}

			this.user = user;
			this.password = password;
			this.acctInfo = acctInfo;
	
			// Start off in a failure state until everything is established.
			remoteStatus = RemoteStatus.FAILED;
			
			// Stored before connecting so that close(), called from the catch blocks below, can
			// release it even when connect() fails.
			socket = new java.net.Socket();
			
			java.net.InetSocketAddress address 
			= new java.net.InetSocketAddress(server, port);
			
			// An unresolvable host name is reported here with its own message, before any connect
			// attempt.
			if (address.isUnresolved()) {
				throw ftpConnectException("OPEN", server,  
						"Address unresolved for server address" + address.toString() + ". "); //$NON-NLS-1$
			}
			
			try {
				// The same timeout bounds the connect and, through setSoTimeout, every later read
				// on the control connection, so a silent server makes readLine() in
				// receiveResponse() fail after that many milliseconds.
				socket.connect(address, timeout);
				socket.setSoTimeout(timeout);
			} catch (SocketException ex) {
				log(ex);
				throw ftpConnectException("OPEN", server, 
						"timeout(" + timeout + "): " + String.valueOf(ex.getMessage())); //$NON-NLS-1$
			} catch (SocketTimeoutException ex) {
				log(ex);
				throw ftpConnectException("OPEN", server, 
						"timeout(" + timeout + "): " + String.valueOf(ex.getMessage())); //$NON-NLS-1$
			} catch (IOException ex) {
				log(ex);
				throw ftpConnectException("OPEN", server, 
						"socket I/O: " + String.valueOf(ex.getMessage())); //$NON-NLS-1$
			}
	
			try {
				in = new java.io.BufferedReader(
					new java.io.InputStreamReader(socket.getInputStream(),
												  ENCODING));
				// autoFlush only covers println and format calls, so command() still flushes after
				// print().
				out = new java.io.PrintWriter(
					new java.io.OutputStreamWriter(socket.getOutputStream(),
												   ENCODING), true);
			} catch (IOException e) {
				log(e);
				throw ftpConnectException("OPEN", server, 
						"stream I/O: " + String.valueOf(e.getMessage())); 
			}
	
			try {
				// Read server's greeting.
				receiveResponse(CONNECT);
			} catch (Exception e) {
				log(e);
				throw ftpConnectException("OPEN", server, 
						"protocol: " + String.valueOf(e.getMessage())); 
			}
	
			// The greeting must be 1xx or 2xx; a 421 greeting passes the FTP_INIT table check but
			// is refused here.
			if (! isPositiveReplyType()) {
				throw ftpConnectException("OPEN", server, 
						"refused: " + getReply()); //$NON-NLS-1$
			}
	
			// Log in, query the system type and set the initial working directory.
			login(user, password, acctInfo);
			// Runs while the state is still FAILED; initSystemType() swallows its own errors, so a
			// failing SYST does not stop the open.
			initSystemType();
		
			// OPEN must be set before setServerDirectory(), which rejects any other state; if CWD
			// fails, the catch blocks below close the connection and the handler ends CLOSED.
			remoteStatus = RemoteStatus.OPEN;

			setServerDirectory(directory);
		} 
		catch (FtpException.Login ex) 
		{ 
			// Login and protocol failures run close(), which sends QUIT if the writer exists,
			// releases the socket and sets CLOSED before the exception is rethrown.
			log(ex);
			this.close();
			throw ex;
		}
		catch (FtpException.Protocol ex) 
		{
			log(ex);
			close();
			throw ex;
		}
		catch (FtpException.State ex) 
		{
			// Opening a handler that is not new leaves its connection as it is.
			log(ex);
			throw ex;
		}
		catch (Exception ex) 
		{ 
			// Any other failure also closes the connection before it is rethrown.
			log(ex);
			close();
			throw ex;
		} 
		finally 
		{
			if (isTracing) { 
				log(className + ": " + "OPEN" + " has ended execution."); 
		
			} 
		}
	}

	// Blocks until a final reply line is received - see the rules used by
	// testAndSetReply() for details.
	private void receiveResponse(String cmd) throws Exception 
	{
		// Continuation lines of a multi-line reply, such as "230-Welcome", are gathered in
		// serverResponse only for the error message; the accepted final line is then checked
		// against ProtocolChecker for cmd.
		if (isTracing) { 
			log("RECEIVE RESPONSE: Initiating response receipt."); 
		} 
		try
		{	
			String serverReply = ""; 
			String serverResponse = ""; 
	
			try {
				serverReply = in.readLine();
					 
				// log() returns its argument, so the line is recorded and kept in one step.
				serverReply = log(serverReply);
				
				while (! testAndSetReply(serverReply)) 
				{
					serverResponse += serverReply + "\n";
					serverReply = log(in.readLine());
				}
			} catch (IOException e) {
				log(e);
				throw ftpProtocolException("RECEIVE RESPONSE", 
						server, cmd + "=>response: " + serverResponse); //$NON-NLS-1$
			}
			
			// A well-formed reply whose code is not listed for this command is a protocol error,
			// e.g. "CWD " answered with 226. The reply fields are already updated, so a caller
			// that catches this still sees the rejected reply through getReply().
			if ( !ProtocolChecker.isValidReplyCode(cmd, getReplyCode() ) ) { 
				throw ftpProtocolException("RECEIVE RESPONSE", 
				server, cmd + "=>response: " + getReply()); //$NON-NLS-1$ 
			}
		} 
		finally 
		{
			if (isTracing) { 
				log("RECEIVE RESPONSE :" + 
						"Ended execution of response receipt."); 
			}
		} 

	}
	
	// A final reply line starts with three digits followed by a space.
	// Any other line, such as a continuation line of a multi-line reply,
	// is not accepted and the caller reads on.
	private boolean testAndSetReply(String reply) throws IOException 
	{
		// Null means the server closed the control connection; receiveResponse() turns this
		// IOException into a protocol exception.
		if (reply == null) 
		{
			throw new IOException("End of Stream reached");
		} else if (reply.length() <= 3) 
		{
			// Three characters or fewer cannot hold a code and separator, so a bare "220" is
			// skipped and the next line is read.
			return false;
		}
		//3-digit response code 
		if ((reply.charAt(3) != ' ') 
		|| (!Character.isDigit(reply.charAt(0))) 
		|| (!Character.isDigit(reply.charAt(1)))
		|| (!Character.isDigit(reply.charAt(2))))
		{
			return false;
		}
		
		// Only an accepted line updates the shared fields: "230 User logged in" sets code "230"
		// and text "User logged in".
		this.reply = reply;
		replyCode = reply.substring(0, 3);
		replyText = reply.substring(4);
		return true;
	}

	private String getReplyCode()
	{ 
		return replyCode; 
	}

	/**
	 * The timestamp goes only into the stored entry, not to the screen. A null argument is stored
	 * as the text "null" and returned as null, which lets receiveResponse() pass an end-of-stream
	 * null on to testAndSetReply().
	 */
	private String log(String logString) 
	{ 
		logs.add(new java.sql.Timestamp(System.currentTimeMillis()).toString() + " " + logString); 
		if (writeLogToScreen)
		{
			logger.log(logString, true);
		}
		return logString; 
	}

	/**
	 * Stores toString() followed by the printed stack trace as a single entry, so the trace's
	 * first line repeats the exception text.
	 */
	private String log(Exception inputException)
	{
		StringWriter logString = new StringWriter(); 
		PrintWriter pw = new PrintWriter(logString); 
		String writeString = inputException.toString(); 
		try 
		{ 
			inputException.printStackTrace(pw); 
			writeString += logString.getBuffer().toString();
		} 
		catch (Exception ex)
		{ 
			if (writeLogToScreen)
			{
				logger.log("Exception occurred while logging the Exception to the log file: " + inputException.getMessage(), inputException);
			}
		}
		
		return log(writeString);
	}
	
	/**
	 * Writes each stored entry on its own line; FileWriter without the append flag replaces the
	 * file's earlier contents. Returns false and logs the error if writing fails.
	 */
	private boolean writeLogsToFile()
	{
		boolean result = false;
		File logFile = new File("c:/Temp/runmqrasFtpLogFile.txt");
		try 
		{
			logFile.createNewFile();
			java.io.FileWriter logWriter = new java.io.FileWriter(logFile);
			for (int logNo = 0; logNo < logs.size(); logNo++)
			{
				logWriter.write((String) logs.get(logNo));
				logWriter.write("\n");
			}
			logWriter.close();
			logger.log("FTPHandler Log file created.", true);
			result = true;
		} catch (IOException e)
		{
			logger.log("An error occurred in writing the FTPHandler log file.", true);
			log(e);
		}
        return result;		
	}

	/**
	 * 1xx preliminary and 2xx completion replies count as success; 3xx intermediate replies such
	 * as 331 do not, so login() tests 331 and 332 by their codes.
	 */
	private boolean isPositiveReplyType() 
	{
		switch (getReplyCode().charAt(0)) 
		{
			case '1':
			case '2':
				return true;
		}
		return false;
	}

	private String getReply() { return reply; }

	private String getReplyText() { return replyText; }

	/**
	 * Runs USER, then PASS only after 331, then ACCT after 332 or after a positive reply when
	 * account text was given. For example USER answered with 331, PASS with 230 and an empty acct
	 * ends logged in without ACCT. Any failure, including the one thrown inside the try, is
	 * rethrown as a login exception carrying the last reply.
	 */
	private void login(String user, String pass, String acct)
		throws Exception
	{
		if (isTracing) { 
			log("LOGIN: Logging in intiated."); 
		} 
		try
		{
			command(CMD_USER, user);
			
			if (getReplyCode().equals("331")) 
			{
				command(CMD_PASS, pass);
			}
			
			if (getReplyCode().equals("332") 
					|| (isPositiveReplyType() && acct.length() > 0)) 
			{
				command(CMD_ACCT, acct);
			}
			
			if (! isPositiveReplyType()) 
			{
				throw ftpLoginException("LOGIN", server, user, //$NON-NLS-1$
						getReply());
			}
		} 
		catch (Exception e) 
		{
			log(e);
			throw ftpLoginException("LOGIN", server, user, // $NON-NLS-1$
					getReply());
		} 
		finally 
		{
			if (isTracing) { 
				log("LOGIN: Ended execution for logging in."); 
				
			} 
		} 
	}
	
	/**
	 * cmd already ends with a space when it takes an argument, so "CWD " with "logs" goes out as
	 * "CWD logs" plus CRLF, and the same cmd is the key for the reply-code check. While out is
	 * null nothing is sent and the reply fields keep their previous values.
	 */
	private void command(String cmd, String arg) 
		throws Exception
	{
		if (isTracing) { 
			if (cmd.equals(CMD_PASS)) 
			{	
				log("COMMAND : Sending command " + cmd + " " + "********. "); 
			} 
			else 
			{ 
				log("COMMAND : Sending command " + cmd + " " + arg + ". "); 
						
			} 
		} 
		
		try 
		{
			if (out == null) 
			{
				return;
			}
			// The password is masked in the log.
			log(cmd.equals(CMD_PASS) ? cmd + "********" : cmd + arg);
			out.print(cmd + arg + "\r\n"); 
			out.flush();
			receiveResponse(cmd);
		} 
		finally
		{
			if (isTracing) { 
				log("COMMAND : Sending command execution ended."); 
			} 
		} 
	}
	
	/**
	 * Sends PWD and returns the text between the first and last double quote of the reply, so 257
	 * "/pub" is current directory gives /pub. Returns null when the reply has no quote or only
	 * one, and fails unless the state is OPEN.
	 */
	public synchronized String getServerDirectory()
		throws Exception 
	{
		String replyText = null;

		if (isTracing) { 
			log("GET SERVER DIRECTORY : Getting server directory initiated."); 
		} 
		try 
		{
			if (remoteStatus != RemoteStatus.OPEN) 
			{
				throw new Exception();
						
			}
	
			command(CMD_PWD);
	
			replyText = getReplyText();
			
			int end = replyText.lastIndexOf("\""); //$NON-NLS-1$
			if (end == -1) 
			{
				return null;
			}
			
			final int start = replyText.indexOf("\""); //$NON-NLS-1$
			// start equals end only when the reply holds a single quote character.
			if (start == end) 
			{
				return null;
			}
			
			return replyText.substring(start+1, end);
		} 
		finally 
		{
			if (isTracing) { 
				log("GET SERVER DIRECTORY : Ended Execution for get server directory."); 
			} 
		} 
	}
	
	// Zero arg variant that should be invoked when the command being executed
	// has no parameters to send to the server.
	private void command(String cmd) 
		throws Exception 
	{
		command(cmd, "");
	}
	
	/**
	 * Needs OPEN; a CWD reply that is listed but not positive, such as 550, raises a connect
	 * exception carrying the command and the reply.
	 */
	public void setServerDirectory(String directory) throws Exception 
	{
		if (isTracing) { 
			log("SET SERVER DIRECTORY: Changing Server Directory to " //$NON-NLS-1$
					+ directory); 
		} 
		try
		{
			if (remoteStatus != RemoteStatus.OPEN) 
			{
				throw ftpStateException("SET SERVER DIRECTORY", //$NON-NLS-1$
						server, "State:" + remoteStatus.toString()); //$NON-NLS-1$
			}
	
			command(CMD_CWD, directory);
			
			if (! isPositiveReplyType()) {
				throw ftpConnectException("SET SERVER DIRECTORY", server, //$NON-NLS-1$
						CMD_CWD + directory + "=>" + getReply()); //$NON-NLS-1$
			}
		} 
		finally 
		{
			if (isTracing) { 
				log("SET SERVER DIRECTORY: Execution ended for setting server directory to " //$NON-NLS-1$
					+ directory); 
			} 
		} 
	}

	/**
	 * Errors from SYST are swallowed, but the finally block still parses getReplyText(), so after
	 * a failed SYST the fields hold whatever reply was parsed last.
	 */
	private void initSystemType() 
	{
		if (isTracing) { 
			log("INITIALISE SYSTEM TYPE: Initialising System Type."); 
		} 
		try
		{
			command(CMD_SYST);
		} 
		catch (Exception e) 
		{
		} 
		finally 
		{
			setSystemType(getReplyText());
		} 
		if (isTracing) { 
			log("INITIALISE SYSTEM TYPE: Initialising System Type complete."); 
		} 
	}
	
	/**
	 * Splits at the first space: "NAME Type: X" gives type "NAME" and text "Type: X"; text with no
	 * space leaves the type empty and keeps everything as text.
	 */
	private void setSystemType(String type) 
	{
		final int i = type.indexOf(' ');
		
		if (-1 == i) 
		{
			systemType = "";
			systemTypeText = type;  
		}
		else 
		{
			systemType = type.substring(0, i);
			systemTypeText = type.substring(i + 1); 
		}
	}

	/**
	 * Needs OPEN; an MKD reply that is not 1xx or 2xx, such as 550, raises a file exception with
	 * the command and the reply.
	 */
	public synchronized void makeDirectory(String dir) throws Exception 
	{
		if (isTracing) { 
			log("MAKE DIRECTORY: Making Directory initiated for directory "  //$NON-NLS-1$
					+ dir); 
		} 
		try
		{
			if (remoteStatus != RemoteStatus.OPEN) 
			{
				throw ftpStateException("MAKE DIRECTORY", //$NON-NLS-1$
						server, "State:" + remoteStatus.toString()); //$NON-NLS-1$
			}
			command(CMD_MKD, dir);

			if (! isPositiveReplyType()) {
				throw ftpFileException("MAKE DIRECTORY", server, CMD_MKD + dir + "=>" + getReply()); //$NON-NLS-1$
			}
		} 
		finally 
		{
			if (isTracing) { 
				log("MAKE DIRECTORY: Exceution ended for directory creation."); 
			} 
		} 
	}

	// This is the entry point to a call to put a stream to a server location.
	// If the transferType is ASCII, then putStream will pass on and start the
	// synchronous put process with putAsciiStream, otherwise it will pass
	// on to the putBinaryStream method.
	public void putStream(java.io.InputStream input, String dest) throws Exception {
		// Always starts at offset 0, so no REST is sent; the mode chosen at construction decides
		// which upload runs.
		if (transferMode == TransferMode.ASCII) 
		{
			putAsciiStream(input, dest, 0);
		} 
		else 
		{
			putBinaryStream(input, dest, 0);
		}
	}
	
	// This is the Ascii stream variant of the put stream synchronous method.
	public synchronized void putAsciiStream(java.io.InputStream input,
											String dest,
											long restartPoint)
		throws Exception 
	{
		if (isTracing) { 
			log("PUT ASCII STREAM" //$NON-NLS-1$
					+ "Putting Ascii stream initiated."); //$NON-NLS-1$
			
		} 
		try
		{
			// Order: check state and input, send TYPE A, open the data connection (which sends
			// STOR), copy the lines, close the data connection, then read the completion reply for
			// STOR.
			if (remoteStatus != RemoteStatus.OPEN) 
			{
				throw ftpStateException("PUT ASCII STREAM", server, //$NON-NLS-1$
						"State:" + remoteStatus.toString());  //$NON-NLS-1$
			}
			
			if (input == null) 
			{
				throw ftpTransferException("PUT ASCII STREAM", server, dest, //$NON-NLS-1$
						"null InputStream"); //$NON-NLS-1$
			}
	
			java.net.Socket data = null;
			java.io.OutputStream output = null;
			try 
			{
				// TYPE is sent on every upload, so each one sets the server's mode itself instead
				// of relying on an earlier transfer.
				setServerTransferMode(TransferMode.ASCII);
				
				// getDataSocket() sends REST first when restartPoint is positive, then STOR with
				// dest, and returns the connected data socket.
				if (null != (data = getDataSocket(CMD_STOR, dest, restartPoint))) 
				{
					output = data.getOutputStream();
					pumpInputStreamAsciiLinesToStream(input, output);
				}
			} 
			catch (java.io.IOException e) 
			{
				log(e);
				throw ftpTransferException("PUT ASCII STREAM", server, dest, //$NON-NLS-1$
						"stream I/O:" + e.getMessage()); //$NON-NLS-1$
			} 
			finally 
			{
				// Closing the data connection ends the file for the server, which then sends the
				// final reply read below; both streams are closed before that reply is awaited.
				if (output != null) 
				{
					try 
					{ 
						output.close(); 
					} 
					catch (java.io.IOException e) 
					{  
						log(e); 
					}
				}
	
				if (data != null) 
				{
					try 
					{ 
						data.close(); 
					} 
					catch (java.io.IOException e) 
					{  
						log(e); 
					}
				}
			}
	
			// The reply read here, e.g. 226, replaces the preliminary 150 from STOR; if no data
			// socket was obtained, the reply to STOR stays and is the one checked.
			if (data != null) 
			{
				receiveResponse(CMD_STOR);
			}
	
			if (! isPositiveReplyType()) 
			{
				throw ftpTransferException("PUT ASCII STREAM", server, dest, //$NON-NLS-1$
						getReply());
			}
		} 
		finally 
		{
			if (isTracing) { 
				log("PUT ASCII STREAM: Execution ended for putting Ascii Stream"); 
			} 
		} 
	}
	
	// This is the binary stream variant of the put stream synchronous method.
	public synchronized void putBinaryStream(java.io.InputStream input,
											 String dest,
											 long restartPoint)
		throws Exception 
	{
		if (isTracing) { 
			log("PUT BINARY STREAM: Initiated trying to put binary stream."); 
		} 
		try
		{
			if (remoteStatus != RemoteStatus.OPEN) 
			{
				throw ftpStateException("PUT BINARY STREAM", server, "State:" + remoteStatus.toString());
			}
	
			if (input == null) 
			{
				throw ftpTransferException("PUT BINARY STREAM", server, dest, 
						"null InputStream"); 
			}
	
			java.net.Socket data = null;
			java.io.OutputStream output = null;
			try 
			{
				setServerTransferMode(TransferMode.BINARY);
	
				if (null != (data = getDataSocket(CMD_STOR, dest, restartPoint))) 
				{
					output = data.getOutputStream();
					pumpInputStreamToStream(input, output);
				}
			} catch (java.io.IOException e) 
			{
				log(e);
				throw 
				ftpTransferException("PUT BINARY STREAM", 
					server, dest, "stream I/O:");			
			} 
			finally 
			{
				if (output != null) {
					try { output.close(); } 
					catch (java.io.IOException e) 
					{ 
						log(e); 
					}
				}
	
				if (data != null) 
				{
					try { data.close(); }
					catch (java.io.IOException e) 
					{ 
						log(e); 
					}
				}
			}
	
			// Reads the completion reply for STOR only after the finally block above has closed
			// the data socket.
			if (data != null)
				receiveResponse(CMD_STOR);
	
			if (! isPositiveReplyType()) {
				throw 
					ftpTransferException("PUT BINARY STREAM", 
						server, dest, getReply());
			}
		} 
		finally 
		{
			if (isTracing) { 
				log("PUT BINARY STREAM: Execution ended for putting binary stream."); 
			} 
		} 
	}

	// This helper method is called by the synchronous binary put stream method
	// to pump the data from the source InputStream to the destination
	// OutputStream, which has already been set up to represent the data
	// connection socket to the server. Progress is reported in steps of 10%.
	private void pumpInputStreamToStream(java.io.InputStream in,
										 java.io.OutputStream out)
		throws java.io.IOException
	{
		int count = 0;
		
		// available() serves as the total length; when it returns 0, no progress is reported at
		// all.
		final int totalLen = in.available();
		final int bufferLen = transferBuffer.length;
		int counter = 0;
		int stagesPerDecile = 1;
		int decilesFinished = 0;
		
		while (-1 != (count = in.read(transferBuffer))) 
		{
			out.write(transferBuffer, 0, count);
			counter = counter + 1;
			if (totalLen > 0)
			{
				// Counts whole 4096-byte buffers, so the last short read can overshoot and is
				// capped at 100. The long cast matters: in int, counter * 4096 * 100 overflows
				// from 5243 buffers, about 21 MB.
				int percent = (int) (((long) counter * bufferLen * 100) / totalLen);
				if (percent > 100) 
				{
					percent = 100;
				}
				// At most one progress entry per read, with decilesFinished raised by one each
				// time: with totalLen 8192 the first read reports 50 % and the second reports 100
				// %.
				if (percent / 10 > decilesFinished) 
				{
					logger.log("Transferred: " + ((percent / 10)*10) + " %.", true);
					logger.log("", true);
					decilesFinished++;
				}
			}
		}		
	}
	
	/**
	 * Sends TYPE A or TYPE I; a listed but negative reply such as 504 raises a protocol exception.
	 */
	private void setServerTransferMode(TransferMode mode) throws Exception 
	{
		String flag = (mode == TransferMode.ASCII) ? MODE_ASCII : MODE_BINARY;
		
		command(CMD_TYPE, flag);
	
		if (! isPositiveReplyType()) 
		{
			throw ftpProtocolException("setServerTransferType", 
					server, CMD_TYPE + flag + "=>" + getReply()); //$NON-NLS-1$
		}
	}

	/**
	 * In passive mode the data connection is made before cmd is sent; in active mode a listener is
	 * announced first and the server's connection is accepted only after cmd gets a positive
	 * reply. The local ServerSocket named server shadows the host field, hence this.server in the
	 * messages.
	 */
	private Socket getDataSocket(String cmd,
								 String dir,
								 long restartPoint) throws Exception 
	{
		Socket socket = null;
		if (isTracing) { 
			log("GET DATA SOCKET: Initiated getting data socket."); 
		} 
		try
		{
			ServerSocket server = null;
			if (connectionType == ConnectionType.PASSIVE)
			{
				socket 
				= getPassiveDataSocket();
			} 
			else
			{
				server = getActiveDataSocket();
			}
	
			try {
				// A positive restartPoint, e.g. 1024, sends "REST 1024" first; its 350 reply is
				// only table-checked, because the reply to cmd replaces it.
				if (restartPoint > 0) 
				{
					command(CMD_REST, Long.toString(restartPoint));
				}
				
				command(cmd, dir);
				
			} catch (Exception e) 
				{
				// The caller never receives sockets from a failed command, so they are closed here
				// before the exception is rethrown.
				try 
				{
					if (socket != null)
					{
						socket.close();
					}
					
					if (server != null)
					{
						server.close();
					}
					
					
				} catch (IOException ignored) 
				{
					// The sockets are being discarded anyway.
				}
				throw e;
			}
			
			if (! isPositiveReplyType()) 
			{
				try 
				{
					if (socket != null)
					{
						socket.close();
					}
						
					
					if (server != null)
					{
						server.close();
					}
					
				} catch (IOException ignored) 
				{
					// The sockets are being discarded anyway.
				}
				// The code is three characters, so this test is equality with 550, which becomes a
				// file exception; every other negative reply becomes a connect exception.
				if (getReplyCode().indexOf("550") != -1)
				{
					throw ftpFileException("GET DATA SOCKET", 
							this.server, "protocol" + cmd + "=>" + getReply());
				}
				throw 
				ftpConnectException("GET DATA SOCKET", 
					this.server, "protocol: " + cmd + "=>" + getReply());
			}
			
			// Only active mode needs this step; in passive mode the socket was already connected
			// above.
			if (connectionType.equals(ConnectionType.ACTIVE)) 
			{
				try 
				{
					// accept() waits at most the timeout for the server to open the data connection;
					// the listener is closed after it either way, since one listener serves one
					// transfer.
					server.setSoTimeout(timeout);
					socket = server.accept();
				} catch (IOException e) 
				{
					log(e);
					throw 
					ftpConnectException("GET DATA SOCKET", 
						this.server, "socket I/O:" + e.getMessage());
				}
				finally
				{
					server.close();
				}
			}
		} 
		finally 
		{
			if (isTracing) { 
				log("GET DATA SOCKET:" //$NON-NLS-1$
						+ " Ending execution for getting data socket");  //$NON-NLS-1$
				
			} 
		} 
		
		return socket;
	}

	/**
	 * The six comma-separated numbers in the PASV reply are four address parts and two port bytes,
	 * and only the port bytes are used: (...,195,80) gives 195 * 256 + 80 = 50000. The connection
	 * goes to the control-connection host, not to the address in the reply.
	 */
	private Socket getPassiveDataSocket() throws Exception 
	{
		Socket socket = null;

		if (isTracing) { 
			log("GET PASSIVE DATA SOCKET: Method initiated"); 
		} 
		try
		{
	
			command(CMD_PASV);
	
			if (! isPositiveReplyType()) 
			{
				throw ftpConnectException("GET PASSIVE DATA SOCKET", 
						server, "create passive:" + getReply()); 
			}
			
			String[] temp = new String[6];
			String replyText = getReplyText();
			// Takes the text between the first '(' and the last ')'; a reply without them, or with
			// fewer than six numbers, throws a runtime exception from substring() or nextToken()
			// rather than an FTP exception.
			String digits = replyText.substring(replyText.indexOf('(') + 1,
												replyText.lastIndexOf(')'));
	
			java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(digits, ",");
			for (int i = 0; i < 6; i++) 
			{
				temp[i] = tokenizer.nextToken();
			}
	
			int port = Integer.parseInt(temp[4]) * 256 + Integer.parseInt(temp[5]);
			
			Socket data = new Socket();
			java.net.InetSocketAddress address 
				= new java.net.InetSocketAddress(server, port);
			
			try 
			{
				data.connect(address, timeout);
				// The data socket gets the same read timeout as the control connection.
				data.setSoTimeout(timeout);
				socket = data;
			}
			catch (SocketException e) 
				{
				log(e);
				throw 
					ftpConnectException("GET PASSIVE DATA SOCKET", 
						address.toString(), "timeout(" + timeout + ")");
			}
			catch (SocketTimeoutException e) 
			{
				log(e);
				throw 
					ftpConnectException("GET PASSIVE DATA SOCKET", 
						address.toString(), "timeout(" + timeout + ")");
			}
			catch (IOException e) 
			{
				log(e);
				throw 
					ftpConnectException("GET PASSIVE DATA SOCKET", 
						address.toString(), "socket I/O:" + e.getMessage()); //$NON-NLS-1$
			}
		} 
		finally 
		{
			if (isTracing) { 
				log("GET PASSIVE DATA SOCKET: Execution ended for getting passive data socket"); //$NON-NLS-1$
			} 
		}
		
		return socket;
	}

	/**
	 * Opens a listener on a free local port and announces it with EPRT for IPv6 or PORT for IPv4,
	 * using the control socket's local address so the server connects back to the interface it
	 * already reaches; needs the control socket from open().
	 */
	private ServerSocket getActiveDataSocket() throws Exception 
	{
		ServerSocket server = null;
		
		if (isTracing) { 
			log("GET ACTIVE DATA SOCKET: Initiated getting active data socket."); //$NON-NLS-1$
		} 
		try
		{
			int[] myIp = new int[6]; 
			java.net.InetAddress addr = socket.getLocalAddress(); 
			String ip = addr.getHostAddress();
			try 
			{
				//zero port means automatic port allocation.
				server = new ServerSocket(0);
			} 
			catch (java.io.IOException e) 
			{
				log(e);
				throw
					ftpConnectException("GET ACTIVE DATA SOCKET", this.server, 
						"ServerSocket I/O:" + e.getMessage()); //$NON-NLS-1$
			}
			int localPort = server.getLocalPort();

			// Account for IPv6 connections - these are addressed differently.
			if (addr instanceof java.net.Inet6Address) 
			{
				// EPRT argument: protocol 2 for IPv6, then address and port between | delimiters,
				// e.g. |2|addr|50000|.
				command(CMD_EPRT, "|2|" + ip + "|" + localPort + "|");
				
				if (! isPositiveReplyType()) 
				{
					throw 
						ftpConnectException("GET ACTIVE DATA SOCKET", 
							this.server, "create ipv6 active:" + getReply()); 
				}
			}
			else 
			{ 
				// Splits the dotted IPv4 address into its four numbers, which open the PORT
				// argument.
				StringTokenizer tokenizer = new StringTokenizer(ip, "."); 
				for (int i = 0; i < 4; i++) 
				{
					myIp[i] = Integer.parseInt(tokenizer.nextToken()); 
				}
				// PORT sends the port as two bytes: 50000 gives 195 and 80, because 195 * 256 + 80
				// = 50000.
				myIp[4] = (localPort / 256); 
				myIp[5] = (localPort % 256); 
				String arg = String.valueOf(myIp[0]);  
				for (int i = 1; i < myIp.length; i++) 
				{
					arg += "," + String.valueOf(myIp[i]); //$NON-NLS-1$
				}
				command(CMD_PORT, arg);
				if (! isPositiveReplyType()) 
				{
					throw 
						ftpConnectException("GET ACTIVE DATA SOCKET", 
							this.server, "create ipv4 active:" + getReply());
				}
			}
		} 
		catch (Exception e) 
		{
			// The caller never receives a listener whose announcement failed, so it is closed here.
			if (server != null)
			{
				server.close();
			}
			throw e;
		}
		finally 
		{
			if (isTracing) { 
				log("GET ACTIVE DATA SOCKET: Ended execution for getting passive data socket"); // $NON-NLS-1$
						
			} 
		} 
		
		return server;
	}
	
	// This is the ASCII helper method, it will read lines of ASCII from 
	// the input stream provided and write them to the output stream provided.
	// A CRLF is appended to each line. Buffered reader and writer keep the
	// number of system calls down.
	private void pumpInputStreamAsciiLinesToStream(java.io.InputStream input,
												   java.io.OutputStream output)
		throws java.io.IOException
	{
		// The reader decodes with the platform default charset, while the writer encodes as
		// US-ASCII, so the encoder replaces characters outside US-ASCII.
		java.io.BufferedReader r = 
			new java.io.BufferedReader(new java.io.InputStreamReader(input), 
									   BUFFER_ASCII_LINE_SIZE);
	
		java.io.BufferedWriter w = 
			new java.io.BufferedWriter(
				new java.io.OutputStreamWriter(output, ENCODING),
				BUFFER_ASCII_LINE_SIZE);
		
		String s = null;
		
		// readLine() drops CR, LF or CRLF terminators, and each line, including a last line
		// without one, is written back with CRLF: "a\nb" becomes "a\r\nb\r\n".
		while (null != (s = r.readLine())) 
		{
			w.write(s);		
			w.write(0xd);	
			w.write(0xa);
		}
	
		// Flushes without closing; the caller closes the underlying data stream and socket.
		w.flush();
	}
	
	// Sends QUIT, closes the control connection and writes the log file.
	public synchronized void close() throws Exception 
	{
		if (isTracing) { 
			log("CLOSE: Initiated trying to close connection."); 
		} 
		
		try
		{
			// A handler never opened has no connection, so nothing is sent, but the finally block
			// below still writes the log file when writeLogToFile is set.
			if (remoteStatus == RemoteStatus.INIT) 
			{
				return;
			}
			
			try 
			{
				// On a second close out is already null, so command() sends nothing and the null
				// checks below skip the cleanup.
				command(CMD_QUIT);
			} 
			catch (Exception ignore) 
			{
				// A failed QUIT is ignored; the connection is closed below regardless.
			}
			finally 
			{
				if (out != null)
				{
					out.close();
				}
				
				if (in != null) 
				{
					try { in.close(); } catch (java.io.IOException ignore) 
					{
						// The stream is being discarded anyway.
					}
				}
				
				if (socket != null) 
				{
					try { socket.close(); } catch (java.io.IOException ignore) 
					{
						// The socket is being discarded anyway.
					}
				}
				
				in = null;
				out = null;
				socket = null;
	
				// CLOSED is set even when QUIT failed, so a failed open(), which calls close(),
				// also leaves the handler CLOSED.
				remoteStatus = RemoteStatus.CLOSED;
			}
		} 
		finally 
		{
			if (isTracing) { 
				log("CLOSE: Ended Execution for closing the connection."); 
			} 
			if (this.writeLogToFile)
			{
				// Runs on every close(), so each call rewrites the file with the whole log list.
				this.writeLogsToFile();
			}
			
		} 
	}

	public boolean isWriteLogToFile() 
	{
		return writeLogToFile;
	}


	public void setWriteLogToFile(boolean writeLogToFile) 
	{
		this.writeLogToFile = writeLogToFile;
	}


	public boolean isWriteLogToScreen() 
	{
		return writeLogToScreen;
	}


	public void setWriteLogToScreen(boolean writeLogToScreen) 
	{
		this.writeLogToScreen = writeLogToScreen;
	}
	
	
	/**
	 * Each factory builds a new FtpException and returns the exception it creates without throwing
	 * it; callers throw the result.
	 */
	protected final FtpException.Login ftpLoginException(String operation, 
			String server, String user, String errorText) {
		
		FtpException exceptionThrower = new FtpException();
		return exceptionThrower.ftpLoginException(operation, server, user, errorText);
	}

	private FtpException.Connect ftpConnectException(String operation, 
			String server, String errorText) {
		
		FtpException exceptionThrower = new FtpException();
		return exceptionThrower.ftpConnectException(operation, server, errorText);
	}

	private FtpException.State ftpStateException(String operation, 
			String server, String errorText) {
		
		FtpException exceptionThrower = new FtpException();
		return exceptionThrower.ftpStateException(operation, server, errorText);
	}

	/**
	 * Typed as Exception here, so callers see only the base type.
	 */
	private java.lang.Exception ftpProtocolException(String operation, 
			String server, String errorText) {
		
		FtpException exceptionThrower = new FtpException();
		return exceptionThrower.ftpProtocolException(operation, server, errorText);
	}
	
	private java.lang.Exception ftpFileException(String operation, 
			String server, String errorText) {
		
		FtpException exceptionThrower = new FtpException();
		return exceptionThrower.ftpFileException(operation, server, errorText);
	}

	private java.lang.Exception ftpTransferException(String operation,
			String server, String directory, String errorText) 
	{
		FtpException exceptionThrower = new FtpException();
		return exceptionThrower.ftpTransferException(operation, server, directory, errorText);
	}
}
