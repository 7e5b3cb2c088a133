/*
 * Declares the account-scoped repository administration operations, and every one of them may
 * throw EcmInternalException. Repositories are addressed by name, by id, or by name plus tenant
 * alias, and some calls also need the repository key. The nested classes are plain carriers with
 * public fields and no accessors, so filling them and checking them is left to the callers.
 * RestSecurityException and RepoTransportException narrow the common exception for access denials
 * and for failed transports.
 */
package com.sap.ecm.gateway.restadmin.api;

import java.util.Date;
import java.util.List;

import com.sap.ecm.server.internal.EcmInternalException;

/**
 * Repository administration of an account, served by this cluster (RestAdminLocalImpl), by
 * another cluster of the group over REST (RestAdminRemoteImpl) or by the one the repository
 * lives on (RestAdminClusterImpl). The nested types are the JSON bodies of the REST protocol.
 */
public interface RestAdminApi {

	List<RepoInfo> getRepositories(String account, boolean onlyLocal, boolean includeTenants) throws EcmInternalException;

	RepoInfo getRepository(String account, String repositoryName, boolean mapTenantIds) throws EcmInternalException;

	RepoInfo getRepositoryById(String account, String repositoryId, boolean mapTenantIds) throws EcmInternalException;

	/**
	 * Without a tenant alias this returns every tenant of the repository. The overload below takes
	 * an alias and returns that one tenant.
	 */
	List<RepoInfoTenant> getRepositoryTenants(String account, String repositoryName) throws EcmInternalException;

	RepoInfoTenant getRepositoryTenants(String account, String repositoryName, String tenantAlias) throws EcmInternalException;

	void createRepository(String account, RepositoryCreationInfo repoCreateInfo, String user) throws EcmInternalException;

	void addTenant(String account, AddTenantInfo tenantInfo, String repositoryName) throws EcmInternalException;

	void changeRepository(String account, RepositoryChangeInfo repoChangeInfo, String repositoryName, String user) throws EcmInternalException;

	void changeTenantRepository(String account, RepositoryChangeInfo repoChangeInfo, String repositoryName, String tenantAlias, String user) throws EcmInternalException;

	/**
	 * The key arrives as an already encoded String; any decoding happens in the implementations.
	 */
	void deleteRepository(String account, String repositoryName, String repositoryKeyEncoded) throws EcmInternalException;

	void deleteTenantRepository(String account, String repositoryName, String tenantAlias, String repositoryKeyEncoded) throws EcmInternalException;

	void deleteAllRepositoriesInAccount(String account, boolean onlyLocal) throws EcmInternalException;

	RepositoryResetKeyInfo resetRepositoryKey(String account, String repositoryName, String user) throws EcmInternalException;

	/**
	 * The overloads below are told apart by their parameter lists. A literal null as the second
	 * argument can only match the String overload, because it cannot bind to a boolean.
	 */
	StatisticsInfo[] getStatistics(String account, boolean onlyLocal) throws EcmInternalException;

	StatisticsInfo[] getStatistics(String account, String repositoryName) throws EcmInternalException;

	/**
	 * Only the overload with a tenant alias returns a single StatisticsInfo; the other two return
	 * arrays.
	 */
	StatisticsInfo getStatistics(String account, String repositoryName, String tenantAlias) throws EcmInternalException;

	List<String> getRepositoryCertSubjects(String account, String repositoryName) throws EcmInternalException;

	void addRepositoryCertSubjects(String account, String repositoryName, String subject) throws EcmInternalException;

	void deleteRepositoryCertSubjects(String account, String repositoryName) throws EcmInternalException;

	String exportRepository(String account, ExportInfo exportInfo) throws EcmInternalException;

	String importRepository(String account, ImportInfo importInfo) throws EcmInternalException;

	List<JobDetails> getTransportJobs(String account, String repoName, String tenantAlias, Date since) throws EcmInternalException;

	JobDetails getTransportJob(String account, String repoName, String tenantAlias, String jobId) throws EcmInternalException;

