package garrilor;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that walks the data file of body, files, file, commands and command elements,
 * copying matching files into the zip and running matching commands. It checks element order with
 * a small state machine and filters each entry by platform, section and product type.
 */
public class myHandler extends DefaultHandler {

	// @(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/myHandler.java
	public static final String SCCSID = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/myHandler.java";

	// -------------------------------------------------------------------------
	// DN directive string literals:
	private static final String PLATFORM = "platform";
	private static final String SECTION = "section";
	private static final String FILES = "files";
	private static final String FILE = "file";
	private static final String COMMANDS = "commands";
	private static final String COMMAND = "command";
	private static final String BODY = "body";

	// ###########################################################################

	// values for the XML state machine
	private static final int S_START	= 0;
	private static final int S_READY	= 1;
	private static final int S_COMMAND	= 2;
	private static final int S_FILE		= 3;
	private static final int S_ENDING	= -3;	//</body> tag seen, awaiting end of document
	private static final int S_ENDED	= -2;	//end of document reached
	private static final int S_ERROR	= -1;

	// working fields - for processing of XML elements:
	private boolean platformOk = false;
	private boolean sectionOk = true;
	private String sectionN = "";

	private boolean demoMode = false ; // demo mode, passed on to the ZipFile class.
	private ZipFolder zip_folder; //where the output is stored prior to being zipped
	private ZipFile zip_file; //where the output is zipped to
	private Registry reg;
	private CommandProcessor cp;
	private MQStringSubstitution mqSub;
	CommandLineArguments clp;
	private int State; //finite-state machine - see definition
	private Logger logger;
	private String tag ; // the last start tag, used for verbose tracing

	// product type, matched against the env attribute of files and commands:
	private final String prodType;

	private StringBuilder sectionsUsed ; // keeps a record of which sections of the config file are required to be included in the zip file

	/**
	 * Appends a comma only when the builder already holds text, so sections "a" then "b" give
	 * "a,b". A value that is itself a list, such as "x,y", is appended as it stands.
	 */
	private void addUsedSectionNameToBuilder(String thisSectionName){
		String tempSN = "";
		if(sectionsUsed.length()==0)
			tempSN = thisSectionName;
		else
			tempSN = "," + thisSectionName;
		sectionsUsed.append(tempSN);
	}
 	/**
  	 * Creates a handler that collects files and command output into the given zip folder and zip file.
 	 */
	public myHandler(ZipFolder zip_folder, Registry reg,
			  ZipFile zip_file,
			  CommandLineArguments clp, Logger logger
			  ) {

		this.logger = logger;

		this.zip_folder = zip_folder;
		this.zip_file   = zip_file;
		this.reg = reg;
		this.clp = clp;
		demoMode = this.clp.getDemoMode();
		mqSub = new MQStringSubstitution(this.reg);
		
		cp = new CommandProcessor(
				zip_folder,
				reg.isDemoMode(),
				Registry.OS_NAME,
				this.logger, 
				this.reg 
				);		

		sectionsUsed = new StringBuilder();
		// Starts in the error state, so a parse that never calls startDocument cannot pass the
		// state checks.
		State = S_ERROR;

		prodType = this.reg.getProdType();
	}

	/**
	 * Builds a short display name made of each command's base name, keeping the && and | joins.
	 * For example, "/opt/x/dspmq -m QM1 | grep Running" gives "dspmq | grep".
	 */
	public String commandNameToUse(String commandName, String args) {		
		StringBuilder tempCommandName = new StringBuilder();
		String command = commandName + " " + args;		
		// StringTokenizer treats each character of "&&" as its own delimiter, so a single '&' also
		// splits the text here.
		StringTokenizer andSplitToken = new StringTokenizer(command, "&&");
		int andSplitTokenNum = 0;
		while (andSplitToken.hasMoreTokens()) {
			if(andSplitTokenNum > 0)
				tempCommandName.append(" && ");
			String andSplitTemp = andSplitToken.nextToken();
			StringTokenizer pipeSplitToken = new StringTokenizer(andSplitTemp, "|");
			int pipeSplitTokenNum = 0;
			while (pipeSplitToken.hasMoreTokens()) {
				if(pipeSplitTokenNum > 0)
					tempCommandName.append(" | ");				
				String pipeTemp = pipeSplitToken.nextToken();
				// Quotes are stripped before the split on spaces, so a quoted path is cut at its
				// first space.
				pipeTemp = pipeTemp.replaceAll("\"", "").replaceAll("'", "").trim();
				String[] pipeTempSplit = pipeTemp.split(" ");
				pipeTemp = pipeTempSplit[0];	
				// Only the platform separator is split on, so the part after the last separator is
				// kept as the base name.
				String[] platformSlash = pipeTemp.split(Pattern.quote(File.separator));								
				tempCommandName.append(platformSlash[platformSlash.length-1]);				
				pipeSplitTokenNum++;		
			}			
			andSplitTokenNum++;
		}
		
		// Names longer than 43 characters keep their last 43 characters behind "...". A
		// 50-character name becomes "..." plus characters 7 to 49.
		int maxSize = 43;
		int tempSize = tempCommandName.length();
		String result = "";
		if (tempSize > maxSize)
			result = "..." + tempCommandName.toString().substring(tempSize-maxSize);
		else
			result = tempCommandName.toString();		
		return result;
	}		
	
