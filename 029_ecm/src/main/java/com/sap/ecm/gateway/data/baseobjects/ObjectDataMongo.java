/*
 * Holds one CMIS object for storage in MongoDB: a MongoDB ObjectId as the document key, a
 * PropertiesMongo bag with every CMIS property value (the CMIS object id included, which getId
 * reads back), and side data such as the ACL, allowable actions, policy ids and change info, each
 * wrapped in a Mongo-specific type by its setter. Property reads go through three PropertiesMongo
 * lookup variants. Several methods keep the property "sap:versionSeriesContentLength" up to date.
 * They either adjust it by deltas when content changes or recompute it from a list of versions.
 * Each content stream id is counted once and negative totals are clamped to zero. Further fields
 * carry version-series bookkeeping: a date of unchecked activity, the hold, destruction date and
 * id of the last version, and secondary search path settings.
 */
package com.sap.ecm.gateway.data.baseobjects;

import com.sap.ecm.gateway.commons.acl.AclEcm;
import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.data.dataobjects.AllowableActionsMongo;
import com.sap.ecm.gateway.data.dataobjects.ChangeEventInfoDataMongo;
import com.sap.ecm.gateway.data.dataobjects.PolicyIdListMongo;
import com.sap.ecm.gateway.data.dataobjects.RenditionDataMongo;
import com.sap.ecm.gateway.data.property.AbstractPropertyMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.property.PropertyIntegerMongo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.data.ChangeEventInfo;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.PolicyIdList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.bson.types.ObjectId;

public class ObjectDataMongo extends AbstractExtensionMongo implements ObjectData {
	/**
	 * MongoDB document key, separate from the CMIS object id property; the constructor generates a
	 * fresh one and setMongoId replaces it.
	 */
	private ObjectId mongoId;
	/**
	 * Single holder of all property values; getProperties hands out a new PropertiesMongo built
	 * from it, while getPropertiesAsReference exposes this instance, so changes through that
	 * reference change this object.
	 */
	private PropertiesMongo properties;
	private ChangeEventInfoDataMongo changeEventInfo;
	private List<RenditionDataMongo> renditions = new ArrayList<RenditionDataMongo>();
	private PolicyIdListMongo policyIds;
	private AllowableActionsMongo allowableActions;
	/**
	 * Starts as the empty ACL rather than null, so getAclEcm has a value to decorate on a fresh
	 * object.
	 */
	private AclEcm acl = AclEcm.getEmpty();
	/**
	 * One-way flag: setAclToNull sets it and no method clears it; it only changes what getAcl
	 * returns, not the stored acl used by similarObjectMongo.
	 */
	private boolean aclSetToNull = false;
	private Boolean isExactAcl = false;

	/**
	 * The setter replaces null with an empty list, and the initial value is an empty list, so
	 * getQueryableTypes does not return null.
	 */
	private List<String> queryableTypes = new ArrayList<String>();

	/**
	 * date after which an activity (check out, change, deletion) occurred
	 * on a version or document of an unselected version series;
	 * null if no such activity has been recorded
	 */
	private Long uncheckedOldVersionOrPwcDate = null;

	/*
	 * hold taken over from the last version of the version series
	 */
	private Object holdFromLastVersion = null;
	
	/*
	 * destruction date of the last version of the version series
	 */
	private GregorianCalendar destructionDateOfLastVersion = null;
	private String idOfLastVersion = null;
	
	/*
	 * for secondary path search  
	 */
	private Boolean searchPathPropagate = null;
	private List<String> searchPath = null;
	
	/**
	 * Set only by setNoAclStored, never reset.
	 */
	boolean noAclStored = false;
	
	/**
	 * Every new instance gets a new MongoDB id and a new CMIS object id from
	 * EcmUtils.createReverseObjectId(false), stored as the object id property.
	 */
	public ObjectDataMongo() {
		this.mongoId = new ObjectId();
		this.properties = new PropertiesMongo();
		String newId = EcmUtils.createReverseObjectId(false);
		this.properties.setProperty(DefaultPropertyFactory.createObjectIdProp(newId));
	}
	
	@Override
	public String getId() {
		return (String) getFirstValueOrNull(PropertyIds.OBJECT_ID);
	}
	
