/*
 * Adapts repository info, type definitions and object property sets for clients that speak CMIS
 * 1.0, which has no secondary types. Every method first reads the CMIS version from the
 * EcmContext, and for a null or non-1.0 version it leaves its input unchanged. Some entry points
 * also require an ExtensionsDataEcm extension with the old-version flag set. The type methods
 * filter out or reject secondary types. The object methods unwrap list, folder and tree wrappers,
 * resolve one RepositoryDao per call and pass each ObjectData to a private adaptProperties. That
 * method strips properties unknown to the object's type and resets secondary type ids. The check
 * methods throw CmisConstraintException for incoming properties that the type does not define.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.ExtensionsDataEcm;
import com.sap.ecm.gateway.data.baseobjects.ListObjectInFolderContainer;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectInFolderListMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectListMongo;
import com.sap.ecm.gateway.data.property.AbstractPropertyMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderContainer;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectParentData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.CmisVersion;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

/**
 * Stateless holder of static helpers; the adapters change their arguments in place, and the
 * list-returning ones hand back the same list instance they were given.
 */
public class CmisVersionAdapter {

    /**
     * The stored version is overwritten only when the client context is 1.0, so for any other
     * client the repository keeps reporting its own version.
     */
    public static void adaptRepInfo(RepositoryInfoMongo repInfo, EcmContext ecmContext) {
        CmisVersion version = ecmContext.getCmisVersion();
        if (version != null && version == CmisVersion.CMIS_1_0) {
            repInfo.setCmisVersion(version);
        }
    }

    /**
     * The version is checked once before the loop, so for non-1.0 clients no element is touched;
     * each element is cast to RepositoryInfoMongo, so a list holding another RepositoryInfo
     * implementation fails with ClassCastException.
     */
    public static void adaptRepInfoList(List<RepositoryInfo> repInfoList, EcmContext ecmContext) {
        if (repInfoList != null) {
            CmisVersion version = ecmContext.getCmisVersion();
            if (version == null || version != CmisVersion.CMIS_1_0) {
                return;
            }
            for (RepositoryInfo repositoryInfo : repInfoList) {
                adaptRepInfo((RepositoryInfoMongo)repositoryInfo, ecmContext);
            }
        }
    }

    /**
     * For a 1.0 client a secondary type is made to look absent by throwing not-found rather than
     * returning it; a null typeDef, a non-secondary type or another version passes silently, and
     * no extension opt-in is needed here.
     */
    public static void adaptTypeDef(TypeDefinition typeDef, EcmContext ecmContext) {
        if (typeDef == null) {
            return;
        }
        CmisVersion version = ecmContext.getCmisVersion();
        if (version != null && version == CmisVersion.CMIS_1_0) {
            if (isSecondaryType(typeDef)) {
                throw new CmisObjectNotFoundException("Secondary type not found " + typeDef.getId());
            }
        }
    }

    /**
     * Calls equals on the base type id, so every definition passed in must carry a non-null base
     * type id.
     */
    private static boolean isSecondaryType(TypeDefinition nextTypeDef) {
        return nextTypeDef.getBaseTypeId().equals(BaseTypeId.CMIS_SECONDARY);
    }

    /**
     * Filtering happens only when the extension opts in and the client is 1.0; otherwise the list
     * is returned as given. Only each top-level container's own definition is examined; the
     * getChildren lists of kept containers are not visited.
     */
    public static List<TypeDefinitionContainer> adaptTypeDefContainerList(List<TypeDefinitionContainer> typeDefList, EcmContext ecmContext,
        ExtensionsData extension) {
        if (considerOldVersions(extension)) {
            CmisVersion version = ecmContext.getCmisVersion();
            if (typeDefList == null || version == null || version != CmisVersion.CMIS_1_0) {
                return typeDefList;
            }
            // Removal goes through the iterator so the list can shrink during the loop without
            // ConcurrentModificationException; the list must therefore support remove.
            Iterator<TypeDefinitionContainer> iterator = typeDefList.iterator();
            while (iterator.hasNext()) {
                TypeDefinitionContainer typeDefinitionContainer = (TypeDefinitionContainer) iterator.next();
                TypeDefinition typeDefinition = typeDefinitionContainer.getTypeDefinition();
                if (isSecondaryType(typeDefinition)) {
                    iterator.remove();
                }
            }
            return typeDefList;
        } else {
            return typeDefList;
        }
    }

