/*
 * Works out where the product is installed and where its data lives, then builds the list of queue
 * managers. Each construction first normalises the platform name. When cs.isOk() is true, the
 * values come from cs. Otherwise they are derived from the location of this class file, fixed
 * defaults, Windows registry exports, environment variables and mqs.ini. Next, a swidtag file
 * beside the install directory can switch the product type and recompute the data directory, and
 * the wlp paths are derived. Finally the queue manager list is filtered against the user-supplied
 * names. OS_NAME and SEPARATOR are static, are overwritten by every construction, and are read by
 * other classes such as QmIniFile.
 */
package garrilor;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Works out the installation, data and executable directories,
 * the product type and the queue managers of the local installation.
 */
public class Registry
{
	public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright Example Vendor 2005, 2008";

	public static final String SCCSID = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/Registry.java";

	public static final String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of Example Vendor 63H9336 (c) Copyright Example Vendor 2005, 2008. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

   /** Directory suffix for errors log files */
	public static String ERROR_DIR = File.separator + "errors";

	/**
	 * Used with String.matches, which must match the whole file name, so the name has to end in
	 * "swidtag".
	 */
	private static final String mqLightSwidTagRegex = ".*_IBM_MQ_Light.*swidtag";

	private static final String OS400_PATH = "/QIBM/UserData/mqm/mqs.ini";

	/**
	 * Null until a Registry is constructed. The constructor sets it from os.name and rewrites the
	 * Windows family to "Windows" and names starting "Mac " to "Darwin".
	 */
	public static String OS_NAME;

  /** Separator (/ or \\) as a regular expression, for use with replaceAll */
	public static String SEPARATOR = "/";


   /**
    * After construction, prodType always holds one of these three values.
    */
   public static final String PRODUCT_TYPE_MQ = "mq";
   public static final String PRODUCT_TYPE_MQLIGHT = "mqlight";
   public static final String PRODUCT_TYPE_MQAPPLIANCE = "mqappliance";


	private boolean isWindows = false;
	private boolean isHPNS= false;
	private boolean demoMode = false;

	/**
	 * Can stay null when no source yields queue managers. With a supplied list, sortQMList
	 * replaces it with a non-null filtered list.
	 */
	private ArrayList qm_list;
	private String error_directory;
	private String install_directory;
	private String mq_light_directory;
	/**
	 * The install path with separators turned into '/' and spaces into %20, so it can be embedded
	 * in the file URI built for the swidtag search.
	 */
	private String unix_style_install_directory;
	private String mq_directory = null;
	private String mq_ver;
	private String exe_directory;
	private String prodType;
	private String wlp_directory = null;
	private String wlp_data_directory = null;


	private Logger logger;

	/**
	 * Null means every queue manager found is kept.
	 */
	private CommaSeparatedList suppliedQMList;

