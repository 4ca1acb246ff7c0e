/*
 * Reads an INI-style stanza file and builds one QM for each QueueManager stanza found after the
 * AllQueueManagers: header. The constructor runs a line-by-line state machine. A finished stanza
 * goes to addQm, which asks QmIniFile for that manager's log directory and otherwise falls back to
 * the LogDefaults path plus the stanza's Directory. Callers read the result through
 * getQueueManagers.
 */
package garrilor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MqIniFile
{
public final static String SHORT_COPYRIGHT_STRING   = "(c) Copyright Acme Vendor 2005, 2011";
public final static String SCCSID                   = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/MqIniFile.java";
public final static String LONG_COPYRIGHT_STRING    = "Licensed Materials - Property of Acme Vendor "
							      + "63H9336 " +
							      "(c) Copyright Acme Vendor 2005, 2008. " +
							      "All Rights Reserved. " +
							      "US Government Users Restricted Rights - Use, duplication or disclosure " +
							      "restricted by GSA ADP Schedule Contract " +
							      "with Acme Vendor.";

	private Logger logger;
	private ArrayList qm_list;
	
	
	public MqIniFile(String filename, Logger l)
			throws Exception
		{
			logger = l;
			qm_list = new ArrayList();

			logger.log("MqIniFile", "opening file " +filename);
			BufferedReader br = new BufferedReader(new FileReader(filename));

			// States: 0 waits for AllQueueManagers:, 1 looks for stanza headers, 2 collects
			// QueueManager keys, 3 reads LogDefaults, and 4 is end of file.
			int state = 0;
			boolean loop = true;
			String line, name = "", prefix = "", datapath = "", lib = "", dir = "";
			String logDefaultPath = "";
			String installName = "";
			boolean sawQM = false;

			// Lines are already trimmed, but spaces around '=' stay in the groups, so "Name = QM1"
			// has the key "Name " and sets no field. Group 1 is greedy, so "a=b=c" splits into
			// "a=b" and "c".
			Pattern p = Pattern.compile("\\s*(.+)=(.+)\\s*");
			Matcher m;
			while (loop)
			{
				line = br.readLine();
				// Forcing state 4 at end of file keeps the null line from reaching the string
				// tests of states 0 to 3.
				if (line == null)
					state = 4;
				else
					line = line.trim();

				switch (state)
				{
					case 0:
						// Everything before AllQueueManagers: is ignored; a file without it yields
						// no queue managers.
						if (0 == line.compareToIgnoreCase("AllQueueManagers:"))
							state = 1;
						break;

					case 1:
						if (0 == line.compareToIgnoreCase("QueueManager:"))
						{
							sawQM = true;
							state = 2;
						}
						else if (0 == line.compareToIgnoreCase("LogDefaults:"))
						{
							state = 3;
						}
						break;

					case 2:
						// Blank lines, comments and other text that is neither key=value nor a
						// header are skipped, and the stanza stays open.
						m = p.matcher(line);
						if (m.matches())
						{
							logger.log("MqIniFile", "found " +line);
							if (0 == m.group(1).compareToIgnoreCase("Name"))
								name = m.group(2);
							else if (0 == m.group(1).compareToIgnoreCase("Prefix"))
								prefix = m.group(2);
							else if (0 == m.group(1).compareToIgnoreCase("DataPath"))
								datapath = m.group(2);
							else if (0 == m.group(1).compareToIgnoreCase("Library"))
								lib = m.group(2);
							else if (0 == m.group(1).compareToIgnoreCase("Directory"))
								dir = m.group(2);
							else if (0 == m.group(1).compareToIgnoreCase("InstallationName"))
								installName = m.group(2);
							state = 2;
						}
						else if (!line.startsWith("#") && line.endsWith(":"))
						{
							// Any stanza header ends the QueueManager stanza, so its keys are not
							// read into this queue manager; the header itself is read as in state 1.
							logger.log("QM name: " +name);
							logger.log("QM pre: " +prefix);
							logger.log("QM data: " +datapath);
							logger.log("QM Lib: " +lib);
							logger.log("QM Dir: " +dir);
							logger.log("QM Inst: " +installName);
							// When DataPath is absent it is built from Prefix and Directory:
							// prefix "/var/mqm" and dir "QM1" give "/var/mqm/qmgrs/QM1".
							if (datapath.equals(""))
								datapath = prefix + File.separator + "qmgrs" + File.separator +dir;
							// logDefaultPath is whatever LogDefaults set before this point, so a
							// LogDefaults stanza placed after a QueueManager stanza does not apply
							// to it.
							addQm(name, datapath, lib, dir, installName, logDefaultPath);
							name = "";
							datapath = "";
							prefix = "";
							lib = "";
							dir = "";
							installName = "";
							// sawQM is cleared unless another QueueManager stanza starts, so end
							// of file does not add the finished manager twice.
							sawQM = 0 == line.compareToIgnoreCase("QueueManager:");
							state = sawQM ? 2 : (0 == line.compareToIgnoreCase("LogDefaults:") ? 3 : 1);
						}
						break;

					case 3:
						m = p.matcher(line);
						// Other keys leave state 3 in place; LogDefaultPath or any line that is
						// not key=value returns to state 1.
						if (m.matches())
						{
							if (0 == m.group(1).compareToIgnoreCase("LogDefaultPath"))
							{
								logDefaultPath = m.group(2);
								state = 1;
							}
						}
						else
							state = 1;
						break;

					case 4:
						loop = false;
						// A QueueManager stanza still open at end of file is added here, since no
						// following header closed it.
						if (sawQM)
						{
							logger.log("QM name: " +name);
							logger.log("QM pre: " +prefix);
							logger.log("QM data: " +datapath);
							logger.log("QM Lib: " +lib);
							logger.log("QM Dir: " +dir);
							logger.log("QM Inst: " +installName);
							if (datapath.equals(""))
								datapath = prefix + File.separator + "qmgrs" + File.separator +dir;
							addQm(name, datapath, lib, dir, installName, logDefaultPath);
						}
						break;
				}
			}

			br.close();
		}

	private void addQm(String name, String dp, String lib, String dir, String instName, String ldp)
	{
		String qmLog = "";
		try
		{
			// An IOException and an empty result are handled the same way, by using the default
			// below.
			qmLog = QmIniFile.getLogDirectory(dp + File.separator + "qm.ini", logger);
		}
		catch (IOException ioe)
		{
			logger.log("IO exception reading QM.ini");
		}
		if (qmLog.equals(""))
		{
			logger.log("Failed to get log directory from QM.ini, using default");
			// For example, ldp "/var/mqm/log" and dir "QM1" give "/var/mqm/log/QM1".
			qmLog = ldp + File.separator +dir;
		}
		logger.log("MqIniFile", "adding qm: " +name + ", inst: " +instName + ", data: " +dp + ", log: " +qmLog);
		// dir is passed as the QM's mangledName.
		QM qm = new QM(name, dp, dir, qmLog, instName);
		qm_list.add(qm);
	}

	public ArrayList getQueueManagers()
	{
		// Returns the list itself, so changes made by a caller are seen by later calls.
		return qm_list;
	}


		
	
}
