/*
 * Runs the collection tool end to end: command-line pairs are loaded into CommandLineArguments, a
 * zip file name is derived with the host name added, and the work directory is prepared through
 * ZipFolder. One or two XML input files are then fed through one SAX handler, which writes its
 * output under the work directory. Next, each section directory the handler reports, the rest of
 * the work directory, a generated environment descriptor, the inputs and console.log are added to
 * the zip. On success the zip is closed, the work directory is emptied except for the zip, and the
 * zip may be sent by FTP. Failure points exit with codes 21, 22, 24 and 25.
 */
package garrilor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

//===========================================================================
//
// Name        : Zipper.java
//
// Description : This is the main class that acts as the launcher for the
//               Zipper tool. The XML input is processed here, the resulting
//               files are zipped and optionally sent by ftp.
// Exceptions  : Any error that scuppers the Zipping process completely
//               is flagged and the exe exits with a poor return code. 
//               Any errors that do not scupper the Zipping process are written
//               to the Console.log which is also included in the Zip.
//
//===========================================================================

public class Zipper
{

    public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2005, 2008";
    public static final String SCCSID = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/Zipper.java";
    public static final String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of IBM 63H9336 (c) Copyright IBM Corp. 2005, 2008. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Filled in by main from the parsed arguments before any XML is parsed.
     */
    public static String  XML_FILE_NAME;
    public static String  SECONDARY_XML_FILE_NAME;
    public static String  ZIP_FILE_NAME;
    public static String  WORK_DIRECTORY_NAME;
    public static String  ZIPPER_VERSION    = "v%I%";
    /**
     * True when a custom input file was given; only then is SECONDARY_XML_FILE_NAME set, and that
     * file is parsed and zipped after the primary one.
     */
    public static boolean MULTIPLE_INPUTS;
	
    /**
     * Full usage text, printed for -help or -? and after any argument error when not running on
     * the appliance.
     */
    private static void showHelp()
    {
	System.out.println("");
	System.out.println("General parameters:");
	System.out.println("-inputfile file       : fully qualified name of the XML input file");
	System.out.println("-custominput file     : fully qualified name of an additonal XML input file");
	System.out.println("-zipfile file         : name of the zip output file");
	System.out.println("-outputdir dir        : provide the destination path of the zip file");
	System.out.println("-workdirectory dir    : fully qualified name of an empty work directory");
	System.out.println("-section name,name    : execute named sections from comma separated list in XML");
	System.out.println("-qmlist qm,qm         : run commands only for those QMs supplied");
	System.out.println("-timeout secs         : timeout period for commands in seconds (0 indefinite)");
	System.out.println("-demo                 : list work that would be executed");
	System.out.println("-v                    : verbose output into console log");
	System.out.println("-ftp <IBM|custom>     : ftp the zip file on completion");
	System.out.println("      IBM             -Send file straight to IBM (requires -pmrno)");
	System.out.println("      custom          -Send the file to a user provided location");
	System.out.println("");
	System.out.println("For use with -ftp IBM:");
	System.out.println("-pmrno pmrNumber      : provide a pmr number for the file name");
	System.out.println("");
	System.out.println("For use with -ftp custom:");
	System.out.println("-ftpserver server     : name of server to be used for the ftp connection");
	System.out.println("-ftpusername username : username to be used for the ftp connection");
	System.out.println("-ftppassword password : password to be used for the ftp connection");
	System.out.println("-ftpdirectory path    : directory to be used for the ftp connection");
	System.out.println("");	
	System.out.println("Other options: ");
	System.out.println("-help                 : provide simple help");
	System.out.println("-sub                  : Shows what keywords will be substitued in the xml");
    }
	
    /**
     * Appliance usage text, printed instead of the full one; it omits -inputfile, -custominput,
     * -zipfile, -outputdir, -workdirectory and -sub.
     */
    private static void applianceshowHelp()
    {
	System.out.println("");
	System.out.println("General parameters:");
	System.out.println("-section name,name    : execute named sections");
	System.out.println("-qmlist qm,qm         : run commands only for those QMs supplied");
	System.out.println("-timeout secs         : timeout period for commands in seconds (0 indefinite)");
	System.out.println("-demo                 : list work that would be executed");
	System.out.println("-v                    : verbose output into console log");
	System.out.println("-ftp <IBM|custom>     : ftp the zip file on completion");
	System.out.println("      IBM             -Send file straight to IBM (requires -pmrno)");
	System.out.println("      custom          -Send the file to a user provided location");
	System.out.println("");
	System.out.println("For use with -ftp IBM:");
	System.out.println("-pmrno pmrNumber      : provide a pmr number for the file name");
	System.out.println("");
	System.out.println("For use with -ftp custom:");
	System.out.println("-ftpserver server     : name of server to be used for the ftp connection");
	System.out.println("-ftpusername username : username to be used for the ftp connection");
	System.out.println("-ftppassword password : password to be used for the ftp connection");
	System.out.println("-ftpdirectory path    : directory to be used for the ftp connection");
	System.out.println("");	
	System.out.println("Other options: ");
	System.out.println("-help                 : provide simple help");
    }
	
