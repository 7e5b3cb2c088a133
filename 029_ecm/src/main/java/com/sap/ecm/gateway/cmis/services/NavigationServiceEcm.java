/*
 * Implements the CMIS navigation service for a repository stored in MongoDB: listing children,
 * descendants, folder trees, parents and checked-out documents. Every public call first reads the
 * start object through objectServiceFacade with an ACL check, then fetches the related objects in
 * bulk through a per-repository RepositoryDao. Descendant and tree walks share a Holder counter
 * and a path list across recursive calls. The counter caps the total result size, and the path
 * list catches cycles and overly deep paths. Size caps come from EcmConfig keys, or from the class
 * constants when a key is absent.
 */
package com.sap.ecm.gateway.cmis.services;

import com.mongodb.BasicDBObject;
import com.sap.ecm.gateway.cmis.queries.parser.QueryUtil;
import com.sap.ecm.gateway.commons.acl.AclEngine;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmBigIntegerUtils;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.baseobjects.ListObjectInFolderContainer;
import com.sap.ecm.gateway.data.baseobjects.ListObjectParentDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectInFolderListMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectListMongo;
import com.sap.ecm.gateway.data.dataobjects.ObjectInFolderContainerMongo;
import com.sap.ecm.gateway.data.dataobjects.ObjectInFolderDataMongo;
import com.sap.ecm.gateway.data.dataobjects.ObjectParentDataMongo;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.RepositoryUtil;
import com.sap.ecm.gateway.mongo.repository.RetentionsAndHoldsHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderContainer;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.chemistry.opencmis.commons.spi.NavigationService;
import org.apache.chemistry.opencmis.server.support.query.QueryObject;
import org.apache.chemistry.opencmis.server.support.query.QueryObject.SortSpec;
import org.apache.log4j.Logger;

/**
 * Each instance is bound to the EcmContext given to the constructor; that context decides ACL
 * checks, PWC visibility and the DAO used for every call.
 */