	public void processingInstruction(String arg0, String arg1)
		throws SAXException {
		logger.log("processingInstruction("+arg0 + "," + arg1+")",true);
	}

	/**
	 * start of the document
	 */
	public void startDocument() throws SAXException {
		State = S_START;
	}

	public void endDocument() throws SAXException {
		// The end of the document is valid only after </body> has been seen. A truncated file
		// fails here.
		if(S_ENDING!=State)
			throw new SAXException("ERROR: unexpected end of document tag");

		//Log if the section that was specified in the datafile is not being processed.		
		if(clp.getSection().length()>0) {
			CommaSeparatedList sectionsUsedCsl = new CommaSeparatedList(sectionsUsed.toString());
			CommaSeparatedList sectionsSpecified = new CommaSeparatedList(clp.getSection());
			for (Iterator iter = sectionsSpecified.iterator();iter.hasNext();) {				
				String sectionToCheck = (String)iter.next();
				if(sectionToCheck.equals("all") || sectionToCheck.equals("nodefault"))
					continue;
				if(!sectionsUsedCsl.listContains(sectionToCheck)) {
					logger.log("WARNING: A named section was not found: " + sectionToCheck,true);
				}
			}
		}
		
		State = S_ENDED;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)  throws SAXException
	{
		//record the tag, for tracing:
		tag = "<" + qName + " ";
		
		for(int i=0;i<attributes.getLength();i++) {
			String tName = attributes.getQName(i);
			String tValue = attributes.getValue(i);
			tag += tName + "=\"" + tValue + "\" ";
		}
		tag += "/>";
		
		// Tag names are compared without regard to case, so <BODY> and <body> are treated the
		// same.
		if(0==qName.compareToIgnoreCase(BODY)) {
			//branch - <BODY> tag
			if(S_START!=State)
				throw new SAXException("ERROR: unexpected <BODY> tag");
			State = S_READY;
		} else if (0==qName.compareToIgnoreCase(COMMANDS)) {
			//branch - <COMMANDS> tag
			if(S_READY!=State)
				throw new SAXException("ERROR: unexpected <COMMANDS> tag state = "+State);

			// Overwrite logging is switched on for the whole files or commands block and switched
			// off again by the matching end tag.
			logger.enableOverwriteState();
			State = S_COMMAND;
			startCommands(attributes);
		} else if (0==qName.compareToIgnoreCase(COMMAND)) {
			// File and command elements are not checked against the state. They are filtered only
			// by the platformOk and sectionOk values set by the enclosing block.
			startCommand(attributes);
		} else if (0==qName.compareToIgnoreCase(FILES)) {
			//branch - <FILES> tag
			if(S_READY!=State)
				throw new SAXException("ERROR: unexpected <FILES> tag state = "+State);

			logger.enableOverwriteState();
			State = S_FILE;
			startFiles(attributes);
		} else if (0==qName.compareToIgnoreCase(FILE)) {
			startFile(attributes);
		} else {
			logger.log("Error unknown XML tag: <"+qName+">");
		}
	}

