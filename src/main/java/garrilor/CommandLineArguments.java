package garrilor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CommandLineArguments
{

  private Logger logger;

  static final String copyright_notice = 
    "Licensed Materials - Property of IBM 5724-H72, 5655-R36, 5724-L26, 5655-L82 "+
    "               (c) Copyright IBM Corp. 2008, 2011 All Rights Reserved. US " +
    "Government Users Restricted Rights - Use, duplication or disclosure restricted by " +
    "GSA ADP Schedule Contract with IBM Corp.";

  public static final String SCCSID = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/CommandLineArguments.java";

  public final static String CURRENT_DATE_TIME_STAMP = "yyyyMMddHHmm";

  private String inputFile;
  private String customInputFile = null;
  private String zipFile;
  private String workDirectory;
  private String section = "";
  private String timeout;
  private int timeout_value = 10;
  private boolean timeoutOverridden = false;
  private String pmrNo;
  private String outputDir;
  private CommaSeparatedList qmList = null;

  // True if runmqras only to be run in demo mode
  private boolean demoMode = false;

  private boolean verboseMode = false;
  private boolean processDefaultSections = true;
  private boolean processAllSections = false;

  private boolean toFtp = false;
  private boolean isCustom = false;

  // FTP Server Options
  private String ftpServer;
  private String ftpUsername;
  private String ftpPassword;
  private String ftpDirectory;

  public CommandLineArguments(Logger logger)
  {
    this.logger = logger;
  }

  
  /**
   * Argument names are matched ignoring case. Repeating an option overwrites its earlier value,
   * except section, which accumulates. An unknown name throws.
   */
  public void add(String argName, String argValue) 
  throws Exception
  {
    // Used to correlate command line arguments (as entered by user) with their
    // "matching" variables in the program. 

    // Check arguments passed
    if ("inputfile".equalsIgnoreCase(argName))
    {
      logger.log("inputfile - " + argValue); 
      inputFile = argValue;
    }
    else if ("zipfile".equalsIgnoreCase(argName))
    {
      zipFile = argValue;
      logger.log("zipfile - " + argValue);
    }
    else if ("demo".equalsIgnoreCase(argName))
    {
      demoMode = true;
      logger.log("running in demonstration mode");
    }
    else if ("workdirectory".equalsIgnoreCase(argName))
    {
      workDirectory = argValue;
      logger.log("workdirectory - " + argValue);
    }
    else if ("section".equalsIgnoreCase(argName))
    {
      // The earlier sections are passed in, so repeated -section options are joined with commas.
      section = checkSectionString(argValue, section);
      logger.log("section - " + section);
    }
    else if ("timeout".equalsIgnoreCase(argName))
    {
      timeout = argValue;
      logger.log("timeout - " + argValue);
    }
    else if ("v".equalsIgnoreCase(argName))
    {
      verboseMode = true;
      // Update the logging level to all
      logger.setVerboseMode();

    }
    else if ("pmrno".equalsIgnoreCase(argName))
    {
      // Validation happens here, as the argument is read. The stored value is the generated zip
      // file name, not the raw number.
      pmrNo = checkPMRValue(argValue);
      logger.log("pmrno - " + argValue);
    }
    else if ("outputdir".equalsIgnoreCase(argName))
    {
      outputDir = argValue;
      logger.log("outputdir - " + argValue);
    }
    else if ("customInput".equalsIgnoreCase(argName))
    {
      customInputFile = argValue;
      logger.log("customInput - " + argValue);
    }
    else if ("qmlist".equalsIgnoreCase(argName))
    {
      // A null argValue would throw here, as it would at every branch below that calls a method on
      // the value.
      qmList = new CommaSeparatedList(argValue);
      logger.log("qmList - " + argValue);
    }
    else if ("ftp".equalsIgnoreCase(argName))
    {
      toFtp = true;
      // If we called -ftp custom then we don't have a pmr and just upload the data
      if (argValue.equalsIgnoreCase("custom"))
      {
        isCustom = true;
      }

      logger.log("ftp - " + toFtp);

    }
    else if ("ftpserver".equalsIgnoreCase(argName))
    {
      ftpServer = argValue;
      logger.log("FTP Server -"+ ftpServer);
      
    }
    else if ("ftpusername".equalsIgnoreCase(argName))
    {
      ftpUsername = argValue;
      logger.log("FTP username- " + ftpUsername);
    }    
    else if ("ftppassword".equalsIgnoreCase(argName))
    {
      ftpPassword = argValue;
      // The password value itself is never logged.
      logger.log("FTP password has changed from default to password provided by user");
    }    
    else if ("ftpdirectory".equalsIgnoreCase(argName))
    {
      ftpDirectory = argValue;
      logger.log("FTP Directory- " + ftpDirectory);
    }    
    else
    {
      throw new Exception("Unexpected commandLine argument: " + "[" + argName + " = " + "\""
          + argValue + "\"]");
    }

  }

  /**
   * Check command line arguments passed in These checks are done when passed to
   * the executable
   */
  public void check()
      throws Exception
  {
    int valid = 1;
    String message = "";

    logger.log("Checking supplied paths");

    // Check Input File
    if (inputFile == null || inputFile.length() < 1)
    {
      inputFile = System.getProperty("defaultRasInput");
      if (inputFile == null || inputFile.length() < 1)
      {
        String error = "inputFile not specified and no default path available to use";
        logger.log(error);
        throw new Exception(error);
      }
      checkIsValidFile(inputFile);
      logger.log("Using default Input path: " + inputFile, true, false);
    }
    else
    {
      checkIsValidFile(inputFile);
      logger.log("Using Input file: " + inputFile, true, false);
    }
    
    // Check Custom Input File
    if (customInputFile == null || customInputFile.length() < 1)
    {
      logger.log("No Custom Input file supplied");
    }
    else
    {
      //We have a custom file
      checkIsValidFile(customInputFile);
      logger.log("Also using Custom Input file: " + customInputFile, true);
    }

    // Check we have a Work Directory specified
    if (workDirectory == null || workDirectory.length() < 1)
    {
      workDirectory = System.getProperty("defaultRasWork");

      if (workDirectory == null || workDirectory.length() < 1)
      {
        String error = "workDirectory not specified and no default path available to use";
        logger.log(error);
        throw new Exception(error);
      }

      ZipFolder.validateTempDir(workDirectory);
      logger.log("Using default Work path: " + workDirectory, true, false);
    }
    else
    {
      ZipFolder.validateTempDir(workDirectory);
      logger.log("Using Work path: " + workDirectory, true, false);
    }

    if (outputDir == null || outputDir.length() < 1)
    {
      // Defaults to the work directory, which was validated above, so it is not checked a second
      // time.
      outputDir = workDirectory;
      logger.log("Using default output path: " + outputDir, true, false);
    }
    else
    {
      checkIsValidDir(outputDir);
      logger.log("Using output path: " + outputDir, true, false);
    }
    
    /*
     * Check -pmrno is valid and set zipfile variable
     */
    if (zipFile != null && pmrNo != null)
    {
      message =
          "You have supplied both the zipfile and a pmr parameter!\n" + "Please supply one or the other.";
      logger.log(message);
      throw new Exception(message);
    }
    else if (pmrNo != null)
    {
      // pmrNo already holds a name like "12345.678.901.runmqras_<timestamp>.zip", so only the
      // directory is prefixed here.
      zipFile = outputDir + File.separator + pmrNo;
      logger.log("Using Zip File path: " + zipFile, true, false);
    }
    
    else if (zipFile == null || zipFile.length() < 1)
    {
      // We didnt specify -zipFile or -pmr so set it up to use default
      zipFile = outputDir + File.separator + "runmqras.zip";
      logger.log("Using Zip File path: " + zipFile, true, false);
    }
    else
    {
      // The zipfile came from the command line, so check whether it
      // is qualified with a directory
      if (zipFile.indexOf(File.separator) == -1)
      {
        // The -zipfile arg doesnt contain a file directory so put it
        // into the output directory.
        logger.log("Zipfile: " + zipFile + " doesnt contain a file path");

        zipFile = outputDir + File.separator + zipFile;
      }
      else
      {
        // There is a directory qualifier, use the path as given
        logger.log("Zipfile: " + zipFile + " determined as containing a file path.");
      }
      logger.log("Using Zip File path: " + zipFile, true, false);
    }

    if (isToFtp() && !isCustom)
    {
      // == compares references, so an empty but distinct string is not caught. pmrNo is never
      // empty after checkPMRValue succeeds.
      if (pmrNo == null || pmrNo == "")
      {
        setToFtp(false);
        message = "To use the FTP IBM option please provide a PMR number using the -pmrno option.";
        logger.log(message);
        throw new Exception(message);
      }
    }

    // If we supplied a timeout check its valid
    if (timeout != null)
    {
      // Check if we have a single value which is within range
      // 0 = indefinite wait.
      try
      {
        // Set before the range test, so an out-of-range value is stored as well as throwing.
        timeout_value = Integer.parseInt(timeout);
        timeoutOverridden = true;
      }
      catch (Exception e)
      {
        valid = 0;
        message = e.getMessage();
      }
      // After a parse failure timeout_value keeps its default of 10, and only the valid flag makes
      // it throw.
      if (timeout_value == 0)
      {// indefinite
        logger.log("User has chosen to have an indefinite timeout value", true);
      }
      else if (timeout_value > 3600 | timeout_value < 0)
      {
        message = "value outside of range 0::3600";
        valid = 0;
      }

      // only need to cancel at this stage
      if (valid == 0)
      {
        throw new Exception("invalid timeout value: " + message);
      }
    }

  }

  private String checkPMRValue(String arg)
      throws Exception
  {
    /*
     * pattern must be one of:
     * 
     * 11111,222,333 using commas
     * OR
     * 11111.222.333 using periods
     * 
     */
    // The parts of the pmr number, whose lengths are checked
    String[] pmrParts;
    // Generate the output filename
    // Timestamp reference
    Calendar cal;

    // PMR Number
    String pmrNumber;

    // Format
    SimpleDateFormat sdf;

    // Timestamp
    String timeStamp;

    String period = "\\.";
    String comma = ",";

    // Replace comma with period
    pmrNumber = arg.replaceAll(comma, ".");

    pmrParts = pmrNumber.split(period);

    // split drops trailing empty strings, so "12345.678.901." still gives three parts. The length
    // check below then enforces exactly 5, 3 and 3 characters, which can be any characters, not
    // only digits.
    if (pmrParts.length != 3)
    {
      throw new Exception("Invalid pmr number entered. Must be in the form of xxxxx,yyy,zzz");
    }
    else
    {
      // Ensure each part is the length it should be
      if (pmrParts[0].length() != 5 || pmrParts[1].length() != 3 || pmrParts[2].length() != 3)
      {
        throw new Exception("Invalid pmr number entered. Must be in the form of xxxxx,yyy,zzz");
      }
    }

    // We have a correct pmr number. Now create the zip name

    // Timestamp reference
    cal = Calendar.getInstance();
    // Format

    sdf = new SimpleDateFormat(CURRENT_DATE_TIME_STAMP);

    // Uses the local time to the minute, for example 201501021530 with the pattern yyyyMMddHHmm.
    timeStamp = sdf.format(cal.getTime());

    // Append the zipfile.
    pmrNumber = pmrNumber + ".runmqras_" + timeStamp + ".zip";

    // trim removes only outer whitespace. Any whitespace inside the number has already passed the
    // length checks.
    return pmrNumber.trim();
  }

  // Checks that the file passed is valid
  private void checkIsValidFile(String input)
      throws Exception
  {
    int valid = 1;
    String message = "*** File: '" + input;
    File f = new File(input);
    if (f.exists() == false)
    {
      valid = 0;
      message = message + "' doesnt exist! ***";
    }
    else
    {
      // check if the file is a valid file;
      if (!f.isFile())
      {
        valid = 0;
        message = message + "' is not a valid File! ***";
      }
    }

    if (valid == 0)
    {
      logger.log(message);
      throw new Exception(message);
    }
  }

  // Checks that the directory passed is valid
  private void checkIsValidDir(String input)
      throws Exception
  {
    int valid = 1;
    String message = "*** Dir: '" + input;
    File f = new File(input);
    if (f.exists() == false)
    {
      valid = 0;
      message = message + "' doesnt exist! ***";
    }
    else
    {
      if (!f.isDirectory())
      {
        valid = 0;
        message = message + "' is not a valid Directory! ***";
      }
    }

    if (valid == 0)
    {
      logger.log(message);
      throw new Exception(message);
    }
  }

  private String checkSectionString(String argsSection, String section)
  {
    String returnSection = section;

    String newSection = argsSection.toLowerCase();

    // Wrapping in commas matches whole tokens only, so "callall" does not set "all". Spaces after
    // commas would stop a match.
    String testSection = "," + newSection + ",";
    if (testSection.indexOf(",all,") != -1)
    {
      processAllSections = true;
    }

    if (testSection.indexOf(",nodefault,") != -1)
    {
      processDefaultSections = false;
    }

    // all sections defined as lowercase
    if (returnSection.equals(""))
    {
      returnSection = newSection;
    }
    else
    {
      returnSection = returnSection + "," + newSection;
    }

    return returnSection;
  }

  public String getWorkDirectory()
  {
    return workDirectory;
  }

  public String getSection()
  {
    return section;
  }

  public int getTimeout()
  {
    return this.timeout_value;
  }

  /**
   * Gets whether the timeout has been overridden
   * @return true if timeout was overridden, false otherwise
   */
  public boolean isTimeoutOverridden()
  {
    return this.timeoutOverridden;
  }

  public boolean getDemoMode()
  {
    return this.demoMode;
  }

  public boolean isVerboseMode()
  {
    return verboseMode;
  }

  public String getZipFile()
  {
    return zipFile;
  }

  public boolean isToFtp()
  {
    return toFtp;
  }

  public void setToFtp(boolean toFtp)
  {
    this.toFtp = toFtp;
  }

  public String getInputFile()
  {
    return inputFile;
  }

  public String getOutputDir()
  {
    return outputDir;
  }

  public String getCustomInputFile()
  {
    return customInputFile;
  }

  /**
   * Was a custom input file used
   * 
   * @return true if it was
   */
  public boolean getCustomInputSupplied()
  {
    return (customInputFile != null);
  }

  /**
   * Get the Supplied QM list
   * 
   * @return a CSV List of QM's
   */
  public CommaSeparatedList getSuppliedQMList()
  {
    return qmList;
  }

  /**
   * Determine if we should process the default sections list
   * 
   * @return true if we should, false if not
   */
  public boolean processDefaultSections()
  {
    return processDefaultSections;
  }

  /**
   * Determine if we should process the all sections list
   * 
   * @return true if we should, false if not
   */
  public boolean processAllSections()
  {
    return processAllSections;
  }

  /**
   * Get if customised is required.
   * 
   * @return true if it is, false if not
   */
  public boolean isCustom()
  {
    return isCustom;
  }

  public void setCustom(boolean isCustom)
  {
    this.isCustom = isCustom;
  }

  public String getFtpServer()
  {
    return this.ftpServer;
  }

  public void setFtpServer(String ftpServer)
  {
    this.ftpServer = ftpServer;
  }

  public String getFtpUsername()
  {
    return this.ftpUsername;
  }

  public void setFtpUsername(String ftpUsername)
  {
    this.ftpUsername = ftpUsername;
  }

  public String getFtpPassword()
  {
    return this.ftpPassword;
  }

  public void setFtpPassword(String ftpPassword)
  {
    this.ftpPassword = ftpPassword;
  }

  public String getFtpDirectory()
  {
    return ftpDirectory;
  }

  public void setFtpDirectory(String ftpDirectory)
  {
    this.ftpDirectory = ftpDirectory;
  }

}
