/*
 * Wraps a MongoServiceFilter as a CMIS service that hides the "sap:versioned" type and adapts
 * versioning-related data on the way in and out. Most calls pass straight to the wrapped filter.
 * Type reads reject the "sap:versioned" id and run results through VersioningWrapperTypeHandler,
 * object reads run results through VersioningWrapperObjectHandler, and some writes first check
 * inputs with VersionWrapperInputChecker. Checked methods count named steps with
 * addTransactionOperation and record elapsed time per method in a finally block with
 * addTransactionInfo. The latest-version and all-versions reads fall back to a single adapted
 * object when the wrapped filter reports not found, and checkOut converts a plain cmis:document
 * before delegating.
 */
package com.sap.ecm.gateway.cmis.services.versioningfilter;

import com.sap.ecm.gateway.cmis.services.AbstractServiceEcm;
import com.sap.ecm.gateway.cmis.services.MongoServiceFilter;
import com.sap.ecm.gateway.commons.util.WriteScope;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.property.PropertiesMongo;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.LinkedList;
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
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.commons.server.ObjectInfo;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

/**
 * Implements each CmisService method either by delegating unchanged or by adding a check or an
 * adaptation around the delegate call. Transaction bookkeeping (addTransactionOperation,
 * addTransactionInfo) and getContext() come from AbstractServiceEcm, which is built from the
 * wrapped filter's context.
 */
public class MongoServiceVersioningFilter extends AbstractServiceEcm implements CmisService {

    /**
     * Shared by all instances and handed to VersioningWrapperLogHelper whenever a wrapper step
     * fails, so those failures are logged under this class.
     */
    private static Logger logger = Logger.getLogger(MongoServiceVersioningFilter.class);
    /**
     * The single delegate for every operation; assigned once in the constructor and not reassigned
     * anywhere in this class.
     */
    private MongoServiceFilter mongoServiceFilter = null;

    /**
     * The filter is dereferenced before it is stored, so passing null throws a
     * NullPointerException at construction rather than on a later call.
     */
    public MongoServiceVersioningFilter(final MongoServiceFilter mongoServiceFilter) {
        // The base class gets the same context object the wrapped filter reports, so getContext()
        // here and mongoServiceFilter.getContext() in checkOut start from one context.
        super(mongoServiceFilter.getContext());
        this.mongoServiceFilter = mongoServiceFilter;
    }

    // ---- repository service ----
    @Override
    public RepositoryInfo getRepositoryInfo(final String repositoryId, final ExtensionsData exData) {
        // Repository info needs no versioning adaptation and is returned exactly as the wrapped
        // filter produces it.
        return mongoServiceFilter.getRepositoryInfo(repositoryId, exData);
    }

    @Override
    public List<RepositoryInfo> getRepositoryInfos(final ExtensionsData exData) {
        // Passed through unchanged, like getRepositoryInfo.
        return mongoServiceFilter.getRepositoryInfos(exData);
    }

    /**
     * Lists child types with the versioning wrapper applied. Asking for the children of
     * "sap:versioned" itself fails with the same not-found error an unknown type would give. The
     * backend is called with null maxItems and skipCount, and the caller's values go to
     * wrapTypeDefinitionList instead, so any paging takes place on the wrapped result rather than
     * on the raw backend list.
     */
    @Override
    public TypeDefinitionList getTypeChildren(final String repositoryId, final String typeId, final Boolean includePropertyDefinitions,
            final BigInteger maxItems, final BigInteger skipCount, final ExtensionsData exData) {
        // Start time for the duration recorded in the finally block, which runs on success and on
        // every exception, including the not-found check below.
        long startTime = System.currentTimeMillis();
        try {
            // checkType
            if("sap:versioned".equals(typeId)){
                // Counted before throwing, so a rejected request still shows the checkType step in
                // its transaction record.
                addTransactionOperation("checkType", 1);
                throw new CmisObjectNotFoundException("Type with ID " + typeId + " for repository " + repositoryId
                        + " not found");
            }
            // wrapTypes
            TypeDefinitionList returnValue = mongoServiceFilter.getTypeChildren(repositoryId, typeId,
                    includePropertyDefinitions, null, null, exData);
            // Only wrapping errors are caught here; a CmisObjectNotFoundException from the backend
            // call above is outside this try and reaches the caller unchanged.
            try {
                addTransactionOperation("wrapTypes", 1);
                // The wrapper gets the filter itself as well as the raw list, which lets it make
                // further calls to the backend while building the result.
                returnValue = VersioningWrapperTypeHandler.wrapTypeDefinitionList(mongoServiceFilter, repositoryId, includePropertyDefinitions,
                        maxItems, skipCount, returnValue);
            } catch (RuntimeException e) {
                // Hands the failure to the log helper together with the repository id and the
                // shared context.
                VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
            }
            return returnValue;
        } finally {
            String method = "MongoServiceVersioningFilter.getTypeChildren()";
            // Recorded in finally so successful calls, rejected "sap:versioned" requests and
            // wrapping failures all leave a timing entry.
            addTransactionInfo(repositoryId, startTime, method);
        }
    }

