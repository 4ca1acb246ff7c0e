/*
 * Reads a registry export into a map from each lower-cased key name to that key's string values,
 * keeping only keys at or below regKey. It then makes two passes over those keys in file order.
 * The first pass finds the work path and the default log path. The second pass builds one QM for
 * each queue-manager key. If the read fails, the failure is logged, work_path stays null and the
 * list stays empty.
 */
package garrilor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the file that "reg EXPORT" writes for a registry key (UTF-16 with a byte-order mark, or
 * plain text) and gives the work path and the queue managers held under that key.
 */
public class WinRegistry
{
  /**
   * This is lower case because key names are lower-cased when they are read, so the search for
   * this text ignores case.
   */
  private static final String QM_KEY = "\\queuemanager\\";

  private Logger logger;
  private String work_path = null;
  private ArrayList qm_list = new ArrayList();

  public WinRegistry(String regFileName, String regKey, Logger logger)
  {
    this.logger = logger;
    // key name (lower case) -> map of value name -> value, in file order of the keys
    LinkedHashMap keys = new LinkedHashMap();
    try
    {
      byte[] bytes = Files.readAllBytes(new File(regFileName).toPath());
      String text;
      // An FF FE or FE FF start selects "UTF-16", which takes its byte order from that mark and
      // drops the mark. Any other file is decoded with the platform default charset.
      if (bytes.length > 1 && ((bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE)
                               || (bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF)))
        text = new String(bytes, "UTF-16");
      else
        text = new String(bytes);

      // This matches only whole "name"="data" lines with backslash escapes inside the quotes, so
      // dword:, hex: and @= lines are dropped.
      Pattern value = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"=\"((?:[^\"\\\\]|\\\\.)*)\"");
      HashMap values = null;
      String[] lines = text.split("\r?\n");
      for (int i = 0; i < lines.length; i++)
      {
        String line = lines[i].trim();
        if (line.startsWith("[") && line.endsWith("]"))
        {
          // Only key names are lower-cased: value names keep their case, so "WorkPath" below must
          // match exactly.
          String key = line.substring(1, line.length() - 1).toLowerCase();
          values = null;
          // only the keys at or below regKey are read
          if (key.startsWith(regKey.toLowerCase()))
          {
            values = new HashMap();
            // If a key header repeats, put swaps in the new map but keeps the key's first position
            // in the iteration order.
            keys.put(key, values);
          }
        }
        else if (values != null)
        {
          Matcher m = value.matcher(line);
          if (m.matches())
            values.put(unescape(m.group(1)), unescape(m.group(2)));
        }
      }
    }
    catch (Exception e)
    {
      // Any failure lands here, including a missing file and a bad charset.
      logger.log("WinRegistry", "cannot read " + regFileName + ": " + e);
      return;
    }

    String logDefaultPath = "";
    for (Iterator it = keys.keySet().iterator(); it.hasNext();)
    {
      String key = (String) it.next();
      Map values = (Map) keys.get(key);
      // The first WorkPath found in file order wins.
      if (work_path == null && values.containsKey("WorkPath"))
        work_path = (String) values.get("WorkPath");
      // This runs in its own pass so that the default is known for every queue manager, wherever
      // the LogDefaults key stands. A later logdefaults key overrides an earlier one.
      if (key.endsWith("\\logdefaults") && values.containsKey("LogDefaultPath"))
        logDefaultPath = (String) values.get("LogDefaultPath");
    }

    for (Iterator it = keys.keySet().iterator(); it.hasNext();)
    {
      String key = (String) it.next();
      int qmIndex = key.lastIndexOf(QM_KEY);
      // A key is kept only when exactly one name follows the last "\queuemanager\", so
      // "...\queuemanager\qm1" passes and "...\queuemanager\qm1\log" is skipped.
      if (qmIndex < 0 || key.indexOf('\\', qmIndex + QM_KEY.length()) >= 0)
        continue;
      Map values = (Map) keys.get(key);
      String dir = valueOf(values, "Directory");
      String dataPath = valueOf(values, "DataPath");
      if (dataPath.equals(""))
        dataPath = valueOf(values, "Prefix") + File.separator + "qmgrs" + File.separator + dir;
      // This lookup works because the subkey name was lower-cased the same way as key.
      Map log = (Map) keys.get(key + "\\log");
      String logPath = (log != null) ? valueOf(log, "LogPath") : "";
      if (logPath.equals(""))
        logPath = logDefaultPath + File.separator + dir;
      logger.log("WinRegistry", "adding qm: " + valueOf(values, "Name") + ", data: " + dataPath + ", log: " + logPath);
      qm_list.add(new QM(valueOf(values, "Name"), dataPath, dir, logPath, valueOf(values, "InstallationName")));
    }
  }

  private static String valueOf(Map values, String name)
  {
    String value = (String) values.get(name);
    return (value != null) ? value : "";
  }

  /** Values in an export have their backslashes and quotes escaped with a backslash. */
  private static String unescape(String value)
  {
    // A backslash followed by any character becomes that character: a\\b gives a\b, and \"x\"
    // gives "x".
    return value.replaceAll("\\\\(.)", "$1");
  }

  public String getWork_path()
  {
    return work_path;
  }

  public ArrayList getQueueManagers()
  {
    return qm_list;
  }
}
