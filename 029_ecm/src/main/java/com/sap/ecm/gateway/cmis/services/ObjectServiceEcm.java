/*
 * Implements the CMIS object service on a MongoDB-backed repository. It covers creating documents
 * and folders, copying documents, deleting single objects, versions or whole folder trees,
 * reading, setting, appending and deleting content streams, moving objects, and updating
 * properties one object at a time or in bulk, plus a few full-text and type-conversion maintenance
 * calls. Most write paths load the object through getObject with an ACL check and then validate
 * its type, retention, hold and change token. They block the parent or latest version with
 * blockAndSaveIfNotBlocked, write the change and a change log entry, then release it with
 * prepareForUnblock and unblockAndSaveNoPreparation and queue a search index update. Content bytes
 * are written before the metadata, and a contentReferenced flag decides whether new bytes are
 * deleted again when the metadata step fails.
 */
package com.sap.ecm.gateway.cmis.services;

import com.mongodb.MongoException;
import com.sap.ecm.gateway.commons.acl.AclEngine;
import com.sap.ecm.gateway.commons.exceptions.BlockedException;
import com.sap.ecm.gateway.commons.exceptions.NameAlreadyExistsException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlManager;
import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlWritesInfo;
import com.sap.ecm.gateway.commons.resourcecontrol.ResourceControlInputStream;
import com.sap.ecm.gateway.commons.util.BlockPreventer;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.ContentInputStream;
import com.sap.ecm.gateway.commons.util.ContentProperties;
import com.sap.ecm.gateway.commons.util.DocCollectionType;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmLastModifiedContentStream;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Path;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.acls.AclHelper;
import com.sap.ecm.gateway.data.baseobjects.NonRecursiveObjectDataTreeTraverser;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.gateway.data.property.AbstractPropertyMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.property.PropertyIdMongo;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.data.typedefinition.DocumentTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.FolderTypeDefinitionMongo;
import com.sap.ecm.gateway.filecontent.ContentPropertiesImpl;
import com.sap.ecm.gateway.filecontent.FinalizedInputStream;
import com.sap.ecm.gateway.filecontent.TemporaryFileWriterThread;
import com.sap.ecm.gateway.fulltext.PersistenceBackendType;
import com.sap.ecm.gateway.mongo.db.TypeCache;
import com.sap.ecm.gateway.mongo.fulltext.PersistenceWrapper;
import com.sap.ecm.gateway.mongo.fulltext.SearchPathAdapter;
import com.sap.ecm.gateway.mongo.repository.DataCleanerSynchronizer;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.RepositoryUtil;
import com.sap.ecm.gateway.mongo.repository.RetentionsAndHoldsHelper;
import com.sap.ecm.gateway.mongo.repository.StatisticsCacheSynchronizer;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.gateway.mongo.repository.TypeAndPropertiesValidatorEcm;
import com.sap.ecm.gateway.simpledr.SimpleDrDirectReplication;
import com.sap.ecm.gateway.simpledr.SimpleDrManager;
import com.sap.ecm.gateway.transfer.TransferManager;
import com.sap.ecm.server.internal.AbstractTracer;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.data.BulkUpdateObjectIdAndChangeToken;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.FailedToDeleteData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyId;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.ChangeType;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisContentAlreadyExistsException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisStreamNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisVersioningException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.BulkUpdateObjectIdAndChangeTokenImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.LastModifiedContentStreamImpl;
import org.apache.chemistry.opencmis.commons.server.ObjectInfo;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.chemistry.opencmis.commons.spi.ObjectService;
import org.apache.log4j.Logger;

/**
 * Each operation reads tenant, user and mode flags from getContext(), inherited from
 * AbstractServiceEcm. The transport, transfer and simple-DR contexts change how ids, audit
 * properties and version labels are chosen in the creation helpers below.
 */
public class ObjectServiceEcm extends AbstractServiceEcm implements ObjectService {

  private static Logger logger = Logger.getLogger(ObjectServiceEcm.class.getName());

  /**
   * Facade used for most primary type definitions, for repository info and for queryable type
   * hierarchies. Secondary type definitions come from TypeCache instead, and
   * createDocumentFromSource reads the source type from RepositoryDao.
   */
  private RepositoryServiceEcm repositoryServiceFacade;

  public ObjectServiceEcm(EcmContext ecmContext, RepositoryServiceEcm repositoryServiceFacade) {
    super(ecmContext);
    this.repositoryServiceFacade = repositoryServiceFacade;
  }

  /**
   * Creates an object of the specified type (given by the cmis:objectTypeId property) in
   * the (optionally) specified location.
   * 
   * @param repositoryId
   *          (String) - the identifier for the repository
   * @param properties
   *          (Properties) - the values of the properties that should be set on the document
   *          creation
   * @param folderId
   *          (String) - the identifier for the folder that MUST be the parent folder for the new
   *          document (optional)
   * @param versioningState
   *          (VersionState) - the versioning state for the new document (optional)
   * @param policies
   *          (List) - a list of policy ids that MUST be applied to the new document (optional)
   * @param extension
   *          - additional extension
   */
  public String create(String repositoryId, Properties properties, String folderId,
      ContentStream contentStream, VersioningState versioningState, List<String> policies,
      ExtensionsData extension) {
    // Callers of this overload do not need the content size, so a throwaway holder starting at 0
    // is passed. It stays 0 for folders and for documents created without content.
    Holder<Long> contentSizeHolder = new Holder<Long>(0l);
    return create(repositoryId, properties, folderId, contentStream, versioningState, policies,
        contentSizeHolder, extension);
  }

  /**
   * Creates an object of the specified type (given by the cmis:objectTypeId property) in
   * the (optionally) specified location.
   * 
   * @param repositoryId
   *          (String) - the identifier for the repository
   * @param properties
   *          (Properties) - the values of the properties that should be set on the document
   *          creation
   * @param folderId
   *          (String) - the identifier for the folder that MUST be the parent folder for the new
   *          document (optional)
   * @param versioningState
   *          (VersionState) - the versioning state for the new document (optional)
   * @param policies
   *          (List) - a list of policy ids that MUST be applied to the new document (optional)
   * @param contentSizeHolder
   *          - the holder for returning the content size
   * @param extension
   *          - additional extension
   */
  public String create(String repositoryId, Properties properties, String folderId,
      ContentStream contentStream, VersioningState versioningState, List<String> policies,
      Holder<Long> contentSizeHolder, ExtensionsData extension) {
    String returnId = null;
    // The type id decides which create method runs, so a missing key is rejected before anything
    // else. Only presence of the key is checked here; the stricter value checks in getObjectTypeId
    // run later inside the document and folder paths.
    if (!(properties.getProperties().containsKey("cmis:objectTypeId"))) {
      throw Tracer.createCmisRuntimeException(
          "Mandatory property missing: cmis:objectTypeId", repositoryId, getContext(),
          null, logger);
    }
    @SuppressWarnings("unchecked")
    String typeId =
        (String) (((PropertyData<String>) properties.getProperties().get("cmis:objectTypeId"))
            .getFirstValue());
    // The base type of the resolved definition picks the path. Documents keep content stream,
    // versioning state and size holder; folders drop content and versioning state. Relationship
    // and policy creation throw CmisNotSupportedException, as shown below, and any other base type
    // reaches the default branch. None of the paths gets ACEs from this entry point: addAces and
    // removeAces are null for all of them.
    TypeDefinition type = repositoryServiceFacade.getTypeDefinition(repositoryId, typeId, extension);
    switch (type.getBaseTypeId()) {
      case CMIS_DOCUMENT:
        returnId = createDocument(repositoryId, properties, folderId, contentStream,
            versioningState, policies, null, null, contentSizeHolder, extension);
        break;
      case CMIS_FOLDER:
        returnId = createFolder(repositoryId, properties, folderId, policies, null, null, extension);
        break;
      case CMIS_RELATIONSHIP:
        returnId = createRelationship(repositoryId, properties, policies, null, null, extension);
        break;
      case CMIS_POLICY:
        returnId = createPolicy(repositoryId, properties, folderId, policies, null, null, extension);
        break;
      default:
        throw new CmisNotSupportedException(type.getBaseTypeId().toString());
    }
    return returnId;
  }

  /**
   * Creates a Document object from source.
   * 
   * @param repositoryId
   *          (String) - the identifier for the repository
   * @param sourceId
   *          (String) - the identifier for the source object to copy
   * @param properties
   *          (Properties) - the values of the properties that should be set on the created
   *          document
   * @param folderId
   *          (String) - the identifier for the folder that MUST be the parent folder for the new
   *          document (optional)
   * @param versioningState
   *          (VersionState) - the versioning state for the new document (optional)
   * @param policies
   *          (List) - a list of policy ids that MUST be applied to the new document (optional)
   * @param addAces
   *          - aces to add
   * @param removeAces
   *          - aces to remove
   * @param extension
   *          - extension
   */
  public String createDocumentFromSource(String repositoryId, String sourceId,
      Properties properties, String folderId, VersioningState versioningState,
      List<String> policies, Acl addAces, Acl removeAces, ExtensionsData extension) {
    // Both ACE lists are validated before the source is read, so a malformed ACL fails without
    // touching the repository.
    AclHelper.checkAcl(addAces);
    AclHelper.checkAcl(removeAces);

    boolean aclCheck = true;
    // The source is read with an ACL check, so the caller needs read access to it. An outdated
    // source without a hold is rejected by RetentionsAndHoldsHelper before any copy is prepared.
    ObjectDataMongo file = getObject(repositoryId, sourceId, aclCheck);
    RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(file, getContext());

    String objectTypeId = (String) file.getFirstValueOrNull("cmis:objectTypeId");
    // The requested properties are validated against the source the same way an update would be,
    // before they are merged into the copy.
    CmisVersionAdapter.checkPropertiesForUpdate(repositoryId, file, properties, getContext(),
        extension);
    // A type id in the request is accepted only when it equals the source type. A missing
    // property, a null value list or an empty value list counts as no request and keeps the source
    // type. For example, copying a document of type A with cmis:objectTypeId=B fails, while
    // cmis:objectTypeId=A passes.
    if (properties != null && properties.getProperties() != null) {
      PropertyData<?> typeProp = properties.getProperties().get("cmis:objectTypeId");
      if (typeProp != null && typeProp.getValues() != null && typeProp.getValues().size() != 0) {
        String typeProvided = (String) typeProp.getFirstValue();
        if (!objectTypeId.equals(typeProvided)) {
          throw new CmisConstraintException(
              "It is not allowed to change the type of a copied document");
        }
      }
    }

    // Retention and hold properties are stripped from the loaded source properties so the copy
    // does not inherit them. The secondary type ids read afterwards are used only to find
    // definitions for properties that the primary type does not define.
    PropertiesMongo oldProperties = (PropertiesMongo) file.getProperties();
    RetentionsAndHoldsHelper.removeRetentionsAndHolds(oldProperties, getContext());
    List<String> secondaryTypeIds = (List<String>) oldProperties.getPropValuesAsList("cmis:secondaryObjectTypeIds");
    PropertiesMongo newProperties = new PropertiesMongo();
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    TypeDefinition typeDef = repDao.getTypeDefinition(objectTypeId);
    // Each source property needs a definition, first from the primary type and then from the
    // secondary types; if neither has one, the copy fails with a runtime exception. Read-only
    // properties are left out, so createDocument fills them in afresh for the new document:
    // creation data, change token, version properties and content properties.
    for (PropertyData<?> next : oldProperties.getPropertyList()) {
      PropertyDefinition<?> propDef =
          (PropertyDefinition<?>) typeDef.getPropertyDefinitions().get(next.getId());
      if (propDef == null) {
        propDef =
            TypeCache.getInstance().getPropertyDefinitionFromSecondaryTypes(repositoryId,
                repDao.getCacheInfo().getTenantInfo(), secondaryTypeIds, next.getId(), false,
                getContext());
      }
      if (propDef == null) {
        throw Tracer.createCmisRuntimeException(
            "Property definition does not exist: " + next.getId(), repositoryId, getContext(),
            null, logger);
      }
      if (!propDef.getUpdatability().equals(Updatability.READONLY)) {
        newProperties.setProperty(next);
      }
    }
    // Caller properties overlay the copied ones: a property with values replaces the source value,
    // and a property with no values removes it. For example, cmis:description with an empty list
    // gives a copy without a description, while cmis:name with one value renames the copy.
    PropertiesMongo propsAsMongo = new PropertiesMongo(properties);
    // AclHelper receives the caller's properties before they are merged, so whatever it checks or
    // adapts applies to the overlay and not to the values copied from the source.
    AclHelper.createDocumentFromSource(propsAsMongo, getContext());
    for (PropertyData<?> next : propsAsMongo.getPropertyList()) {
      if (next.getValues() != null && next.getValues().size() > 0) {
        newProperties.setProperty(next);
      } else {
        newProperties.removeProperty(next);
      }
    }
    // A source without content makes getContentStream throw CmisConstraintException. That case is
    // turned into a null stream so documents without content can still be copied; other failures,
    // such as content bytes that cannot be found, still propagate.
    ContentStream contentStream = null;
    try {
      contentStream =
          getContentStream(repositoryId, sourceId, null, null, null, null);
    } catch (CmisConstraintException ee) {
      contentStream = null;
    }
    // createDocument consumes the stream while it writes the copied bytes. The finally block
    // closes the source stream opened here whether the creation succeeds or fails.
    try {
      return createDocument(repositoryId, newProperties, folderId, contentStream,
          versioningState, policies, addAces, removeAces, extension);
    } finally {
      if (contentStream != null && contentStream.getStream() != null) {
        EcmUtils.close(contentStream.getStream());
      }
    }
  }

  /**
   * Creates a document object of the specified type (given by the cmis:objectTypeId property) in
   * the (optionally) specified location.
   * 
   * @param repositoryId
   *          (String) - the identifier for the repository
   * @param properties
   *          (Properties) - the values of the properties that should be set on the created
   *          document
   * @param folderId
   *          (String) - the identifier for the folder that MUST be the parent folder for the new
   *          document (optional)
   * @param versioningState
   *          (VersionState) - the versioning state for the new document (optional)
   * @param policies
   *          (List) - a list of policy ids that MUST be applied to the new document (optional)
   * @param addAces
   *          - aces to add
   * @param removeAces
   *          - aces to remove
   * @param extension
   *          - extensions
   */
  public String createDocument(String repositoryId, Properties properties, String folderId,
      ContentStream contentStream, VersioningState versioningState, List<String> policies,
      Acl addAces, Acl removeAces, ExtensionsData extension) {
    // Delegates with a throwaway size holder starting at 0, for callers that ignore the content
    // size.
    Holder<Long> contentSizeHolder = new Holder<Long>(0l);
    return createDocument(repositoryId, properties, folderId, contentStream, versioningState,
        policies, addAces, removeAces, contentSizeHolder, extension);
  }