	/**
	 * zipF is used only on Windows, as the folder receiving the registry exports. timeout bounds
	 * each export command.
	 */
	public Registry(ZipFolder zipF, boolean demo_mode, CommaSeparatedList qm_l, int timeout) throws Exception
	{
		this.logger = Logger.getInstanceOf();

		// Mac OS X is reported as Darwin
		OS_NAME = System.getProperty("os.name");
		if (!logger.isMQAppliance())
		{
			logger.log("", "running on " + OS_NAME);
		}
		suppliedQMList = qm_l;
		demoMode = demo_mode;

		if (OS_NAME.startsWith("Windows"))
		{
			OS_NAME = "Windows";
			isWindows = true;
			// This is a regex matching one backslash, for the replaceAll calls that build
			// unix_style_install_directory. For example, "C:\Program Files\x" becomes
			// "C:/Program%20Files/x".
			SEPARATOR = "\\\\";
		}
		else if (OS_NAME.equals("NONSTOP_KERNEL"))
		{
			isHPNS= true;
		}
		else
		{
			if (OS_NAME.startsWith("Mac "))
			{
				OS_NAME = "Darwin";
			}
			// SEPARATOR already set to forward slash
		}

		if ( !logger.isMQAppliance() )
		{
			logger.log("Running on "+OS_NAME, true);
		}

		// take the values from commonservices if it is available,
		// otherwise work them out locally
		CS cs = new CS();
		boolean csOk = cs.isOk ();
		if (csOk)
		{
			logger.log("Using commonservices");
			mq_directory = cs.getMq_directory();
			mq_ver = cs.getMq_ver();
			exe_directory = cs.getExe_directory();
			install_directory = cs.getInstall_directory();

			unix_style_install_directory = install_directory.replaceAll(SEPARATOR,"/").replaceAll(" ","%20");
			qm_list = cs.getQm_list();

			error_directory = mq_directory + ERROR_DIR;
		}
		else
		{
			logger.log("error from commonservices: " + cs.getError());
			String iniFile = "";
			// OS/400 uses fixed paths and skips the class-location search below.
			if (0 == OS_NAME.compareToIgnoreCase("OS/400"))
			{
				iniFile = OS400_PATH;

				unix_style_install_directory = "/QIBM/ProdData/mqm";
				install_directory = unix_style_install_directory;
				exe_directory = "/QSYS.LIB/QMQM.LIB";
				mq_directory = "/QIBM/UserData/mqm";

			}
			else
			{	// OS_NAME not OS/400

				// Locate the file this class was loaded from, trying the URI
				// first and falling back to the plain path
				File executablesLocation = null;

				// For example, this gives "garrilor/Registry.class", the name under which the
				// class loader finds this class's own file.
				String viaResource = Registry.class.getName().replace('.', '/') + ".class";

				ClassLoader loader = Registry.class.getClassLoader();

				if (loader == null) {
					logger.log("Cannot load class loader");
				} else {
					URL resourceLoc = loader.getResource(viaResource);
					if (null != resourceLoc){
						try {
							// toURI decodes escapes such as %20. If it fails, as for a class in a
							// jar, the URL path is decoded the same way.
							executablesLocation = new File(resourceLoc.toURI());
						} catch (Exception e) {
							String path = new URI(resourceLoc.getPath()).getPath();
							executablesLocation = new File(path);
						}
					}
				}

				if (null != executablesLocation)
				{

					String fileString = executablesLocation.toString();
					logger.log("Filestring for class: '"+  fileString + "'");
					// Strips any leftover "file:" prefix so that the jar name search works on a
					// plain file system path.
					fileString=fileString.replace("file:\\", "");
					fileString=fileString.replace("file:", "");
					// Only a class loaded from the tool's jar yields a location. For example,
					// "/opt/mqm/java/lib/<jar>!/..." becomes "/opt/mqm/java/lib/../..", whose
					// canonical path is "/opt/mqm".
					int indx = fileString.indexOf("com.ibm.mq.tools.ras.jar");

					if (-1 < indx)
					{
						// the install directory is two levels above the jar's directory
						fileString = fileString.substring(0, indx) + ".." + File.separator + ".." ;

						logger.log("Filestring for install directory: '"+  fileString + "'");
						File installationLocation = new File(fileString);
						install_directory = installationLocation.getCanonicalPath();

						// As in the commonservices branch, spaces become %20 for the file URI.
						unix_style_install_directory = install_directory.replaceAll(SEPARATOR,"/").replaceAll(" ","%20");
						exe_directory = install_directory + File.separator + "bin";
					}

				}

				// Still null when the class file was not found or did not come from that jar.
				if (null == install_directory)
				// fall back to the default install locations
				{
					logger.log("Unable to obtain current location - using defaults");
					if (isWindows)
					{
						install_directory = "C:\\Program Files\\IBM\\WebSphere MQ";
						// Already in URI form, with the spaces escaped as %20.
						unix_style_install_directory = "C:/Program%20Files/IBM/WebSphere%20MQ";
					}
					else
					{
						if (0 == OS_NAME.compareToIgnoreCase("AIX"))
						{
							unix_style_install_directory = "/usr/mqm";
							install_directory = "/usr/mqm";
						}
						else
						{
							unix_style_install_directory = "/opt/mqm";
							install_directory = "/opt/mqm";
						}
					}
					exe_directory = install_directory + File.separator + "bin";

				}

				// Each key is exported with the reg command into the zip folder. The exported file
				// is then parsed, and its absence simply leaves the values unset.
				if (isWindows)
				{

					// export the registry keys to files and read the
					// work path and queue managers from them
					String regFileName = zipF.toString() + File.separator + "reg.out";
					String regKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\WebSphere MQ";
					String program = "reg EXPORT \"" + regKey + "\" \"" + regFileName + "\"";

					CommandProcessor cmdP = new CommandProcessor(zipF, false, OS_NAME, logger, null);
					cmdP.run(program,timeout);

					WinRegistry win_reg = null;
					if (new File(regFileName).exists())
					{
						win_reg = new WinRegistry(regFileName, regKey, logger);
						mq_directory = win_reg.getWork_path();
					}

					// figure out if we get any interesting values from oldreg.out too
					regFileName = zipF.toString() + File.separator + "oldreg.out";
					regKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\MQSeries";
					program = "reg EXPORT \"" + regKey + "\" \"" + regFileName + "\"";
					cmdP.run(program,timeout);
					win_reg = new WinRegistry(regFileName, regKey, logger);
					// Only the older key's export supplies the queue manager list. Its work path
					// is used only when the newer key gave none.
					if (new File(regFileName).exists())
					{
						qm_list = win_reg.getQueueManagers();
						if ((mq_directory == null) || (mq_directory.equals("")))
						{
							mq_directory = win_reg.getWork_path();
						}

					}
				}
				else
				{ // !isWindows

					if (isHPNS)
					{
						// the data directory sits under the top level
						// above an install directory ending in /opt/mqm
						File installDir = new File(install_directory);
						String topLevel="";

						// For example, "/usr/local/opt/mqm" gives a top level of "/usr/local" and
						// a data directory of "/usr/local/var/mqm". Any other install path gives
						// "/var/mqm".
						if (install_directory.endsWith("/opt/mqm") )
						{
							topLevel=installDir.getParentFile().getParent();
						}
						mq_directory=topLevel + "/var/mqm";
					}
					else // !isWindows && !isHPNS
					{
						String dpp=System.getenv("MQ_DATA_PATH");
						if (dpp != null)
						{
							logger.log("Taking MQ_DATA_PATH from environment " + dpp);
							// Canonicalising resolves relative paths and symbolic links in the
							// environment value.
							mq_directory = new File(dpp).getCanonicalPath();
						}
						else
						{
							logger.log("MQ_DATA_PATH is not set, assuming default of /var/mqm");

							mq_directory = "/var/mqm";
						}
					}

				}

				iniFile = mq_directory + File.separator + "mqs.ini";
			} // not OS/400

			// load the queue managers from mqs.ini if they are not known yet
			if ( (null == qm_list) && (new File(iniFile).exists()) )
			{
				qm_list = new MqIniFile (iniFile, logger).getQueueManagers();
			}

			mq_ver = "unknown";
			error_directory = mq_directory + ERROR_DIR;
		}

		// This is the default type. The swidtag search below can still replace it with
		// PRODUCT_TYPE_MQLIGHT.
		if (cs.isMQAppliance()) {
			prodType = PRODUCT_TYPE_MQAPPLIANCE;
		} else {
			prodType = PRODUCT_TYPE_MQ;
		}

		// look for an MQ Light swidtag in the iso-swid directory; an MQ Light
		// installation uses a different data path
		File isoswidInUri = new File(new URI("file:///" + unix_style_install_directory + "/../iso-swid/"));
		// listFiles returns null when the directory does not exist or is not a directory.
		File [] isoswidFiles = isoswidInUri.listFiles();
		if (isoswidFiles != null)
		{
			for (File isoswidFile:isoswidFiles)
			{
				logger.log("Found file " + isoswidFile);
				// The first matching file sets the type, and the break stops the search.
				// Non-matching files only log whether cs.isMQLight() agrees.
				if (isoswidFile.getName().matches(mqLightSwidTagRegex))
				{
					logger.log("This is an MQ Light installation");
					prodType = PRODUCT_TYPE_MQLIGHT;

					// Data and error directories are recomputed only when cs was not usable, so
					// values taken from cs are kept.
					if(!csOk)
					{
						logger.log("Checking for a data directory override");
						String qmpath = null;
						// MQLIGHT_DATA_PATH, consulted only when cs.isMQLight() is true, takes
						// precedence over MQ_OVERRIDE_DATA_PATH. For example,
						// MQLIGHT_DATA_PATH=/data gives "/data/mqm".
						if (cs.isMQLight()) {
							String dataPath = System.getenv("MQLIGHT_DATA_PATH");
							if (dataPath != null )
							{
								qmpath = dataPath + File.separator + "mqm";
							}
						}

						if (null == qmpath) {
							qmpath = System.getenv("MQ_OVERRIDE_DATA_PATH");
						}

						if (null != qmpath)
						{
							logger.log("Overriding mq_directory with " + qmpath);
							mq_directory = new File(qmpath).getCanonicalPath();
						}
						else
						{
							logger.log("Data directory is relative to the install directory");
							// The default is a sibling of the install directory. For example,
							// "/opt/ml/mq" gives "/opt/ml/appdata/mqm".
							mq_directory = new File(
									install_directory
									+ File.separator
									+ ".." + File.separator
									+ "appdata"
									+ File.separator
									+ "mqm")
									.getCanonicalPath();
						}
						error_directory = mq_directory + ERROR_DIR;

						String iniFile = mq_directory + File.separator + "mqs.ini";
						logger.log("Searching again for queue managers in "+iniFile);
						// Discards any list from the earlier data directory, so only the new
						// mqs.ini counts. The list stays null when that file is missing.
						qm_list = null;
						if (new File(iniFile).exists() )
						{
							qm_list = new MqIniFile (iniFile, logger).getQueueManagers();
						}
						if (isWindows)
						{
							exe_directory = install_directory + File.separator + "bin64";
						}
					}
					else if (cs.isMQLight())
					{
						logger.log("commonservices agrees that this is MQ Light.");
					}
					else
					{
						logger.log("commonservices disagrees that this is MQ Light...");
					}
					break;
				}
				else
				{
					if (cs.isMQLight())
					{
						logger.log("commonservices disagrees that this is MQ...");
					}
					else
					{
						logger.log("commonservices agrees that this is MQ.");
					}
				}
			}
		}
		else
		{
			logger.log("No files in " + isoswidInUri);
		}

		mq_light_directory = new File(install_directory + File.separator + "..").getCanonicalPath();

		// Chooses the wlp paths from cs.isMQLight(), not from prodType. When MQ Light is
		// indicated, wlp sits inside the install directory and its data beside the data directory.
		// Otherwise both sit under a sibling "ibm/wlp" directory.
		if (cs.isMQLight()) {
			wlp_directory = install_directory + File.separator + "wlp";
			wlp_data_directory = new File(mq_directory + File.separator + ".." + File.separator + "wlp").getCanonicalPath();
		} else {
			wlp_directory = new File(install_directory  + File.separator + ".." + File.separator + "ibm" + File.separator + "wlp").getCanonicalPath();
			wlp_data_directory = new File(install_directory  + File.separator + ".." + File.separator + "ibm" + File.separator + "wlp" + File.separator + "usr").getCanonicalPath();
		}

		logger.log("Summary");
		logger.log("-------");
		if (PRODUCT_TYPE_MQLIGHT.equals(prodType)) {
			logger.log("MQ Light Version = " + (csOk?cs.getMQLightVersion():"unknown"));
		}
		logger.log("MQ Version = " + mq_ver);
		logger.log("MQ Install Directory = " + install_directory);
		logger.log("MQ Light Install Directory = " + mq_light_directory);
		logger.log("MQ Exe Directory = " + exe_directory);
		logger.log("MQ General Directory = " + mq_directory);
		logger.log("MQ Product Type = " + prodType);
		logger.log("WLP Directory = " + wlp_directory);
		logger.log("WLP Data Directory = " + wlp_data_directory);


		// Must run after every branch has finished setting qm_list, because it replaces that
		// field.
		sortQMList();

	 //Output list

		if (qm_list != null) {
			for (Iterator it = qm_list.iterator(); it.hasNext();)
			{
				QM logQ = (QM) it.next();
				logger.log("Qm: " + logQ.getName() + ", "
						+  "DataPath: " + logQ.getDataPath() + ", "
						+  "LogPath: " + logQ.getLogpath() + ", "
						+  "Installation: " + logQ.getInstallationName() + ", "
						+  "MangledName: " + logQ.getMangledName() + "");
			}
		}
	}