	/**
	 * Boolean and Long fields can stay null, so a caller must check them before unboxing.
	 * hashAlgorithms and oldVersionIndexes are single Strings here, while ChangeRepoSettings holds
	 * them as lists.
	 */
	public static class RepoInfo {
		public String id;
		public String name;
		public String displayName;
		public String description;
		public String application;
		public Boolean virusScanStatus;
		public Long changeLogDuration;
		public String hashAlgorithms;
		public String oldVersionIndexes;
		public String[] tenant;
		public String[] tenantIds;
	}

	public static class RepoInfoTenant {
		public String tenantId;
		public String tenantAlias;
		public Boolean virusScanStatus;
		public Boolean strongEncryption;
	}

	/**
	 * Primitive sizes default to 0, so a missing value cannot be told apart from an empty
	 * repository.
	 */
	public static class StatisticsInfo {
		public String repositoryId;
		public String repositoryName;
		public String tenantAlias;
		public long metadataSize;
		public long contentSize;
	}

	public static class RepositoryCreationInfo {
		public String uniqueName;
		public String key;
		public String displayName;
		public String description;
		public String applicationId;
		public Boolean virusScanStatus;
		public Boolean strongEncryption;
		public String certSubject;
		/**
		 * This is a primitive long, unlike the Long in RepoInfo and RepositoryChangeInfo, so an
		 * unset value reads as 0 rather than null.
		 */
		public long changeLogDuration;
		public String hashAlgorithms;
		public String oldVersionIndexes;
	}

	/**
	 * Every field is a reference type, so null can mean "not given" and stay distinct from false
	 * or zero.
	 */
	public static class RepositoryChangeInfo {
		public String key;
		public String newKey;
		public String newUniqueName;
		public String description;
		public Boolean virusScanStatus;
		public Long changeLogDuration;
		public String hashAlgorithms;
		public String oldVersionIndexes;
	}

	public static class AddTenantInfo {
		public String tenantAlias;
		public String key;
		public Boolean virusScanStatus;
		public Boolean strongEncryption;
	}

	public static class RepositoryResetKeyInfo {
		public String uniqueName;
		public String key;
	}

	public static class RepositoryAddCertSubjectInfo {
		public String certSubject;
	}

	/**
	 * Carries only the id of a started job; JobDetails below adds its start time, subtype and
	 * state.
	 */
	public static class JobInfo {
		public String jobId;
	}

	public static class JobDetails {
		public String jobId;
		public Date startTime;
		public String subType;
		public String state;
	}

	public static class ExportInfo {
		public String sourceRepositoryName;
		public String sourceTenantAlias;
		public String targetRepositoryName;
		public String targetTenantAlias;
		public String sourceKey;
		public String targetKey;
		public String exportPath;
		/**
		 * An Integer, so a request can omit it and it stays null.
		 */
		public Integer splitSizeInMb;
		public Boolean synchronously;
	}

	public static class ImportInfo {
		public String sourceRepositoryName;
		public String sourceTenantAlias;
		public String targetRepositoryName;
		public String targetTenantAlias;
		public String sourceKey;
		public String targetKey;
		public String importPath;
		public Boolean synchronously;
		public Boolean stableIds;
		public Boolean changeRoot;
		public Boolean merge;
		public Boolean importTypes;
	}

	/** The caller is not allowed (wrong or missing key, forbidden remote call). */
	public static class RestSecurityException extends EcmInternalException {
		private static final long serialVersionUID = 1L;

		public RestSecurityException(String message) {
			super(message);
		}
	}

	/** A transport request failed; carries the HTTP status to answer with. */
	public static class RepoTransportException extends EcmInternalException {
		private static final long serialVersionUID = 1L;
		/**
		 * Kept in this class as well as passed to the superclass, so getHttpStatusCode answers
		 * from this field alone.
		 */
		private final int httpStatusCode;

		public RepoTransportException(String message, int httpStatusCode) {
			super(message, httpStatusCode);
			this.httpStatusCode = httpStatusCode;
		}

		public RepoTransportException(String message, int httpStatusCode, Throwable cause) {
			// The superclass receives the cause before the status code, which is the reverse of
			// this constructor's own parameter order.
			super(message, cause, httpStatusCode);
			this.httpStatusCode = httpStatusCode;
		}

		public int getHttpStatusCode() {
			return httpStatusCode;
		}
	}
}