	/**
	 * startFiles()
	 * @param attributes
	 * @throws SAXException
	 */
	private void startFiles(Attributes attributes)  throws SAXException
	{
		logger.log("Found <Files> section");
		String msg=" - ";
		// Resets the section match for each block. A block with no section attribute is processed
		// only when default sections are enabled.
		sectionOk = clp.processDefaultSections(); // whether sections without a matching name are processed by default
		for(int i=0;i<attributes.getLength();i++) {
			String name = attributes.getQName(i);
			String value = attributes.getValue(i);
			msg += name+"("+value+"); ";
			
			if(0==name.compareToIgnoreCase(PLATFORM)) {
				
				// The platform attribute is a comma list that must contain this OS name.
				platformOk = new CommaSeparatedList(value).listContains(Registry.OS_NAME); 

				logger.log("Found platform="+value+", matches="+platformOk);
				
			} else if (0==name.compareToIgnoreCase(SECTION)) {
			
				// When every section is requested, any section attribute matches, and its name is
				// not recorded as used.
				if(!clp.processAllSections()) { // if -s all the sections are processed
				
					String sectionRequired = clp.getSection();
					CommaSeparatedList idsCsl = new CommaSeparatedList(value);
					if(sectionRequired.length()>0)
						sectionOk = idsCsl.listContains(sectionRequired);
					else
						sectionOk = false;

					logger.log("Found section="+value+", matches="+sectionOk);

					// The name is recorded only when both platform and section match, so
					// endDocument warns only about sections that were truly processed.
					if(platformOk && sectionOk) {
						addUsedSectionNameToBuilder(value);
					}
				} else { // if -s == all the sections will be processed
					sectionOk = true;
					logger.log("Found section="+value+", processing all sections");
				}
						
			} else {
				throw new SAXException("Error: unrecognised attribute '" 
						+ name + "' on <"
						+FILES+"> tag line: "
						+msg);
			}
		}		
	}
	
	/**
	 * process the FILE elements as found.
	 * @param attributes
	 * @throws SAXException
	 */
	private void startFile(Attributes attributes)  throws SAXException
	{
		// Entries in a block that did not match the platform or section are skipped silently.
		if((!platformOk || !sectionOk)) return;
		
		String msg=" - ";
		String path = "";
		String detail = "";
		String qmRequested = "";
		String env="";
		boolean e2a = false;
		boolean fileCopyRecursive = false;

		for(int i=0;i<attributes.getLength();i++) {
			String name = attributes.getQName(i);
			String value = attributes.getValue(i);
			msg += name+"("+value+"); ";
			
			if (0==name.compareToIgnoreCase("path")) {
				path = value;
			} else if (0==name.compareToIgnoreCase("detail")) {
				detail = value;
			} else if (0==name.compareToIgnoreCase("qm")) { //identifies the qm or qms that the command should be run against
				qmRequested = value; 
			} else if (0==name.compareToIgnoreCase("e2a")) {
				if (value.equalsIgnoreCase("yes")) {
					e2a = true;
				}
			} else if (name.equalsIgnoreCase("recursive")) {  
				if (value.equalsIgnoreCase("yes")) {
					fileCopyRecursive = true;
				}			
			} else if (name.equalsIgnoreCase("env")) {  
				env = value;
			} else {
				throw new SAXException("Error: unrecognised attribute '" 
										+ name + "' on < file> tag line: "
										+msg);
			}
		}

		//Note that this can only happen if there has been a tracing entry
		logger.log("","tag = "+tag,'V');
		
		//If the env isn't empty and has a ! as the first char then treat as a not -> So if prodType = env after !
		//then skip the file. Done like this so that the filter can be changed easily using unix scripts
		if(!env.equals("") && env.substring(0,1).equals("!")) {
			if (!prodType.equalsIgnoreCase(env.substring(1))) {
				env = "";
			}
		}
		
		logger.log("Processing file entry : " + msg);
		
		// The entry runs when env is empty, when env equals prodType ignoring case, or when env is
		// "mq" on the MQ Appliance. Otherwise it is skipped.
		if(!prodType.equalsIgnoreCase(env) && (!env.equals("") && !(logger.isMQAppliance() && Registry.PRODUCT_TYPE_MQ.equalsIgnoreCase(env)))) {
			logger.log("Skipping file: " + path + "/" + detail);
			logger.log("env ( " + env + " ) does not match product type ( " + prodType + " )");
			return;
		} 
			
		// A qm value of "*" uses every queue manager in the registry. Any other value is a comma
		// list matched against queue manager names. If nothing matches, only a log line is
		// written.
		if(qmRequested.length() > 0) {// processing files for one or more qms (DisplayNotAll code)
			
			ArrayList qms = new ArrayList();
		
			if( 0==qmRequested.compareToIgnoreCase("*")) { //not DisplayNotAll			
				qms = reg.getQM_list();
			} else { //displayNotAll			
				logger.log("myHandler","startFile for qm(s): "+ qmRequested);
				CommaSeparatedList qmsRequestedCsl = new CommaSeparatedList(qmRequested);
				ArrayList allQms = reg.getQM_list();
				String name = "";
				for (int i = 0; i < allQms.size(); i++) {
					name = ((QM) allQms.get(i)).getName();
					if (qmsRequestedCsl.listContains(name)) {
						logger.log("myHandler","Match found for: "+ name);
						qms.add(allQms.get(i));
					}
				}
			}

			if( qms!=null && qms.size()>0) {
				Iterator it = qms.iterator();
				QM q;
				while(it.hasNext()){
					q=(QM)it.next();

					//couple of possible enhancements in here
					//1. Don't expand the same detail twice
					//2. Don't expand the same path twice (once for qm filenames and once for non qm filenames)
					processFile (mqSub.processLine(path,  q), mqSub.processLine(detail, q), fileCopyRecursive,e2a		);
				}
			} else {
				logger.log("StartFile", "No QMs found that match " + qmRequested );
			}

		} else {
			// no need to use the QM related code if processing for all (or non-qm-related files) so use same method as above.
			processFile (mqSub.processLine(path, null), mqSub.processLine(detail, null), fileCopyRecursive,e2a);
		}
		
	}
	