    /**
     * Returns one type definition after the same "sap:versioned" check as getTypeChildren. Unlike
     * that method, no "wrapTypes" step is counted before wrapping.
     */
    @Override
    public TypeDefinition getTypeDefinition(final String repositoryId, final String typeId, final ExtensionsData exData) {
        long startTime = System.currentTimeMillis();
        try {
            // checkType
            if("sap:versioned".equals(typeId)){
                addTransactionOperation("checkType", 1);
                throw new CmisObjectNotFoundException("Type with ID " + typeId + " for repository " + repositoryId
                        + " not found");
            }
            // Errors from the backend lookup, including not found for an unknown id, propagate
            // unchanged because this call is outside the inner try.
            TypeDefinition result = mongoServiceFilter.getTypeDefinition(repositoryId, typeId, exData);
            try {
                // wrapDocumentType receives the raw definition and its return value replaces it,
                // so callers only ever see the wrapped form.
                result = VersioningWrapperTypeHandler.wrapDocumentType(result);
            } catch (RuntimeException e) {
                VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
            }
            return result;
        } finally {
            String method = "MongoServiceVersioningFilter.getTypeDefinition()";
            addTransactionInfo(repositoryId, startTime, method);
        }
    }

    /**
     * Returns the type tree below typeId, rejecting "sap:versioned" as not found. depth goes to
     * the backend unchanged; only the resulting container list is wrapped.
     */
    @Override
    public List<TypeDefinitionContainer> getTypeDescendants(final String repositoryId, final String typeId, final BigInteger depth,
            final Boolean includePropertyDefinitions, final ExtensionsData exData) {
        // Same timing pattern as getTypeChildren: the finally block records the duration whether
        // the call succeeds, is rejected or fails while wrapping.
        long startTime = System.currentTimeMillis();
        try {
            // checkType
            if("sap:versioned".equals(typeId)){
                addTransactionOperation("checkType", 1);
                throw new CmisObjectNotFoundException("Type with ID " + typeId + " for repository " + repositoryId
                        + " not found");
            }
            // wrapTypes
            List<TypeDefinitionContainer> returnValue = mongoServiceFilter.getTypeDescendants(repositoryId, typeId, depth,
                    includePropertyDefinitions, exData);
            try {
                addTransactionOperation("wrapTypes", 1);
                // Unlike wrapTypeDefinitionList, this wrapper receives neither the filter nor
                // paging values, only the repository, the includePropertyDefinitions flag and the
                // tree.
                returnValue = VersioningWrapperTypeHandler.wrapTypeDefinitionContainerList(repositoryId,
                        includePropertyDefinitions, returnValue);
            } catch (RuntimeException e) {
                // Wrapping failures go through the log helper, while backend errors above bypass
                // this catch.
                VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
            }
            return returnValue;
        } finally {
            String method = "MongoServiceVersioningFilter.getTypeDescendants()";
            addTransactionInfo(repositoryId, startTime, method);
        }
    }

    // ---- navigation service ----

    @Override
    public ObjectList getCheckedOutDocs(final String repositoryId, final String folderId, final String filter, final String orderBy,
            final Boolean includeAllowableActions, final IncludeRelationships includeRelationships, final String renditionFilter,
            final BigInteger maxItems, final BigInteger skipCount, final ExtensionsData exData) {
        // adaptObjectList
        ObjectList objectList = mongoServiceFilter.getCheckedOutDocs(repositoryId, folderId, filter, orderBy, includeAllowableActions,
                includeRelationships, renditionFilter, maxItems, skipCount, exData);
        // This method records no timing; only the adaptation step is guarded. The list returned is
        // the same object the backend produced, since the return value of adaptObjectList is not
        // used.
        try {
            // Passes true as the third argument, as all object reads here do except query.
            VersioningWrapperObjectHandler.adaptObjectList(objectList, repositoryId, true, getContext());
        } catch (RuntimeException e) {
            VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
        }
        return objectList;
    }

    @Override
    public ObjectInFolderList getChildren(final String repositoryId, final String folderId, final String filter, final String orderBy,
            final Boolean includeAllowableActions, final IncludeRelationships includeRelationships, final String renditionFilter,
            final Boolean includePathSegment, final BigInteger maxItems, final BigInteger skipCount, final ExtensionsData exData) {
        // adaptObjectInFolderList
        ObjectInFolderList objectList = mongoServiceFilter.getChildren(repositoryId, folderId, filter, orderBy, includeAllowableActions,
                includeRelationships, renditionFilter, includePathSegment, maxItems, skipCount, exData);
        try {
            // Adapts the folder's children in place and returns the backend's own
            // ObjectInFolderList object.
            VersioningWrapperObjectHandler.adaptObjectsInFolderList(objectList, repositoryId, true, getContext());
        } catch (RuntimeException e) {
            // Backend errors from getChildren are not caught; only adaptation errors reach the log
            // helper.
            VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
        }
        return objectList;
    }

    @Override
    public List<ObjectInFolderContainer> getDescendants(final String repositoryId, final String folderId, final BigInteger depth,
            final String filter, final Boolean includeAllowableActions, final IncludeRelationships includeRelationships,
            final String renditionFilter, final Boolean includePathSegment, final ExtensionsData exData) {
        // adaptDescendants
        List<ObjectInFolderContainer> descendantsList = mongoServiceFilter.getDescendants(repositoryId, folderId, depth, filter,
                includeAllowableActions, includeRelationships, renditionFilter, includePathSegment, exData);
        try {
            // The nested descendant containers are adapted in place, so the tree shape and the
            // depth the backend used stay as returned.
            VersioningWrapperObjectHandler.adaptDescendants(descendantsList, repositoryId, true, getContext());
        } catch (RuntimeException e) {
            VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
        }
        return descendantsList;
    }

