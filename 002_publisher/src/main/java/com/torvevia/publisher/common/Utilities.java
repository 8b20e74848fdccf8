/*
 * Works out a temporary-file directory once, at class load, and hands out that path; nothing new
 * is created per call.
 */
package com.torvevia.publisher.common;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;

import java.io.File;
import java.io.IOException;

public class Utilities {
  private static ILogger LOG = LoggerManager.getLogger(Utilities.class);
  
  private static String TEMP_DIR = "";

  static {
    try {
      // Creating a throwaway temp file and taking its parent reveals the directory the platform
      // actually uses.
      File tempFile = File.createTempFile("tmp", null);

      if (tempFile != null) {
        TEMP_DIR = tempFile.getParent();
      }
      
      // clean up any file created in temp
      tempFile.delete(); 
    } catch (IOException e) {
      if (LOG.isErrorEnabled()) {
        LOG.error("Error creating temp files, please check security right for the temp folder.");
      }
      // If the temp file cannot be created, the user's home directory is used instead.
      TEMP_DIR = System.getProperty("user.home");
    }
    // A null or empty result still falls back to the java.io.tmpdir property.
    if (TEMP_DIR == null || TEMP_DIR.length() <= 0) {
      TEMP_DIR = System.getProperty("java.io.tmpdir");
    }
  }

  public static String createTemporaryDirectory() {
    return TEMP_DIR;
  }
}
