package garrilor;

import java.io.File;

//===========================================================================
//
// Name        : ZipFolder.java
//
// Description : This class is used to generate a folder to store all the files
//               to be added to a zip file.
//
//===========================================================================

public class ZipFolder {

  public static final String SHORT_COPYRIGHT_STRING =
   "(c) Copyright IBM Corporation 2005, 2008";
  public static final String SCCSID =
   "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/ZipFolder.java";
  public static final String LONG_COPYRIGHT_STRING =
   "Licensed Materials - Property of IBM 63H9336 (c) " +
   "Copyright IBM Corp. 2005, 2008. All Rights Reserved. " +
   "US Government Users Restricted Rights - Use, duplication or disclosure " +
   "restricted by GSA ADP Schedule Contract with IBM Corp.";

 
  private static boolean valid;
  /**
   * created records whether this run made the work directory, so destroy only removes a directory
   * it created itself and leaves a directory the user supplied in place.
   */
  private static boolean created;
  private static String temp_dir;
  private static File f_td;
  private static Logger logger;
    	
  /**
   * All state is static, so every instance shares one work directory; a second instance overwrites
   * the flags set by the first.
   */
  private ZipFolder(String TempDirectory) {
    // set the flag which says instance is valid if we create a temp dir ok
    valid = createTempDir(TempDirectory);

    // if the instance is valid then set the temp directory name
    if (valid) {
      temp_dir = TempDirectory;
    }
  }
	
  // this method returns the boolean which says if instance is o.k.
  private static boolean isOk() {
    // Reflects the most recent instance created, because valid is static and not per instance.
    return valid;
  }
    
  // this method creates a temp directory ready for zip file creation
  public static ZipFolder createInstanceOf(String TempDirectory) {

      // The logger is fetched only once here; validateTempDir also assigns it, so whichever runs
      // first sets it.
      if (logger == null) {
          logger = Logger.getInstanceOf();
      }

      
    // test the work directory and create an instance to hold it if valid
    ZipFolder instance = new ZipFolder(TempDirectory);
    
    // return the instance if it is valid or null in other case
    if (isOk()) {
      return instance;
    } else {
      // A null return means mkdirs failed; callers must check for it before using the instance.
      return null;
    }
  }
    
  // this method returns the name of the temp directory
  public String toString() {
    // Returns an empty string rather than null when the directory is not valid, so callers that
    // build paths from it never see null.
    String return_string = "";
    
    if (isOk()) {
      // set the string to return as the temp directory name
      return_string = temp_dir;
    }
    
    return return_string;
  }
      
  // this method returns the File handle of the temp directory
  public File getHandle() {
    File return_handle = null;
      
    if (isOk()) {
      // set the File handle to return as the temp directory File handle
      return_handle = f_td;
    }
      
    return return_handle;
  }

  // this method deletes created files and directory
  public static void destroy(final String excludeFile) {
     
    // The autopd file, then its directory, then autopdzip are removed in that order because
    // File.delete only removes an empty directory; a parent tried first would fail.
    File f1 = new File(f_td.getPath() + File.separator +
                       "autopdzip" + File.separator + "autopd" +
                       File.separator +
                       "autopd-collection-environment-v2.xml");

    if (f1.exists()) {
        if (!f1.delete()) {
            logger.log("failed to delete " + f1.getName(), true);
            // deleteOnExit is a fallback so the file is still removed when the JVM ends if it was
            // locked now.
            f1.deleteOnExit();
        }
    }


    File f2 = new File(f_td.getPath() + File.separator + "autopdzip" +
                       File.separator + "autopd");

    if (f2.exists()) {
        if (!f2.delete()) {
            logger.log("failed to delete " + f2.getName(), true);
            f2.deleteOnExit();
        }
    }

    File f3 = new File(f_td.getPath() + File.separator + "autopdzip");

    if (f3.exists()) {
        if (!f3.delete()) {
            logger.log("failed to delete " + f3.getName(), true);
            f3.deleteOnExit();
        }
    }


    // delete Files and directories that are not already deleted
    // unless they are the zip file which needs to be used for
    // ftp transfer
    File[] fl = f_td.listFiles();
    if (null != fl) {
        for (int i = 0; i < fl.length; i++) {
            String fileName = f_td.getPath() + File.separator
                + fl[i].getName();
            if (!fileName.equals(excludeFile)) {
                File f4 = new File(fileName);
                if (f4.exists()) {
                    delete(f4);
                }
            }
       }
    }

    // The work directory itself is removed only when it is now empty and this run created it; a
    // directory the user supplied empty is left behind.
    File[] fl2 = f_td.listFiles();
    if (null != fl2) {
        if (fl2.length == 0) {
            if (created) {
                if (!f_td.delete()) {
                    logger.log("failed to delete "
                          + f_td.getName(), true);
                }
            }
        }
    }
  }

  /**
   * Deletes children depth first so each directory is empty by the time it is deleted; a failure
   * is logged and the walk carries on.
   */
  private static void delete(File f) {
    if (f.isDirectory()) {
        File[] files = f.listFiles();
        for (File file : files) {
            delete(file);
        }
    }
    if (! f.delete()) {
        logger.log("Failed to delete file: " + f, true);
    }

  }



  // this method checks that the provided directory is valid.
  // a valid directory is either a non existent directory(valid before creation)
  // or an existing but EMPTY directory. Anything else is invalid with perhaps
  // a good reason
  public static void validateTempDir(String tempDirectory) throws Exception {

      logger = Logger.getInstanceOf();
      
    f_td = new File(tempDirectory);
    // ensure the supplied temp_directory can be used as a temp working 
    // directory and is empty
    if (f_td.exists()) {
        // so it exists...
        if (f_td.isDirectory()) {
          // ...and is a directory
          if (f_td.listFiles().length > 0) {
              // ...but is not empty
              throw new Exception("Work Directory (" + tempDirectory +
                                ") must be empty to prevent\n" +
                                "accidental file deletion!");
          } else {
            // the provided temp_directory can be used to create a temp work dir
            logger.log("ZipFolder", "work directory (" + tempDirectory +
                     ") exists but is empty. Dir is valid.");
          }
        } else { // is a file by the same name
          throw new Exception("Work Directory (" + tempDirectory +
                            ") is not a valid directory!");
        }
    } else { //does not exist...all is as expected
        logger.log("ZipFolder", "work directory (" + tempDirectory + ") is valid...");
    }
  }
    
  private static boolean createTempDir(String tempDirectory) {
      
    // mkdirs also creates missing parent directories; valid becomes false if it cannot.
    if (!f_td.exists()) {
      // ... it does not exist yet, so create it
      logger.log("ZipFolder", "creating work directory (" + tempDirectory + ")");      
      valid = f_td.mkdirs();
      // created is set even if mkdirs failed, but then valid is false and the instance is
      // discarded.
      created = true;
    } else { // it did already exist
      valid = true;
      created = false;
    }

    // return the state of the the class
    return valid;
  }
    
}
