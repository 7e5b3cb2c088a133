/*
 * Exposes CMIS operations over a set of facade services that the constructor builds once and that
 * all share one EcmContext. Most public operations follow the same frame. startMethod stamps the
 * start time and opens tracing and profiling, and a read or write is then registered on the
 * context. A facade does the work, and the results may be post-processed by stripping ACLs,
 * adapting properties and registering object infos. A finally block writes a transaction-log entry
 * and calls finishMethod, which logs only unexpected exceptions as errors. Most writes also run
 * between EcmResourceControlManager enter and leave calls, and some retry the facade call on
 * BlockedException.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.exceptions.BlockedException;
import com.sap.ecm.gateway.commons.exceptions.OutdatedRetentionNoHoldException;
import com.sap.ecm.gateway.commons.profiling.ProfilingManager;
import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlManager;
import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlWritesInfo;
import com.sap.ecm.gateway.commons.transactionlog.TransactionInfos;
import com.sap.ecm.gateway.commons.transactionlog.TransactionLogger;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.ExtensionsDataEcm;
import com.sap.ecm.gateway.commons.util.ReadScope;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.commons.util.WriteScope;
import com.sap.ecm.gateway.data.baseobjects.ListObjectInFolderContainer;
import com.sap.ecm.gateway.data.baseobjects.ListObjectParentDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectInFolderListMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectListMongo;
import com.sap.ecm.gateway.data.dataobjects.ListObjectData;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.mongo.accessors.DocumentConfiguration;
import com.sap.ecm.gateway.mongo.accessors.FolderConfiguration;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.StatisticsCacheSynchronizer;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmUtilsApi;

import java.math.BigInteger;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;

import org.apache.chemistry.opencmis.commons.PropertyIds;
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
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisContentAlreadyExistsException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisFilterNotValidException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisStorageException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisStreamNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisVersioningException;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.commons.server.ObjectInfo;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

/**
 * Gets the shared EcmContext through getContext(), along with helpers such as setObjectInfo,
 * sleepOrThrowException, checkParameterObjectId and getObjectInfoFromCache, from its superclass
 * chain. Each instance keeps its own timing and transaction-log fields, which every call made on
 * it reuses.
 */
public class MongoService extends AbstractServiceEcm implements CmisService {

  /**
   * Used by startMethod and finishMethod for entrance tracing, exit tracing and error logging of
   * every traced call.
   */
  private static Logger logger  = Logger.getLogger(MongoService.class);

  /**
   * The facades below do the actual CMIS work. Each public operation registers its read or write
   * on the context first and then delegates, usually to one facade.
   */
  private RepositoryServiceEcm             repositoryServiceFacade;
  private ObjectServiceEcm                 objectServiceFacade;
  private NavigationServiceEcm             navigationServiceFacade;
  private MultiFilingServiceEcm            multiFilingServiceFacade;
  private AclServiceEcm                    aclServiceFacade;
  private PolicyServiceEcm                 policyServiceFacade;
  private VersioningServiceEcm             versioningServiceFacade;
  private DiscoveryServiceEcm              discoveryServiceFacade;
  private RelationshipServiceEcm           relationshipServiceFacade;
  /**
   * Serves the model calls uploadModelForTenant, uploadModelForRepository and exportModel.
   */
  private ModelServiceEcm                  changeModelServiceFacade;

  /**
   * Process-wide singleton. Every use below is guarded by isProfilingEnabled, so nothing is
   * recorded while profiling is off.
   */
  private static final ProfilingManager    profilingManager = ProfilingManager.getInstance();

  /**
   * Carries transaction-log state from call to call. Each finally block passes the current value
   * to TransactionLogger.setTransLogInfo together with a new TransactionInfos and stores the value
   * it returns, so the state chains across all operations made on this instance.
   */
  private TransactionInfos                 transLogInfo     = null;
  /**
   * Creation time of this instance, in milliseconds. It is also handed to the context as the
   * timestamp for type-definition updates.
   */
  private long                           startTime        = 0;
  /**
   * Start of the current operation, set by startMethod. Each finally block subtracts it from the
   * current time to get the logged duration. For example, a call that starts at 1000 ms and whose
   * log entry is built at 1250 ms records 250.
   */
  private long                           startTimeForOperation = 0;


  /**
   * Builds the facades in dependency order. Repository comes first because object takes it, and
   * object comes before versioning, navigation, ACL and model, which take it. Navigation comes
   * before ACL, discovery and model, which take it as well. With profiling on, a service-level
   * scope is opened here. Only finishMethod with isService true exits that scope, and only close
   * passes true.
   */
  public MongoService(EcmContext context) {
    super(context);

    startTime = System.currentTimeMillis();
    // The second argument is the literal true, and the timestamp is this instance's creation time.
    context.getAdditionalContextInfo().setTimeStampToUpdateTypeDefs(startTime, true);

    repositoryServiceFacade = new RepositoryServiceEcm(getContext());
    objectServiceFacade = new ObjectServiceEcm(context, repositoryServiceFacade);
    versioningServiceFacade = new VersioningServiceEcm(context, objectServiceFacade);
    navigationServiceFacade = new NavigationServiceEcm(context, repositoryServiceFacade, objectServiceFacade);
    multiFilingServiceFacade = new MultiFilingServiceEcm(context);
    aclServiceFacade = new AclServiceEcm(context, objectServiceFacade, navigationServiceFacade);
    policyServiceFacade = new PolicyServiceEcm(context);
    discoveryServiceFacade = new DiscoveryServiceEcm(context, repositoryServiceFacade, navigationServiceFacade);
    relationshipServiceFacade = new RelationshipServiceEcm(context);
    changeModelServiceFacade = new ModelServiceEcm(context, repositoryServiceFacade, objectServiceFacade, navigationServiceFacade);

    // User, tenant and unique repository name are tagged once per service instance. Account,
    // application and repository are tagged per call in startMethod.
    if (profilingManager.isProfilingEnabled()) {
      profilingManager.enterService();

      profilingManager.setUser(context.getUsername());
      profilingManager.setTenant(context.getTenant());
      profilingManager.setUniqueRepName(context.getUniqueRepName());
    }
  }



