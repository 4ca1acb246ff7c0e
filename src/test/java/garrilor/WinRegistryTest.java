/*
 * Checks that WinRegistry reads a UTF-16LE registry export with a byte-order mark, under a given
 * key. WorkPath comes from the key itself. Queue managers come from the QueueManager subkeys under
 * CurrentVersion\Configuration, with a per-manager Log subkey or LogDefaults supplying the log
 * path. A missing export file yields a null work path and an empty list.
 */
package garrilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WinRegistryTest
{
  private static final String KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Example\\Queues";

  @TempDir
  Path root;

  @Test
  void readsWorkPathAndQueueManagersFromAUtf16Export() throws Exception
  {
    String config = "[" + KEY + "\\CurrentVersion\\Configuration";
    // In the export, "\\" is one escaped backslash and \" is an escaped quote. QM1 has Prefix and
    // Directory but no DataPath. QM!2 has a DataPath and no Log subkey. QM3 sits outside KEY.
    String export = "Windows Registry Editor Version 5.00\r\n\r\n"
        + "[" + KEY + "]\r\n\"WorkPath\"=\"C:\\\\data\"\r\n\"Level\"=dword:00000001\r\n\r\n"
        + config + "\\QueueManager\\QM1]\r\n\"Name\"=\"QM1\"\r\n\"Prefix\"=\"C:\\\\data\"\r\n"
        + "\"Directory\"=\"QM1\"\r\n\"InstallationName\"=\"Installation1\"\r\n\r\n"
        + config + "\\QueueManager\\QM1\\Log]\r\n\"LogPath\"=\"D:\\\\logs\\\\QM1\"\r\n\r\n"
        + config + "\\QueueManager\\QM!2]\r\n\"Name\"=\"QM.2\"\r\n\"Directory\"=\"QM!2\"\r\n"
        + "\"DataPath\"=\"E:\\\\qm \\\"two\\\"\"\r\n\r\n"
        + config + "\\LogDefaults]\r\n\"LogDefaultPath\"=\"C:\\\\data\\\\log\"\r\n\r\n"
        + "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Other\\QueueManager\\QM3]\r\n\"Name\"=\"QM3\"\r\n";
    Path regFile = root.resolve("reg.out");
    Files.write(regFile, ("\uFEFF" + export).getBytes(StandardCharsets.UTF_16LE));

    WinRegistry reg = new WinRegistry(regFile.toString(), KEY, new Logger());

    assertEquals("C:\\data", reg.getWork_path());
    ArrayList qms = reg.getQueueManagers();
    // QM3 lies outside KEY, so only two queue managers are counted.
    assertEquals(2, qms.size());
    QM qm1 = (QM) qms.get(0);
    assertEquals("QM1", qm1.getName());
    // Without DataPath, the data path is Prefix + separator + "qmgrs" + separator + Directory,
    // which gives C:\data then qmgrs then QM1.
    assertEquals("C:\\data" + File.separator + "qmgrs" + File.separator + "QM1", qm1.getDataPath());
    assertEquals("D:\\logs\\QM1", qm1.getLogpath());
    assertEquals("Installation1", qm1.getInstallationName());
    QM qm2 = (QM) qms.get(1);
    assertEquals("QM.2", qm2.getName());
    assertEquals("QM!2", qm2.getMangledName());
    // The escaped quotes and backslash in the export value come back unescaped.
    assertEquals("E:\\qm \"two\"", qm2.getDataPath());
    // With no Log subkey, the log path is LogDefaultPath joined to the Directory value QM!2, not
    // to the name QM.2.
    assertEquals("C:\\data\\log" + File.separator + "QM!2", qm2.getLogpath());

    WinRegistry missing = new WinRegistry(root.resolve("none.out").toString(), KEY, new Logger());
    assertNull(missing.getWork_path());
    assertTrue(missing.getQueueManagers().isEmpty());
  }
}
