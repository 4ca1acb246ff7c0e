package garrilor;

import java.io.File;
import java.util.Map;

/**
 * This CommandProcessor class runs the commands specified to capture the
 * required data.
 */

public class CommandProcessor
{

  /**
   * Shortform of copyright
   */
  public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2005, 2008";

  /**
   * String to hold source code control identifier
   */
  public static final String SCCSID = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/CommandProcessor.java";
  /**
   * IBM copyright
   */
  public static final String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of IBM 63H9336 (c) Copyright IBM Corp. 2005, 2008. " + "All Rights Reserved. US Government Users Restricted Rights - Use, " + "duplication or disclosure restricted by GSA ADP Schedule " + "Contract with IBM Corp.";
  /**
   * Instance of running command
   */
  private Runtime rt;
  /**
   * Test for the operating system
   */
  private String OS_NAME;
  /**
   * Demo mode
   */
  private boolean demoMode;
  
  
  /**
   * Reference of the Registry
   */
  private Registry reg;

  /**
   * Reference of the Logger
   */
  private Logger logger;
  
  /**
   * initialises the command line environment
   * 
   * @param zip where data will be compressed at
   * @param debug flag to indicate whether to use true production mode or just
   *          debug
   */
  private void init(ZipFolder zip, boolean debug, String osName, Logger logger, Registry reg)
  {
    rt = Runtime.getRuntime();
    OS_NAME = osName;
    demoMode = debug;
    this.logger = logger;
    this.reg = reg;
    
  }

  /**
   * Constructor for the commandprocessor class
   * 
   * @param zip zipfolder object
   * @param debug flag to indicate whether to use true production mode or just
   */
  public CommandProcessor(ZipFolder zip, boolean debug, String osName, Logger logger, Registry reg)
  {
    init(zip, debug, osName, logger, reg);
  }

  /**
   * This method runs the commands. Throws if the process does not complete
   * with a zero exit value.
   */
  private synchronized void runCommand(String command, int timeout, String dir)
      throws Exception
  {

    // The starting value 99 stays if the timed wait expires or the wait is interrupted. Expiry
    // therefore also throws as a failure.
    int exitValue = 99;
    String log_Message = "Executing: '" + command;

    if (timeout > 0)
    {
      log_Message = log_Message + "' with a timeout of " + timeout;
    }
    else
    {
      log_Message = log_Message + "' with an indefinite timeout!";
    }

    logger.log(log_Message);

    ProcessBuilder pb = null;

    if (!OS_NAME.equals("Windows"))
    {
      if (OS_NAME.equals("OS/400"))
      {
        pb = new ProcessBuilder("/bin/qsh", "-c", command);
      }
      else
      {
        pb = new ProcessBuilder("/bin/sh", "-c", command);
      }
    }
    else
    {
      // Windows
      pb = new ProcessBuilder("cmd", "/C", command);
    }
    
    // If this is WLP light, set the environment
    if (null != reg)
    {
      String prodType = reg.getProdType();
      if (prodType.equals(Registry.PRODUCT_TYPE_MQLIGHT))
      {
        String wlpDataDir = reg.getWlpDataDirectory();      
        String wlpUserDir = wlpDataDir + File.separator + "servers";
        logger.log("Setting WLP_USER_DIR to " + wlpDataDir);
        logger.log("Setting WLP_OUTPUT_DIR to " + wlpUserDir);
        Map<String, String> env = pb.environment();
        env.put("WLP_USER_DIR", wlpDataDir);
        env.put("WLP_OUTPUT_DIR", wlpUserDir);        
      }
    }
    
    // Make sure that our work dir and subdirs exist
    if (null != dir && 0 != dir.length())
    {

      boolean dirOk = true;

      // The path is resolved under Zipper.WORK_DIRECTORY_NAME, not under the work directory given
      // on the command line.
      File workDir = new File(Zipper.WORK_DIRECTORY_NAME + File.separator + dir);
      if (!workDir.exists())
      {
        // The directory doesnt exist so try to create it
        if (!workDir.mkdirs())
        {
          // Directory couldnt be created
          logger.log("Failed to create directory " + dir + ", using default working directory");
          dirOk = false;
        }
      }
      else
      {
        // Directory exists, but it could be a file
        if (!workDir.isDirectory())
        {
          // Not a directory
          logger.log(Zipper.WORK_DIRECTORY_NAME + File.separator + dir
              + " exists but is not a directory, using default working directory");
          dirOk = false;
        }
      }
      // Last of all, if the directory is okay, set the
      // work directory
      if (dirOk)
      {
        pb.directory(workDir);
      }

    }

    // Nothing reads the command's own output, so it is discarded; a full pipe would block it.
    pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
    Process pr = pb.start();

    if (timeout > 0)
    {
      // Polls every 100 ms, so timeout seconds times 10 polls. Example: 10 seconds gives 100
      // polls.
      int count = timeout * 10;
      // wait timeout
      while (count > 0)
      {
        try
        {
          exitValue = pr.exitValue();
          // we have completed!
          count = 0;

        }
        catch (java.lang.IllegalThreadStateException e)
        {
          // wait 100ms then check again
          Thread.sleep(100);
          count = count - 1;
        }
      }
    }
    else
    {
      // run to completion
      try
      {
        exitValue = pr.waitFor();
      }
      catch (InterruptedException e)
      {
        logger.log("CommandProcessor", "cmd: '" + command + "' failed due to: " + e.toString());
      }

    }

    // Called in every case, so a command still running at the timeout is killed.
    pr.destroy();

    // Any non-zero code fails, including the negative codes of a crash on Windows.
    if (exitValue != 0)
    {
      throw new Exception("ERROR: runCommand: process exitValue = " + exitValue);
    }

  }

  /**
   * This method supports running of the commands using the runCommand method it
   * is a wrapper for the actual runCommand this is called from
   */
  public synchronized void run(String command, int timeout)
  {
    run(command, timeout, "");
  }

  /**
   * This method supports running of the commands using the runCommand method it
   * is a wrapper for the actual runCommand this is called from
   */
  public synchronized void run(String command, int timeout, String dir)
  {
    String cmd = command;
    
    if (demoMode)
    {
      logger.log("run: " + cmd);
    }
    else
    {
      if (OS_NAME.equals("Windows"))
      {
        // Combined with the cmd /C in runCommand, Windows commands run as cmd /C cmd /C command.
        cmd = "cmd /C " + cmd;
      }
      try
      {
        // Failures are only logged, so callers carry on regardless of a command's outcome.
        runCommand(cmd, timeout, dir);
      }
      catch (Exception e)
      {
        logger.log("    command " + cmd);
        logger.log("    failed with following message:");
        logger.log("    " + e.getMessage());
      }

    }
  }


}