    @Override
    public ObjectData getFolderParent(final String repositoryId, final String folderId, final String filter, final ExtensionsData exData) {
        // Returned without adaptation, unlike getObject, which passes its result through
        // adaptObject.
        return mongoServiceFilter.getFolderParent(repositoryId, folderId, filter, exData);
    }

    @Override
    public List<ObjectInFolderContainer> getFolderTree(final String repositoryId, final String folderId, final BigInteger depth,
            final String filter, final Boolean includeAllowableActions, final IncludeRelationships includeRelationships,
            final String renditionFilter, final Boolean includePathSegment, final ExtensionsData exData) {
        // The folder tree is returned as the backend built it, whereas getDescendants runs its
        // result through adaptDescendants.
        return mongoServiceFilter.getFolderTree(repositoryId, folderId, depth, filter, includeAllowableActions, includeRelationships,
                renditionFilter, includePathSegment, exData);
    }

    @Override
    public List<ObjectParentData> getObjectParents(final String repositoryId, final String objectId, final String filter,
            final Boolean includeAllowableActions, final IncludeRelationships includeRelationships, final String renditionFilter,
            final Boolean includeRelativePathSegment, final ExtensionsData exData) {
        // Parent entries are returned without passing through the object handler.
        return mongoServiceFilter.getObjectParents(repositoryId, objectId, filter, includeAllowableActions, includeRelationships,
                renditionFilter, includeRelativePathSegment, exData);
    }

    // ---- object service ----
    @Override
    public String createDocument(final String repositoryId, final Properties properties, final String folderId,
            final ContentStream contentStream, final VersioningState versioningState, final List<String> policies, final Acl addAces,
            final Acl removeAces, final ExtensionsData exData) {
        // Start of the timing for createDocument; the properties are validated and converted
        // before anything reaches the backend.
        long startTime = System.currentTimeMillis();
        // Stays null if the checker throws; the backend receives this converted object, not the
        // caller's Properties.
        PropertiesMongo propertiesMongo = null;
        try {
            // checkProps
            propertiesMongo = VersionWrapperInputChecker.checkInputProperties(properties);
        } catch (CmisInvalidArgumentException e) {
            // Both failure branches count the checkProps step. An invalid-argument error is
            // rethrown as it is, so the client sees the checker's own message, while other runtime
            // errors go to the log helper.
            addTransactionOperation("checkProps", 1);
            throw e;
        } catch (RuntimeException e) {
            addTransactionOperation("checkProps", 1);
            VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
        }finally {
            // The finally block runs before the backend call below, so the recorded time covers
            // only the property check, not the creation itself.
            String method = "MongoServiceVersioningFilter.createDocument()";
            addTransactionInfo(repositoryId, startTime, method);
        }
        // Only reached when the check returned; the converted PropertiesMongo is passed where the
        // interface expects Properties.
        return mongoServiceFilter.createDocument(repositoryId, propertiesMongo, folderId, contentStream,
                versioningState, policies, addAces, removeAces, exData);
    }

    @Override
    public String createDocumentFromSource(final String repositoryId, final String sourceId, final Properties properties,
            final String folderId, final VersioningState versioningState, final List<String> policies, final Acl addAces,
            final Acl removeAces, final ExtensionsData exData) {
        // Copies from a source document skip the property checker that createDocument applies.
        return mongoServiceFilter.createDocumentFromSource(repositoryId, sourceId, properties, folderId, versioningState, policies,
                addAces, removeAces, exData);
    }

    @Override
    public String createFolder(final String repositoryId, final Properties properties, final String folderId, final List<String> policies,
            final Acl addAces, final Acl removeAces, final ExtensionsData exData) {
        // Folder creation is passed through without the property check used for documents.
        return mongoServiceFilter.createFolder(repositoryId, properties, folderId, policies, addAces, removeAces, exData);
    }

    @Override
    public String createPolicy(final String repositoryId, final Properties properties, final String folderId, final List<String> policies,
            final Acl addAces, final Acl removeAces, final ExtensionsData exData) {
        // Passed through unchanged.
        return mongoServiceFilter.createPolicy(repositoryId, properties, folderId, policies, addAces, removeAces, exData);
    }

    @Override
    public String createRelationship(final String repositoryId, final Properties properties, final List<String> policies,
            final Acl addAces, final Acl removeAces, final ExtensionsData exData) {
        // Passed through unchanged.
        return mongoServiceFilter.createRelationship(repositoryId, properties, policies, addAces, removeAces, exData);
    }

    @Override
    public void deleteContentStream(final String repositoryId, final Holder<String> objectId, final Holder<String> changeToken,
            final ExtensionsData exData) {
        // Timing covers both the document check and the delete, since the delegate call is inside
        // the try.
        long startTime = System.currentTimeMillis();
        try {
            // Counted up front, so every call records one check step whether or not the check
            // passes.
            addTransactionOperation("check", 1);
            // check arguments if object is document
            VersionWrapperInputChecker.isCmisDocOrThrowException(repositoryId, objectId, getContext());
            // Runs only after isCmisDocOrThrowException returns. The same Holder is forwarded, so
            // any id or change token the backend writes into it reaches the caller.
            mongoServiceFilter.deleteContentStream(repositoryId, objectId, changeToken, exData);
        } finally {
            String method = "MongoServiceVersioningFilter.deleteContentStream()";
            addTransactionInfo(repositoryId, startTime, method);
        }
    }

