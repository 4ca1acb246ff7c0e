package garrilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectionTest
{
  @TempDir
  Path root;

  @Test
  void collectsFilesAndCommandOutputIntoTheZip() throws Exception
  {
    Path data = Child.dataDirectory(root);
    Path input = Child.dataFile(root,
        "<files platform=\"AIX,Linux\">\n"
        + "  <file path=\"MQD::\" detail=\"mqs.ini\"/>\n"
        + "  <file path=\"QMD::/errors\" detail=\"AMQ*.LOG\" qm=\"*\"/>\n"
        + "</files>\n"
        + "<commands platform=\"Linux\">\n"
        + "  <command name=\"echo\" args=\"QM:: QML:: QMD::\" qm=\"*\" output=\"SQM::_echo\"/>\n"
        + "</commands>\n");
    Path work = root.resolve("work");
    Path out = Files.createDirectories(root.resolve("out"));

    Child run = Child.zipper(Map.of("MQ_INSTALLATION_NAME", "Installation1", "MQ_DATA_PATH", data.toString()),
        "-inputfile", input.toString(), "-workdirectory", work.toString(), "-outputdir", out.toString());

    assertEquals(0, run.exit, run.out);
    assertTrue(run.out.contains("garrilor has successfully finished"), run.out);
    File zip = out.resolve("runmqras-" + InetAddress.getLocalHost().getHostName() + ".zip").toFile();
    Map<String, String> entries = Child.zip(zip);
    assertTrue(entries.get(Child.inZip(data.resolve("mqs.ini"))).contains("Name=QM1"));
    assertEquals("QM1 errors\n", entries.get(Child.inZip(data.resolve("qmgrs/QM1/errors/AMQERR01.LOG"))));
    assertEquals("QM.2 errors\n", entries.get(Child.inZip(data.resolve("qmgrs/QM!2/errors/AMQERR01.LOG"))));
    assertEquals("QM1 " + data.resolve("log/QM1_log") + " " + data.resolve("qmgrs/QM1") + "\n", entries.get("QM1_echo.stdout"));
    assertEquals("QM.2 " + data.resolve("log/QM!2") + " " + data.resolve("qmgrs/QM!2") + "\n", entries.get("QM!2_echo.stdout"));
    assertFalse(entries.containsKey("QM1_echo.stderr"));
    assertTrue(entries.get("console.log").contains("Executing command: echo"));
    assertTrue(entries.containsKey("autopdzip/autopd/autopd-collection-environment-v2.xml"));
    assertEquals(Files.readString(input), entries.get("input.xml"));
    assertEquals(8, entries.size(), entries.keySet().toString());
    assertFalse(Files.exists(work));
  }
}
