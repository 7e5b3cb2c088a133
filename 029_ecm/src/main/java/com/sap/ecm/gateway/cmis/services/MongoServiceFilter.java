/*
 * Wraps a MongoService so that it can serve as a CmisService. Each CMIS call reaches the wrapped
 * service between startMethod and stopMethod. Those two reject blocked repositories, take and
 * release a parallel-request slot, apply any configured delay, run detailed profiling and log
 * calls that exceed a per-kind time limit. Read calls raise the context's
 * no-reset-master-exception flag only for the service call. Object calls run through a private
 * twin that handles OutdatedRetentionNoHoldException: it deletes the object under an admin
 * context, retries after starting a write operation, or fails. Listing calls scan their results
 * for outdated entries, delete them and fetch again.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.exceptions.OutdatedRetentionNoHoldException;
import com.sap.ecm.gateway.commons.exceptions.TooManyVersionsException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.commons.util.WriteScope;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.gateway.mongo.repository.RetentionsAndHoldsHelper;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.gateway.multidc.MultiDcManager;
import com.sap.ecm.gateway.multidc.MultiDcManagerImpl;
import com.sap.ecm.gateway.simpledr.SimpleDrManager;
import com.sap.ecm.server.internal.AbstractTracer;

import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.data.BulkUpdateObjectIdAndChangeToken;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.FailedToDeleteData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderContainer;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.ObjectParentData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionList;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.commons.server.ObjectInfo;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

/**
 * Every public CMIS method has the same shape. It builds messageObjects naming the call for
 * slow-call logs, takes startTime from System.currentTimeMillis, calls startMethod inside try and
 * calls stopMethod in finally. That way the parallel slot is released and profiling ends even when
 * the wrapped service throws.
 */
public class MongoServiceFilter extends AbstractServiceEcm implements CmisService {

  /**
   * Prefix put before the repository id in each call's messageObjects. stopMethod hands these to
   * Tracer.getMessage when a call runs past its limit.
   */
  private static final String REPOSITORY_ID = "Repository ID: ";
  /**
   * The limit is in milliseconds, because stopMethod compares it with a difference of two
   * System.currentTimeMillis values. A write lasting 2500 ms exceeds 2000 and produces an info log
   * line; one lasting 1800 ms does not.
   */
  private static final long WRITE_TIME_BORDER = 2000;
  /**
   * Sixty-second limit. createDocument and create use it only when contentStream is non-null.
   * createDocumentFromSource, appendContentStream and setContentStream use it always.
   */
  private static final long CREATE_DOC_TIME_BORDER = 60000;
  /**
   * Limit of 500000 ms for reads, so a read is logged as slow only after more than 500 seconds.
   * close and getObjectInfo use it as well.
   */
  private static final long READ_TIME_BORDER = 500000;
  /**
   * Shared by every call site that reports through Tracer or AbstractTracer: block rejections,
   * retention failures, startMethod and stopMethod errors, and slow-call messages.
   */
  private static Logger logger = Logger.getLogger(MongoServiceFilter.class);

  /**
   * The wrapped service that every CMIS call ends in. Its context carries the per-call flags this
   * filter sets and clears: no-reset-master-exception, the outdated-retention check and the
   * alternative version strategy.
   */
  private MongoService mongoService;

  /**
   * The base class receives the wrapped service's context. getContext, used below for enrichment,
   * write-block checks and retention scans, comes from there.
   */
  public MongoServiceFilter(MongoService mongoService) {
    super(mongoService.getContext());
    this.mongoService = mongoService;
  }

  /**
   * Besides the block check that startMethod makes on the requested id, the blocking and delay
   * steps run again when the service returns a result. A null result skips both steps but is still
   * passed to the two enrichers.
   */
  @Override
  public RepositoryInfo getRepositoryInfo(String repositoryId, ExtensionsData exData) {
    Object[] messageObjects = { "getRepositoryInfo", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      RepositoryInfo result = null;
      try {
        // Set before the call and cleared in finally, so the flag covers exactly this service call
        // even when it throws. Every read below uses the same pairing.
        mongoService.getContext().setNoResetMasterException(true);
        result = mongoService.getRepositoryInfo(repositoryId, exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }

      if (result != null) {
        // Checks blocking against the id carried by the returned info, as a read. Only a full
        // tenant-repository block can throw here, never a write block.
        throwExceptionIfBlocked(result.getId(), false);

        // startMethod has already called delayIfConfigured for this repositoryId and tenant. This
        // call applies it again once a result exists.
        delayIfConfigured(repositoryId, mongoService.getContext().getTenant());
      }

      // Both enrichers see the result only after the block check has passed. A fresh
      // MultiDcManagerImpl is built for each call.
      SimpleDrManager.enrichResult(result, getContext());
      MultiDcManager multiDcManager = new MultiDcManagerImpl();
      multiDcManager.enrichRepositoryInfo(result, getContext());

      return result;
    } finally {
      // Uses READ_TIME_BORDER. If startMethod threw, startInfo is still null, so stopMethod
      // releases no parallel slot.
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);
    }
  }

