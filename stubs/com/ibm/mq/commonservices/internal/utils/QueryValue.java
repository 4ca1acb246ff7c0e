// Stand-in for the installation's own library, which no registry serves: only the members that
// garrilor's CS class calls, answered from the installation's environment and files.
package com.ibm.mq.commonservices.internal.utils;

import com.ibm.mq.commonservices.internal.trace.Trace;

import java.io.File;

/**
 * Answers the installation queries from the environment: MQ_INSTALLATION_PATH, MQ_DATA_PATH and
 * MQ_APPLIANCE (the stand-in's own setting, since the appliance is a device).
 */
public class QueryValue
{
  private static final String lightSwidTagRegex = ".*Light.*swidtag";

  public static String queryVersionAsString(Trace trace)
  {
    return "version from the stand-in library";
  }

  public static String queryMQLightVersion(Trace trace)
  {
    return "light version from the stand-in library";
  }

  public static String queryInstallDir(Trace trace)
  {
    return System.getenv("MQ_INSTALLATION_PATH");
  }

  public static String queryExecDir(Trace trace)
  {
    return queryInstallDir(trace) + File.separator + "bin";
  }

  public static String queryGeneralDataLib(Trace trace)
  {
    String dataPath = System.getenv("MQ_DATA_PATH");
    return (dataPath != null) ? dataPath : "/var/mqm";
  }

  public static boolean isMQLight(Trace trace)
  {
    File[] swidFiles = new File(queryInstallDir(trace), ".." + File.separator + "iso-swid").listFiles();
    if (swidFiles != null)
    {
      for (File swidFile : swidFiles)
      {
        if (swidFile.getName().matches(lightSwidTagRegex))
          return true;
      }
    }
    return false;
  }

  public static boolean isMQAppliance(Trace trace)
  {
    return "true".equals(System.getenv("MQ_APPLIANCE"));
  }
}