  /**
   * Creates a document object of the specified type (given by the cmis:objectTypeId property) in
   * the (optionally) specified location.
   * 
   * @param repositoryId
   *          (String) - the identifier for the repository
   * @param properties
   *          (Properties) - the values of the properties that should be set on the created
   *          document
   * @param folderId
   *          (String) - the identifier for the folder that MUST be the parent folder for the new
   *          document (optional)
   * @param versioningState
   *          (VersionState) - the versioning state for the new document (optional)
   * @param policies
   *          (List) - a list of policy ids that MUST be applied to the new document (optional)
   * @param addAces
   *          - aces to add
   * @param removeAces
   *          - aces to remove
   * @param contentSizeHolder
   *          - holder for content length
   * @param extension
   *          - extension
   */
  String createDocument(String repositoryId, Properties properties, String folderId,
      ContentStream contentStream, VersioningState versioningState, List<String> policies,
      Acl addAces, Acl removeAces, Holder<Long> contentSizeHolder, ExtensionsData extension) {

    // Remembers the failure so the cleanup in the outer finally can report it, and can rethrow it
    // in preference to a cleanup error.
    RuntimeException failedException = null;
    PropertiesMongo unmutablePropsMongo = new PropertiesMongo(properties);
    // The name is validated and extracted before any content is written, so a missing or invalid
    // cmis:name fails without leaving stored bytes behind. The same name is used later for the
    // uniqueness check while the parent is blocked.
    String docName = checkIfDocNameIncluded(unmutablePropsMongo);

    AclHelper.checkAcl(addAces);
    AclHelper.checkAcl(removeAces);

    // contentReferenced turns true only once the change log entry for the new document is written.
    // Together with a non-null contenSize it tells the outer finally whether written content must
    // be deleted again. contenSize stays null when no content properties exist, so nothing is
    // removed in that case.
    boolean contentReferenced = false;
    Long contenSize = null;
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    // check for retentions and holds
    RetentionsAndHoldsHelper.checkForAutomaticRemoval(repDao, unmutablePropsMongo);

    // Repository info provides the virus scanner settings and hash profiles used by mapStream
    // below. A missing repository stops creation before any content is stored.
    RepositoryInfoMongo repInfo =
        (RepositoryInfoMongo) repositoryServiceFacade.getRepositoryInfo(repositoryId, extension);
    if (repInfo == null) {
      throw new CmisObjectNotFoundException("Repository " + repositoryId + " for tenant "
          + getContext().getTenant() + " does not exist");
    }

    // The account's remaining storage is passed to mapStream as the upper size limit for this
    // upload.
    Long maxSizeAllowed = SystemDao.getInstance().getFreeStorageForAccount(getContext());

    String contentStreamId = null;
    ContentInputStream contentInputStream = null;
    ContentProperties contentProperties = null;
    try {
      long startTime = System.currentTimeMillis();

      // Content comes from one of two sources. A FinalizedInputStream was written in the
      // background and already has a content id, properties and its own start time, once
      // checkAndCleanupForFinalizedInputStream has rethrown any upload error. Any other stream is
      // mapped (size limit, optional virus scan, hashes) and written now, and the clock restarts
      // after mapping so the duration check measures from this write.
      if (checkAndCleanupForFinalizedInputStream(repositoryId, contentStream)) {
        FinalizedInputStream finalizedContentStream =
            (FinalizedInputStream) contentStream.getStream();
        contentStreamId = finalizedContentStream.getContentStreamId();
        contentProperties =
            getAdaptedContentProperties(finalizedContentStream.getContentProperties(), contentStream);
        startTime = finalizedContentStream.getStartTime();
      } else {
        contentInputStream =
            EcmUtils.mapStream(contentStream, maxSizeAllowed, repInfo.isVirusScannerEnabled(),
                repInfo.isVirusScannerAllowFailure(), repInfo.getVirusScannerProfile(),
                repositoryId, repInfo.getAdditionalSettings().getHashProfiles(), getContext());
        startTime = System.currentTimeMillis();

        // With a content store, the store chooses the id and returns it through the holder, so
        // contentStreamId is still null when passed in. Otherwise a new reverse object id is
        // generated first and the bytes are stored under it. createContent does nothing when the
        // mapped stream is null.
        if (repDao.useContentStore()) {
          Holder<String> newContentStreamIdHolder = new Holder<String>(null);
          createContent(repositoryId, contentInputStream, contentStreamId, newContentStreamIdHolder);
          contentStreamId = newContentStreamIdHolder.getValue();
        } else {
          contentStreamId = EcmUtils.createReverseObjectId(true);
          createContent(repositoryId, contentInputStream, contentStreamId, null);
        }
        // The mapped stream doubles as the content properties (length, mime type, hashes) that
        // feed the document properties.
        contentProperties = contentInputStream;
      }

      // The size is reported to the caller as soon as content exists, even if creation fails
      // later. A non-null contenSize also arms the content cleanup in the outer finally.
      if (contentProperties != null) {
        contenSize = contentProperties.length();
        contentSizeHolder.setValue(contenSize);
      }

      boolean aclCheckForParent = true;
      ObjectDataMongo parentFolder = null;

      // The write marker for the statistics cache is set before the new object is inserted.
      StatisticsCacheSynchronizer.storeLastWriteMarker(repositoryId, getContext());

      // All creations in the same folder inside this JVM synchronise on one shared object from
      // BlockPreventer, which cuts down on BlockedException retries between local threads. The
      // object is released in the finally even when the loop throws.
      BlockPreventer.SyncObject syncObject = BlockPreventer.getSyncObject(folderId);
      try {
        synchronized (syncObject) {
          // The counter advances only in the BlockedException handler. A successful pass returns
          // and any other exception leaves the loop, so up to Const.NUM_OF_WRITE_TRIALS attempts
          // are made, and only for block conflicts.
          for (int i = 0; i < Const.NUM_OF_WRITE_TRIALS;) {
            // Each attempt checks how long ago the content write started, since retries widen the
            // gap between storing the bytes and referencing them from a document.
            DataCleanerSynchronizer.checkContentWriteDuration(repositoryId, startTime,
                "during creation", getContext());

            // The parent is read again on each attempt so blocking uses its current state after
            // another writer released it. The new document is also rebuilt each time from the same
            // unmodified property set.
            parentFolder = fetchAndCheckParentFolder(repositoryId, folderId, aclCheckForParent);
            ObjectDataMongo newDoc =
                checkModelAndCreateNewDoc(repositoryId, folderId, versioningState, repDao,
                    contentStreamId, contentProperties, unmutablePropsMongo);

            // The new object's ACL is derived from the parent and the requested ACEs before the
            // parent is blocked.
            AclHelper.createDocOrFolder(parentFolder, newDoc, getContext(), addAces, removeAces);

            String blockChangeToken = null;
            try {
              parentFolder.adaptIdent(repDao.getFullTextIndexedFromCache());
              // Blocking the parent serialises child creation across processes. The name check
              // that follows runs while the parent is held, so two requests creating the same name
              // in the same folder cannot both pass it. A non-null token tells the finally below
              // that it must unblock.
              blockChangeToken = repDao.blockAndSaveIfNotBlocked(parentFolder, false);
              checkIfNameExists(repositoryId, parentFolder.getId(), docName);

              // Statistics and the change log entry are written before the insert. Setting
              // contentReferenced right after the change log entry stops the outer finally from
              // deleting content that is now recorded.
              repDao.setInsertStatisticForContentStore(contentStreamId, contenSize);
              repDao.addChangeLogEntry(newDoc, ChangeType.CREATED);
              contentReferenced = true;
              newDoc.adaptIdent(repDao.getFullTextIndexedFromCache());
              SearchPathAdapter.adaptSearchPathForCreate(parentFolder, newDoc);
              // A not-replicated marker is recorded before the insert. If the insert itself is
              // blocked, the marker is removed again and the BlockedException rethrown, so the
              // retry starts from a clean state.
              SimpleDrDirectReplication.createNotReplicated(repDao, newDoc, getContext());
              try {
                repDao.syncInsertObjectDataObject(newDoc, DocCollectionType.DOCS);
              } catch (BlockedException ee) {
                SimpleDrDirectReplication.removeNotReplicated(repDao, newDoc, getContext());
                throw ee;
              }
              // The index update for the new document is queued, and indexing failures do not
              // abort the creation. Only after the insert is the content marked as checked.
              PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, newDoc, null);
              repDao.setContentCheckedIfInMongoDb(contentStreamId);

              // Regular unblock of the parent. Clearing the token keeps the finally block from
              // unblocking a second time.
              repDao.prepareForUnblock(parentFolder, blockChangeToken, false);
              repDao.unblockAndSaveNoPreparation(parentFolder, blockChangeToken);
              PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, parentFolder, null);
              blockChangeToken = null;

              // Audit entries for owner and ACL are written only on the successful path, after the
              // parent has been released.
              AuditLog.ownerChanged(getContext(), repositoryId, newDoc.getId(), (String) newDoc
                  .getFirstValueOrNull("sap:owner"), getContext().getUsername());
              AuditLog.aclChanged(getContext(), repositoryId, newDoc.getId(), newDoc.getAcl(),
                  addAces, removeAces, parentFolder.getAcl());
              setObjectInfo(newDoc, repositoryId);
              String newDocId = newDoc.getId();
              SimpleDrDirectReplication.createDoc(repDao, newDocId, getContext());
              return newDocId;
            } catch (BlockedException ee) {
              sleepOrThrowException(i, ee, repositoryId, getContext());
              i++;
            } finally {
              // Runs when anything between blocking and the regular unblock failed, for example a
              // NameAlreadyExistsException from the name check, so the parent is released again
              // before the exception leaves.
              if (blockChangeToken != null) {
                repDao.prepareForUnblock(parentFolder, blockChangeToken, false);
                repDao.unblockAndSaveNoPreparation(parentFolder, blockChangeToken);
                PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, parentFolder, null);
              }
            }
          }
        }
      } finally {
        BlockPreventer.releaseSyncObject(folderId);
      }

      // Reached only if the retry loop ends without returning or throwing.
      return null;
    } catch (RuntimeException re) {
      failedException = re;
      throw re;
    } finally {
      // The mapped stream is closed in every outcome. Written content that no change log entry
      // references is deleted, including content delivered through a FinalizedInputStream, because
      // contenSize is set for both sources.
      if (contentInputStream != null) {
        EcmUtils.close(contentInputStream);
      }
      if (!contentReferenced && contenSize != null) {
        removeContentDirectly(repDao, contentStreamId, failedException);
      }
    }
  }

  /**
   * @param repDao
   * @param contentStreamId
   * @param failedException
   */
  public void removeContentDirectly(RepositoryDao repDao, String contentStreamId,
      RuntimeException failedException) {
    // When deletion fails, both problems are logged. The original creation failure is rethrown in
    // preference to the deletion error so the caller sees the root cause; with no original failure
    // the deletion error itself is rethrown.
    try {
      repDao.removeContentDirectly(contentStreamId);
    } catch (RuntimeException re) {
      String message = null;
      if (failedException != null) {
        message = failedException.getMessage();
      }
      Tracer.logWarning(logger, "createDocument: creating document failed because: " + message
          + " but deleting content failed because: " + re.getMessage(), failedException,
          repDao.getRepositoryId(), getContext());
      Tracer.logWarning(logger, "createDocument: removing content failed because: "
          + re.getMessage(), re, repDao.getRepositoryId(), getContext());
      if (failedException != null) {
        throw failedException;
      } else {
        throw re;
      }
    }
  }

  /**
   * Returns true only for a FinalizedInputStream. If its background writer recorded an exception,
   * the partly written content is deleted, with deletion errors only logged, and the exception is
   * rethrown, wrapped in CmisRuntimeException when it is a checked exception. Callers then treat
   * the stream as finished content with an existing id.
   */
  private boolean checkAndCleanupForFinalizedInputStream(String repositoryId,
      ContentStream contentStream) {
    boolean isFinalizedInputStream =
        (contentStream != null && contentStream.getStream() != null && contentStream.getStream() instanceof FinalizedInputStream);
    if (isFinalizedInputStream) {
      FinalizedInputStream finalizedInputStream = (FinalizedInputStream) contentStream.getStream();
      Exception exception = finalizedInputStream.getException();
      if (exception != null) {
        try {
          String contentStreamId = finalizedInputStream.getContentStreamId();
          if (contentStreamId != null) {
            RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
            repDao.removeContentDirectly(contentStreamId);
          }
        } catch (RuntimeException re) {
          Tracer.logError(logger, "cleaning up content failed: " + re.getMessage(), re, repositoryId,
              getContext());
        }
        if (exception instanceof RuntimeException) {
          throw (RuntimeException) exception;
        } else {
          throw new CmisRuntimeException("Problem parallel writing", exception);
        }
      }
      // The repository and tenant recorded at upload time must match the current request. For
      // example, content uploaded for repository R1 cannot be attached to a document created in
      // R2, nor content uploaded under another tenant.
      String originalRepId = finalizedInputStream.getRepositoryId();
      String originalTenant = finalizedInputStream.getTenant();
      if (!repositoryId.equals(originalRepId) || !getContext().getTenant().equals(originalTenant)) {
        throw new CmisRuntimeException("Repository or tenant for uploading content do not match - repo: "
            + originalRepId + " - tenant: " + originalTenant);
      }
    }
    return isFinalizedInputStream;
  }

  /**
   * @param repositoryId
   * @param folderId
   * @param versioningState
   * @param repDao
   * @param contentStreamId
   * @param contentProperties
   * @param unmutablePropsMongo
   * @return
   */
  private ObjectDataMongo checkModelAndCreateNewDoc(String repositoryId, String folderId,
      VersioningState versioningState, RepositoryDao repDao, String contentStreamId,
      ContentProperties contentProperties, PropertiesMongo unmutablePropsMongo) {
    // Validation order: type deletion state, document type with versioning state, the content rule
    // and the retention and hold properties. The full model check runs last, on the completed
    // property set, so the system properties added by createDocumentProperties are checked too.
    TypeCache.getInstance().checkDeletionState(repositoryId,
        repDao.getCacheInfo().getTenantInfo(), unmutablePropsMongo, getContext());

    DocumentTypeDefinitionMongo docTypeDef =
        checkDocTypeAndVersioningStateParameter(repositoryId, unmutablePropsMongo, versioningState);

    checkContentStreamParameter(contentProperties, docTypeDef);

    RetentionsAndHoldsHelper.checkPropsForCreateDocument(unmutablePropsMongo, getContext());

    PropertiesMongo newProperties =
        createDocumentProperties(repositoryId, unmutablePropsMongo, contentProperties,
            contentStreamId, docTypeDef);
    checkDocumentModel(repositoryId, repDao.getCacheInfo().getTenantInfo(), newProperties,
        docTypeDef, unmutablePropsMongo);

    ObjectDataMongo newDoc = createNewObjectData(repositoryId, folderId, newProperties);
    // With a content store, the content stream id property is set explicitly on the new object,
    // since that id came back from the store.
    if (repDao.useContentStore()) {
      PropertyIdMongo newContentStreamIdProp = DefaultPropertyFactory.createContentStreamIdProp(contentStreamId);
      newDoc.setProperty(newContentStreamIdProp);
    }
    return newDoc;
  }

  /**
   * @param repositoryId
   * @param folderId
   * @param aclCheckForParentFolder
   * @return
   */
  private ObjectDataMongo fetchAndCheckParentFolder(String repositoryId, String folderId,
      boolean aclCheckForParentFolder) {
    // The parent is read with the caller's ACL check, and a parent whose base type is not
    // cmis:folder is rejected, for example a document id passed as folderId.
    ObjectDataMongo parentFolder = getObject(repositoryId, folderId, aclCheckForParentFolder);
    if (!(parentFolder.getFirstValueOrNull("cmis:baseTypeId").equals(
        BaseTypeId.CMIS_FOLDER.value()))) {
      throw new CmisConstraintException("Parent with ID " + folderId + " is not a folder");
    }
    return parentFolder;
  }

  /**
   * An explicit object id is chosen only in special contexts. Transport with stable ids supplies
   * one, and the simple-DR and transfer headers override it in that order, since the later
   * assignment wins. In all other cases null is passed to setProperties.
   */
  private ObjectDataMongo createNewObjectData(String repositoryId, String folderId,
      PropertiesMongo properties) {
    ObjectDataMongo objectDataMongo = new ObjectDataMongo();
    String otherObjectId = null;
    if (getContext().isTranportContext() && getContext().isStableIds()) {
      otherObjectId = getContext().getTransportObjectId();
    }
    // For simple-DR the requested id must be unused. A lookup without ACL check that finds an
    // object aborts the creation; CmisObjectNotFoundException is the expected case and is
    // swallowed.
    if (getContext().isSimpleDrContext() && getContext().getSimpleDrProps() != null) {
      if (getContext().getSimpleDrProps().get("X-EcmSdrObjectId") != null) {
        otherObjectId = (String) getContext().getSimpleDrProps().get("X-EcmSdrObjectId");
        boolean objectExists = false;
        try {
          getObject(repositoryId, otherObjectId, false);
          objectExists = true;
        } catch (CmisObjectNotFoundException ee) {
          // nothing to do
        }

        if (objectExists) {
          String message =
              "createNewObjectData - object with ID already exists: " + otherObjectId;
          throw Tracer.createCmisRuntimeException(message, repositoryId, getContext(), null, logger);
        }
      }
    }
    // Same existence rule for transfer. The lookup runs without ACL check, so an object the user
    // cannot see still counts as existing.
    if (getContext().isTransferContext() && getContext().getTransferProps() != null) {
      if (getContext().getTransferProps().get("X-EcmTrObjectId") != null) {
        otherObjectId =
            (String) getContext().getTransferProps().get("X-EcmTrObjectId");
        boolean objectExists = false;
        try {
          getObject(repositoryId, otherObjectId, false);
          objectExists = true;
        } catch (CmisObjectNotFoundException ee) {
          // nothing to do
        }

        if (objectExists) {
          String message =
              "createNewObjectData - object with ID already exists in transfer target system: "
                  + otherObjectId;
          throw Tracer.createCmisRuntimeException(message, repositoryId, getContext(), null, logger);
        }
      }
    }
    objectDataMongo.setProperties(properties, otherObjectId);
    // A new object gets exactly one parent, the requested folder.
    ArrayList<String> parents = new ArrayList<String>();
    parents.add(folderId);
    objectDataMongo.setParents(parents);
    // Queryable types are derived from the final properties, so secondary types set by the caller
    // are included.
    setQueryableTypeHierarchy(repositoryId, objectDataMongo);
    return objectDataMongo;
  }

  /**
   * Enforces the type's content rule: NOTALLOWED rejects supplied content, REQUIRED rejects
   * missing content, and ALLOWED accepts both.
   */
  private void checkContentStreamParameter(ContentProperties contentProperties,
      DocumentTypeDefinitionMongo docTypeDef) {
    if (docTypeDef.getContentStreamAllowed() == ContentStreamAllowed.NOTALLOWED
        && contentProperties != null) {
      throw new CmisStreamNotSupportedException("Content stream not allowed for document of type "
          + docTypeDef.getId());
    }
    if (docTypeDef.getContentStreamAllowed() == ContentStreamAllowed.REQUIRED
        && contentProperties == null) {
      throw new CmisConstraintException("Content stream required for document of type "
          + docTypeDef.getId());
    }

  }

  /**
   * Runs the name validation before the first value of cmis:name is read and returned.
   */
  private String checkIfDocNameIncluded(PropertiesMongo properties) {
    TypeAndPropertiesValidatorEcm.checkNamePropertyValue(properties);
    @SuppressWarnings("unchecked")
    PropertyData<String> name =
        (PropertyData<String>) properties.getProperties().get("cmis:name");
    String nameAsString = name.getFirstValue();
    return nameAsString;
  }

  /**
   * Only document types are accepted. For versionable types, only a null or MAJOR versioning state
   * passes, and NONE, MINOR or CHECKEDOUT are rejected, so a new versioned document starts as a
   * major version. Non-versionable types accept any state.
   */
  private DocumentTypeDefinitionMongo checkDocTypeAndVersioningStateParameter(String repositoryId,
      Properties properties, VersioningState versioningState) {
    String objectTypeId = getObjectTypeId(properties);
    TypeDefinition typeDef = repositoryServiceFacade.getTypeDefinition(repositoryId, objectTypeId, null);
    if (!(typeDef instanceof DocumentTypeDefinitionMongo)) {
      throw new CmisConstraintException("Type of document to create is not a document type");
    }
    DocumentTypeDefinitionMongo docTypeDef = (DocumentTypeDefinitionMongo) typeDef;
    if (docTypeDef.isVersionable() && versioningState != null
        && versioningState != VersioningState.MAJOR) {
      throw new CmisConstraintException("Only major versions could be created");
    }
    return docTypeDef;
  }

  /**
   * Starts from the caller's properties and overwrites the system properties: base type, change
   * token 0 and, outside transport context, creator and modifier set to the current user with one
   * timestamp for both creation and modification. Transport context keeps the supplied audit
   * values. The simple-DR and transfer replacements run after these defaults, so they can override
   * them.
   */
  private PropertiesMongo createDocumentProperties(String repositoryId, Properties properties,
      ContentProperties contentProperties, String contentStreamId, DocumentTypeDefinitionMongo docTypeDef) {
    PropertiesMongo pm = new PropertiesMongo(properties);
    GregorianCalendar currentDate = new GregorianCalendar();
    currentDate.setTimeInMillis(System.currentTimeMillis());
    PropertyData<?> p;
    p = DefaultPropertyFactory.createBaseTypeIdProp(BaseTypeId.CMIS_DOCUMENT.value());
    pm.setProperty(p);
    if (!getContext().isTranportContext()) {
      p = DefaultPropertyFactory.createCreatedByProp(getContext().getUsername());
      pm.setProperty(p);
      p = DefaultPropertyFactory.createCreationDateProp(currentDate);
      pm.setProperty(p);
      p = DefaultPropertyFactory.createLastModifiedByProp(getContext().getUsername());
      pm.setProperty(p);
      p = DefaultPropertyFactory.createLastModificationDateProp(currentDate);
      pm.setProperty(p);
    }
    SimpleDrManager.replaceProperties(pm, getContext());
    TransferManager.replaceProperties(pm, getContext());
    p = DefaultPropertyFactory.createChangeTokenProp("0");
    pm.setProperty(p);
    // A versionable document gets its version series id from the first available source: the
    // stable transport id, the transfer header, or a newly generated reverse object id. It starts
    // as latest, latest major and major version, not checked out.
    if (docTypeDef.isVersionable()) {
      String versionSeriesId = null;
      if (getContext().isTranportContext() && getContext().isStableIds()
          && getContext().getTransportVersionSeriesId() != null) {
        versionSeriesId = getContext().getTransportVersionSeriesId();
      } else if (getContext().isTransferContext() && getContext().getTransferProps() != null
          && getContext().getTransferProps().get("X-EcmTrVersionSeriesId") != null) {
        versionSeriesId =
            (String) getContext().getTransferProps().get("X-EcmTrVersionSeriesId");
      } else {
        versionSeriesId = EcmUtils.createReverseObjectId(false);
      }
      p = DefaultPropertyFactory.createVersionSeriesIdProp(versionSeriesId);
      pm.setProperty(p);
      p = DefaultPropertyFactory.createIsLatestVersionProp(true);
      pm.setProperty(p);
      p = DefaultPropertyFactory.createIsVersionSeriesCheckedOutProp(false);
      pm.setProperty(p);
      p = DefaultPropertyFactory.createIsMajorVersionProp(true);
      pm.setProperty(p);
      p = DefaultPropertyFactory.createIsLatestMajorVersionProp(true);
      pm.setProperty(p);
      // The series content length starts as this document's content length, for example 2048 for a
      // 2048-byte upload, or 0 without content.
      if (contentProperties != null) {
        p =
            DefaultPropertyFactory.createVersionSeriesContentLengthProp(BigInteger.valueOf(contentProperties.length()));
      } else {
        p = DefaultPropertyFactory.createVersionSeriesContentLengthProp(BigInteger.valueOf(0));
      }
      pm.setProperty(p);
      // Transport and transfer contexts keep the version label supplied with the properties;
      // otherwise a fresh label is created.
      if (!getContext().isTranportContext() && !getContext().isTransferContext()) {
        String label = VersioningServiceEcm.createVersionLabel(null);
        p = DefaultPropertyFactory.createVersionLabelProp(label);
        pm.setProperty(p);
      }
    }

    String docName = (String) PropertiesMongo.getFirstValueOrNull(properties, "cmis:name");

    // Content properties built from the stored content, the content id and the document name are
    // added last.
    PropertiesMongo contentProps =
        createContentProperties(repositoryId, contentProperties, contentStreamId, docName);
    pm.addAll(contentProps);
    return pm;
  }

  /**
   * Writes nothing when the mapped stream is null. With a holder, the DAO reports the id it chose;
   * without one, the given id is used.
   */
  private void createContent(String repositoryId, ContentInputStream contentStream,
      String contentStreamId, Holder<String> newContentStreamId) throws Error {
    if (contentStream != null) {
      RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
      repDao.createContentFile(contentStreamId, newContentStreamId, contentStream);
    }
  }

  /**
   * Shared uniqueness check for create, move and rename. In transfer context the exception gets
   * extra data about the name conflict before it is thrown.
   */
  public void checkIfNameExists(String repositoryId, String parentFolderId, String name) {
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    boolean test = repDao.checkIfChildWithNameExists(repositoryId, parentFolderId, name);
    if (test) {
      NameAlreadyExistsException e =
          new NameAlreadyExistsException("Child with name " + name + " already exists");
      if (getContext().isTransferContext()) {
        TransferManager.addAdditionalDataAboutNameConflict(e);
      }
      throw e;
    }
  }

  /**
   * @param properties
   * @return
   */
  private String getObjectTypeId(Properties properties) {
    // Checks, in order, that cmis:objectTypeId is present, has at least one value, has exactly one
    // value, and that the value is a String. For example, two values fail with the "has not 1
    // value" message. Errors are raised without a repository id.
    String objectTypeId = null;
    if (!(properties.getProperties().containsKey("cmis:objectTypeId"))) {
      throw Tracer.createCmisRuntimeException("Mandatory property missing: cmis:objectTypeId",
          null, getContext(), null, logger);
    }
    if (properties.getProperties().get("cmis:objectTypeId").getValues().size() == 0) {
      throw Tracer.createCmisRuntimeException("Mandatory property has null value: cmis:objectTypeId",
          null, getContext(), null, logger);
    }
    if (properties.getProperties().get("cmis:objectTypeId").getValues().size() != 1) {
      throw Tracer.createCmisRuntimeException("Mandatory property has not 1 value: cmis:objectTypeId",
          null, getContext(), null, logger);
    }
    if (!(((PropertyData<?>) properties.getProperties().get("cmis:objectTypeId")).getFirstValue() instanceof String)) {
      throw Tracer.createCmisRuntimeException(
          "Mandatory property is not of type string: cmis:objectTypeId", null, getContext(), null,
          logger);
    }
    objectTypeId =
        (String) ((PropertyData<?>) properties.getProperties().get("cmis:objectTypeId")).getFirstValue();
    return objectTypeId;
  }

  /**
   * The queryable types are the union of the primary type's hierarchy and each secondary type's
   * hierarchy. The set removes duplicates, so a parent type shared by two secondary types appears
   * once.
   */
  private void setQueryableTypeHierarchy(String repositoryId, ObjectDataMongo objectDataMongo) {
    Properties properties = objectDataMongo.getProperties();
    // add types to query props
    String typeId =
        (String) ((PropertyData<?>) properties.getProperties().get("cmis:objectTypeId")).getFirstValue();
    Set<String> queryableTypesSet =
        repositoryServiceFacade.getQueryableTypeHierarchy(repositoryId, typeId);
    List<String> secondaryTypeIds = objectDataMongo.getSecondaryTypeIds();
    for (String nextTypeId : secondaryTypeIds) {
      Set<String> tmpQueryableTypes =
          repositoryServiceFacade.getQueryableTypeHierarchy(repositoryId, nextTypeId);
      queryableTypesSet.addAll(tmpQueryableTypes);
    }
    List<String> queryableTypes = new ArrayList<String>(queryableTypesSet);
    objectDataMongo.setQueryableTypes(queryableTypes);
  }

  /**
   * Creates a folder object of the specified type.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param properties
   *          - the property values that MUST be applied to the new folder
   * @param folderId
   *          - the identifier for the folder that MUST be the parent folder for the new folder
   * @param policies
   *          - a list of policy ids that MUST be applied to the new folder
   * @param addAces
   *          - aces to add
   * @param removeAces
   *          - aces to remove
   * @param extension
   *          - extension
   */
  public String createFolder(String repositoryId, Properties properties, String folderId,
      List<String> policies, Acl addAces, Acl removeAces, ExtensionsData extension) {
    // ACEs and retention properties are validated once before the retry loop. Each attempt then
    // reruns all of createFolderPrivate, which reads the parent again.
    AclHelper.checkAcl(addAces);
    AclHelper.checkAcl(removeAces);

    PropertiesMongo propertiesMongo = new PropertiesMongo(properties);
    RetentionsAndHoldsHelper.checkNewPropertiesForFolder(propertiesMongo, getContext());

    // Same per-folder synchronisation as document creation. Here the counter advances on every
    // pass, and sleepOrThrowException decides after each block conflict whether to wait or to
    // throw.
    BlockPreventer.SyncObject syncObject = BlockPreventer.getSyncObject(folderId);
    try {
      synchronized (syncObject) {
        for (int i = 0; i < Const.NUM_OF_WRITE_TRIALS; i++) {
          try {
            return createFolderPrivate(repositoryId, propertiesMongo, folderId, policies, addAces,
                removeAces, extension);
          } catch (BlockedException ee) {
            sleepOrThrowException(i, ee, repositoryId, getContext());
          }
        }
      }
    } finally {
      BlockPreventer.releaseSyncObject(folderId);
    }
    // Reached only if every attempt hit a block conflict and sleepOrThrowException did not throw.
    throw Tracer.createCmisRuntimeException("This should not happen", repositoryId, getContext(),
        null, logger);
  }

  /**
   * @param repositoryId
   * @param properties
   * @param folderId
   * @param policies
   * @param addAces
   * @param removeAces
   * @param extension
   * @return
   */
  private String createFolderPrivate(String repositoryId, PropertiesMongo properties,
      String folderId, List<String> policies, Acl addAces, Acl removeAces, ExtensionsData extension) {

    // Folder creation checks the type deletion state, requires a folder type and validates the
    // model on the completed properties before the parent is read.
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    TypeCache.getInstance().checkDeletionState(repositoryId,
        repDao.getCacheInfo().getTenantInfo(), properties, getContext());
    String objectTypeId = getObjectTypeId(properties);
    TypeDefinition typeDef = repositoryServiceFacade.getTypeDefinition(repositoryId, objectTypeId, null);
    if (!(typeDef instanceof FolderTypeDefinitionMongo)) {
      throw new CmisConstraintException("Type of document to create is not a document type");
    }
    FolderTypeDefinitionMongo folderTypeDef = (FolderTypeDefinitionMongo) typeDef;
    PropertiesMongo newProperties = createFolderProperties(properties, folderId);
    checkFolderModel(repositoryId, repDao.getCacheInfo().getTenantInfo(), newProperties,
        folderTypeDef, properties);
    ObjectDataMongo newFolder = createNewObjectData(repositoryId, folderId, newProperties);

    boolean aclCheckForFolder = true;
    // The parent is fetched with an ACL check after the new object is built, and its ACL seeds the
    // new folder's ACL through AclHelper.
    ObjectDataMongo parentFolder = checkCreateFolder(repositoryId, properties, folderId, aclCheckForFolder);
    AclHelper.createDocOrFolder(parentFolder, newFolder, getContext(), addAces, removeAces);

    String blockChangeToken = null;
    try {
      parentFolder.adaptIdent(repDao.getFullTextIndexedFromCache());
      // The parent stays blocked while the name check, change log entry and insert run,
      // serialising sibling creation as for documents. A BlockedException from here reaches
      // createFolder's retry loop after the finally has released any block already taken.
      blockChangeToken = repDao.blockAndSaveIfNotBlocked(parentFolder, false);
      PropertyData<?> name = (properties.getProperties().get("cmis:name"));
      checkIfNameExists(repositoryId, parentFolder.getId(), (String) name.getFirstValue());
      repDao.addChangeLogEntry(newFolder, ChangeType.CREATED);
      SearchPathAdapter.adaptSearchPathForCreate(parentFolder, newFolder);
      newFolder.adaptIdent(repDao.getFullTextIndexedFromCache());
      repDao.syncInsertObjectDataObject(newFolder, DocCollectionType.DOCS);
      PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, newFolder, null);

      AuditLog.ownerChanged(getContext(), repositoryId, newFolder.getId(), (String) newFolder
          .getFirstValueOrNull("sap:owner"), getContext().getUsername());
      AuditLog.aclChanged(getContext(), repositoryId, newFolder.getId(), newFolder.getAcl(),
          addAces, removeAces, parentFolder.getAcl());
      setObjectInfo(newFolder, repositoryId);

      // Regular unblock; clearing the token skips the release in the finally. Simple-DR
      // replication of the new folder starts only after the parent is released.
      repDao.prepareForUnblock(parentFolder, blockChangeToken, false);
      repDao.unblockAndSaveNoPreparation(parentFolder, blockChangeToken);
      PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, parentFolder, null);
      blockChangeToken = null;

      String newFolderId = newFolder.getId();
      SimpleDrDirectReplication.createFolder(repDao, newFolderId, getContext());

      return newFolderId;
    } finally {
      if (blockChangeToken != null) {
        repDao.prepareForUnblock(parentFolder, blockChangeToken, false);
        repDao.unblockAndSaveNoPreparation(parentFolder, blockChangeToken);
        PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, parentFolder, null);
      }
    }
  }

  /**
   * @param properties
   * @param folderId
   * @return
   */
  private PropertiesMongo createFolderProperties(Properties properties, String folderId) {
    // Besides base type and change token 0, folders get cmis:parentId set to the requested folder.
    // Outside transport context, creator, modifier and both timestamps are set as well.
    PropertiesMongo pm = new PropertiesMongo(properties);
    GregorianCalendar currentDate = new GregorianCalendar();
    currentDate.setTimeInMillis(System.currentTimeMillis());
    PropertyData<?> p;
    p = DefaultPropertyFactory.createBaseTypeIdProp(BaseTypeId.CMIS_FOLDER.value());
    pm.setProperty(p);
    p = DefaultPropertyFactory.createChangeTokenProp("0");
    pm.setProperty(p);
    p = DefaultPropertyFactory.createParentIdProp(folderId);
    pm.setProperty(p);
    if (!getContext().isTranportContext()) {
      p = DefaultPropertyFactory.createCreatedByProp(getContext().getUsername());
      pm.setProperty(p);
      p = DefaultPropertyFactory.createCreationDateProp(currentDate);
      pm.setProperty(p);
      p = DefaultPropertyFactory.createLastModifiedByProp(getContext().getUsername());
      pm.setProperty(p);
      p = DefaultPropertyFactory.createLastModificationDateProp(currentDate);
      pm.setProperty(p);
    }
    SimpleDrManager.replaceProperties(pm, getContext());
    TransferManager.replaceProperties(pm, getContext());
    return pm;
  }

  /**
   * @param repositoryId
   * @param properties
   * @param folderId
   * @param aclCheckForFolder
   */
  private ObjectDataMongo checkCreateFolder(String repositoryId, Properties properties,
      String folderId, boolean aclCheckForFolder) {
    // Same check as fetchAndCheckParentFolder, but it reads the base type straight from the
    // property map.
    ObjectDataMongo parentFolder = getObject(repositoryId, folderId, aclCheckForFolder);
    String baseTypeId =
        (String) ((PropertyData<?>) parentFolder.getProperties().getProperties().get(
            "cmis:baseTypeId")).getFirstValue();
    if (!(baseTypeId.equals(BaseTypeId.CMIS_FOLDER.value()))) {
      throw new CmisConstraintException("Parent with ID " + folderId + "is not a folder");
    }
    return parentFolder;
  }

  /**
   * Creates a policy object of the specified type.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param properties
   *          - the property values that MUST be applied to the new policy
   * @param folderId
   *          - the identifier for the folder that MUST be the parent folder for the new policy
   * @param policies
   *          - a list of policy ids that MUST be applied to the new policy
   * @param addAces
   *          - aces to add
   * @param removeAces
   *          - aces to remove
   * @param extension
   *          - extension
   */
  public String createPolicy(String repositoryId, Properties properties, String folderId,
      List<String> policies, Acl addAces, Acl removeAces, ExtensionsData extension) {
    // Policy creation is not supported; every call throws, including calls dispatched from create.
    throw new CmisNotSupportedException("not implemented");
  }

  /**
   * Creates a relationship object of the specified type.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param properties
   *          - the property values that MUST be applied to the new policy
   * @param policies
   *          - a list of policy ids that MUST be applied to the new relation
   * @param addAces
   *          - aces to add
   * @param removeAces
   *          - aces to remove
   * @param extension
   *          - extension
   */
  public String createRelationship(String repositoryId, Properties properties,
      List<String> policies, Acl addAces, Acl removeAces, ExtensionsData extension) {
    // Relationship creation is not supported; every call throws, including calls dispatched from
    // create.
    throw new CmisNotSupportedException("not implemented");
  }

  /**
   * Deletes the content stream for the specified document object.
   * 
   * @param repositoryId
   *          - the identifier of the repository
   * @param objectId
   *          - the identifier for the document
   * @param changeToken
   *          - (optional)
   * @param extension
   *          - extension
   */
  public void deleteContentStream(String repositoryId, Holder<String> objectId,
      Holder<String> changeToken, ExtensionsData extension) {
    // The document is read with an ACL check. Types whose content is REQUIRED refuse deletion, and
    // non-documents fail in checkIfDocument.
    boolean aclCheck = true;
    ObjectDataMongo objectDataMongo = getObject(repositoryId, objectId.getValue(), aclCheck);
    DocumentTypeDefinitionMongo docTypeDef = checkIfDocument(repositoryId, objectDataMongo);
    if (docTypeDef.getContentStreamAllowed() == ContentStreamAllowed.REQUIRED) {
      throw new CmisConstraintException("Deleting content not allowed" + " - Repository: "
          + repositoryId + " Object: " + objectId.getValue());
    }

    // cmis:isLatestVersion in the stored data marks versioned documents. Unversioned documents
    // have no such value and take the simpler path.
    Boolean isLatestVersion =
        (Boolean) objectDataMongo.getFirstValueOrNullOnlyOriginalData("cmis:isLatestVersion");
    if (isLatestVersion == null) {
      deleteContentStreamNoVersioning(repositoryId, objectDataMongo, changeToken, extension);
    } else {
      deleteContentStreamForVersioning(repositoryId, objectDataMongo, changeToken, extension);
    }

  }

  private void deleteContentStreamForVersioning(String repositoryId, ObjectDataMongo pwcDataMongo,
      Holder<String> changeToken, ExtensionsData extension) {
    // For a versioned document the content change goes to the private working copy while the
    // latest version is blocked. The retention check is done on the latest version, which stands
    // for the series.
    String versionSeriesId = (String) pwcDataMongo.getFirstValueOrNull("cmis:versionSeriesId");
    ObjectDataMongo lastVersionDataMongo = fetchLatestVersion(repositoryId, versionSeriesId);
    RetentionsAndHoldsHelper
        .throwExceptionIfOutdatedAndNoHold(lastVersionDataMongo, getContext());

    boolean aclCheck = true;
    // The PWC is read again with an ACL check, then permission, PWC state, change token and
    // validity are checked against it.
    pwcDataMongo = getObject(repositoryId, pwcDataMongo.getId(), aclCheck);
    AclHelper.deleteContentStreamForVersioning(pwcDataMongo, getContext());
    checkIfPwc(pwcDataMongo);
    checkChangeToken(repositoryId, pwcDataMongo, changeToken);
    checkIfValidPwc(pwcDataMongo, lastVersionDataMongo);
    String contentId = (String) pwcDataMongo.getFirstValueOrNull("cmis:contentStreamId");
    BigInteger contentSize =
        (BigInteger) pwcDataMongo.getFirstValueOrNull("cmis:contentStreamLength");

    // Nothing is changed when the PWC has no content; the change token holder then keeps its
    // value.
    if (contentId != null) {
      RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
      // The unchecked-old-versions timestamp is set to now while the change runs and is restored
      // to the returned previous value before the latest version is unblocked. The series content
      // size is reduced by the PWC's content before blocking.
      Long oldValue =
          lastVersionDataMongo.updateUncheckedOldVersionsPwc(System.currentTimeMillis());
      lastVersionDataMongo.addOrSubtractVersionSeriesContentSize(pwcDataMongo, false);
      lastVersionDataMongo.adaptIdent(repDao.getFullTextIndexedFromCache());
      String objectChangeToken = repDao.blockAndSaveIfNotBlocked(lastVersionDataMongo, false);
      String lastVersionStreamId =
          (String) lastVersionDataMongo.getFirstValueOrNull("cmis:contentStreamId");
      // The PWC can point at the same content id as the latest version. In that case the bytes
      // stay, because the latest version still references them; only content that differs from the
      // latest version's is queued for deletion and removed later.
      if (!contentId.equals(lastVersionStreamId)) {
        repDao.setContentUncheckedOrEnqueueForDelete(repositoryId, contentId,
            contentSize);
      }
      // Empty content properties replace the PWC's content properties, and adaptNoFullText clears
      // a non-permanent no-full-text flag.
      PropertiesMongo properties = createContentProperties(repositoryId, null, null, null);
      PropertiesMongo updatedProps = updateProperties(pwcDataMongo, properties);
      pwcDataMongo.setProperties(updatedProps);
      adaptNoFullText(pwcDataMongo);
      repDao.addChangeLogEntry(pwcDataMongo, ChangeType.UPDATED);

      String pwcChangeToken =
          (String) pwcDataMongo.getFirstValueOrNull("cmis:changeToken");
      // The PWC is saved through saveNewOldVersion, whose returned token is handed back to the
      // caller at the end.
      pwcChangeToken = repDao.saveNewOldVersion(pwcDataMongo, pwcChangeToken, true);

      lastVersionDataMongo.updateUncheckedOldVersionsPwc(oldValue);
      repDao.prepareForUnblock(lastVersionDataMongo, objectChangeToken, false);
      repDao.unblockAndSaveNoPreparation(lastVersionDataMongo, objectChangeToken);
      PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, lastVersionDataMongo, null);
      if (!contentId.equals(lastVersionStreamId)) {
        repDao.removeContentIfInMongoDb(contentId);
      }
      updateHolder(changeToken, pwcChangeToken);

    }

  }

  private void deleteContentStreamNoVersioning(String repositoryId,
      ObjectDataMongo objectDataMongo, Holder<String> changeToken, ExtensionsData extension) {
    // ACL, outdated state and active retention, hold or destruction date are checked before the
    // change token is compared.
    AclHelper.deleteContentStreamNoVersioning(objectDataMongo, getContext());
    RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(objectDataMongo, getContext());
    RetentionsAndHoldsHelper.throwExceptionIfActiveRetentionHoldOrDestructionDate(
        objectDataMongo, true, getContext());
    checkChangeToken(repositoryId, objectDataMongo, changeToken);

    String contentId = (String) objectDataMongo.getFirstValueOrNull("cmis:contentStreamId");
    BigInteger contentSize =
        (BigInteger) objectDataMongo.getFirstValueOrNull("cmis:contentStreamLength");
    // As in the versioned path, nothing happens without content. The object is blocked, its
    // content properties are cleared, the content is queued for deletion and the change logged,
    // then the object is unblocked and reindexed. The bytes are removed last, once the metadata no
    // longer references them.
    if (contentId != null) {
      RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
      objectDataMongo.adaptIdent(repDao.getFullTextIndexedFromCache());
      String objectChangeToken = repDao.blockAndSaveIfNotBlocked(objectDataMongo, false);
      // create content properties
      PropertiesMongo properties = createContentProperties(repositoryId, null, null, null);
      PropertiesMongo updatedProps = updateProperties(objectDataMongo, properties);
      TransferManager.replaceProperties(updatedProps, getContext());
      objectDataMongo.setProperties(updatedProps);
      adaptNoFullText(objectDataMongo);
      repDao.setContentUncheckedOrEnqueueForDelete(repositoryId, contentId,
          contentSize);
      repDao.addChangeLogEntry(objectDataMongo, ChangeType.UPDATED);
      // This unblock passes true as the third argument of prepareForUnblock, unlike most unblocks
      // in this class.
      repDao.prepareForUnblock(objectDataMongo, objectChangeToken, true);
      String newChangeToken =
          repDao.unblockAndSaveNoPreparation(objectDataMongo, objectChangeToken);
      PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, objectDataMongo, null);
      repDao.removeContentIfInMongoDb(contentId);
      updateHolder(changeToken, newChangeToken);
    }
  }

  /**
   * Deletes the specified object.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param objectId
   *          - the identifier for the object
   * @param allVersions
   *          - if false it only deletes the object specified by the identifier if it is not
   *          associated with a version series (default is true)
   * @param extension
   *          - extension
   */
  public void deleteObject(String repositoryId, String objectId, Boolean allVersions,
      ExtensionsData extension) {
    // The root folder cannot be deleted. The object is recorded for transfer before any deletion,
    // then routed by version state: unversioned objects are deleted directly, private working
    // copies through deleteInvalidPrivateWorkingCopy, and other versions through the latest
    // version of their series.
    boolean aclCheck = true;
    ObjectDataMongo objectData = getObject(repositoryId, objectId, aclCheck);

    checkIfRootFolder(repositoryId, objectData);

    Boolean isPwc = (Boolean) objectData.getFirstValueOrNull("sap:ispwc");
    Boolean isLatestVersion =
        (Boolean) objectData.getFirstValueOrNullOnlyOriginalData("cmis:isLatestVersion");
    TransferManager.addObjectToModificationCollection(repositoryId, objectData, getContext());
    if (isLatestVersion == null) {
      deleteObjectNoVersioning(repositoryId, objectData, allVersions);
    } else {
      String versionSeriesId = (String) objectData.getFirstValueOrNull("cmis:versionSeriesId");
      ObjectDataMongo lastVersion = fetchLatestVersion(repositoryId, versionSeriesId);
      if (isPwc != null && isPwc) {
        deleteInvalidPrivateWorkingCopy(repositoryId, lastVersion, objectId);
      } else {
        deleteObjectForVersioning(repositoryId, lastVersion, objectId, allVersions);
      }
    }
  }

  private void deleteInvalidPrivateWorkingCopy(String repositoryId, ObjectDataMongo lastVersion,
      String pwcId) {
    boolean aclCheck = true;
    // Only a PWC that is not the series' current checked-out copy may be deleted here; the valid
    // PWC must go through cancelCheckout instead. The latest version is blocked while the PWC is
    // removed along with the old version list.
    ObjectDataMongo pwcDataMongo = getObject(repositoryId, pwcId, aclCheck);
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    List<ObjectDataMongo> oldVersionsObjects;
    String checkedOutId =
        (String) lastVersion.getFirstValueOrNull("cmis:versionSeriesCheckedOutId");
    if (!pwcDataMongo.getId().equals(checkedOutId)) {
      AclHelper.deleteInvalidPrivateWorkingCopy(pwcDataMongo, getContext());
      oldVersionsObjects = getOldVersions(repositoryId, lastVersion, null, false);
      lastVersion.adaptIdent(repDao.getFullTextIndexedFromCache());
      String newChangeToken = repDao.blockAndSaveIfNotBlocked(lastVersion, false);
      repDao.addChangeLogEntry(pwcDataMongo, ChangeType.DELETED);
      repDao.deleteOldVersionOrPwc(oldVersionsObjects, lastVersion, pwcDataMongo);
      repDao.prepareForUnblock(lastVersion, newChangeToken, false);
      repDao.unblockAndSaveNoPreparation(lastVersion, newChangeToken);
      PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, lastVersion, null);
    } else {
      throw new CmisInvalidArgumentException(
          "The method is called on an object which is a valid private working copy"
              + " - Repository: " + repositoryId + " Object: " + pwcDataMongo.getId()
              + " - use cancelCheckout instead");
    }
  }

  private void deleteObjectNoVersioning(String repositoryId, ObjectDataMongo objectData,
      Boolean allVersions) {
    // A folder must be empty: finding one child is enough to reject the deletion, which is why
    // deleteTree removes children first.
    String baseTypeIdString = (String) objectData.getFirstValueOrNull("cmis:baseTypeId");
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    if (baseTypeIdString.equals(BaseTypeId.CMIS_FOLDER.value())) {
      ObjectDataMongo oneChild = repDao.getOneChild(objectData.getId());
      if (oneChild != null) {
        throw new CmisConstraintException("The object with id " + objectData.getId()
            + " in repository with id " + repositoryId
            + " is a not empty folder and could not be deleted!");
      }
    }
    AclHelper.deleteObjectNoVersioning(objectData, getContext());
    RetentionsAndHoldsHelper.throwExceptionIfActiveRetentionHoldOrDestructionDate(objectData,
        false, getContext());

    // The object is blocked, the deletion logged and a deindex entry written before the node is
    // deleted. Search removal and simple-DR replication of the deletion follow.
    objectData.adaptIdent(repDao.getFullTextIndexedFromCache());
    String newChangeToken = repDao.blockAndSaveIfNotBlocked(objectData, false);
    repDao.addChangeLogEntry(objectData, ChangeType.DELETED);
    PersistenceWrapper.insertOrUpdateDeindexCollectionNoException(repDao, objectData.getId(),
        null);
    repDao.deleteNode(objectData, newChangeToken);
    SimpleDrDirectReplication.delete(repDao, objectData.getId(), getContext());
    PersistenceWrapper.toBeRemovedNoException(repDao, objectData.getId(),
        PersistenceBackendType.ALL);

  }

  private void deleteObjectForVersioning(String repositoryId, ObjectDataMongo lastVersion,
      String idToDelete, Boolean allVersions) {

    // Permission and retention checks run on the latest version, which stands for the whole
    // series.
    AclHelper.deleteObjectForVersioning(lastVersion, getContext());

    // check for retention and hold
    RetentionsAndHoldsHelper.throwExceptionIfActiveRetentionHoldOrDestructionDate(lastVersion,
        false, getContext());

    // No version of a checked-out series can be deleted.
    Boolean isCheckedOut = (Boolean) lastVersion.getFirstValueOrNull("cmis:isVersionSeriesCheckedOut");
    if (isCheckedOut != null && isCheckedOut) {
      throw new CmisVersioningException("Operation on object " + idToDelete + " in repository "
          + repositoryId + " failed because object is currently checked out");
    }
    // Deleting an older version with allVersions not TRUE removes only that version. Deleting an
    // older version with allVersions TRUE, or the latest version with allVersions TRUE or null,
    // removes the whole series. The latest version with allVersions FALSE is rejected in
    // deleteObjectLatestVersion.
    if (!lastVersion.getId().equals(idToDelete) && !Boolean.TRUE.equals(allVersions)) {
      deleteObjectOldVersion(repositoryId, lastVersion, idToDelete);
    } else {
      deleteObjectLatestVersion(repositoryId, lastVersion, allVersions);
    }

  }

  private void deleteObjectOldVersion(String repositoryId, ObjectDataMongo lastVersion,
      String idToDelete) {
    boolean aclCheck = true;
    // Old versions form a chain through sap:nextVersionId, starting at the latest version, for
    // example latest → x → y → z. The resulting series content size is computed before anything
    // changes; then the link pointing at the deleted version is redirected to that version's
    // successor.
    ObjectDataMongo versionToDelete = getObject(repositoryId, idToDelete, aclCheck);

    List<ObjectDataMongo> oldVersionList = getOldVersions(repositoryId, lastVersion, null, false);
    long resultingVersionSeriesContentSize =
        lastVersion.computeResultingVersionSeriesContentSize(oldVersionList, idToDelete);
    String lastVersionNextId = (String) lastVersion.getFirstValueOrNull("sap:nextVersionId");
    String versionToDeleteNextId =
        (String) versionToDelete.getFirstValueOrNull("sap:nextVersionId");
    if (versionToDelete.getId().equals(lastVersionNextId)) {
      deleteObjectOldVersionLatest(repositoryId, versionToDelete, lastVersion, oldVersionList,
          versionToDeleteNextId, resultingVersionSeriesContentSize);
    } else {
      deleteObjectOldVersionNotLatest(repositoryId, versionToDelete, lastVersion, oldVersionList,
          versionToDeleteNextId, resultingVersionSeriesContentSize);
    }
  }

  /**
   * The deleted version is the first link after the latest version, so the latest version takes
   * over its next id. For example, deleting x in latest → x → y leaves latest → y; if x had no
   * next id, the link is removed.
   */
  private void deleteObjectOldVersionLatest(String repositoryId, ObjectDataMongo versionToDelete,
      ObjectDataMongo lastVersion, List<ObjectDataMongo> oldVersionList,
      String versionToDeleteNextId, long resultingVersionSeriesContentSize) {
    if (versionToDeleteNextId == null) {
      lastVersion.removeProperty("sap:nextVersionId");
    } else {
      AbstractPropertyMongo<String> prop = DefaultPropertyFactory.createNextVersionIdProp(versionToDeleteNextId);
      lastVersion.setProperty(prop);
    }
    // The timestamp marker is set to now and restored to its previous value before unblocking, as
    // in the other versioned changes.
    Long oldValue = lastVersion.updateUncheckedOldVersionsPwc(System.currentTimeMillis());
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    String owner = (String) lastVersion.getFirstValueOrNull("sap:owner");
    repDao.addChangeLogEntry(versionToDelete.getId(), ChangeType.DELETED, lastVersion.getAcl(),
        null, owner, null);
    lastVersion.setVersionSeriesContentSize(resultingVersionSeriesContentSize);
    lastVersion.adaptIdent(repDao.getFullTextIndexedFromCache());
    String currentVersionChangeToken = repDao.blockAndSaveIfNotBlocked(lastVersion, false);
    repDao.deleteOldVersionOrPwc(oldVersionList, lastVersion, versionToDelete);
    lastVersion.updateUncheckedOldVersionsPwc(oldValue);
    repDao.prepareForUnblock(lastVersion, currentVersionChangeToken, false);
    repDao.unblockAndSaveNoPreparation(lastVersion, currentVersionChangeToken);
    PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, lastVersion, null);
  }

  private void deleteObjectOldVersionNotLatest(String repositoryId, ObjectDataMongo versionToDelete,
      ObjectDataMongo lastVersion, List<ObjectDataMongo> oldVersionList,
      String versionToDeleteNextId, long resultingVersionSeriesContentSize) {
    // The deleted version sits deeper in the chain, so each old version pointing at it is relinked
    // to its successor and saved in the versions collection. For example, deleting y in x → y → z
    // makes x point to z.
    List<ObjectDataMongo> oldVersionsToChange = getOldVersionsToChange(versionToDelete, oldVersionList);
    Long oldValue = lastVersion.updateUncheckedOldVersionsPwc(System.currentTimeMillis());
    lastVersion.setVersionSeriesContentSize(resultingVersionSeriesContentSize);
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    lastVersion.adaptIdent(repDao.getFullTextIndexedFromCache());
    String currentVersionChangeToken = repDao.blockAndSaveIfNotBlocked(lastVersion, false);
    String owner = (String) lastVersion.getFirstValueOrNull("sap:owner");
    repDao.addChangeLogEntry(versionToDelete.getId(), ChangeType.DELETED, lastVersion.getAcl(),
        null, owner, null);
    for (ObjectDataMongo nextOldVersionToChange : oldVersionsToChange) {
      if (versionToDeleteNextId == null) {
        nextOldVersionToChange.removeProperty("sap:nextVersionId");
      } else {
        AbstractPropertyMongo<String> prop =
            DefaultPropertyFactory.createNextVersionIdProp(versionToDeleteNextId);
        nextOldVersionToChange.setProperty(prop);
      }
      repDao.update(nextOldVersionToChange, DocCollectionType.VERSIONS);
    }
    repDao.deleteOldVersionOrPwc(oldVersionList, lastVersion, versionToDelete);
    lastVersion.updateUncheckedOldVersionsPwc(oldValue);
    repDao.prepareForUnblock(lastVersion, currentVersionChangeToken, false);
    repDao.unblockAndSaveNoPreparation(lastVersion, currentVersionChangeToken);
    PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, lastVersion, null);
  }

  private List<ObjectDataMongo> getOldVersionsToChange(ObjectDataMongo versionToDelete,
      List<ObjectDataMongo> oldVersionList) {
    // Collects each old version whose next id is the version being deleted; a consistent chain
    // yields one entry.
    List<ObjectDataMongo> oldVersionsToChange = new ArrayList<ObjectDataMongo>();
    for (ObjectDataMongo nextOldVersion : oldVersionList) {
      String nextId = (String) nextOldVersion.getFirstValueOrNull("sap:nextVersionId");
      if (versionToDelete.getId().equals(nextId)) {
        oldVersionsToChange.add(nextOldVersion);
      }
    }
    return oldVersionsToChange;
  }

  private void deleteObjectLatestVersion(String repositoryId, ObjectDataMongo lastVersion,
      Boolean allVersions) {
    // Only FALSE is rejected; null counts as all versions.
    if (Boolean.FALSE.equals(allVersions)) {
      throw new CmisVersioningException("Operation on object " + lastVersion.getId()
          + " in repository " + repositoryId + " failed because only all old versions could be "
          + "deleted together with the latest version");
    }
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    // All old versions are logged as deleted and removed before the latest version itself is
    // logged, deindexed, deleted and queued for search removal.
    List<ObjectDataMongo> oldVersions = getOldVersions(repositoryId, lastVersion, null, false);
    lastVersion.updateUncheckedOldVersionsPwc(System.currentTimeMillis());
    lastVersion.removeVersionSeriesContentSize();
    lastVersion.adaptIdent(repDao.getFullTextIndexedFromCache());
    String newChangeToken = repDao.blockAndSaveIfNotBlocked(lastVersion, false);
    String owner = (String) lastVersion.getFirstValueOrNull("sap:owner");
    for (ObjectDataMongo nextOldVersion : oldVersions) {
      repDao.addChangeLogEntry(nextOldVersion.getId(), ChangeType.DELETED, lastVersion.getAcl(),
          null, owner, null);
    }
    repDao.deleteOldVersions(oldVersions, lastVersion, newChangeToken);
    repDao.addChangeLogEntry(lastVersion, ChangeType.DELETED);
    PersistenceWrapper.insertOrUpdateDeindexCollectionNoException(repDao, lastVersion.getId(),
        null);
    repDao.deleteNode(lastVersion, newChangeToken);
    PersistenceWrapper.toBeRemovedNoException(repDao, lastVersion.getId(), PersistenceBackendType.ALL);

  }

  /**
   * @param repositoryId
   * @param lastVersion
   * @param includeAllowableActions
   * @param filtered
   * @return
   */
  public List<ObjectDataMongo> getOldVersions(String repositoryId, ObjectDataMongo lastVersion,
      Boolean includeAllowableActions, boolean filtered) {
    // Objects without a version series have no old versions, so an empty list is returned.
    String versionSeriesId = (String) lastVersion.getFirstValueOrNull("cmis:versionSeriesId");
    if (versionSeriesId == null) {
      return new ArrayList<ObjectDataMongo>();
    }

    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    HashMap<String, ObjectDataMongo> oldVersionMap =
        repDao.getOldVersionsMap(versionSeriesId);

    // Each old version gets properties copied from the latest version, and allowable actions when
    // requested.
    convertAndAddVersionProperties(repositoryId, lastVersion, includeAllowableActions, oldVersionMap);

    // The sorted list holds the checked-out PWC first, then the chain order. With filtered false,
    // the remaining unlinked entries follow in HashMap order.
    List<ObjectDataMongo> sortedFilteredVersions = sortAndFilterOldVersions(lastVersion, oldVersionMap);
    if (!filtered) {
      sortedFilteredVersions.addAll(oldVersionMap.values());
    }

    return sortedFilteredVersions;
  }

  /**
   * @param lastVersion
   * @param oldVersionMap
   * @return
   */
  private List<ObjectDataMongo> sortAndFilterOldVersions(ObjectDataMongo lastVersion,
      HashMap<String, ObjectDataMongo> oldVersionMap) {
    // Only the PWC whose id matches the series' checked-out id is picked. The loop breaks right
    // after removing it from the map, so iteration never continues over the changed collection.
    List<ObjectDataMongo> sortedFilteredVersions = new ArrayList<ObjectDataMongo>();
    String checkedOutId =
        (String) lastVersion.getFirstValueOrNull("cmis:versionSeriesCheckedOutId");
    for (ObjectDataMongo next : oldVersionMap.values()) {
      Boolean isPwc = (Boolean) next.getFirstValueOrNull("sap:ispwc");
      if (isPwc != null && isPwc && next.getId().equals(checkedOutId)) {
        sortedFilteredVersions.add(next);
        oldVersionMap.remove(next.getId());
        break;
      }
    }
    // Walks the chain from the latest version, removing each found entry from the map. A chain
    // that loops back hits a missing id and ends instead of repeating, and any missing link also
    // ends the walk, leaving later entries in the map.
    String nextId = (String) lastVersion.getFirstValueOrNull("sap:nextVersionId");
    while (nextId != null) {
      ObjectDataMongo nextObject = oldVersionMap.get(nextId);
      if (nextObject != null) {
        sortedFilteredVersions.add(nextObject);
        oldVersionMap.remove(nextObject.getId());
        nextId = (String) nextObject.getFirstValueOrNull("sap:nextVersionId");
      } else {
        nextId = null;
      }
    }
    return sortedFilteredVersions;
  }

  /**
   * @param repositoryId
   * @param lastVersion
   * @param includeAllowableActions
   * @param oldVersionMap
   */
  private void convertAndAddVersionProperties(String repositoryId, ObjectDataMongo lastVersion,
      Boolean includeAllowableActions, HashMap<String, ObjectDataMongo> oldVersionMap) {

    // Mutates each old version in place; actions are computed per version only when
    // includeAllowableActions is TRUE.
    for (ObjectDataMongo od : oldVersionMap.values()) {
      RepositoryUtil.addPropsFromLastVersion(lastVersion, od);
      if (includeAllowableActions != null && includeAllowableActions) {
        AllowableActions actions = getAllowableActions(repositoryId, getContext(), od);
        od.setAllowableActions(actions);
      }
    }
  }

  /**
   * Deletes the specified folder object and all of its child-objects. This is a single-valued
   * operation. UNFILE is not supported
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param folderId
   *          - the identifier for the object
   * @param allVersions
   *          - if false it only deletes the object specified by the identifier if it is not
   *          associated with a version series (default is true)
   * @param unfileObjects
   *          - delete, de-file or fail on folder delete (default is delete)
   * @param continueOnFailure
   *          - if true continue to delete on error conditions
   * @param extension
   *          - extension
   */
  public FailedToDeleteData deleteTree(String repositoryId, String folderId, Boolean allVersions,
      UnfileObject unfileObjects, Boolean continueOnFailure, ExtensionsData extension) {
    // Only UNFILE is rejected; other unfile modes and null are treated as delete.
    if (unfileObjects != null && unfileObjects == UnfileObject.UNFILE) {
      throw new CmisInvalidArgumentException("Unfiling is not supported!");
    }

    // The target must exist, be visible, not be the root and be a folder. The delete permission on
    // the top folder is checked before any child is touched.
    boolean aclCheck = true;
    // check if exists at all and if specified object is a folder object
    ObjectDataMongo objectData = getObject(repositoryId, folderId, aclCheck);
    checkIfRootFolder(repositoryId, objectData);
    String baseTypeIdString = (String) objectData.getFirstValueOrNull("cmis:baseTypeId");
    if (!(baseTypeIdString.equals(BaseTypeId.CMIS_FOLDER.value()))) {
      throw new CmisInvalidArgumentException("The object with id " + folderId
          + " in repository with id " + repositoryId + " is not a folder");
    }

    AclHelper.deleteObjectNoVersioning(objectData, getContext());

    FailedToDeleteDataMongo failed = new FailedToDeleteDataMongo();

    try {
      // When that config entry is present, a DeleteTreeOperator driven by the non-recursive
      // traverser does the work; otherwise the recursive deleteTreeInternal below runs. Mongo
      // errors from either are converted into a CMIS runtime exception.
      if (EcmConfig.containsNotGeneralString("disableNonRecursiveTreeTraversal:enabled")) {
        DeleteTreeOperator operator =
            new DeleteTreeOperator(repositoryId, continueOnFailure, failed, this, getContext());
        NonRecursiveObjectDataTreeTraverser.doForTree(operator, repositoryId, objectData);
      } else {
        deleteTreeInternal(repositoryId, objectData, continueOnFailure, failed);
      }
    } catch (MongoException me) {
      throw Tracer.createCmisRuntimeException("Error with MongoDB", repositoryId, getContext(), me,
          logger);
    }

    // Returns the collected failures. With continueOnFailure not TRUE, the first failure is thrown
    // instead.
    return failed;
  }

  private void deleteTreeInternal(String repositoryId, ObjectDataMongo folder,
      Boolean continueOnFailure, FailedToDeleteDataMongo failed) throws MongoException {
    // Depth-first: documents are deleted directly, each inside its own resource-control write
    // scope, and subfolders are handled recursively.
    RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    List<ObjectDataMongo> children = repositoryDao.getChildren(folder.getId());
    long sizeBefore = failed.getTotalNumOfFailures();
    for (ObjectDataMongo child : children) {
      if (child.isDocument()) {
        EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
        try {
          EcmResourceControlManager.enterRcWrites(info);
          deleteFileInTree(repositoryId, continueOnFailure, child, failed);
        } finally {
          EcmResourceControlManager.leaveRcWrites(info);
        }
      } else {
        deleteTreeInternal(repositoryId, child, continueOnFailure, failed);
      }
    }
    // A folder is deleted only if its subtree added no failures, since a non-empty folder cannot
    // be deleted. For example, if one of three documents fails, the failure count grows by 1, the
    // folder is kept and recorded as failed too, and each ancestor is kept in the same way.
    long sizeAfter = failed.getTotalNumOfFailures();
    if (sizeAfter == sizeBefore) {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);

        deleteFolderInTree(repositoryId, folder, continueOnFailure, failed);
      } finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    } else {
      failed.addWithAclCheck(folder, getContext());
    }
  }

  /**
   * @param repositoryId
   * @param continueOnFailure
   * @param child
   * @param failed
   */
  protected void deleteFileInTree(String repositoryId, Boolean continueOnFailure,
      ObjectDataMongo child, FailedToDeleteDataMongo failed) {
    // Counts the operation and lets delayMassOperation throttle by the number of deletions so far.
    // allVersions is true, so a versioned document loses its whole series. Failures are recorded
    // only when continueOnFailure is TRUE; otherwise they abort the tree deletion.
    failed.addOperation();
    delayMassOperation(failed.getNumOfDeletions());
    if (continueOnFailure != null && continueOnFailure) {
      try {
        deleteObject(repositoryId, child.getId(), true, null);
      } catch (RuntimeException re) {
        failed.addWithCheck(re, child, getContext());
      }
    } else {
      deleteObject(repositoryId, child.getId(), true, null);
    }
  }

  /**
   * @param repositoryId
   * @param continueOnFailure
   * @param folder
   * @param failed
   */
  protected void deleteFolderInTree(String repositoryId, ObjectDataMongo folder,
      Boolean continueOnFailure, FailedToDeleteDataMongo failed) {
    // Same counting, throttling and failure handling as for documents, applied to the folder after
    // its children.
    failed.addOperation();
    delayMassOperation(failed.getNumOfDeletions());
    if (continueOnFailure != null && continueOnFailure) {
      try {
        deleteObject(repositoryId, folder.getId(), true, null);
      } catch (RuntimeException re) {
        failed.addWithCheck(re, folder, getContext());
      }
    } else {
      deleteObject(repositoryId, folder.getId(), true, null);
    }
  }

  /**
   * Gets the list of allowable actions for an object.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param objectId
   *          - the identifier of the object to return
   * @param extension
   *          - extension
   */
  public AllowableActions getAllowableActions(String repositoryId, String objectId,
      ExtensionsData extension) {
    // Read access is required, and outdated objects without a hold are rejected before the actions
    // are computed.
    boolean aclCheck = true;
    ObjectDataMongo objectData = getObject(repositoryId, objectId, aclCheck);
    RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(objectData, getContext());
    return getAllowableActions(repositoryId, getContext(), objectData);
  }

  /**
   * Gets the content stream for the specified document object, or gets a rendition stream for a
   * specified rendition of a document or folder object.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param objectId
   *          - the identifier for the object
   * @param length
   *          - the number of bytes to return (return all on null)
   * @param offset
   *          - the offset to start reading bytes from (start on 0 or null)
   * @param streamIdNotUsed
   *          - not used
   * @param extension
   *          - extension
   */
  public ContentStream getContentStream(String repositoryId, String objectId,
      String streamIdNotUsed, BigInteger offset, BigInteger length, ExtensionsData extension) {
    // Delegates with a throwaway size holder starting at 0.
    Holder<Long> contentSizeHolder = new Holder<Long>(0l);
    return getContentStream(repositoryId, objectId, streamIdNotUsed, offset, length,
        contentSizeHolder, extension);
  }

  /**
   * Gets the content stream for the specified document object, or gets a rendition stream for a
   * specified rendition of a document or folder object.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param objectId
   *          - the identifier for the object
   * @param offset
   *          - the offset to start reading bytes from (start on 0 or null)
   * @param length
   *          - the number of bytes to return (return all on null)
   * @param streamIdNotUsed
   *          - not used
   * @param contentSizeHolder
   *          - holder for content size
   * @param extension
   *          - extension
   */
  public ContentStream getContentStream(String repositoryId, String objectId,
      String streamIdNotUsed, BigInteger offset, BigInteger length, Holder<Long> contentSizeHolder,
      ExtensionsData extension) {
    // check if exists at all and if specified object is a document object
    boolean aclCheck = true;
    // The caller needs read access, and outdated objects without a hold are not served. An object
    // without a content id fails with CmisConstraintException, which createDocumentFromSource
    // relies on to copy documents without content.
    ObjectDataMongo objectData = getObject(repositoryId, objectId, aclCheck);
    RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(objectData, getContext());
    String contentIdProp = (String) objectData.getFirstValueOrNull("cmis:contentStreamId");
    BigInteger contentSize =
        (BigInteger) objectData.getFirstValueOrNull("cmis:contentStreamLength");

    if (contentIdProp == null) {
      throw new CmisConstraintException("No content available: objectid = " + objectId
          + " repositoryid = " + repositoryId);
    }

    // The reported size is the requested length when one is given, otherwise the stored length; it
    // is not clipped to the bytes actually left.
    if (length != null) {
      contentSizeHolder.setValue(length.longValue());
    } else if (contentSize != null) {
      contentSizeHolder.setValue(contentSize.longValue());
    }

    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    // If the content is not found while reading from replicas is enabled and no content store is
    // used, the read is repeated once after the context switches to the primary. Otherwise the
    // object's content is reported as not found.
    InputStream content = repDao.findContent(contentIdProp, contentSize, offset, length);
    if (content == null) {
      if (!getContext().isReadContentFromSlaves()
          || repDao.getCacheInfo().getRepInfo().getUseContentStore()) {
        throw new CmisObjectNotFoundException("Content not found: objectid = " + objectId
            + ", streamid= " + contentIdProp + ", repositoryid = " + repositoryId);
      } else {
        getContext().startReadFromMasterOperation(repositoryId, null);
        content = repDao.findContent(contentIdProp, contentSize, offset, length);
        if (content == null) {
          throw new CmisObjectNotFoundException("Content not found: objectid = " + objectId
              + ", streamid= " + contentIdProp + ", repositoryid = " + repositoryId);
        }
      }
    }

    String mimeType = (String) objectData.getFirstValueOrNull("cmis:contentStreamMimeType");
    GregorianCalendar lastModified =
        (GregorianCalendar) objectData.getFirstValueOrNull("cmis:lastModificationDate");

    String fileName =
        (String) objectData.getFirstValueOrNull("cmis:contentStreamFileName");
    // Without a stored content file name, the document name is used.
    if (fileName == null) {
      fileName = (String) objectData.getFirstValueOrNull("cmis:name");
    }
    // Wrapped for resource-control accounting on the caller's account.
    content = ResourceControlInputStream.create(content, getContext().getAccount());

    // For non-empty content the advertised length is the size of the requested range. For empty or
    // unknown size, the stored length is passed on unchanged.
    if (contentSize != null && contentSize.longValue() > 0l) {
      long streamSize = computeStreamSize(offset, length, contentSize.longValue());
      EcmLastModifiedContentStream result =
          new EcmLastModifiedContentStream(fileName, BigInteger.valueOf(streamSize), mimeType,
              content, lastModified);
      return result;
    } else {
      LastModifiedContentStreamImpl result =
          new LastModifiedContentStreamImpl(fileName, contentSize, mimeType, content, lastModified);
      return result;
    }
  }

  /**
   * Validates the range and clips it to the content. With 1000 bytes, offset 900 and length 200
   * give 100, offset 100 and length 200 give 200, and no offset and no length give 1000. Offset
   * 1000, a negative offset, or a length of 0 or less are rejected.
   */
  private long computeStreamSize(BigInteger offset, BigInteger length, long contentSize) {
    if (offset != null) {
      if (offset.longValue() < 0l) {
        throw new CmisInvalidArgumentException("Offset is negative: " + offset);
      }
      if (offset.longValue() >= contentSize) {
        throw new CmisInvalidArgumentException("Offset is too large: " + offset);
      }
    }
    if (length != null) {
      if (length.longValue() <= 0l) {
        throw new CmisInvalidArgumentException("Length is negative or null: " + length);
      }
    }
    long tmpOffset = 0l;
    if (offset != null) {
      tmpOffset = offset.longValue();
    }
    long streamSize = 0l;
    if (length == null) {
      streamSize = contentSize - tmpOffset;
    } else {
      long tmpLength = length.longValue();
      if (tmpOffset + tmpLength > contentSize) {
        streamSize = contentSize - tmpOffset;
      } else {
        streamSize = tmpLength;
      }
    }
    return streamSize;
  }

  /**
   * Not to be used: always throws; use a getObject method with an aclCheck parameter instead.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param objectId
   *          - the id of the object
   * @param filter
   *          - the properties to return with the object data (optional, default is about CMIS core
   *          properties)
   * @param includeAllowableActions
   *          - if true the object should contain allowable actions (optional, default is no
   *          allowable actions)
   * @param includeRelationships
   *          - if true the object should include a relationship object (optional, default is false)
   * @param renditionFilter
   *          - if true the object should include at least one rendition (optional, default is none)
   * @param includePolicyIds
   *          - if true the object should include at least one policy (optional, default is none)
   * @param includeAcl
   *          - if true the object should include the ACL (optional, default is ACL)
   * @param exData
   *          - extension
   */
  public ObjectData getObject(String repositoryId, String objectId, String filter,
      Boolean includeAllowableActions, IncludeRelationships includeRelationships,
      String renditionFilter, Boolean includePolicyIds, Boolean includeAcl, ExtensionsData exData) {
    // Throws on every call, so callers must say explicitly whether ACLs are checked.
    throw Tracer.createCmisRuntimeException(
        " Do not use this method - use a getObject method with aclCheck parameter", repositoryId,
        getContext(), null, logger);
  }

  public ObjectData getObject(String repositoryId, String objectId, String filter,
      Boolean includeAllowableActions, IncludeRelationships includeRelationships,
      String renditionFilter, Boolean includePolicyIds, ExtensionsData exData, boolean aclCheck) {
    // The object id is mandatory.
    if (objectId == null) {
      throw new CmisInvalidArgumentException("Object ID is null");
    }

    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);

    ObjectDataMongo resultObject = null;
    try {
      resultObject = repDao.getObject(objectId);
    } catch (CmisObjectNotFoundException e) {
      boolean removed =
          SystemDao.getInstance().cleanCacheIfRootFolder(repositoryId, objectId, getContext());
      if (!removed) {
        throw e;
      } else {
        getContext().startReadFromMasterOperation(repositoryId, null);
        resultObject = repDao.getObject(objectId);
      }
    }

    // The ACL check is optional, so internal lookups such as the ancestor walk in checkIfAscendant
    // can read objects the user may not see.
    if (aclCheck) {
      AclHelper.getObjectAllowed(resultObject, getContext());
    }
    // checkedOutBy is fetched only when the filter needs it, and it is handed to the property
    // filtering.
    String checkedOutBy = repDao.getCheckedOutByPropIfNeeded(resultObject, filter);

    adaptObjectToParameterSettings(resultObject, repositoryId, filter, includeAllowableActions,
        null, checkedOutBy, exData);
    return resultObject;
  }

  public void adaptObjectToParameterSettings(ObjectDataMongo objectDataMongo, String repositoryId,
      String filter, Boolean includeAllowableActions, String path, String checkedOutBy,
      ExtensionsData exData) {

    // Prepares the object for output: allowable actions when requested, a path when the filter
    // asks for one and none was supplied, and property filtering against the primary and secondary
    // type definitions.
    if (includeAllowableActions != null && includeAllowableActions) {
      AllowableActions actions = getAllowableActions(repositoryId, getContext(), objectDataMongo);
      objectDataMongo.setAllowableActions(actions);
    }
    String typeId = (String) objectDataMongo.getFirstValueOrNull("cmis:objectTypeId");
    TypeDefinition typeDef = repositoryServiceFacade.getTypeDefinition(repositoryId, typeId, exData);
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    if (path == null) {
      path =
          repDao.extractPathIfRequested(filter, objectDataMongo, typeDef, getContext().isHintNoPath());
    }
    List<String> secondaryTypeIds = objectDataMongo.getSecondaryTypeIds();
    List<TypeDefinition> secondaryTypes =
        TypeCache.getInstance().getSecondaryTypeDefinitionsAsList(repositoryId,
            repDao.getCacheInfo().getTenantInfo(), secondaryTypeIds, getContext());

    objectDataMongo.filterProperties(filter, typeDef, secondaryTypes, path, checkedOutBy,
        getContext().isHintNoPath());
  }

  /**
   * Gets an object by its path.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param pathString
   *          - the path to the object
   * @param filter
   *          - the properties to return with the object data (optional, default is about CMIS core
   *          properties)
   * @param includeAllowableActions
   *          - if true the object should contain allowable actions (optional, default is no
   *          allowable actions)
   * @param includeRelationships
   *          - if true the object should include a relationship object (optional, default is false)
   * @param renditionFilter
   *          - if true the object should include at least one rendition (optional, default is none)
   * @param includePolicyIds
   *          - if true the object should include at least one policy (optional, default is none)
   * @param includeAcl
   *          - if true the object should include the ACL (optional, default is ACL)
   * @param extension
   *          - extension
   */
  public ObjectData getObjectByPath(String repositoryId, String pathString, String filter,
      Boolean includeAllowableActions, IncludeRelationships includeRelationships,
      String renditionFilter, Boolean includePolicyIds, Boolean includeAcl, ExtensionsData extension) {
    // Only absolute paths are accepted, and the root path resolves to the root folder id from the
    // cached repository info.
    Path path = Path.getPath(pathString);
    if (!path.isAbsolute()) {
      throw Tracer.createCmisRuntimeException("Wrong path parameter: " + pathString, repositoryId,
          getContext(), null, logger);
    }
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    String rootFolderId = repDao.getCacheInfo().getRepInfo().getRootFolderId();
    if (path.isRoot()) {
      boolean aclCheck = true;
      return getObject(repositoryId, rootFolderId, filter, includeAllowableActions,
          includeRelationships, renditionFilter, includePolicyIds, extension, aclCheck);
    }
    // Resolves segment by segment from the root: for /a/b the child named a of the root is looked
    // up, then the child named b of that one. A missing segment throws with the full path.
    String pathWithoutTrailingSlash = path.removeTrailingSlash().toString();
    List<String> splitPath = path.split();
    String parentId = rootFolderId;
    ObjectDataMongo objectData = null;

    for (String nextSegment : splitPath) {
      objectData = repDao.getChildWithName(parentId, nextSegment);
      if (objectData == null) {
        throw new CmisObjectNotFoundException(path.toString());
      }
      parentId = objectData.getId();
    }
    // Only the final object is ACL-checked; intermediate folders are read without a permission
    // check. The known path is passed on, so no further path lookup is needed.
    AclHelper.getObjectAllowed(objectData, getContext());

    String checkedOutBy = repDao.getCheckedOutByPropIfNeeded(objectData, filter);
    adaptObjectToParameterSettings(objectData, repositoryId, filter, includeAllowableActions,
        pathWithoutTrailingSlash, checkedOutBy, extension);

    return objectData;

  }

  /**
   * Gets the specified information for the object.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param objectId
   *          - the identifier for the object
   * @param filter
   *          - the properties to return with the object data (optional, default is about CMIS core
   *          properties)
   * @param extension
   *          - extension
   */
  public Properties getProperties(String repositoryId, String objectId, String filter,
      ExtensionsData extension) {
    // Reads with an ACL check, rejects outdated objects without a hold and adapts the properties
    // through CmisVersionAdapter before returning them.
    boolean aclCheck = true;
    ObjectDataMongo objectData =
        (ObjectDataMongo) getObject(repositoryId, objectId, filter, false, IncludeRelationships.NONE,
            filter, null, extension, aclCheck);
    RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(objectData, getContext());
    CmisVersionAdapter.adaptProperties(repositoryId, objectData, getContext(), extension);
    return objectData.getProperties();
  }

  /**
   * Returns a list of renditions for the specified object.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param objectId
   *          - the identifier for the object
   * @param renditionFilter
   *          - the string that gives the content types of the renditions that MUST be returned
   * @param maxItems
   *          - the maximum number of items to return in a response (optional, default is defined by
   *          repository)
   * @param skipCount
   *          - the number of items in the collection to skip before returning the first rendition
   *          (optional, default is 0)
   * @param extension
   *          - extension
   */
  public List<RenditionData> getRenditions(String repositoryId, String objectId,
      String renditionFilter, BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
    throw new CmisNotSupportedException("not implemented");
  }

  /**
   * Moves the specified file-able object from one folder to another.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param objectId
   *          - the identifier of the object to move
   * @param targetFolderId
   *          - the identifier for the destination folder
   * @param sourceFolderId
   *          - the identifier for the source folder (must not be null for a single-filed object)
   * @param extension
   *          - extension
   */
  public void moveObject(String repositoryId, Holder<String> objectId, String targetFolderId,
      String sourceFolderId, ExtensionsData extension) {
    // Three change tokens track which objects are blocked; the finally releases source and target
    // folders still blocked after a failure.
    String targetChangeToken = null;
    String sourceChangeToken = null;
    String objectToMoveChangeToken = null;
    ObjectDataMongo sourceFolder = null;
    ObjectDataMongo targetFolder = null;
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    try {
      boolean aclCheck = true;
      // All three objects are read with an ACL check and the object is recorded for transfer.
      // Folder types, move rules, permissions and name uniqueness in the target are all checked
      // before anything is blocked.
      ObjectDataMongo objectToMove = getObject(repositoryId, objectId.getValue(), aclCheck);
      TransferManager.addObjectToModificationCollection(repositoryId, objectToMove, getContext());
      RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(objectToMove, getContext());

      sourceFolder = getObject(repositoryId, sourceFolderId, aclCheck);
      checkIfFolder(repositoryId, sourceFolder);
      targetFolder = getObject(repositoryId, targetFolderId, aclCheck);
      checkIfFolder(repositoryId, targetFolder);
      basicMoveTest(repositoryId, targetFolder, sourceFolder, objectToMove);
      AclHelper.moveObject(sourceFolder, targetFolder, objectToMove, getContext());
      checkIfNameExists(
          repositoryId,
          targetFolder.getId(),
          (String) (objectToMove.getProperties().getProperties().get("cmis:name"))
              .getFirstValue());

      // Blocking order is target, source, object; unblocking order is object, target, source.
      targetFolder.adaptIdent(repDao.getFullTextIndexedFromCache());
      targetChangeToken = repDao.blockAndSaveIfNotBlocked(targetFolder, false);

      sourceFolder.adaptIdent(repDao.getFullTextIndexedFromCache());
      sourceChangeToken = repDao.blockAndSaveIfNotBlocked(sourceFolder, false);
      objectToMove.adaptIdent(repDao.getFullTextIndexedFromCache());
      objectToMoveChangeToken = repDao.blockAndSaveIfNotBlocked(objectToMove, false);

      // change parent id in objectData
      ArrayList<String> parents = new ArrayList<String>();
      // The object keeps exactly one parent, the target, and only folders get cmis:parentId
      // updated.
      parents.add(targetFolder.getId());
      objectToMove.setParents(parents);

      String baseTypeId = (String) objectToMove.getFirstValueOrNull("cmis:baseTypeId");

      if (baseTypeId.equals(BaseTypeId.CMIS_FOLDER.value())) {
        objectToMove.setProperty(DefaultPropertyFactory.createParentIdProp(targetFolderId));
      }
      repDao.addChangeLogEntry(objectToMove, ChangeType.UPDATED);
      // Search paths are adapted to the target before the object is saved.
      SearchPathAdapter.adaptSearchPathForMove(targetFolder, objectToMove);

      repDao.prepareForUnblock(objectToMove, objectToMoveChangeToken, false);
      repDao.unblockAndSaveNoPreparation(objectToMove, objectToMoveChangeToken);
      PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, objectToMove, null);
      setObjectInfo(objectToMove, repositoryId);

      repDao.prepareForUnblock(targetFolder, targetChangeToken, false);
      repDao.unblockAndSaveNoPreparation(targetFolder, targetChangeToken);
      PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, targetFolder, null);
      targetChangeToken = null;
      setObjectInfo(targetFolder, repositoryId);

      repDao.prepareForUnblock(sourceFolder, sourceChangeToken, false);
      repDao.unblockAndSaveNoPreparation(sourceFolder, sourceChangeToken);
      PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, sourceFolder, null);
      sourceChangeToken = null;
      setObjectInfo(sourceFolder, repositoryId);
    } finally {
      if (sourceChangeToken != null) {
        repDao.prepareForUnblock(sourceFolder, sourceChangeToken, false);
        repDao.unblockAndSaveNoPreparation(sourceFolder, sourceChangeToken);
        PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, sourceFolder, null);
      }
      if (targetChangeToken != null) {
        repDao.prepareForUnblock(targetFolder, targetChangeToken, false);
        repDao.unblockAndSaveNoPreparation(targetFolder, targetChangeToken);
        PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, targetFolder, null);
      }
    }
  }

  private void basicMoveTest(String repositoryId, ObjectDataMongo targetFolder,
      ObjectDataMongo sourceFolder, ObjectDataMongo objectToMove) {
    // Rejects a source equal to the target, a target equal to the object, moving the root, moving
    // a version that is not the latest or is checked out, a source that is not a parent of the
    // object, and moving a folder below itself.
    if (sourceFolder.getId().equals(targetFolder.getId())) {
      throw new CmisInvalidArgumentException("The source folder with ID " + sourceFolder.getId()
          + " is identical to the target folder id " + targetFolder.getId());
    }
    if (targetFolder.getId().equals(objectToMove.getId())) {
      throw new CmisInvalidArgumentException("The object to move with ID " + objectToMove.getId()
          + " is identical to the target folder id " + targetFolder.getId());
    }
    checkIfRootFolder(repositoryId, objectToMove);
    checkIfLatestVersionAndNotCheckedOut(repositoryId, objectToMove, false);
    if (!objectToMove.hasParent(sourceFolder.getId())) {
      throw new CmisInvalidArgumentException("The source folder with ID " + sourceFolder.getId()
          + " is not a parent of the object to move with ID " + objectToMove.getId());
    }
    checkIfAscendant(repositoryId, objectToMove, targetFolder);
  }

  private void checkIfAscendant(String repositoryId, ObjectDataMongo objectToMove,
      ObjectDataMongo targetFolder) {
    // Only folders can create cycles. The walk goes from the target up through first parents, and
    // reaching the object means the target is its descendant: moving /A into /A/B/C reaches A
    // after C and B. Ids already seen detect loops in the stored hierarchy, and parents are read
    // without ACL check so permissions do not cut the walk short.
    if (objectToMove.isFolder()) {
      ArrayList<String> idsToCheck = new ArrayList<String>();
      ObjectDataMongo folderToCheck = targetFolder;
      while (folderToCheck != null) {
        if (folderToCheck.getId().equals(objectToMove.getId())) {
          CmisInvalidArgumentException e =
              new CmisInvalidArgumentException("The target folder with ID " + targetFolder.getId()
                  + " is a descendant of the object to move with ID " + objectToMove.getId());
          if (getContext().isTransferContext()) {
            TransferManager.addAdditionalDataAboutFolderCycle(e);
          }
          throw e;
        }
        if (idsToCheck.contains(folderToCheck.getId())) {
          throw new CmisInvalidArgumentException("The target folder with ID " + targetFolder.getId()
              + "is part of a cyclic dependency " + idsToCheck);
        } else {
          idsToCheck.add(folderToCheck.getId());
        }
        ArrayList<String> parents = folderToCheck.getParents();
        if (parents != null && parents.size() > 0) {
          boolean aclCheck = false;
          folderToCheck = getObject(repositoryId, parents.get(0), aclCheck);
        } else {
          folderToCheck = null;
        }
      }
    }
  }

  /**
   * Appends a content stream.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param objectId
   *          - the identifier of the object to change
   * @param changeToken
   *          - (optional)
   * @param contentStream
   *          - the content stream that will be appended to an existing content stream, if the
   *          content stream does not exist it will be created
   * @param isLastChunk
   *          - indicates if this is the last chunk of the content stream
   * @param exData
   *          - extension
   */
  public void appendContentStream(String repositoryId, Holder<String> objectId,
      Holder<String> changeToken, ContentStream contentStream, boolean isLastChunk,
      ExtensionsData exData) {
    Holder<Long> contentSizeHolder = new Holder<Long>(0l);
    appendContentStream(repositoryId, objectId, changeToken, contentStream, isLastChunk,
        contentSizeHolder, exData);
  }

  /**
   * Appends a content stream.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param objectId
   *          - the identifier of the object to change
   * @param changeToken
   *          - (optional)
   * @param contentStream
   *          - the content stream that will be appended to an existing content stream, if the
   *          content stream does not exist it will be created
   * @param isLastChunk
   *          - indicates if this is the last chunk of the content stream
   * @param contentSizeHolder
   *          - holder for content size
   * @param exData
   *          - extension
   */
  public void appendContentStream(String repositoryId, Holder<String> objectId,
      Holder<String> changeToken, ContentStream contentStream, boolean isLastChunk,
      Holder<Long> contentSizeHolder, ExtensionsData exData) {

    // Outside local runs, the method is refused when the config contains the allowAppendContent
    // entry for this account.
    if (!EcmConfig.runsLocal()
        && EcmConfig.containsNotGeneralString("allowAppendContent:" + getContext().getAccount())) {
      throw new CmisNotSupportedException("method not supported for account "
          + getContext().getAccount());
    }
    if (contentStream == null || contentStream.getStream() == null) {
      throw new CmisInvalidArgumentException("Content stream parameter is null");
    }

    InputStream oldInputStream = null;
    InputStream newInputStream = null;
    InputStream appendStream = null;
    RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    try {
      // A finalized upload is read back from storage by its content id; any other stream is used
      // directly.
      if (!checkAndCleanupForFinalizedInputStream(repositoryId, contentStream)) {
        newInputStream = contentStream.getStream();
      } else {
        String newContentId = ((FinalizedInputStream) contentStream.getStream()).getContentStreamId();
        newInputStream = repositoryDao.findContent(newContentId, null, null, null);
      }
    
      boolean aclCheck = true;
      ObjectDataMongo objectDataMongo = getObject(repositoryId, objectId.getValue(), aclCheck);
      // Existing content is read from the start and chained in front of the new bytes with
      // SequenceInputStream; without existing content, the new stream is used alone. The combined
      // stream then replaces the content through setContentStream with overwrite on.
      String oldContentId = (String) objectDataMongo.getFirstValueOrNull("cmis:contentStreamId");
      if (oldContentId != null) {
        oldInputStream = repositoryDao.findContent(oldContentId, null, null, null);
      }

      if (oldInputStream == null) {
        appendStream = newInputStream;
      } else {
        appendStream = new SequenceInputStream(oldInputStream, newInputStream);
      }
      // File name, length and mime type come from the request stream.
      ContentStreamImpl newContentStream =
          new ContentStreamImpl(contentStream.getFileName(), contentStream.getBigLength(),
              contentStream.getMimeType(), appendStream);
      setContentStream(repositoryId, objectId, true, changeToken, newContentStream,
          contentSizeHolder, exData);
    } finally {
      // All three streams are closed quietly in every outcome.
      EcmUtils.closeNoException(oldInputStream);
      EcmUtils.closeNoException(newInputStream);
      EcmUtils.closeNoException(appendStream);
    }
  }

  /**
   * Adds or replaces the content stream for the specified document object.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param objectId
   *          - - the identifier of the object to change
   * @param overwriteFlag
   *          - if true (default), any existing content is overwritten, if false and the content
   *          stream already exists, an exception is thrown
   * @param changeToken
   *          - optional
   * @param contentStream
   *          - contains the content stream (required)
   * @param extension
   *          - extension
   */
  public void setContentStream(String repositoryId, Holder<String> objectId, Boolean overwriteFlag,
      Holder<String> changeToken, ContentStream contentStream, ExtensionsData extension) {
    Holder<Long> contentSizeHolder = new Holder<Long>(0l);
    setContentStream(repositoryId, objectId, overwriteFlag, changeToken, contentStream,
        contentSizeHolder, extension);
  }

  /**
   * Adds or replaces the content stream for the specified document object.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param objectId
   *          - - the identifier of the object to change
   * @param overwriteFlag
   *          - if true (default), any existing content is overwritten, if false and the content
   *          stream already exists, an exception is thrown
   * @param changeToken
   *          - optional
   * @param contentStream
   *          - contains the content stream (required)
   * @param contentSizeHolder
   *          - holder for content size
   * @param extension
   *          - extension
   */
  public void setContentStream(String repositoryId, Holder<String> objectId, Boolean overwriteFlag,
      Holder<String> changeToken, ContentStream contentStream, Holder<Long> contentSizeHolder,
      ExtensionsData extension) {
    // A null overwrite flag means overwrite.
    if (overwriteFlag == null) {
      overwriteFlag = true;
    }

    if (contentStream == null) {
      throw new CmisInvalidArgumentException("Content stream parameter is null");
    }

    RepositoryInfoMongo repInfo =
        (RepositoryInfoMongo) repositoryServiceFacade.getRepositoryInfo(repositoryId, extension);

    Long maxSizeAllowed = SystemDao.getInstance().getFreeStorageForAccount(getContext());
    ContentInputStream contentInputStream = null;
    try {
      // A non-finalized stream is mapped up front with the size limit and hashing. The virus
      // scanner runs only when it is enabled for the repository and not switched off for append in
      // the context. For finalized streams the mapped stream stays null.
      if (!checkAndCleanupForFinalizedInputStream(repositoryId, contentStream)) {
        boolean isVirusScannerEnabled =
            repInfo.isVirusScannerEnabled()
                && ! getContext().getAdditionalContextInfo().isIgnoreVirusScannerForAppend();
        contentInputStream =
            EcmUtils.mapStream(contentStream, maxSizeAllowed, isVirusScannerEnabled,
                repInfo.isVirusScannerAllowFailure(), repInfo.getVirusScannerProfile(),
                repositoryId, repInfo.getAdditionalSettings().getHashProfiles(), getContext());
      }
      // check if exists at all and if specified object is a document object
      boolean aclCheck = true;
      ObjectDataMongo objectDataMongo = getObject(repositoryId, objectId.getValue(), aclCheck);
      // Non-documents and types whose content is NOTALLOWED are rejected before the content is
      // attached to any object.
      DocumentTypeDefinitionMongo docTypeDef = checkIfDocument(repositoryId, objectDataMongo);
      if (docTypeDef.getContentStreamAllowed() == ContentStreamAllowed.NOTALLOWED) {
        throw new CmisStreamNotSupportedException("Setting content not allowed" + " - Repository: "
            + repositoryId + " Object: " + objectId.getValue());
      }
      // Versioned documents change their PWC and unversioned ones change in place; the size
      // returned fills the holder.
      Boolean isLatestVersion =
          (Boolean) objectDataMongo.getFirstValueOrNullOnlyOriginalData("cmis:isLatestVersion");

      StatisticsCacheSynchronizer.storeLastWriteMarker(repositoryId, getContext());
      Long contentSize = null;
      if (isLatestVersion == null) {
        contentSize =
            setContentStreamNoVersioning(repositoryId, objectDataMongo, overwriteFlag, changeToken,
                contentStream, contentInputStream, extension);
      } else {
        contentSize =
            setContentStreamForVersioning(repositoryId, objectDataMongo, overwriteFlag, changeToken,
                contentStream, contentInputStream, extension);
      }
      if (contentSize != null) {
        contentSizeHolder.setValue(contentSize);
      }
    } finally {
      if (contentInputStream != null) {
        EcmUtils.close(contentInputStream);
      }
    }

  }

  private Long setContentStreamForVersioning(String repositoryId, ObjectDataMongo pwcDataMongo,
      Boolean overwriteFlag, Holder<String> changeToken, ContentStream contentStream,
      ContentInputStream contentInputStream, ExtensionsData extension) {

    Long contentSize = null;
    boolean contentReferenced = false;
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    String versionSeriesId = (String) pwcDataMongo.getFirstValueOrNull("cmis:versionSeriesId");
    // Reads the latest version, then the PWC again with an ACL check, and verifies PWC state,
    // change token and validity before anything is written.
    ObjectDataMongo lastVersion = fetchLatestVersion(repositoryId, versionSeriesId);

    boolean aclCheck = true;
    pwcDataMongo = getObject(repositoryId, pwcDataMongo.getId(), aclCheck);
    checkIfPwc(pwcDataMongo);
    checkChangeToken(repositoryId, pwcDataMongo, changeToken);
    checkIfValidPwc(pwcDataMongo, lastVersion);
    String oldContentId = (String) pwcDataMongo.getFirstValueOrNull("cmis:contentStreamId");
    BigInteger oldContentSize = (BigInteger) pwcDataMongo.getFirstValueOrNull("cmis:contentStreamLength");
    String newContentId = null;

    try {
      // With overwrite false, existing content fails with CmisContentAlreadyExistsException.
      if (oldContentId != null && !overwriteFlag) {
        throw new CmisContentAlreadyExistsException("Content already exists - Repository: "
            + repositoryId, " Object: " + lastVersion.getId());
      }

      AclHelper.setContentStreamForVersioning(pwcDataMongo, getContext());
      String lastVersionStreamId = (String) lastVersion.getFirstValueOrNull("cmis:contentStreamId");
      // Old content is removed only when it is not shared with the latest version.
      boolean removeOldContent = oldContentId != null && !oldContentId.equals(lastVersionStreamId);

      ContentProperties contentProperties = null;
      long startTime = System.currentTimeMillis();

      // Content is taken over from a finalized upload or written now, as in createDocument, and
      // the write duration is checked afterwards.
      if (checkAndCleanupForFinalizedInputStream(repositoryId, contentStream)) {
        FinalizedInputStream finalizedContentStream =
            (FinalizedInputStream) contentStream.getStream();
        newContentId = finalizedContentStream.getContentStreamId();
        contentProperties =
            getAdaptedContentProperties(finalizedContentStream.getContentProperties(), contentStream);
        startTime = finalizedContentStream.getStartTime();
      } else {
        if (repDao.useContentStore()) {
          Holder<String> changedContentIdHolder = new Holder<String>(null);
          repDao.createContentFile(newContentId, changedContentIdHolder, contentInputStream);
          newContentId = changedContentIdHolder.getValue();
        } else {
          newContentId = EcmUtils.createReverseObjectId(true);
          repDao.createContentFile(newContentId, null, contentInputStream);
        }
        contentProperties = contentInputStream;
      }
      DataCleanerSynchronizer.checkContentWriteDuration(repositoryId, startTime,
          "after write set content stream", getContext());

      if (contentProperties != null) {
        contentSize = contentProperties.length();
      }

      // The series content size is adjusted from the old PWC content to the new one while the
      // latest version is blocked.
      Long oldValue = lastVersion.updateUncheckedOldVersionsPwc(System.currentTimeMillis());
      lastVersion.adaptVersionSeriesContentSize(oldContentId, oldContentSize, contentSize);
      lastVersion.adaptIdent(repDao.getFullTextIndexedFromCache());
      String objectChangeToken = repDao.blockAndSaveIfNotBlocked(lastVersion, false);
      // create content properties
      PropertiesMongo properties =
          createContentProperties(repositoryId, contentProperties, newContentId, (String) pwcDataMongo
              .getFirstValueOrNull("cmis:name"));
      PropertiesMongo updatedProps = updateProperties(pwcDataMongo, properties);
      pwcDataMongo.setProperties(updatedProps);
      adaptNoFullText(pwcDataMongo);
      if (removeOldContent) {
        repDao.setContentUncheckedOrEnqueueForDelete(repositoryId, oldContentId, oldContentSize);
      }
      String pwcChangeToken =
          (String) pwcDataMongo.getFirstValueOrNull("cmis:changeToken");
      repDao.setInsertStatisticForContentStore(newContentId, contentSize);
      repDao.addChangeLogEntry(pwcDataMongo, ChangeType.UPDATED);
      // From here the new content is referenced, so the finally no longer deletes it.
      contentReferenced = true;
      pwcChangeToken = repDao.saveNewOldVersion(pwcDataMongo, pwcChangeToken, true);
      repDao.setContentCheckedIfInMongoDb(newContentId.toString());

      lastVersion.updateUncheckedOldVersionsPwc(oldValue);
      repDao.prepareForUnblock(lastVersion, objectChangeToken, false);
      repDao.unblockAndSaveNoPreparation(lastVersion, objectChangeToken);
      PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, lastVersion, null);
      objectChangeToken = null;

      // Old bytes are removed only after the PWC and the latest version have been saved.
      if (removeOldContent) {
        repDao.removeContentIfInMongoDb(oldContentId);
      }

      updateHolder(changeToken, pwcChangeToken);

    } finally {
      // New content that never got referenced is deleted. Failures of that cleanup are only
      // logged, so the original exception keeps propagating.
      if (!contentReferenced && contentSize != null) {
        try {
          repDao.removeContentDirectly(newContentId);
        } catch (RuntimeException re) {
          Tracer.logError(logger, "cleaning up content failed: " + re.getMessage(), re,
              repositoryId, getContext());
        }
      }
    }
    return contentSize;
  }

  private Long setContentStreamNoVersioning(String repositoryId,
      ObjectDataMongo objectDataMongo, Boolean overwriteFlag, Holder<String> changeToken,
      ContentStream contentStream, ContentInputStream contentInputStream, ExtensionsData extension) {

    Long contentSize = null;
    boolean contentReferenced = false;

    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    // Outdated state and change token are checked before the overwrite rule and the permission and
    // retention checks.
    RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(objectDataMongo, getContext());
    checkChangeToken(repositoryId, objectDataMongo, changeToken);
    String oldContentId = (String) objectDataMongo.getFirstValueOrNull("cmis:contentStreamId");
    BigInteger oldContentSize = (BigInteger)objectDataMongo.getFirstValueOrNull("cmis:contentStreamLength");
    String newContentId = null;

    try {
      if (oldContentId != null && !overwriteFlag) {
        throw new CmisContentAlreadyExistsException("Content already exists - Repository: "
            + repositoryId, " Object: " + objectDataMongo.getId());
      }

      AclHelper.setContentStreamNoVersioning(objectDataMongo, getContext());
      RetentionsAndHoldsHelper.throwExceptionIfActiveRetentionHoldOrDestructionDate(
          objectDataMongo, true, getContext());

      ContentProperties contentProperties = null;
      long startTime = System.currentTimeMillis();
      if (checkAndCleanupForFinalizedInputStream(repositoryId, contentStream)) {
        FinalizedInputStream finalizedContentStream =
            (FinalizedInputStream) contentStream.getStream();
        newContentId = finalizedContentStream.getContentStreamId();
        contentProperties =
            getAdaptedContentProperties(finalizedContentStream.getContentProperties(), contentStream);
        startTime = finalizedContentStream.getStartTime();
      } else {
        if (repDao.useContentStore()) {
          Holder<String> changedContentIdHolder = new Holder<String>(null);
          repDao.createContentFile(newContentId, changedContentIdHolder, contentInputStream);
          newContentId = changedContentIdHolder.getValue();
        } else {
          newContentId = EcmUtils.createReverseObjectId(true);
          repDao.createContentFile(newContentId, null, contentInputStream);
        }
        contentProperties = contentInputStream;
      }
      DataCleanerSynchronizer.checkContentWriteDuration(repositoryId, startTime,
          "after write set content stream", getContext());

      if (contentProperties != null) {
        contentSize = contentProperties.length();
      }

      // The object is blocked before its content properties are replaced, and the old content is
      // queued for deletion.
      objectDataMongo.adaptIdent(repDao.getFullTextIndexedFromCache());
      String objectChangeToken = repDao.blockAndSaveIfNotBlocked(objectDataMongo, false);
      // create content properties
      PropertiesMongo properties =
          createContentProperties(repositoryId, contentProperties, newContentId, (String) objectDataMongo
              .getFirstValueOrNull("cmis:name"));
      PropertiesMongo updatedProps = updateProperties(objectDataMongo, properties);
      TransferManager.replaceProperties(updatedProps, getContext());
      objectDataMongo.setProperties(updatedProps);
      adaptNoFullText(objectDataMongo);
      if (oldContentId != null) {
        repDao.setContentUncheckedOrEnqueueForDelete(repositoryId, oldContentId, oldContentSize);
      }
      repDao.setInsertStatisticForContentStore(newContentId, contentSize);
      repDao.addChangeLogEntry(objectDataMongo, ChangeType.UPDATED);
      contentReferenced = true;
      // reblockAndSave saves the changed object while it stays blocked and returns a new token.
      // The content is then marked checked, the object unblocked, and its final change token
      // reported to the caller.
      String newChangeToken = repDao.reblockAndSave(objectDataMongo, objectChangeToken, true);
      repDao.setContentCheckedIfInMongoDb(newContentId.toString());
      repDao.prepareForUnblock(objectDataMongo, newChangeToken, false);
      newChangeToken = repDao.unblockAndSaveNoPreparation(objectDataMongo, newChangeToken);
      PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, objectDataMongo, null);

      if (oldContentId != null) {
        repDao.removeContentIfInMongoDb(oldContentId);
      }

      updateHolder(changeToken, newChangeToken);
    } finally {
      if (!contentReferenced && contentSize != null) {
        try {
          repDao.removeContentDirectly(newContentId);
        } catch (RuntimeException re) {
          Tracer.logError(logger, "cleaning up content failed: " + re.getMessage(), re,
              repositoryId, getContext());
        }
      }
    }

    return contentSize;
  }

  /**
   * @param contentProperties
   * @param contentStream
   * @return
   */
  private ContentProperties getAdaptedContentProperties(ContentProperties contentProperties,
      ContentStream contentStream) {
    // The mime type is the detected type from the upload when useTika accepts the declared type;
    // otherwise the declared type is checked and adapted. Length and hashes come from the upload,
    // and the file name from the request.
    String mimeType;
    if (TemporaryFileWriterThread.useTika(contentStream.getMimeType())) {
      mimeType = contentProperties.getMimeType();
    } else {
      mimeType = TemporaryFileWriterThread.checkAndAdaptMimeType(contentStream.getMimeType());
    }
    Long length = contentProperties.length();
    List<String> hashes = contentProperties.getHashesAsPropValues();
    String fileName = contentStream.getFileName();
    ContentPropertiesImpl result =
        new ContentPropertiesImpl(mimeType, length, hashes, fileName);
    return result;
  }

  /**
   * Clears the no-full-text markers only when the flag is FALSE; TRUE or a missing flag leaves the
   * properties unchanged.
   */
  private void adaptNoFullText(ObjectDataMongo objectDataMongo) {
    Boolean noFullText = (Boolean) objectDataMongo.getFirstValueOrNull("sap:noFullText");
    if (Boolean.FALSE.equals(noFullText)) {
      objectDataMongo.removeProperty("sap:noFullText");
      objectDataMongo.removeProperty("sap:noFullTextErr");
    }
  }

  /**
   * Resolves the object's type through the facade and rejects anything that is not a document type
   * with CmisInvalidArgumentException.
   */
  private DocumentTypeDefinitionMongo checkIfDocument(String repositoryId,
      ObjectDataMongo objectDataMongo) {
    String objectTypeId = (String) objectDataMongo.getFirstValueOrNull("cmis:objectTypeId");
    TypeDefinition typeDef = repositoryServiceFacade.getTypeDefinition(repositoryId, objectTypeId, null);
    if (!(typeDef instanceof DocumentTypeDefinitionMongo)) {
      throw new CmisInvalidArgumentException("Object is not a document" + " - Repository: "
          + repositoryId + " Object: " + objectDataMongo.getId());
    } else {
      return ((DocumentTypeDefinitionMongo) typeDef);
    }

  }

  /**
   * Same check for folder types, reading the type id straight from the property map.
   */
  private FolderTypeDefinitionMongo checkIfFolder(String repositoryId,
      ObjectDataMongo objectDataMongo) {
    String objectTypeId =
        (String) ((PropertyData<?>) objectDataMongo.getProperties().getProperties().get(
            "cmis:objectTypeId")).getFirstValue();
    TypeDefinition typeDef = repositoryServiceFacade.getTypeDefinition(repositoryId, objectTypeId, null);
    if (!(typeDef instanceof FolderTypeDefinitionMongo)) {
      throw new CmisInvalidArgumentException("Object is not a folder" + " - Repository: "
          + repositoryId + " Object: " + objectDataMongo.getId());
    } else {
      return ((FolderTypeDefinitionMongo) typeDef);
    }
  }

  /**
   * A missing holder or holder value skips the comparison, and a differing token raises
   * CmisUpdateConflictException. Returns the stored token.
   */
  private String checkChangeToken(String repositoryId, ObjectDataMongo objectDataMongo,
      Holder<String> changeToken) {
    String oldChangeToken =
        (String) objectDataMongo.getFirstValueOrNull("cmis:changeToken");
    if (changeToken != null && changeToken.getValue() != null
        && !oldChangeToken.equals(changeToken.getValue())) {
      throw new CmisUpdateConflictException("Update of object " + objectDataMongo.getId()
          + " in repository " + repositoryId
          + " failed because change token provided is wrong: " + changeToken + " - old one is "
          + oldChangeToken);
    }
    return oldChangeToken;
  }

  /**
   * Bulk update of properties for multiple documents or folders. Returns a list of id and changeToken
   * of updated objects
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param objectIdsAndChangeTokens
   *          - the list of object ids and optional changeTokens
   * @param properties
   *          - the properties to be updated
   * @param addSecondaryTypeIds
   *          - the list of secondary type ids to be added (optional)
   * @param removeSecondaryTypeIds
   *          - the list of secondary type ids to be removed (optional)
   * @param exData
   *          - extension
   */
  public List<BulkUpdateObjectIdAndChangeToken> bulkUpdateProperties(String repositoryId,
      List<BulkUpdateObjectIdAndChangeToken> objectIdsAndChangeTokens, Properties properties,
      List<String> addSecondaryTypeIds, List<String> removeSecondaryTypeIds, ExtensionsData exData) {
    // Secondary type ids are validated once for the whole batch. Each object is processed in its
    // own resource-control scope. Objects that cannot be read or updated are logged and left out,
    // so the result lists only successful updates with their new change tokens.
    List<BulkUpdateObjectIdAndChangeToken> result = new ArrayList<BulkUpdateObjectIdAndChangeToken>();

    checkParameterForBulkUpdateProps(repositoryId, addSecondaryTypeIds, removeSecondaryTypeIds,
        System.currentTimeMillis());
    for (BulkUpdateObjectIdAndChangeToken nextObjectToChange : objectIdsAndChangeTokens) {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        ObjectDataMongo object = fetchNext(repositoryId, nextObjectToChange);
        if (object != null) {
          try {
            List<String> values =
                computeSecondaryTypeIds(object, addSecondaryTypeIds, removeSecondaryTypeIds);
            // A fresh property set per object, carrying that object's own secondary type list.
            PropertiesMongo propsMongo = new PropertiesMongo(properties);
            propsMongo.setProperty(DefaultPropertyFactory.createSecondaryObjectTypeIdsProp(values));

            Holder<String> objectIdHolder = new Holder<String>(nextObjectToChange.getId());
            Holder<String> changeTokenHolder = new Holder<String>(nextObjectToChange.getChangeToken());
            updatePropertiesWithRetry(repositoryId, objectIdHolder, changeTokenHolder, propsMongo,
                exData);
            BulkUpdateObjectIdAndChangeTokenImpl nextResult =
                new BulkUpdateObjectIdAndChangeTokenImpl(objectIdHolder.getValue(),
                    changeTokenHolder.getValue());
            result.add(nextResult);
          } catch (RuntimeException re) {
            Tracer.logDebug(logger, "ObjectServiceEcm.bulkUpdateProperties(): object "
                + nextObjectToChange.getId(), re, getContext());
          }

        }
        // Throttling uses the batch size, not the position in the batch.
        delayMassOperation(objectIdsAndChangeTokens.size());
      } finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    return result;
  }

  /**
   * @param repositoryId
   * @param nextObjectToChange
   * @return
   */
  private ObjectDataMongo fetchNext(String repositoryId,
      BulkUpdateObjectIdAndChangeToken nextObjectToChange) {
    // Returns null for any failure, logging not-found as info and other errors as errors.
    ObjectDataMongo object = null;
    try {
      object = getObject(repositoryId, nextObjectToChange.getId(), true);
    } catch (CmisObjectNotFoundException e) {
      AbstractTracer.logInfo(logger, "ObjectServiceEcm.bulkUpdateProperties(): object not found "
          + nextObjectToChange.getId(), e, repositoryId, false, getContext());
    } catch (RuntimeException re) {
      AbstractTracer.logError(logger, "ObjectServiceEcm.bulkUpdateProperties(): object "
          + nextObjectToChange.getId(), re, repositoryId, getContext());
    }
    return object;
  }

  /**
   * @param object
   * @param addSecondaryTypeIds
   * @param removeSecondaryTypeIds
   * @return
   */
  private List<String> computeSecondaryTypeIds(ObjectDataMongo object,
      List<String> addSecondaryTypeIds, List<String> removeSecondaryTypeIds) {
    // Removals apply before additions, keeping order and avoiding duplicates: existing [a, b],
    // remove [b], add [b, c] gives [a, b, c].
    List<String> values = null;
    PropertyId property = (PropertyId) object.getProperty("cmis:secondaryObjectTypeIds");
    if (property != null) {
      values = property.getValues();
    }
    if (values == null) {
      values = new ArrayList<String>();
    }
    if (removeSecondaryTypeIds != null) {
      Iterator<String> it = values.iterator();
      while (it.hasNext()) {
        String next = it.next();
        if (removeSecondaryTypeIds.contains(next)) {
          it.remove();
        }
      }
    }
    if (addSecondaryTypeIds != null) {
      for (String nextToAdd : addSecondaryTypeIds) {
        if (!values.contains(nextToAdd)) {
          values.add(nextToAdd);
        }
      }
    }
    return values;
  }

  private void checkParameterForBulkUpdateProps(String repositoryId,
      List<String> addSecondaryTypeIds, List<String> removeSecondaryTypeIds, long notOlderThan) {
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    CacheInfo cacheInfo = repDao.getCacheInfo();
    // A repository without cache info is treated as not configured for this tenant.
    if (cacheInfo == null) {
      throw new CmisInvalidArgumentException("no repository configured for repository id "
          + repositoryId + " and tenant " + getContext().getTenant());
    }
    TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();

    // The added and removed ids together must all be secondary types.
    List<String> allSecondaryTypeIds = new ArrayList<String>();
    if (addSecondaryTypeIds != null) {
      allSecondaryTypeIds.addAll(addSecondaryTypeIds);
    }
    if (removeSecondaryTypeIds != null) {
      allSecondaryTypeIds.addAll(removeSecondaryTypeIds);
    }
    if (!TypeCache.getInstance().areSecondaryTypes(repositoryId, tenantInfo, allSecondaryTypeIds,
        getContext())) {
      throw new CmisInvalidArgumentException("repository id " + repositoryId + " - tenant "
          + getContext().getTenant() + " - invalid secondary type");
    }
  }

  /**
   * Updates properies and secondary types of the specified object, retrying while the object is
   * blocked.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param objectId
   *          - the identifier of the object to be updated
   * @param changeToken
   *          - the change token of the object (optional)
   * @param externalProperties
   *          - the property values to be set
   * @param inExData
   *          - extension
   */
  public void updatePropertiesWithRetry(String repositoryId, Holder<String> objectId,
      Holder<String> changeToken, Properties externalProperties, ExtensionsData inExData) {
    // Converts the caller's properties anew on each attempt, so each retry starts from the
    // original values; only BlockedException is retried.
    for (int i = 0; i < Const.NUM_OF_WRITE_TRIALS; i++) {
      try {
        PropertiesMongo internalProps = new PropertiesMongo(externalProperties);
        updateProperties(repositoryId, objectId, changeToken, internalProps, inExData);
        return;
      } catch (BlockedException ee) {
        sleepOrThrowException(i, ee, repositoryId, getContext());
      }
    }
  }

  /**
   * Updates properies and secondary properties of the specified object.
   * 
   * @param repositoryId
   *          - the identifier for the repository
   * @param objectId
   *          - the identifier of the object to be updated
   * @param changeToken
   *          - the change token of the object (optional)
   * @param externalProperties
   *          - the property values to be set
   * @param extension
   *          - extension
   */
  public void updateProperties(String repositoryId, Holder<String> objectId,
      Holder<String> changeToken, Properties externalProperties, ExtensionsData extension) {
    // External properties are converted to the internal form before the retention checks.
    PropertiesMongo properties = PropertiesMongo.convertExternalToInternal(externalProperties);
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);

    // check for retentions
    RetentionsAndHoldsHelper.checkForAutomaticRemoval(repDao, properties);

    boolean aclCheck = true;
    ObjectDataMongo objectDataMongo = getObject(repositoryId, objectId.getValue(), aclCheck);
    // Checks root folder rules, outdated state, CMIS version rules and type deletion state before
    // choosing the update path.
    checkIfRootFolder(repositoryId, objectDataMongo, properties);
    RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(objectDataMongo, getContext());
    CmisVersionAdapter.checkPropertiesForUpdate(repositoryId, objectDataMongo, properties,
        getContext(), extension);

    Boolean isLatestVersion =
        (Boolean) objectDataMongo.getFirstValueOrNullOnlyOriginalData("cmis:isLatestVersion");
    Boolean isCheckedOut =
        (Boolean) objectDataMongo.getFirstValueOrNullOnlyOriginalData("cmis:isVersionSeriesCheckedOut");

    TypeCache.getInstance().checkDeletionState(repositoryId,
        repDao.getCacheInfo().getTenantInfo(), properties, getContext());
    // Unversioned objects are updated in place when checkUpdatePropertiesNoVersions allows it. A
    // latest version that is not checked out is updated in place when checkUpdatePropsLastVersion
    // allows it. Every other case goes to the PWC path, which requires the object to pass
    // checkIfPwc.
    if (isLatestVersion == null
        && RetentionsAndHoldsHelper.checkUpdatePropertiesNoVersions(objectDataMongo, properties,
            getContext())) {
      updatePropertiesNoVersioningOrRetentionsHoldsLastVersion(repositoryId, objectDataMongo,
          changeToken, properties, extension);
    } else if (Boolean.TRUE.equals(isLatestVersion) && !Boolean.TRUE.equals(isCheckedOut)
        && RetentionsAndHoldsHelper.checkUpdatePropsLastVersion(objectDataMongo, properties, getContext())) {
      updatePropertiesNoVersioningOrRetentionsHoldsLastVersion(repositoryId, objectDataMongo,
          changeToken, properties, extension);
    } else {
      updatePropertiesForVersioning(repositoryId, objectDataMongo, changeToken, properties, extension);
    }
  }

  /**
   * @param repositoryId
   * @param objectId
   */
  public void touchForFullText(String repositoryId, String objectId) {
    // Old versions are only passed to toBeRemoved for all backends. For other objects, update
    // permission is required and the same call runs while the object is blocked.
    if (repositoryId == null || objectId == null) {
      throw new CmisInvalidArgumentException("parameter is null");
    }
    boolean aclCheck = true;
    ObjectDataMongo objectDataMongo = getObject(repositoryId, objectId, aclCheck);
    Boolean isLatestVersion =
        (Boolean) objectDataMongo.getFirstValueOrNullOnlyOriginalData("cmis:isLatestVersion");

    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    if (Boolean.FALSE.equals(isLatestVersion)) {
      PersistenceWrapper.toBeRemoved(repDao, objectId, null, PersistenceBackendType.ALL);
      return;
    }

    AclEngine.checkAllowableAction(getContext(), Action.CAN_UPDATE_PROPERTIES, objectDataMongo);
    String objectChangeToken = null;
    try {
      objectDataMongo.adaptIdent(repDao.getFullTextIndexedFromCache());
      objectChangeToken = repDao.blockAndSaveIfNotBlocked(objectDataMongo, false);
      PersistenceWrapper.toBeRemoved(repDao, objectId, null, PersistenceBackendType.ALL);
      repDao.prepareForUnblock(objectDataMongo, objectChangeToken, false);
      repDao.unblockAndSaveNoPreparation(objectDataMongo, objectChangeToken);
      objectChangeToken = null;
    } finally {
      if (objectChangeToken != null) {
        repDao.prepareForUnblock(objectDataMongo, objectChangeToken, false);
        repDao.unblockAndSaveNoPreparation(objectDataMongo, objectChangeToken);
      }
    }
  }

  /**
   * @param repositoryId
   * @param objectId
   */
  public void changeDocumentToVersioningType(String repositoryId, String objectId) {
    // Only objects whose type is exactly cmis:document can be converted; subtypes are rejected.
    if (repositoryId == null || objectId == null) {
      throw new CmisInvalidArgumentException("parameter is null");
    }

    boolean aclCheck = true;
    ObjectDataMongo objectDataMongo = getObject(repositoryId, objectId, aclCheck);
    String typeId = (String) objectDataMongo.getFirstValueOrNullOnlyOriginalData("cmis:objectTypeId");
    if (!BaseTypeId.CMIS_DOCUMENT.value().equals(typeId)) {
      throw Tracer.createInvalidArgumentException(
          "document has not the type cmis:document but " + typeId, repositoryId, getContext(), null);
    }

    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);

    AclEngine.checkAllowableAction(getContext(), Action.CAN_UPDATE_PROPERTIES, objectDataMongo);
    String objectChangeToken = null;
    try {
      objectDataMongo.adaptIdent(repDao.getFullTextIndexedFromCache());
      objectChangeToken = repDao.blockAndSaveIfNotBlocked(objectDataMongo, false);
      // While the object is blocked, its type switches to sap:versioned with version properties,
      // and sap:versioned is added to its queryable types.
      addPropsForTypeChange(objectDataMongo);
      List<String> queryableTypes = objectDataMongo.getQueryableTypes();
      queryableTypes.add("sap:versioned");
      objectDataMongo.setQueryableTypes(queryableTypes);

      repDao.prepareForUnblock(objectDataMongo, objectChangeToken, false);
      repDao.unblockAndSaveNoPreparation(objectDataMongo, objectChangeToken);
      objectChangeToken = null;
    } finally {
      if (objectChangeToken != null) {
        repDao.prepareForUnblock(objectDataMongo, objectChangeToken, false);
        repDao.unblockAndSaveNoPreparation(objectDataMongo, objectChangeToken);
      }
    }
  }

  /**
   * @param objectDataMongo
   */
  private void addPropsForTypeChange(ObjectDataMongo objectDataMongo) {
    // The object becomes its own series: the series id is the object id, and it starts as latest
    // major version, not checked out, with a series length equal to its content length, or 0.
    AbstractPropertyMongo<?> prop = DefaultPropertyFactory.createObjectTypeIdProp("sap:versioned");
    objectDataMongo.setProperty(prop);
    prop = DefaultPropertyFactory.createVersionSeriesIdProp(objectDataMongo.getId());
    objectDataMongo.setProperty(prop);
    prop = DefaultPropertyFactory.createIsLatestVersionProp(true);
    objectDataMongo.setProperty(prop);
    prop = DefaultPropertyFactory.createIsVersionSeriesCheckedOutProp(false);
    objectDataMongo.setProperty(prop);
    prop = DefaultPropertyFactory.createIsMajorVersionProp(true);
    objectDataMongo.setProperty(prop);
    prop = DefaultPropertyFactory.createIsLatestMajorVersionProp(true);
    objectDataMongo.setProperty(prop);
    BigInteger streamLength =
        (BigInteger) objectDataMongo.getFirstValueOrNull("cmis:contentStreamLength");
    if (streamLength != null) {
      prop = DefaultPropertyFactory.createVersionSeriesContentLengthProp(streamLength);
    } else {
      prop = DefaultPropertyFactory.createVersionSeriesContentLengthProp(BigInteger.valueOf(0));
    }
    objectDataMongo.setProperty(prop);
    String versionLabel = VersioningServiceEcm.createVersionLabel(null);
    prop = DefaultPropertyFactory.createVersionLabelProp(versionLabel);
    objectDataMongo.setProperty(prop);
  }

  public boolean updateNoFullTextProperty(String repositoryId, String objectId,
      Boolean permanentSet, String errorToStore, String contentId, boolean onlyMetaData) {
    // A null error string is replaced with a fixed default.
    if (repositoryId == null || objectId == null) {
      throw new CmisInvalidArgumentException("parameter is null");
    }
    if (errorToStore == null) {
      errorToStore = "-1000";
    }
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    boolean aclCheck = true;
    ObjectDataMongo objectDataMongo = getObject(repositoryId, objectId, aclCheck);
    Boolean isLatestVersion =
        (Boolean) objectDataMongo.getFirstValueOrNullOnlyOriginalData("cmis:isLatestVersion");
    // Old versions are passed to toBeRemoved and reported as handled.
    if (Boolean.FALSE.equals(isLatestVersion)) {
      PersistenceWrapper.toBeRemoved(repDao, objectId, null, PersistenceBackendType.ALL);
      return true;
    }

    // contentId may be null for using the content id from the object
    String oldContentId = (String) objectDataMongo.getFirstValueOrNull("cmis:contentStreamId");
    // Guards against a content change since the caller read the object. An empty contentId expects
    // no content, a non-null contentId must equal the current one, and null skips the check. For
    // example, contentId c1 while the object holds c2 returns false without changes.
    if ("".equals(contentId)) {
      if (oldContentId != null) {
        return false;
      }
    } else {
      if (contentId != null && !contentId.equals(oldContentId)) {
        return false;
      }
    }
    checkChangeToken(repositoryId, objectDataMongo, null);

    AclEngine.checkAllowableAction(getContext(), Action.CAN_UPDATE_PROPERTIES, objectDataMongo);
    String objectChangeToken = null;
    try {
      objectDataMongo.adaptIdent(repDao.getFullTextIndexedFromCache());
      objectChangeToken = repDao.blockAndSaveIfNotBlocked(objectDataMongo, false);
      PersistenceWrapper.toBeRemoved(repDao, objectId, null, PersistenceBackendType.ALL);
      // A null permanentSet clears both markers; any other value is stored together with the error
      // string. The index is written synchronously unless onlyMetaData is set.
      if (permanentSet == null) {
        objectDataMongo.removeProperty("sap:noFullText");
        objectDataMongo.removeProperty("sap:noFullTextErr");
      } else {
        objectDataMongo.setProperty(DefaultPropertyFactory.createNoFullTextProp(permanentSet));
        objectDataMongo.setProperty(DefaultPropertyFactory.createNoFullTextErrorProp(errorToStore));
      }
      repDao.prepareForUnblock(objectDataMongo, objectChangeToken, false);
      repDao.unblockAndSaveNoPreparation(objectDataMongo, objectChangeToken);
      objectChangeToken = null;
      if (!onlyMetaData) {
        PersistenceWrapper.storeElasticSearch(repDao, objectDataMongo, null);
      }
    } finally {
      if (objectChangeToken != null) {
        repDao.prepareForUnblock(objectDataMongo, objectChangeToken, false);
        repDao.unblockAndSaveNoPreparation(objectDataMongo, objectChangeToken);
      }
    }
    return true;
  }

  private void updatePropertiesForVersioning(String repositoryId, ObjectDataMongo pwcDataMongo,
      Holder<String> changeToken, PropertiesMongo properties, ExtensionsData extension) {
    String versionSeriesId = (String) pwcDataMongo.getFirstValueOrNull("cmis:versionSeriesId");
    // Updates on a versioned document go to the PWC while the latest version is blocked. The PWC
    // is read again with an ACL check and validated first.
    ObjectDataMongo lastVersionDataMongo = fetchLatestVersion(repositoryId, versionSeriesId);

    boolean aclCheck = true;
    pwcDataMongo = getObject(repositoryId, pwcDataMongo.getId(), aclCheck);
    checkIfPwc(pwcDataMongo);
    checkIfValidPwc(pwcDataMongo, lastVersionDataMongo);
    AclHelper.updatePropertiesForVersioning(pwcDataMongo, properties, getContext());
    RetentionsAndHoldsHelper.checkIfNoRetentionOrHoldForPwcModified(properties, getContext());

    String objectTypeId =
        (String) pwcDataMongo.getFirstValueOrNull("cmis:objectTypeId");
    TypeDefinition typeDef = repositoryServiceFacade.getTypeDefinition(repositoryId, objectTypeId, null);
    checkChangeToken(repositoryId, pwcDataMongo, changeToken);
    PropertiesMongo oldProperties = (PropertiesMongo) pwcDataMongo.getProperties();
    String oldOwner = (String) pwcDataMongo.getFirstValueOrNull("sap:owner");
    // The merged properties lose secondary properties no longer backed by a secondary type and are
    // checked against the model.
    PropertiesMongo newProperties = updateProperties(pwcDataMongo, properties);
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    TenantInfoMongo tenantInfo = repDao.getCacheInfo().getTenantInfo();
    newProperties =
        TypeAndPropertiesValidatorEcm.removeUnusedSecondaryProps(repositoryId, tenantInfo, typeDef,
            newProperties, getContext());

    TypeAndPropertiesValidatorEcm.checkModel(repositoryId, tenantInfo, newProperties, typeDef,
        oldProperties, properties, true, getContext());

    // On rename, the parent is read without an ACL check and the new name is checked there; unlike
    // the unversioned path, the parent is not blocked.
    boolean aclCheckForParent = false;
    String newName = (String) properties.getFirstValueOrNull("cmis:name");
    ObjectDataMongo parent =
        fetchParentIfRenamed(repositoryId, pwcDataMongo, newName, aclCheckForParent);
    if (parent != null) {
      checkIfNameExists(repositoryId, parent.getId(), newName);
    }
    lastVersionDataMongo.adaptIdent(repDao.getFullTextIndexedFromCache());
    String objectChangeToken = repDao.blockAndSaveIfNotBlocked(lastVersionDataMongo, false);

    TransferManager.replaceProperties(newProperties, getContext());
    pwcDataMongo.setProperties(newProperties);
    setQueryableTypeHierarchy(repositoryId, pwcDataMongo);
    String newOwner =
        (String) pwcDataMongo.getFirstValueOrNull("sap:owner");
    repDao.addChangeLogEntry(pwcDataMongo.getId(), ChangeType.UPDATED, pwcDataMongo.getAcl(),
        null, oldOwner, newOwner);
    // Outside transport context, the content file name follows the new name.
    if (!getContext().isTranportContext()) {
      pwcDataMongo.adaptContentStreamFileName(newName);
    }
    String pwcChangeToken =
        (String) pwcDataMongo.getFirstValueOrNull("cmis:changeToken");
    // The PWC is saved through saveNewOldVersion, whose token is reported to the caller after the
    // latest version is unblocked.
    pwcChangeToken = repDao.saveNewOldVersion(pwcDataMongo, pwcChangeToken, true);
    AuditLog.ownerChanged(getContext(), repositoryId, pwcDataMongo.getId(), newOwner, oldOwner);
    setObjectInfo(pwcDataMongo, repositoryId);

    repDao.prepareForUnblock(lastVersionDataMongo, objectChangeToken, false);
    repDao.unblockAndSaveNoPreparation(lastVersionDataMongo, objectChangeToken);
    PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, lastVersionDataMongo, null);

    setObjectInfo(lastVersionDataMongo, repositoryId);

    updateHolder(changeToken, pwcChangeToken);
  }

  private void updatePropertiesNoVersioningOrRetentionsHoldsLastVersion(String repositoryId,
      ObjectDataMongo objectDataMongo, Holder<String> changeToken, PropertiesMongo properties,
      ExtensionsData extension) {
    ObjectDataMongo parent = null;
    String parentChangeToken = null;
    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    try {
      // Reads the type, checks the change token and merges the properties, so the ACL checks then
      // see the requested properties.
      String objectTypeId = getObjectTypeId(objectDataMongo.getProperties());
      TypeDefinition typeDef =
          repositoryServiceFacade.getTypeDefinition(repositoryId, objectTypeId, null);
      checkChangeToken(repositoryId, objectDataMongo, changeToken);
      PropertiesMongo oldProperties = (PropertiesMongo) objectDataMongo.getProperties();
      String oldOwner =
          (String) objectDataMongo.getFirstValueOrNull("sap:owner");
      PropertiesMongo newProperties = updateProperties(objectDataMongo, properties);
      AclHelper.updatePropertiesNoVersioning(objectDataMongo, properties, getContext());
      TransferManager.replaceProperties(newProperties, getContext());
      TenantInfoMongo tenantInfo = repDao.getCacheInfo().getTenantInfo();
      newProperties =
          TypeAndPropertiesValidatorEcm.removeUnusedSecondaryProps(repositoryId, tenantInfo,
              typeDef, newProperties, getContext());
      TypeAndPropertiesValidatorEcm.checkModel(repositoryId, tenantInfo, newProperties, typeDef,
          oldProperties, properties, true, getContext());
      boolean aclCheckForParent = false;
      String newName = (String) properties.getFirstValueOrNull("cmis:name");
      // On rename the parent is blocked before the name check, serialising renames and creations
      // in the same folder.
      parent = fetchParentIfRenamed(repositoryId, objectDataMongo, newName, aclCheckForParent);
      if (parent != null) {
        parent.adaptIdent(repDao.getFullTextIndexedFromCache());
        parentChangeToken = repDao.blockAndSaveIfNotBlocked(parent, false);
        checkIfNameExists(repositoryId, parent.getId(), newName);
      }
      objectDataMongo.adaptIdent(repDao.getFullTextIndexedFromCache());
      String objectChangeToken = repDao.blockAndSaveIfNotBlocked(objectDataMongo, false);

      // After the object is blocked, the merged properties are set and the queryable types are
      // recomputed from them.
      objectDataMongo.setProperties(newProperties);
      objectDataMongo.adaptIdent(repDao.getFullTextIndexedFromCache());
      setQueryableTypeHierarchy(repositoryId, objectDataMongo);
      String newOwner =
          (String) objectDataMongo.getFirstValueOrNull("sap:owner");
      repDao.addChangeLogEntry(objectDataMongo.getId(), ChangeType.UPDATED,
          objectDataMongo.getAcl(), null, oldOwner, newOwner);
      if (!getContext().isTranportContext()) {
        objectDataMongo.adaptContentStreamFileName(newName);
      }
      // When isNoLastModUpdate is set, prepareForUnblock gets false instead of true.
      if (getContext().isNoLastModUpdate()) {
        repDao.prepareForUnblock(objectDataMongo, objectChangeToken, false);
      } else {
        repDao.prepareForUnblock(objectDataMongo, objectChangeToken, true);
      }
      objectChangeToken = repDao.unblockAndSaveNoPreparation(objectDataMongo, objectChangeToken);
      PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, objectDataMongo, null);
      updateHolder(changeToken, objectChangeToken);

      AuditLog.ownerChanged(getContext(), repositoryId, objectDataMongo.getId(), newOwner, oldOwner);
      setObjectInfo(objectDataMongo, repositoryId);

      // The parent is released after the object; the finally covers failures in between.
      if (parent != null) {
        repDao.prepareForUnblock(parent, parentChangeToken, false);
        repDao.unblockAndSaveNoPreparation(parent, parentChangeToken);
        PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, parent, null);
        parentChangeToken = null;
      }
    } finally {
      if (parentChangeToken != null) {
        repDao.prepareForUnblock(parent, parentChangeToken, false);
        repDao.unblockAndSaveNoPreparation(parent, parentChangeToken);
        PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, parent, null);
      }
    }
  }

  private ObjectDataMongo fetchParentIfRenamed(String repositoryId,
      ObjectDataMongo objectDataMongo, String newName, boolean aclCheckForParent) {
    // Returns the first parent only when newName is given and differs from the current name;
    // otherwise returns null.
    ObjectDataMongo parent = null;
    if (newName != null) {
      String oldName = (String) objectDataMongo.getFirstValueOrNull("cmis:name");
      if (!oldName.equals(newName)) {
        ArrayList<String> parents = objectDataMongo.getParents();
        String parentId = parents.get(0);
        parent = getObject(repositoryId, parentId, aclCheckForParent);
      }
    }
    return parent;
  }

  /**
   * @param repositoryId
   * @param objectId
   * @throws MongoException
   * @throws UnknownHostException
   */
  public ObjectInfo getObjectInfo(String repositoryId, String objectId)
      throws UnknownHostException, MongoException {
    // Reads with an ACL check and without a filter.
    String filter = null;
    boolean aclCheck = true;
    ObjectDataMongo objectDataMongo =
        (ObjectDataMongo) getObject(repositoryId, objectId, filter, false, IncludeRelationships.NONE,
            null, false, null, aclCheck);
    ObjectInfoMongo objectInfoMongo = new ObjectInfoMongo(objectDataMongo, repositoryId, getContext());
    return objectInfoMongo;
  }

  /**
   * @param repositoryId
   * @param objectId
   * @param aclCheck
   * @return
   */
  public ObjectDataMongo getObject(String repositoryId, String objectId, boolean aclCheck) {

    // Shortcut with no filter and no allowable actions.
    return (ObjectDataMongo) getObject(repositoryId, objectId, null, null, null, null, null, null,
        aclCheck);
  }

  /**
   * Item creation is not supported; always returns null.
   */
  public String createItem(String repositoryId, Properties properties, String folderId,
      List<String> policies, Acl addAces, Acl removeAces, ExtensionsData extension) {
    // Items are not created here; the caller gets no id.
    return null;
  }

}