  /**
   * Lists repositories without startMethod, because there is no single repository id to check or
   * gate. Profiling starts directly. Blocking is applied per entry: blocked repositories are
   * removed from the returned list rather than failing the call.
   */
  @Override
  public List<RepositoryInfo> getRepositoryInfos(ExtensionsData exData) {
    Object[] messageObjects = { "getRepositoryInfos" };

    long startTime = System.currentTimeMillis();
    try {
      mongoService.getContext().startDetailedProfiling(startTime, messageObjects);

      List<RepositoryInfo> result = null;
      try {
        mongoService.getContext().setNoResetMasterException(true);
        result = mongoService.getRepositoryInfos(exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }

      if (result != null) {
        // Account, tenant and user are read once and reused for the block check of every entry.
        String account = mongoService.getContext().getAccount();
        String tenant = mongoService.getContext().getTenant();
        String user = mongoService.getContext().getUsername();
        SystemDao systemDao = SystemDao.getInstance();
        // An explicit Iterator is used because entries are removed during the walk.
        // Iterator.remove needs the list from getRepositoryInfos to be modifiable.
        for (Iterator<RepositoryInfo> iterator = result.iterator(); iterator.hasNext();) {
          RepositoryInfo repInfo = iterator.next();

          // Each entry's delay is slept in turn, blocked entries included, before the block check.
          // With delays of 100, 0 and 200 configured for three repositories, the sleeps for 100
          // and 200 run one after the other inside this call.
          delayIfConfigured(repInfo.getId(), tenant);

          if (systemDao.isBlockedTenantRepo(account, repInfo.getId(), tenant, user)) {
            iterator.remove();
          }
        }
      }

      // Enrichment runs on the filtered list, so removed repositories are never enriched. A null
      // list from the service also reaches this point.
      SimpleDrManager.enrichResult(result, getContext());
      MultiDcManager multiDcManager = new MultiDcManagerImpl();
      multiDcManager.enrichRepositoryInfos(result, getContext());

      return result;
    } finally {
      // Null startInfo and repositoryId, since startMethod never ran and no parallel slot was
      // taken.
      stopMethod(null, null, startTime, messageObjects, READ_TIME_BORDER);
    }
  }

  /**
   * Plain pass-through read. startMethod does the block check and gating, and the no-reset flag
   * surrounds the service call. Type results get no retention handling.
   */
  @Override
  public TypeDefinitionList getTypeChildren(String repositoryId, String typeId,
      Boolean includePropertyDefinitions, BigInteger maxItems, BigInteger skipCount,
      ExtensionsData exData) {
    Object[] messageObjects = { "getTypeChildren", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      TypeDefinitionList children = null;
      try {
        mongoService.getContext().setNoResetMasterException(true);
        children =
            mongoService.getTypeChildren(repositoryId, typeId, includePropertyDefinitions, maxItems,
                skipCount, exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
      return children;
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);
    }
  }

  /**
   * The inner try returns directly. Both finally blocks still run in order: first the flag is
   * cleared, then stopMethod logs and ends profiling.
   */
  @Override
  public TypeDefinition getTypeDefinition(String repositoryId, String typeId, ExtensionsData exData) {
    Object[] messageObjects = { "getTypeDefinition", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      try {
        mongoService.getContext().setNoResetMasterException(true);
        return mongoService.getTypeDefinition(repositoryId, typeId, exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);
    }
  }

  /**
   * Another plain pass-through read of type definitions. depth and includePropertyDefinitions go
   * to the service unchanged.
   */
  @Override
  public List<TypeDefinitionContainer> getTypeDescendants(String repositoryId, String typeId,
      BigInteger depth, Boolean includePropertyDefinitions, ExtensionsData exData) {
    Object[] messageObjects = { "getTypeDescendants", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      List<TypeDefinitionContainer> result = null;
      try {
        mongoService.getContext().setNoResetMasterException(true);
        result =
            mongoService.getTypeDescendants(repositoryId, typeId, depth, includePropertyDefinitions,
                exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
      return result;
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);
    }
  }

  /**
   * Checked-out documents are returned as the service gives them. Unlike getChildren and query,
   * they are not scanned for outdated retention.
   */
  @Override
  public ObjectList getCheckedOutDocs(String repositoryId, String folderId, String filter,
      String orderBy, Boolean includeAllowableActions, IncludeRelationships includeRelationships,
      String renditionFilter, BigInteger maxItems, BigInteger skipCount, ExtensionsData exData) {
    Object[] messageObjects = { "getCheckedOutDocs", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      ObjectList result = null;
      try {
        mongoService.getContext().setNoResetMasterException(true);
        result =
            mongoService.getCheckedOutDocs(repositoryId, folderId, filter, orderBy,
                includeAllowableActions, includeRelationships, renditionFilter, maxItems,
                skipCount, exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
      return result;
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);
    }
  }

  /**
   * Returns a folder page with expired entries removed. The loop fetches, asks
   * RetentionsAndHoldsHelper for entries past retention with no holds, and returns only when that
   * list is empty. Otherwise it deletes them and fetches the same page again so they are gone from
   * the result.
   */
  @Override
  public ObjectInFolderList getChildren(String repositoryId, String folderId, String filter,
      String orderBy, Boolean includeAllowableActions, IncludeRelationships includeRelationships,
      String renditionFilter, Boolean includePathSegment, BigInteger maxItems, BigInteger skipCount,
      ExtensionsData exData) {
    Object[] messageObjects = { "getChildren", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      // Raised for the whole loop, refetches included, and lowered in the outer finally whatever
      // the outcome: return, exception or deletion failure.
      mongoService.getContext().getAdditionalContextInfo().setAlternativeVersionStrategy(true);
      while (true) {
        ObjectInFolderList result = null;
        try {
          mongoService.getContext().setNoResetMasterException(true);
          // A refetch repeats this call with the same maxItems and skipCount, so after deletions
          // the page position stays the same while its contents may shift.
          result =
              mongoService.getChildren(repositoryId, folderId, filter, orderBy,
                  includeAllowableActions, includeRelationships, renditionFilter,
                  includePathSegment, maxItems, skipCount, exData);
        } finally {
          mongoService.getContext().setNoResetMasterException(false);
        }

        // Derived from the page just read. An empty list ends the loop on this pass and the page
        // is returned unchanged.
        List<ObjectDataMongo> outDated =
            RetentionsAndHoldsHelper.returnOutdatedWithNoHolds(result, getContext());
        if (outDated.isEmpty()) {
          return result;
        }
        // Records how many entries this pass deletes. A page with three expired documents adds 3,
        // and any later pass adds its own count.
        addTransactionOperation("deleteOutdated", outDated.size());
        // Entries that the admin read no longer finds outdated stay in place. If the context was
        // not reading from slaves, the call ends in an exception. Otherwise a write operation is
        // started and the loop fetches again.
        deleteSecure(repositoryId, outDated, exData);
      }
    } finally {
      // The version-strategy flag is cleared before stopMethod. The transaction info is then
      // recorded with the elapsed time since startTime.
      mongoService.getContext().getAdditionalContextInfo().setAlternativeVersionStrategy(false);
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);

      String method = "MongoServiceFilter.getChildren()";
      // Recorded after stopMethod on every exit path, including exceptions; the method string
      // labels the entry.
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * Uses the same fetch, purge and refetch loop as getChildren, applied to the descendant tree,
   * without raising the alternative version strategy flag.
   */
  @Override
  public List<ObjectInFolderContainer> getDescendants(String repositoryId, String folderId,
      BigInteger depth, String filter, Boolean includeAllowableActions,
      IncludeRelationships includeRelationships, String renditionFilter, Boolean includePathSegment,
      ExtensionsData exData) {
    Object[] messageObjects = { "getDescendants", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      while (true) {
        List<ObjectInFolderContainer> descendants = null;
        try {
          mongoService.getContext().setNoResetMasterException(true);
          descendants =
              mongoService.getDescendants(repositoryId, folderId, depth, filter,
                  includeAllowableActions, includeRelationships, renditionFilter,
                  includePathSegment, exData);
        } finally {
          mongoService.getContext().setNoResetMasterException(false);
        }

        // The helper walks the returned containers. The loop exits only when nothing outdated
        // without holds remains in the tree it returns.
        List<ObjectDataMongo> outDated =
            RetentionsAndHoldsHelper.returnOutdatedWithNoHolds(descendants, getContext());
        if (outDated.isEmpty()) {
          return descendants;
        }
        addTransactionOperation("deleteOutdated", outDated.size());
        deleteSecure(repositoryId, outDated, exData);
      }
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);

      String method = "MongoServiceFilter.getDescendants()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * Pass-through read of a folder's parent. Only the no-reset flag and the start and stop
   * bookkeeping are added.
   */
  @Override
  public ObjectData getFolderParent(String repositoryId, String folderId, String filter,
      ExtensionsData exData) {
    Object[] messageObjects = { "getFolderParent", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      try {
        mongoService.getContext().setNoResetMasterException(true);
        return mongoService.getFolderParent(repositoryId, folderId, filter, exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);
    }
  }

  /**
   * Unlike getDescendants, the folder tree is returned without scanning for outdated entries.
   */
  @Override
  public List<ObjectInFolderContainer> getFolderTree(String repositoryId, String folderId,
      BigInteger depth, String filter, Boolean includeAllowableActions,
      IncludeRelationships includeRelationships, String renditionFilter, Boolean includePathSegment,
      ExtensionsData exData) {
    Object[] messageObjects = { "getFolderTree", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      List<ObjectInFolderContainer> result = null;
      try {
        mongoService.getContext().setNoResetMasterException(true);
        result =
            mongoService.getFolderTree(repositoryId, folderId, depth, filter,
                includeAllowableActions, includeRelationships, renditionFilter, includePathSegment,
                exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
      return result;
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);
    }
  }

  /**
   * The retention handling lives in getObjectParentsPrivate so that it can call itself for a
   * retry, while startMethod and stopMethod run just once around the whole attempt.
   */
  @Override
  public List<ObjectParentData> getObjectParents(String repositoryId, String objectId, String filter,
      Boolean includeAllowableActions, IncludeRelationships includeRelationships,
      String renditionFilter, Boolean includeRelativePathSegment, ExtensionsData exData) {
    Object[] messageObjects = { "getObjectParents", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      return getObjectParentsPrivate(repositoryId, objectId, filter, includeAllowableActions,
          includeRelationships, renditionFilter, includeRelativePathSegment, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);

      String method = "MongoServiceFilter.getObjectParents()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * Returns the parents. If the lookup hits an outdated object, one of three outcomes follows:
   * delete it and report not found, retry after a write operation when reads came from slaves, or
   * fail.
   */
  private List<ObjectParentData> getObjectParentsPrivate(String repositoryId, String objectId,
      String filter, Boolean includeAllowableActions, IncludeRelationships includeRelationships,
      String renditionFilter, Boolean includeRelativePathSegment, ExtensionsData exData) {
    try {
      // Raises setThrowExceptionIfOutdatedNoHolds on the context before the service call. The
      // catch below handles the OutdatedRetentionNoHoldException.
      activateOutdatedRetentionCheck();

      try {
        mongoService.getContext().setNoResetMasterException(true);
        return mongoService.getObjectParents(repositoryId, objectId, filter,
            includeAllowableActions, includeRelationships, renditionFilter,
            includeRelativePathSegment, exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
    } catch (OutdatedRetentionNoHoldException e) {
      // Counted before the delete is attempted, so the operation is recorded even when
      // deleteSecure ends up deleting nothing.
      addTransactionOperation("deleteOutdated", 1);
      // True means a fresh admin read confirmed the object as outdated with no hold and all its
      // versions were deleted. The caller therefore sees it as absent.
      if (deleteSecure(repositoryId, e, exData)) {
        throw new CmisObjectNotFoundException("object not found: " + objectId);
      }
      // Reached when no deletion happened, for example because the admin read shows a hold. A
      // retry happens only if reads came from slaves, after startWriteOperation. The recursion
      // repeats this whole catch if the exception comes again.
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);

        return getObjectParentsPrivate(repositoryId, objectId, filter, includeAllowableActions,
            includeRelationships, renditionFilter, includeRelativePathSegment, exData);
      }
      // The message uses the id carried by the exception, while the not-found message above names
      // the requested objectId.
      throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
          + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
    }
  }

  /**
   * Writes pass true to startMethod, so the write-block check applies as well as the full block.
   * The slow-call limit depends on whether content is uploaded.
   */
  @Override
  public String createDocument(String repositoryId, Properties properties, String folderId,
      ContentStream contentStream, VersioningState versioningState, List<String> policies,
      Acl addAces, Acl removeAces, ExtensionsData exData) {
    Object[] messageObjects = { "createDocument", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      return mongoService.createDocument(repositoryId, properties, folderId, contentStream,
          versioningState, policies, addAces, removeAces, exData);
    } finally {
      // Example: a creation with a content stream that takes 5000 ms stays under the 60000 limit
      // and is not logged. The same duration without content exceeds 2000 and is logged.
      long timeBorder = WRITE_TIME_BORDER;
      if (contentStream != null) {
        timeBorder = CREATE_DOC_TIME_BORDER;
      }
      stopMethod(startInfo, repositoryId, startTime, messageObjects, timeBorder);
    }
  }

  /**
   * Always uses CREATE_DOC_TIME_BORDER, whatever the arguments. The retention handling sits in the
   * private twin so that it can retry.
   */
  @Override
  public String createDocumentFromSource(String repositoryId, String sourceId,
      Properties properties, String folderId, VersioningState versioningState,
      List<String> policies, Acl addAces, Acl removeAces, ExtensionsData exData) {
    Object[] messageObjects = { "createDocumentFromSource", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      return createDocumentFromSourcePrivate(repositoryId, sourceId, properties, folderId,
          versioningState, policies, addAces, removeAces, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, CREATE_DOC_TIME_BORDER);

      String method = "MongoServiceFilter.createDocumentFromSource()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * The outdated object here is reached through the source, so the not-found message names
   * sourceId rather than anything created.
   */
  private String createDocumentFromSourcePrivate(String repositoryId, String sourceId,
      Properties properties, String folderId, VersioningState versioningState,
      List<String> policies, Acl addAces, Acl removeAces, ExtensionsData exData) {
    try {
      // Raised before the service call on every attempt, including recursive retries.
      activateOutdatedRetentionCheck();

      return mongoService.createDocumentFromSource(repositoryId, sourceId, properties, folderId,
          versioningState, policies, addAces, removeAces, exData);
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      if (deleteSecure(repositoryId, e, exData)) {
        throw new CmisObjectNotFoundException("object not found: " + sourceId);
      }
      // Retries only when reads came from slaves. Each retry first calls startWriteOperation with
      // WriteScope.ALL on the wrapped service's context.
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);

        return createDocumentFromSourcePrivate(repositoryId, sourceId, properties, folderId,
            versioningState, policies, addAces, removeAces, exData);
      }
      throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
          + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
    }
  }

  /**
   * Direct write with no retention wrapper. Blocking, gating and the 2000 ms slow-call limit come
   * from startMethod and stopMethod.
   */
  @Override
  public String createFolder(String repositoryId, Properties properties, String folderId,
      List<String> policies, Acl addAces, Acl removeAces, ExtensionsData exData) {
    Object[] messageObjects = { "createFolder", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      return mongoService.createFolder(repositoryId, properties, folderId, policies, addAces,
          removeAces, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * Same direct write path as createFolder, for policies.
   */
  @Override
  public String createPolicy(String repositoryId, Properties properties, String folderId,
      List<String> policies, Acl addAces, Acl removeAces, ExtensionsData exData) {
    Object[] messageObjects = { "createPolicy", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      return mongoService.createPolicy(repositoryId, properties, folderId, policies, addAces,
          removeAces, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * Same direct write path. Relationships take no folderId, so only the properties, policies and
   * ACEs are passed on.
   */
  @Override
  public String createRelationship(String repositoryId, Properties properties,
      List<String> policies, Acl addAces, Acl removeAces, ExtensionsData exData) {
    Object[] messageObjects = { "createRelationship", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      return mongoService.createRelationship(repositoryId, properties, policies, addAces,
          removeAces, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * Write with retention handling. The work happens in deleteContentStreamPrivate so that a retry
   * does not repeat startMethod.
   */
  @Override
  public void deleteContentStream(String repositoryId, Holder<String> objectId,
      Holder<String> changeToken, ExtensionsData exData) {
    Object[] messageObjects = { "deleteContentStream", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      deleteContentStreamPrivate(repositoryId, objectId, changeToken, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);

      String method = "MongoServiceFilter.deleteContentStream()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * objectId and changeToken are Holders handed unchanged to each attempt. The not-found message
   * reads the Holder's value at the moment of failure.
   */
  private void deleteContentStreamPrivate(String repositoryId, Holder<String> objectId,
      Holder<String> changeToken, ExtensionsData exData) {
    try {
      activateOutdatedRetentionCheck();

      mongoService.deleteContentStream(repositoryId, objectId, changeToken, exData);
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      // A successful delete of the outdated document turns this call into a not-found error, since
      // there is no content stream left to delete.
      if (deleteSecure(repositoryId, e, exData)) {
        throw new CmisObjectNotFoundException("object not found: " + objectId.getValue());
      }
      // The void twins use if/else where the returning twins fall through to a throw; both forms
      // behave the same.
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);

        deleteContentStreamPrivate(repositoryId, objectId, changeToken, exData);
      } else {
        throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
            + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
      }
    }
  }

  /**
   * Delegated directly, without the outdated-retention wrapper. The write-block check in
   * startMethod still applies.
   */
  @Override
  public void deleteObject(String repositoryId, String objectId, Boolean allVersions,
      ExtensionsData exData) {
    Object[] messageObjects = { "deleteObject", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      mongoService.deleteObject(repositoryId, objectId, allVersions, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * Whole-tree delete, also delegated directly. continueOnFailure and the FailedToDeleteData
   * result come from the service untouched.
   */
  @Override
  public FailedToDeleteData deleteTree(String repositoryId, String folderId, Boolean allVersions,
      UnfileObject unfileObjects, Boolean continueOnFailure, ExtensionsData exData) {
    Object[] messageObjects = { "deleteTree", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      return mongoService.deleteTree(repositoryId, folderId, allVersions, unfileObjects,
          continueOnFailure, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * Read with retention handling in getAllowableActionsPrivate. The transaction info is recorded
   * after stopMethod.
   */
  @Override
  public AllowableActions getAllowableActions(String repositoryId, String objectId,
      ExtensionsData exData) {
    Object[] messageObjects = { "getAllowableActions", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      return getAllowableActionsPrivate(repositoryId, objectId, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);

      String method = "MongoServiceFilter.getAllowableActions()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * The flag pairing sits inside the retention try, so the inner finally clears the flag before
   * the catch runs.
   */
  private AllowableActions getAllowableActionsPrivate(String repositoryId, String objectId,
      ExtensionsData exData) {
    try {
      activateOutdatedRetentionCheck();

      try {
        mongoService.getContext().setNoResetMasterException(true);
        return mongoService.getAllowableActions(repositoryId, objectId, exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      if (deleteSecure(repositoryId, e, exData)) {
        throw new CmisObjectNotFoundException("object not found: " + objectId);
      }
      // Without a successful delete, the only recovery is a retry after startWriteOperation, and
      // only when reads came from slaves.
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);
        return getAllowableActionsPrivate(repositoryId, objectId, exData);
      }
      throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
          + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
    }
  }

  /**
   * offset and length are passed to every attempt, retries included, so a retried read returns the
   * same range.
   */
  @Override
  public ContentStream getContentStream(String repositoryId, String objectId, String streamId,
      BigInteger offset, BigInteger length, ExtensionsData exData) {
    Object[] messageObjects = { "getContentStream", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      return getContentStreamPrivate(repositoryId, objectId, streamId, offset, length, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);

      String method = "MongoServiceFilter.getContentStream()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * Same retention pattern as the other object reads. A deleted outdated document becomes a
   * not-found error for objectId.
   */
  private ContentStream getContentStreamPrivate(String repositoryId, String objectId,
      String streamId, BigInteger offset, BigInteger length, ExtensionsData exData) {
    try {
      activateOutdatedRetentionCheck();

      try {
        mongoService.getContext().setNoResetMasterException(true);
        return mongoService.getContentStream(repositoryId, objectId, streamId, offset, length,
            exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      if (deleteSecure(repositoryId, e, exData)) {
        throw new CmisObjectNotFoundException("object not found: " + objectId);
      }
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);
        return getContentStreamPrivate(repositoryId, objectId, streamId, offset, length, exData);
      }
      throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
          + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
    }
  }

  /**
   * Read whose retention check runs in this filter on the fetched object rather than inside the
   * service call; see getObjectPrivate.
   */
  @Override
  public ObjectData getObject(String repositoryId, String objectId, String filter,
      Boolean includeAllowableActions, IncludeRelationships includeRelationships,
      String renditionFilter, Boolean includePolicyIds, Boolean includeAcl, ExtensionsData exData) {
    Object[] messageObjects = { "getObject", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      return getObjectPrivate(repositoryId, objectId, filter, includeAllowableActions,
          includeRelationships, renditionFilter, includePolicyIds, includeAcl, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);

      String method = "MongoServiceFilter.getObject()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * Fetches first, then raises the check and tests the fetched object with
   * throwExceptionIfOutdatedAndNoHold. Within this method the exception comes from that helper,
   * not from the fetch.
   */
  private ObjectData getObjectPrivate(String repositoryId, String objectId, String filter,
      Boolean includeAllowableActions, IncludeRelationships includeRelationships,
      String renditionFilter, Boolean includePolicyIds, Boolean includeAcl, ExtensionsData exData) {
    ObjectDataMongo objectDataMongo = null;
    try {
      mongoService.getContext().setNoResetMasterException(true);
      // The cast requires the service to return an ObjectDataMongo, which the helper and
      // deleteSecure then use.
      objectDataMongo =
          (ObjectDataMongo) mongoService.getObject(repositoryId, objectId, filter,
              includeAllowableActions, includeRelationships, renditionFilter, includePolicyIds,
              includeAcl, exData);
    } finally {
      mongoService.getContext().setNoResetMasterException(false);
    }

    try {
      // Raised after the fetch. The catch below covers only the helper's check of the object
      // already in hand.
      activateOutdatedRetentionCheck();

      RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(objectDataMongo,
          mongoService.getContext());

      return objectDataMongo;
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      if (deleteSecure(repositoryId, e, exData)) {
        throw new CmisObjectNotFoundException("object not found: " + objectId);
      }
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        // The retry repeats the fetch as well, now after startWriteOperation, and then checks the
        // new object.
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);

        return getObjectPrivate(repositoryId, objectId, filter, includeAllowableActions,
            includeRelationships, renditionFilter, includePolicyIds, includeAcl, exData);
      }
      throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
          + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
    }
  }

  /**
   * Path lookup with the same post-fetch check as getObject. The not-found message names the path,
   * because the caller supplied no object id.
   */
  @Override
  public ObjectData getObjectByPath(String repositoryId, String path, String filter,
      Boolean includeAllowableActions, IncludeRelationships includeRelationships,
      String renditionFilter, Boolean includePolicyIds, Boolean includeAcl, ExtensionsData exData) {
    Object[] messageObjects = { "getObjectByPath", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      return getObjectByPathPrivate(repositoryId, path, filter, includeAllowableActions,
          includeRelationships, renditionFilter, includePolicyIds, includeAcl, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);

      String method = "MongoServiceFilter.getObjectByPath()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * Like getObjectPrivate, but deleteSecure receives the exception, whose object id is the only id
   * available for the path-resolved object.
   */
  private ObjectData getObjectByPathPrivate(String repositoryId, String path, String filter,
      Boolean includeAllowableActions, IncludeRelationships includeRelationships,
      String renditionFilter, Boolean includePolicyIds, Boolean includeAcl, ExtensionsData exData) {
    ObjectDataMongo objectDataMongo = null;
    try {
      mongoService.getContext().setNoResetMasterException(true);
      objectDataMongo =
          (ObjectDataMongo) mongoService.getObjectByPath(repositoryId, path, filter,
              includeAllowableActions, includeRelationships, renditionFilter, includePolicyIds,
              includeAcl, exData);
    } finally {
      mongoService.getContext().setNoResetMasterException(false);
    }

    try {
      activateOutdatedRetentionCheck();

      RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(objectDataMongo,
          mongoService.getContext());

      return objectDataMongo;
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      if (deleteSecure(repositoryId, e, exData)) {
        throw new CmisObjectNotFoundException("object not found: " + path);
      }
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);

        return getObjectByPathPrivate(repositoryId, path, filter, includeAllowableActions,
            includeRelationships, renditionFilter, includePolicyIds, includeAcl, exData);
      }
      throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
          + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
    }
  }

  /**
   * Read with retention handling. Properties are returned as the service gives them once no
   * exception occurs.
   */
  @Override
  public Properties getProperties(String repositoryId, String objectId, String filter,
      ExtensionsData exData) {
    Object[] messageObjects = { "getProperties", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      return getPropertiesPrivate(repositoryId, objectId, filter, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);

      String method = "MongoServiceFilter.getProperties()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * Not-found means the admin delete succeeded. A retry is attempted only when reads came from
   * slaves.
   */
  private Properties getPropertiesPrivate(String repositoryId, String objectId, String filter,
      ExtensionsData exData) {
    try {
      activateOutdatedRetentionCheck();

      try {
        mongoService.getContext().setNoResetMasterException(true);
        return mongoService.getProperties(repositoryId, objectId, filter, exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      if (deleteSecure(repositoryId, e, exData)) {
        throw new CmisObjectNotFoundException("object not found: " + objectId);
      }
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);
        return getPropertiesPrivate(repositoryId, objectId, filter, exData);
      }
      throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
          + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
    }
  }

  /**
   * Pass-through read of renditions with paging arguments. There is no retention wrapper.
   */
  @Override
  public List<RenditionData> getRenditions(String repositoryId, String objectId,
      String renditionFilter, BigInteger maxItems, BigInteger skipCount, ExtensionsData exData) {
    Object[] messageObjects = { "getRenditions", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      try {
        mongoService.getContext().setNoResetMasterException(true);
        return mongoService.getRenditions(repositoryId, objectId, renditionFilter, maxItems,
            skipCount, exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);
    }
  }

  /**
   * Write with retention handling. The move runs in moveObjectPrivate so that a retry keeps a
   * single startMethod and stopMethod pair.
   */
  @Override
  public void moveObject(String repositoryId, Holder<String> objectId, String targetFolderId,
      String sourceFolderId, ExtensionsData exData) {
    Object[] messageObjects = { "moveObject", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);

      moveObjectPrivate(repositoryId, objectId, targetFolderId, sourceFolderId, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);

      String method = "MongoServiceFilter.moveObject()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * objectId is a Holder. The same Holder, with whatever value it holds at that point, is used for
   * the not-found message and for any retry.
   */
  private void moveObjectPrivate(String repositoryId, Holder<String> objectId,
      String targetFolderId, String sourceFolderId, ExtensionsData exData) {
    try {
      activateOutdatedRetentionCheck();

      mongoService.moveObject(repositoryId, objectId, targetFolderId, sourceFolderId, exData);
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      if (deleteSecure(repositoryId, e, exData)) {
        throw new CmisObjectNotFoundException("object not found: " + objectId.getValue());
      }
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);

        moveObjectPrivate(repositoryId, objectId, targetFolderId, sourceFolderId, exData);
      } else {
        throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
            + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
      }
    }
  }

  /**
   * Uses the content limit, as data is uploaded. isLastChunk and the content stream are handed
   * unchanged to every attempt.
   */
  @Override
  public void appendContentStream(String repositoryId, Holder<String> objectId,
      Holder<String> changeToken, ContentStream contentStream, boolean isLastChunk,
      ExtensionsData exData) {
    Object[] messageObjects = { "appendContentStream", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);

      appendContentStreamPrivate(repositoryId, objectId, changeToken, contentStream, isLastChunk,
          exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, CREATE_DOC_TIME_BORDER);

      String method = "MongoServiceFilter.appendContentStream()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * A retry sends the same contentStream object again. Whether it can still be read at that point
   * depends on the stream the caller passed.
   */
  private void appendContentStreamPrivate(String repositoryId, Holder<String> objectId,
      Holder<String> changeToken, ContentStream contentStream, boolean isLastChunk,
      ExtensionsData exData) {
    try {
      activateOutdatedRetentionCheck();

      mongoService.appendContentStream(repositoryId, objectId, changeToken, contentStream,
          isLastChunk, exData);
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      if (deleteSecure(repositoryId, e, exData)) {
        throw new CmisObjectNotFoundException("object not found: " + objectId.getValue());
      }
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);

        appendContentStreamPrivate(repositoryId, objectId, changeToken, contentStream, isLastChunk,
            exData);
      } else {
        throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
            + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
      }
    }
  }

  /**
   * Also uses the content limit. The overwrite flag and change token go unchanged to each attempt.
   */
  @Override
  public void setContentStream(String repositoryId, Holder<String> objectId, Boolean overwriteFlag,
      Holder<String> changeToken, ContentStream contentStream, ExtensionsData exData) {
    Object[] messageObjects = { "setContentStream", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);

      setContentStreamPrivate(repositoryId, objectId, overwriteFlag, changeToken, contentStream,
          exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, CREATE_DOC_TIME_BORDER);

      String method = "MongoServiceFilter.setContentStream()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * Same write retention pattern: delete and report not found, retry after a write operation when
   * reads came from slaves, or fail.
   */
  private void setContentStreamPrivate(String repositoryId, Holder<String> objectId,
      Boolean overwriteFlag, Holder<String> changeToken, ContentStream contentStream,
      ExtensionsData exData) {
    try {
      activateOutdatedRetentionCheck();

      mongoService.setContentStream(repositoryId, objectId, overwriteFlag, changeToken,
          contentStream, exData);
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      if (deleteSecure(repositoryId, e, exData)) {
        throw new CmisObjectNotFoundException("object not found: " + objectId.getValue());
      }
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);

        setContentStreamPrivate(repositoryId, objectId, overwriteFlag, changeToken, contentStream,
            exData);
      } else {
        throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
            + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
      }
    }
  }

  /**
   * Public but not part of CmisService. It takes no ExtensionsData, so null is passed wherever the
   * retention handling needs one.
   */
  public void changeDocumentToVersioningType(String repositoryId, String objectId) {
    Object[] messageObjects =
        { "changeDocumentToVersioningType", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);

      changeDocumentToVersioningTypePrivate(repositoryId, objectId);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);

      String method = "MongoServiceFilter.changeDocumentToVersioningType()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  private void changeDocumentToVersioningTypePrivate(String repositoryId, String objectId) {
    try {
      activateOutdatedRetentionCheck();

      mongoService.changeDocumentToVersioningType(repositoryId, objectId);
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      // exData is null here, so both deleteSecure and startWriteOperation run without extension
      // data.
      if (deleteSecure(repositoryId, e, null)) {
        throw new CmisObjectNotFoundException("object not found: " + objectId);
      }
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, null);

        changeDocumentToVersioningTypePrivate(repositoryId, objectId);
      } else {
        throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
            + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
      }
    }
  }

  /**
   * Write with retention handling. externalProperties are passed unchanged to each attempt.
   */
  @Override
  public void updateProperties(String repositoryId, Holder<String> objectId,
      Holder<String> changeToken, Properties externalProperties, ExtensionsData exData) {
    Object[] messageObjects = { "updateProperties", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);

      updatePropertiesPrivate(repositoryId, objectId, changeToken, externalProperties, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);

      String method = "MongoServiceFilter.updateProperties()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * The change token Holder is shared across attempts, so a retry sees any value an earlier
   * attempt stored in it.
   */
  private void updatePropertiesPrivate(String repositoryId, Holder<String> objectId,
      Holder<String> changeToken, Properties externalProperties, ExtensionsData exData) {
    try {
      activateOutdatedRetentionCheck();

      mongoService.updateProperties(repositoryId, objectId, changeToken, externalProperties, exData);
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      if (deleteSecure(repositoryId, e, exData)) {
        throw new CmisObjectNotFoundException("object not found: " + objectId.getValue());
      }
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);

        updatePropertiesPrivate(repositoryId, objectId, changeToken, externalProperties, exData);
      } else {
        throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
            + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
      }
    }
  }

  /**
   * Direct write without the retention wrapper. The write-block check still applies.
   */
  @Override
  public void cancelCheckOut(String repositoryId, String objectId, ExtensionsData exData) {
    Object[] messageObjects = { "cancelCheckOut", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      mongoService.cancelCheckOut(repositoryId, objectId, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * Check-in is delegated directly and always uses the 2000 ms limit, even when a content stream
   * is supplied.
   */
  @Override
  public void checkIn(String repositoryId, Holder<String> objectId, Boolean major,
      Properties properties, ContentStream contentStream, String checkinComment,
      List<String> policies, Acl addAces, Acl removeAces, ExtensionsData exData) {
    Object[] messageObjects = { "checkIn", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      mongoService.checkIn(repositoryId, objectId, major, properties, contentStream, checkinComment,
          policies, addAces, removeAces, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * A TooManyVersionsException from the first attempt leads to deleting the version ids it lists
   * and calling checkOutPrivate once more.
   */
  @Override
  public void checkOut(String repositoryId, Holder<String> objectId, ExtensionsData exData,
      Holder<Boolean> contentCopied) {
    Object[] messageObjects = { "checkOut", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);

      checkOutPrivate(repositoryId, objectId, exData, contentCopied);
    } catch (TooManyVersionsException e) {
      // remove the oldest versions, then retry once
      List<String> idsOfOldestVersions = e.getIdsOfOldestVersions();
      // The counter is recorded only for a non-empty list. With an empty list nothing is deleted
      // and the retry still runs.
      if (idsOfOldestVersions.size() > 0) {
        addTransactionOperation("deleteTooManyVersions", idsOfOldestVersions.size());
      }
      for (String next : idsOfOldestVersions) {
        // Deletes through the wrapped service directly, so these deletions bypass this filter's
        // block checks, timing and retention handling. allVersions and exData are null.
        mongoService.deleteObject(repositoryId, next, null, null);
      }

      // The retry sits inside the catch block, so a second TooManyVersionsException propagates to
      // the caller.
      checkOutPrivate(repositoryId, objectId, exData, contentCopied);
    } finally {
      // The single stopMethod and transaction entry also cover the version deletions and the
      // retry.
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);

      String method = "MongoServiceFilter.checkOut()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * Handles only the retention exception. TooManyVersionsException passes through to checkOut.
   */
  private void checkOutPrivate(String repositoryId, Holder<String> objectId, ExtensionsData exData,
      Holder<Boolean> contentCopied) {
    try {
      activateOutdatedRetentionCheck();

      mongoService.checkOut(repositoryId, objectId, exData, contentCopied);
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      if (deleteSecure(repositoryId, e, exData)) {
        throw new CmisObjectNotFoundException("object not found: " + objectId.getValue());
      }
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);

        checkOutPrivate(repositoryId, objectId, exData, contentCopied);
      } else {
        throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
            + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
      }
    }
  }

  /**
   * Read with retention handling. Both objectId and versionSeriesId reach the service.
   */
  @Override
  public List<ObjectData> getAllVersions(String repositoryId, String objectId,
      String versionSeriesId, String filter, Boolean includeAllowableActions, ExtensionsData exData) {
    Object[] messageObjects = { "getAllVersions", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      return getAllVersionsPrivate(repositoryId, objectId, versionSeriesId, filter,
          includeAllowableActions, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);

      String method = "MongoServiceFilter.getAllVersions()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * The no-reset flag is cleared by the inner finally before the retention catch runs.
   */
  private List<ObjectData> getAllVersionsPrivate(String repositoryId, String objectId,
      String versionSeriesId, String filter, Boolean includeAllowableActions, ExtensionsData exData) {
    try {
      activateOutdatedRetentionCheck();

      List<ObjectData> result = null;
      try {
        mongoService.getContext().setNoResetMasterException(true);
        result =
            mongoService.getAllVersions(repositoryId, objectId, versionSeriesId, filter,
                includeAllowableActions, exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }

      return result;
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      if (deleteSecure(repositoryId, e, exData)) {
        // The not-found message carries both arguments, since the series may be addressed by
        // either.
        String message = "object not found: " + objectId + " - version series: " + versionSeriesId;
        throw new CmisObjectNotFoundException(message);
      }
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);

        return getAllVersionsPrivate(repositoryId, objectId, versionSeriesId, filter,
            includeAllowableActions, exData);
      }
      throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
          + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
    }
  }

  /**
   * Same post-fetch retention check as getObject, applied to the object of the latest version.
   */
  @Override
  public ObjectData getObjectOfLatestVersion(String repositoryId, String objectId,
      String versionSeriesId, Boolean major, String filter, Boolean includeAllowableActions,
      IncludeRelationships includeRelationships, String renditionFilter, Boolean includePolicyIds,
      Boolean includeAcl, ExtensionsData exData) {
    Object[] messageObjects = { "getObjectOfLatestVersion", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      return getObjectOfLatestVersionPrivate(repositoryId, objectId, versionSeriesId, major, filter,
          includeAllowableActions, includeRelationships, renditionFilter, includePolicyIds,
          includeAcl, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);

      String method = "MongoServiceFilter.getObjectOfLatestVersion()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * Fetch first with the no-reset flag, then test the fetched object. A retry repeats both steps
   * after startWriteOperation.
   */
  private ObjectData getObjectOfLatestVersionPrivate(String repositoryId, String objectId,
      String versionSeriesId, Boolean major, String filter, Boolean includeAllowableActions,
      IncludeRelationships includeRelationships, String renditionFilter, Boolean includePolicyIds,
      Boolean includeAcl, ExtensionsData exData) {
    ObjectDataMongo objectDataMongo = null;
    try {
      mongoService.getContext().setNoResetMasterException(true);
      objectDataMongo =
          (ObjectDataMongo) mongoService.getObjectOfLatestVersion(repositoryId, objectId,
              versionSeriesId, major, filter, includeAllowableActions, includeRelationships,
              renditionFilter, includePolicyIds, includeAcl, exData);
    } finally {
      mongoService.getContext().setNoResetMasterException(false);
    }

    try {
      activateOutdatedRetentionCheck();

      RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(objectDataMongo,
          mongoService.getContext());
      return objectDataMongo;
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      if (deleteSecure(repositoryId, e, exData)) {
        throw new CmisObjectNotFoundException("object not found: " + objectId);
      }
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);

        return getObjectOfLatestVersionPrivate(repositoryId, objectId, versionSeriesId, major,
            filter, includeAllowableActions, includeRelationships, renditionFilter, includePolicyIds,
            includeAcl, exData);
      }
      throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
          + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
    }
  }

  /**
   * Read with retention handling in the private twin. major selects between major and any latest
   * version in the service call.
   */
  @Override
  public Properties getPropertiesOfLatestVersion(String repositoryId, String objectId,
      String versionSeriesId, Boolean major, String filter, ExtensionsData exData) {
    Object[] messageObjects = { "getPropertiesOfLatestVersion", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      return getPropertiesOfLatestVersionPrivate(repositoryId, objectId, versionSeriesId, major,
          filter, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);

      String method = "MongoServiceFilter.getPropertiesOfLatestVersion()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * Unlike the other reads, this service call runs without setting setNoResetMasterException.
   */
  private Properties getPropertiesOfLatestVersionPrivate(String repositoryId, String objectId,
      String versionSeriesId, Boolean major, String filter, ExtensionsData exData) {
    try {
      activateOutdatedRetentionCheck();

      return mongoService.getPropertiesOfLatestVersion(repositoryId, objectId, versionSeriesId,
          major, filter, exData);
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      if (deleteSecure(repositoryId, e, exData)) {
        String message =
            "object not found: " + objectId + " - version id: " + versionSeriesId;
        throw new CmisObjectNotFoundException(message);
      }
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);

        return getPropertiesOfLatestVersionPrivate(repositoryId, objectId, versionSeriesId, major,
            filter, exData);
      }
      throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
          + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
    }
  }

  /**
   * changeLogToken is a Holder passed straight to the service. Changes are returned without a
   * retention scan.
   */
  @Override
  public ObjectList getContentChanges(String repositoryId, Holder<String> changeLogToken,
      Boolean includeProperties, String filter, Boolean includePolicyIds, Boolean includeAcl,
      BigInteger maxItems, ExtensionsData exData) {
    Object[] messageObjects = { "getContentChanges", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      ObjectList result = null;
      try {
        mongoService.getContext().setNoResetMasterException(true);
        result =
            mongoService.getContentChanges(repositoryId, changeLogToken, includeProperties, filter,
                includePolicyIds, includeAcl, maxItems, exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
      return result;
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);
    }

  }

  /**
   * messageObjects also carries the statement text, so the log line for a slow query shows what
   * was run.
   */
  @Override
  public ObjectList query(String repositoryId, String statement, Boolean searchAllVersions,
      Boolean includeAllowableActions, IncludeRelationships includeRelationships,
      String renditionFilter, BigInteger maxItems, BigInteger skipCount, ExtensionsData exData) {
    Object[] messageObjects =
        { "query", REPOSITORY_ID + repositoryId, "query: " + statement };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      // Uses the purge-and-refetch loop from getChildren, with an extra early exit for results
      // that the retention scan cannot handle.
      while (true) {
        ObjectList result = null;
        try {
          mongoService.getContext().setNoResetMasterException(true);
          result =
              mongoService.query(repositoryId, statement, searchAllVersions,
                  includeAllowableActions, includeRelationships, renditionFilter, maxItems,
                  skipCount, exData);
        } finally {
          mongoService.getContext().setNoResetMasterException(false);
        }

        // Empty results, and results whose first entry is not an ObjectDataMongo, are returned
        // unscanned. Only the first entry's type is checked.
        List<ObjectData> resultObjects = result.getObjects();
        if (resultObjects.isEmpty() || !(resultObjects.get(0) instanceof ObjectDataMongo)) {
          return result;
        }

        // maxItems and skipCount are reused on each refetch, so the query reads the same page
        // position after deletions.
        List<ObjectDataMongo> outDated =
            RetentionsAndHoldsHelper.returnOutdatedWithNoHolds(result, getContext());
        if (outDated.isEmpty()) {
          return result;
        }
        addTransactionOperation("deleteOutdated", outDated.size());
        // Undeletable entries raise an exception unless reads came from slaves. In that case a
        // write operation is started before the next pass.
        deleteSecure(repositoryId, outDated, exData);
      }
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);

      String method = "MongoServiceFilter.query()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * Direct write. allVersions is passed as given and no retention handling applies.
   */
  @Override
  public void addObjectToFolder(String repositoryId, String objectId, String folderId,
      Boolean allVersions, ExtensionsData exData) {
    Object[] messageObjects = { "addObjectToFolder", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      mongoService.addObjectToFolder(repositoryId, objectId, folderId, allVersions, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * Direct write, mirroring addObjectToFolder.
   */
  @Override
  public void removeObjectFromFolder(String repositoryId, String objectId, String folderId,
      ExtensionsData exData) {
    Object[] messageObjects = { "removeObjectFromFolder", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      mongoService.removeObjectFromFolder(repositoryId, objectId, folderId, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * Pass-through read of relationships with the no-reset flag. Results are not scanned.
   */
  @Override
  public ObjectList getObjectRelationships(String repositoryId, String objectId,
      Boolean includeSubRelationshipTypes, RelationshipDirection relationshipDirection,
      String typeId, String filter, Boolean includeAllowableActions, BigInteger maxItems,
      BigInteger skipCount, ExtensionsData exData) {
    Object[] messageObjects = { "getObjectRelationships", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      try {
        mongoService.getContext().setNoResetMasterException(true);
        return mongoService.getObjectRelationships(repositoryId, objectId,
            includeSubRelationshipTypes, relationshipDirection, typeId, filter,
            includeAllowableActions, maxItems, skipCount, exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);
    }
  }

  /**
   * Six-argument ACL change, delegated directly with the write limit.
   */
  @Override
  public Acl applyAcl(String repositoryId, String objectId, Acl addAces, Acl removeAces,
      AclPropagation aclPropagation, ExtensionsData exData) {
    Object[] messageObjects = { "applyAcl", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      return mongoService.applyAcl(repositoryId, objectId, addAces, removeAces, aclPropagation,
          exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * Read with retention handling in getAclPrivate, then transaction info after stopMethod.
   */
  @Override
  public Acl getAcl(String repositoryId, String objectId, Boolean onlyBasicPermissions,
      ExtensionsData exData) {
    Object[] messageObjects = { "getAcl", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      return getAclPrivate(repositoryId, objectId, onlyBasicPermissions, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);

      String method = "MongoServiceFilter.getAcl()";
      addTransactionInfo(repositoryId, startTime, method);
    }
  }

  /**
   * The same three outcomes as the other object reads. The not-found message names objectId.
   */
  private Acl getAclPrivate(String repositoryId, String objectId, Boolean onlyBasicPermissions,
      ExtensionsData exData) {
    try {
      activateOutdatedRetentionCheck();

      try {
        mongoService.getContext().setNoResetMasterException(true);
        return mongoService.getAcl(repositoryId, objectId, onlyBasicPermissions, exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
    } catch (OutdatedRetentionNoHoldException e) {
      addTransactionOperation("deleteOutdated", 1);
      if (deleteSecure(repositoryId, e, exData)) {
        throw new CmisObjectNotFoundException("object not found: " + objectId);
      }
      if (mongoService.getContext().isReadMetaDataFromSlaves()) {
        mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);

        return getAclPrivate(repositoryId, objectId, onlyBasicPermissions, exData);
      }
      throw Tracer.createCmisRuntimeException("Problem accessing outdated object: "
          + e.getObjectId(), repositoryId, mongoService.getContext(), e, logger);
    }
  }

  /**
   * Direct write with no retention wrapper.
   */
  @Override
  public void applyPolicy(String repositoryId, String policyId, String objectId,
      ExtensionsData exData) {
    Object[] messageObjects = { "applyPolicy", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      mongoService.applyPolicy(repositoryId, policyId, objectId, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * Pass-through read of applied policies with the no-reset flag.
   */
  @Override
  public List<ObjectData> getAppliedPolicies(String repositoryId, String objectId, String filter,
      ExtensionsData exData) {
    Object[] messageObjects = { "getAppliedPolicies", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, false);
      try {
        mongoService.getContext().setNoResetMasterException(true);
        return mongoService.getAppliedPolicies(repositoryId, objectId, filter, exData);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, READ_TIME_BORDER);
    }
  }

  /**
   * Direct write, mirroring applyPolicy.
   */
  @Override
  public void removePolicy(String repositoryId, String policyId, String objectId,
      ExtensionsData exData) {
    Object[] messageObjects = { "removePolicy", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      mongoService.removePolicy(repositoryId, policyId, objectId, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * This overload logs under the same name, applyAcl, as the six-argument one, so slow-call lines
   * cannot tell the two apart.
   */
  @Override
  public Acl applyAcl(String repositoryId, String objectId, Acl aces, AclPropagation aclPropagation) {
    Object[] messageObjects = { "applyAcl", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      return mongoService.applyAcl(repositoryId, objectId, aces, aclPropagation);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * Closes the wrapped service without startMethod, so no block check applies. stopMethod still
   * ends profiling and logs a close slower than the read limit.
   */
  @Override
  public void close() {
    Object[] messageObjects = { "close" };

    long startTime = System.currentTimeMillis();
    try {
      mongoService.close();
    } finally {
      stopMethod(null, null, startTime, messageObjects, READ_TIME_BORDER);
    }
  }

  /**
   * Same limit choice as createDocument: CREATE_DOC_TIME_BORDER when content is supplied,
   * WRITE_TIME_BORDER otherwise.
   */
  @Override
  public String create(String repositoryId, Properties properties, String folderId,
      ContentStream contentStream, VersioningState versioningState, List<String> policies,
      ExtensionsData exData) {
    Object[] messageObjects = { "create", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      return mongoService.create(repositoryId, properties, folderId, contentStream, versioningState,
          policies, exData);
    } finally {
      long timeBorder = WRITE_TIME_BORDER;
      if (contentStream != null) {
        timeBorder = CREATE_DOC_TIME_BORDER;
      }
      stopMethod(startInfo, repositoryId, startTime, messageObjects, timeBorder);
    }
  }

  /**
   * Direct write without the retention wrapper.
   */
  @Override
  public void deleteObjectOrCancelCheckOut(String repositoryId, String objectId,
      Boolean allVersions, ExtensionsData exData) {
    Object[] messageObjects = { "deleteObjectOrCancelCheckOut", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      mongoService.deleteObjectOrCancelCheckOut(repositoryId, objectId, allVersions, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * Skips startMethod entirely, so there is no block check, no parallel gate and no delay.
   * stopMethod gets null startInfo and releases nothing.
   */
  @Override
  public ObjectInfo getObjectInfo(String repositoryId, String objectId) {
    Object[] messageObjects = { "getObjectInfo", REPOSITORY_ID + repositoryId };

    long startTime = System.currentTimeMillis();
    try {
      try {
        mongoService.getContext().setNoResetMasterException(true);
        return mongoService.getObjectInfo(repositoryId, objectId);
      } finally {
        mongoService.getContext().setNoResetMasterException(false);
      }
    } finally {
      stopMethod(null, repositoryId, startTime, messageObjects, READ_TIME_BORDER);
    }
  }

  /**
   * Type creation is treated as a write, so the write-block check applies.
   */
  @Override
  public TypeDefinition createType(String repositoryId, TypeDefinition typeDefinition,
      ExtensionsData exData) {
    Object[] messageObjects = { "createType", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      return mongoService.createType(repositoryId, typeDefinition, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * Type deletion, a direct write.
   */
  @Override
  public void deleteType(String repositoryId, String typeId, ExtensionsData exData) {
    Object[] messageObjects = { "deleteType", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      mongoService.deleteType(repositoryId, typeId, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * Type update, a direct write.
   */
  @Override
  public TypeDefinition updateType(String repositoryId, TypeDefinition typeDefinition,
      ExtensionsData exData) {
    Object[] messageObjects = { "updateType", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      return mongoService.updateType(repositoryId, typeDefinition, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }
  
  /**
   * The bulk update passes the id and token list through unchanged and returns the service's list.
   * No retention handling applies.
   */
  @Override
  public List<BulkUpdateObjectIdAndChangeToken> bulkUpdateProperties(String repositoryId,
      List<BulkUpdateObjectIdAndChangeToken> objectIdsAndChangeTokens, Properties properties,
      List<String> addSecondaryTypeIds, List<String> removeSecondaryTypeIds, ExtensionsData exData) {
    Object[] messageObjects = { "bulkUpdateProperties", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      return mongoService.bulkUpdateProperties(repositoryId, objectIdsAndChangeTokens, properties,
          addSecondaryTypeIds, removeSecondaryTypeIds, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  /**
   * Direct write for items, shaped like createFolder.
   */
  @Override
  public String createItem(String repositoryId, Properties properties, String folderId,
      List<String> policies, Acl addAces, Acl removeAces, ExtensionsData exData) {
    Object[] messageObjects = { "createItem", REPOSITORY_ID + repositoryId };

    ServiceFilterStartInfo startInfo = null;
    long startTime = System.currentTimeMillis();
    try {
      startInfo = startMethod(repositoryId, messageObjects, startTime, true);
      return mongoService.createItem(repositoryId, properties, folderId, policies, addAces,
          removeAces, exData);
    } finally {
      stopMethod(startInfo, repositoryId, startTime, messageObjects, WRITE_TIME_BORDER);
    }
  }

  // PRIVATE METHODS //////////////////////////////////////////////////

  private ServiceFilterStartInfo startMethod(String repositoryId, Object[] messageObjects,
      long startTime, boolean isWriteOperation) {
    // Blocking is checked before ParallelRequestChecker.enter. A blocked repository therefore
    // throws without taking a slot, and the caller's null startInfo correctly skips the release.
    throwExceptionIfBlocked(repositoryId, isWriteOperation);

    EcmContext context = mongoService.getContext();
    // enter reports whether this request took a restricted slot. That boolean is all
    // ServiceFilterStartInfo keeps, and stopMethod releases only when it is true.
    boolean hasRestrictedParallelRequests =
        ParallelRequestChecker.enter(repositoryId, context.getTenant());
    // Failures in profiling or the delay are logged and swallowed, so that startMethod returns a
    // ServiceFilterStartInfo once enter has run. A throw here would leave startInfo null in the
    // caller and skip the release.
    try {
      context.startDetailedProfiling(startTime, messageObjects);

      // Runs after enter, so a delayed request holds its parallel slot while it sleeps.
      delayIfConfigured(repositoryId, context.getTenant());
    } catch (Exception e) {
      AbstractTracer.logErrorIfExceptionNotNull(logger, "startMethod", e, repositoryId, context);
    }

    return new ServiceFilterStartInfo(hasRestrictedParallelRequests);
  }

  /**
   * A full tenant-repository block rejects reads and writes alike and is checked first. The write
   * block is consulted only for writes, so reads still pass while writes are blocked.
   */
  private void throwExceptionIfBlocked(String repositoryId, boolean isWriteOperation) {
    String tenant = mongoService.getContext().getTenant();
    String user = mongoService.getContext().getUsername();
    String account = mongoService.getContext().getAccount();
    // Account, tenant and user come from the wrapped service's context. The write-block check is
    // instead given getContext().
    if (SystemDao.getInstance().isBlockedTenantRepo(account, repositoryId, tenant, user)) {
      throw Tracer.createInvalidArgumentException("tenant repository currently blocked",
          repositoryId, mongoService.getContext(), null);
    } else if (isWriteOperation
        && MongoServiceFilterWriteBlock.isWriteBlocked(account, repositoryId, tenant, getContext())) {
      throw Tracer.createInvalidArgumentException("tenant repository currently blocked for writes",
          repositoryId, mongoService.getContext(), null);
    }
  }

  /**
   * Looks up a per-repository, per-tenant delay. Null or non-positive values mean no delay: null,
   * 0 or -5 return at once, while 300 leads to EcmUtils.sleep(300).
   */
  private void delayIfConfigured(String repositoryId, String tenant) {
    Long delay = SystemDao.getInstance().getDelayedOfTenantRepo(repositoryId, tenant);
    if (delay != null && delay > 0) {
      EcmUtils.sleep(delay);
    }
  }

  /**
   * Only sets the flag to true. Each private twin calls this at the start of every attempt,
   * retries included.
   */
  private void activateOutdatedRetentionCheck() {
    mongoService.getContext().getAdditionalContextInfo().setThrowExceptionIfOutdatedNoHolds(true);
  }

  /**
   * Uses the id named in the exception, which may differ from the id the caller requested.
   */
  private boolean deleteSecure(String repositoryId, OutdatedRetentionNoHoldException e,
      ExtensionsData exData) {
    return deleteSecure(repositoryId, e.getObjectId(), exData);
  }

  /**
   * Tries each outdated entry and keeps the id of the last one that could not be deleted. With
   * entries a, b and c where a and c fail, undeleteId ends as c.
   */
  private void deleteSecure(String repositoryId, List<ObjectDataMongo> outDated,
      ExtensionsData exData) {
    // Read before the loop, because each successful single delete calls startWriteOperation on
    // this same context.
    boolean isReadFromSlavesBefore = mongoService.getContext().isReadMetaDataFromSlaves();
    String undeleteId = null;

    for (ObjectDataMongo objectDataMongo : outDated) {
      if (!deleteSecure(repositoryId, objectDataMongo.getId(), exData)) {
        undeleteId = objectDataMongo.getId();
      }
    }

    // If every entry was deleted, nothing more happens here and the caller's loop refetches.
    if (undeleteId != null) {
      // A failure while the context was not reading from slaves throws, naming the remembered id.
      if (!isReadFromSlavesBefore) {
        throw Tracer.createCmisRuntimeException("Problem accessing outdated object: " + undeleteId,
            repositoryId, mongoService.getContext(), null, logger);
      }

      // Otherwise a single write operation is started for the whole batch before the caller
      // refetches.
      mongoService.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);
    }
  }

  /**
   * Re-reads the object with an admin context built from the user's tenant and its copied master
   * counter. The delete decision rests on this read, not on the data that flagged the object.
   */
  private boolean deleteSecure(String repositoryId, String objectId, ExtensionsData exData) {
    EcmContext userContext = mongoService.getContext();
    EcmContext adminContext =
        EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(userContext.getTenant(),
            userContext);
    MongoService adminMongoService = new MongoService(adminContext);
    // All filter and include arguments are null and the result is cast to ObjectDataMongo, which
    // the retention test and the audit fields need.
    ObjectDataMongo objectDataMongo =
        (ObjectDataMongo) adminMongoService.getObject(repositoryId, objectId, null, null, null,
            null, null, null, null);

    // Judged against the current time at this moment, so an object whose retention has just
    // expired counts as outdated.
    if (RetentionsAndHoldsHelper.isOutdatedNoHold(objectDataMongo, System.currentTimeMillis())) {
      // allVersions is true, so the whole version series is deleted, not just this version.
      adminMongoService.deleteObject(repositoryId, objectId, true, exData);

      // The name and destruction date are read from the object fetched before the delete, for the
      // audit entry that follows.
      String name = (String) objectDataMongo.getFirstValueOrNull("cmis:name");
      GregorianCalendar destructionDate =
          (GregorianCalendar) objectDataMongo
              .getFirstValueOrNullIncludeOriginalData("cmis:rm_destructionDate");
      AuditLog.oudatedRetentionDocDeleted(repositoryId, userContext.getTenant(), objectId, name,
          destructionDate.toString());
      // The user's context, not the admin one, receives startWriteOperation after a delete.
      userContext.startWriteOperation(repositoryId, WriteScope.ALL, exData);
      return true;
    }
    // False means the fresh read did not find the object outdated with no hold, which leaves the
    // caller to retry or fail.
    return false;
  }

  private void stopMethod(ServiceFilterStartInfo startInfo, String repositoryId, long startTime,
      Object[] messageObjects, long readTimeBorder) {
    // Runs in every public method's finally. Its own try/catch logs any failure, so stopMethod
    // cannot replace the method's return value or exception.
    try {
      // Releases only when startMethod ran and took a restricted slot. A null startInfo comes from
      // calls that skipped startMethod or failed before it returned.
      if (startInfo != null && startInfo.hasRestrictedParallelRequests()) {
        ParallelRequestChecker.release(repositoryId, mongoService.getContext().getTenant());
      }
      long currentTimeMillis = System.currentTimeMillis();
      // Example: startTime 1000 and now 3500 give a duration of 2500, which exceeds
      // WRITE_TIME_BORDER but not CREATE_DOC_TIME_BORDER.
      long duration = currentTimeMillis - startTime;
      if (duration > readTimeBorder) {
        // Only slow calls build the message, from messageObjects such as the method name and the
        // prefixed repository id.
        StringBuffer message = Tracer.getMessage(logger, messageObjects);
        AbstractTracer.logInfo(logger, "Duration: " + duration + "\n" + message.toString(), null,
            null, true, mongoService.getContext());
      }

      // Reuses currentTimeMillis so that profiling stops at the same instant used for the
      // duration.
      mongoService.getContext().stopDetailedProfiling(currentTimeMillis);
    } catch (Exception e) {
      AbstractTracer.logError(logger, "MongoServiceFilter.stopMethod(startInfo, ...)", e, null,
          null);
    }
  }

  /**
   * Builds a filter whose wrapped service runs under an admin context for the given context's
   * tenant, with the master counter copied, as deleteSecure does. Calls through it still pass
   * startMethod and stopMethod.
   */
  public static MongoServiceFilter getServiceFilterWithAdminContext(EcmContext context) {
    EcmContext adminContext =
        EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(context.getTenant(),
            context);
    MongoService mongoService = new MongoService(adminContext);
    MongoServiceFilter result = new MongoServiceFilter(mongoService);
    return result;
  }
}
