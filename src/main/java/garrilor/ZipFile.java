package garrilor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

//===========================================================================
//
// Name        : ZipFile.java
//
// Description : This class builds up the zip file one file at a time.
//               Files that are missing, already in the zip or the zip
//               itself are logged and skipped; in demo mode the files are
//               only logged as work that would be done.
//
//===========================================================================

public class ZipFile
{
  private File zip;
  private ZipOutputStream zos;
  private HashSet names;
  private Logger logger;

  /**
   * Creates the zip file; throws when it cannot be created.
   */
  public ZipFile(File zip) throws Exception
  {
    this.zip = zip;
    logger = Logger.getInstanceOf();
    names = new HashSet();
    // The zip file is created or truncated here, before any file is added. That is why addEntry
    // must skip the zip itself.
    zos = new ZipOutputStream(new FileOutputStream(zip));
  }

  /**
   * Adds one file, named nameInZip when that is given, else by its full path (fullPath) or its
   * bare name. Nothing is written when add is false; e2a converts EBCDIC text to ASCII.
   */
  public void addFile(String path, String nameInZip, boolean add, boolean fullPath, boolean e2a)
    throws Exception
  {
    File file = new File(path);
    String entryName = nameInZip;
    if (entryName == null)
    {
      entryName = fullPath ? fullPathName(file) : file.getName();
    }
    // Entry names always use '/', whatever the platform separator.
    addEntry(file, entryName.replace(File.separatorChar, '/'), add, e2a);
  }

  /**
   * Adds the files of a folder whose names match pattern ('*' for any run of characters, empty for
   * all), walking subfolders when recursive. With a prefix the entries are the prefix and the
   * path below the folder. Returns false when a folder cannot be read or a file not be written.
   */
  public boolean addFiles(File folder, boolean add, boolean fullPath, boolean recursive,
                          String pattern, boolean e2a, String prefix, String exclude)
  {
    File[] files = folder.listFiles();
    if (files == null)
    {
      logger.log("ZipFile", "cannot read folder " + folder.getPath());
      return false;
    }
    boolean ok = true;
    String entryPrefix = (prefix != null && prefix.length() > 0) ? prefix + "/" : "";
    for (int i = 0; i < files.length; i++)
    {
      File file = files[i];
      if (file.isDirectory())
      {
        if (recursive)
        {
          // Without a prefix, files in subfolders keep full-path or bare names. Bare names from
          // different folders can collide, and the later file is skipped as already in the zip.
          String subPrefix = (entryPrefix.length() > 0) ? entryPrefix + file.getName() : "";
          // The recursive call comes before "&& ok" so that folders are still walked after an
          // earlier failure.
          ok = addFiles(file, add, fullPath, true, pattern, e2a, subPrefix, exclude) && ok;
        }
      }
      else if (matches(file.getName(), pattern) && !file.getName().equals(exclude))
      {
        String entryName;
        if (entryPrefix.length() > 0)
          entryName = entryPrefix + file.getName();
        else
          entryName = fullPath ? fullPathName(file) : file.getName();
        try
        {
          addEntry(file, entryName, add, e2a);
        }
        catch (IOException e)
        {
          logger.log("ZipFile", "failed to add " + file.getPath() + ": " + e.getMessage());
          ok = false;
        }
      }
    }
    return ok;
  }

  public void close() throws IOException
  {
    zos.close();
  }

  public String getFilename()
  {
    return zip.getPath();
  }

  private void addEntry(File file, String entryName, boolean add, boolean e2a) throws IOException
  {
    // False both for missing files and for folders.
    if (!file.isFile())
    {
      logger.log("ZipFile", "file not found, skipped: " + file.getPath());
      return;
    }
    // the zip may lie in the folder being added
    if (file.getCanonicalFile().equals(zip.getCanonicalFile()))
    {
      return;
    }
    // The demo check comes after the existence check, so demo mode still reports missing files.
    // Names are not recorded, so a file listed twice is logged twice.
    if (!add)
    {
      logger.log("add: " + file.getPath());
      return;
    }
    // ZipOutputStream throws on a repeated entry name. This set keeps a repeated name from ending
    // the run.
    if (!names.add(entryName))
    {
      logger.log("ZipFile", "already in zip, skipped: " + entryName);
      return;
    }
    logger.log("ZipFile", "adding " + file.getPath() + " as " + entryName);
    zos.putNextEntry(new ZipEntry(entryName));
    InputStream in = new FileInputStream(file);
    try
    {
      if (e2a)
      {
        // Cp037 is an EBCDIC code page. Characters with no US-ASCII form are written as '?'.
        Reader reader = new InputStreamReader(in, "Cp037");
        Writer writer = new OutputStreamWriter(zos, "US-ASCII");
        reader.transferTo(writer);
        // Flushed, not closed: closing the writer would close zos and end the whole zip.
        writer.flush();
      }
      else
      {
        in.transferTo(zos);
      }
    }
    finally
    {
      // The entry is closed even when copying fails, which leaves a partial entry in the zip.
      in.close();
      zos.closeEntry();
    }
  }

  /**
   * The absolute path without its drive and leading separator, with '/' between folders.
   */
  private String fullPathName(File file)
  {
    String path = file.getAbsolutePath();
    // Drops a drive letter: C:\dir\a.txt becomes dir/a.txt, and /tmp/a becomes tmp/a.
    if (path.length() > 1 && path.charAt(1) == ':')
    {
      path = path.substring(2);
    }
    path = path.replace(File.separatorChar, '/');
    while (path.startsWith("/"))
    {
      path = path.substring(1);
    }
    return path;
  }

  private boolean matches(String name, String pattern)
  {
    if (pattern == null || pattern.length() == 0)
    {
      return true;
    }
    StringBuilder regex = new StringBuilder();
    // The -1 limit keeps empty trailing parts, so "AMQ*" gives "AMQ" and "", which becomes the
    // quoted AMQ then .*. matches() needs the whole name to match, and the match is
    // case-sensitive.
    String[] parts = pattern.split("\\*", -1);
    for (int i = 0; i < parts.length; i++)
    {
      if (i > 0)
        regex.append(".*");
      regex.append(Pattern.quote(parts[i]));
    }
    return name.matches(regex.toString());
  }
}