    @Override
    public void deleteObject(final String repositoryId, final String objectId, final Boolean allVersions, final ExtensionsData exData) {
        // Deletion is not checked or adapted here; allVersions is forwarded as given.
        mongoServiceFilter.deleteObject(repositoryId, objectId, allVersions, exData);
    }

    @Override
    public FailedToDeleteData deleteTree(final String repositoryId, final String folderId, final Boolean allVersions,
            final UnfileObject unfileObjects, final Boolean continueOnFailure, final ExtensionsData exData) {
        // Tree deletion is passed through, with continueOnFailure and unfileObjects forwarded as
        // given.
        return mongoServiceFilter.deleteTree(repositoryId, folderId, allVersions, unfileObjects, continueOnFailure, exData);
    }

    @Override
    public AllowableActions getAllowableActions(final String repositoryId, final String objectId, final ExtensionsData exData) {
        // adaptObject
        ObjectData objectData = null;
        // Fetches the whole object with allowable actions requested (the fourth argument true) and
        // all other options null, adapts it, then returns only its actions, so any change
        // adaptObject makes to the actions is what the caller gets.
        try {
            objectData = mongoServiceFilter.getObject(repositoryId, objectId, null, true, null, null, null, null, exData);
            VersioningWrapperObjectHandler.adaptObject(objectData, repositoryId, true, getContext());
        } catch (CmisObjectNotFoundException e) {
            // Not-found is rethrown directly so callers get the plain CMIS error instead of one
            // routed through the log helper.
            throw e;
        } catch (RuntimeException e) {
            VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
        }
        // The actions come from the adapted object, not from a separate backend call.
        return objectData.getAllowableActions();
    }

    @Override
    public ContentStream getContentStream(final String repositoryId, final String objectId, final String streamId, final BigInteger offset,
            final BigInteger length, final ExtensionsData exData) {
        // Content is streamed straight from the backend without a type check; only the write
        // methods check the object.
        return mongoServiceFilter.getContentStream(repositoryId, objectId, streamId, offset, length, exData);
    }

    @Override
    public ObjectData getObject(final String repositoryId, final String objectId, final String filter,
            final Boolean includeAllowableActions, final IncludeRelationships includeRelationships, final String renditionFilter,
            final Boolean includePolicyIds, final Boolean includeAcl, final ExtensionsData exData) {
        // The backend lookup is outside the try, so its exceptions, including not found, reach the
        // caller unchanged.
        ObjectData returnValue = mongoServiceFilter.getObject(repositoryId, objectId, filter, includeAllowableActions, includeRelationships,
                renditionFilter, includePolicyIds, includeAcl, exData);
        try {
            // Adapts the returned object in place before it is handed back.
            VersioningWrapperObjectHandler.adaptObject(returnValue, repositoryId, true, getContext());
        } catch (RuntimeException e) {
            VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
        }
        return returnValue;
    }

    @Override
    public ObjectData getObjectByPath(final String repositoryId, final String path, final String filter,
            final Boolean includeAllowableActions, final IncludeRelationships includeRelationships, final String renditionFilter,
            final Boolean includePolicyIds, final Boolean includeAcl, final ExtensionsData exData) {
        // Same adaptation as getObject, but the object is looked up by path.
        ObjectData returnValue = mongoServiceFilter.getObjectByPath(repositoryId, path, filter, includeAllowableActions,
                includeRelationships, renditionFilter, includePolicyIds, includeAcl, exData);
        try {
            VersioningWrapperObjectHandler.adaptObject(returnValue, repositoryId, true, getContext());
        } catch (RuntimeException e) {
            VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
        }
        return returnValue;
    }

    @Override
    public Properties getProperties(final String repositoryId, final String objectId, final String filter, final ExtensionsData exData) {
        // adaptProperties
        Properties properties = mongoServiceFilter.getProperties(repositoryId, objectId, filter, exData);
        try {
            // Only the property set is adapted here, in place, using the same handler as for whole
            // objects.
            VersioningWrapperObjectHandler.adaptProperties(properties, repositoryId, true, getContext());
        } catch (RuntimeException e) {
            VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
        }
        return properties;
    }

    @Override
    public List<RenditionData> getRenditions(final String repositoryId, final String objectId, final String renditionFilter,
            final BigInteger maxItems, final BigInteger skipCount, final ExtensionsData exData) {
        // Renditions are returned unadapted.
        return mongoServiceFilter.getRenditions(repositoryId, objectId, renditionFilter, maxItems, skipCount, exData);
    }

    @Override
    public void moveObject(final String repositoryId, final Holder<String> objectId, final String targetFolderId,
            final String sourceFolderId, final ExtensionsData exData) {
        // Moving is passed through without the document check applied to content and property
        // updates.
        mongoServiceFilter.moveObject(repositoryId, objectId, targetFolderId, sourceFolderId, exData);
    }

    @Override
    public void setContentStream(final String repositoryId, final Holder<String> objectId, final Boolean overwriteFlag,
            final Holder<String> changeToken, final ContentStream contentStream, final ExtensionsData exData) {
        // Content replacement uses the same guard as deleteContentStream: count a check, verify
        // the target, then delegate.
        long startTime = System.currentTimeMillis();
        try {
            addTransactionOperation("check", 1);
            // check arguments if object is document
            VersionWrapperInputChecker.isCmisDocOrThrowException(repositoryId, objectId, getContext());
            mongoServiceFilter.setContentStream(repositoryId, objectId, overwriteFlag, changeToken, contentStream, exData);
        } finally {
            String method = "MongoServiceVersioningFilter.setContentStream()";
            addTransactionInfo(repositoryId, startTime, method);
        }
    }

