package garrilor;

/** Substitutes placeholders in argument lines and makes strings safe for output and names. */
public class StringSubstitution
{
	/** Placeholder for the work directory */
	private static String wdir = "WorkDir::";
	/** Placeholder for the zip folder */
	private static String zip = "ZIP::";

	/**
	 * Placeholders are fixed tokens such as "WorkDir::" and "ZIP::".
	 */
	public static final String SCCSID = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/StringSubstitution.java";


	/** pointer to the 'registry'
	 *  so that we can interrogate
	 *  platform specific stuff
	 */
	protected Registry reg  = null;
	protected Logger logger;


	public StringSubstitution(Registry r)
	{
		reg = r;
		logger = Logger.getInstanceOf();
	}

	// ******************************************************
	/**
	 * Substitutes the work directory and zip placeholders
	 * in an argument line.
	 */
	public String processArgLine(String cmd, String workDir, String zipF)
	{
	  String after = cmd;
	  after = replace(after, wdir, workDir);
	  after = replace(after, zip, zipF);
	  return after;
	}


	/**
	 * Replaces all occurrences of the target string with the replacement.
	 */
	protected String replace(String original, String targetString, String replaceString)
	{
		String returnString = original;
		int index = 0;


		// targetString is used as a regex in replaceAll; the loop repeats while indexOf still
		// finds it literally. If a replacement contains the target, the loop never ends.
		while ( (index = returnString.indexOf(targetString)) != -1)
		{
			// The replacement is quoted on every platform, because replaceAll would otherwise
			// treat its backslashes and dollar signs as escapes and group references.
			returnString = returnString.replaceAll(targetString,java.util.regex.Matcher.quoteReplacement(replaceString));
		}


		return returnString;
	}

	private boolean isUnsafeChar(char name)
	{
		boolean unsafe = false;
		// characters that have to be replaced or escaped
		String suspectList = "/%&";

		int f = suspectList.indexOf(name);
		if (f != -1) {
			unsafe = true;
		}
		return unsafe;
	}

	public String makeOutputSafe(String output)
	{
		String result = "";

		char [] outputArray;

		outputArray = output.toCharArray();

    	char outputChar;

    	for (int i = 0; i < outputArray.length; i++)
    	{
       		outputChar = outputArray[i];
       		if (isUnsafeChar(outputChar) )
       		{
       			// replace unsafe characters with an underscore
       			result += "_";
       		}
       		else
       		{
       			result +=outputChar;
       		}
           }

    	logger.log("Output string: '" + output + "'. Returned output string: '" + result + "'");
    	return result;
    }
	public String makeNameSafe(String name)
	{
		String result = "";

		char [] outputArray;

		outputArray = name.toCharArray();

    	char outputChar;

    	for (int i = 0; i < outputArray.length; i++)
    	{
       		outputChar = outputArray[i];
       		if (isUnsafeChar(outputChar) )
       		{
       			// escape unsafe characters with ^ on Windows, a backslash elsewhere
       			if(reg.isWindows()) {
       				result += "^" + outputChar;
       			} else {
       				result += "\\" + outputChar;
       			}

       		}
       		else
       		{
       			result +=outputChar;
       		}
           }

    	logger.log("Name string: '" + name + "'. Returned name string: '" + result + "'");
    	return result;
    }
}