	@Override
	public BaseTypeId getBaseTypeId() {
		// Null when the base type property is absent; otherwise the string is mapped to the CMIS
		// enum.
		String basetypeId = (String) getFirstValueOrNull(PropertyIds.BASE_TYPE_ID);
		BaseTypeId result;
		if (basetypeId == null) {
			result = null;
		} else {
			result = BaseTypeId.fromValue(basetypeId);
		}
		return result;
	}


	@Override
	public Properties getProperties() {
		PropertiesMongo p = new PropertiesMongo(properties);
		return p;
	}
	
	public PropertiesMongo getPropertiesAsReference() {
		return properties;
	}

	public void setProperties(Properties properties) {
		setProperties(properties, null);
	}

	/**
	 * The current object id is read before the bag is replaced and written back afterwards, so
	 * incoming properties cannot change the id unless newObjectId is given; e.g. current id "A",
	 * incoming id "B", newObjectId null gives "A" again.
	 */
	public void setProperties(Properties properties, String newObjectId) {
		String oldId = (String) getFirstValueOrNull(PropertyIds.OBJECT_ID);
		
		this.properties = new PropertiesMongo(properties);
		
		if (newObjectId == null) {
			this.properties.setProperty(DefaultPropertyFactory.createObjectIdProp(oldId));
		} else {
			this.properties.setProperty(DefaultPropertyFactory.createObjectIdProp(newObjectId));
		}
	}
	
	public boolean isFolder() {
		// Expects the base type property to be set, since equals is called on its value; the same
		// holds for isDocument and isRootFolder.
		String baseTypeIdString = (String) getFirstValueOrNullIncludeOriginalData(PropertyIds.BASE_TYPE_ID);
		if (baseTypeIdString.equals(BaseTypeId.CMIS_FOLDER.value())) {
			return true;
		}
		return false;
	}
	
	public boolean isDocument() {
		String baseTypeIdString = (String) getFirstValueOrNullIncludeOriginalData(PropertyIds.BASE_TYPE_ID);
		if (baseTypeIdString.equals(BaseTypeId.CMIS_DOCUMENT.value())) {
			return true;
		}
		return false;
	}

	@Override
	public ChangeEventInfo getChangeEventInfo() {
		return this.changeEventInfo;
	}

	public void setChangeEventInfo(ChangeEventInfo changeEventInfo) {
		this.changeEventInfo = new ChangeEventInfoDataMongo(changeEventInfo);
	}

	@Override
	public List<ObjectData> getRelationships() {
		ArrayList<ObjectData> relationships = new ArrayList<ObjectData>();
		return relationships;
	}

	public void setRelationships(List<ObjectData> relationships) {
		throw new CmisNotSupportedException("not supported");
	}

	@Override
	public List<RenditionData> getRenditions() {
		ArrayList<RenditionData> renditionList = new ArrayList<RenditionData>();
		return renditionList;
	}

	/**
	 * The list must not be null; each entry is wrapped in a new RenditionDataMongo and the
	 * previous list is dropped.
	 */
	public void setRenditions(List<RenditionData> renditions) {
		this.renditions = new ArrayList<RenditionDataMongo>();
		for (RenditionData r : renditions) {
			this.renditions.add(new RenditionDataMongo(r));
		}
	}

	@Override
	public PolicyIdList getPolicyIds() {
		return this.policyIds;
	}

	/**
	 * Expects a non-null argument; its policy id list is handed to a new PolicyIdListMongo.
	 */
	public void setPolicyIds(PolicyIdList policyIds) {
		this.policyIds = new PolicyIdListMongo();
		this.policyIds.setPolicyIds(policyIds.getPolicyIds());
	}

	@Override
	public AllowableActions getAllowableActions() {
		return this.allowableActions;
	}

	/**
	 * Extensions are copied inside the loop, so when the source has no actions the new container
	 * keeps no extensions from it.
	 */
	public void setAllowableActions(AllowableActions allowableActions) {
		this.allowableActions = new AllowableActionsMongo();
		for (Action action : allowableActions.getAllowableActions()) {
			this.allowableActions.setExtensions(allowableActions.getExtensions());
			this.allowableActions.getAllowableActions().add(action);
		}
	}

	@Override
	public Acl getAcl() {
		// Null once setAclToNull has been called, otherwise a decorated view of the stored ACL.
		if (this.aclSetToNull) {
			return null;
		} else {
			return getAclEcm();
		}
	}

	public AclEcm getAclEcm() {
		return AclEcm.decorate(this.acl);
	}

	public void setAcl(Acl acl) {
		this.acl = AclEcm.decorate(acl);
	}