	/**
	 * Adds the file, or the files matching detail, from the given path to the zip file.
	 * 
	 * @param thisPath     - the path to the file/directory that contains all the required files to be added to the zip file
	 * @param detail       - The contents of path/details
	 * @param fileCopyRecursive   - if true will enter recursive mode to copy all files in the specified directory, else  just the the file specified in detail
	 * @param convertTOASCII 
	 */
	private void processFile(String thisPath, String detail, boolean fileCopyRecursive, 
								  boolean convertTOASCII) {

		String fileName = "";
		String environmentString = "";
		String environmentEndString = "";	
		String[] envVariable;		
		String[] windowsEnvVariable = { "APPDATA", "USERPROFILE" };
		String[] unixEnvVariable = { "HOME" };		

		if (reg.isWindows()) {
			envVariable = windowsEnvVariable;
			environmentString = "%";
			environmentEndString = "%";
		}else {
			envVariable = unixEnvVariable;
			environmentString = "$";
		}
		
		// Only %APPDATA% and %USERPROFILE% on Windows, or $HOME elsewhere, are replaced. If a
		// referenced variable is unset, the whole entry is skipped rather than using the raw text.
		for (int i = 0; i < envVariable.length; i++) {
			String replaceString = environmentString + envVariable[i] + environmentEndString;
			String environmentVariable = System.getenv(envVariable[i]);
			String filePathBefore = thisPath;
			boolean containsEnvVar = false;	
			
			if (thisPath.indexOf(replaceString) != -1) {
				containsEnvVar = true;
			}
			
			if(environmentVariable == null && containsEnvVar == true){
				logger.log("myHandler", "Failed to find: " + replaceString + " environment variable");
				logger.log("myHandler", "Skipping processing of: " + thisPath);
				return;
			}else if(containsEnvVar == true) {					
				thisPath = thisPath.replace(replaceString, environmentVariable);
			}	
			
			if(thisPath.equals(filePathBefore) == false){
				logger.log("myHandler", "Replaced env var " + replaceString + " with " + environmentVariable + " in: " + filePathBefore);
				logger.log("myHandler", "Resulted in " + thisPath);
			}
		} 
		
		// A '*' in detail turns it into a pattern for addFiles over the folder, optionally
		// recursive. Without it, detail is a single file name joined to the path.
		if (detail.indexOf("*") >= 0) {
			if(logger.isMQAppliance()) {
				logger.log("Processing MQ files...", true);
			}

			int MAX_COMMAND_NAME = 35;
			String displayString;

			// The folder shown is cut to its last 35 characters behind "...".
			if (thisPath.length() > MAX_COMMAND_NAME)
				displayString = "..."
						+ thisPath.substring(Math.max(thisPath.length() - MAX_COMMAND_NAME, 0));
			else
				displayString = thisPath;
			logger.log("Processing all files from: " + displayString, true, false);

			File folderContainingFiles = new File(thisPath);
			// The second argument is true only outside demo mode.
			zip_file.addFiles(folderContainingFiles, (demoMode == false),
					true, fileCopyRecursive, detail, convertTOASCII, "", null);

		} else {
			logger.log("Processing File: " + detail, true);
			File folderContainingFiles = new File(thisPath);
			String filePath = folderContainingFiles.getPath() + File.separator + detail;
		
			try {
				zip_file.addFile(filePath, null, (demoMode == false), true, convertTOASCII);
			} catch (Exception e) {
				logger.log("Error: file copying has failed:",e);
			}
		}
	}