    @Override
    public void appendContentStream(final String repositoryId, final Holder<String> objectId, final Holder<String> changeToken,
            final ContentStream contentStream, final boolean isLastChunk, final ExtensionsData exData) {
        // Each chunk, including the last one, is checked separately, so a multi-chunk upload runs
        // the document check once per call.
        long startTime = System.currentTimeMillis();
        try {
            addTransactionOperation("check", 1);
            // check arguments if object is document
            VersionWrapperInputChecker.isCmisDocOrThrowException(repositoryId, objectId, getContext());
            // isLastChunk is forwarded unchanged; this class keeps no state between chunks.
            mongoServiceFilter.appendContentStream(repositoryId, objectId, changeToken, contentStream, isLastChunk, exData);
        } finally {
            String method = "MongoServiceVersioningFilter.appendContentStream()";
            addTransactionInfo(repositoryId, startTime, method);
        }
    }

    @Override
    public void updateProperties(final String repositoryId, final Holder<String> objectId, final Holder<String> changeToken,
            final Properties externalProperties, final ExtensionsData exData) {
        // Timing and check follow the same pattern as setContentStream.
        long startTime = System.currentTimeMillis();
        try {
            addTransactionOperation("check", 1);
            // check arguments if object is document
            VersionWrapperInputChecker.isCmisDocOrThrowException(repositoryId, objectId, getContext());
            // The new properties are not run through checkInputProperties as they are in
            // createDocument; only the target object is checked.
            mongoServiceFilter.updateProperties(repositoryId, objectId, changeToken, externalProperties, exData);
        } finally {
            String method = "MongoServiceVersioningFilter.updateProperties()";
            addTransactionInfo(repositoryId, startTime, method);
        }
    }

    // ---Versioning service ----
    @Override
    public void cancelCheckOut(final String repositoryId, final String objectId, final ExtensionsData exData) {
        // Cancelling a checkout is passed straight through.
        mongoServiceFilter.cancelCheckOut(repositoryId, objectId, exData);
    }

    @Override
    public void checkIn(final String repositoryId, final Holder<String> objectId, final Boolean major, final Properties properties,
            final ContentStream contentStream, final String checkinComment, final List<String> policies, final Acl addAces,
            final Acl removeAces, final ExtensionsData exData) {
        // Check-in is delegated without conversion; only checkOut converts the document's type.
        mongoServiceFilter.checkIn(repositoryId, objectId, major, properties, contentStream, checkinComment, policies, addAces, removeAces,
                exData);
    }

    @Override
    public void checkOut(final String repositoryId, final Holder<String> objectId, final ExtensionsData exData,
            final Holder<Boolean> contentCopied) {
        // The order of steps matters here: a write operation is started, the object is read, a
        // plain cmis:document is converted to the versioning type, and only then does the backend
        // checkout run on the same id.
        long startTime = System.currentTimeMillis();
        try {
            // checkObject
            ObjectDataMongo objectDataMongo = null;
            try {
                // Counted before the read, so the step is recorded even when the object is not
                // found.
                addTransactionOperation("checkObject", 1);
                // Started before the read, so the read and the type change below fall within the
                // same write operation over WriteScope.ALL.
                mongoServiceFilter.getContext().startWriteOperation(repositoryId, WriteScope.ALL, exData);
                // retrieve object document (originalData view)
                objectDataMongo = (ObjectDataMongo) mongoServiceFilter.getObject(repositoryId, objectId.getValue(), null, null, null, null,
                        null, null, null);
            } catch (CmisObjectNotFoundException e) {
                // Not-found passes to the caller unchanged instead of going through the log
                // helper.
                throw e;
            }  catch (RuntimeException e) {
                VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
            }
            // convert document
            try {
                // The type id is read from the stored original data rather than from an adapted
                // view, so the check sees the type that is actually stored.
                final String objectTypeUnwrapped = (String) objectDataMongo.getFirstValueOrNullOnlyOriginalData(PropertyIds.OBJECT_TYPE_ID);
                // For example, an object stored as cmis:document is converted, while one stored
                // under any other type id, or with no type id (null), is left as it is.
                if(BaseTypeId.CMIS_DOCUMENT.value().equals(objectTypeUnwrapped)){
                    addTransactionOperation("convertType", 1);
                    mongoServiceFilter.changeDocumentToVersioningType(repositoryId, objectId.getValue());
                }
            }catch (RuntimeException e) {
                VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
            }
            // The backend checkout receives the caller's Holder objects, so the new id and the
            // contentCopied flag it sets reach the caller directly.
            mongoServiceFilter.checkOut(repositoryId, objectId, exData, contentCopied);
        } finally {
            String method = "MongoServiceVersioningFilter.checkOut()";
            // Recorded in finally, covering the read, the conversion and the checkout.
            addTransactionInfo(repositoryId, startTime, method);
        }
    }

