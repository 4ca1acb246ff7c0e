/*
 * Runs Zipper end to end in a child process on a temporary data directory holding two queue
 * managers, then opens the zip it leaves. The first test checks files, per-queue-manager paths and
 * command output. The second checks that repeated and missing files are skipped and that EBCDIC
 * text is converted. The third checks that odd characters in paths are taken literally and that a
 * long command output does not cause a failure.
 */
package garrilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectionTest
{
  /**
   * JUnit gives each test a new empty folder, so every run makes its own data directory, work
   * folder and out folder.
   */
  @TempDir
  Path root;

  @Test
  void collectsFilesAndCommandOutputIntoTheZip() throws Exception
  {
    Map<String, String> env = Child.env(root);
    Path data = root.resolve("data");
    // The qm="*" element and the qm="*" command each run once per queue manager. QMD:: stands for
    // the queue manager's data path, and QML:: for its log path.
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
    // The LogPath in QM1's qm.ini ends in "/", yet the expected text has no trailing separator.
    assertEquals("QM1 " + data.resolve("log/QM1_log") + " " + data.resolve("qmgrs/QM1") + "\n", entries.get("QM1_echo.stdout"));
    // QM.2 has no DataPath and no qm.ini, so its paths come from Prefix/qmgrs/QM!2 and
    // LogDefaultPath/QM!2. The SQM:: output name uses the Directory QM!2, not the Name QM.2.
    assertEquals("QM.2 " + data.resolve("log/QM!2") + " " + data.resolve("qmgrs/QM!2") + "\n", entries.get("QM!2_echo.stdout"));
    // echo writes nothing to stderr, and no empty stderr entry is expected.
    assertFalse(entries.containsKey("QM1_echo.stderr"));
    assertTrue(entries.get("console.log").contains("Executing command: echo"));
    assertTrue(entries.containsKey("autopdzip/autopd/autopd-collection-environment-v2.xml"));
    assertEquals(Files.readString(root.resolve("input.xml")), entries.get("input.xml"));
    // The eight entries are mqs.ini, two error logs, two stdout files, console.log, the
    // environment xml and input.xml. The data directory's own errors log is not among them,
    // because QMD:: covers only the queue-manager folders.
    assertEquals(8, entries.size(), entries.keySet().toString());
    // With -outputdir given, the work directory is expected to be gone after a successful run.
    assertFalse(Files.exists(root.resolve("work")));
  }

  @Test
  void theZipSkipsItselfRepeatsAndMissingFiles() throws Exception
  {
    Map<String, String> env = Child.env(root);
    Path data = root.resolve("data");
    // Cp037 is the same EBCDIC charset that e2a reads, so the entry should come back as plain
    // "text\n".
    Files.write(data.resolve("ebcdic.txt"), "text\n".getBytes(Charset.forName("Cp037")));
    Path input = Child.dataFile(root, "<files platform=\"Linux\">\n"
        + "  <file path=\"MQD::\" detail=\"*.LOG\" recursive=\"yes\"/>\n"
        + "  <file path=\"MQD::/errors\" detail=\"AMQERR01.LOG\"/>\n"
        + "  <file path=\"MQD::\" detail=\"nosuch.ini\"/>\n"
        + "  <file path=\"MQD::\" detail=\"ebcdic.txt\" e2a=\"yes\"/>\n"
        + "</files>\n");
    Path work = root.resolve("work");

    // the zip is made in the work directory, the folder that is zipped
    Child run = Child.zipper(env, "-inputfile", input.toString(), "-workdirectory", work.toString());

    assertEquals(0, run.exit, run.out);
    Map<String, String> entries = Child.zip(Child.zipIn(work));
    // The recursive *.LOG element already adds the data errors log, so the second element's copy
    // of it must be skipped rather than fail.
    assertEquals("data errors\n", entries.get(Child.inZip(data.resolve("errors/AMQERR01.LOG"))));
    assertTrue(entries.containsKey(Child.inZip(data.resolve("qmgrs/QM1/errors/AMQERR01.LOG"))));
    assertTrue(entries.containsKey(Child.inZip(data.resolve("qmgrs/QM!2/errors/AMQERR01.LOG"))));
    assertEquals("text\n", entries.get(Child.inZip(data.resolve("ebcdic.txt"))));
    // nosuch.ini adds no entry, and the repeated log adds no second one.
    assertEquals(7, entries.size(), entries.keySet().toString());
    String log = entries.get("console.log");
    // The skip message names the entry, which is the absolute path without its leading separator.
    assertTrue(log.contains("already in zip, skipped: " + Child.inZip(data.resolve("errors/AMQERR01.LOG"))), log);
    assertTrue(log.contains("file not found, skipped: " + data.resolve("nosuch.ini")), log);
  }

  @Test
  void pathsAreTakenLiterallyAndALongOutputDoesNotStopACommand() throws Exception
  {
    // "$1" in a folder name would be read as a group reference in a regex replacement, so it
    // checks that paths are inserted literally.
    Path data = Child.dataDirectory(root.resolve("d$1"));
    Map<String, String> env = Child.env(root, "MQ_DATA_PATH", data.toString());
    // The data file is renamed to a name with a space, an ampersand and an apostrophe. seq 100000
    // prints several hundred kilobytes.
    Path input = Files.move(Child.dataFile(root, "<files platform=\"Linux\">\n  <file path=\"MQD::\" detail=\"mqs.ini\"/>\n</files>\n"
        + "<commands platform=\"Linux\">\n  <command name=\"seq\" args=\"100000\"/>\n</commands>\n"),
        root.resolve("Tom & Jerry's.xml"));
    Path work = root.resolve("work");

    Child run = Child.zipper(env, "-inputfile", input.toString(), "-workdirectory", work.toString());

    assertEquals(0, run.exit, run.out);
    Map<String, String> entries = Child.zip(Child.zipIn(work));
    assertTrue(entries.containsKey(Child.inZip(data.resolve("mqs.ini"))), entries.keySet().toString());
    String log = entries.get("console.log");
    // The command must finish without a failure message despite its long output.
    assertFalse(log.contains("failed with following message"), log);
  }
}
