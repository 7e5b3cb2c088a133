package com.sap.ecm.server.internal;

/**
 * helper class to keep track of allowed trend micro issues
 *
 */
public class EcmTrendMicroHelper {
  /**
   * Scanner messages are compared with exact, case-sensitive equality, so any change in wording or
   * surrounding whitespace makes a message count as not allowed.
   */
  private static final String TM_PASSWORD_PROTECTED_OFFICE_FILE = "Password-protected Office file";
  private static final String TM_PASSWORD_PROTECTED_COMPRESSED_FILE = "Password-protected compressed file";
  private static final String TM_RECURSION_LIMIT_REACHED = "Maximum number of decompression layers exceeded in a compressed file";
  private static final String TM_CORRUPTED_COMPRESSED_FILE = "Corrupted compressed archive";
  private static final String TM_FILES_ZIP_SAME_CRC = "Files in ZIP have the same CRC (cyclic redundancy check)";
  private static final String TM_UNSUPPORTED_COMPRESSION = "Unsupported compression method or version";
  private static final String TM_FILE_SIZE_LIMIT_EXCEEDED = "Extracted file size exceeded the limit";

  /**
   * Messages of this group are suppressed rather than allowed; the two groups do not overlap.
   */
  private static final String TM_UNABLE_TO_OPEN = "Unable to open resource for reading";
  private static final String TM_INVALID_FILE_POINTER_OR_HANDLE = "Invalid file pointer or handle";
  private static final String TM_FUNCTION_NOT_SUPPORTED = "Function is not supported";

  /**
   * check if a trend micro issue is allowed
   * @param errorText
   * @param repositoryId (could be null)
   * @param name (could be null)
   * @param context (could be null)
   * @return true: allowed, false: not allowed
   */
  public static boolean isAllowedTmProblem(final String errorText, final String repositoryId, final String name, final AbstractEcmContext context) {
    // errorText must not be null, or equals throws NullPointerException; repositoryId, name and
    // context are not used in the check.
    if (errorText.equals(TM_PASSWORD_PROTECTED_OFFICE_FILE) || errorText.equals(TM_PASSWORD_PROTECTED_COMPRESSED_FILE)
        || errorText.equals(TM_RECURSION_LIMIT_REACHED) || errorText.equals(TM_CORRUPTED_COMPRESSED_FILE) || errorText.equals(TM_UNSUPPORTED_COMPRESSION)
        || errorText.equals(TM_FILES_ZIP_SAME_CRC) || errorText.equals(TM_FILE_SIZE_LIMIT_EXCEEDED)) {
      return true;
    }
    return false;
  }

  /**
   * check if an issue is suppressed (but no antivirus)
   * @param errorText
   * @return true or false
   */
  public static boolean isSuppressedTmProblem(final String errorText) {
    // errorText must not be null, for the same reason as in isAllowedTmProblem.
    if (errorText.equals(TM_UNABLE_TO_OPEN)
        || errorText.equals(TM_INVALID_FILE_POINTER_OR_HANDLE)
        || errorText.equals(TM_FUNCTION_NOT_SUPPORTED)) {
      return true;
    }
    return false;
  }

}
