package garrilor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program as its users do, in a child process with its own environment, and reads what
 * it leaves: the exit code, the screen output and the zip.
 */
final class Child
{
  final int exit;
  final String out;

  private Child(int exit, String out)
  {
    this.exit = exit;
    this.out = out;
  }

  /** java garrilor.Zipper on the built classes. */
  static Child zipper(Map<String, String> env, String... args) throws Exception
  {
    List<String> command = new ArrayList<>();
    // The child runs on the same JVM installation as the tests.
    command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
    // The classes must already be built in target/classes, which is resolved against the working
    // directory.
    command.addAll(Arrays.asList("-cp", new File("target/classes").getAbsolutePath(), "garrilor.Zipper"));
    command.addAll(Arrays.asList(args));
    return run(env, command);
  }

  /** Runs a command with PATH (this JVM's bin folder first) and the given variables as its whole environment. */
  static Child run(Map<String, String> env, List<String> command) throws Exception
  {
    ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
    // The environment is emptied so that no variable of the test process reaches the child. Only
    // PATH and env are set.
    pb.environment().clear();
    pb.environment().put("PATH", Path.of(System.getProperty("java.home"), "bin") + File.pathSeparator + System.getenv("PATH"));
    // env is put after PATH, so it can replace PATH.
    pb.environment().putAll(env);
    Process p = pb.start();
    // Closing stdin lets a child that reads input see its end instead of waiting.
    p.getOutputStream().close();
    // All output is read before waitFor, which keeps the pipe drained so a child with long output
    // never blocks. The 120 second limit starts only once the output has closed.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (!p.waitFor(120, TimeUnit.SECONDS))
    {
      p.destroyForcibly();
      throw new AssertionError("no exit in time: " + out);
    }
    return new Child(p.exitValue(), out);
  }

  /** The zip's entries, each name with its text. */
  static Map<String, String> zip(File zip) throws IOException
  {
    Map<String, String> entries = new TreeMap<>();
    try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zip))
    {
      for (Enumeration<? extends java.util.zip.ZipEntry> e = zf.entries(); e.hasMoreElements();)
      {
        java.util.zip.ZipEntry entry = e.nextElement();
        // Every entry is decoded as UTF-8 text.
        entries.put(entry.getName(), new String(zf.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return entries;
  }

  /** A file's path as the zip names it: absolute, without the leading separator. */
  static String inZip(Path file)
  {
    // substring(1) drops the leading '/', so this holds only for paths that start with one. /tmp/a
    // gives tmp/a.
    return file.toAbsolutePath().toString().substring(1);
  }

  /**
   * A data directory with two queue managers: QM1 with a qm.ini whose Log stanza names its log
   * path, and QM.2 (Directory QM!2) with neither DataPath nor qm.ini; each, and the data
   * directory, with an errors folder. In mqs.ini the LogDefaults stanza stands between the two
   * QueueManager stanzas, and a DefaultQueueManager stanza follows them.
   */
  static Path dataDirectory(Path root) throws IOException
  {
    Path data = root.resolve("data");
    write(data.resolve("mqs.ini"), "AllQueueManagers:\n   DefaultPrefix=" + data + "\n"
        + "QueueManager:\n   Name=QM1\n   Prefix=" + data + "\n   Directory=QM1\n   DataPath="
        + data.resolve("qmgrs/QM1") + "\n   InstallationName=Installation1\n"
        + "LogDefaults:\n   LogDefaultPath=" + data.resolve("log") + "\n"
        + "QueueManager:\n   Name=QM.2\n   Prefix=" + data + "\n   Directory=QM!2\n   InstallationName=Installation1\n"
        + "DefaultQueueManager:\n   Name=QM1\n");
    // The trailing '/' after LogPath must not reach QML::. CollectionTest expects the path without
    // it.
    write(data.resolve("qmgrs/QM1/qm.ini"), "Log:\n   LogPrimaryFiles=3\n   LogPath=" + data.resolve("log/QM1_log") + "/\n");
    write(data.resolve("errors/AMQERR01.LOG"), "data errors\n");
    write(data.resolve("qmgrs/QM1/errors/AMQERR01.LOG"), "QM1 errors\n");
    write(data.resolve("qmgrs/QM!2/errors/AMQERR01.LOG"), "QM.2 errors\n");
    return data;
  }

  static Path write(Path file, String text) throws IOException
  {
    Files.createDirectories(file.getParent());
    return Files.writeString(file, text);
  }

  /**
   * The environment of a run on the data directory made under root, with more name, value pairs.
   */
  static Map<String, String> env(Path root, String... more) throws IOException
  {
    Map<String, String> env = new TreeMap<>();
    env.put("MQ_INSTALLATION_NAME", "Installation1");
    env.put("MQ_DATA_PATH", dataDirectory(root).toString());
    // Pairs of name and value. An odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < more.length; i += 2)
      env.put(more[i], more[i + 1]);
    return env;
  }

  /** Collects the given data file blocks through root/work into root/out, with more options. */
  static Child collect(Path root, Map<String, String> env, String blocks, String... options) throws Exception
  {
    List<String> args = new ArrayList<>(List.of("-inputfile", dataFile(root, blocks).toString(),
        "-workdirectory", root.resolve("work").toString(), "-outputdir", Files.createDirectories(root.resolve("out")).toString()));
    args.addAll(Arrays.asList(options));
    return zipper(env, args.toArray(new String[0]));
  }

  /** The zip in root/out, named with the host name. */
  static File zipFile(Path root) throws IOException
  {
    return zipIn(root.resolve("out"));
  }

  /** The one file in folder whose name the program ends with the host name and ".zip". */
  static File zipIn(Path folder) throws IOException
  {
    // The child runs on the same host, so it sees the same host name.
    String end = "-" + java.net.InetAddress.getLocalHost().getHostName() + ".zip";
    File[] zips = folder.toFile().listFiles((dir, name) -> name.endsWith(end));
    // listFiles gives null when the folder is missing.
    if (zips == null || zips.length != 1)
      throw new AssertionError("not one zip in " + folder + ": " + Arrays.toString(zips));
    return zips[0];
  }

  /** A data file: a body around the given blocks. */
  static Path dataFile(Path root, String blocks) throws IOException
  {
    return write(root.resolve("input.xml"), "<?xml version=\"1.0\"?>\n<body>\n" + blocks + "</body>\n");
  }
}
