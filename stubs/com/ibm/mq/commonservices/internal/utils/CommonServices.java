// Stand-in for the installation's own library, which no registry serves: only the members that
// garrilor's CS class calls, answered from the installation's environment and files.
package com.ibm.mq.commonservices.internal.utils;

import com.ibm.mq.commonservices.internal.trace.Trace;

import java.io.File;

/**
 * Finds the installation through MQ_INSTALLATION_PATH; without one no installation is found.
 */
public class CommonServices
{
  public static void processInitialize(Trace trace, boolean quiet) throws Exception
  {
    String installPath = System.getenv("MQ_INSTALLATION_PATH");
    if (installPath == null || !new File(installPath).isDirectory())
    {
      throw new Exception("no installation found: MQ_INSTALLATION_PATH is not set to a directory");
    }
  }

  public static void processTerminate(Trace trace)
  {
  }
}
