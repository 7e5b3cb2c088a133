/*
 * Holds the absolute paths of the deployed WAR files, in the order of the list passed to the
 * constructor, for structured command output.
 */
package com.sap.core.sdk.cmd;

import java.io.File;
import java.util.List;

public class LocalServerDeployCommandResult {

  public String[] deployedWarFiles;

  LocalServerDeployCommandResult(List<File> warFiles) {
    deployedWarFiles = new String[warFiles.size()];
    for (int i = 0; i < deployedWarFiles.length; i++) {
      deployedWarFiles[i] = warFiles.get(i).getAbsolutePath();
    }
  }
}
