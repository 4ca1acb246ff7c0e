package garrilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
    Map<String, String> env = Child.env(root);
    Path data = root.resolve("data");
    Child run = Child.collect(root, env,
        "<files platform=\"AIX,Linux\">\n"
        + "  <file path=\"MQD::\" detail=\"mqs.ini\"/>\n"
        + "  <file path=\"QMD::/errors\" detail=\"AMQ*.LOG\" qm=\"*\"/>\n"
        + "</files>\n"
        + "<commands platform=\"Linux\">\n"
        + "  <command name=\"echo\" args=\"QM:: QML:: QMD::\" qm=\"*\" output=\"SQM::_echo\"/>\n"
        + "</commands>\n");

    assertEquals(0, run.exit, run.out);
    assertTrue(run.out.contains("garrilor has successfully finished"), run.out);
    Map<String, String> entries = Child.zip(Child.zipFile(root));
    assertTrue(entries.get(Child.inZip(data.resolve("mqs.ini"))).contains("Name=QM1"));
    assertEquals("QM1 errors\n", entries.get(Child.inZip(data.resolve("qmgrs/QM1/errors/AMQERR01.LOG"))));
    assertEquals("QM.2 errors\n", entries.get(Child.inZip(data.resolve("qmgrs/QM!2/errors/AMQERR01.LOG"))));
    assertEquals("QM1 " + data.resolve("log/QM1_log") + " " + data.resolve("qmgrs/QM1") + "\n", entries.get("QM1_echo.stdout"));
    assertEquals("QM.2 " + data.resolve("log/QM!2") + " " + data.resolve("qmgrs/QM!2") + "\n", entries.get("QM!2_echo.stdout"));
    assertFalse(entries.containsKey("QM1_echo.stderr"));
    assertTrue(entries.get("console.log").contains("Executing command: echo"));
    assertTrue(entries.containsKey("autopdzip/autopd/autopd-collection-environment-v2.xml"));
    assertEquals(Files.readString(root.resolve("input.xml")), entries.get("input.xml"));
    assertEquals(8, entries.size(), entries.keySet().toString());
    assertFalse(Files.exists(root.resolve("work")));
  }
}
