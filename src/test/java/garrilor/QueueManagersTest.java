/*
 * Runs the collector as a child process against a temporary root and checks the zip it writes. It
 * covers the two routes to the queue managers: with MQ_INSTALLATION_PATH set to a real directory
 * the commonservices classes answer, and without it the program reads mqs.ini itself. It also
 * checks how -qmlist and the qm attribute pick queue managers, the light and appliance
 * installation types, and EBCDIC reading of qm.ini.
 */
package garrilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two ways to the queue managers (the installation's library, and the program's own reading
 * of mqs.ini and qm.ini, which CollectionTest runs), -qmlist, the qm attribute and the product
 * type.
 */
class QueueManagersTest
{
  /**
   * The test assertions show that QM::, QML::, QMD:: and MQ:: expand to the name, log path, data
   * path and installation path. SQM:: expands to the mangled name used in entry names, so QM.2
   * becomes QM!2. The first command runs for every queue manager; the second runs only for QM.2.
   */
  private static final String ECHO_QMS = "<commands platform=\"Linux\">\n"
      + "  <command name=\"echo\" args=\"QM::,QML::,QMD::,MQ::\" qm=\"*\" output=\"SQM::_all\"/>\n"
      + "  <command name=\"echo\" args=\"QM::\" qm=\"QM.2\" output=\"SQM::_one\"/>\n"
      + "</commands>\n";

  @TempDir
  Path root;

  /**
   * The installation directory is the parent of this bin directory. Its sibling, root/iso-swid, is
   * where the light check looks.
   */
  private Path installation() throws Exception
  {
    return Files.createDirectories(root.resolve("inst/bin"));
  }

  @Test
  void theLibraryGivesQueueManagersAndTheirPaths() throws Exception
  {
    Path inst = installation().getParent();
    Path data = root.resolve("data");
    // CommonServices.processInitialize succeeds only when this variable names an existing
    // directory. The library route is taken here, as the console.log check confirms.
    Child run = Child.collect(root, Child.env(root, "MQ_INSTALLATION_PATH", inst.toString()), ECHO_QMS);

    assertEquals(0, run.exit, run.out);
    Map<String, String> entries = Child.zip(Child.zipFile(root));
    assertTrue(entries.get("console.log").contains("Using commonservices"));
    // The expected paths are built under root/data, so they match only if the child's data
    // directory is there.
    assertEquals("QM1," + data.resolve("log/QM1_log") + "," + data.resolve("qmgrs/QM1") + "," + inst + "\n",
        entries.get("QM1_all.stdout"));
    assertTrue(entries.get("QM!2_all.stdout").startsWith("QM.2,"));
    assertTrue(entries.get("QM!2_all.stdout").contains("," + data.resolve("qmgrs/QM!2") + ","));
  }

  @Test
  void qmListAndQmAttributeChooseTheQueueManagers() throws Exception
  {
    // An unknown name only warns and the exit code stays 0. Only QM1 runs, so QM.2 is skipped even
    // by its own qm="QM.2" command.
    Child run = Child.collect(root, Child.env(root), ECHO_QMS, "-qmlist", "QM1,NOSUCH");
    assertEquals(0, run.exit, run.out);
    assertTrue(run.out.contains("WARNING: A specified Queue Manager was not found: NOSUCH"), run.out);
    Map<String, String> entries = Child.zip(Child.zipFile(root));
    assertTrue(entries.containsKey("QM1_all.stdout"));
    assertFalse(entries.containsKey("QM!2_all.stdout"));
    assertFalse(entries.containsKey("QM!2_one.stdout"));

    // The same zip path is used for every run in this root, so deleting it ensures that the next
    // reading comes from the new run.
    Files.delete(Child.zipFile(root).toPath());
    run = Child.collect(root, Child.env(root), ECHO_QMS);
    assertEquals(0, run.exit, run.out);
    entries = Child.zip(Child.zipFile(root));
    assertEquals("QM.2\n", entries.get("QM!2_one.stdout"));
    assertFalse(entries.containsKey("QM1_one.stdout"));

    Files.delete(Child.zipFile(root).toPath());
    // An empty data directory holds no mqs.ini, so no queue manager is found and even QM1 is
    // reported missing.
    Path none = Files.createDirectories(root.resolve("none"));
    run = Child.collect(root, Child.env(root, "MQ_DATA_PATH", none.toString()), ECHO_QMS, "-qmlist", "QM1");
    assertEquals(0, run.exit, run.out);
    assertTrue(run.out.contains("WARNING: A specified Queue Manager was not found: QM1"), run.out);
  }

  @Test
  void aLightInstallationRunsItsOwnEntries() throws Exception
  {
    Path inst = installation().getParent();
    // The pattern is read from Registry, so the tag file is named to match the program's own
    // regex.
    Field regex = Registry.class.getDeclaredField("mqLightSwidTagRegex");
    regex.setAccessible(true);
    // Each ".*" becomes "x", which gives a literal file name the pattern matches. This holds as
    // long as the rest of the pattern has no other regex metacharacters.
    Child.write(root.resolve("iso-swid").resolve(((String) regex.get(null)).replace(".*", "x")), "<tag/>");

    Child run = Child.collect(root, Child.env(root, "MQ_INSTALLATION_PATH", inst.toString()),
        "<commands platform=\"Linux\">\n"
        + "  <command name=\"printenv\" args=\"WLP_USER_DIR\" env=\"mqlight\" output=\"light\"/>\n"
        + "  <command name=\"echo\" args=\"mq\" env=\"mq\" output=\"mq\"/>\n"
        + "</commands>\n");

    assertEquals(0, run.exit, run.out);
    Map<String, String> entries = Child.zip(Child.zipFile(root));
    // The real path is compared because the child reports WLP_USER_DIR with any symbolic links in
    // the temporary directory resolved.
    assertEquals(root.toRealPath().resolve("wlp") + "\n", entries.get("light.stdout"));
    // The env="mq" command does not run on a light installation.
    assertFalse(entries.containsKey("mq.stdout"));
  }

  @Test
  void theApplianceHasItsOwnHelpAndClosingLine() throws Exception
  {
    Map<String, String> env = Child.env(root, "MQ_INSTALLATION_PATH", installation().getParent().toString(), "MQ_APPLIANCE", "true");

    Child help = Child.zipper(env, "-help");
    assertEquals(0, help.exit, help.out);
    assertTrue(help.out.contains("-section name,name    : execute named sections\n"), help.out);
    assertFalse(help.out.contains("-inputfile"), help.out);

    Child run = Child.collect(root, env, "");
    assertEquals(0, run.exit, run.out);
    assertTrue(run.out.contains("The zip file can be found at mqdiag://" + Child.zipFile(root).getName()), run.out);
  }

  @Test
  void qmIniIsReadAsEbcdicOnOs400() throws Exception
  {
    Path qmIni = root.resolve("qm.ini");
    // Cp037 is an EBCDIC code page. Unless OS_NAME says OS/400, the file would not decode to the
    // expected LogPath.
    Files.write(qmIni, "Log:\n   LogPrimaryFiles=3\n   LogPath=/ebcdic/log/QM1/\n".getBytes(Charset.forName("Cp037")));
    String osName = Registry.OS_NAME;
    Registry.OS_NAME = "OS/400";
    try
    {
      assertEquals("/ebcdic/log/QM1/", QmIniFile.getLogDirectory(qmIni.toString(), new Logger()));
    }
    finally
    {
      // OS_NAME is a shared static, so it is restored even when the assertion fails; otherwise
      // later tests would run as OS/400.
      Registry.OS_NAME = osName;
    }
  }
}