	public boolean isDemoMode() {
		return demoMode;
	}

	public boolean isWindows()
	{
		return isWindows;
	}

	public String getProdType()
	{
		return prodType;
	}

	public String getInstall_directory()
	{
		return install_directory;
	}

	public String getMqLight_directory()
	{
		return mq_light_directory;
	}


	public String getMq_ver()
	{
		return mq_ver;
	}

	public String getExe_directory()
	{
		return exe_directory;
	}

	/**
	 * Overrides the value derived in the constructor. Nothing rederives it afterwards.
	 */
	public void setError_directory(String errDir)
	{
		error_directory = errDir;
  }

	public ArrayList getQM_list()
	{
		return qm_list;
	}

	public String getErrorDirectory()
	{
		return error_directory;
	}

	public String getMqDirectory()
	{
		return mq_directory;
	}

	public String getWlpDirectory() {
		return wlp_directory;
	}

	public String getWlpDataDirectory() {
		return wlp_data_directory;
	}

	/**
	 * With no supplied list, qm_list is kept as it is, possibly null. Otherwise the new list holds
	 * the found entries whose names are in the supplied list, in found order, and each supplied
	 * name not found is warned about. For example, found A,B,C and supplied B,D give [B] and a
	 * warning for D.
	 */
	private void sortQMList()
	{
		ArrayList qm_list = getQM_list();
		ArrayList sortedQMList = new ArrayList();

		StringBuilder qmListStr = new StringBuilder();

		if (suppliedQMList == null)
		{
			logger.log("No QM list supplied by user.");
			sortedQMList = qm_list;
		}
		else
		{
			// No queue managers were found, so each supplied name is reported as not found.
			if (qm_list == null)
			{
				qm_list = new ArrayList();
			}

			// keep only the QMs named in the supplied list
			for (Iterator it = qm_list.iterator(); it.hasNext();)
			{
				QM tempQm = (QM) it.next();
				String qm_name = tempQm.getName();

				// Joins the found names, for example "A,B,C", so the reverse check below can use
				// listContains against the found names.
				qmListStr.append((qmListStr.length() == 0) ?
								  qm_name :
								  ("," + qm_name));

				if (suppliedQMList.listContains(qm_name))
				{

					logger.log("Registry", "Adding QM: '" + qm_name
							+ "' to sorted list");
					sortedQMList.add(tempQm);
				}
				else
				{
					logger.log("Registry", "Removing QM: '" + qm_name
							+ "' from qm_list");
				}
			}

			CommaSeparatedList availableQMList =
				new CommaSeparatedList(qmListStr.toString());

			// check whether a specified QM actually exists then alert the user
			for (Iterator it = suppliedQMList.iterator(); it.hasNext();)
			{
				String qmName = (String)it.next();
				// Empty supplied entries are skipped and draw no warning.
				if (qmName.length() > 0 && ! availableQMList.listContains(qmName))
				{
					logger.log("Registry","WARNING: A specified Queue Manager was not found: " + qmName, true);
				}
			}
		}

		// Assigns the field, not the local variable of the same name declared above.
		this.qm_list = sortedQMList;
	}

}