    /**
     * Printed for -sub; main returns right after it, so nothing is collected.
     */
    private static void showSubstitution()
    {
	System.out.println("The following values will be substituted in the XML file(s):");
	System.out.println("ZIP::     - Location of Zip File");
	System.out.println("WorkDir:: - Temp Dir where all files are zipped from");
	System.out.println("MQ::      - MQ install path");
	System.out.println("MQL::     - MQ Light install path");
	System.out.println("MQD::     - MQ Data install path");
	System.out.println("MQBIN::   - MQ bin path");
	System.out.println("QM::      - Queue Manager name");
	System.out.println("SQM::     - Safe Queue Manager name for files");
	System.out.println("QML::     - Queue Manager logs location");
	System.out.println("QMD::     - Queue Manager data location");
	System.out.println("WLP::     - WebSphere Liberty Profile location");
	System.out.println("WLPD::    - WebSphere Liberty Profile data location");
    }


    public static void main ( String[] args ) throws Exception
    {
	
	Runtime runtime = Runtime.getRuntime();

	// Created before the arguments are read so that parsing errors can be logged; its
	// isMQAppliance result picks the help text and the final messages.
	Logger logger = new Logger();
	
	if (logger.isMQAppliance() == false) {
            logger.log("garrilor", "garrilor " + ZIPPER_VERSION + " starts...", true);
        }


	// process command line arguments and determine input file        

	CommandLineArguments cla = new CommandLineArguments(logger);	
	
	try {
	    String key = "";
	    String value = "";

	    // Arguments are read as key/value pairs, and a value starting with '-' is handed back as
	    // the next key. For example "-v -demo -timeout 30" gives v="", demo="" and timeout="30":
	    // at i=1 the value "-demo" makes i step back to 0, so the loop's i++ reads "-demo" as a
	    // key.
	    for (int i=0; i<args.length; i++) {

		key = args[i];

		i++;
		    
		if (i < args.length) {
		    value = args[i]; 
		    if ('-' == value.charAt(0) ) {
			i--;
			value="";
		    }
		}
		else
		    value = "";
		    
		// A second plain word after a key lands here: in "-v a b", "a" becomes the value of v and
		// "b" is then read as a key, which throws.
		if ('-' != key.charAt(0) ) {
		    throw new Exception("key does not start with a '-': " + key );
		}
		    
		key = key.substring(1);
		
		// Help and -sub end the run at once, so arguments after them are never read or checked.
		if ("help".equals(key) || "?".equals(key)) {
		    if (logger.isMQAppliance() == true) {
		      applianceshowHelp();
		    }
		    else {
			showHelp();
		    }
		    return;
		}
		
		if ("sub".equals(key)) {
		    showSubstitution();
		    return;
		}
		
		cla.add(key, value);

	    }
	    // Runs once, after every pair has been added; any exception from it or from the loop above
	    // reaches the catch, which prints help and exits with 21.
	    cla.check();

	} catch ( Throwable e ) {
	    logger.log("Error: " + e.getMessage(), true);
	    if (logger.isMQAppliance() == true) {
		applianceshowHelp();
	    }
	    else {
		showHelp();
	    }
	    runtime.exit(21);
	}
	    
	MULTIPLE_INPUTS = cla.getCustomInputSupplied();

	XML_FILE_NAME = cla.getInputFile();
	if (MULTIPLE_INPUTS == true) {
	    SECONDARY_XML_FILE_NAME = cla.getCustomInputFile();
	}
	
	// determine zip file name and copy to the class member name
	String tryZipFileName = cla.getZipFile();
	
	// The host name goes before ".zip": the text up to the first ".zip" (or the whole name if
	// there is none) is joined to "-" + host name + ".zip". For host "box1", "out.zip" becomes
	// "out-box1.zip", "out" becomes "out-box1.zip" and "a.zip.bak" becomes "a-box1.zip".
	try
        {
	    // work out hostname to be included in zip file name to make
	    // it unique.
	    String sHostname = "-" + InetAddress.getLocalHost().getHostName();
	    tryZipFileName = tryZipFileName.substring(0, 
		      tryZipFileName.contains(".zip")?tryZipFileName.indexOf(".zip"):tryZipFileName.length()) 
                     + sHostname +   ".zip";
        }
        catch( Exception e ) { 
              // If the host name lookup fails, the name from the arguments is kept exactly as
              // given, so it may have no ".zip" suffix.
              logger.log("Warning: unable to determine hostname, using default name for zip file", true, false);
	}

	ZIP_FILE_NAME = tryZipFileName;
	
	// determine work directory name and copy to the class member name
	WORK_DIRECTORY_NAME  = cla.getWorkDirectory();
					
	ZipFile myZipFile = null;
	
	// Returns null when the directory could not be created; exit code 22 marks that case.
	ZipFolder zf = ZipFolder.createInstanceOf (WORK_DIRECTORY_NAME);
	if (zf == null) {
	    logger.log("Error: creating work directory (" + WORK_DIRECTORY_NAME + ") failed!", true);
	    runtime.exit(22);
	}
	// Redirects logging into the work directory, which must exist by this point.
	logger.setFile(WORK_DIRECTORY_NAME);
	
	try {
	    // try and create an instance of the ZipFile class
	    // to allow for the efficient building up of a zip file
	    myZipFile = new ZipFile(new File(ZIP_FILE_NAME));
	}
	catch( Exception e ) { 
	    logger.log("Error: creating zip file (" + ZIP_FILE_NAME + ") "+ e.getMessage(), e );
	    // Shares exit code 21 with argument errors.
	    runtime.exit(21);
	}

	// create an instance of my common services...
	Registry registry = null;
	try {
	    // A failure here is only logged, and registry stays null when it reaches the handler
	    // below.
	    registry = new Registry(zf, cla.getDemoMode(), cla.getSuppliedQMList(), cla.getTimeout());
	}
	catch( Exception e ) { 
	    logger.log("garrilor: common services error " + e.getMessage(), e);
	}

	// (1)create instance of SAXParserFactory
	SAXParserFactory spf = SAXParserFactory.newInstance();

	myHandler myParser = null;

	// These features stop the parser from resolving external general and parameter entities in the
	// input files.
	try {
	    // do not resolve external entities in the XML input
	    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    // (2)create instance of SAX parser
	    SAXParser sp = spf.newSAXParser();
	    logger.log("using xml_file = " + XML_FILE_NAME );
	    // (3)create an instance of my handler class
	    myParser = new myHandler (zf, registry, myZipFile, cla, logger);
	    // (4)parse the document
	    sp.parse(new File(XML_FILE_NAME), myParser);
	    
	    // The same parser and handler instance reads the second file, so the sections reported
	    // afterwards can come from either input.
	    if (MULTIPLE_INPUTS) {
		logger.log("using secondary_xml_file = " + SECONDARY_XML_FILE_NAME);
		sp.parse(new File(SECONDARY_XML_FILE_NAME),myParser);
	    }
	}
	catch( Exception e ) { 
	    logger.log("garrilor: error: XML parser has failed: " + e.getMessage(), e);
	    // Any parse failure ends the run, so myParser is assigned whenever the code below runs.
	    runtime.exit(24);
	}

	// The flag is passed to every addFiles call below.
	boolean OS400 = false;
	if (Registry.OS_NAME.equals("OS/400")) {
	  // is a 400 box....
	  OS400 = true;
	}

	if (myParser != null) {
	    // The handler's sections are turned into text and split into names; the length test below
	    // skips empty entries, and each remaining name is read as a subdirectory of the work
	    // directory.
	    CommaSeparatedList commaSeparatedSections = new CommaSeparatedList(myParser.getSectionsUsed().toString());

            for (Iterator i = commaSeparatedSections.iterator(); i.hasNext();) {
              String section = (String)i.next();
	    
	      if (0 != section.length()) {
			myZipFile.addFiles( new File( WORK_DIRECTORY_NAME + File.separator + section), true, true, true, "", OS400, section, null);
	      } 
            } 
	}

	// Adds whatever remains in the work directory, naming console.log. Only this call's result
	// decides at the end whether the run counts as a success.
	boolean isZipAdditionOK = myZipFile.addFiles( zf.getHandle(), true, false, false, "", OS400, "", "console.log");

		
        // Used both as a path under the work directory and as the entry name inside the zip.
        // ZipFolder.destroy deletes this file and its two directories by the same literal names,
        // so the strings must stay in step.
        String autopdDirectory = "autopdzip" + File.separator + "autopd";
        String autopdFileName  = autopdDirectory + File.separator + "autopd-collection-environment-v2.xml";

        // Writes a fixed descriptor file. A failure is only logged, and the addFile below is still
        // tried.
        try {
           File dir = new File(zf.toString() + File.separator + autopdDirectory);

           dir.mkdirs();
           FileOutputStream fos = new FileOutputStream(zf.toString() + File.separator + autopdFileName);
           PrintStream ps = new PrintStream(fos);
           ps.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	   ps.println("<collectionEnvironmentInfo     \t");
	   ps.println("  pluginTaxonomyId=\"SSFKSJ\" ");
	   ps.println("  toolName=\"runmqras\"");
	   ps.println("  toolVersion=\"%I%\"");
	   ps.println("  xmlns=\"http://www.ibm.com/autopd/collectionEnvironment\"");
	   ps.println("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
	   ps.println("  xsi:schemaLocation=\"http://www.ibm.com/autopd/collectionEnvironment ../autoPD-collection-env.xsd \">");
	   ps.println("</collectionEnvironmentInfo>");
	   ps.flush();
	   ps.close();
	   fos.close();                
         } catch ( Exception e ) { 
           logger.log("garrilor: error: Cannot product autopd config file: " + e.getMessage(), e);
	 }

         myZipFile.addFile(zf.toString() + File.separator + autopdFileName, autopdFileName, true, true, false);

         // Failure to add the input files is logged but does not change the outcome of the run.
         try {
           // Add the XML input file(s) to the Zip
           myZipFile.addFile(XML_FILE_NAME, null, true, false, false);

 	   if (MULTIPLE_INPUTS) {
	      myZipFile.addFile(SECONDARY_XML_FILE_NAME, null, true, false, false);
	   }
	 }
         catch( Exception e ) { 
           logger.log("Failed to add xml file(s) to zip file due to: " + e.getMessage(), e );
	 }
	
	// add console.log file
	myZipFile.addFile(WORK_DIRECTORY_NAME + File.separator + "console.log", null, true, false, false);

	// On failure the collected files are left in the work directory and the run exits with 25.
	if (isZipAdditionOK == true) {
	    if (logger.isMQAppliance() == true) {
		logger.log("runmqras has successfully finished.", true);
		// Only the text after the last '/' is shown. With no '/', lastIndexOf returns -1, so the
		// whole name is used.
		logger.log("The zip file can be found at mqdiag://" + 
	               ZIP_FILE_NAME.substring(ZIP_FILE_NAME.lastIndexOf("/")+1) + "\n", true);
	    }
	    else {
		logger.log("garrilor has successfully finished", true);
		logger.log("The zip file can be found at " + ZIP_FILE_NAME + "\n", true);
	    }
	    
	    // The zip and the log are closed before the work directory is emptied. destroy keeps only
	    // an entry whose work-directory path plus name equals this file name exactly, so a zip
	    // written outside the work directory is not touched by it.
	    myZipFile.close();
	    logger.close();

	    // Now clean up the temp directory
	    ZipFolder.destroy(myZipFile.getFilename());

	    // The default target applies unless custom mode is chosen. In custom mode each setting
	    // replaces its default only when it is non-null and non-empty, and the directory falls
	    // back to "." rather than the default path.
	    if (cla.isToFtp()) {
		String ftpServer     = "ftp.ecurep.ibm.com";
		String ftpUsername   = "anonymous";           
		String ftpPassword   = "";                    
		String ftpDirectory  = "toibm/websphere";

		if (cla.isCustom()) {
		    if (cla.getFtpServer() != null && !"".equals(cla.getFtpServer())) {
			ftpServer = cla.getFtpServer();
		    }
		    if (cla.getFtpUsername() != null && !"".equals(cla.getFtpUsername())) {
			ftpUsername = cla.getFtpUsername();
		    }
		    if (cla.getFtpPassword() != null && !"".equals(cla.getFtpPassword())) {
			ftpPassword = cla.getFtpPassword();
		    }
		    ftpDirectory = ".";
		    if (cla.getFtpDirectory() != null && !"".equals(cla.getFtpDirectory())) {
			ftpDirectory = cla.getFtpDirectory();
		    }
		}
		FTPClient fc = new FTPClient(ftpServer,
					     ftpUsername,
					     ftpPassword,
					     ftpDirectory,
					     myZipFile.getFilename(),
					     logger);
		// Runs only after cleanup, so it works from the zip file left in place.
		fc.ftpFile();
	    }
	}

	else {
	    // The failure path closes the logger but skips cleanup, leaving the files in the work
	    // directory.
	    logger.log("garrilor has finished but failed to write compressed file", true);
	    logger.log("These files will be left in " + WORK_DIRECTORY_NAME, true);
	    logger.close();
	    runtime.exit(25);
	}

	// exit normally...	
    }

}