	/**
	 * startCommands
	 * @param attributes
	 * @throws SAXException
	 */
	private void startCommands(Attributes attributes)  throws SAXException
	{
		String msg=" - ";
		logger.log("Found <Commands> section");
		// sectionN is cleared for each commands block and set only when a named section matched.
		// It becomes the subfolder for output files and embedded argument files.
		sectionN = "";
		
		sectionOk = clp.processDefaultSections();
		for(int i=0;i<attributes.getLength();i++) {
			String name = attributes.getQName(i);
			String value = attributes.getValue(i);
			msg += name+"("+value+"); ";
			if(0==name.compareToIgnoreCase(PLATFORM)) {
				String os = Registry.OS_NAME;
				CommaSeparatedList platformsCsl = new CommaSeparatedList(value);
				platformOk = platformsCsl.listContains(os);
				logger.log("Found platform="+value+", matches="+platformOk);
				
			} else if (0==name.compareToIgnoreCase(SECTION)) {
				if(!clp.processAllSections()) {
					String sectionRequired = clp.getSection();
					CommaSeparatedList idsCsl = new CommaSeparatedList(value);
					if(sectionRequired.length()>0)
						sectionOk = idsCsl.listContains(sectionRequired);
					else
						sectionOk = false;
					logger.log("Found section="+value+", matches="+sectionOk);
					if(platformOk && sectionOk){
						addUsedSectionNameToBuilder(value);
						sectionN = value;
					}
				}else {
					sectionOk = true;
					logger.log("Found section="+value+", processing all sections.");
				}				
			} else {
				throw new SAXException("Error: unrecognised attribute '"+name+"' on <"+COMMANDS+"> tag line: "+msg);
			}
		}
	}

