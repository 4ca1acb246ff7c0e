/*
 * Runs Zipper with its command-line options on a fresh data directory and checks the screen
 * output, exit codes and zip contents. The options covered are -demo, -section, -help, -sub, a bad
 * -pmrno, a non-empty work directory and a broken data file.
 */
package garrilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OptionsTest
{
  @TempDir
  Path root;

  private Map<String, String> env() throws Exception
  {
    return Child.env(root);
  }

  private Child collect(String blocks, String... options) throws Exception
  {
    return Child.collect(root, env(), blocks, options);
  }

  private Map<String, String> zip() throws Exception
  {
    // This expects exactly one zip in root/out, so any run that is collected again must delete the
    // earlier zip first.
    return Child.zip(Child.zipFile(root));
  }

  @Test
  void demoListsTheWorkAndDoesNone() throws Exception
  {
    // touch would create this file, so its absence shows that the command never ran.
    Path made = root.resolve("made");
    Child run = collect("<files platform=\"Linux\">\n  <file path=\"MQD::\" detail=\"mqs.ini\"/>\n"
        + "  <file path=\"MQD::/errors\" detail=\"*\"/>\n</files>\n"
        + "<commands platform=\"Linux\">\n  <command name=\"touch\" args=\"" + made + "\"/>\n</commands>\n", "-demo");

    assertEquals(0, run.exit, run.out);
    // Demo mode only logs the work it would do.
    assertFalse(Files.exists(made));
    Map<String, String> entries = zip();
    String log = entries.get("console.log");
    // The log lists each command with "run:" and each file with "add:". The zip is still made but
    // holds none of the data files.
    assertTrue(log.contains("run: touch " + made), log);
    assertTrue(log.contains("add: " + root.resolve("data/mqs.ini")), log);
    assertTrue(log.contains("add: " + root.resolve("data/errors/AMQERR01.LOG")), log);
    assertFalse(entries.containsKey(Child.inZip(root.resolve("data/mqs.ini"))));
  }

  @Test
  void namedSectionsAreZippedUnderTheirFolder() throws Exception
  {
    // There are three blocks: one with no section, one in section defs and one in section other.
    String blocks = "<commands platform=\"Linux\">\n  <command name=\"echo\" args=\"default\" output=\"default\"/>\n</commands>\n"
        + "<commands platform=\"Linux\" section=\"defs\">\n  <command name=\"echo\" args=\"QM::\" qm=\"*\" output=\"SQM::_defs\"/>\n</commands>\n"
        + "<commands platform=\"Linux\" section=\"other\">\n  <command name=\"echo\" args=\"other\" output=\"other\"/>\n</commands>\n";

    // Naming defs alone still runs the block with no section and skips the block in other.
    Child run = collect(blocks, "-section", "defs");
    assertEquals(0, run.exit, run.out);
    // the last block is skipped: the closing lines must still stand on lines of their own
    assertTrue(run.out.contains("garrilor has successfully finished\nThe zip file can be found at"), run.out);
    Map<String, String> entries = zip();
    // Output of a named section is stored under a folder of that section's name.
    assertEquals("QM1\n", entries.get("defs/QM1_defs.stdout"));
    assertEquals("QM.2\n", entries.get("defs/QM!2_defs.stdout"));
    assertEquals("default\n", entries.get("default.stdout"));
    assertFalse(entries.containsKey("other.stdout"));

    Files.delete(Child.zipFile(root).toPath());
    // "nodefault" drops the block with no section. -section may be given twice, and an unknown
    // name only produces a warning.
    run = collect(blocks, "-section", "nodefault,defs", "-section", "nosuch");
    assertEquals(0, run.exit, run.out);
    assertTrue(run.out.contains("WARNING: A named section was not found: nosuch"), run.out);
    entries = zip();
    assertTrue(entries.containsKey("defs/QM1_defs.stdout"));
    assertFalse(entries.containsKey("default.stdout"));
  }

  @Test
  void helpAndSubPrintTheirLists() throws Exception
  {
    // -help and -sub each print their list and exit with 0.
    Child help = Child.zipper(env(), "-help");
    assertEquals(0, help.exit, help.out);
    assertTrue(help.out.contains("-workdirectory dir    : fully qualified name of an empty work directory"), help.out);
    Child sub = Child.zipper(env(), "-sub");
    assertEquals(0, sub.exit, sub.out);
    assertTrue(sub.out.contains("SQM::     - Safe Queue Manager name for files"), sub.out);
  }

  @Test
  void argumentAndDataFileErrorsExitWithTheirCodes() throws Exception
  {
    Path input = Child.dataFile(root, "");
    // 1234,56,789 is refused here, while FtpTest accepts 12345,678,901.
    Child badPmr = Child.zipper(env(), "-inputfile", input.toString(), "-workdirectory", root.resolve("w1").toString(),
        "-pmrno", "1234,56,789");
    // An argument error exits with 21 and prints the usage text.
    assertEquals(21, badPmr.exit, badPmr.out);
    assertTrue(badPmr.out.contains("Error: Invalid pmr number entered"), badPmr.out);
    assertTrue(badPmr.out.contains("General parameters:"), badPmr.out);

    // The work directory holds a file, so the run is refused with the same exit code, 21.
    Child.write(root.resolve("w2/left.txt"), "x");
    Child notEmpty = Child.zipper(env(), "-inputfile", input.toString(), "-workdirectory", root.resolve("w2").toString());
    assertEquals(21, notEmpty.exit, notEmpty.out);
    assertTrue(notEmpty.out.contains("must be empty"), notEmpty.out);

    // The files element is never closed, and a data file that cannot be parsed exits with 24.
    Child.write(input, "<body><files></body>");
    Child broken = Child.zipper(env(), "-inputfile", input.toString(), "-workdirectory", root.resolve("w3").toString());
    assertEquals(24, broken.exit, broken.out);
  }
}
