/*
 * Uploads one local file to an FTP server and reports success as a boolean. The constructor keeps
 * the credentials and local path and builds an FTPHandler for the host and remote directory that
 * logs to file but not to screen. ftpFile then opens the connection, streams the file in binary
 * mode under its bare file name and closes the connection. Any exception on the way is logged, not
 * thrown, and the result stays false.
 */
package garrilor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;

public class FTPClient
{
  public final static String SHORT_COPYRIGHT_STRING   = "(c) Copyright Acme Vendor 2005, 2008";
  public final static String SCCSID                   = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/FTPClient.java";
  public final static String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of Acme Vendor "
    + "63H9336 " +
    "(c) Copyright Acme Vendor 2005, 2008. " +
    "All Rights Reserved. " +
    "US Government Users Restricted Rights - Use, duplication or disclosure " +
    "restricted by GSA ADP Schedule Contract " +
    "with Acme Vendor.";
  
  private FTPHandler ftpHandler;
  private String user;
  private String password;
  private String fileToTransfer;  
  private Logger logger;

  public FTPClient(String host, String username, String password,
                   String remote_dir, String filename, Logger l)
  {
    this.user = username;
    this.password = password;
    this.fileToTransfer = filename;
    this.logger = l;
    ftpHandler = new FTPHandler(host, remote_dir, l);
    ftpHandler.setWriteLogToFile(true);
    ftpHandler.setWriteLogToScreen(false);
  }

  public boolean ftpFile()
  {
    // Stays false unless every step up to and including close completes, so a failure during close
    // still reports the upload as failed.
    boolean b = false;
    try
    {
      logger.log("FTP HANDLER: Opening connection to the server.", true);
      ftpHandler.open(user, password, "");
      logger.log("FTP HANDLER: Connection established for user -" + user + ".",
                 true);

      // The remote copy is named after the last path component only, so the local directory layout
      // is not reproduced on the server.
      String filename = extractFilename(fileToTransfer);

      logger.log("FTP HANDLER: Starting file transfer.", true);
      DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileToTransfer)));
      ftpHandler.putBinaryStream(in, filename, 0L);
      logger.log("FTP HANDLER: File transfer complete.", true);

      ftpHandler.close();
      logger.log("FTP HANDLER: Connection closed", true);
      b = true;
    }
    catch (Exception ex)
    {
      logger.log("Exception occurred when trying to transfer file: " + ex.getMessage(), ex);
    }
    return b;
  }

  private String extractFilename(String filename)
  {
    int i = 0, length = filename.length() -1;
    for (i = length; i >= 0; i--)
      if ((filename.charAt(i) == '/') || (filename.charAt(i) == '\\'))
        break;
    // When no separator is found the loop ends with i at -1, so substring(0) returns the whole
    // name. For "dir/sub/a.zip" i stops at 7 and the result is "a.zip". A path ending in '/' or
    // '\\' yields an empty string.
    return filename.substring(i + 1);
  }
  
  
}