    /**
     * Same gate and in-place filtering as the container variant, over a flat list; for example,
     * [cmis:document, some secondary type, cmis:folder] becomes [cmis:document, cmis:folder].
     */
    public static List<TypeDefinition> adaptTypeDefList(List<TypeDefinition> typeDefList, EcmContext ecmContext, ExtensionsData extension) {
        if (considerOldVersions(extension)) {
            CmisVersion version = ecmContext.getCmisVersion();
            if (typeDefList == null || version == null || version != CmisVersion.CMIS_1_0) {
                return typeDefList;
            }
            Iterator<TypeDefinition> iterator = typeDefList.iterator();
            while (iterator.hasNext()) {
                TypeDefinition typeDefinition = iterator.next();
                if (isSecondaryType(typeDefinition)) {
                    iterator.remove();
                }
            }
            return typeDefList;
        } else {
            return typeDefList;
        }
    }

    /**
     * Identical filtering for Mongo definitions; each element is held as a TypeDefinition in the
     * loop because isSecondaryType takes that interface.
     */
    public static List<AbstractTypeDefinitionMongo> adaptTypeAbstractDefinitionList(List<AbstractTypeDefinitionMongo> typeDefList,
        EcmContext ecmContext, ExtensionsData extension) {
        if (considerOldVersions(extension)) {
            CmisVersion version = ecmContext.getCmisVersion();
            if (typeDefList == null || version == null || version != CmisVersion.CMIS_1_0) {
                return typeDefList;
            }
            Iterator<AbstractTypeDefinitionMongo> iterator = typeDefList.iterator();
            while (iterator.hasNext()) {
                TypeDefinition typeDefinition = iterator.next();
                if (isSecondaryType(typeDefinition)) {
                    iterator.remove();
                }
            }
            return typeDefList;
        } else {
            return typeDefList;
        }
    }

    /**
     * Not extension-gated; the DAO is resolved once for the whole list, and every element must be
     * an ObjectDataMongo because the private adaptProperties casts it.
     */
    public static void adaptPropertiesObjectDataList(String repositoryId, List<ObjectData> objectList, EcmContext ecmContext) {
        CmisVersion version = ecmContext.getCmisVersion();
        if (objectList == null || version == null || version != CmisVersion.CMIS_1_0) {
            return;
        }
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(ecmContext, repositoryId);
        for (ObjectData objectData : objectList) {
            adaptProperties(repDao, objectData);
        }
    }

    /**
     * Both the list's folder and its objects are adapted, and either may be null without failing.
     */
    public static void adaptProperties(String repositoryId, ObjectListMongo objectList, EcmContext ecmContext) {
        CmisVersion version = ecmContext.getCmisVersion();
        if (objectList == null || version == null || version != CmisVersion.CMIS_1_0) {
            return;
        }
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(ecmContext, repositoryId);
        ObjectDataMongo folder = objectList.getFolder();
        if (folder != null) {
            adaptProperties(repDao, folder);
        }
        List<ObjectData> objects = objectList.getObjects();
        if (objects != null) {
            for (ObjectData objectData : objects) {
                adaptProperties(repDao, objectData);
            }
        }
    }

    /**
     * Each ObjectInFolderData is unwrapped, and entries without an object are skipped.
     */
    public static void adaptProperties(String repositoryId, ObjectInFolderListMongo objectInFolderList, EcmContext ecmContext) {
        CmisVersion version = ecmContext.getCmisVersion();
        if (objectInFolderList == null || version == null || version != CmisVersion.CMIS_1_0) {
            return;
        }
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(ecmContext, repositoryId);
        List<ObjectInFolderData> objects = objectInFolderList.getObjects();
        if (objects != null) {
            for (ObjectInFolderData objectInFolderData : objects) {
                ObjectData objectData = objectInFolderData.getObject();
                if (objectData != null) {
                    adaptProperties(repDao, objectData);
                }
            }
        }
    }

