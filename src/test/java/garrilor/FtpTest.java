/*
 * Starts an in-process Apache FtpServer on the loopback address and has Zipper upload its zip to
 * it. One test uses the custom target and one the vendor target, whose name, server and directory
 * are read from Zipper's source text. A third test drives FTPHandler directly. Each test starts
 * its own server, and the AfterEach stop shuts it down.
 */
package garrilor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -ftp against Apache FtpServer on 127.0.0.1. */
class FtpTest
{
  /**
   * This folder also holds each FTP user's home folder under ftp/<name>.
   */
  @TempDir
  Path root;

  /**
   * This is set by start so that stop can shut the server down after each test.
   */
  private FtpServer server;

  /** Starts the server with the user "collector" (password "secret") and anonymous; returns its port. */
  private int start(int port) throws Exception
  {
    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    for (String name : List.of("collector", "anonymous"))
    {
      BaseUser user = new BaseUser();
      user.setName(name);
      // The anonymous user gets a null password, so any password is accepted at login.
      user.setPassword(name.equals("collector") ? "secret" : null);
      user.setHomeDirectory(Files.createDirectories(root.resolve("ftp").resolve(name)).toString());
      user.setAuthorities(List.of(new WritePermission()));
      users.save(user);
    }
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    // Port 0 lets the system choose a free port. The chosen port is read back from the factory's
    // listener once the server has started.
    listener.setPort(port);
    FtpServerFactory factory = new FtpServerFactory();
    factory.addListener("default", listener.createListener());
    factory.setUserManager(users);
    server = factory.createServer();
    server.start();
    return factory.getListener("default").getPort();
  }

  @AfterEach
  void stop()
  {
    // This stays null when start was never reached or threw before creating the server.
    if (server != null)
      server.stop();
  }

  /** What Zipper's source holds for the vendor target: the first group of the pattern. */
  private static String fromZipper(String regex) throws IOException
  {
    // The path is relative, so the tests must run from the project root.
    Matcher m = Pattern.compile(regex).matcher(Files.readString(Path.of("src/main/java/garrilor/Zipper.java")));
    assertTrue(m.find(), regex);
    return m.group(1);
  }

  @Test
  void customTargetReceivesTheZipAndARefusedLoginIsReported() throws Exception
  {
    int port = start(0);
    Path upload = Files.createDirectories(root.resolve("ftp/collector/upload"));

    Child run = Child.collect(root, Child.env(root), "", "-ftp", "custom", "-ftpserver", "127.0.0.1:" + port,
        "-ftpusername", "collector", "-ftppassword", "secret", "-ftpdirectory", "upload");
    assertEquals(0, run.exit, run.out);
    File zip = Child.zipFile(root);
    // The uploaded file must equal the local zip byte for byte, under the same name.
    assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(upload.resolve(zip.getName())));

    // The earlier upload is removed so the second run can be checked against an empty folder.
    Files.delete(upload.resolve(zip.getName()));
    run = Child.collect(root, Child.env(root), "", "-ftp", "custom", "-ftpserver", "127.0.0.1:" + port,
        "-ftpusername", "collector", "-ftppassword", "wrong", "-ftpdirectory", "upload");
    // A refused login still ends with exit 0. The zip stays in out and nothing is uploaded.
    assertEquals(0, run.exit, run.out);
    assertTrue(run.out.contains("A Login Exception occurred"), run.out);
    assertTrue(zip.isFile());
    assertEquals(0, upload.toFile().list().length);
  }

  @Test
  void theHandlerKeepsAnExplicitPortAndReportsARefusedDirectory() throws Exception
  {
    int port = start(0);
    // "made" is created beforehand, and getParent turns the returned path back into the upload
    // folder.
    Path upload = Files.createDirectories(root.resolve("ftp/collector/upload/made")).getParent();

    FTPHandler passive = new FTPHandler("127.0.0.1", port, "upload", new Logger());
    passive.open("collector", "secret", "");
    // The folder already exists on the server, so makeDirectory must throw.
    assertThrows(Exception.class, () -> passive.makeDirectory("made"));
    passive.close();

    FTPHandler active = new FTPHandler("127.0.0.1", port, FTPHandler.ConnectionType.ACTIVE, "upload", new Logger());
    active.open("collector", "secret", "");
    active.putBinaryStream(new ByteArrayInputStream("sent".getBytes()), "sent.txt", 0L);
    active.close();
    assertEquals("sent", Files.readString(upload.resolve("sent.txt")));
  }

  @Test
  void vendorTargetTakesThePmrNumberAndTheAnonymousLogin() throws Exception
  {
    // A fixed port 21 is used here, unlike the free port the other tests take.
    start(21);
    // The target name is read from the "-ftp <name|custom>" usage text.
    String target = fromZipper("-ftp <(\\w+)\\|custom>");
    Path folder = Files.createDirectories(root.resolve("ftp/anonymous").resolve(fromZipper("String ftpDirectory\\s*=\\s*\"([^\"]+)\"")));
    // The hosts file points the vendor server name at 127.0.0.1. It also lists this machine's host
    // name, because the child resolves names only through this file.
    Path hosts = Child.write(root.resolve("hosts"), "127.0.0.1 " + fromZipper("String ftpServer\\s*=\\s*\"([^\"]+)\"")
        + " " + InetAddress.getLocalHost().getHostName() + "\n");
    // The child JVM reads JAVA_TOOL_OPTIONS at startup, which is how the hosts file takes effect.
    Map<String, String> env = Child.env(root, "JAVA_TOOL_OPTIONS", "-Djdk.net.hosts.file=" + hosts);

    Child refused = Child.collect(root, env, "", "-ftp", target);
    // Without -pmrno the vendor target is refused with exit code 21.
    assertEquals(21, refused.exit, refused.out);

    Child run = Child.collect(root, env, "", "-ftp", target, "-pmrno", "12345,678,901");
    assertEquals(0, run.exit, run.out);
    String[] sent = folder.toFile().list();
    assertEquals(1, sent.length);
    // The commas of the PMR number become dots, and the file name then ends with "-<host
    // name>.zip".
    assertTrue(sent[0].matches("12345\\.678\\.901\\..*-" + Pattern.quote(InetAddress.getLocalHost().getHostName()) + "\\.zip"), sent[0]);
    assertArrayEquals(Files.readAllBytes(root.resolve("out").resolve(sent[0])), Files.readAllBytes(folder.resolve(sent[0])));
  }
}
