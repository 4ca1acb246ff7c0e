/*
 * Runs the program the two ways it is launched, through garrilor.sh and through java -jar on a
 * copied jar. Both runs go through Child.run, so the environment holds only what each test sets
 * plus PATH. The zip that each run leaves is then opened and checked.
 */
package garrilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherIT
{
  @TempDir
  Path root;

  @Test
  void launcherUsesTheShippedDataFileAndANewWorkDirectory() throws Exception
  {
    Path data = Child.dataDirectory(root);

    // TMPDIR points into root, so the launcher's new work directory is made there and removed with
    // the folder.
    Child run = Child.run(Map.of("MQ_INSTALLATION_NAME", "Installation1", "MQ_DATA_PATH", data.toString(),
        "TMPDIR", root.toString()), List.of("bash", new File("garrilor.sh").getAbsolutePath()));

    assertEquals(0, run.exit, run.out);
    Matcher found = Pattern.compile("The zip file can be found at (\\S+)").matcher(run.out);
    assertTrue(found.find(), run.out);
    File zip = new File(found.group(1));
    // The work directory is expected to be a garrilor.* folder directly under TMPDIR.
    assertTrue(zip.getParentFile().getName().startsWith("garrilor."), zip.getPath());
    assertEquals(root.toFile(), zip.getParentFile().getParentFile());
    Map<String, String> entries = Child.zip(zip);
    // The zip should hold the shipped data file under the name garrilor.xml.
    assertTrue(entries.containsKey("garrilor.xml"), entries.keySet().toString());
    assertTrue(entries.containsKey(Child.inZip(data.resolve("mqs.ini"))), entries.keySet().toString());
    assertTrue(entries.containsKey(Child.inZip(data.resolve("qmgrs/QM1/qm.ini"))), entries.keySet().toString());
    assertTrue(entries.get("uname.stdout").length() > 0, entries.keySet().toString());
  }

  @Test
  void theInstallationIsTwoLevelsAboveTheJarEvenWithASpaceInItsPath() throws Exception
  {
    // the jar's name that Registry looks for in its own location
    Matcher name = Pattern.compile("indexOf\\(\"([^\"]+\\.jar)\"\\)").matcher(Files.readString(Path.of("src/main/java/garrilor/Registry.java")));
    assertTrue(name.find());
    Path inst = root.resolve("inst dir");
    // The jar lies two levels below "inst dir", and the space in that folder name is deliberate.
    Path jar = Files.copy(Path.of("target/garrilor.jar"), Files.createDirectories(inst.resolve("java/lib")).resolve(name.group(1)));

    // "java" is found through PATH, where Child.run puts this JVM's bin folder first.
    Child run = Child.run(Child.env(root), List.of("java", "-jar", jar.toString(), "-inputfile",
        Child.dataFile(root, "<commands platform=\"Linux\">\n  <command name=\"echo\" args=\"MQ::\" output=\"mq\"/>\n</commands>\n").toString(),
        "-workdirectory", root.resolve("work").toString()));

    assertEquals(0, run.exit, run.out);
    // toRealPath resolves any symbolic links in the temporary folder, and the "\n" is echo's line
    // end.
    assertEquals(inst.toRealPath() + "\n", Child.zip(Child.zipIn(root.resolve("work"))).get("mq.stdout"));
  }
}
