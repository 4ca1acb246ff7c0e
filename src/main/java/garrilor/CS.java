package garrilor;

import com.ibm.mq.commonservices.internal.trace.Trace;
import com.ibm.mq.commonservices.internal.utils.CommonServices;
import com.ibm.mq.commonservices.internal.utils.NativeCalls;
import com.ibm.mq.commonservices.internal.utils.QueryValue;
import com.ibm.mq.commonservices.internal.utils.QueueManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * CS class queries the MQ installation details and the list of queue managers.
 *
 * Following static constants are defined in this class: SCCSID - string to hold
 * source code control identifier
 */
public class CS
{
  public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2005, 2011";
  public static final String SCCSID = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/CS.java";
  public static final String LONG_COPYRIGHT_STRING =
      "Licensed Materials - Property of IBM 63H9336 " + "(c) Copyright IBM Corp. 2005, "
          + "2008. All Rights Reserved. US Government Users Restricted Rights - Use, "
          + "duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
  private Trace trace;
  private String mq_directory;
  private String mq_ver;
  private String exe_directory;
  private String install_directory;

  // MQ Light files
  private boolean mq_light = false;
  private boolean mq_appliance = false;
  private String mq_light_version = "";
  
  private String error_message = "";
  private ArrayList qm_list; // compose of QM objects below.
  private boolean ok = true;
  protected Logger logger;

  private String QM_DIR = File.separator + "qmgrs";

  
  
  /**
   * Collects installation details and the queue manager list once, at construction. Any Throwable
   * stops collection, records its message and clears ok, so callers must check isOk() before
   * trusting the other getters.
   */
  public CS()
  {
    logger = Logger.getInstanceOf();

    Object o = null;
    boolean initialised = false;
    try
    {
      trace = Trace.getDefault();
      CommonServices.processInitialize(trace, true);
      initialised = true;
      /*
      * Query version of mq required.
      */
      mq_ver = QueryValue.queryVersionAsString(trace);
      /*
      * Query the fileset path on the user's computer.
      */
      install_directory = QueryValue.queryInstallDir(trace);
      /*
      * Query the exe path on the user's computer.
      */
      exe_directory = QueryValue.queryExecDir(trace);
      /*
      * Query the file directory on the user's computer.
      */
      mq_directory = QueryValue.queryGeneralDataLib(trace);
      /*
       * Determine if MQ Light is installed
       */
      mq_light = QueryValue.isMQLight(trace);
      mq_appliance = QueryValue.isMQAppliance(trace);
      mq_light_version = QueryValue.queryMQLightVersion(trace);
      
      /*
      * Query the existing queue manager entires on the user's computer.
      */
      ArrayList <String> qmgrName = QueueManager.getListOfQueueManagers(trace);
      // Created only after the installation queries succeed, so getQm_list() returns null if any
      // of them threw.
      qm_list = new ArrayList();
      /*
      * Gather required queue manager information (qm_dir, qm_log, qm_inst)
      */
      Iterator i = qmgrName.iterator();
      while (i.hasNext())
      {
        QM qm;
        String qmName = (String)i.next();
        logger.log("Processing QueueManager " + qmName);
        String qmDir = QueueManager.getQueueManagerKey(trace, qmName,
                "Directory");
        String qmPrefix = QueueManager.getQueueManagerKey(trace, qmName,
                "Prefix");
        String qmInst = QueueManager.getQueueManagerKey(trace, qmName,
                "InstallationName");
        String qmDataPath = QueueManager.getQueueManagerKey(trace, qmName,
                "DataPath");

        /*
         * Without a DataPath value, fall back to the prefix based directory
         */
        if (null == qmDataPath || qmDataPath.equals(""))
        {
          logger.log("No datapath value, using default prefixed based directory");
          // Example: prefix "/var/mqm" and directory "QM1" give "/var/mqm/qmgrs/QM1" on a system
          // whose separator is "/".
          qmDataPath = qmPrefix + QM_DIR + File.separator + qmDir;
        }
        
        /*
         * Split the log attributes, then loop hunting for the LogPath entry.
         * next field is the value
         */
        String qmLog = "";
        // The attributes arrive as newline-separated name/value pairs, so the value is the element
        // after its name.
        String logAttrs = NativeCalls.getAttrs(trace, qmName, "Log");
        String logArray[] = logAttrs.split("\n");
        for (int j=0; j < logArray.length; j++)
        {
          if (logArray[j].equals("LogPath"))
          {
            // If "LogPath" is the last element, j+1 is out of range and the whole collection ends
            // in the catch below.
            qmLog = logArray[j+1];
            break;
          }
        }
        logger.log("QM: '" + qmName + "'");
        logger.log("qmDataPath: '" + qmDataPath + "'");
        logger.log("qmDir: '" + qmDir + "'");
        logger.log("qmLog: '" + qmLog + "'");
        logger.log("qmInst: '" + qmInst + "'");
        qm  = new QM(qmName, qmDataPath, qmDir, qmLog, qmInst);
        qm_list.add(qm);
      }
    }
    catch (Throwable e)
    {
      // getMessage() can be null, for example for a NullPointerException, so getError() may return
      // null.
      error_message = e.getMessage();
      ok = false;
    }
    finally
    {
      // Services that were initialised are released, also when a later query threw.
      if (initialised)
      {
        CommonServices.processTerminate(trace);
      }
    }
  }

  public boolean isOk()
  {
    return ok;
  }


  public boolean isMQLight()
  {
    return mq_light;
  }
  
  public String getMQLightVersion()
  {
    return mq_light_version;
  }
  
  public boolean isMQAppliance()
  {
    return mq_appliance;
  }
  
  
  
  public String getMq_directory()
  {
    return mq_directory;
  }

  public String getError()
  {
    return error_message;
  }

  public String getMq_ver()
  {
    return mq_ver;
  }

  public String getExe_directory()
  {
    return exe_directory;
  }

  public String getInstall_directory()
  {
    return install_directory;
  }

  /**
   * aka ArrayList (of QM objects)
   * @return ArrayList
   */
  public ArrayList getQm_list()
  {
    return qm_list;
  }
}