    @Override
    public List<ObjectData> getAllVersions(final String repositoryId, final String objectId, final String versionSeriesId,
            final String filter, final Boolean includeAllowableActions, final ExtensionsData exData) {
        // Holds the backend's not-found error so the fallback below can pass it on to
        // getAndAdaptObject.
        RuntimeException notFoundEx = null;
        // The direct path records no timing; startTime is only taken when the fallback runs.
        try {
            List<ObjectData> returnValue = mongoServiceFilter.getAllVersions(repositoryId, objectId, versionSeriesId, filter,
                    includeAllowableActions, exData);
            // adaptObject
            VersioningWrapperObjectHandler.adaptObjectDataList(returnValue, repositoryId, true, getContext());
            // The adapted backend list is returned as is when the backend finds versions.
            return returnValue;
        } catch(CmisObjectNotFoundException e){
            // Any other exception from the backend or from adaptObjectDataList propagates without
            // a fallback.
            notFoundEx = e;
        }
        long startTime = System.currentTimeMillis();
        try {
            // fetchDoc is counted only when the fallback is used.
            addTransactionOperation("fetchDoc", 1);
            // fall back to the single object
            ObjectData result = VersioningWrapperObjectHandler.getAndAdaptObject(mongoServiceFilter, repositoryId, objectId, versionSeriesId, filter,
                 includeAllowableActions, null, notFoundEx, true);
            // The result is always a one-element list on the fallback path, e.g. a lookup the
            // backend could not resolve as a version series still yields a list of exactly the
            // fetched object.
            List<ObjectData> resultList = new LinkedList<ObjectData>();
            resultList.add(result);
            return resultList;
        } finally {
            String method = "MongoServiceVersioningFilter.getAllVersions()";
            addTransactionInfo(repositoryId, startTime, method);
        }
    }

    @Override
    public ObjectData getObjectOfLatestVersion(final String repositoryId, final String objectId, final String versionSeriesId,
            final Boolean major, final String filter, final Boolean includeAllowableActions,
            final IncludeRelationships includeRelationships, final String renditionFilter, final Boolean includePolicyIds,
            final Boolean includeAcl, final ExtensionsData exData) {
        // Follows the same try-then-fall-back pattern as getAllVersions.
        RuntimeException notFoundEx = null;
        try {
            ObjectData lastVersion = mongoServiceFilter.getObjectOfLatestVersion(repositoryId, objectId, versionSeriesId, major, filter,
                    includeAllowableActions, includeRelationships, renditionFilter, includePolicyIds, includeAcl, exData);
            // adapt object
            VersioningWrapperObjectHandler.adaptObject(lastVersion, repositoryId, true, getContext());
            // The adapted latest version is returned directly when the backend finds it.
            return lastVersion;
        } catch(CmisObjectNotFoundException e){
            notFoundEx = e;
        }
        long startTime = System.currentTimeMillis();
        try {
            // Counted only on the fallback path, as in getAllVersions.
            addTransactionOperation("fetchDoc", 1);
            // fall back to the single object
            ObjectData result = VersioningWrapperObjectHandler.getAndAdaptObject(mongoServiceFilter, repositoryId, objectId, versionSeriesId, filter,
                    includeAllowableActions, includeAcl, notFoundEx, true);
            return result;
        } finally {
            String method = "MongoServiceVersioningFilter.getObjectOfLatestVersion()";
            addTransactionInfo(repositoryId, startTime, method);
        }
    }

    @Override
    public Properties getPropertiesOfLatestVersion(final String repositoryId, final String objectId, final String versionSeriesId,
            final Boolean major, final String filter, final ExtensionsData exData) {
        // Same fallback pattern as the other latest-version reads, but only properties are
        // returned.
        RuntimeException notFoundEx = null;
        try {
            Properties properties = mongoServiceFilter.getPropertiesOfLatestVersion(repositoryId, objectId, versionSeriesId, major,
                    filter, exData);
            // adapt properties
            VersioningWrapperObjectHandler.adaptProperties(properties, repositoryId, true, getContext());
            return properties;
        } catch (CmisObjectNotFoundException e) {
            notFoundEx = e;
        }
        long startTime = System.currentTimeMillis();
        try {
            addTransactionOperation("fetchDoc", 1);
            // fall back to the single object
            ObjectData result = VersioningWrapperObjectHandler.getAndAdaptObject(mongoServiceFilter, repositoryId, objectId, versionSeriesId,
                    filter, null, null, notFoundEx, true);
            // Returns just the property set of the adapted fallback object.
            return result.getProperties();
        } finally {
            String method = "MongoServiceVersioningFilter.getPropertiesOfLatestVersion()";
            addTransactionInfo(repositoryId, startTime, method);
        }
    }

// ---Discovery service ----
    @Override
    public ObjectList getContentChanges(final String repositoryId, final Holder<String> changeLogToken,final Boolean includeProperties,
            final String filter, final Boolean includePolicyIds, final Boolean includeAcl, final BigInteger maxItems,
            final ExtensionsData exData) {
        // Change-log entries are returned unadapted.
        return mongoServiceFilter.getContentChanges(repositoryId, changeLogToken, includeProperties, filter, includePolicyIds, includeAcl,
                maxItems, exData);
    }

    @Override
    public ObjectList query(final String repositoryId, final String statement, final Boolean searchAllVersions,
            final Boolean includeAllowableActions, final IncludeRelationships includeRelationships, final String renditionFilter,
            final BigInteger maxItems, final BigInteger skipCount, final ExtensionsData exData) {
        //adaptObjectList
        ObjectList returnValue = mongoServiceFilter.query(repositoryId, statement, searchAllVersions, includeAllowableActions,
                includeRelationships, renditionFilter, maxItems, skipCount, exData);
        try {
            // Passes false as the third argument, unlike every other adaptation call in this
            // class, which passes true.
            VersioningWrapperObjectHandler.adaptObjectList(returnValue, repositoryId, false, getContext());
        } catch (RuntimeException e) {
            VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
        }
        return returnValue;
    }