	@Override
	public Boolean isExactAcl() {
		return this.isExactAcl;
	}

	public void setExactAcl(Boolean isExactACL) {
		this.isExactAcl = isExactACL;
	}

	public void setParents(ArrayList<String> parents) {
		// A null or empty list removes "sap:parentIds" instead of storing an empty value.
		if (parents != null && parents.size() != 0) {
			AbstractPropertyMongo<?> prop = DefaultPropertyFactory.createParentIdsProp(parents);
			properties.setProperty(prop);
		} else {
			properties.removeProperty("sap:parentIds");
		}
	}

	public ArrayList<String> getParents() {
		// Only the first stored parent value is read, so the result is null or a one-element list,
		// and hasParent matches only against that value.
		String parent = (String) this.properties.getFirstValueOrNullIncludeOriginalData("sap:parentIds");
		if (parent == null) {
			return null;
		} else {
			ArrayList<String> result = new ArrayList<String>();
			result.add(parent);
			return result;
		}
	}

	public void renameProperties(Map<String, String> renamings) {
		this.properties.renameProperties(renamings);
	}
	
	/**
	 * Reads the current object id and passes it with the other arguments to
	 * PropertiesMongo.filterProperties on the bag held by this object.
	 */
	public void filterProperties(String filter, TypeDefinition typeDef, List<TypeDefinition> secondaryTypes, String path, String checkedOutBy, boolean hintNoPath) {
		String objectId = (String) getFirstValueOrNull(PropertyIds.OBJECT_ID);
		this.properties.filterProperties(filter, typeDef, secondaryTypes, path, objectId, checkedOutBy, hintNoPath);
	}

