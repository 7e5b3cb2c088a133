/*
 * Adds the repository name option (-n/--name) to the base command and makes it mandatory by
 * checking it in checkArgs, ahead of the inherited account check.
 */
package com.sap.ecm.consolecommands;

import com.beust.jcommander.Parameter;
import com.sap.jpaas.infrastructure.console.util.CheckHelper;

public abstract class AbstractCommandRepository extends AbstractCommand {

  @Parameter(names = { Constants.PARAM_ECM_SHORT_NAME, Constants.PARAM_ECM_LONG_NAME }, description = Constants.PARAM_ECM_REPOSITORYNAME_DESCRIPTION)
  private String repositoryName;

  public final String getRepositoryName() {
    return this.repositoryName;
  }

  /**
   * The name is checked first, and then the account is checked by the parent.
   */
  protected void checkArgs() {
    checkArgName();

    super.checkArgs();
  }

  private void checkArgName() {
    CheckHelper.checkArgSpecified(Constants.PARAM_ECM_SHORT_NAME, Constants.PARAM_ECM_LONG_NAME, getRepositoryName());
  }
}