	/**
	 * process the COMMAND elements as they are found.
	 * @param attributes
	 * @throws SAXException
	 */
	private void startCommand(Attributes attributes)  throws SAXException
	{
		// Commands in a block that did not match the platform or section are skipped silently.
		if((!platformOk || !sectionOk)) return;
		
		String msg=" - ";
		String command = "";
		String embeddedName = "";
		String outputName = "";
		String args = "";
		String qmRequested = "";
		String env="";
		String timeoutString = "";
		String thisNoQuote = "";
		String stderrFileString = "";
		boolean noQuote = false;
		
		for(int i=0;i<attributes.getLength();i++) {
			String name = attributes.getQName(i);
			String value = attributes.getValue(i);
			msg += name+"("+value+"); ";
			if (0==name.compareToIgnoreCase("name")) {
				command = value;
			} else if (0==name.compareToIgnoreCase("args")) {
				// If we have a sectionN then it will need to be added to the embedded_args location so that commands with 
				// embedded file arguments (the ones split into additional files) are added to the correct place

				embeddedName = zip_folder.toString() + File.separator;
						
				if(sectionN.length()>0) {	
					embeddedName = embeddedName + sectionN + File.separator;
				}

				String processedargs = mqSub.processArgLine(value, embeddedName, embeddedName);

				// The leading space separates the arguments from the command name when they are
				// joined.
				args = " "+ processedargs;
			
			} else if (0==name.compareToIgnoreCase("output")) {
				outputName = value;
			} else if (0==name.compareToIgnoreCase("qm")) { //identifies the qm or qms that the command should be run against
				qmRequested = value; 
			} else if (0==name.compareToIgnoreCase("env")) {  
				env = value;
			} else if(0==name.compareToIgnoreCase("timeout")) {
				timeoutString = value;
			} else if(0==name.compareToIgnoreCase("noquote")) {
				thisNoQuote = value;
				if(thisNoQuote.trim().equalsIgnoreCase("true"))
					noQuote = true;
			} else {
				throw new SAXException("Error: unrecognised attribute '"+name+"' on <"+COMMAND+"> tag line: "+msg);
			}
		}
		
		String commandToUse = mqSub.processLine(command, null); 
		
		//If the env isn't empty and has a ! as the first char then treat as a not -> So if prodType = env after !
		//then skip the command. Done like this so that the filter can be changed easily using unix scripts
		if(!env.equals("") && env.substring(0,1).equals("!")) {
			if (!prodType.equalsIgnoreCase(env.substring(1))) {
				env = "";
			}
		}
		
		if(!prodType.equalsIgnoreCase(env) && (!env.equals("") && !(logger.isMQAppliance() && Registry.PRODUCT_TYPE_MQ.equalsIgnoreCase(env)))) {
			logger.log("Skipping command: " + commandToUse);
			logger.log("env ( " + env + " ) does not match product type ( " + prodType + " )");
			return;
		}

		// With an output attribute, stdout and stderr are redirected to name.stdout and
		// name.stderr under the zip folder and section. Windows quotes these paths, other
		// platforms do not.
		if (0 != outputName.length()) {
			String str1 = "";
			String str2 ="";
			String sectionPrefix = "";
			
			if(sectionN.length() > 0) {
				sectionPrefix = sectionN + File.separator;
			}
			
			if(reg.isWindows()) {
				str1 = " >\"" + zip_folder.toString() + File.separator+sectionPrefix+outputName+".stdout\"";
				str2 = " 2>\"" + zip_folder.toString() + File.separator+sectionPrefix+outputName+".stderr\"";
			} else {
				str1 = " >" + zip_folder.toString() + File.separator+sectionPrefix+outputName+".stdout";
				str2 = " 2>" + zip_folder.toString() + File.separator+sectionPrefix+outputName+".stderr";
			}
			
			stderrFileString = zip_folder.toString() + File.separator+sectionPrefix+outputName+".stderr";
			outputName = str1 + str2;
		}
		
		int commandTimeout = clp.getTimeout();
		// A timeout given on the command line overrides the data file. An invalid value keeps the
		// command-line default.
		if (0 != timeoutString.length() && !clp.isTimeoutOverridden()) { //an overridden timeout is used irrespective of
			//the requested value in the data file
			try {
				commandTimeout = Integer.parseInt(timeoutString);
			} catch (NumberFormatException ex) {
				logger.log("myHandler", "The specified timeout is invalid " +ex.getMessage() + ex);
			}
		}
		
		// Mark commands without a timeout as long running in the log
		String timeoutForLogMessage = "";
		// A timeout of zero or less is logged as long-running.
		if(commandTimeout <= 0) {
			timeoutForLogMessage = " (long-running)" ;			
		}
		
		//Note that this can only happen if there has been a tracing entry
		logger.log("","tag = "+tag,'V' );
		
		if(qmRequested.length() > 0) {// processing files for one or more qms (DisplayNotAll code)
			
			ArrayList qms = new ArrayList();
		
			if( 0==qmRequested.compareToIgnoreCase("*")) { //not DisplayNotAll			
				qms = reg.getQM_list();
			} else { //displayNotAll			
				logger.log("myHandler","startCommand for qm(s): "+ qmRequested);
				CommaSeparatedList qmsRequestedCsl = new CommaSeparatedList(qmRequested);
				ArrayList allQms = reg.getQM_list();
				for (int i = 0; i < allQms.size(); i++) {
					QM qmToUse = (QM) allQms.get(i);
					String name = qmToUse.getName();
					if (qmsRequestedCsl.listContains(name)) {
						qms.add(qmToUse);
					}
				}
			}

			if( qms!=null && qms.size()>0) {
				Iterator it = qms.iterator();
				QM q;
				while(it.hasNext()){
					q=(QM)it.next();
					String replacedArgs = mqSub.processLine(args, q);
					String replaceOutputName  = mqSub.processLine(outputName, q);
					
					String stderrFileForCommand = mqSub.processLine(stderrFileString, q);					
					String commandToRun = "";
					// On Windows the command and its arguments are wrapped in one pair of quotes,
					// placed before the redirections, unless noquote="true" is set.
					if(reg.isWindows()) {
						if(noQuote == false) {
							commandToRun = "\"" + commandToUse +	replacedArgs + "\"" + replaceOutputName;		
						} else {
							commandToRun = commandToUse +	replacedArgs + replaceOutputName;
						}
					} else {
						commandToRun = commandToUse +	replacedArgs + replaceOutputName;
					}
					
					String commandName = commandNameToUse(commandToUse, replacedArgs);										
					
					// Always log the start of the command.
					logger.log("Executing command: " + commandName + timeoutForLogMessage,true);
					
					// Execute the command
					cp.run(commandToRun, commandTimeout, sectionN);
					
					// Leaves only non-empty stderr files in the output.
					if (0 != outputName.length()) {
						if(deleteFileIfEmpty(stderrFileForCommand) == false){
							logger.log("Warning: couldn't delete file: " + stderrFileForCommand);
						}						
					}					
				}
			}
			
		} else {
			// no need to use the QM related code if processing for all (or non-qm-related files) so use same
			// method as above.
			String quotedCommand = "";
			String replacedArgs = mqSub.processLine(args, null);
			String replaceOutputName  = mqSub.processLine(outputName, null);
			
			String stderrFileForCommand = mqSub.processLine(stderrFileString, null);				
			if(reg.isWindows()) {
				if(noQuote==false) {
					quotedCommand = "\"" + commandToUse +  replacedArgs + "\"" + replaceOutputName;		
				} else {
					quotedCommand = commandToUse +  replacedArgs + replaceOutputName;
				}
			} else {
				quotedCommand = commandToUse +  replacedArgs + replaceOutputName;
			}
			
			String commandName = commandNameToUse(commandToUse,  replacedArgs);										

			// Always log the start of the command.
			logger.log("Executing command: " + commandName + timeoutForLogMessage,true);
			
			cp.run(quotedCommand, commandTimeout, sectionN);
			
			if (0 != replaceOutputName.length()) {
				if(deleteFileIfEmpty(stderrFileForCommand) == false){
					logger.log("Warning: couldn't delete file: " + stderrFileForCommand);
				}
			}
		}		
	}