	public boolean hasParent(String objectId) {
		ArrayList<String> parents = getParents();
		if (parents != null && parents.contains(objectId)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null property is ignored, so callers can pass factory results without checking.
	 */
	public void setProperty(AbstractPropertyMongo<?> prop) {
		if (prop != null) {
			this.properties.setProperty(prop);
		}
	}
	
	public void setQueryableTypes(List<String> queryableTypes) {
		this.queryableTypes = queryableTypes;
		if (this.queryableTypes == null) {
			this.queryableTypes = new ArrayList<String>();
		}
	}
	
	/**
	 * getId and the two compute methods use this lookup; type checks and the content size
	 * adjusters use the IncludeOriginalData variant, which reads from the same bag.
	 */
	public Object getFirstValueOrNull(String propertyId) {
		Object result = this.properties.getFirstValueOrNull(propertyId);
		return result;
	}
	
	public Object getFirstValueOrNullIncludeOriginalData(String propertyId) {
		Object result = this.properties.getFirstValueOrNullIncludeOriginalData(propertyId);
		return result;
	}
	
	public Object getFirstValueOrNullOnlyOriginalData(String propertyId) {
		Object result = this.properties.getFirstValueOrNullOnlyOriginalData(propertyId);
		return result;
	}

	@SuppressWarnings("unchecked")
	public AbstractPropertyMongo<?> getProperty(String propertyId) {
		// Casts the raw map entry; a missing id yields whatever the map returns for an absent key.
		PropertyData<?> propertyData = this.properties.getProperties().get(propertyId);
		return (AbstractPropertyMongo<?>) propertyData;
	}

	public void removeProperty(String propertyId) {
		this.properties.removeProperty(propertyId);
	}
	
	/**
	 * Returns the previous date; null clears it, and a non-null value is stored only when none is
	 * set, so the earliest date is kept. E.g. null then 100 stores 100 and returns null; 200 keeps
	 * 100 and returns 100; null clears and returns 100.
	 */
	public Long updateUncheckedOldVersionsPwc(Long timeOrClear) {
		// first set return value to actual value
		Long oldValue = uncheckedOldVersionOrPwcDate;
		
		if (timeOrClear == null) {
			// clear it
			uncheckedOldVersionOrPwcDate = null;
		} else if (uncheckedOldVersionOrPwcDate == null) { // only set the new date, if the old one is not set
			uncheckedOldVersionOrPwcDate = timeOrClear;
		}
		return oldValue;
	}
	
	
	/**
	 * Overwrites the object id property directly; unlike setProperties, nothing else changes.
	 */
	public void setId(String docId) {
		properties.setProperty(DefaultPropertyFactory.createObjectIdProp(docId));
	}

	public ObjectId getMongoId() {
		return mongoId;
	}
	
	public void setMongoId(ObjectId objectId){
		mongoId = objectId;
	}

	public void setUncheckedOldVersionOrPwcDate(Long uncheckedOldVersionOrPwcDate) {
		this.uncheckedOldVersionOrPwcDate = uncheckedOldVersionOrPwcDate;
	}

	/**
	 * Stores the given instance itself, without copying it and without carrying over the current
	 * object id as setProperties does.
	 */
	public void replaceProperties(PropertiesMongo properties) {
		this.properties = properties;
	}

	public List<String> getQueryableTypes() {
		return queryableTypes;
	}

	public Long getUncheckedOldVersionOrPwcDate() {
		return uncheckedOldVersionOrPwcDate;
	}
	
	public boolean isRootFolder() {
		// A folder counts as root when it has no parent id property value.
		if (getFirstValueOrNullIncludeOriginalData(PropertyIds.BASE_TYPE_ID).equals(BaseTypeId.CMIS_FOLDER.value()) &&
			getFirstValueOrNullIncludeOriginalData(PropertyIds.PARENT_ID) == null) {
			return true;
		}
		return false;
	}
	
	public List<String> getSecondaryTypeIds() {
		List<String> secondaryTypeIds = (List<String>) properties.getPropValuesAsList(PropertyIds.SECONDARY_OBJECT_TYPE_IDS);
		return secondaryTypeIds;
	}

	/**
	 * Mismatches go through EcmUtils.returnOrThrowExcpetion, so throwException decides between
	 * returning false and throwing. The three lists are handed on to similarProperties. Two null
	 * property bags count as similar. ACLs are compared with equals only when checkAcls is set.
	 */
	public boolean similarObjectMongo(ObjectDataMongo other, List<String> propsToIgnoreInValueComparison, List<String> propsWithDifferentValues, List<String> existingPropsWithDifferentValuesForDocs, boolean checkAcls, boolean throwException) {
		if (properties == null) {
			if (other.properties != null)
				return EcmUtils.returnOrThrowExcpetion(false, throwException);
		} else if (!properties.similarProperties(other.properties, propsToIgnoreInValueComparison, propsWithDifferentValues, existingPropsWithDifferentValuesForDocs, throwException)) {
				return EcmUtils.returnOrThrowExcpetion(false, throwException);
		}
		if (checkAcls) {
			if (acl == null) {
				if (other.acl != null)
					return EcmUtils.returnOrThrowExcpetion(false, throwException);
			} else {
				if (!acl.equals(other.acl)) {
					return EcmUtils.returnOrThrowExcpetion(false, throwException);
				}
			}
		}
		return true;
	}

	public void setAclToNull() {
		this.aclSetToNull = true;
	}
	
	public Object getHoldFromLastVersion() {
		return this.holdFromLastVersion;
	}

	public void setHoldFromLastVersion(Object holdFromLastVersion) {
		this.holdFromLastVersion = holdFromLastVersion;
	}

	public GregorianCalendar getDestructionDateOfLastVersion() {
		return destructionDateOfLastVersion;
	}

	public void setDestructionDateOfLastVersion(GregorianCalendar destructionDateOfLastVersion) {
		this.destructionDateOfLastVersion = destructionDateOfLastVersion;
	}

	public String getIdOfLastVersion() {
		return idOfLastVersion;
	}

	public void setIdOfLastVersion(String idOfLastVersion) {
		this.idOfLastVersion = idOfLastVersion;
	}

	/**
	 * Sets the file name only for an object that has a content stream id; a null name changes
	 * nothing.
	 */
	public void adaptContentStreamFileName(String newName) {
		if (newName != null) {
			String contentStreamId = (String) getFirstValueOrNullIncludeOriginalData(PropertyIds.CONTENT_STREAM_ID);
			if (contentStreamId != null) {
				setProperty(DefaultPropertyFactory.createContentStreamFileNameProp(newName));
			}
		}
	}

	/**
	 * Acts only when fullTextIndexed is non-null and stores the current time in "sap:ident",
	 * forced strictly above the old value; e.g. old 1000, clock 995 gives 1001, so each update
	 * raises the value.
	 */
	public void adaptIdent(Long fullTextIndexed) {
		if (fullTextIndexed != null) {
			BigInteger ident = (BigInteger) getFirstValueOrNullIncludeOriginalData("sap:ident");
			BigInteger value;
			if (ident == null) {
				value = BigInteger.valueOf(System.currentTimeMillis());
				setProperty(DefaultPropertyFactory.createIdentProp(value));
			} else {
				long newTime = System.currentTimeMillis();
				long oldTime = ident.longValue();
				if (newTime <= oldTime) {
					newTime = oldTime + 1;
				}
				value = BigInteger.valueOf(newTime);
				setProperty(DefaultPropertyFactory.createIdentProp(value));
			}
		}
	}
	
	@Override
	public String toString() {
		return "ObjectDataMongo [" +
				"mongoId=" + mongoId + ", " +
				"\n\nproperties=" + properties + ", " +
				"\n\nacl=" + acl + ", " +
				"\n\nsearchPath=" + searchPath + ", " +
				"\n\nsearchPathPropagate=" + searchPathPropagate + "]";
	}
	
	/**
	 * Adds or removes the PWC content length only when the PWC has a stream id different from this
	 * object's, so shared content is not counted twice. E.g. total 300, PWC stream "c2" of 500 vs
	 * own "c1", add gives 800, subtract gives 0 after clamping. The property is written back in
	 * every case.
	 */
	public void addOrSubtractVersionSeriesContentSize(ObjectDataMongo pwcDataMongo, boolean add) {
		BigInteger versionSeriesContentLength = (BigInteger) getFirstValueOrNullIncludeOriginalData("sap:versionSeriesContentLength");
		if (versionSeriesContentLength == null || versionSeriesContentLength.longValue() < 0) {         
			versionSeriesContentLength = BigInteger.ZERO;
		}
		String pwcContentStreamId = (String) pwcDataMongo.getFirstValueOrNullIncludeOriginalData(PropertyIds.CONTENT_STREAM_ID);
		String thisContentStreamId = (String) getFirstValueOrNullIncludeOriginalData(PropertyIds.CONTENT_STREAM_ID);
		if (pwcContentStreamId != null && !pwcContentStreamId.equals(thisContentStreamId)) {
			BigInteger pwcContentLength = (BigInteger) pwcDataMongo.getFirstValueOrNullIncludeOriginalData(PropertyIds.CONTENT_STREAM_LENGTH);
			if (pwcContentLength != null && pwcContentLength.longValue() > 0) {
				if (add) {
					versionSeriesContentLength = versionSeriesContentLength.add(pwcContentLength);
				} else {
					versionSeriesContentLength = versionSeriesContentLength.subtract(pwcContentLength);
				}
			}
			if (versionSeriesContentLength.longValue() < 0) {         
				versionSeriesContentLength = BigInteger.ZERO;
			}
		}
		PropertyIntegerMongo prop = DefaultPropertyFactory.createVersionSeriesContentLengthProp(versionSeriesContentLength);
		setProperty(prop);
	}

	/**
	 * Subtracts the old size only when the old stream id differs from the current one and the size
	 * is positive, then adds a positive new size. E.g. total 1000, old "c1" of 300, current "c2",
	 * new 400 gives 1100; results below zero become 0.
	 */
	public void adaptVersionSeriesContentSize(String oldContentId, BigInteger oldContentSize, Long newContentSize) {
		BigInteger versionSeriesContentLength = (BigInteger) getFirstValueOrNullIncludeOriginalData("sap:versionSeriesContentLength");
		if (versionSeriesContentLength == null || versionSeriesContentLength.longValue() < 0) {         
			versionSeriesContentLength = BigInteger.ZERO;
		}
		String thisContentStreamId = (String) getFirstValueOrNullIncludeOriginalData(PropertyIds.CONTENT_STREAM_ID);
		if (oldContentId != null && !oldContentId.equals(thisContentStreamId) &&
				(oldContentSize != null && oldContentSize.longValue() > 0)) {
			versionSeriesContentLength = versionSeriesContentLength.subtract(oldContentSize);
		}
		if (newContentSize != null && newContentSize > 0) {
			versionSeriesContentLength = versionSeriesContentLength.add(BigInteger.valueOf(newContentSize));
		}
		if (versionSeriesContentLength.longValue() < 0) {         
			versionSeriesContentLength = BigInteger.ZERO;
		}
		PropertyIntegerMongo prop = DefaultPropertyFactory.createVersionSeriesContentLengthProp(versionSeriesContentLength);
		setProperty(prop);
	}

	/**
	 * Negative sizes are stored as 0.
	 */
	public void setVersionSeriesContentSize(long newSize) {
		if (newSize < 0) {
			newSize = 0;
		}
		PropertyIntegerMongo prop = DefaultPropertyFactory.createVersionSeriesContentLengthProp(BigInteger.valueOf(newSize));
		setProperty(prop);
	}

	/**
	 * Starts with this object's content, then follows "sap:nextVersionId" through oldVersionList
	 * by a linear search at each step. It stops when the next id is not in the list or the list is
	 * null. E.g. own c1=100, then v2 with c1 (already counted), then v3 with c3=200 gives 300.
	 */
	public long computeResultingVersionSeriesContentSize(List<ObjectDataMongo> oldVersionList, String idOfOldVersionToDelete) {
		long resultSize = 0;
		HashSet<String> addedContentIds = new HashSet<String>();
		BigInteger contentStreamLength = (BigInteger) getFirstValueOrNull(PropertyIds.CONTENT_STREAM_LENGTH);
		if (contentStreamLength != null && contentStreamLength.longValue() > 0) {
			resultSize += contentStreamLength.longValue();
			String addedContentId = (String) getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
			addedContentIds.add(addedContentId);
		}
		String nextVersionId = (String) getFirstValueOrNull("sap:nextVersionId");
		while (nextVersionId != null) {
			ObjectDataMongo nextObject = null;
			Iterator<ObjectDataMongo> iterator = oldVersionList == null ? null : oldVersionList.iterator();
			if (iterator != null) {
				while (iterator.hasNext()) {
					ObjectDataMongo next = iterator.next();
					if (next.getId().equals(nextVersionId)) {
						nextObject = next;
						break;
					}
				}
			}
			nextVersionId = null;
			// if no next object given (might have been deleted), no next version id can be read
			if (nextObject != null) {
				nextVersionId = (String) nextObject.getFirstValueOrNull("sap:nextVersionId");
				String nextContentStreamId = (String) nextObject.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
				// The version being deleted is skipped for size, but its next version id was
				// already read, so the chain continues past it.
				if (!nextObject.getId().equals(idOfOldVersionToDelete) && nextContentStreamId != null &&
						!addedContentIds.contains(nextContentStreamId)) {
					BigInteger tmpStreamLength = (BigInteger) nextObject.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_LENGTH);
					if (tmpStreamLength != null && tmpStreamLength.longValue() > 0) {
						resultSize += tmpStreamLength.longValue();
						addedContentIds.add(nextContentStreamId);
					}
				}
			}
		}
		return resultSize;
	}
		
	/**
	 * Same counting as above, but over the whole list in its order without following version
	 * links; streams with a null id or a non-positive length are skipped.
	 */
	public long computeVersionSeriesContentSize(List<ObjectDataMongo> pwcAndVersionsList) {
		long resultSize = 0;
		HashSet<String> addedContentIds = new HashSet<String>();
		BigInteger contentStreamLength = (BigInteger) getFirstValueOrNull(PropertyIds.CONTENT_STREAM_LENGTH);
		if (contentStreamLength != null && contentStreamLength.longValue() > 0) {
			resultSize += contentStreamLength.longValue();
			String addedContentId = (String) getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
			addedContentIds.add(addedContentId);
		}
		if (pwcAndVersionsList != null) {
			Iterator<ObjectDataMongo> iterator = pwcAndVersionsList.iterator();
			while (iterator.hasNext()) {
				ObjectDataMongo nextObject = iterator.next();
				String nextContentId = (String) nextObject.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
				if (nextContentId != null && !addedContentIds.contains(nextContentId)) {
					BigInteger nextContentLength = (BigInteger) nextObject.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_LENGTH);
					if (nextContentLength != null && nextContentLength.longValue() > 0) {
						resultSize += nextContentLength.longValue();
						addedContentIds.add(nextContentId);
					}
				}
			}
		}
		return resultSize;
	}

	public void removeVersionSeriesContentSize() {
		removeProperty("sap:versionSeriesContentLength");
	}

	public Boolean getSearchPathPropagate() {
		return searchPathPropagate;
	}

	public void setSearchPathPropagate(Boolean propagate) {
		this.searchPathPropagate = propagate;
	}

	public List<String> getSearchPath() {
		return searchPath;
	}

	public void setSearchPath(List<String> searchPath) {
		this.searchPath = searchPath;
	}

	public void setNoAclStored() {
		this.noAclStored = true;
	}
	
	public boolean isNoAclStored() {
		return this.noAclStored;
	}
}
