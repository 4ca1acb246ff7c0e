// Stand-in for the installation's own library, which no registry serves: only the members that
// garrilor's CS class calls, answered from the installation's environment and files.
package com.ibm.mq.commonservices.internal.utils;

import com.ibm.mq.commonservices.internal.trace.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the queue managers from the QueueManager stanzas of mqs.ini in the data directory.
 */
public class QueueManager
{
  public static ArrayList<String> getListOfQueueManagers(Trace trace) throws IOException
  {
    ArrayList<String> names = new ArrayList<String>();
    for (Iterator i = readStanzas(mqsIni(trace), "QueueManager").iterator(); i.hasNext();)
    {
      HashMap stanza = (HashMap) i.next();
      if (stanza.containsKey("Name"))
        names.add((String) stanza.get("Name"));
    }
    return names;
  }

  public static String getQueueManagerKey(Trace trace, String qmName, String key) throws IOException
  {
    for (Iterator i = readStanzas(mqsIni(trace), "QueueManager").iterator(); i.hasNext();)
    {
      HashMap stanza = (HashMap) i.next();
      if (qmName.equals(stanza.get("Name")))
        return stanza.containsKey(key) ? (String) stanza.get(key) : "";
    }
    return "";
  }

  private static File mqsIni(Trace trace)
  {
    return new File(QueryValue.queryGeneralDataLib(trace), "mqs.ini");
  }

  /**
   * Each stanza of the given name in an ini file, as a map of its key=value lines, in file order;
   * an empty list when there is no such file.
   */
  static ArrayList readStanzas(File iniFile, String stanzaName) throws IOException
  {
    ArrayList stanzas = new ArrayList();
    if (!iniFile.isFile())
      return stanzas;
    BufferedReader reader = new BufferedReader(new FileReader(iniFile));
    HashMap stanza = null;
    String line;
    while ((line = reader.readLine()) != null)
    {
      line = line.trim();
      int equals = line.indexOf('=');
      if (line.startsWith("#") || line.startsWith(";"))
        continue;
      if (equals < 0 && line.endsWith(":"))
      {
        stanza = null;
        if (line.substring(0, line.length() - 1).trim().equalsIgnoreCase(stanzaName))
        {
          stanza = new HashMap();
          stanzas.add(stanza);
        }
      }
      else if (equals > 0 && stanza != null)
      {
        stanza.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
      }
    }
    reader.close();
    return stanzas;
  }
}