    /**
     * After the version gate, the work goes to the recursive walker, which also covers nested
     * children.
     */
    public static void adaptPropertiesObjectInFolderContainerList(String repositoryId, List<ObjectInFolderContainer> objectList,
        EcmContext ecmContext) {
        CmisVersion version = ecmContext.getCmisVersion();
        if (objectList == null || version == null || version != CmisVersion.CMIS_1_0) {
            return;
        }
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(ecmContext, repositoryId);
        adaptProperties(objectList, repDao);
    }

    /**
     * Extension-gated variant: without the opt-in flag nothing changes, even for a 1.0 client.
     */
    public static void adaptProperties(String repositoryId, ObjectDataMongo objectData, EcmContext ecmContext, ExtensionsData extension) {
        if (considerOldVersions(extension)) {
            adaptProperties(repositoryId, objectData, ecmContext);
        }
    }

    /**
     * Single-object entry point; a null object or a non-1.0 client returns before any repository
     * lookup.
     */
    public static void adaptProperties(String repositoryId, ObjectData objectData, EcmContext ecmContext) {
        CmisVersion version = ecmContext.getCmisVersion();
        if (objectData == null || version == null || version != CmisVersion.CMIS_1_0) {
            return;
        }
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(ecmContext, repositoryId);
        adaptProperties(repDao, objectData);
    }

    /**
     * Only the object of each parent entry is adapted; entries with a null object are skipped.
     */
    public static void adaptPropertiesObjectParentDataList(String repositoryId, List<ObjectParentData> objectList, EcmContext ecmContext) {
        CmisVersion version = ecmContext.getCmisVersion();
        if (objectList == null || version == null || version != CmisVersion.CMIS_1_0) {
            return;
        }
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(ecmContext, repositoryId);
        for (ObjectParentData objectParentData : objectList) {
            ObjectData objectData = objectParentData.getObject();
            if (objectData != null) {
                adaptProperties(repDao, objectData);
            }
        }
    }

    /**
     * Depth-first walk. The list's folder is adapted first when the list is a
     * ListObjectInFolderContainer, then each container's object, then its children recursively.
     * For a root folder F with container A whose children hold B, the order is F, A, B. Children
     * are cast to ListObjectInFolderContainer, so they must be that type or null.
     */
    private static void adaptProperties(List<ObjectInFolderContainer> objectList, RepositoryDao repDao) {
        if (objectList instanceof ListObjectInFolderContainer) {
            ListObjectInFolderContainer objectInFolderContainerList = (ListObjectInFolderContainer)objectList;
            ObjectDataMongo folder = objectInFolderContainerList.getFolder();
            if (folder != null) {
                adaptProperties(repDao, folder);
            }
        }
        for (ObjectInFolderContainer objectInFolderContainer : objectList) {
            ObjectInFolderData objectInFolderData = objectInFolderContainer.getObject();
            if (objectInFolderData != null) {
                ObjectData objectData = objectInFolderData.getObject();
                if (objectData != null) {
                    adaptProperties(repDao, objectData);
                }
            }
            ListObjectInFolderContainer children = (ListObjectInFolderContainer)objectInFolderContainer.getChildren();
            if (children != null) {
                adaptProperties(children, repDao);
            }
        }
    }

