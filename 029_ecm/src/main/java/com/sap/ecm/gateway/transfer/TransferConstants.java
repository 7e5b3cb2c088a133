/*
 * Shared names for the transfer protocol: the servlet path, the X-EcmTr HTTP headers that carry
 * account, tenant, token, repository name and object metadata, and the keys and enum used for
 * reporting transfer errors.
 */
package com.sap.ecm.gateway.transfer;

public class TransferConstants {
    public static final String TRANSFER_TOKEN_VALIDATED = "transferTokenValidated";
    /**
     * TransferClient URL-encodes this and the other header values before sending.
     */
    public static final String TRANSFER_TOKEN_HEADER = "X-EcmTrToken";
    public static final String TRANSFER_TOKEN_VERIFICATION_URL = "X-EcmTrTokenVerify";
    /**
     * TransferClient appends /ping, /create or /json to the target base URL after this path.
     */
    public static final String TRANSFER_SERVLET_PATH = "/transfer";
    public static final String TRANSFER_ACCOUNT = "X-EcmTrAccount";
    public static final String TRANSFER_TENANT = "X-EcmTrTenant";
    public static final String TRANSFER_UNIQUE_REPO_NAME = "X-EcmTrUniqueRepoName";
    public static final String TRANSFER_OBJECT_ID = "X-EcmTrObjectId";
    public static final String TRANSFER_VERSION_SERIES_ID = "X-EcmTrVersionSeriesId";
    public static final String TRANSFER_VERSION_LABEL = "X-EcmTrVersionLabel";
    public static final String TRANSFER_CREATION_DATE = "X-EcmTrCreationDate";
    public static final String TRANSFER_CREATED_BY = "X-EcmTrCreatedBy";
    public static final String TRANSFER_LAST_MOD_DATE = "X-EcmTrLastModDate";
    public static final String TRANSFER_LAST_MODIFIER = "X-EcmTrLastModifier";
    
    /**
     * Unlike the header names, these error keys have no X- prefix.
     */
    public static final String TRANSFER_ERROR_TYPE = "EcmTransferErrorType";
    public static final String TRANSFER_ERROR_OBJECT_ID = "EcmTransferObjectId";
    
    public enum ErrorType {
        FOLDER_CYCLE,
        NAME_CONFLICT,
        OBJECT_NOT_FOUND,
    }
}
