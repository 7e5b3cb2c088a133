package com.sap.ecm.server.internal;

import java.util.Date;

public interface AccountInfo {

	/**
	 * Return an instance of the account class holding the value
	 * of account 'account'. If account could not be found, an exception is
	 * thrown which should be caught by the calling code.
	 * @param account: the account which should be found
	 */
	Account getAccountInfo(String account) throws EcmInternalException;


	/**
	 * Plain holder with public mutable fields and no validation; any field may be null.
	 */
	public static class Account {
		public String name;
		public String displayName;
		public String crmCustomerAccountId;
		public Date expiryTime;
		public boolean customer;
		public boolean productive;
		public String costCenter;
		public String createdBy;
		public String creationReason;
		public String licenseType;
		public String r3CustomerId;
		public String globalAccountGUID;

		@Override
		public String toString() {
			// Prints every field, so this text is only as private as the account data it holds.
			return "Account [name=" + name + ", displayName=" + displayName
					+ ", crmCustomerAccountId=" + crmCustomerAccountId
					+ ", expiryTime=" + expiryTime + ", customer=" + customer
					+ ", productive=" + productive + ", costCenter="
					+ costCenter + ", createdBy=" + createdBy
					+ ", creationReason=" + creationReason + ", licenseType="
					+ licenseType + ", r3CustomerId=" + r3CustomerId
					+ ", globalAccountGUID=" + globalAccountGUID + "]";
		}
	}




}