    // Removes properties unknown to the object's type definition and clears the secondary type ids
    private static void adaptProperties(RepositoryDao repDao, ObjectData objectData) {
        ObjectDataMongo objectDataMongo = (ObjectDataMongo)objectData;
        PropertiesMongo oldProps = objectDataMongo.getPropertiesAsReference();
        if (oldProps == null) {
            return;
        }
        String typeId = (String)objectDataMongo.getFirstValueOrNullOnlyOriginalData(PropertyIds.OBJECT_TYPE_ID);
        Map<String, AbstractPropertyMongo<?>> oldPropsMap = oldProps.getPropertiesAsReference();
        if (oldPropsMap == null) {
            return;
        }
        // The type definition is looked up from the object's own type id and is then used for
        // every property, so that type must be known to the DAO.
        AbstractTypeDefinitionMongo typeDefinition = (AbstractTypeDefinitionMongo)repDao.getTypeDefinition(typeId);
        // Ids are collected first and removed after the loop, so the map being iterated is not
        // changed by removeProperty during iteration.
        List<String> removePropList = new ArrayList<String>();
        for (Map.Entry<String, AbstractPropertyMongo<?>> nextEntry : oldPropsMap.entrySet()) {
            AbstractPropertyMongo<?> nextProp = nextEntry.getValue();
            PropertyDefinition<?> propertyDefinition = typeDefinition.getPropertyDefinition(nextProp.getId());
            if (propertyDefinition == null) {
                removePropList.add(nextProp.getId());
            }
        }
        for (String nextPropId : removePropList) {
            objectDataMongo.removeProperty(nextPropId);
        }
        // This check runs after the removals, so it applies only when the key is still in
        // oldPropsMap. In that case the property is replaced by one built from a null value, so a
        // 1.0 client sees no secondary types.
        if (oldPropsMap.containsKey(PropertyIds.SECONDARY_OBJECT_TYPE_IDS)) {
            objectDataMongo.setProperty(DefaultPropertyFactory.createSecondaryObjectTypeIdsProp((String)null));
        }
    }

    /**
     * Gated by both the extension flag and the 1.0 version. The type comes from the stored object,
     * not from the incoming properties. The first incoming id that this type does not define
     * throws; for example, an update carrying a secondary-type property on a plain document is
     * rejected.
     */
    public static void checkPropertiesForUpdate(String repositoryId, ObjectDataMongo objectData, Properties properties, EcmContext ecmContext,
        ExtensionsData extension) {
        if (considerOldVersions(extension)) {
            CmisVersion version = ecmContext.getCmisVersion();
            if (properties == null || version == null || version != CmisVersion.CMIS_1_0) {
                return;
            }

            String typeId = (String)objectData.getFirstValueOrNull(PropertyIds.OBJECT_TYPE_ID);
            RepositoryDao repDao = RepositoryDao.getRepositoryDao(ecmContext, repositoryId);
            AbstractTypeDefinitionMongo typeDefinition = (AbstractTypeDefinitionMongo)repDao.getTypeDefinition(typeId);

            for (PropertyData<?> nextPropEntry : properties.getPropertyList()) {
                PropertyDefinition<?> propertyDefinition = typeDefinition.getPropertyDefinition(nextPropEntry.getId());
                if (propertyDefinition == null) {
                    throw new CmisConstraintException("Property with id " + nextPropEntry.getId() + " not in type definition "
                        + typeDefinition.getId());
                }
            }
        }
    }

    /**
     * Not extension-gated. The type id is read from the incoming properties, and when it is absent
     * or the DAO returns no definition, the check is skipped rather than failing.
     */
    public static void checkPropertiesForCreate(String repositoryId, Properties properties, EcmContext ecmContext) {
        CmisVersion version = ecmContext.getCmisVersion();
        if (properties == null || version == null || version != CmisVersion.CMIS_1_0) {
            return;
        }

        String typeId = (String)EcmUtils.firstValueOrNull(properties, PropertyIds.OBJECT_TYPE_ID);
        if (typeId != null) {
            RepositoryDao repDao = RepositoryDao.getRepositoryDao(ecmContext, repositoryId);
            AbstractTypeDefinitionMongo typeDefinition = (AbstractTypeDefinitionMongo)repDao.getTypeDefinition(typeId);
            if (typeDefinition != null) {
                for (PropertyData<?> nextPropEntry : properties.getPropertyList()) {
                    PropertyDefinition<?> propertyDefinition = typeDefinition.getPropertyDefinition(nextPropEntry.getId());
                    if (propertyDefinition == null) {
                        throw new CmisConstraintException("Property with id " + nextPropEntry.getId() + " not in type definition "
                            + typeDefinition.getId());
                    }
                }
            }
        }
    }

    /**
     * True only for an ExtensionsDataEcm whose old-version flag is set; null or any other
     * ExtensionsData yields false, so the gated methods leave their input unchanged.
     */
    private static boolean considerOldVersions(ExtensionsData extension) {
        if (extension != null && extension instanceof ExtensionsDataEcm) {
            if (((ExtensionsDataEcm)extension).isConsiderOldCmisVersion()) {
                return true;
            }
        }
        return false;
    }

}