  /**
   * Resolves one repository either by plain id or, when the id starts with @, by the unique name
   * that follows the @. The @ form asks the facade for the repository list after storing the name
   * on the context, takes the first entry and looks that entry up again by its id. Either way the
   * result is adapted to the client's CMIS version, and that adapter call requires a
   * RepositoryInfoMongo.
   */
  public RepositoryInfo getRepositoryInfo(String repositoryId, ExtensionsData exData) {
    // The argument array is traced on entry. Its first element, the repository id here, is also
    // tagged as the profiling repository.
    String method = "MongoService.getRepositoryInfo()";
    Object[] messageObjects = {repositoryId, exData};
    startMethod(method, messageObjects);
    
    // Expected client-side failures are stored in correctException and unexpected ones in
    // errorException. finishMethod logs only errorException as an error, while both kinds are
    // traced and, with profiling on, profiled.
    Throwable errorException = null;
    Throwable correctException = null;

    RepositoryInfo result = null;
    String uniqueRepName = null;

    try {
      // A null id is rejected before any read is registered. The rejection is then classified as
      // an expected exception by the first catch clause.
      if (repositoryId == null)
        throw new CmisInvalidArgumentException("Repository ID is null");

      // Type and repository-info reads register through startReadFromMasterOperation. Object and
      // navigation reads use startReadOperation with a ReadScope instead.
      startReadFromMasterOperation(repositoryId, exData);
      // Set on the context before the facade call. getRepositoryInfos sets the same flag.
      getContext().getAdditionalContextInfo().setCheckTenantsToAdd(true);

      // Alternatively the RepId starts with an @ and we have to get all RepInfos in order to find the appropriate one
      if (repositoryId.startsWith("@")) {
        // For "@sales" this gives "sales". The id "@" alone gives the empty string, which the next
        // check rejects as an invalid argument.
        uniqueRepName = repositoryId.substring("@".length());
        if (uniqueRepName.length() == 0)
          throw new CmisInvalidArgumentException("Invalid unique name provided for repository ID: " + repositoryId);

        // Stored on the context before the repository list is fetched. The local copy is what the
        // transaction log records in finally.
        getContext().setUniqueRepName(uniqueRepName);
        startSystemDbOperation(exData);
        // Only the first list entry is used. An empty list makes get(0) throw
        // IndexOutOfBoundsException, which leaves through the RuntimeException clause wrapped as
        // CmisRuntimeException.
        result = repositoryServiceFacade.getRepositoryInfos(exData).get(0);
        if (result != null) {
          // The list entry is replaced by a second lookup with its id, so both branches end with
          // the object returned by getRepositoryInfo(id, exData).
          result = repositoryServiceFacade.getRepositoryInfo(result.getId(), exData);
        }
      }
      else {
        result = repositoryServiceFacade.getRepositoryInfo(repositoryId, exData);
      }
          
      // The cast throws ClassCastException for any other RepositoryInfo implementation. That
      // exception is then wrapped as a CmisRuntimeException by the last catch clause.
      CmisVersionAdapter.adaptRepInfo((RepositoryInfoMongo) result, getContext());
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // Runs on success and on failure. result is still null after a failure, so the message is
      // set only when a repository was resolved.
      String message = null;
      if (result != null) {
        message = "resultId=" + result.getId();
      }
      // uniqueRepName stays null for plain ids, so only the @ form logs a name. The duration is
      // measured at this point.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, uniqueRepName, message, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      // The id is passed for log context even when it was the null that was rejected above.
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Lists the repositories visible for the current context and adapts each entry to the client's
   * CMIS version. uniqueNameHolder is handed to the facade and read only afterwards, for logging.
   */
  public List<RepositoryInfo> getRepositoryInfos(ExtensionsData exData) {
    String method = "MongoService.getRepositoryInfos()";
    Object[] messageObjects = {exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
    
    List<RepositoryInfo> result = null;
    // Created empty so that the finally block can read it even when the facade never ran.
    Holder<String> uniqueNameHolder = new Holder<String>();

    try {
      startSystemDbOperation(exData);
      // Same context flag as in getRepositoryInfo, set before the facade is asked for the list.
      getContext().getAdditionalContextInfo().setCheckTenantsToAdd(true);
  
      result = repositoryServiceFacade.getRepositoryInfos(uniqueNameHolder, exData);
      CmisVersionAdapter.adaptRepInfoList(result, getContext());
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      String repId = null;
      String name = null;
      long size = 0;
      // With a non-empty result, the log records the count and the first entry's id and unique
      // name. With a null or empty result it takes the name from the holder and keeps size 0 and
      // repId null.
      if (result != null && result.size() > 0) {
        size = result.size();
        repId = result.get(0).getId();
        // The unique name is read only from the Mongo implementation. For other RepositoryInfo
        // types, name stays null.
        if (result.get(0) instanceof RepositoryInfoMongo) {
          name = ((RepositoryInfoMongo) result.get(0)).getRepositoryUniqueName();
        }
      }
      else {
        // A holder that was never filled yields null here.
        name = uniqueNameHolder.getValue();
      }
      
      TransactionInfos infos = new TransactionInfos(method, repId, name, null, size,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      // No repository id is passed, because this call is not tied to a single repository.
      finishMethod(method, errorException, correctException, false, null);
    }
  }

  /**
   * Returns one page of child type definitions, with maxItems and skipCount passed to the
   * repository facade unchanged. Unlike getTypeDefinition, the result is not run through
   * CmisVersionAdapter.
   */
  public TypeDefinitionList getTypeChildren(final String repositoryId, final String typeId, Boolean includePropertyDefinitions,
      final BigInteger maxItems, final BigInteger skipCount, final ExtensionsData exData) {
    String method = "MongoService.getTypeChildren()";
    Object[] messageObjects = {repositoryId, typeId, includePropertyDefinitions, maxItems, skipCount, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    TypeDefinitionList result = null;
    // A null flag from the client becomes false before the try, so the facade never receives null
    // for it.
    if (includePropertyDefinitions == null)
      includePropertyDefinitions = false;
  
    try {
      startReadFromMasterOperation(repositoryId, exData);
  
      // The facade receives an ExtensionsDataEcm wrapper built with the flag true. The read
      // registration above still uses the caller's raw exData.
      ExtensionsDataEcm inExData =  new ExtensionsDataEcm(exData, true);
      result = repositoryServiceFacade.getTypeChildren(repositoryId, typeId, includePropertyDefinitions, maxItems, skipCount, inExData);
  
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // Only the repository id is logged here. typeId is not recorded, whereas getTypeDefinition
      // logs it.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, null, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }


  /**
   * Fetches a single type definition and adapts it to the client's CMIS version in place before
   * returning it. The requested typeId is logged as the first info field.
   */
  public TypeDefinition getTypeDefinition(String repositoryId, String typeId, ExtensionsData exData) {
    String method = "MongoService.getTypeDefinition()";
    Object[] messageObjects = {repositoryId, typeId, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    TypeDefinition result = null;
  
    try {
      startReadFromMasterOperation(repositoryId, exData);
  
      result = repositoryServiceFacade.getTypeDefinition(repositoryId, typeId, exData);
      // Runs only on success. A failing lookup goes straight to the catch clauses without
      // adaptation.
      CmisVersionAdapter.adaptTypeDef(result, getContext());
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // typeId comes from the request, so it is logged even when the type was not found.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, typeId, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }


  /**
   * Returns the type hierarchy below typeId down to depth. It uses the same null-to-false handling
   * of includePropertyDefinitions and the same ExtensionsDataEcm wrapping as getTypeChildren, and
   * it does not adapt the result.
   */
  public List<TypeDefinitionContainer> getTypeDescendants(String repositoryId, String typeId, BigInteger depth,
          Boolean includePropertyDefinitions, ExtensionsData exData) {
    String method = "MongoService.getTypeDescendants()";
    Object[] messageObjects = {repositoryId, typeId, depth, includePropertyDefinitions, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    List<TypeDefinitionContainer> result = null;
    // As in getTypeChildren, the null default is applied outside the try block.
    if (includePropertyDefinitions == null)
      includePropertyDefinitions = false;
  
    try {
      startReadFromMasterOperation(repositoryId, exData);
  
      // The wrapper goes to the facade, while the read registration uses the raw exData.
      ExtensionsDataEcm inExData =  new ExtensionsDataEcm(exData, true);
      result = repositoryServiceFacade.getTypeDescendants(repositoryId, typeId, depth, includePropertyDefinitions, inExData);
  
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, typeId, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Lists checked-out documents, optionally limited to folderId, then adapts their properties and
   * registers object infos for the list. The facade result is cast to ObjectListMongo because both
   * post-processing steps take that type, and any other type fails as a wrapped
   * ClassCastException.
   */
  public ObjectList getCheckedOutDocs(String repositoryId, String folderId, String filter, String orderBy, Boolean includeAllowableActions,
      IncludeRelationships includeRelationships, String renditionFilter, BigInteger maxItems, BigInteger skipCount, ExtensionsData exData) {
    String method = "MongoService.getCheckedOutDocs()";
    Object[] messageObjects = {repositoryId, folderId, filter, orderBy, includeAllowableActions, includeRelationships, renditionFilter, maxItems,
        skipCount, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    // Declared as the Mongo list type so that the finally block can read getNumItems from whatever
    // was assigned.
    ObjectListMongo result = null;
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      result = (ObjectListMongo) navigationServiceFacade.getCheckedOutDocs(repositoryId, folderId, filter, orderBy, includeAllowableActions,
          includeRelationships, renditionFilter, maxItems, skipCount, exData);
      // Adapted before setObjectInfo runs, so the object infos are registered from the adapted
      // list.
      CmisVersionAdapter.adaptProperties(repositoryId, result, getContext());
      setObjectInfo(result, repositoryId);
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // getNumItems returns a BigInteger that may be null. The count then stays 0, as it does when
      // the call failed and result is still null.
      long numOfResults = 0L;
      if(result != null && result.getNumItems() != null) {
        numOfResults = result.getNumItems().longValue();
      }
      TransactionInfos infos = new TransactionInfos(method, repositoryId, folderId,
              null, numOfResults,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Convenience overload with no filter, ordering, renditions, paging or extension data, and with
   * both allowable actions and path segments off.
   */
  public ObjectInFolderList getChildren(String repositoryId, String folderId) {
    return getChildren(repositoryId, folderId, null, null, false, null, null, false, null, null, null);
  }

  /**
   * Pages through the children of folderId, adapts their properties, strips ACLs and registers
   * object infos. Each post-processing step casts the result to ObjectInFolderListMongo.
   */
  public ObjectInFolderList getChildren(String repositoryId, String folderId, String filter,
                                        String orderBy, Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
                                        Boolean includePathSegment, BigInteger maxItems, BigInteger skipCount, ExtensionsData exData) {
    String method = "MongoService.getChildren()";
    Object[] messageObjects = {repositoryId, folderId, filter, orderBy, includeAllowableActions, includeRelationships, renditionFilter,
    includePathSegment, maxItems, skipCount, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    ObjectInFolderList result = null;
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      result = navigationServiceFacade.getChildren(repositoryId, folderId, filter, orderBy, includeAllowableActions, includeRelationships, renditionFilter, 
                                                   includePathSegment, maxItems, skipCount, exData);

      // This method adapts properties before removing ACLs. The order can be compared with
      // getObject, whose comment explains why it removes first.
      CmisVersionAdapter.adaptProperties(repositoryId, (ObjectInFolderListMongo)result, getContext());
      AclRemover.removeAclsOfObjectInFolderList((ObjectInFolderListMongo)result);
      
      setObjectInfo((ObjectInFolderListMongo) result, repositoryId);
      
  
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // maxItems, skipCount and filter are each turned into text and joined with underscores, and
      // the result becomes the second info field.
      String infoTwo = EcmUtilsApi.toStringOrNullString(maxItems) + "_" +
                       EcmUtilsApi.toStringOrNullString(skipCount) + "_" +
                       EcmUtilsApi.toStringOrNullString(filter);
      // The logged size comes from ObjectInFolderListMongo.objectToSize applied to result, which
      // is still null if the call failed.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, folderId, infoTwo, (long) ObjectInFolderListMongo.objectToSize(result),
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Returns the subtree under folderId to the given depth, with ACLs stripped, properties adapted
   * and object infos registered. The facade counts what it found into numberFound, and that count
   * is logged.
   */
  public List<ObjectInFolderContainer> getDescendants(String repositoryId, String folderId, BigInteger depth,
          String filter, Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
          Boolean includePathSegment, ExtensionsData exData) {
    String method = "MongoService.getDescendants()";
    Object[] messageObjects = {repositoryId, folderId, depth, filter, includeAllowableActions, includeRelationships, renditionFilter,
            includePathSegment, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    ListObjectInFolderContainer result = null;
    // Starts at 0, so the finally block can call longValue even when the call fails before the
    // facade sets a count.
    Holder<Integer> numberFound = new Holder<Integer>(0);
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      result = navigationServiceFacade.getDescendants(repositoryId, folderId, depth, filter, includeAllowableActions, includeRelationships,
              renditionFilter, includePathSegment, numberFound, exData);

      // Unlike getChildren, this method strips ACLs first and adapts properties afterwards. The
      // casts only restate the declared list type.
      AclRemover.removeAclsOfListObjectInFolderContainer((List<ObjectInFolderContainer>)result);
      CmisVersionAdapter.adaptPropertiesObjectInFolderContainerList(repositoryId, (List<ObjectInFolderContainer>)result, getContext());
      setObjectInfo((ListObjectInFolderContainer) result, repositoryId);
  
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // Logs the facade's count rather than the size of the returned top-level list.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, folderId, null, numberFound.getValue().longValue(),
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Returns the parent of folderId with ACLs removed and properties adapted. No object info is
   * registered for it.
   */
  public ObjectData getFolderParent(String repositoryId, String folderId, String filter, ExtensionsData exData) {
    String method = "MongoService.getFolderParent()";
    Object[] messageObjects = {repositoryId, folderId, filter, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    ObjectDataMongo result = null;
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      result = (ObjectDataMongo) navigationServiceFacade.getFolderParent(repositoryId, folderId, filter, exData);
      // Passes false where getObject passes the client's includeAcl, and does so before the
      // properties are adapted.
      AclRemover.removeAclsOfObjectDataMongo(result, false);
      CmisVersionAdapter.adaptProperties(repositoryId, result, getContext());
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, folderId, filter, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Works like getDescendants but calls the facade's getFolderTree and registers no object infos.
   * numOfFolder is the facade's count, and it is logged as 0 if the call fails before the facade
   * sets it.
   */
  public List<ObjectInFolderContainer> getFolderTree(String repositoryId, String folderId, BigInteger depth,
          String filter, Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
          Boolean includePathSegment, ExtensionsData exData) {
    String method = "MongoService.getFolderTree()";
    Object[] messageObjects = {repositoryId, folderId, depth, filter, includeAllowableActions, includeRelationships, renditionFilter,
            includePathSegment, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    List<ObjectInFolderContainer> result = null;
    // Filled by the facade and read in finally, so it needs a non-null initial value.
    Holder<Integer> numOfFolder = new Holder<Integer>(0);
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      result = navigationServiceFacade.getFolderTree(repositoryId, folderId, depth, filter, includeAllowableActions, includeRelationships, renditionFilter,
              includePathSegment, numOfFolder, exData);

      // Same strip-then-adapt order as getDescendants.
      AclRemover.removeAclsOfListObjectInFolderContainer((List<ObjectInFolderContainer>)result);
      CmisVersionAdapter.adaptPropertiesObjectInFolderContainerList(repositoryId, (List<ObjectInFolderContainer>)result, getContext());

      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // The folder count is logged instead of the list size, with the last argument set to true as
      // in getDescendants.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, folderId, null, numOfFolder.getValue().longValue(),
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Returns the parents of objectId with ACLs stripped, properties adapted and object infos
   * registered. The result is cast to ListObjectParentDataMongo for both the stripping and the
   * registration.
   */
  public List<ObjectParentData> getObjectParents(String repositoryId, String objectId, String filter, Boolean includeAllowableActions,
      IncludeRelationships includeRelationships, String renditionFilter, Boolean includeRelativePathSegment, ExtensionsData exData) {
    String method = "MongoService.getObjectParents()";
    Object[] messageObjects = {repositoryId, objectId, filter, includeAllowableActions, includeRelationships, renditionFilter,
    includeRelativePathSegment, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    List<ObjectParentData> result = null;
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      result = navigationServiceFacade.getObjectParents(repositoryId, objectId, filter, includeAllowableActions, includeRelationships,
          renditionFilter, includeRelativePathSegment, exData);

      // The cast needs the facade to return the Mongo list type. Otherwise the ClassCastException
      // is wrapped as CmisRuntimeException.
      AclRemover.removeAclsOfListObjectParentData((ListObjectParentDataMongo) result);
      CmisVersionAdapter.adaptPropertiesObjectParentDataList(repositoryId, (List<ObjectParentData>)result, getContext());
      setObjectInfo((ListObjectParentDataMongo) result, repositoryId);
  
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null , null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Unpacks a DocumentConfiguration into the full createDocument call, so the same resource
   * control, tracing and logging apply. Nothing extra is traced for this wrapper.
   */
  public String createDocument(DocumentConfiguration config) {
    String idOfCreateDocument = null;
    idOfCreateDocument = createDocument(config.getRepositoryId(), config.getDocumentProperties(), config.getFolderId(), config.getContent(), config.getVersioningState(),
                                        config.getPolicies(), config.getAcesToAdd(), config.getAcesToRemove(), config.getExtentionData());
    
    return idOfCreateDocument;
  }

  /**
   * Creates a document within the write frame. The method enters a resource-control slot,
   * registers the write with the account data check and lets CmisVersionAdapter check the
   * properties. The object facade then creates the object and reports the stored content size
   * through contentSizeHolder. The slot is released in an inner finally before the outer catch
   * clauses classify any exception.
   */
  public String createDocument(String repositoryId, Properties properties, String folderId,
          ContentStream contentStream, VersioningState versioningState, List<String> policies, Acl addAces, Acl removeAces,
          ExtensionsData exData) {
    String method = "MongoService.createDocument()";
    // properties is not part of the traced array here, although createFolder and
    // createDocumentFromSource trace it.
    Object[] messageObjects = {repositoryId, folderId, contentStream, versioningState, policies, addAces, removeAces, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    String result = null;
  
    // Starts as ALL and is narrowed to META_DATA when no content stream is sent. The same value
    // goes to the write registration and to stopWriteOperation in finally.
    WriteScope writeScope = WriteScope.ALL;
  
    // Starts at 0, so a failure before the facade sets a size logs 0 bytes.
    Holder<Long> contentSizeHolder = new Holder<Long>(0L);
  
    try {
      if (contentStream == null)
        writeScope = WriteScope.META_DATA;
      
      // Created outside the inner try so that its finally can hand the same object to
      // leaveRcWrites. That finally also runs when enterRcWrites itself throws.
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
    
        
        // Registered only after the slot is entered. If enterRcWrites throws, no write is
        // registered here, but the outer finally still calls stopWriteOperation.
        startWriteOperation(repositoryId, writeScope, true, exData);
     
        // Checks the incoming properties before the facade sees them. A CMIS exception from this
        // check is classified like one from the create itself.
        CmisVersionAdapter.checkPropertiesForCreate(repositoryId, properties, getContext());
        
        // The new object id becomes result and is also used in the log entry.
        result = objectServiceFacade.createDocument(repositoryId, properties, folderId, contentStream, versioningState, policies, addAces,
            removeAces, contentSizeHolder, exData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
  
      return result;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNameConstraintViolationException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStreamNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (EnumConstantNotPresentException e) {
      correctException = e;
      throw new CmisConstraintException("Unknown permission: " + e.constantName(), e);
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // Read from the submitted properties, not from the created object, so the name is logged
      // even when creation failed.
      String name = (String) PropertiesMongo.getFirstValueOrNull(properties, PropertyIds.NAME);
      
      // On failure result is null, so with the name report.pdf the info field reads
      // null(report.pdf).
      TransactionInfos infos = new TransactionInfos(method, repositoryId, folderId,  // Extra information on what we tried for later analysis.
              result + "(" + name + ")" , contentSizeHolder.getValue(),
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      // The duration was fixed when the log entry was built above. Stopping the write and
      // finishing the trace are not included in it.
      stopWriteOperation(repositoryId, writeScope, exData);
      // The finish label carries the document name and the content file name, while the
      // transaction log keeps the plain method name.
      String extendedMethod = "MongoService.createDocument(name=" + name + ", fileName=" + EcmUtils.getFileNameOrEmpty(contentStream) + ")";
      finishMethod(extendedMethod, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Creates a document in folderId from the source document sourceId. Unlike createDocument, it
   * always uses WriteScope.ALL, skips the CmisVersionAdapter property check and hands the facade
   * an ExtensionsDataEcm wrapper. It logs the source id and new id instead of a content size.
   */
  public String createDocumentFromSource(String repositoryId, String sourceId, Properties properties, String folderId,
          VersioningState versioningState, List<String> policies, Acl addAces, Acl removeAces, ExtensionsData exData) {
    String method = "MongoService.createDocumentFromSource()";
    Object[] messageObjects = {repositoryId, sourceId, properties, folderId, versioningState, policies, addAces, removeAces, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    String result = null;
  
    // There is no content stream argument to narrow on, so the write is always registered as ALL.
    WriteScope writeScope = WriteScope.ALL;

    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        startWriteOperation(repositoryId, writeScope, true, exData);
        // Built after the write is registered, and used only for the facade call.
        ExtensionsDataEcm inExData =  new ExtensionsDataEcm(exData, true);
        result = objectServiceFacade.createDocumentFromSource(repositoryId, sourceId, properties, folderId, versioningState, policies, addAces,
            removeAces, inExData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
  
      return result;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNameConstraintViolationException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStreamNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (EnumConstantNotPresentException e) {
      correctException = e;
      throw new CmisConstraintException("Unknown permission: " + e.constantName(), e);
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // The source id is the first info field and the new id the second. Both fields are filled on
      // failure too, with null for the new id.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, sourceId,  // Extra information on what we tried for later analysis.
              result, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Unpacks a FolderConfiguration into the full createFolder call, so tracing and logging come
   * from that call.
   */
  public String createFolder(FolderConfiguration config) {
    String idOfCreatedFolder = createFolder(config.getRepositoryId(), config.getFolderProperties(), config.getParentFolderId(), config.getPolicies(), config.getAcesToAdd(), config.getAcesToRemove(), config.getExtentionData());
    
    return idOfCreatedFolder;
  }

  /**
   * Creates a folder as a metadata-only write, with the account data check, the CmisVersionAdapter
   * property check and a resource-control slot around the object facade call.
   */
  public String createFolder(String repositoryId, Properties properties, String folderId, List<String> policies, Acl addAces, Acl removeAces, ExtensionsData exData) {
    String method = "MongoService.createFolder()";
    Object[] messageObjects = {repositoryId, properties, folderId, policies, addAces, removeAces, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    String result = null;
  
    // Folders carry no content, so the scope is fixed at META_DATA.
    WriteScope writeScope = WriteScope.META_DATA;
  
    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        startWriteOperation(repositoryId, writeScope, true, exData);
    
        // Same pre-check as createDocument. It runs inside the slot, after the write is
        // registered.
        CmisVersionAdapter.checkPropertiesForCreate(repositoryId, properties, getContext());
        
        result = objectServiceFacade.createFolder(repositoryId, properties, folderId, policies, addAces, removeAces, exData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
  
      return result;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNameConstraintViolationException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (EnumConstantNotPresentException e) {
      correctException = e;
      throw new CmisConstraintException("Unknown permission: " + e.constantName(), e);
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // As in createDocument, the name comes from the submitted properties, and the info field
      // reads newId(name), or null(name) after a failure.
      String name = (String) PropertiesMongo.getFirstValueOrNull(properties, PropertyIds.NAME);
      
      TransactionInfos infos = new TransactionInfos(method, repositoryId, folderId,  // Extra information on what we tried for later analysis.
              result + "(" + name + ")" , null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      stopWriteOperation(repositoryId, writeScope, exData);
      // The finish label gets the folder name appended, for example MongoService.createFolder()
      // for Invoices.
      finishMethod(method + " for " + name, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Creates a policy through the object facade within the metadata write frame. Unlike
   * createFolder, properties are not checked by CmisVersionAdapter, and the log records only the
   * folder id.
   */
  public String createPolicy(String repositoryId, Properties properties, String folderId, List<String> policies, Acl addAces, Acl removeAces,
          ExtensionsData exData) {
    String method = "MongoService.createPolicy()";
    Object[] messageObjects = {repositoryId, properties, folderId, policies, addAces, removeAces, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    String result = null;
  
    WriteScope writeScope = WriteScope.META_DATA;
  
    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);

        startWriteOperation(repositoryId, writeScope, true, exData);
        // folderId is passed through unchanged and may be null.
        result = objectServiceFacade.createPolicy(repositoryId, properties, folderId, policies, addAces, removeAces, exData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
  
      return result;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNameConstraintViolationException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (EnumConstantNotPresentException e) {
      correctException = e;
      throw new CmisConstraintException("Unknown permission: " + e.constantName(), e);
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // Neither the new policy id nor a name is logged here.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, folderId, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Creates a relationship. No folder is involved, so the transaction log carries only the
   * repository id.
   */
  public String createRelationship(String repositoryId, Properties properties, List<String> policies, Acl addAces, Acl removeAces,
          ExtensionsData exData) {
    String method = "MongoService.createRelationship()";
    Object[] messageObjects = {repositoryId, properties, policies, addAces, removeAces, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    String result = null;
  
    WriteScope writeScope = WriteScope.META_DATA;
  
    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);

        startWriteOperation(repositoryId, writeScope, true, exData);
        result = objectServiceFacade.createRelationship(repositoryId, properties, policies, addAces, removeAces, exData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
  
      return result;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNameConstraintViolationException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (EnumConstantNotPresentException e) {
      correctException = e;
      throw new CmisConstraintException("Unknown permission: " + e.constantName(), e);
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // With no folder or object id available before the call, all info fields except the
      // repository id stay null.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, null, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Removes a document's content stream. The write is registered as ALL without the account data
   * check, and the facade call is repeated up to Const.NUM_OF_WRITE_TRIALS times while it throws
   * BlockedException.
   */
  public void deleteContentStream(String repositoryId, Holder<String> objectId, Holder<String> changeToken, ExtensionsData exData) {
    String method = "MongoService.deleteContentStream()";
    Object[] messageObjects = {repositoryId, objectId, changeToken, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    WriteScope writeScope = WriteScope.ALL;

    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        // false skips the account data check in startWriteOperation, as the other deletions and
        // removals do.
        startWriteOperation(repositoryId, writeScope, false, exData);
    
        // After each BlockedException, the zero-based attempt index goes to sleepOrThrowException
        // before the next pass. Any other exception leaves the loop at once.
        for (int i = 0 ; i < Const.NUM_OF_WRITE_TRIALS ; ++i) {
          try {
            objectServiceFacade.deleteContentStream(repositoryId, objectId, changeToken, exData);
            // A successful attempt returns here, passing through the inner finally (leaveRcWrites)
            // and then the outer one (logging and stopWriteOperation).
            return;
          }
          catch (BlockedException e) {
            sleepOrThrowException(i, e, repositoryId, getContext());
          }
        }
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // The holder is read after the facade ran, so the log shows the id it holds at that point.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId.getValue(), null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }
  
  /**
   * Deletes one object, or every version when allVersions is set, with the same BlockedException
   * retry loop as deleteContentStream. ExceptionChecker classifies exceptions here instead of a
   * list of catch clauses.
   */
  public void deleteObject(String repositoryId, String objectId, Boolean allVersions, ExtensionsData exData) {
    String method = "MongoService.deleteObject()";
    Object[] messageObjects = {repositoryId, objectId, allVersions, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    WriteScope writeScope = WriteScope.ALL;

    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        // Registered as ALL without the account data check.
        startWriteOperation(repositoryId, writeScope, false, exData);
  
        for (int i = 0 ; i < Const.NUM_OF_WRITE_TRIALS ; ++i) {
          try {
            objectServiceFacade.deleteObject(repositoryId, objectId, allVersions, exData);
            return;
          }
          catch (BlockedException e) {
            sleepOrThrowException(i, e, repositoryId, getContext());
          }
        }
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (RuntimeException e) {
      // Exceptions that ExceptionChecker accepts are rethrown unchanged as expected. For any other
      // exception, ExceptionChecker builds the exception to throw from the original, the
      // repository id and the context.
      if (ExceptionChecker.deleteObjectIsValidException(e)) {
        correctException = e;
        throw e;
      }
      errorException = e;
      throw ExceptionChecker.getCmisRuntimeException(e, repositoryId, getContext());
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Deletes a folder tree with one facade call, without a resource-control slot or retry loop. The
   * context is marked as a mass operation around the facade call and cleared in finally.
   */
  public FailedToDeleteData deleteTree(String repositoryId, String folderId, Boolean allVersions, UnfileObject unfileObjects,
          Boolean continueOnFailure, ExtensionsData exData) {
    String method = "MongoService.deleteTree()";
    Object[] messageObjects = {repositoryId, folderId, allVersions, unfileObjects, continueOnFailure, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    FailedToDeleteData result = null;
    WriteScope writeScope = WriteScope.ALL;
    
    try {
      // Without the account data check, like the other deletions.
      startWriteOperation(repositoryId, writeScope, false, exData);
      // Set after the write is registered. If registration throws, the flag is never set, yet
      // finally still clears it.
      getContext().setMassOperation(true);
      
      result = objectServiceFacade.deleteTree(repositoryId, folderId, allVersions, unfileObjects, continueOnFailure, exData);
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // Cleared first, so the flag is off again after the call whether it succeeded or failed.
      getContext().setMassOperation(false);
      Long numOfDeletions = null;

      // Only the FailedToDeleteDataMongo implementation carries a deletion count. For any other
      // result, or none, the logged count stays null.
      if (result != null && result instanceof FailedToDeleteDataMongo) {
        numOfDeletions = ((FailedToDeleteDataMongo)result).getNumOfDeletions();
      }

      TransactionInfos infos = new TransactionInfos(method, repositoryId, folderId, null, numOfDeletions,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Reads the allowable actions of one object through the object facade, with no post-processing.
   */
  public AllowableActions getAllowableActions(String repositoryId, String objectId, ExtensionsData exData) {
    String method = "MongoService.getAllowableActions()";
    Object[] messageObjects = {repositoryId, objectId, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    AllowableActions result = null;
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      result = objectServiceFacade.getAllowableActions(repositoryId, objectId, exData);
  
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (OutdatedRetentionNoHoldException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Returns the content of objectId. streamId, offset and length are passed to the facade
   * unchanged. This is the only read here registered with ReadScope.ALL, and the facade reports
   * the size through contentSizeHolder, which the log records with the requested length.
   */
  @Override
  public ContentStream getContentStream(String repositoryId, String objectId, String streamId, BigInteger offset, BigInteger length,
          ExtensionsData exData) {
    String method = "MongoService.getContentStream()";
    Object[] messageObjects = {repositoryId, objectId, streamId, offset, length, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    ContentStream result = null;
  
    Holder<Long> contentSizeHolder = new Holder<Long>(0L);
  
    try {
      // Registered with null extension data, while the facade call below receives the caller's
      // exData.
      startReadOperation(repositoryId, ReadScope.ALL, null);
  
      // contentSizeHolder starts at 0, so a failure before the facade sets it logs 0.
      result = objectServiceFacade.getContentStream(repositoryId, objectId, streamId, offset, length, contentSizeHolder, exData);
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // The requested length, turned into text, is the second info field, and the delivered size
      // is the count.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId,
              EcmUtilsApi.toStringOrNullString(length), contentSizeHolder.getValue(),
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      // The finish label includes the object id, for example
      // MongoService.getContentStream(objectId=abc).
      String extendedMethod = "MongoService.getContentStream(objectId=" + objectId + ")";
      finishMethod(extendedMethod, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Reads one object through the object facade with its aclCheck flag set. It passes includeAcl to
   * AclRemover, adapts the properties and registers the object info. The existing comment below
   * explains why removal precedes adaptation.
   */
  @Override
  public ObjectData getObject(String repositoryId, String objectId, String filter, Boolean includeAllowableActions,
          IncludeRelationships includeRelationships, String renditionFilter, Boolean includePolicyIds, Boolean includeAcl,
          ExtensionsData exData) {
    String method = "MongoService.getObject()";
    Object[] messageObjects = {repositoryId, objectId, filter, includeAllowableActions, includeRelationships, renditionFilter, includePolicyIds, includeAcl, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    ObjectDataMongo result = null;
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      // Always true here. getObjectByPath and deleteObjectOrCancelCheckOut pass the same fixed
      // value.
      boolean aclCheck = true;
      result = (ObjectDataMongo) objectServiceFacade.getObject(repositoryId, objectId, filter, includeAllowableActions, 
                                                    includeRelationships, renditionFilter, includePolicyIds, exData, aclCheck);

      // We need to remove all Acls before the adapt of the properties.
      // That's because the property adaption also adds properties on basis of the Acl information
      // and if we remove the ACLs afterwards, the information in the properties might be wrong.
      AclRemover.removeAclsOfObjectDataMongo(result, includeAcl);
      CmisVersionAdapter.adaptProperties(repositoryId, result, getContext());
      // Registered last, after ACL removal and adaptation have changed the object.
      setObjectInfo(result, repositoryId);
  
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, filter, null ,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Convenience overload with no filter, renditions or extension data, and with allowable actions,
   * policy ids and ACL all off.
   */
  public ObjectData getObjectByPath(String repositoryId, String path) {
    return getObjectByPath(repositoryId, path, null, false, null, null, false, false, null);
  }

  /**
   * Resolves an object by path and post-processes it in the same order as getObject. The path, not
   * an id, is logged as the first info field.
   */
  public ObjectData getObjectByPath(String repositoryId, String path, String filter, Boolean includeAllowableActions,
                                    IncludeRelationships includeRelationships, String renditionFilter, Boolean includePolicyIds, Boolean includeAcl, ExtensionsData exData) {
    String method = "MongoService.getObjectByPath()";
    Object[] messageObjects = {repositoryId, path, filter, includeAllowableActions, includeRelationships, renditionFilter, includePolicyIds, includeAcl, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    ObjectDataMongo result = null;
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      // The literal true passed here sits in the position of getObject's aclCheck flag, before
      // exData.
      result = (ObjectDataMongo) objectServiceFacade.getObjectByPath(repositoryId, path, filter, includeAllowableActions, 
                                                                     includeRelationships, renditionFilter, includePolicyIds, true, exData);
      
      // We need to remove all Acls before the adapt of the properties.
      // That's because the property adaption also adds properties on basis of the Acl information
      // and if we remove the ACLs afterwards, the information in the properties might be wrong.
      AclRemover.removeAclsOfObjectDataMongo(result, includeAcl);
      CmisVersionAdapter.adaptProperties(repositoryId, result, getContext());
      setObjectInfo(result, repositoryId);
  
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // The path and filter are logged. No object id is available here, because result is not read
      // in finally.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, path, filter, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Returns only the property set of an object. There is no ACL removal or version adaptation, and
   * the facade gets an ExtensionsDataEcm wrapper.
   */
  public Properties getProperties(String repositoryId, String objectId, String filter, ExtensionsData exData) {
    String method = "MongoService.getProperties()";
    Object[] messageObjects = {repositoryId, objectId, filter, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    Properties result = null;
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
  
      // The wrapper goes to the facade, while the read registration uses the raw exData.
      ExtensionsDataEcm inExData =  new ExtensionsDataEcm(exData, true);
      result = objectServiceFacade.getProperties(repositoryId, objectId, filter, inExData);
  
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (OutdatedRetentionNoHoldException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Lists renditions of one object page by page. maxItems and skipCount go straight to the facade,
   * and nothing is post-processed or counted.
   */
  public List<RenditionData> getRenditions(String repositoryId, String objectId, String renditionFilter, BigInteger maxItems, BigInteger skipCount,
          ExtensionsData exData) {
    String method = "MongoService.getRenditions()";
    Object[] messageObjects = {repositoryId, objectId, renditionFilter, maxItems, skipCount, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    List<RenditionData> result = null;
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      // The returned list is passed back unchanged.
      result = objectServiceFacade.getRenditions(repositoryId, objectId, renditionFilter, maxItems, skipCount, exData);
  
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Moves an object from sourceFolderId to targetFolderId as a metadata write. It uses the account
   * data check and the BlockedException retry loop.
   */
  public void moveObject(String repositoryId, Holder<String> objectId, String targetFolderId,  String sourceFolderId,
          ExtensionsData exData) {
    String method = "MongoService.moveObject()";
    Object[] messageObjects = {repositoryId, objectId, targetFolderId, sourceFolderId, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    WriteScope writeScope = WriteScope.META_DATA;

    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        // Unlike the delete calls, the move runs the account data check.
        startWriteOperation(repositoryId, writeScope, true, exData);
    
        // Each BlockedException hands the attempt index to sleepOrThrowException before the next
        // try. A successful move returns at once.
        for (int i = 0 ; i < Const.NUM_OF_WRITE_TRIALS ; ++i) {
          try {
            objectServiceFacade.moveObject(repositoryId, objectId, targetFolderId, sourceFolderId, exData);
            return;
          }
          catch (BlockedException e) {
            sleepOrThrowException(i, e, repositoryId, getContext());
          }
        }
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
      
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNameConstraintViolationException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // Both folders share the first info field, joined as target_source. A move from F1 to F2
      // logs F2_F1, and the object id goes into the second field.
      String infoOne = targetFolderId +
                       "_" + sourceFolderId;
      TransactionInfos infos = new TransactionInfos(method, repositoryId, infoOne, objectId.getValue(), null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
    
  }

  /**
   * Appends a chunk of content to a document. isLastChunk goes to the facade with the chunk, and
   * the appended size comes back through contentSizeHolder and is logged.
   */
  public void appendContentStream(String repositoryId, Holder<String> objectId, Holder<String> changeToken, ContentStream contentStream, boolean isLastChunk, ExtensionsData exData) {
    String method = "MongoService.appendContentStream()";
    Object[] messageObjects = { repositoryId, objectId, changeToken, contentStream, exData };
    startMethod(method, messageObjects);

    Throwable errorException = null;
    Throwable correctException = null;

    WriteScope writeScope = WriteScope.ALL;
    
    // Starts at 0 and is logged even when the append fails before the facade sets it.
    Holder<Long> contentSizeHolder = new Holder<Long>(0L);

    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);

        // Registered as a full write with the account data check, before the context flag below is
        // set.
        startWriteOperation(repositoryId, writeScope, true, exData);
        // We ignore the virus scanner for Append calls.
        getContext().getAdditionalContextInfo().setIgnoreVirusScannerForAppend(true);
        // changeToken and objectId are holders, so the facade can hand back updated values through
        // them.
        objectServiceFacade.appendContentStream(repositoryId, objectId, changeToken, contentStream, isLastChunk, contentSizeHolder, exData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisContentAlreadyExistsException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStreamNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId.getValue(), null, contentSizeHolder.getValue(),
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);

      stopWriteOperation(repositoryId, writeScope, exData);
      String extendedMethod = "MongoService.appendContentStream(objectId=" + objectId + ", fileName=" + EcmUtils.getFileNameOrEmpty(contentStream) + ")";
      // Only unexpected errors add their message to the finish label. Expected CMIS errors leave
      // it unchanged.
      if (errorException != null) {
        extendedMethod += ( " - " + errorException.getMessage());
      }
      finishMethod(extendedMethod, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Sets or replaces a document's content. overwriteFlag is passed through unchanged, and the
   * stored size is reported through contentSizeHolder.
   */
  public void setContentStream(String repositoryId, Holder<String> objectId, Boolean overwriteFlag, Holder<String> changeToken, ContentStream contentStream, ExtensionsData exData) {
    String method = "MongoService.setContentStream()";
    Object[] messageObjects = {repositoryId, objectId, overwriteFlag, changeToken, contentStream, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    WriteScope writeScope = WriteScope.ALL;
    
    Holder<Long> contentSizeHolder = new Holder<Long>(0L);
  
    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);

        startWriteOperation(repositoryId, writeScope, true, exData);
        // The resulting size comes back in contentSizeHolder and is logged as 0 if the facade
        // never set it.
        objectServiceFacade.setContentStream(repositoryId, objectId, overwriteFlag, changeToken, contentStream, contentSizeHolder, exData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisContentAlreadyExistsException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStreamNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // The holder value is read after the call, so it reflects any id the facade stored there.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId.getValue(), null, contentSizeHolder.getValue(),
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);

      stopWriteOperation(repositoryId, writeScope, exData);
      String extendedMethod = "MongoService.setContentStream(objectId=" + objectId + ", fileName=" + EcmUtils.getFileNameOrEmpty(contentStream) + ")";
      
      if (errorException != null) {
        extendedMethod += ( " - " + errorException.getMessage());
      }
      finishMethod(extendedMethod, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Updates properties through the facade's updatePropertiesWithRetry, so no retry loop is kept
   * here, unlike the delete and move calls.
   */
  public void updateProperties(String repositoryId, Holder<String> objectId, Holder<String> changeToken, Properties externalProperties,
          ExtensionsData exData) {
    String method = "MongoService.updateProperties()";
    Object[] messageObjects = {repositoryId, objectId, changeToken, externalProperties, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    WriteScope writeScope = WriteScope.META_DATA;
    
    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        startWriteOperation(repositoryId, writeScope, true, exData);
    
        ExtensionsDataEcm inExData =  new ExtensionsDataEcm(exData, true);
        // The facade gets the ExtensionsDataEcm wrapper, while the write registration used the raw
        // exData.
        objectServiceFacade.updatePropertiesWithRetry(repositoryId, objectId, changeToken, externalProperties, inExData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNameConstraintViolationException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId.getValue(), null, null ,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Updates the no-full-text property of the given object.
   */
  public boolean updateNoFullTextProperty(String repositoryId, String objectId, Boolean permanentSet, String errorToStore, String contentId, boolean onlyMetaData) {
    // An internal write without extension data: null is passed as exData both when the write
    // starts and when it stops.
    String method = "MongoService.updateNoFullTextProperty()";
    // errorToStore and onlyMetaData are not traced, although both go to the facade.
    Object[] messageObjects = {repositoryId, objectId, permanentSet, contentId};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    // Has no initial value. The return after the try compiles because every catch clause throws,
    // so reaching it means the facade call completed and stored its result.
    boolean result;
  
    WriteScope writeScope = WriteScope.META_DATA;

    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        // Runs the account data check, like the other metadata writes from internal callers.
        startWriteOperation(repositoryId, writeScope, true, null);
  
        // The facade's boolean answer is returned unchanged after the finally blocks have run.
        result = objectServiceFacade.updateNoFullTextProperty(repositoryId, objectId, permanentSet, errorToStore, contentId, onlyMetaData);
        
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNameConstraintViolationException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null, null ,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      stopWriteOperation(repositoryId, writeScope, null);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  
    // Reached only on success, after logging, stopWriteOperation and finishMethod have all run.
    return result;
  }

  /**
   * Touches the given object so that it gets indexed for full text again.
   */
  public void touchForFullText(String repositoryId, String objectId) {
    // This method is traced and logged under the label MongoService.touch(), not under its own
    // name.
    String method = "MongoService.touch()";
    Object[] messageObjects = {repositoryId, objectId};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    WriteScope writeScope = WriteScope.META_DATA;

    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        // Registered as a metadata write with the account data check and null extension data.
        startWriteOperation(repositoryId, writeScope, true, null);
  
        objectServiceFacade.touchForFullText(repositoryId, objectId);
        
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNameConstraintViolationException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null, null ,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      stopWriteOperation(repositoryId, writeScope, null);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Changes a document to a versioning type.
   */
  public void changeDocumentToVersioningType(String repositoryId, String objectId) {
    // Converts one document through the object facade, as a metadata write without extension data.
    String method = "MongoService.changeDocumentToVersioningType()";
    Object[] messageObjects = {repositoryId, objectId};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    WriteScope writeScope = WriteScope.META_DATA;

    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        startWriteOperation(repositoryId, writeScope, true, null);
  
        // Only repositoryId and objectId are passed. No changed id is returned.
        objectServiceFacade.changeDocumentToVersioningType(repositoryId, objectId);
        
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNameConstraintViolationException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null, null ,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      stopWriteOperation(repositoryId, writeScope, null);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Cancels a check-out through the versioning facade. The write is registered as ALL without the
   * account data check and retried on BlockedException.
   */
  public void cancelCheckOut(String repositoryId, String objectId, ExtensionsData exData) {
    String method = "MongoService.cancelCheckOut()";
    Object[] messageObjects = {repositoryId, objectId, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    WriteScope writeScope = WriteScope.ALL;

    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        // false skips the account data check, as the deletions do.
        startWriteOperation(repositoryId, writeScope, false, exData);
    
        // Same retry pattern as deleteObject, but around the versioning facade.
        for (int i = 0 ; i < Const.NUM_OF_WRITE_TRIALS ; ++i) {
          try {
            versioningServiceFacade.cancelCheckOut(repositoryId, objectId, exData);
            return;
          }
          catch (BlockedException e) {
            sleepOrThrowException(i, e, repositoryId, getContext());
          }
        }
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Checks in the document held in objectId, with optional properties, content, comment, policies
   * and ACE changes. The scope depends on whether content is sent, and the facade gets an
   * ExtensionsDataEcm wrapper.
   */
  public void checkIn(String repositoryId, Holder<String> objectId, Boolean major, Properties properties,
                      ContentStream contentStream, String checkinComment, List<String> policies, Acl addAces, Acl removeAces, ExtensionsData exData) {
    String method = "MongoService.checkIn()";
    Object[] messageObjects = {repositoryId, objectId, major, properties, contentStream, checkinComment, policies, addAces, removeAces, exData};
    startMethod(method, messageObjects);
    
    // Captured before the facade can change the holder, so the log shows the id that was sent and
    // the id held afterwards in separate fields.
    String objectIdBefore = objectId.getValue();
    Throwable errorException = null;
    Throwable correctException = null;
  
    // The initial ALL is always overwritten at the start of the try.
    WriteScope writeScope = WriteScope.ALL;
    
    Holder<Long> contentSizeHolder = new Holder<Long>(0L);
  
    try {
      // ALL when content is sent, META_DATA otherwise, the same rule as createDocument.
      if (contentStream != null)
        writeScope = WriteScope.ALL;
      else
        writeScope = WriteScope.META_DATA;
     
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        startWriteOperation(repositoryId, writeScope, true, exData);
    
        ExtensionsDataEcm inExData =  new ExtensionsDataEcm(exData, true);
        // major, checkinComment, policies and ACE lists are passed unchanged. Only the extension
        // data is wrapped.
        versioningServiceFacade.checkIn(repositoryId, objectId, major, properties, contentStream, checkinComment, policies, addAces, removeAces, inExData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNameConstraintViolationException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStreamNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (EnumConstantNotPresentException e) {
      correctException = e;
      throw new CmisConstraintException("Unknown permission: " + e.constantName(), e);
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // objectIdBefore is the first info field and the holder's value after the call is the
      // second.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectIdBefore, objectId.getValue(), contentSizeHolder.getValue(),
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Checks out objectId through the versioning facade with the BlockedException retry loop.
   * contentCopied is passed through to the facade, and the log records the id before the call and
   * the holder's id afterwards.
   */
  public void checkOut(String repositoryId, Holder<String> objectId, ExtensionsData exData, Holder<Boolean> contentCopied){
    String method = "MongoService.checkOut()";
    Object[] messageObjects = {repositoryId, objectId, exData, contentCopied};
    startMethod(method, messageObjects);
    
    // Taken before the parameter check, so the log has the original id even when the check rejects
    // the holder.
    String objectIdBefore = objectId.getValue();
    Throwable errorException = null;
    Throwable correctException = null;
  
    WriteScope writeScope = WriteScope.ALL;

    try {
      // Runs before enterRcWrites, so a rejected parameter never takes a resource-control slot or
      // registers a write.
      checkParameterObjectId(objectId);
      
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        startWriteOperation(repositoryId, writeScope, true, exData);
    
        // Each BlockedException passes the attempt index to sleepOrThrowException. A successful
        // check-out returns immediately.
        for (int i = 0 ; i < Const.NUM_OF_WRITE_TRIALS ; ++i) {
          try {
            versioningServiceFacade.checkOut(repositoryId, objectId, exData, contentCopied);
            return;
          }
          catch (BlockedException e) {
            sleepOrThrowException(i, e, repositoryId, getContext());
          }
        }
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // The id held after the call is logged next to the one that was sent.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectIdBefore, objectId.getValue(), null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }


  /**
   * Standard CMIS signature. It delegates with includeAcl false.
   */
  public List<ObjectData> getAllVersions(String repositoryId, String objectId, String versionSeriesId, String filter,
      Boolean includeAllowableActions, ExtensionsData exData) {
    return getAllVersions(repositoryId, objectId, versionSeriesId, filter, includeAllowableActions, false, exData);
  }

  /**
   * Lists all versions of a version series. It strips ACLs according to includeAcl, adapts the
   * properties and registers object infos, and logs the number of versions returned, or 0 after a
   * failure.
   */
  public List<ObjectData> getAllVersions(String repositoryId, String objectId, String versionSeriesId, String filter,
                                         Boolean includeAllowableActions, boolean includeAcl, ExtensionsData exData) {
    String method = "MongoService.getAllVersions()";
    Object[] messageObjects = {repositoryId, objectId, versionSeriesId, filter, includeAllowableActions, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    List<ObjectData> result = null;
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      // The facade is not given includeAcl. ACLs are handled only afterwards, by AclRemover.
      result = versioningServiceFacade.getAllVersions(repositoryId, objectId, versionSeriesId, filter, includeAllowableActions, exData);

      // Removal precedes adaptation, the same order as getObject. The cast to ListObjectData in
      // setObjectInfo requires the facade to return that list type.
      AclRemover.removeAclOfObjectDataList(result, includeAcl);
      CmisVersionAdapter.adaptPropertiesObjectDataList(repositoryId, result, getContext());
      setObjectInfo((ListObjectData) result, repositoryId);

      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (OutdatedRetentionNoHoldException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // Stays 0 when the call failed and result is still null.
      long resultSize = 0L;
      if(result != null) {
        resultSize = result.size();
      }
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, versionSeriesId, resultSize,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Fetches the latest version, or the latest major version when major is set, with the facade's
   * ACL-check flag true. It then removes ACLs before adapting properties, as getObject does, and
   * registers the object info.
   */
  public ObjectData getObjectOfLatestVersion(String repositoryId, String objectId, String versionSeriesId, Boolean major, String filter,
          Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter, Boolean includePolicyIds,
          Boolean includeAcl, ExtensionsData exData) {
    String method = "MongoService.getObjectOfLatestVersion()";
    Object[] messageObjects = {repositoryId, objectId, versionSeriesId, major, filter, includeAllowableActions, includeRelationships, renditionFilter,
    includePolicyIds, includeAcl, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    ObjectDataMongo result = null;
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      // The literal true occupies the same argument position as in getObjectByPath.
      result = (ObjectDataMongo) versioningServiceFacade.getObjectOfLatestVersion(repositoryId, objectId, versionSeriesId, major, filter, 
      		                                                                                         includeAllowableActions, includeRelationships, renditionFilter, includePolicyIds, true, exData);

      // We need to remove all Acls before the adapt of the properties.
      // That's because the property adaption also adds properties on basis of the Acl information
      // and if we remove the ACLs afterwards, the information in the properties might be wrong.
      AclRemover.removeAclsOfObjectDataMongo(result, includeAcl);
      CmisVersionAdapter.adaptProperties(repositoryId, result, getContext());
      setObjectInfo(result, repositoryId);

      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // Both the object id and the version series id are logged as sent, whichever one the facade
      // used.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, versionSeriesId, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Returns the properties of the latest version through the versioning facade, with an
   * ExtensionsDataEcm wrapper and no adaptation.
   */
  public Properties getPropertiesOfLatestVersion(String repositoryId, String objectId, String versionSeriesId, Boolean major, String filter,
          ExtensionsData exData) {
    String method = "MongoService.getPropertiesOfLatestVersion()";
    Object[] messageObjects = {repositoryId, objectId, versionSeriesId, major, filter, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    Properties result = null;
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
  
      ExtensionsDataEcm inExData =  new ExtensionsDataEcm(exData, true);
      // major and filter pass through unchanged.
      result = versioningServiceFacade.getPropertiesOfLatestVersion(repositoryId, objectId, versionSeriesId, major, filter, inExData);
  
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (OutdatedRetentionNoHoldException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, versionSeriesId, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Reads the change log from the token in changeLogToken, up to maxItems entries. It logs the
   * token as it stands after the call, the limit, and the reported item count.
   */
  public ObjectList getContentChanges(String repositoryId, Holder<String> changeLogToken, Boolean includeProperties, String filter,
          Boolean includePolicyIds, Boolean includeAcl, BigInteger maxItems, ExtensionsData exData) {
    String method = "MongoService.getContentChanges()";
    Object[] messageObjects = {repositoryId, changeLogToken, includeProperties, filter, includePolicyIds, includeAcl, maxItems, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    ObjectList result = null;
    long numOfItems = 0L;
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      // The token holder goes to the facade as is, and its value after the call is what gets
      // logged.
      result = discoveryServiceFacade.getContentChanges(repositoryId, changeLogToken, includeProperties, filter, includePolicyIds, includeAcl, maxItems, exData);

      // numItems is optional in an ObjectList. The logged count stays 0 when it is null or when
      // the call fails before this point.
      BigInteger numItemsBigInt = result.getNumItems();
      if (numItemsBigInt != null) {
        numOfItems = numItemsBigInt.longValue();
      }
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // Both strings stay null when the client sent no token or no limit, so building the log
      // entry never dereferences a missing value.
      String changeLogTokenString = null;
      if (changeLogToken != null) {
        changeLogTokenString = changeLogToken.getValue();
      }
      String maxItemsString = null;
      if (maxItems != null) {
        maxItemsString = maxItems.toString();
      }
      TransactionInfos infos = new TransactionInfos(method, repositoryId, changeLogTokenString, maxItemsString, numOfItems,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Runs a query through the discovery facade. The catch clauses sit in an inner try, so the outer
   * finally, which logs, runs after they have classified the exception. The logged size is taken
   * before property adaptation, and only ObjectListMongo results are adapted.
   */
  public ObjectList query(String repositoryId, String statement, Boolean searchAllVersions, Boolean includeAllowableActions,
                          IncludeRelationships includeRelationships, String renditionFilter, BigInteger maxItems, BigInteger skipCount, ExtensionsData exData) {
    String method = "MongoService.query()";
    Object[] messageObjects = {repositoryId, statement, searchAllVersions, includeAllowableActions, includeRelationships, renditionFilter, 
                               maxItems, skipCount, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    ObjectList result = null;
    int originalResultSize = 0;
    
    // The outer try has only a finally block. Classification happens in the inner try, so
    // errorException is already set when the finally block reads it.
    try {
      try {
        startReadOperation(repositoryId, ReadScope.META_DATA, exData);
        result = discoveryServiceFacade.query(repositoryId, statement, searchAllVersions, includeAllowableActions,
            includeRelationships, renditionFilter, maxItems, skipCount, exData);

        // Counted from the facade's object list before adaptation, and used only for logging.
        originalResultSize = result.getObjects().size();
      
        // Other ObjectList implementations are returned without adaptation.
        if(result instanceof ObjectListMongo) {
          CmisVersionAdapter.adaptProperties(repositoryId, (ObjectListMongo)result, getContext());
        }

        return result;
      }
      catch (CmisInvalidArgumentException e) {
        correctException = e;
        throw e;
      }
      catch (CmisObjectNotFoundException e) {
        correctException = e;
        throw e;
      }
      catch (CmisNotSupportedException e) {
      	correctException = e;
        throw e;
      }
      catch (CmisPermissionDeniedException e) {
        correctException = e;
        throw e;
      }
      catch (CmisRuntimeException e) {
        errorException = e;
        throw e;
      }
      catch (RuntimeException e) {
        errorException = e;
        throw new CmisRuntimeException(e.getMessage(), e);
      }
    }
    finally {
      // maxItems and skipCount are each turned into text and joined with an underscore.
      String infoTwo = EcmUtilsApi.toStringOrNullString(maxItems) + "_" +
                       EcmUtilsApi.toStringOrNullString(skipCount);
      // originalResultSize stays 0 when the query fails before the result is counted.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, statement, infoTwo, (long) originalResultSize,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      // The label embeds the full statement and paging values, for example
      // MongoService.query(statement=SELECT * FROM cmis:document, maxItems=10, skipCount=0).
      String extendedMethod = "MongoService.query(statement=" + statement + ", maxItems=" + maxItems + ", skipCount=" + skipCount + ")";
      if (errorException != null) {
        extendedMethod += " - " + errorException.getMessage();
      }
      
      finishMethod(extendedMethod, errorException, correctException, false, repositoryId);
    }
  }

  private void stripObjectsOfAcls(List<ObjectData> objects) {
    for (ObjectData object : objects) {
      if (object instanceof ObjectDataMongo) {
        ((ObjectDataMongo) object).setAcl(null);
      }
    }
  }

  /**
   * Files objectId into folderId as well, through the multi-filing facade. The write is a metadata
   * write with the account data check, and only the target folder is logged.
   */
  public void addObjectToFolder(String repositoryId, String objectId, String folderId, Boolean allVersions, ExtensionsData exData) {
    String method = "MongoService.addObjectToFolder()";
    Object[] messageObjects = {repositoryId, objectId, folderId, allVersions, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    WriteScope writeScope = WriteScope.META_DATA;
    
    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        // allVersions is passed to the facade unchanged.
        startWriteOperation(repositoryId, writeScope, true, exData);
        multiFilingServiceFacade.addObjectToFolder(repositoryId, objectId, folderId, allVersions, exData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // The folder id, not the object id, is the logged info field.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, folderId, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      stopWriteOperation(repositoryId, writeScope, exData);      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Unfiles objectId from folderId. The write is registered as ALL without the account data check,
   * and the object id rather than the folder id is logged.
   */
  public void removeObjectFromFolder(String repositoryId, String objectId, String folderId, ExtensionsData exData) {
    String method = "MongoService.removeObjectFromFolder()";
    Object[] messageObjects = {repositoryId, objectId, folderId, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    WriteScope writeScope = WriteScope.ALL;

    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        // false skips the account data check, as the other removals do.
        startWriteOperation(repositoryId, writeScope, false, exData);
        multiFilingServiceFacade.removeObjectFromFolder(repositoryId, objectId, folderId, exData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // The folder id is not recorded for this call.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      stopWriteOperation(repositoryId, writeScope, exData);            
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Passes every relationship filter and paging argument straight to the relationship facade and
   * returns its list unchanged.
   */
  public ObjectList getObjectRelationships(String repositoryId, String objectId, Boolean includeSubRelationshipTypes,
          RelationshipDirection relationshipDirection, String typeId, String filter, Boolean includeAllowableActions, BigInteger maxItems,
          BigInteger skipCount, ExtensionsData exData) {
    String method = "MongoService.getObjectRelationships()";
    Object[] messageObjects = {repositoryId, objectId, includeSubRelationshipTypes, relationshipDirection, typeId, filter, includeAllowableActions, maxItems, skipCount, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    ObjectList result = null;
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      // typeId and includeSubRelationshipTypes go to the facade unchanged. There is no null
      // default here.
      result = relationshipServiceFacade.getObjectRelationships(repositoryId, objectId, includeSubRelationshipTypes, relationshipDirection, typeId,
          filter, includeAllowableActions, maxItems, skipCount, exData);

      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Applies ACE additions and removals with the given propagation, as a metadata write with the
   * account data check but without a resource-control slot. The facade fills numOfOps, and its
   * final value is logged.
   */
  public Acl applyAcl(String repositoryId, String objectId, Acl addAces, Acl removeAces, AclPropagation aclPropagation, ExtensionsData exData) {
    String method = "MongoService.applyAcl()";
    Object[] messageObjects = {repositoryId, objectId, addAces, removeAces, aclPropagation, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    Acl result = null;
  
    WriteScope writeScope = WriteScope.META_DATA;

    // Starts at 0, so a failure before the facade runs logs 0 operations.
    Holder<Long> numOfOps = new Holder<Long>(new Long(0L));
    try {
      // The write is registered directly. There is no enterRcWrites around this call.
      startWriteOperation(repositoryId, writeScope, true, exData);

      // numOfOps is an out-parameter of the ACL facade. Only its value is read afterwards.
      result = aclServiceFacade.applyAcl(repositoryId, objectId, addAces, removeAces, aclPropagation, exData, numOfOps);

      return result;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (EnumConstantNotPresentException e) {
      correctException = e;
      throw new CmisConstraintException("Unknown permission: " + e.constantName(), e);
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // The operation count is logged even on failure, with whatever value the facade had stored.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null,numOfOps.getValue(),
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      stopWriteOperation(repositoryId, writeScope, exData);            
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Returns the ACL of an object through the ACL facade, optionally limited to basic permissions,
   * with no post-processing.
   */
  public Acl getAcl(String repositoryId, String objectId, Boolean onlyBasicPermissions, ExtensionsData exData) {
    String method = "MongoService.getAcl()";
    Object[] messageObjects = {repositoryId, objectId, onlyBasicPermissions, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    Acl result = null;
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      // onlyBasicPermissions may be null, and it is passed on as is.
      result = aclServiceFacade.getAcl(repositoryId, objectId, onlyBasicPermissions, exData);
  
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (OutdatedRetentionNoHoldException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Attaches policyId to objectId through the policy facade as a metadata write with the account
   * data check.
   */
  public void applyPolicy(String repositoryId, String policyId, String objectId, ExtensionsData exData) {
    String method = "MongoService.applyPolicy()";
    Object[] messageObjects = {repositoryId, policyId, objectId, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    WriteScope writeScope = WriteScope.META_DATA;
    
    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);

        startWriteOperation(repositoryId, writeScope, true, exData);
        policyServiceFacade.applyPolicy(repositoryId, policyId, objectId, exData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // Neither the policy id nor the object id is logged, only the repository.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, null, null, null,
              System.currentTimeMillis() - startTimeForOperation, 
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Returns the policies applied to an object, passing the filter to the policy facade and
   * returning its list unchanged.
   */
  public List<ObjectData> getAppliedPolicies(String repositoryId, String objectId, String filter, ExtensionsData exData) {
    String method = "MongoService.getAppliedPolicies()";
    Object[] messageObjects = {repositoryId, objectId, filter, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    List<ObjectData> result = null;
  
    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, exData);
      result = policyServiceFacade.getAppliedPolicies(repositoryId, objectId, filter, exData);
  
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisFilterNotValidException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // TODO: Here we miss also the most important information, which is the returned results.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null, null,
                 System.currentTimeMillis() - startTimeForOperation,
                 getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Detaches a policy from an object as a metadata write without the account data check. The
   * object id is logged.
   */
  public void removePolicy(String repositoryId, String policyId, String objectId, ExtensionsData exData) {
    String method = "MongoService.removePolicy()";
    Object[] messageObjects = {repositoryId, policyId, objectId, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    WriteScope writeScope = WriteScope.META_DATA;
    
    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        // false skips the account data check, as the other removals do.
        startWriteOperation(repositoryId, writeScope, false, exData);
        policyServiceFacade.removePolicy(repositoryId, policyId, objectId, exData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null, null,
              System.currentTimeMillis() - startTimeForOperation, 
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, false);
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Variant that takes one complete ACL instead of separate add and remove lists. It registers the
   * write with null extension data and logs under the same label as the other applyAcl.
   */
  public Acl applyAcl(String repositoryId, String objectId, Acl aces, AclPropagation aclPropagation) {
    String method = "MongoService.applyAcl()";
    Object[] messageObjects = {repositoryId, objectId, aces, aclPropagation};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;

    Acl result = null;
  
    WriteScope writeScope = WriteScope.META_DATA;
    
    Holder<Long> numOfOps = new Holder<Long>(new Long(0L));

    try {
      // No extension data is available in this signature, so null is passed both here and when the
      // write is stopped.
      startWriteOperation(repositoryId, writeScope, true, null);

      // This facade overload receives the whole ACL and fills numOfOps the same way.
      result = aclServiceFacade.applyAcl(repositoryId, objectId, aces, aclPropagation, numOfOps);

      return result;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (EnumConstantNotPresentException e) {
      correctException = e;
      throw new CmisConstraintException("Unknown permission: " + e.constantName(), e);
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null, numOfOps.getValue(),
            System.currentTimeMillis() - startTimeForOperation,
            getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      stopWriteOperation(repositoryId, writeScope, null);            
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Only ends tracing and profiling. The facades and the context are left untouched.
   */
  public void close() {
    String method = "MongoService.close()";
    Object[] messageObjects = {};
    // The empty array makes startMethod skip tagging a profiling repository.
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    // isService true also exits the service-level profiling scope opened in the constructor. No
    // other call passes true.
    finishMethod(method, errorException, correctException, true, null);
  }

  /**
   * Creates an object through the object facade's generic create. It uses the same scope choice,
   * property check and logging as createDocument, but takes no ACE lists.
   */
  public String create(String repositoryId, Properties properties, String folderId, ContentStream contentStream,
          VersioningState versioningState, List<String> policies, ExtensionsData exData) {
    String method = "MongoService.create()";
    Object[] messageObjects = {repositoryId, properties, folderId, contentStream,
  			versioningState, policies, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    String result = null;
    
    WriteScope writeScope = WriteScope.ALL;
    
    Holder<Long> contentSizeHolder = new Holder<Long>(0L);
    
    try {
      // Content makes this a full write, and no content makes it a metadata write.
      if (contentStream == null)
        writeScope = WriteScope.META_DATA;
      
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);

        startWriteOperation(repositoryId, writeScope, true, exData);
    
        CmisVersionAdapter.checkPropertiesForCreate(repositoryId, properties, getContext());
        
        // The stored content size comes back through contentSizeHolder, as in createDocument.
        result = objectServiceFacade.create(repositoryId, properties, folderId, contentStream,
                    versioningState, policies, contentSizeHolder, exData);
      }
      finally {                      
        EcmResourceControlManager.leaveRcWrites(info);
      }
      
      return result;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNameConstraintViolationException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStreamNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      String name = (String)PropertiesMongo.getFirstValueOrNull(properties, PropertyIds.NAME); 
      TransactionInfos infos = new TransactionInfos(method, repositoryId, folderId, // Extra information on what we tried for later analysis.
                                                    result + "(" + name + ")" , contentSizeHolder.getValue(),
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      stopWriteOperation(repositoryId, writeScope, exData);
      String extendedMethod = "MongoService.create(name=" + name + ", fileName=" + EcmUtils.getFileNameOrEmpty(contentStream) + ")";
      finishMethod(extendedMethod, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Reads the object first, then either cancels its check-out or deletes it, depending on its
   * sap:ispwc property. The read and the chosen write are retried together on BlockedException.
   */
  public void deleteObjectOrCancelCheckOut(String repositoryId, String objectId, Boolean allVersions, ExtensionsData exData) {
    String method = "MongoService.deleteObjectOrCancelCheckOut()";
    Object[] messageObjects = {repositoryId, objectId, allVersions, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;

    WriteScope writeScope = WriteScope.ALL;
    
    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        // Registered as ALL without the account data check, because both possible outcomes remove
        // data.
        startWriteOperation(repositoryId, writeScope, false, exData);
    
        // A BlockedException from the read or from either write restarts the whole pass, read
        // included.
        for (int i = 0 ; i < Const.NUM_OF_WRITE_TRIALS ; ++i) {
          try {
            boolean aclcheck = true;
            // Fetched with all options null and the ACL-check flag true. The cast to
            // ObjectDataMongo is needed so a value can be read by property id.
            ObjectDataMongo objectData = (ObjectDataMongo) objectServiceFacade.getObject(repositoryId, objectId, null, null, 
                                                                                         null, null, null, null, aclcheck);
            // A missing property gives null here.
            Boolean isPwc = (Boolean) objectData.getFirstValueOrNull("sap:ispwc");
            // Only a true value selects the cancel. Null or false falls through to a normal delete
            // with allVersions. The null check comes first because isPwc == true unboxes the
            // value.
            if (isPwc != null && isPwc == true)
              versioningServiceFacade.cancelCheckOut(repositoryId, objectId, exData);
            else 
              objectServiceFacade.deleteObject(repositoryId, objectId, allVersions, exData);
            
            return;
          }
          catch (BlockedException e) {
            sleepOrThrowException(i, e, repositoryId, getContext());
          }
        }
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, objectId, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Returns object info from the inherited cache when it has an entry, and otherwise builds it
   * through the object facade. The contained object's properties are adapted in both cases. Only
   * tracing and profiling run at the end, so this call writes no transaction-log entry.
   */
  @Override
  public ObjectInfo getObjectInfo(String repositoryId, String objectId) {
    String method = "MongoService.getObjectInfo()";
    Object[] messageObjects = {repositoryId, objectId};
    startMethod(method, messageObjects);

    Throwable errorException = null;
    Throwable correctException = null;

    ObjectInfo result = null;

    try {
      startReadOperation(repositoryId, ReadScope.META_DATA, null);

      // The lookup uses only the object id. The repository id plays no part in a cache hit.
      result = getObjectInfoFromCache(objectId);
      if (result == null) {
        result = objectServiceFacade.getObjectInfo(repositoryId, objectId);
      }

      // Runs on every call, cache hits included, and acts on the ObjectData inside the info.
      CmisVersionAdapter.adaptProperties(repositoryId, result.getObject(), getContext());
      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    catch (UnknownHostException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Uploads a type model from path for the tenant's repository as a metadata write. noblocking and
   * allowReplace go to the model facade unchanged, and the type definitions it returns are passed
   * back.
   */
  public List<TypeDefinition> uploadModelForTenant(String repositoryId, String path, boolean noblocking, boolean allowReplace) {
    // This method is traced and logged under the label MongoService.updateModel(), not under its
    // own name.
    String method = "MongoService.updateModel()";
    Object[] messageObjects = {repositoryId, path};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;

    // Has no initial value. The return after the try compiles because every catch clause throws.
    List<TypeDefinition> result;
    
    WriteScope writeScope = WriteScope.META_DATA;
    
    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        startWriteOperation(repositoryId, writeScope, true, null);
        // Registered with null extension data, like the other model calls.
        result = changeModelServiceFacade.uploadModelForTenant(repositoryId, path, noblocking, allowReplace);
      }
      finally {                      
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    catch (UnknownHostException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, null, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      stopWriteOperation(repositoryId, writeScope, null);            
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
    
    // Reached only on success, after the write has been stopped and the trace finished.
    return result;
  }
  
  /**
   * Uploads a model for one repository and returns the created type definitions. It is traced
   * under the label MongoService.uploadRepositoryModel(), and there is no allowReplace option.
   */
  public List<AbstractTypeDefinitionMongo> uploadModelForRepository(String repositoryId, String path, boolean noblocking) {
    String method = "MongoService.uploadRepositoryModel()";
    Object[] messageObjects = {repositoryId, path};
    startMethod(method, messageObjects);

    Throwable errorException = null;
    Throwable correctException = null;

    List<AbstractTypeDefinitionMongo> result;
    
    WriteScope writeScope = WriteScope.META_DATA;
    
    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        startWriteOperation(repositoryId, writeScope, true, null);
        // noblocking is the only option passed to the facade.
        result = changeModelServiceFacade.uploadModelForRepository(repositoryId, path, noblocking);
      }
      finally {                      
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, null, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      stopWriteOperation(repositoryId, writeScope, null);            
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
    
    return result;
  }



  /**
   * Exports the repository's model to path through the model facade, inside a resource-control
   * slot.
   */
  public void exportModel(String repositoryId, String path) {
    String method = "MongoService.exportModel()";
    Object[] messageObjects = {repositoryId, path};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;

    // Unlike the upload calls, the export registers its write with WriteScope.ALL.
    WriteScope writeScope = WriteScope.ALL;
    
    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        startWriteOperation(repositoryId, writeScope, true, null);
        changeModelServiceFacade.exportModel(repositoryId, path);
      }
      finally {                      
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
    	correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, null, null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      stopWriteOperation(repositoryId, writeScope, null);            
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  
  /**
   * Registers a write on the context, optionally checks the account against its data limit through
   * SystemDao, and then stores a last-write marker for the statistics cache. Registration comes
   * first, so a write that the account check rejects has already been registered.
   */
  private void startWriteOperation(String repositoryId, WriteScope writeScope, boolean checkMaxDataForAccount, ExtensionsData exData) {
    getContext().startWriteOperation(repositoryId, writeScope, exData);

    if (checkMaxDataForAccount) {
      // Runs only when the caller passes true. Deletions, removals, cancellations and the
      // type-definition writes pass false.
      SystemDao.getInstance().checkMaxDataForAccount(getContext());
    }

    // Runs for every write whose account check passed, because a throwing check skips it.
    StatisticsCacheSynchronizer.storeLastWriteMarker(repositoryId, getContext());
  }
  
  private void stopWriteOperation(String repositoryId, WriteScope writeScope, ExtensionsData exData) {
    if (writeScope != null)
      getContext().startWriteOperation(repositoryId, writeScope, exData);
  }
    
  
  /**
   * Thin pass-through to the context's read registration. ReadScope.ALL is used only by
   * getContentStream.
   */
  private void startReadOperation(String repositoryId, ReadScope readScope, ExtensionsData exData) {
    getContext().startReadOperation(repositoryId, readScope, exData);
  }

  /**
   * Used by the repository-info and type-definition reads in place of the scoped read
   * registration.
   */
  private void startReadFromMasterOperation(String repositoryId, ExtensionsData exData) {
    getContext().startReadFromMasterOperation(repositoryId, exData);
  }


  private void startSystemDbOperation(ExtensionsData exData) {
  }
  
  /**
   * Opens one operation. It records the start time for the logged duration, traces entrance with
   * the arguments and, with profiling on, enters a method scope tagged with repository, account
   * and application.
   */
  private void startMethod(String method, Object[] messageObjects) {
    // Overwritten by every traced call on this instance, so each finally block measures from its
    // own call's start.
    startTimeForOperation = System.currentTimeMillis();
    Tracer.traceEntrance(logger, method, messageObjects, getContext());
    if (profilingManager.isProfilingEnabled()) {
      profilingManager.enter(method);
      // The first array slot is tagged as repository when it is non-null. For most callers that
      // slot is repositoryId, but getRepositoryInfos puts exData there and close passes an empty
      // array.
      if (messageObjects != null && messageObjects.length > 0 && messageObjects[0] != null) {
        profilingManager.setRepository(messageObjects[0].toString());
      }
      profilingManager.setAccount(getContext().getAccount());
      profilingManager.setApplication(getContext().getApplication());
    }
  }

  /**
   * Closes one operation. Unexpected errors are logged with their message and the repository id,
   * the exit is traced with the expected exception if there is one, and with profiling on both
   * kinds are profiled before the method scope is exited.
   */
  private void finishMethod(String method, Throwable errorException, Throwable correctException, boolean isService, String repositoryId) {
    if (errorException != null) {
      // Only errorException produces an error log. An expected exception goes only to traceExit
      // and the profiler.
      AbstractTracer.logError(logger, method + " - " + errorException.getMessage(), errorException, repositoryId, getContext());
    }

    Tracer.traceExit(logger, method, null, correctException, repositoryId, getContext());
    if (profilingManager.isProfilingEnabled()) {
      if (errorException != null) {
        profilingManager.profile("Error exception: %1$s", errorException);
      }
      if (correctException != null) {
        profilingManager.profile("Correct exception: %1$s", correctException);
      }
      profilingManager.exit();
      // Exits the service scope that the constructor entered. Only close passes true.
      if (isService) {
        profilingManager.exitService();
      }
    }
  }


  /**
   * Clears the cached type model of one repository through the repository facade, without tracing,
   * profiling or a transaction-log entry.
   */
  public void clearModelCache(String repositoryId) {
    repositoryServiceFacade.clearModelCache(repositoryId);
  }

  /**
   * Static, so it acts through RepositoryDao regardless of any service instance, and nothing is
   * traced.
   */
  public static void stopBackgroundProcesses() {
    RepositoryDao.stopBackgroundProcesses();
  }



  /**
   * Creates a type definition through the repository facade, as a metadata write without the
   * account data check. The logged type id is read from the submitted definition.
   */
  @Override
  public TypeDefinition createType(String repositoryId, final TypeDefinition typeDefinition, ExtensionsData exData) {
    String method = "MongoService.createType()";
    Object[] messageObjects = {repositoryId, typeDefinition, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    TypeDefinition result = null;
  
    WriteScope writeScope = WriteScope.META_DATA;
  
    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        // false skips the account data check for all three type-definition writes.
        startWriteOperation(repositoryId, writeScope, false, exData);
  
        result = repositoryServiceFacade.createType(repositoryId, typeDefinition, exData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
  
      return result;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNameConstraintViolationException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      // Read in finally from the definition the client sent, so it is logged even when creation
      // failed.
      TransactionInfos infos = new TransactionInfos(method, repositoryId, typeDefinition.getId(),
              null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Deletes a type definition through the repository facade, as a metadata write without the
   * account data check. typeId is logged as sent.
   */
  @Override
  public void deleteType(String repositoryId, String typeId, ExtensionsData exData) {
    String method = "MongoService.deleteType()";
    Object[] messageObjects = {repositoryId, typeId, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;
  
    WriteScope writeScope = WriteScope.META_DATA;
  
    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);
        
        startWriteOperation(repositoryId, writeScope, false, exData);
  
        // Returns nothing. Any failure surfaces as one of the classified exceptions.
        repositoryServiceFacade.deleteType(repositoryId, typeId, exData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNameConstraintViolationException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, typeId,
              null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Standard CMIS signature. It delegates with onlySearch false.
   */
  @Override
  public TypeDefinition updateType(String repositoryId, TypeDefinition typeDefinition, ExtensionsData exData) {
    return updateType(repositoryId, typeDefinition, false, exData);
  }
  
  /**
   * Updates a type definition through the repository facade with the onlySearch option, as a
   * metadata write without the account data check. onlySearch is not traced.
   */
  public TypeDefinition updateType(String repositoryId, TypeDefinition typeDefinition, boolean onlySearch, ExtensionsData exData) {
    String method = "MongoService.updateType()";
    Object[] messageObjects = {repositoryId, typeDefinition, exData};
    startMethod(method, messageObjects);

    Throwable errorException = null;
    Throwable correctException = null;

    TypeDefinition result = null;

    WriteScope writeScope = WriteScope.META_DATA;

    try {
      EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
      try {
        EcmResourceControlManager.enterRcWrites(info);

        startWriteOperation(repositoryId, writeScope, false, exData);

        // onlySearch is passed to the facade unchanged.
        result = repositoryServiceFacade.updateType(repositoryId, typeDefinition, onlySearch, exData);
      }
      finally {
        EcmResourceControlManager.leaveRcWrites(info);
      }

      return result;
    }
    catch (CmisUpdateConflictException e) {
      correctException = e;
      throw e;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNotSupportedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisConstraintException e) {
      correctException = e;
      throw e;
    }
    catch (CmisNameConstraintViolationException e) {
      correctException = e;
      throw e;
    }
    catch (CmisStorageException e) {
      correctException = e;
      throw e;
    }
    catch (CmisPermissionDeniedException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      TransactionInfos infos = new TransactionInfos(method, repositoryId, typeDefinition.getId(), null, null,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);

      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }

  /**
   * Applies one property change and secondary-type additions and removals to many objects in a
   * single facade call, without a resource-control slot. The context is marked as a mass operation
   * during the call, and the log counts the submitted objects.
   */
  @Override
  public List<BulkUpdateObjectIdAndChangeToken> bulkUpdateProperties(String repositoryId,
      List<BulkUpdateObjectIdAndChangeToken> objectIdsAndChangeTokens,
      Properties properties, List<String> addSecondaryTypeIds,
      List<String> removeSecondaryTypeIds, ExtensionsData exData) {
    
    String method = "MongoService.bulkUpdateProperties()";
    Object[] messageObjects = {repositoryId, objectIdsAndChangeTokens, properties, addSecondaryTypeIds, removeSecondaryTypeIds, exData};
    startMethod(method, messageObjects);
    
    Throwable errorException = null;
    Throwable correctException = null;

    WriteScope writeScope = WriteScope.META_DATA;

    try {
      // Runs the account data check, unlike the type-definition writes.
      startWriteOperation(repositoryId, writeScope, true, exData);
     
      ExtensionsDataEcm inExData =  new ExtensionsDataEcm(exData, true);
      // Set after the wrapper is built and just before the bulk call, and cleared again in
      // finally.
      getContext().setMassOperation(true);
      List<BulkUpdateObjectIdAndChangeToken> result = objectServiceFacade.bulkUpdateProperties(repositoryId, objectIdsAndChangeTokens, properties, addSecondaryTypeIds, removeSecondaryTypeIds, inExData);

      return result;
    }
    catch (CmisInvalidArgumentException e) {
      correctException = e;
      throw e;
    }
    catch (CmisObjectNotFoundException e) {
      correctException = e;
      throw e;
    }
    catch (CmisVersioningException e) {
      correctException = e;
      throw e;
    }
    catch (CmisRuntimeException e) {
      errorException = e;
      throw e;
    }
    catch (RuntimeException e) {
      errorException = e;
      throw new CmisRuntimeException(e.getMessage(), e);
    }
    finally {
      getContext().setMassOperation(false);
      Long numOfUpdates = null;
      // A null list logs a null count rather than 0. The count is the number of submitted entries,
      // not the number updated.
      if (objectIdsAndChangeTokens != null) {
        numOfUpdates = new Long(objectIdsAndChangeTokens.size());
      }
      TransactionInfos infos = new TransactionInfos(method, repositoryId, null, null, numOfUpdates,
              System.currentTimeMillis() - startTimeForOperation,
              getContext().getAdditionalContextInfo().getHosts());
      this.transLogInfo = TransactionLogger.setTransLogInfo(this.getContext().getHttpRequest(), this.transLogInfo, infos, true);
      
      stopWriteOperation(repositoryId, writeScope, exData);
      finishMethod(method, errorException, correctException, false, repositoryId);
    }
  }


  /**
   * Items are not supported here. The exception is thrown without tracing, profiling or a
   * transaction-log entry.
   */
  @Override
  public String createItem(String repositoryId, Properties properties, String folderId, List<String> policies, Acl addAces, Acl removeAces,
          ExtensionsData exData){
    throw new CmisNotSupportedException("createItem not supported");
  }
  
  /**
   * Returns the facade's statistics map for the repository unchanged, without tracing or logging.
   */
  public HashMap<String,Long> getTenantStatisticData(String repositoryId) {
    HashMap<String,Long> result = repositoryServiceFacade.getTenantStatisticData(repositoryId);
    return result;
  }
}
