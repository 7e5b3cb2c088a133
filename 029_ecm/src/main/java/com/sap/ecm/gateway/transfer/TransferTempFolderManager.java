/*
 * Creates and removes scratch folders on a TransferTarget, all placed under one base folder with a
 * fixed id. createTempFolder first makes sure the base folder exists, creating it under the root
 * folder found by path "/" if needed. It then creates a child folder named PREFIX plus a freshly
 * generated object id. defineFolder builds both folders as folder objects with id, parent, name
 * and timestamps. cleanupEmptyTempFolders later deletes child folders that have no children and,
 * if none are left, the base folder.
 */
package com.sap.ecm.gateway.transfer;

import com.sap.ecm.gateway.commons.util.EcmUtils;

import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDateTimeImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;

public class TransferTempFolderManager {

    private static final String SEPARATOR = "/";
    private static final String PREFIX = "sap-ecm-transfer-";
    /**
     * Every run uses this same id, so all temp folders share one parent and cleanup can find them
     * by id without a search.
     */
    private static final String BASE_FOLDER_ID = "5150236e-6471-4e8c-89f9-a31a72a4b410";
    private static final String DESCRIPTION = "Temporary folder for resolution of name conflicts";

    private TransferTarget target;

    public TransferTempFolderManager(TransferTarget client) {
        this.target = client;
    }

    /**
     * Returns the same description that was sent to the target. A name conflict is not retried; it
     * becomes an unchecked CmisRuntimeException.
     */
    public TransferObject createTempFolder() {
        ensureBaseFolderExists();
        String objectId = EcmUtils.createReverseObjectId(false);
        String tempFolderName = PREFIX + objectId;
        // The generated id is used both as the object id and, behind PREFIX, in the name.
        TransferObject tempFolder = defineFolder(objectId, BASE_FOLDER_ID, tempFolderName);
        try {
            target.createFolder(tempFolder, null, null);
            return tempFolder;
        } catch (TransferNameConflictException e) {
            throw new CmisRuntimeException("Failed to create temporary folder", e);
        }
    }

    /**
     * Checks by id only. A missing base folder is created under the root with the name PREFIX plus
     * its own id.
     */
    private void ensureBaseFolderExists() {
        boolean baseFolderExists = target.doesObjectExist(BASE_FOLDER_ID);
        if (baseFolderExists) {
            return;
        }
        String baseFolderName = PREFIX + BASE_FOLDER_ID;
        TransferObject baseFolder = defineFolder(BASE_FOLDER_ID, getRootFolderId(), baseFolderName);
        try {
            target.createFolder(baseFolder, null, null);
        } catch (TransferNameConflictException e) {
            throw new CmisRuntimeException("Failed to create temporary base folder", e);
        }
    }

    /**
     * Only builds the description in memory; nothing reaches the target here. Both date properties
     * come from one calendar, so they hold the same instant.
     */
    private TransferObject defineFolder(String objectId, String parentId, String name) {
        ObjectDataImpl data = new ObjectDataImpl();
        PropertiesImpl properties = new PropertiesImpl();
        properties.addProperty(new PropertyStringImpl(PropertyIds.BASE_TYPE_ID, BaseTypeId.CMIS_FOLDER.value()));
        properties.addProperty(new PropertyStringImpl(PropertyIds.OBJECT_TYPE_ID, BaseTypeId.CMIS_FOLDER.value()));
        properties.addProperty(new PropertyStringImpl(PropertyIds.DESCRIPTION, DESCRIPTION));
        properties.addProperty(new PropertyIdImpl(PropertyIds.OBJECT_ID, objectId));
        properties.addProperty(new PropertyIdImpl("sap:parentIds", parentId));
        properties.addProperty(new PropertyStringImpl(PropertyIds.NAME, name));
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        properties.addProperty(new PropertyDateTimeImpl(PropertyIds.CREATION_DATE, calendar));
        properties.addProperty(new PropertyDateTimeImpl(PropertyIds.LAST_MODIFICATION_DATE, calendar));
        data.setProperties(properties);
        TransferObject baseTempObject = new TransferObject(data);
        return baseTempObject;
    }

    private String getRootFolderId() {
        TransferObject rootFolder = target.getObjectByPath(SEPARATOR);
        return rootFolder.getObjectId();
    }

    /**
     * A null child list for the base folder returns early and keeps the base folder, although
     * isFolderEmpty would count null as empty.
     */
    public void cleanupEmptyTempFolders() {
        boolean baseFolderExists = target.doesObjectExist(BASE_FOLDER_ID);
        if (!baseFolderExists) {
            return;
        }
        ObjectInFolderList oifList = target.getChildren(BASE_FOLDER_ID);
        if (oifList == null) {
            return;
        }
        List<ObjectInFolderData> oifDataList = oifList.getObjects();
        for (ObjectInFolderData oifData : oifDataList) {
            String tempFolderId = oifData.getObject().getId();
            if (isFolderEmpty(tempFolderId)) {
                target.deleteObject(tempFolderId, true);
            }
        }
        // Rechecked after the loop, so the base folder is deleted only when every child was
        // removed or there were none; one non-empty temp folder keeps it.
        if (isFolderEmpty(BASE_FOLDER_ID)) {
            target.deleteObject(BASE_FOLDER_ID, true);
        }
    }

    /**
     * A null child list counts as empty, so cleanup deletes such a folder.
     */
    private boolean isFolderEmpty(String objectId) {
        ObjectInFolderList oifList = target.getChildren(objectId);
        if (oifList == null) {
            return true;
        }
        List<ObjectInFolderData> oifDataList = oifList.getObjects();
        return oifDataList.isEmpty();
    }
}