	/**
	 * handler for the endXXX methods.
	 * @param arg1
	 * @param arg2
	 * @throws SAXException
	 */
	public void endElement(String arg1, String arg2, String elementName) throws SAXException {
		if (0==elementName.compareToIgnoreCase(BODY)) {
			//branch - <BODY> tag
			if(S_READY!=State)
				throw new SAXException("ERROR: unexpected </BODY> tag");
			State = S_ENDING;
		} else if (0==elementName.compareToIgnoreCase(COMMANDS) ) { 
			if(S_COMMAND!=State)
				throw new SAXException("ERROR: unexpected <"+elementName+"> tag");
			logger.disableOverwriteState();
			State = S_READY;
		} else if (0!=elementName.compareToIgnoreCase(COMMAND) ) {
			// tag is one of files,file,ignore the end tags
			if (0==elementName.compareToIgnoreCase(FILES) ) {
				if(S_FILE!=State)
					throw new SAXException("ERROR: unexpected <"+elementName+"> tag");
				logger.disableOverwriteState();
			  	State = S_READY;
			} else if (0!=elementName.compareToIgnoreCase(FILE) ) { 
				throw new SAXException("ERROR: unknown </"+elementName+"> tag");
			}
		}
	}

	public void characters(char[] arg0, int arg1, int arg2)
		throws SAXException {
		//no-op
	}

	/**
	 * Method - will return a stringBuilder containing all the sections of the xml file used by the product.
	 * Required so that the individual section files can be deleted from the data directory of the temp folder.
	 * @return
	 */
	public StringBuilder getSectionsUsed() {
		return sectionsUsed;
	}
	

	/* 
	 * This method should only be called on FILES that are redirected from a command so it doesn't need to check if the log is a zip or a file.
	 */ 
	public boolean deleteFileIfEmpty(String fileNameToDeleteIfEmpty){
		File fileForAttachmentIfEmpty;
		
		if(fileNameToDeleteIfEmpty != null && fileNameToDeleteIfEmpty.length() != 0)
			fileForAttachmentIfEmpty = new File(fileNameToDeleteIfEmpty);
		else
			fileForAttachmentIfEmpty = null;
		
		boolean success = true;
		// if fileForAttachmentIfEmpty is not null means that the stderr file exists (has been redirected using
		// the output attribute of the datafile).
		// if empty then remove the file so that only files with content are attached to the problem record.
		if(null != fileForAttachmentIfEmpty){ 
			if(0 == fileForAttachmentIfEmpty.length()){
				success = fileForAttachmentIfEmpty.delete();
			}
		}
		return success;
	}
}
