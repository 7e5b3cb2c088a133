package com.sap.cloud.account;

import java.util.Map;

/**
 * Represents information about an account.
 */
public interface Account {
  /**
   * @return the ID assigned to the account
   */
  String getId();

  /**
   * @return the name with which the account is currently shown to its users
   */
  String getName();

  /**
   * @return the ID of the customer owning the account
   */
  String getCustomerId();

  /**
   * @return general information about the account
   */
  Map<String, String> getAttributes();

  /**
   * Retrieves the attributes of an account associated for a given provider,
   * i.e. these are the attributes of the account that are visible to a given
   * provider.
   *
   * @param providerAccount the name of the provider account
   * @return the attributes of the account that are visible to the specified
   *         provider
   */
  Map<String, String> getAttributes(String providerAccount);
}
