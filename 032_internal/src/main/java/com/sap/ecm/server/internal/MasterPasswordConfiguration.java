package com.sap.ecm.server.internal;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * This interface represents a way how to store the master password file in this server layer.
 */
public interface MasterPasswordConfiguration
{
  /**
   * This method writes down the passwordString to a file in the user directory.
   * 
   * @param passwordString
   *          The string to write into the file.
   * @throws IOException
   *           If writing the file fails.
   * @throws GeneralSecurityException
   *           If no permission to write the new file
   */
  void writePasswords(String passwordString) throws IOException, GeneralSecurityException;

  /**
   * Reads the passwords from the file.
   * 
   * @return The content of the file.
   * @throws IOException
   *           If reading the file fails.
   * @throws GeneralSecurityException
   *           If no permission to read the file
   */
  String readPasswords() throws IOException, GeneralSecurityException;

  /**
   * Defines the directory which can contain the master password file.
   * 
   * @return The directory where the master password file should be.
   * @throws IOException
   *           If something could not be initialized successfully.
   */
  String getPathForApplication() throws IOException;

}
