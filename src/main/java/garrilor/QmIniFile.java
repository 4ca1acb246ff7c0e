/*
 * Scans a text file line by line for a "Log:" stanza and returns the value of the first LogPath
 * key inside it, or an empty string when there is none. The file is decoded as Cp037 when
 * Registry.OS_NAME is "OS/400" and with the platform default charset otherwise. A two-state loop
 * skips blank and '#' lines, and it stops at end of file or at the first LogPath found.
 */
package garrilor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the log path from the Log: stanza of a queue manager ini file. */
public class QmIniFile
{
	public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright Example Vendor 2005, 2011";

	public static final String SCCSID = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/QmIniFile.java";

	public static final String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of Example Vendor 63H9336 (c) Copyright Example Vendor 2005, 2011. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";


	public static final String CLASSNAME = "QmIniFile";


	/**
	 * Registry.OS_NAME is dereferenced here, so a Registry must already have been constructed or
	 * this throws NullPointerException; an unopenable file throws IOException.
	 */
	public static String getLogDirectory (String fileName, Logger logger) throws IOException
	{
		logger.log(CLASSNAME, "Opening file " + fileName);
		BufferedReader inputFile = null;


		/* check what type of file it is */
		if (Registry.OS_NAME.equals("OS/400"))
		{
			logger.log(CLASSNAME, "Reading as ebcdic file", 'V');
			inputFile = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),"Cp037"));
		}
		else
		{
			logger.log(CLASSNAME, "Reading as ascii file",'V');
			inputFile = new BufferedReader(new FileReader(fileName));
		}

		boolean parseOK = true;
		boolean endReached = false;
		String line="";
		String logDir = "";

		// 0 means searching for the "Log:" header, 1 means inside that stanza.
		int state = 0;

		while (parseOK && !endReached)
		{
			line = inputFile.readLine();
			if (line == null)
			{
				endReached = true;
				logger.log(CLASSNAME, "reached EOF",'V');
			}
			else
			{
				line = line.trim();
				logger.log(CLASSNAME, "read line: " + line,'V');
				if ( ! (line.equals("") || line.startsWith("#")) )
				{
					switch (state)
					{
					   case 0: if (0 == line.compareToIgnoreCase("Log:"))
					   	{
					   		state = 1;
					   	} break;
					   // On a trimmed line such as "LogPath=/var/mqm/log/QM1", group 1 is
					   // "LogPath" and group 2 is the path. Because .+ is greedy, "a=b=c" splits
					   // at the last '=', and a space before '=' stays in group 1, so "LogPath =
					   // x" does not match the key.
					   case 1: 	Pattern re = Pattern.compile("\\s*(.+)=(.+)\\s*");
					   			Matcher m = re.matcher(line);
					   			if (m.matches())
					   			{
					   				if (0 == m.group(1).compareToIgnoreCase("LogPath"))
					   				{
					   					logDir = m.group(2);
					   					logger.log(CLASSNAME, "Found logpath =" + logDir);
					   					// Ends the loop, so only the first LogPath in the stanza
					   					// counts.
					   					endReached=true;
					   				}
					   			}
					   			else
					   			{
									// not a key=value line: restart the section search
									state = 0;
					   			}
					   	break;
					}

				}
			}
		}

		inputFile.close();

		return logDir;
	}

}
