/*
 * Adapts an ObjectDataMongo to the OpenCMIS ObjectInfo interface. Most getters return the first
 * value of a CMIS property, cast to the expected Java type, using the lookup that also considers
 * the object's original data. Only getWorkingCopyOriginalId goes to the repository, through
 * RepositoryDao with the stored repository id and context. Relationship and rendition lists are
 * always empty, policies and relationships are reported as unsupported, and an ACL is always
 * reported.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.server.LinkInfo;
import org.apache.chemistry.opencmis.commons.server.ObjectInfo;
import org.apache.chemistry.opencmis.commons.server.RenditionInfo;

public class ObjectInfoMongo implements ObjectInfo {

  private ObjectDataMongo objectData;
  private String repositoryId;
  private EcmContext context;

  public ObjectInfoMongo(ObjectDataMongo objectData, String repositoryId, EcmContext context) {
    super();
    this.objectData = objectData;
    this.repositoryId = repositoryId;
    this.context = context;
  }

  @Override
  public BaseTypeId getBaseType() {
    String baseType = (String) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.BASE_TYPE_ID);
    return BaseTypeId.fromValue(baseType);
  }

  @Override
  public String getContentType() {
    return (String) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.CONTENT_STREAM_MIME_TYPE);
  }

  @Override
  public String getCreatedBy() {
    return (String) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.CREATED_BY);
  }

  @Override
  public GregorianCalendar getCreationDate() {
    // The cast requires the stored creation date to be a GregorianCalendar; a missing property
    // gives null.
    return (GregorianCalendar) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.CREATION_DATE);
  }

  @Override
  public String getFileName() {
    return (String) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.CONTENT_STREAM_FILE_NAME);
  }

  @Override
  public String getId() {
    return objectData.getId();
  }

  @Override
  public String getAtomId() {
    return null;
  }

  @Override
  public GregorianCalendar getLastModificationDate() {
    return (GregorianCalendar) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.LAST_MODIFICATION_DATE);
  }

  @Override
  public String getName() {
    return (String) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.NAME);
  }

  @Override
  public ObjectData getObject() {
    return objectData;
  }

  @Override
  public List<String> getRelationshipSourceIds() {
    // Each call returns a new empty list, so a caller that adds to it changes nothing here.
    List<String> ids = new ArrayList<>();
    return ids;
  }

  @Override
  public List<String> getRelationshipTargetIds() {
    List<String> ids = new ArrayList<>();
    return ids;
  }

  @Override
  public List<RenditionInfo> getRenditionInfos() {
    List<RenditionInfo> result = new ArrayList<>();
    return result;
  }

  @Override
  public String getTypeId() {
    return (String) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.OBJECT_TYPE_ID);
  }

  @Override
  public String getVersionSeriesId() {
    return (String) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.VERSION_SERIES_ID);
  }

  @Override
  public String getWorkingCopyId() {
    return (String) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID);
  }

  @Override
  public String getWorkingCopyOriginalId() {
    // Only when sap:ispwc is true does this look up the latest version of the object's version
    // series and return that version's object id; a false or missing flag gives null.
    Boolean isPwc = (Boolean) objectData.getFirstValueOrNullIncludeOriginalData("sap:ispwc");
    if (isPwc != null && isPwc.booleanValue()) {
      String versionSeriesId = (String) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.VERSION_SERIES_ID);
      RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);
      ObjectDataMongo lastVersion = repDao.getLastVersion(versionSeriesId);
      return (String) lastVersion.getFirstValueOrNull(PropertyIds.OBJECT_ID);
    } else {
      return null;
    }
  }

  @Override
  public boolean hasAcl() {
    // Reports an ACL for every object without looking at the object's data.
    return true;
  }

  @Override
  public boolean hasContent() {
    // Whether there is content depends only on a non-null content stream id; the mime type, length
    // and file name are not consulted.
    String id = (String) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.CONTENT_STREAM_ID);
    if (id != null) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean hasParent() {
    boolean hasParents = false;
    // A null parent list and an empty one both mean the object has no parent.
    ArrayList<String> pl = objectData.getParents();
    if (pl != null && !pl.isEmpty()) {
      hasParents = true;
    }
    return hasParents;
  }

  @Override
  public boolean isCurrentVersion() {
    // Only an explicit false gives false; an object without the latest-version property counts as
    // the current version.
    Boolean isLatestVersion = (Boolean) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.IS_LATEST_VERSION);
    if (isLatestVersion != null && !isLatestVersion.booleanValue()) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public boolean supportsDescendants() {
    // True only for objects whose base type is cmis:folder, the same test supportsFolderTree uses
    // below.
    String baseTypeIdString = (String) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.BASE_TYPE_ID);
    if (baseTypeIdString.equals(BaseTypeId.CMIS_FOLDER.value())) {
      return true;
    }
    return false;
  }

  @Override
  public boolean supportsFolderTree() {
    String baseTypeIdString = (String) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.BASE_TYPE_ID);
    if (baseTypeIdString.equals(BaseTypeId.CMIS_FOLDER.value())) {
      return true;
    }
    return false;
  }

  @Override
  public boolean supportsPolicies() {
    return false;
  }

  @Override
  public boolean supportsRelationships() {
    return false;
  }

  @Override
  public List<LinkInfo> getAdditionalLinks() {
    // Returns null, not an empty list as the other list getters do.
    return null;
  }
}