public class NavigationServiceEcm extends AbstractServiceEcm implements
		NavigationService {
	private static Logger logger = Logger
			.getLogger(NavigationServiceEcm.class);
	/**
	 * Default cap on the number of descendant folder ids collected by getFolderTreeIds, used only
	 * when the config key "maxSizeOfFolderTree:" is absent.
	 */
	private static final int MAX_SIZE_OF_FOLDER_TREE = 1000;
	/**
	 * Default cap on the objects counted by getDescendants and the optimized folder tree, used
	 * only when the config key "maxSizeOfHierarchy:" is absent.
	 */
	private static final int MAX_SIZE_OF_HIERARCHY = 1000;
	/**
	 * Used for every ACL-checked object read and for adapting private working copies to the
	 * caller's parameters.
	 */
	private ObjectServiceEcm objectServiceFacade;
	/**
	 * Passed to TypeManagerEcmImpl so that orderBy query names can be resolved to property
	 * definitions.
	 */
	private RepositoryServiceEcm repositoryServiceFacade;

	public NavigationServiceEcm(EcmContext context,
	        RepositoryServiceEcm repositoryServiceFacade,
			ObjectServiceEcm objectServiceFacade) {
		super(context);
		this.objectServiceFacade = objectServiceFacade;
		this.repositoryServiceFacade = repositoryServiceFacade;
	}

     /**
     * Generate a NavigationServiceEcm with admin rights. This method should be used with care, because the
     * service bypasses any rights check.
     * 
     * @param navigationService
     * @return
     */
	public static NavigationServiceEcm getAdminNavigationService(
			NavigationServiceEcm navigationService) {
	    EcmContext userContext = navigationService.getContext();
	    // The admin context keeps the tenant and user name of the calling context, so only the
	    // rights change, not the identity.
	    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(
	            userContext.getTenant(), userContext.getUsername());
        context.getAdditionalContextInfo().setTimeStampToUpdateTypeDefs(System.currentTimeMillis(), true);
		// All three services are built on the new admin context, so object reads made through the
		// returned service use that context instead of the user's.
		RepositoryServiceEcm repositoryService = new RepositoryServiceEcm(context);
		ObjectServiceEcm objectService = new ObjectServiceEcm(context,
		        repositoryService);
		return new NavigationServiceEcm(context, repositoryService, objectService);
	}

    @Override
    public ObjectList getCheckedOutDocs(String repositoryId, String folderId,
            String filter, String orderBy, Boolean includeAllowableActions,
            IncludeRelationships includeRelationships,
            String renditionFilter, BigInteger maxItems,
            BigInteger skipCount, ExtensionsData exData) {
        ObjectDataMongo folder = null;
        // folderId is optional here; when it is null no folder is read, null is passed on to
        // getPwcsOfUser, and the result carries a null folder.
        if (folderId != null) {
            boolean aclCheck = true;
            folder = this.objectServiceFacade.getObject(repositoryId, folderId, aclCheck);
            String baseTypeId = (String) folder
                    .getFirstValueOrNull(PropertyIds.BASE_TYPE_ID);
            if (!baseTypeId.equals(BaseTypeId.CMIS_FOLDER.value())) {
                throw new CmisInvalidArgumentException(
                        ("The object with id " + folderId)
                                + " in repository with id " + repositoryId
                                + " is not a folder");
            }
        }

        TypeManagerEcm typeManager = new TypeManagerEcmImpl(repositoryId, this.repositoryServiceFacade);
        BasicDBObject orderByObject = getOrderByObject(typeManager, orderBy);
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
        // This DAO result is used only for ids and paging; each hit is re-read below so that
        // filter, allowable actions, relationships and renditions are applied per object.
        ObjectListMongo tmpResult = repDao.getPwcsOfUser(folderId, filter, orderByObject, maxItems, skipCount);
        List<ObjectData> pwcList = new ArrayList<ObjectData>();
        for (ObjectData nextTmpResult : tmpResult.getObjects()) {
            ObjectData nextPwc = this.objectServiceFacade.getObject(repositoryId, nextTmpResult.getId(),
                    filter, includeAllowableActions, includeRelationships, renditionFilter, Boolean.valueOf(false),
                    exData, true);
            pwcList.add(nextPwc);
        }
        // numItems is the size of this page, not a grand total; for example, a page of 10 PWCs
        // reports 10 even if hasMoreItems is true.
        ObjectListMongo result = new ObjectListMongo(pwcList, tmpResult.hasMoreItems(),
                BigInteger.valueOf(pwcList.size()));
        result.setFolder(folder);
        return result;
    }

    /**
     * Takes an orderBy of the form
     * "[cmis:propertyQueryName ASC | DESC]{, [cmis:propertyQueryName ASC | DESC]}*"
     * and builds the corresponding database sort object.
     * 
     * @return the sort object, or null if no orderBy is given
     */
    public static BasicDBObject getOrderByObject(TypeManagerEcm typeManager,
            String orderBy)
    {
        List<SortSpec> orderBySpecs = parseOrderBy(orderBy);
        if (orderBySpecs != null && !orderBySpecs.isEmpty())
        {
            BasicDBObject result = new BasicDBObject();
            for (SortSpec sortSpec : orderBySpecs)
            {
                // CMIS ASC maps to the MongoDB sort direction 1 and DESC to -1.
                int order = ((sortSpec.isAscending())?1:-1);
                // The query name from the orderBy is resolved to a property definition, and the
                // sort key is built from the definition's id, not from the query name.
                PropertyDefinition<?> propDef = typeManager.getPropertyDefinitionByQueryName(sortSpec.getSelector().getName());
                String schematizedPropertyId = Const.getPropSearchString(propDef.getId());
                // A property named twice keeps its first direction: "cmis:name ASC, cmis:name
                // DESC" sorts ascending only. Insertion order in the BasicDBObject sets the sort
                // priority.
                if (!result.containsField(schematizedPropertyId))
                {
                    result.put(schematizedPropertyId, Integer.valueOf(order));
                }
            }            
            return result;
        }
        // Returned when orderBy is null or blank, or when the parser yields no sort specs; callers
        // pass the null on to the DAO.
        return null;
    }

    /**
     * Parses the orderBy clause with the CMIS query parser and returns its sort specs, or null
     * when orderBy is null or blank.
     */
    private static List<SortSpec> parseOrderBy(String orderBy) {
        if (orderBy != null && !orderBy.trim().isEmpty())
        {
            QueryObject queryObject = new QueryObject();
            // The clause is wrapped in a full SELECT statement only so the query parser accepts
            // it; just the ORDER BY part is read back from queryObject.
            String completedStatement = "SELECT * FROM dummy ORDER BY " + orderBy;
            QueryUtil QueryUtil = new QueryUtil();
            QueryUtil.traverseStatementAndCatchExc(completedStatement, queryObject, null);
            return queryObject.getOrderBys();
        }
        return null;
    }

	/**
	 * Get Children Method. If PWC are set, they are delivered
	 * directly. getChildrenInternal is used to support recursive/internal calls
	 * of getChildren without further replacing objects by PWCs.
	 * 
	 */
	@Override
	public ObjectInFolderList getChildren(String repositoryId, String folderId,
			String filter, String orderBy, Boolean includeAllowableActions,
			IncludeRelationships includeRelationships, String renditionFilter,
			Boolean includePathSegment, BigInteger maxItems, BigInteger skipCount,
			ExtensionsData extension) {
		// onlyFolder is false, so documents and folders are both listed; getChildrenInternal
		// itself never swaps in PWCs.
		ObjectInFolderList result = getChildrenInternal(repositoryId, folderId,
				filter, orderBy, includeAllowableActions, includePathSegment, maxItems, skipCount, false);
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		// PWCs replace latest versions either when the context asks for them directly, or under
		// the alternative version strategy when the repository's versioning strategy setting is 1.
		boolean showPwcs = getContext().getAdditionalContextInfo().isGetChildrenPwc();
		if (showPwcs) {
		    result = replaceResultsByVisiblePwcs(repDao, result, filter, includeAllowableActions,
		            includePathSegment);				
		}
		else if (getContext().getAdditionalContextInfo().isAlternativeVersionStrategy()) {
		    Integer versioningStrategy = repDao.getCacheInfo().getRepInfo().getAdditionalSettings().getVersioningStrategy();
		    if (versioningStrategy != null && versioningStrategy.intValue() == 1) {
	            result = replaceResultsByVisiblePwcs(repDao, result, filter, includeAllowableActions,
	                    includePathSegment);                
		    }
		}
		return result;
	}

	/**
	 * replaces latest versions by private working copies.
	 * 
	 * @param repDao
	 * @param objectInFolderList
	 * @param filter
	 * @param includeAllowableActions 
	 * @return
	 */
	private ObjectInFolderList replaceResultsByVisiblePwcs(RepositoryDao repDao, ObjectInFolderList objectInFolderList, String filter, Boolean includeAllowableActions, Boolean includePathSegment) {
	    // A null list, or a list with null objects, is returned unchanged.
	    if (objectInFolderList == null) {
	        return objectInFolderList;
	    }
	    List<ObjectInFolderData> objects = objectInFolderList.getObjects();
	    if (objects == null) {
	        return objectInFolderList;
	    }

	    // first find out objects with checked out versions 
        HashMap<String, String> objectIdPwcIdMap = new HashMap<String, String>();
        HashMap<String, String> pwcIdObjectIdMap = new HashMap<String, String>();
        HashMap<String, ObjectDataMongo> objectIdObjectMap = new HashMap<String, ObjectDataMongo>();
        // First pass: only children whose original data marks them as latest version and carry a
        // non-null cmis:versionSeriesCheckedOutId are collected, indexed both by object id and by
        // PWC id.
        for (ObjectInFolderData next : objects) {
            ObjectDataMongo nextObject = (ObjectDataMongo)next.getObject();
            Boolean isLatestVersion = (Boolean) nextObject.getFirstValueOrNullOnlyOriginalData(PropertyIds.IS_LATEST_VERSION);
            if (Boolean.TRUE.equals(isLatestVersion)) {
                String nextPwcId = (String) nextObject.getFirstValueOrNullOnlyOriginalData(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID);
                if (nextPwcId != null) {
                    String nextObjectId = nextObject.getId();
                    objectIdPwcIdMap.put(nextObjectId, nextPwcId);
                    pwcIdObjectIdMap.put(nextPwcId, nextObjectId);
                    objectIdObjectMap.put(nextObjectId, nextObject);
                }
            }
        }
        
        // load the private working copies if any exist
        if (pwcIdObjectIdMap.size() > 0) {
            HashMap<String, ObjectDataMongo> pwcIdPwcMap = new HashMap<>();
            Set<String> pwcIdSet = pwcIdObjectIdMap.keySet();
            // All PWCs are loaded in a single DAO call for the whole set of collected PWC ids.
            List<ObjectDataMongo> pwcList = repDao.getOldVersions(pwcIdSet);
            for (ObjectDataMongo nextPwc : pwcList) {
                String nextObjectId = pwcIdObjectIdMap.get(nextPwc.getId());
                ObjectDataMongo nextObjectDataMongo = objectIdObjectMap.get(nextObjectId);
                // Each PWC is combined with its latest version through
                // RepositoryUtil.addPropsFromLastVersion and then adapted to the caller's filter
                // and allowable actions, with checkedOutBy taken from the DAO.
                RepositoryUtil.addPropsFromLastVersion(nextObjectDataMongo, nextPwc);
                String checkedOutBy = repDao.getCheckedOutByPropIfNeeded(nextPwc, filter);
                ((ObjectServiceEcm)objectServiceFacade).adaptObjectToParameterSettings(nextPwc,
                        repDao.getRepositoryId(), filter, includeAllowableActions, null, checkedOutBy, null);
                pwcIdPwcMap.put(nextPwc.getId(), nextPwc);
            }
            // now replace objects in found pwcs if there are any
            objects = objectInFolderList.getObjects();
            // Second pass repeats the same latest-version and PWC-id test, so only the objects
            // collected in the first pass can be replaced.
            for (ObjectInFolderData next : objects) {
                ObjectDataMongo nextObject = (ObjectDataMongo)next.getObject();
                Boolean isLatestVersion = (Boolean) nextObject.getFirstValueOrNullOnlyOriginalData(PropertyIds.IS_LATEST_VERSION);
                if (Boolean.TRUE.equals(isLatestVersion)) {
                    String nextPwcId = (String) nextObject.getFirstValueOrNullOnlyOriginalData(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID);
                    if (nextPwcId != null) {
                        ObjectDataMongo nextPwc = pwcIdPwcMap.get(nextPwcId);
                        // A child is replaced only when its PWC was loaded and the context may
                        // read its properties; otherwise the latest version stays in the list.
                        if (nextPwc != null && AclEngine.isAllowableAction(getContext(), Action.CAN_GET_PROPERTIES, nextPwc)) {
                            ((ObjectInFolderDataMongo)next).setObject(nextPwc);
                        }                        
                    }
                }            
            }
        }
        return objectInFolderList;
    }

    /**
     * Fetches the children of a whole level of folders in one DAO call; used by the optimized
     * folder tree.
     */
    private List<ObjectData> getChildrenForFolderTree(String repositoryId, List<String> folderIds,
	        BigInteger maxItems) {
	    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
        return repDao.getChildrenForFolderTree(folderIds, maxItems);
    }

    /**
     * Fetches only the child folder ids of a whole level of folders in one DAO call; used by
     * getFolderTreeIds.
     */
    private List<String> getChildrenIds(String repositoryId, List<String> folderIds,
	        BigInteger maxItems) {
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
        return repDao.getChildrenIds(folderIds, maxItems);
    }

	/**
     * Gets the children of the specified parent folder while includePathSegment is needed or not.
	 * 
	 * @return: Child objects of folder
	 */
	private ObjectInFolderList getChildrenInternal(String repositoryId,
			String folderId, String filter, String orderBy,
			Boolean includeAllowableActions, Boolean includePathSegment, BigInteger maxItems, BigInteger skipCount, boolean onlyFolder) {
		boolean aclCheck = true;
		ObjectDataMongo folder = this.objectServiceFacade.getObject(repositoryId,
				folderId, aclCheck);
		String baseTypeId = (String) folder
				.getFirstValueOrNull(PropertyIds.BASE_TYPE_ID);
		// The start object must be a folder; a document id is rejected with an invalid-argument
		// error before any children are read.
		if (!baseTypeId.equals(BaseTypeId.CMIS_FOLDER.value())) {
			throw new CmisInvalidArgumentException(
					("The object with id " + folderId)
							+ " in repository with id " + repositoryId
							+ " is not a folder");
		}
		
		TypeManagerEcm typeManager = new TypeManagerEcmImpl(repositoryId, this.repositoryServiceFacade);
        BasicDBObject orderByObject = getOrderByObject(typeManager, orderBy);
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		// skipCount and orderBy arrive as null from the descendant walk, and onlyFolder is true
		// only for folder trees.
		ObjectInFolderListMongo result = repDao.getChildren(folderId, filter, orderByObject, onlyFolder, includePathSegment, maxItems, skipCount);
        result.setFolder(folder);
        // Allowable actions are computed per child only when the flag is explicitly TRUE; null
        // counts as false.
        if ((includeAllowableActions != null) && (includeAllowableActions.booleanValue())) {
            for (ObjectInFolderData next : result.getObjects()) {
                ObjectDataMongo nextMongo = (ObjectDataMongo)next.getObject();
                AllowableActions actions = AbstractServiceEcm.getAllowableActions(repositoryId, getContext(), nextMongo);
                nextMongo.setAllowableActions(actions);
            }
            return result;
        }
        return result;
	}

	/**
	 * CMIS getDescendants is implemented via recursive calls of the
	 * getChildren-method. The numberFound-parameter gets filled during the
	 * data selection with the number of objects found and includes the
	 * initial folder. That is why it is set to 1 at the start.
	 * 
	 * @return: Descendents of folder
	 */
	@Override
	public ListObjectInFolderContainer getDescendants(String repositoryId, String folderId, BigInteger depth, String filter, Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
	        Boolean includePathSegment, ExtensionsData extension) {
		// The holder starts at 0, but the private overload resets it to 1 so that the start folder
		// is counted.
		Holder<Integer> numberFound = new Holder<Integer>(Integer.valueOf(0));
		return getDescendants(repositoryId, folderId, depth, filter, includeAllowableActions, includeRelationships, renditionFilter,
		        includePathSegment, numberFound, extension);
	}

	public ListObjectInFolderContainer getDescendants(String repositoryId,
			String folderId, BigInteger depth, String filter,
			Boolean includeAllowableActions,
			IncludeRelationships includeRelationships, String renditionFilter,
			Boolean includePathSegment, Holder<Integer> numberFound, ExtensionsData extension) {
		// onlyFolder is false, so documents are included; getFolderTree calls the same overload
		// with true.
		return getDescendants(repositoryId, folderId, depth, filter,
				includeAllowableActions, includeRelationships, renditionFilter,
				includePathSegment, extension, false, numberFound);
	}

	/**
	 * Optimized implementation of the getFolderTree method.
	 */
	private List<ObjectInFolderContainer> getFolderTreeNew(String repositoryId, String folderId,
	        Holder<Integer> numOfFolder, ExtensionsData extension) {
        boolean aclCheck = true;
	    ObjectDataMongo folderObjectData = this.objectServiceFacade.getObject(repositoryId, folderId, aclCheck);
	    String baseTypeIdString = (String) folderObjectData.getFirstValueOrNull(PropertyIds.BASE_TYPE_ID);
	    if (!baseTypeIdString.equals(BaseTypeId.CMIS_FOLDER.value())) {
            throw new CmisInvalidArgumentException(("The object with id " + folderId)
                    + " in repository with id " + repositoryId + " is not a folder");
        }
	    List<String> folderIds = new ArrayList<String>();
	    folderIds.add(folderObjectData.getId());
	    // The work list starts with only the start folder's container; the recursion hangs each
	    // level's children onto the containers of the level above.
	    List<ObjectInFolderContainer> tmpResultWorkList = new ArrayList<ObjectInFolderContainer>();
	    ObjectInFolderContainerMongo objectInFolderContainer = new ObjectInFolderContainerMongo();
	    ObjectInFolderDataMongo objectInFolderData = new ObjectInFolderDataMongo(folderObjectData);
        objectInFolderContainer.setObject(objectInFolderData);
        tmpResultWorkList.add(objectInFolderContainer);
        // The counter is set to 1 for the start folder; a null holder is replaced by a local one,
        // so the caller then gets no count back.
        if (numOfFolder == null) {
            numOfFolder = new Holder<Integer>(1);
        }
        else {
            numOfFolder.setValue(1);
        }
	    getFolderTreeNewInternal(repositoryId, tmpResultWorkList, numOfFolder, extension, 0);
	    return objectInFolderContainer.getChildren();
	}

    private ListObjectInFolderContainer getDescendants(String repositoryId, String folderId,
            BigInteger depth, String filter, Boolean includeAllowableActions,
            IncludeRelationships includeRelationships, String renditionFilter,
            Boolean includePathSegment, ExtensionsData extension, boolean onlyFolder, Holder<Integer> numberFound) {
        // A null depth means -1, that is, unlimited. A depth of 0 or below -1 is rejected, and a
        // depth beyond the int range is rejected by EcmBigIntegerUtils.
        if (depth == null) {
            depth = BigInteger.valueOf(-1);
        }
        if (EcmBigIntegerUtils.isZero(depth)) {
            throw new CmisInvalidArgumentException("The method is called with a depth of 0");
        }
        if (EcmBigIntegerUtils.isSmaller(depth, -1)) {
            throw new CmisInvalidArgumentException("The method is called with a depth of less than -1");
        }
        // With -1, each recursion passes -2, -3 and so on, which never reach 0; the walk is then
        // bounded only by MAX_HIERARCHY_DEPTH and the size cap.
        int depthAsInt = EcmBigIntegerUtils.throwExceptionIfIsLargerMaxIntReturnVal(depth);
        
        boolean aclCheck = true;
        ObjectDataMongo folderObjectData = this.objectServiceFacade.getObject(repositoryId, folderId, aclCheck);
        String baseTypeIdString = (String) folderObjectData.getFirstValueOrNull(PropertyIds.BASE_TYPE_ID);
        if (!baseTypeIdString.equals(BaseTypeId.CMIS_FOLDER.value())) {
            throw new CmisInvalidArgumentException(("The object with id " + folderId)
                    + " in repository with id " + repositoryId + " is not a folder");
        }
        if (numberFound == null) {
            numberFound = new Holder<Integer>(1);
        }
        else {
            numberFound.setValue(1);
        }
        // The path list starts with the start folder so that a child pointing back to it is
        // reported as a cycle.
        LinkedList<String> predecessorList = new LinkedList<String>();
        predecessorList.add(folderObjectData.getId());
        ListObjectInFolderContainer result =  getDescendantsInternal(repositoryId, folderObjectData.getId(), depthAsInt,
                filter, includeAllowableActions, includeRelationships, renditionFilter,
                includePathSegment, extension, onlyFolder, numberFound, predecessorList);
        result.setFolder(folderObjectData);
        return result;
    }

    private void getFolderTreeNewInternal(String repositoryId,
            List<ObjectInFolderContainer> folderContainerList, Holder<Integer> numOfFolder, ExtensionsData extension, int depth) {
        // depth counts levels below the start folder; the check runs before the empty test, so a
        // chain of more than MAX_HIERARCHY_DEPTH levels fails.
        if (depth > Const.MAX_HIERARCHY_DEPTH) {
            String message = "Depth too large for object path: " + depth;
            Tracer.logWarning(logger, message, null, repositoryId, getContext());
            throw Tracer.createInvalidArgumentException(message, repositoryId, getContext(), null);
        }
        List<ObjectInFolderContainer> childFolderContainerList = new ArrayList<ObjectInFolderContainer>();
        if (folderContainerList == null || folderContainerList.isEmpty()) {
            return;
        }
        List<String> folderIds = new ArrayList<String>();
        for (ObjectInFolderContainer next : folderContainerList) {
            String nextId = next.getObject().getObject().getId();
            folderIds.add(nextId);
        }
        List<ObjectData> children = null;
        // Requesting max minus found plus one lets a single surplus item trigger the cap: with a
        // cap of 1000 and 990 found, 11 are requested, and 11 results give 1001, which throws.
        children = getChildrenForFolderTree(repositoryId, folderIds,
                BigInteger.valueOf(getMaxSizeOfHierarchy() - numOfFolder.getValue() + 1));
        numOfFolder.setValue(numOfFolder.getValue() + children.size());
        if (numOfFolder.getValue() > getMaxSizeOfHierarchy()) {
            throw Tracer.createInvalidArgumentException("number of folder exceeds the allowed border of " + getMaxSizeOfHierarchy(),
                    repositoryId, getContext(), null);
        }
        HashMap<String, List<ObjectInFolderContainer>> folderIdChildrenMap = new HashMap<>();
        for (ObjectData nextChild : children) {
            ObjectInFolderDataMongo nextChildObjectInFolderData = new ObjectInFolderDataMongo(nextChild);
            ObjectInFolderContainerMongo nextChildContainer = new ObjectInFolderContainerMongo(nextChildObjectInFolderData);
            // Children are grouped under the first value of "sap:parentIds", which must match the
            // id of a container in the current level to be attached.
            String parentId = (String) ((ObjectDataMongo)nextChild).getFirstValueOrNullIncludeOriginalData("sap:parentIds");
            List<ObjectInFolderContainer> list = folderIdChildrenMap.get(parentId);
            if (list == null) {
                list = new ArrayList<ObjectInFolderContainer>();
                folderIdChildrenMap.put(parentId, list);
            }
            list.add(nextChildContainer);
            childFolderContainerList.add(nextChildContainer);
        }
        // Containers whose folders have no children are left without a children list.
        for (ObjectInFolderContainer next : folderContainerList) {
            List<ObjectInFolderContainer> list = folderIdChildrenMap.get(next.getObject().getObject().getId());
            if (list != null && !list.isEmpty()) {
                ((ObjectInFolderContainerMongo)next).setChildren(list);
            }
        }
        // The next level is all children gathered here; an empty level ends the recursion at the
        // empty-list check.
        getFolderTreeNewInternal(repositoryId, childFolderContainerList, numOfFolder, extension, depth+1);
    }
    
    /**
	 * internal recursive implementation of the cmis:getDescendants method
	 *             
     * @param predecessorList contains all the folder ids occurring on the "left" side of the current
     *         call of getDescendants
	 * @return: Descendents of folder
	 */
	private ListObjectInFolderContainer getDescendantsInternal(String repositoryId,
            String folderId, int depth, String filter,
            Boolean includeAllowableActions,
            IncludeRelationships includeRelationships, String renditionFilter,
            Boolean includePathSegment, ExtensionsData extension, boolean onlyFolder,
            Holder<Integer> numberAlreadyFound, LinkedList<String> predecessorList) {
	    ListObjectInFolderContainer result = new ListObjectInFolderContainer();
	    // we need the base type id in the results, see below by query needed
	    String extendedFilter = filter;
	    boolean extendFilter = false;
	    // The loop below needs cmis:baseTypeId to decide whether to recurse, so a restrictive
	    // filter is widened: "cmis:name" becomes "cmis:name,cmis:baseTypeId". The "*" filter and
	    // blank filters already return it.
	    if (filter != null && filter.trim().length() > 0 && (!filter.equals("*")) && (!filter.contains(PropertyIds.BASE_TYPE_ID))) {
	        extendedFilter = filter + "," + PropertyIds.BASE_TYPE_ID;
	        extendFilter = true;
	    }
	    // Same plus-one trick as the folder tree: one item over the remaining budget makes the
	    // count exceed the cap and throw.
	    int nextMaxItems = (getMaxSizeOfHierarchy() - numberAlreadyFound.getValue() + 1);
	    ObjectInFolderList children = getChildrenInternal(repositoryId, folderId, extendedFilter, null,
	            includeAllowableActions, includePathSegment, BigInteger.valueOf(nextMaxItems), null, onlyFolder);
	    numberAlreadyFound.setValue(numberAlreadyFound.getValue() + children.getObjects().size());
	    if (numberAlreadyFound.getValue() > getMaxSizeOfHierarchy()) {
	        throw Tracer.createInvalidArgumentException("number of objects exceeds the allowed border of " + getMaxSizeOfHierarchy(),
	                repositoryId, getContext(), null);
	    }
	    // When depth is 1, newDepth is 0 and child folders are listed but not expanded; depth 2
	    // expands one more level.
	    int newDepth = depth-1;
		for (ObjectInFolderData child : children.getObjects()) {
			ObjectInFolderContainerMongo container = new ObjectInFolderContainerMongo(
					child);
			result.add(container);
            ObjectDataMongo childMongo = (ObjectDataMongo)child.getObject();
	        // The base type id is read before it may be removed from the child.
	        String baseTypeId = (String) childMongo.getFirstValueOrNull(PropertyIds.BASE_TYPE_ID);
	        // Only when the filter was extended is cmis:baseTypeId removed from the child, so
	        // the caller does not see it unless it asked for it.
	        if (extendFilter) {
	            // drop cmis:baseTypeId from results selected with an extended filter
	            childMongo.removeProperty(PropertyIds.BASE_TYPE_ID);
	        }
			if (baseTypeId.equals(BaseTypeId.CMIS_FOLDER.value())) {
				if (newDepth == 0) {
					continue;
				}
		        String childId = child.getObject().getId();
		        // The child is already on the current path from the start folder; it is appended
		        // first so the message shows the closing loop.
		        if (predecessorList.contains(childId)) {
		            // Loop (!)
		            predecessorList.addLast(childId);
		            throw Tracer.createCmisRuntimeException("Cycle found: " + predecessorList.toString(),
		                    repositoryId, getContext(), null, logger);
		        }
		        predecessorList.addLast(childId);
	            // The path length, including the start folder, is capped at MAX_HIERARCHY_DEPTH.
	            if (predecessorList.size() > Const.MAX_HIERARCHY_DEPTH) {
	                String message = "Depth too large for object path: " + predecessorList.toString();
	                Tracer.logWarning(logger, message, null, repositoryId, getContext());
	                throw Tracer.createInvalidArgumentException(message, repositoryId, getContext(), null);
	            }
		        // The original filter is passed on, and the recursive call widens it again itself;
		        // the counter and path list are shared with the caller.
		        ListObjectInFolderContainer nextChildren = getDescendantsInternal(repositoryId, childId, newDepth,
		                filter, includeAllowableActions,
		                includeRelationships, renditionFilter, includePathSegment,
		                extension, onlyFolder, numberAlreadyFound, predecessorList);
		        container.setChildren(nextChildren);
		        // Removing the child after its subtree restores the path, so each sibling is
		        // checked only against its own ancestors.
		        predecessorList.removeLast();
			}
		}
		return result;
	}

	@Override
	public ObjectData getFolderParent(String repositoryId, String folderId,
			String filter, ExtensionsData extension) {
	    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
	    // The root folder is compared by id before any read, since it has no parent to return.
	    String rootId = repDao.getCacheInfo().getRepInfo().getRootFolderId();
		if (rootId.equals(folderId)) {
			throw new CmisInvalidArgumentException(
					"The method is not supported for the root folder");
		}

		boolean aclCheck = true;
		ObjectDataMongo folder = this.objectServiceFacade.getObject(repositoryId,
				folderId, aclCheck);
        // The folder is passed to RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold,
        // which may throw before the type check or the parent read.
        RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(folder, this.getContext());

		String baseTypeId = (String) folder
				.getFirstValueOrNull(PropertyIds.BASE_TYPE_ID);
		if (!baseTypeId.equals(BaseTypeId.CMIS_FOLDER.value())) {
			throw new CmisInvalidArgumentException(
					("The object with id " + folderId)
							+ " in repository with id " + repositoryId
							+ " is not a folder");
		}

		// Only the first parent id is used.
		ArrayList<String> parentsIds = folder.getParents();
		// a folder has exactly one parent
		try {
			ObjectData result = this.objectServiceFacade.getObject(repositoryId,
					parentsIds.get(0), filter, null, null, null, null,
					extension, aclCheck);
			return result;
		} catch (CmisObjectNotFoundException invalidArgument) {
			throw new CmisPermissionDeniedException(
					"Access to parent folder not allowed");

		}
	}

	@Override
	public List<ObjectInFolderContainer> getFolderTree(String repositoryId,
			String folderId, BigInteger depth, String filter,
			Boolean includeAllowableActions,
			IncludeRelationships includeRelationships, String renditionFilter,
			Boolean includePathSegment, ExtensionsData extension) {
	    // The holder starts at 0, but either branch resets it to 1 for the start folder before
	    // counting.
	    Holder<Integer> numOfFolder = new Holder<>(0);
		return this.getFolderTree(repositoryId, folderId, depth, filter,
				includeAllowableActions, includeRelationships, renditionFilter,
				includePathSegment, numOfFolder, extension);
	}

	public List<ObjectInFolderContainer> getFolderTree(String repositoryId,
	        String folderId, BigInteger depth, String filter,
	        Boolean includeAllowableActions,
	        IncludeRelationships includeRelationships, String renditionFilter,
	        Boolean includePathSegment, Holder<Integer> numOfFolder, ExtensionsData extension) {
	    // The optimized level-by-level walk is used only when depth, filter,
	    // includeAllowableActions and includePathSegment are all null; the depth is then
	    // unlimited.
	    if (depth == null && filter == null && includeAllowableActions == null && includePathSegment == null) {
	        // use optimized version
	        List<ObjectInFolderContainer> result = getFolderTreeNew(repositoryId, folderId, numOfFolder, extension);
	        return result;
	    }
	    // Otherwise the recursive descendant walk runs with onlyFolder true, so only folders are
	    // listed.
	    return getDescendants(repositoryId, folderId, depth, filter, includeAllowableActions,
	            includeRelationships, renditionFilter, includePathSegment, extension, true, numOfFolder);
	}	
	
	/**
	 * Collects the ids of all folders below folderId, level by level, without folderId itself.
	 */
	private List<String> getFolderTreeIds(String repositoryId, String folderId) {
        boolean aclCheck = true;
        ObjectDataMongo folderObjectData = this.objectServiceFacade.getObject(repositoryId,
                folderId, aclCheck);
        String baseTypeIdString = (String) folderObjectData
                .getFirstValueOrNull(PropertyIds.BASE_TYPE_ID);
        if (!baseTypeIdString.equals(BaseTypeId.CMIS_FOLDER.value())) {
            throw new CmisInvalidArgumentException(
                    ("The object with id " + folderId)
                    + " in repository with id " + repositoryId
                    + " is not a folder");
        }
        List<String> folderIds = new LinkedList<>();
        folderIds.add(folderObjectData.getId());
        List<String> resultIds = new LinkedList<>();
        getFolderTreeIdsInternal(repositoryId, folderIds, resultIds, 0);
        return resultIds;
    }

    private void getFolderTreeIdsInternal(String repositoryId,
            List<String> folderIds, List<String> resultIds, int depth) {
        if (depth > Const.MAX_HIERARCHY_DEPTH) {
            String message = "Depth too large for object path: " + depth;
            Tracer.logWarning(logger, message, null, repositoryId, getContext());
            throw Tracer.createInvalidArgumentException(message, repositoryId, getContext(), null);
        }
        if (folderIds == null || (folderIds.size() <= 0)) {
            return;
        }
        // The plus-one request lets one surplus id trigger the maxSizeOfFolderTree cap.
        List<String> nextLevelFolderIds = getChildrenIds(repositoryId, folderIds,
                BigInteger.valueOf(getMaxSizeOfFolderTreeForSearch() - resultIds.size() + 1));
        // The level just queried is cleared after use. The next level's ids are copied into
        // resultIds before that list is cleared in the next call, so the result keeps them;
        // clear() must be supported by the list getChildrenIds returns.
        folderIds.clear();
        resultIds.addAll(nextLevelFolderIds);
        if (resultIds.size() > getMaxSizeOfFolderTreeForSearch()) {
            throw Tracer.createInvalidArgumentException("number of folder exceeds the allowed border of " + getMaxSizeOfFolderTreeForSearch(), repositoryId, getContext(), null);
        }
        // Recursion ends when a level returns no child folders.
        getFolderTreeIdsInternal(repositoryId, nextLevelFolderIds, resultIds, depth+1);
    }

	@Override
	public ListObjectParentDataMongo getObjectParents(String repositoryId,
			String objectId, String filter, Boolean includeAllowableActions,
			IncludeRelationships includeRelationships, String renditionFilter,
			Boolean includeRelativePathSegment, ExtensionsData extension) {
		boolean aclCheck = true;
		ObjectDataMongo child = this.objectServiceFacade.getObject(repositoryId,
				objectId, aclCheck);
        RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(child, this.getContext());

		ListObjectParentDataMongo parentList = new ListObjectParentDataMongo();
		// For an object that fails isLatestOrNoVersion, an empty list is returned without the
		// child set.
		if (!isLatestOrNoVersion(child)) {
			return parentList;
		}
		parentList.setChild(child);
		String pathSegment = null;
		// The relative path segment is the child's cmis:name, the same for every parent; it stays
		// null unless the flag is TRUE.
		if (includeRelativePathSegment != null && includeRelativePathSegment) {
			pathSegment = (String) ((PropertyData<?>) child.getProperties().getProperties()
					.get(PropertyIds.NAME)).getFirstValue();
		}

		ArrayList<String> parentsIds = child.getParents();
		// A null parent list yields an empty result that still carries the child.
		if (parentsIds != null) {
			List<ObjectData> parentObjectData = new ArrayList<ObjectData>();
			for (String nextId : parentsIds) {
				ObjectData nextObjectData = null;
				// Each parent is read with an ACL check; a parent that is not found is skipped, so
				// the list can hold fewer entries than parentsIds.
				try {
				    aclCheck = true;
					nextObjectData = this.objectServiceFacade.getObject(
							repositoryId, nextId, filter,
							includeAllowableActions, includeRelationships,
							renditionFilter, null, extension, aclCheck);
					parentObjectData.add(nextObjectData);
				} catch (CmisObjectNotFoundException e) {
					nextObjectData = null;
				}
			}
			for (ObjectData nextParent : parentObjectData) {
				ObjectParentDataMongo parentData = new ObjectParentDataMongo();
				parentData.setObject(nextParent);
				parentData.setRelativePathSegment(pathSegment);
				parentList.add(parentData);
			}
			return parentList;
		} else {
			return parentList;
		}
	}

	
	/**
	 * Fast method for getting all descendant folder ids, including the
	 * folder itself.
	 */
	public List<String> getDescendantFolderIds(String repositoryId, String folderId, ExtensionsData extension) {
        // getFolderTreeIds excludes the start folder, so the folderId passed in is appended last.
        List<String> result = getFolderTreeIds(repositoryId, folderId);
        result.add(folderId);
        return result;
	}
	
    private static int getMaxSizeOfFolderTreeForSearch() {
        // The key includes the trailing colon; a value that is not a number makes Integer.parseInt
        // throw NumberFormatException.
        String maxSizeString = EcmConfig.getFirstGeneralString("maxSizeOfFolderTree:");
        if (maxSizeString == null) {
            return MAX_SIZE_OF_FOLDER_TREE;
        }
        return Integer.parseInt(maxSizeString);
    }

    private static int getMaxSizeOfHierarchy() {
        // Read on each call, so a config change applies to the next walk; non-numeric values throw
        // NumberFormatException.
        String maxSizeString = EcmConfig.getFirstGeneralString("maxSizeOfHierarchy:");
        if (maxSizeString == null) {
            return MAX_SIZE_OF_HIERARCHY;
        }
        return Integer.parseInt(maxSizeString);
    }
}
