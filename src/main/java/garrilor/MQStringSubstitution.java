/*
 * Expands placeholder tokens such as "MQ::", "MQI::" and "QM::" in a line of text into
 * installation paths and queue manager values. The directory values are read from the Registry
 * once, at construction, and processLine applies them in a fixed order, then applies the queue
 * manager tokens when a QM is given. replace, makeNameSafe, makeOutputSafe, reg and logger come
 * from StringSubstitution.
 */
package garrilor;

public class MQStringSubstitution extends StringSubstitution{

  public final static String SHORT_COPYRIGHT_STRING   = "(c) Copyright Acme Vendor 2010";
  public final static String SCCSID                   = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/MQStringSubstitution.java";
  public final static String LONG_COPYRIGHT_STRING    = "Licensed Materials - Property of Acme Vendor " +
                                                        "63H9336 " +
                                                        "(c) Copyright Acme Vendor 2010. " +
                                                        "All Rights Reserved. " +
                                                        "US Government Users Restricted Rights - Use, duplication or disclosure " +
                                                        "restricted by GSA ADP Schedule Contract " +
                                                        "with Acme Vendor.";

  /**
   * These static tokens are shadowed in processLine by its QM parameter named qm, which is why
   * they are referenced there as MQStringSubstitution.qm and so on.
   */
  private static String qm = "QM::";
  private static String sqm = "SQM::";
  private static String qml = "QML::";
  private static String qmd = "QMD::";
  private static String mq = "MQ::";
  private static String mql = "MQL::";
  private static String mqd = "MQD::";
  private static String mqbin = "MQBIN::";
  private static String mqi = "MQI::";
  private static String wlp = "WLP::";
  private static String wlpd = "WLPD::";
  private String mqInstall = "";
  private String mqLightInstall = "";
  private String mqData = "";
  private String mqBin = "";
  private String wlpInstall = "";
  private String wlpData = "";
  
  public MQStringSubstitution(Registry reg)
  {
    super(reg);
    // Captured once here, so later changes to the Registry do not affect this instance.
    getMQDirs();
  }
  
  private void getMQDirs()
  {
    mqInstall = reg.getInstall_directory();
    mqLightInstall = reg.getMqLight_directory();
    mqData = reg.getMqDirectory();
    mqBin = reg.getExe_directory();
    wlpInstall = reg.getWlpDirectory();
    wlpData = reg.getWlpDataDirectory();
  }
  
  public String processLine(String input, QM qm)
  {
    // An empty line is returned unchanged with no logging; equalsIgnoreCase with "" is simply an
    // emptiness test.
    if (!input.equalsIgnoreCase(""))
    {
      logger.log("MQStringSub","Old Line: " + input);
      String out = replace(input,mq,mqInstall);
      out = replace(out,mql,mqLightInstall);
      out = replace(out,mqd,mqData);
      out = replace(out,mqbin,mqBin);
      // The environment is read for every non-empty line, and the process exits with status 1 when
      // the variable is unset, even if the line holds no "MQI::" token.
      String instName = System.getenv("MQ_INSTALLATION_NAME");
      if (instName == null )										// ensure environment variable has been set
      {
    	  logger.log("Environment variable MQ_INSTALLATION_NAME has not been set.");
    	  logger.log("The crtmqenv command has failed to set MQ_INSTALLATION_NAME in the runmqras.sh / runmqras.bat script.");
    	  System.out.println("Exiting - can't continue with a NULL MQ_INSTALLATION_NAME environment variable");
    	  System.exit(1);
      }
      out = replace(out,mqi,instName);
      out = replace(out,wlp,wlpInstall);
      out = replace(out,wlpd,wlpData);
      
      if (qm != null)
      {
        String sub = makeNameSafe(qm.getName());
        String subm = makeOutputSafe(qm.getMangledName());
        // "SQM::" ends with the text "QM::", so it is replaced before the plain "QM::" token; the
        // reverse order would leave "S" followed by the queue manager name.
        out = replace(out,MQStringSubstitution.sqm,subm);
        out = replace(out,MQStringSubstitution.qml,qm.getLogpath());
        out = replace(out,MQStringSubstitution.qmd,qm.getDataPath());
        out = replace(out,MQStringSubstitution.qm,sub);
      }
      logger.log("MQStringSub","New Line: " + out);
      return out;
    }
    else
      return input;  
}
}
