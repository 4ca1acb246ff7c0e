// Stand-in for the installation's own library, which no registry serves: only the members that
// garrilor's CS class calls, answered from the installation's environment and files.
package com.ibm.mq.commonservices.internal.utils;

import com.ibm.mq.commonservices.internal.trace.Trace;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads a stanza of a queue manager's qm.ini.
 */
public class NativeCalls
{
  /**
   * The named stanza of the queue manager's qm.ini as newline-separated name and value lines;
   * empty when the file or the stanza is missing.
   */
  public static String getAttrs(Trace trace, String qmName, String stanzaName) throws Exception
  {
    String dataPath = QueueManager.getQueueManagerKey(trace, qmName, "DataPath");
    if (dataPath.equals(""))
    {
      dataPath = QueueManager.getQueueManagerKey(trace, qmName, "Prefix") + File.separator + "qmgrs"
          + File.separator + QueueManager.getQueueManagerKey(trace, qmName, "Directory");
    }
    StringBuilder attrs = new StringBuilder();
    Iterator stanzas = QueueManager.readStanzas(new File(dataPath, "qm.ini"), stanzaName).iterator();
    if (stanzas.hasNext())
    {
      for (Iterator i = ((HashMap) stanzas.next()).entrySet().iterator(); i.hasNext();)
      {
        Map.Entry attr = (Map.Entry) i.next();
        attrs.append(attr.getKey()).append('\n').append(attr.getValue()).append('\n');
      }
    }
    return attrs.toString();
  }
}
