/*
 * Holds one queue manager's name, data path, directory name (kept as mangledName), log path and
 * installation name, as built by MqIniFile and read by MQStringSubstitution. Only the constructor
 * trims trailing separators from the log path; setLogPath stores its value as given.
 */
package garrilor;

import java.io.File;

public class QM
{
  public final static String SHORT_COPYRIGHT_STRING   = "(c) Copyright Acme Vendor 2005, 2011";
  public final static String SCCSID                   = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/QM.java";
public final static String LONG_COPYRIGHT_STRING    = "Licensed Materials - Property of Acme Vendor "
							      + "63H9336 " +
							      "(c) Copyright Acme Vendor 2005, 2008. " +
							      "All Rights Reserved. " +
							      "US Government Users Restricted Rights - Use, duplication or disclosure " +
							      "restricted by GSA ADP Schedule Contract " +
							      "with Acme Vendor.";

  
  
  private String name;
  private String dataPath;
  private String mangledName;
  private String logPath;
  private String installationName;

  public QM(String name, String dataPath, String mangledName, String logPath, String installationName)
  {
    this.name = name;
    this.dataPath = dataPath;
    this.mangledName = mangledName;
    this.logPath = logPath;
    
    //--remove trailing slashes from logPath
    while (this.logPath.endsWith(File.separator))
      this.logPath = this.logPath.substring(0, this.logPath.length()-1);
    this.installationName = installationName;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDataPath()
  {
    return dataPath;
  }

  public String getLogpath()
  {
    return logPath;
  }

  public void setDataPath(String datapath)
  {
    this.dataPath = datapath;
  }

  public String getMangledName()
  {
    return mangledName;
  }

  public void setMangledName(String mangledName)
  {
    this.mangledName = mangledName;
  }

  /**
   * No trimming here, so a trailing separator passed in is kept and appears in any "QML::"
   * substitution.
   */
  public void setLogPath(String logPath)
  {
    this.logPath = logPath;
  }

  public String getInstallationName()
  {
    return installationName;
  }

  /**
   * Note the lowercase "name" in this setter's name, unlike getInstallationName.
   */
  public void setInstallationname(String installationName)
  {
    this.installationName = installationName;
  }
}
