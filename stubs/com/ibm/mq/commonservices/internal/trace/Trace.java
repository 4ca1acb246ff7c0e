// Stand-in for the installation's own library, which no registry serves: only the members that
// garrilor's CS class calls, answered from the installation's environment and files.
package com.ibm.mq.commonservices.internal.trace;

/**
 * One shared trace object, handed to every call of the stand-in library.
 */
public class Trace
{
  private static final Trace defaultTrace = new Trace();

  public static Trace getDefault()
  {
    return defaultTrace;
  }
}
