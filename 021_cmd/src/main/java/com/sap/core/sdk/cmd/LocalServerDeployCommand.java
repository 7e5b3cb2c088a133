/*
 * Copies WAR files named on the command line into the pickup folder of an existing local server
 * installation. init splits the comma-separated source, expands folders to their readable WAR
 * entries and keeps one entry per file name. It then resolves and checks the server location and
 * its pickup folder. run must come after init, since it reads the warFiles list and pickupFolder
 * that only init fills. runForStructuredOutput does the same copy and then reports the deployed
 * paths.
 */
package com.sap.core.sdk.cmd;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.sap.jpaas.infrastructure.console.command.PropertiesCommand;
import com.sap.jpaas.infrastructure.console.exception.CommandException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;

@Parameters(commandDescription = "Deploys WAR files on a local server instance")
public class LocalServerDeployCommand extends PropertiesCommand {

  public static final String SERVER_PICKUPFOLDER_NAME = "pickup";

  private static final String COMMAND_NAME = "deploy-local";

  @Parameter(names = { "-l", "--location" }, description = "Local server installation directory")
  File location = CommandHelper.getDefaultServerDestination();

  @Parameter(names = { "-s", "--source" }, description = "Source for deployment (comma separated list of WAR files or folders containing one or more WAR files)", required = true)
  String source = null;

  private List<File> warFiles; // list of unique WAR files to be deployed

  /**
   * Set by init to the pickup folder under the checked server location; each WAR is copied into it
   * under its own file name.
   */
  private File pickupFolder;

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getGroup() {
    return "local-server";
  }

  @Override
  public void run() throws CommandException {
    copyWarFileToPickupFolder();
  }

  /**
   * The result is built from the same list run just copied, so the reported paths match the
   * deployed files and their order.
   */
  @Override
  public LocalServerDeployCommandResult runForStructuredOutput() throws CommandException {
    this.run();
    return new LocalServerDeployCommandResult(warFiles);
  }

  /**
   * The WAR list is built and checked before the server location, so a bad source fails before the
   * location is examined.
   */
  @Override
  public void init() throws CommandException {
    // create list with unique war files
    warFiles = createWarFileList(source.split(","));

    // check if installation folder contains a local server installation
    try {
      // throws IllegalStateException if no server is installed
      location = LocalServerStarter.checkServerLocation(location);
      // the deployFolder must exist
      pickupFolder = new File(location, SERVER_PICKUPFOLDER_NAME);
      // A missing pickup folder raises the same IllegalStateException type as a missing server, so
      // both end in the 'No local server instance' error below, with the original exception as
      // cause.
      if (!pickupFolder.exists()) {
        throw new IllegalStateException("Deploy folder does not exist: " + pickupFolder.getAbsolutePath());
      }
    } catch (IllegalStateException e) {
      // If checkServerLocation threw, location was not reassigned, so the message shows the path
      // as given on the command line or the default.
      throw new CommandException("No local server instance found in " + location.getAbsolutePath(), e, 1);
    } catch (IOException e) {
      throw new CommandException(e.getMessage(), e, 1);
    }
  }

  @Override
  public void cleanup() throws CommandException {
    // Nothing to do here
  }

  private void copyWarFileToPickupFolder() {
    // Copies run one at a time; a failure throws out of the loop, leaving the WARs before it
    // already in the pickup folder and the success line unprinted.
    for (File warFile : warFiles) {
      System.out.println("Deploying " + warFile.getAbsolutePath());
      copyFile(warFile, new File(pickupFolder, warFile.getName()));
    }
    System.out.println("Deployment finished successfully");
  }

  private void copyFile(File sourceFile, File targetFile) {
    try {
      // FileUtils.copyFile overwrites an existing file of the same name in the pickup folder.
      FileUtils.copyFile(sourceFile, targetFile);
    } catch (IOException e) {
      throw new CommandException("Unable to copy file " + sourceFile.getAbsolutePath() + " -> " + targetFile.getAbsolutePath(), e, 1);
    }
  }

  /**
   * Each comma-separated entry is trimmed, so 'a.war, apps' yields the paths 'a.war' and 'apps'. A
   * missing path, a folder with no readable WAR, or a file whose name does not end in 'war' stops
   * the whole command.
   */
  private List<File> createWarFileList(String[] paths) {
    List<File> allWarFiles = new ArrayList<File>();
    for (String path : paths) {
      File f = new File(path.trim());
      if (!f.exists()) {
        throw new CommandException("Specified source location does not exist: " + f.getAbsolutePath(), 1);
      }
      if (f.isDirectory()) {
        // add all *.WAR files within the directory to the list
        File[] containedWarFiles = f.listFiles(new FilenameFilter() {

          @Override
          public boolean accept(File dir, String name) {
            File warFile = new File(dir, name);
            // The match ignores case and tests only the ending 'war', so 'App.WAR' is taken;
            // entries the process cannot read are skipped.
            return name.toLowerCase(Locale.ENGLISH).endsWith("war") && warFile.canRead();
          }
        });
        // listFiles returns null when the folder cannot be listed, which is reported the same way
        // as a folder with no WAR.
        if (containedWarFiles == null || containedWarFiles.length == 0) {
          throw new CommandException("No WAR found in " + f.getAbsolutePath(), 1);
        }
        allWarFiles.addAll(Arrays.asList(containedWarFiles));
      } else if (f.getName().toLowerCase(Locale.ENGLISH).endsWith("war")) {
        // add this WAR file
        allWarFiles.add(f);
      } else {
        throw new CommandException("Specified source file is not a war: " + f.getAbsolutePath(), 1);
      }
    }
    // remove duplicates from list
    allWarFiles = checkAndRemoveDuplicates(allWarFiles);

    return allWarFiles;
  }

  /**
   * Keyed by bare file name, because all copies land in one folder. The same file given twice
   * (same canonical path) keeps one entry, while two different files both named 'app.war' are
   * rejected. The returned list follows HashMap order, not the order given on the command line.
   */
  private List<File> checkAndRemoveDuplicates(List<File> allWarFiles) {
    // File instances may be the same but differ in equality and hashcode, therefore add to map with name as key
    Map<String, File> nameMap = new HashMap<String, File>();
    for (File file : allWarFiles) {
      File duplicateFile = nameMap.put(file.getName(), file);
      try {
        if (duplicateFile != null && !duplicateFile.getCanonicalPath().equals(file.getCanonicalPath())) {
          throw new CommandException(
              "Duplicate source file names specified: " + file.getAbsolutePath() + " and " + duplicateFile.getAbsolutePath(), 1);
        }
      } catch (IOException e) {
        throw new CommandException("IO Problem", e, 1);
      }
    }
    return new ArrayList<File>(nameMap.values());
  }
}