    // ---- multifiling service ----
    @Override
    public void addObjectToFolder(final String repositoryId, final String objectId, final String folderId,final Boolean allVersions,
            final ExtensionsData exData) {
        // Filing into another folder is passed through unchanged.
        mongoServiceFilter.addObjectToFolder(repositoryId, objectId, folderId, allVersions, exData);
    }

    @Override
    public void removeObjectFromFolder(final String repositoryId, final String objectId, final String folderId, final ExtensionsData exData) {
        // Unfiling is passed through unchanged.
        mongoServiceFilter.removeObjectFromFolder(repositoryId, objectId, folderId, exData);
    }

    // ---- relationship service ----
    @Override
    public ObjectList getObjectRelationships(final String repositoryId, final String objectId, final Boolean includeSubRelationshipTypes,
            final RelationshipDirection relationshipDirection, final String typeId, final String filter,
            final Boolean includeAllowableActions, final BigInteger maxItems, final BigInteger skipCount, final ExtensionsData exData) {
        // Relationships are returned unadapted.
        return mongoServiceFilter.getObjectRelationships(repositoryId, objectId, includeSubRelationshipTypes, relationshipDirection,
                typeId, filter, includeAllowableActions, maxItems, skipCount, exData);
    }

    // ---- acl service ----
    @Override
    public Acl applyAcl(final String repositoryId, final String objectId, final Acl addAces,final Acl removeAces,
            final AclPropagation aclPropagation, final ExtensionsData exData) {
        // ACL changes are passed through unchanged.
        return mongoServiceFilter.applyAcl(repositoryId, objectId, addAces, removeAces, aclPropagation, exData);
    }

    @Override
    public Acl getAcl(final String repositoryId, final String objectId, final Boolean onlyBasicPermissions, final ExtensionsData exData) {
        // ACL reads are passed through unchanged.
        return mongoServiceFilter.getAcl(repositoryId, objectId, onlyBasicPermissions, exData);
    }

    // ---- policy service ----
    @Override
    public void applyPolicy(final String repositoryId, final String policyId, final String objectId, final ExtensionsData exData) {
        // Policy application is passed through unchanged.
        mongoServiceFilter.applyPolicy(repositoryId, policyId, objectId, exData);
    }

    @Override
    public List<ObjectData> getAppliedPolicies(final String repositoryId, final String objectId, final String filter,
            final ExtensionsData exData) {
        // Applied policies are returned unadapted.
        return mongoServiceFilter.getAppliedPolicies(repositoryId, objectId, filter, exData);
    }

    @Override
    public void removePolicy(final String repositoryId, final String policyId, final String objectId, final ExtensionsData exData) {
        // Policy removal is passed through unchanged.
        mongoServiceFilter.removePolicy(repositoryId, policyId, objectId, exData);
    }

    @Override
    public Acl applyAcl(final String repositoryId, final String objectId, final Acl aces, final AclPropagation aclPropagation) {
        // Overload taking a single ACE list; delegates to the matching overload on the filter.
        return mongoServiceFilter.applyAcl(repositoryId, objectId, aces, aclPropagation);
    }

    @Override
    public void close() {
        // Closes the wrapped filter; this class holds no other resources of its own.
        mongoServiceFilter.close();
    }

    @Override
    public String create(final String repositoryId, final Properties properties, final String folderId,
            final ContentStream contentStream, final VersioningState versioningState, final List<String> policies,
            final ExtensionsData exData) {
        // create mirrors createDocument: the properties are checked and converted first, and the
        // backend receives the converted object.
        long startTime = System.currentTimeMillis();
        PropertiesMongo propertiesMongo = null;
        try {
            // checkProps
            propertiesMongo = VersionWrapperInputChecker.checkInputProperties(properties);
        } catch (CmisInvalidArgumentException e) {
            // Invalid-argument errors are rethrown unchanged after counting the step; others go to
            // the log helper.
            addTransactionOperation("checkProps", 1);
            throw e;
        } catch (RuntimeException e) {
            addTransactionOperation("checkProps", 1);
            VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
        }finally {
            String method = "MongoServiceVersioningFilter.create()";
            // As in createDocument, this timing is recorded before the backend call and covers
            // only the check.
            addTransactionInfo(repositoryId, startTime, method);
        }
        return mongoServiceFilter.create(repositoryId, propertiesMongo, folderId, contentStream, versioningState, policies, exData);
    }

