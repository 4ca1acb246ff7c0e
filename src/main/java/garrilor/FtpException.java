/*
 * Groups FTP failure kinds (connect, state, login, protocol, file, transfer) as inner exception
 * classes of FtpException. Each one stores the method name, the server and one or more details,
 * and shows them only through its toString. The classes are inner rather than static, so an
 * instance needs an enclosing FtpException; the factory methods supply it from the instance they
 * are called on. None of them passes text to the Exception superclass, so getMessage returns null
 * and the readable text comes only from toString.
 */
package garrilor;

public class FtpException extends Exception   {
	
public final static String SHORT_COPYRIGHT_STRING = "(c) Copyright Acme Vendor 2005, 2008";
public final static String SCCSID = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/FtpException.java";
public final static String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of Acme Vendor "
  + "63H9336 " +
  "(c) Copyright Acme Vendor 2005, 2008. " +
  "All Rights Reserved. " +
  "US Government Users Restricted Rights - Use, duplication or disclosure " +
  "restricted by GSA ADP Schedule Contract " +
  "with Acme Vendor.";

//--factory methods for the nested exception types
public Connect ftpConnectException(String m, String server, String message){
	// Each factory only forwards its arguments in order to the matching inner constructor; the
	// first argument is always the calling method's name and the second the server.
	return new Connect(m, server, message);
}

public State ftpStateException(String m, String server, String state){
	return new State(m, server, state);
}

public Login ftpLoginException(String m, String server, String user, String replyCode){
	return new Login (m, server, user, replyCode);
}

public Protocol ftpProtocolException(String m, String server, String commandAndReply){
	return new Protocol(m, server, commandAndReply);
}

/**
 * Inside FtpException the simple name File means this nested class, not java.io.File.
 */
public File ftpFileException(String m, String server, String message){
	return new File(m,server, message);
}

/**
 * Unlike the other factories, the declared return type is Exception rather than Transfer, so a
 * caller must cast before reaching Transfer's type.
 */
public Exception ftpTransferException(String m, String server, String file, String message){
	return new Transfer(m, server, file, message);
}

//ERROR MESSAGES 
	
//-- Trying to login to ftp server as a unknown user
public class Login extends Exception {
	
	/**
	 * Set once by the constructor and read only by toString; there are no getters, so the values
	 * cannot be read one by one.
	 */
	private String methodName, server, user, replyCode;
	/**
	 * Each nested class carries its own fixed serialVersionUID, so its serialized form is checked
	 * against that constant rather than a computed one.
	 */
	private static final long serialVersionUID = -7996002721412424528L;

	/**
	 * This constructor is package-private, as are those of Transfer, File and Connect, so code
	 * outside garrilor must use the factories; Protocol and State have public constructors.
	 */
	Login(String m, String s, String u, String code){
		methodName = m;
		server = s;
		user = u;
		replyCode = code;
	}
	
	public String toString(){
		// For example, Login("open", "host1", "user1", "530") renders "...method: open in trying
		// to login to server: host1 as user: user1. Reply code: 530".
		return "A Login Exception occurred while executing method: "+ methodName+ " in trying to login to server: "  + server + " as user: " +  user +". " + "Reply code: " + replyCode;
	}
}
//--operation requested not acceptable by platform
public class Protocol extends Exception {

	private String methodName, server, commandAndReply;
	
	private static final long serialVersionUID = -7994002621412424528L;
	
	public Protocol(String m, String s, String commandAndReply){
		methodName = m;
		server = s;
		this.commandAndReply = commandAndReply;
	}
	
	public String toString(){
		return "Protocol Exception occurred while executing method: "+methodName + " using server: " + server + ". The command used and reply received : " + commandAndReply;

		
	}
}

//--programmer called method when state was wrong for operation
public class State extends Exception {
	private String methodName, server, stateMessage;
	private static final long serialVersionUID = -7994066721412424528L;
	
	
	
	
	
	public State(String m, String s, String message){
		methodName = m;
		server = s;
		stateMessage = message;
	}
	
	public String toString(){
		// stateMessage is appended directly after the server name with no separator, so any
		// spacing must come from the message itself.
		return "Exception occurred, the state is incorrect for the operation you are trying to perform using method : "+methodName + " using server: "+server + stateMessage+ ".";

	}
}

//--exception whilst transfering file
public class Transfer extends Exception {
	
	private String methodName, server, ftpfile, message;
	private static final long serialVersionUID = -7994002721412664528L;
	
	Transfer(String methodName, String server, String ftpfile, String message){
		this.methodName = methodName;
		this.server = server;
		this.ftpfile = ftpfile;
		this.message = message;		
		} 
	
	public String toString(){
		return "Exception occurred in the file tranfer process while calling method: "+ methodName+ " using server: " + server + " and file: " +  
				ftpfile+". "+"Error Message: "+ message;
	}
	
}

//--doesn't have permission to write to the file
public class File extends Exception {
	
	private String methodName, server, message;
	private static final long serialVersionUID = -7994002721412424568L;
	
	
	
	File(String methodName, String server, String message){
		this.methodName = methodName;
		this.server = server;		
		this.message = message;		
		} 
	
	public String toString(){
		// Unlike Transfer, this text names no file; the message argument must carry any file
		// detail.
		return  "Exception occurred in the file transfer process while calling method: "+ methodName+ " using server: " + 
				server + ". " +"Error Message: "+ message;
	}
}

//--could not connect to server error
public class Connect extends Exception {
	private String methodName, server, message;
	private static final long serialVersionUID = -7994002721412424668L;
	
	Connect(String methodName, String server, String message){
		this.methodName = methodName;
		this.server = server;		
		this.message = message;		
		} 
	
	
	public String toString(){
		return "Exception occurred in the connection process while calling method: "+methodName + " using server: "+server+ ". "+"Error Message: "+ message;

	}
}	

}
