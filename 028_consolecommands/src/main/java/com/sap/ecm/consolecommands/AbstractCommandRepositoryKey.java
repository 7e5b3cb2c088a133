/*
 * Adds a mandatory repository key option (-k/--key) on top of the repository name, so that
 * checkArgs checks the key, then the name, then the account.
 */
package com.sap.ecm.consolecommands;

import com.beust.jcommander.Parameter;
import com.sap.jpaas.infrastructure.console.util.CheckHelper;

public abstract class AbstractCommandRepositoryKey extends AbstractCommandRepository {

  @Parameter(names = { Constants.PARAM_ECM_SHORT_KEY, Constants.PARAM_ECM_LONG_KEY }, description = Constants.PARAM_ECM_REPOSITORYKEY_DESCRIPTION)
  private String repositoryKey;

  public final String getRepositoryKey() {
    return this.repositoryKey;
  }

  /**
   * The key check runs before the name and account checks of the parent classes.
   */
  protected void checkArgs() {
    checkArgKey();

    super.checkArgs();
  }

  private void checkArgKey() {
    CheckHelper.checkArgSpecified(Constants.PARAM_ECM_SHORT_KEY, Constants.PARAM_ECM_LONG_KEY, getRepositoryKey());
  }
}
