/*
 * Writes timestamped log lines to a console.log file and, on request, to standard output. Until
 * setFile opens the file, lines are kept in memory and replayed in order once it opens; after
 * close they are buffered again. Screen output follows three states: normal lines, progress lines
 * that overwrite one another on a single line, and an error state that ends the progress line,
 * prints one error and goes back to progress. The first Logger constructed becomes the shared
 * instance returned by getInstanceOf.
 */
package garrilor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class Logger {
public final static String SHORT_COPYRIGHT_STRING = "(c) Copyright Acme Vendor 2005, 2008";
public final static String SCCSID = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/Logger.java";
public final static String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of Acme Vendor "
  + "63H9336 " +
  "(c) Copyright Acme Vendor 2005, 2008. " +
  "All Rights Reserved. " +
  "US Government Users Restricted Rights - Use, duplication or disclosure " +
  "restricted by GSA ADP Schedule Contract " +
  "with Acme Vendor.";

  /**
   * Set only by the first constructor call; later instances do not replace it, and it is null
   * until some Logger has been built.
   */
  private static Logger the_logger = null;  // singleton
  private FileOutputStream out = null;
  private PrintStream ps = null;
  /**
   * Holds fully formatted lines while no file is open; setFile writes them out and empties it.
   */
  private ArrayList store;
  private boolean verboseMode = false;
  /**
   * sw and pw capture a stack trace as text for log(String, Exception), which clears sw afterwards
   * so traces do not pile up.
   */
  private StringWriter sw;
  private PrintWriter pw;
  private CS cs;
  /**
   * Zero means no progress text is on screen; otherwise it is the length used to blank out
   * leftovers of the previous progress line.
   */
  private int lastMessageLength;  // used in LogStateProgress state
  private LogState currentLoggingState;  

  // Possible states used when logging to the screen
  private enum LogState {LogStateNormal, LogStateProgress, LogStateErrorReport}

  
  public boolean isMQAppliance()
  {
    // The answer comes from the CS object created in the constructor and decides whether screen
    // output is suppressed in log.
    return  cs.isMQAppliance();
  }
  
  public void enableOverwriteState()
  {
	  // From here on, screen messages overwrite each other on one line until disableOverwriteState
	  // is called.
	  currentLoggingState = LogState.LogStateProgress;
  }
  
  public void disableOverwriteState()
  {
	// Only ends the line when a progress message is actually on screen, so no blank line is added
	// otherwise; the state goes back to normal either way.
	if (currentLoggingState == LogState.LogStateProgress && lastMessageLength > 0)
	  {  		
		lastMessageLength = 0;
		System.out.print("\n");  // end line to stop overwriting the last message by the next.
	  }
	currentLoggingState = LogState.LogStateNormal;
  }
  
  public void enableErrorReportState()
  {
	 // Only a progress state becomes an error-report state; in the normal state errors print as
	 // ordinary lines with no "error: " prefix.
	 if (currentLoggingState == LogState.LogStateProgress)
		{
		  disableOverwriteState();
		  currentLoggingState = LogState.LogStateErrorReport;
		}
  }

  
  
  public boolean isVerboseMode()
  {
    return verboseMode;
  }

  public void setVerboseMode()
  {
    verboseMode = true;
    // This announcement is type 'N' and is not sent to the screen, so it appears only in the file
    // or buffer.
    log("","running in verbose mode ", 'N');
  }

  public Logger() throws IOException
  {
	cs = new CS();
	currentLoggingState = LogState.LogStateNormal;  // the first inital logging state will always be shown as normally logged message
	lastMessageLength = 0;
    
    if (the_logger == null)
      the_logger = this;
    // The store starts empty, so lines logged before setFile are kept until a file is opened.
    store = new ArrayList();
    sw = new StringWriter();
    pw = new PrintWriter(sw);

  }

  public static Logger getInstanceOf()
  {
    return the_logger;
  }

  public void setFile(String filename)
    throws Exception
  {
    // The argument is a directory: "/tmp/out" gives "/tmp/out/console.log". The stream is opened
    // without append, so an existing file is overwritten.
    out = new FileOutputStream(filename + File.separator + "console.log");
    ps = new PrintStream(out);
    Iterator i = store.iterator();
    String line;
    while (i.hasNext())
    {
      line = (String) i.next();
      ps.println(line);
      ps.flush();
    }
    store.clear();
  }

  public void log(String object, String message, char type, boolean useScreen)
  {
	  // useScreen is reused as excludeDebugOnAppliance, so a line meant for the screen is also
	  // shown on an appliance.
	  log( object, message, type, useScreen, useScreen);
  }
  
  public void log(String object, String message, char type, boolean useScreen, boolean excludeDebugOnAppliance)
  {
    // Because && binds tighter than ||, this means any type other than 'V' is always logged, and
    // 'V' lines only in verbose mode.
    if ((type == 'V') && isVerboseMode() || (type != 'V'))
    {
      String date = getDate();
      // Buffered lines use five spaces before a named object and four without one, while file
      // lines always use four spaces after the date.
      if (ps == null && store != null)
      {
        String line;
        if (object.length() > 0)
          line = date + ":     " + object + ":" + message;
        else
          line = date + ":    " + message;
        store.add(line);
      }
      else
      {
        ps.print(date + ":    ");
        if (object.length() > 0)
          ps.print(object + ":");
        ps.println(message);
        ps.flush();
      }
      // Off an appliance, useScreen alone decides; on an appliance, excludeDebugOnAppliance must
      // also be true.
      if (useScreen && (! isMQAppliance() || (excludeDebugOnAppliance && isMQAppliance())))     
      {
          switch (currentLoggingState)
          {
            case LogStateNormal :
              System.out.println(message);
              break;
            case LogStateProgress :
              // overwrite the previous progress message on the same line
            	int messageLength = message.length();
            	System.out.print("\r");
              System.out.print(message);
              // For example, after "Copying 100 files" (17 chars), the shorter "Done" (4 chars) is
              // followed by 13 spaces to blank out the old text.
              if (lastMessageLength > 0)
              {
            	  int diff = lastMessageLength - messageLength;
            	  if (diff > 0)
            		  for (int i = 0; i < diff; i++)
                		  System.out.print(' ');
              }
              lastMessageLength = messageLength;  // keep current message length to ensure that the next message can clear any excess characters of the last message.             
              break;
            case LogStateErrorReport :
              System.out.println("error: " + message);
              // After a single error line the state returns to progress, so later messages
              // overwrite again.
              enableOverwriteState();
              break;                          
          }
      }
    }
  }

  public void log(String object, String message, char type)
  {
    log(object, message, type, false);
  }

  public void log(String message, boolean useScreen)
  {
    log("", message, 'N', useScreen);
  }

  public void log(String message, boolean useScreen, boolean excludeDebugOnAppliance)
  {
    log("", message, 'N', useScreen, excludeDebugOnAppliance);
  }

  public void log(String message)
  {
    log(message, false);
  }

  public void log(String message, Exception ex)
  {
    // The trace is appended directly after the message with no separator and is always shown on
    // screen because useScreen is true.
    ex.printStackTrace(pw);
    enableErrorReportState();
    log("", message.concat(sw.toString()), 'N', true);
    sw.getBuffer().setLength(0);
  }
  
  public void log(String o, String m, boolean b)
  {
    log(o, m, 'N', b);
  }

  public void log(String o, String m)
  {
    log(o, m, false);
  }

  public void close()
    throws Exception
  {
    // A second close, or a close before setFile, throws because ps is null.
    if (ps == null)
    {
      throw new Exception("ERROR: console file has not been opened");
    }
    else
    {
      ps.close();
      ps = null;
      out = null;
    }
  }

  public String getDate()
  {
    // Uses Date.toString, so the stamp follows the JVM default time zone and is not sortable text.
    return (new java.util.Date()).toString();
  }
}