    @Override
    public void deleteObjectOrCancelCheckOut(final String repositoryId, final String objectId, final Boolean allVersions,
            final ExtensionsData context) {
        // Passed through unchanged.
        mongoServiceFilter.deleteObjectOrCancelCheckOut(repositoryId, objectId, allVersions, context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public ObjectInfo getObjectInfo(final String repositoryId, final String objectId) {
        // adaptObjectInfo
        ObjectInfo objectInfo = mongoServiceFilter.getObjectInfo(repositoryId, objectId);
        try {
            // The deprecated ObjectInfo is adapted in place with the same handler and flag as
            // getObject.
            VersioningWrapperObjectHandler.adaptObjectInfo(objectInfo, repositoryId, true, getContext());
        } catch (RuntimeException e) {
            VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
        }
        return objectInfo;
    }

    // **************** CMIS 1.1 Type Management ****************
    @Override
    public TypeDefinition createType(final String repositoryId, final TypeDefinition type, final ExtensionsData context) {
        // New types whose parent is "sap:versioned" are rejected with an invalid-argument error
        // naming that parent. A null type skips the check and goes to the backend. The timing is
        // recorded before the backend call, so it covers only the check.
        long startTime = System.currentTimeMillis();
        try {
            // checkType
            if(type != null) {
                if("sap:versioned".equals(type.getParentTypeId())){
                    addTransactionOperation("checkType", 1);
                    throw new CmisInvalidArgumentException("parent type does not exist: " + type.getParentTypeId());
                }
            }
        } finally {
            String method = "MongoServiceVersioningFilter.createType()";
            addTransactionInfo(repositoryId, startTime, method);
        }
        return mongoServiceFilter.createType(repositoryId, type, context);
    }

    @Override
    public void deleteType(final String repositoryId, final String typeId, final ExtensionsData context) {
        // Deleting "sap:versioned" is refused as if the type did not exist. Here the counted step
        // is named "check", while the type reads use "checkType".
        long startTime = System.currentTimeMillis();
        try {
            // check type
            if("sap:versioned".equals(typeId)){
                addTransactionOperation("check", 1);
                throw new CmisInvalidArgumentException("type does not exist: " + typeId);
            }
        } finally {
            String method = "MongoServiceVersioningFilter.deleteType()";
            addTransactionInfo(repositoryId, startTime, method);
        }
        // Reached only when the id is not "sap:versioned"; a null typeId also passes the check and
        // goes to the backend.
        mongoServiceFilter.deleteType(repositoryId, typeId, context);
    }

    @Override
    public TypeDefinition updateType(final String repositoryId, final TypeDefinition type, final ExtensionsData context) {
        // Updating "sap:versioned" is refused in the same way as deleting it; a null type skips
        // the check.
        long startTime = System.currentTimeMillis();
        try {
            // check type
            if(type != null){
                if("sap:versioned".equals(type.getId())){
                    addTransactionOperation("check", 1);
                    throw new CmisInvalidArgumentException("type does not exist: " + type.getId());
                }
            }
            // The return sits inside the try, so unlike createType and deleteType the recorded
            // time also covers the backend update.
            return mongoServiceFilter.updateType(repositoryId, type, context);
        } finally {
            String method = "MongoServiceVersioningFilter.updateType()";
            addTransactionInfo(repositoryId, startTime, method);
        }
    }

// **************** CMIS 1.1 Bulk Update ****************

    @Override
    public List<BulkUpdateObjectIdAndChangeToken> bulkUpdateProperties(final String repositoryId,
            final List<BulkUpdateObjectIdAndChangeToken> objectIdsAndChangeTokens, final Properties properties,
            final List<String> addSecondaryTypeIds, final List<String> removeSecondaryTypeIds, final ExtensionsData context) {
        // filter changetokens
        List<BulkUpdateObjectIdAndChangeToken> filteredObjectIdsAndChangeTokens = new LinkedList<BulkUpdateObjectIdAndChangeToken>();
        // Builds a new list to hand to the backend; the caller's list is not modified.
        long startTime = System.currentTimeMillis();
        try {
            try {
                // check arguments if object is document
                if(objectIdsAndChangeTokens != null){
                    // Counted once with the full input size, e.g. 3 for three entries, before any
                    // are dropped.
                    addTransactionOperation("checkObjects", objectIdsAndChangeTokens.size());
                    Iterator<BulkUpdateObjectIdAndChangeToken> iterator = objectIdsAndChangeTokens.iterator();
                    BulkUpdateObjectIdAndChangeToken next = null;
                    // Keeps entries for which isCmisDocWithMasterContext returns false. For
                    // example, with entries A (check true), B (check false) and C (not found), the
                    // backend receives only B.
                    while(iterator.hasNext()) {
                        next = iterator.next();
                        String objectId = next.getId();
                        try {
                            // Each entry is checked on its own, so one not-found id does not stop
                            // the others from being checked.
                            if(!VersionWrapperInputChecker.isCmisDocWithMasterContext(repositoryId, objectId, getContext())){
                                // Kept entries stay in their original order, because they are
                                // appended as the iterator reaches them.
                                filteredObjectIdsAndChangeTokens.add(next);
                            }
                        } catch(CmisObjectNotFoundException e){
                            // absorb
                        }
                    }
                }
            }  catch (RuntimeException e) {
                // Failures other than not-found from any check abort the whole bulk update before
                // the backend is called.
                VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, getContext());
            }
            // The backend always receives a non-null list, which is empty when the input was null
            // or every entry was dropped.
            return mongoServiceFilter.bulkUpdateProperties(repositoryId, filteredObjectIdsAndChangeTokens, properties, addSecondaryTypeIds,
                removeSecondaryTypeIds, context);
        } finally {
            String method = "MongoServiceVersioningFilter.bulkUpdateProperties()";
            // Recorded in finally, covering both the per-object checks and the backend bulk
            // update.
            addTransactionInfo(repositoryId, startTime, method);
        }
    }

    @Override
    public String createItem(String repositoryId, Properties properties, String folderId, List<String> policies, Acl addAces,
            Acl removeAces, ExtensionsData exData) {
        // Item creation is passed through without the property check applied to documents.
        return mongoServiceFilter.createItem(repositoryId, properties, folderId, policies, addAces, removeAces, exData);
    }

}
