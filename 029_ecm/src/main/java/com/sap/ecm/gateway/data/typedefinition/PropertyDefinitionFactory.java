/*
 * Builds a fixed set of property definitions, keyed by property id, and hands them out on request.
 * When the class is initialized, each private create method runs twice, once with inherited false
 * and once with true, and each result is stored in a static final field. Every known id therefore
 * has exactly two instances for the life of the class. getPredefinedProperty matches the requested
 * id against a fixed if/else chain, returns the inherited or plain instance of the match, and
 * returns null otherwise. Each create method builds the typed definition with its id, sets
 * inherited, required, updatability and cardinality, sometimes queryable and orderable, and calls
 * setImutable last.
 */
package com.sap.ecm.gateway.data.typedefinition;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.Updatability;

/**
 * The suppression covers raw-type warnings anywhere in this class's fields and methods, not just
 * one member.
 */
@SuppressWarnings({"rawtypes"})
public class PropertyDefinitionFactory {

	// Each property is held as a pair of fields: the plain field comes from its create method
	// called with false, the _INHERITED field from the same method called with true. Java runs
	// these initializers in textual order on first use of the class. The create methods read no
	// static fields, so the order makes no difference now. An initializer that read a field
	// declared below it would see null.
	private final static PropertyIdDefinitionMongo ALLOWED_CHILD_OBJECT_TYPE_IDS = createAllowedChildObjectTypeIdsPropDef(false);
	private final static PropertyIdDefinitionMongo ALLOWED_CHILD_OBJECT_TYPE_IDS_INHERITED = createAllowedChildObjectTypeIdsPropDef(true);
	private final static PropertyIdDefinitionMongo BASE_TYPE_ID =  createBaseTypeIdPropDef(false);
	private final static PropertyIdDefinitionMongo BASE_TYPE_ID_INHERITED =  createBaseTypeIdPropDef(true);
	// Ids with a "sap:" or "cmis:rm_" prefix, like this one, are written as string literals rather
	// than taken from PropertyIds. Each literal appears both in its create method and in the
	// lookup chain. The two copies must stay identical, or the lookup can never return these
	// fields.
	private final static PropertyDateTimeDefinitionMongo BLOCK_DATE =  createBlockDatePropDef(false);
	private final static PropertyDateTimeDefinitionMongo BLOCK_DATE_INHERITED =  createBlockDatePropDef(true);
	private final static PropertyStringDefinitionMongo CHANGE_TOKEN =  createChangeTokenPropDef(false);
	private final static PropertyStringDefinitionMongo CHANGE_TOKEN_INHERITED =  createChangeTokenPropDef(true);
	private final static PropertyStringDefinitionMongo CHECKIN_COMMENT = createCheckingCommentPropDef(false);
	private final static PropertyStringDefinitionMongo CHECKIN_COMMENT_INHERITED = createCheckingCommentPropDef(true);
	private final static PropertyStringDefinitionMongo CONTENT_STREAM_FILE_NAME = createContentStreamFileNamePropDef(false);
	private final static PropertyStringDefinitionMongo CONTENT_STREAM_FILE_NAME_INHERITED = createContentStreamFileNamePropDef(true);
	private final static PropertyIdDefinitionMongo CONTENT_STREAM_ID =  createContentStreamIdPropDef(false);
	private final static PropertyIdDefinitionMongo CONTENT_STREAM_ID_INHERITED =  createContentStreamIdPropDef(true);
	private final static PropertyIntegerDefinitionMongo CONTENT_STREAM_LENGTH =  createContentStreamLengthPropDef(false);
	private final static PropertyIntegerDefinitionMongo CONTENT_STREAM_LENGTH_INHERITED =  createContentStreamLengthPropDef(true);
	private final static PropertyStringDefinitionMongo CONTENT_STREAM_MIME_TYPE =  createContentStreamMimeTypePropDef(false);
	private final static PropertyStringDefinitionMongo CONTENT_STREAM_MIME_TYPE_INHERITED =  createContentStreamMimeTypePropDef(true);
	private final static PropertyStringDefinitionMongo CREATED_BY =  createCreatedByPropDef(false);
	private final static PropertyStringDefinitionMongo CREATED_BY_INHERITED =  createCreatedByPropDef(true);
	private final static PropertyDateTimeDefinitionMongo CREATION_DATE =  createCreationDatePropDef(false);
	private final static PropertyDateTimeDefinitionMongo CREATION_DATE_INHERITED =  createCreationDatePropDef(true);
	// OBJECT_ID comes from createIdPropDef, whose name does not follow the field name the way the
	// other builders do.
	private final static PropertyIdDefinitionMongo OBJECT_ID =  createIdPropDef(false);
	private final static PropertyIdDefinitionMongo OBJECT_ID_INHERITED =  createIdPropDef(true);
	private final static PropertyBooleanDefinitionMongo IS_IMMUTABLE =  createIsImmutablePropDef(false);
	private final static PropertyBooleanDefinitionMongo IS_IMMUTABLE_INHERITED =  createIsImmutablePropDef(true);
	private final static PropertyStringDefinitionMongo DESCRIPTION =  createDescriptionPropDef(false);
	private final static PropertyStringDefinitionMongo DESCRIPTION_INHERITED =  createDescriptionPropDef(true);
	private final static PropertyIntegerDefinitionMongo VERSION_SERIES_CONTENT_LENGTH =  createVersionSeriesContentLengthPropDef(false);
	private final static PropertyIntegerDefinitionMongo VERSION_SERIES_CONTENT_LENGTH_INHERITED =  createVersionSeriesContentLengthPropDef(true);
	private final static PropertyStringDefinitionMongo CONTENT_STREAM_HASH =  createContentStreamHashPropDef(false);
	private final static PropertyStringDefinitionMongo CONTENT_STREAM_HASH_INHERITED =  createContentStreamHashPropDef(true);
	private final static PropertyBooleanDefinitionMongo NO_FULL_TEXT =  createNoFullTextPropDef(false);
	private final static PropertyBooleanDefinitionMongo NO_FULL_TEXT_INHERITED =  createNoFullTextPropDef(true);
	private final static PropertyStringDefinitionMongo NO_FULL_TEXT_ERROR =  createNoFullTextErrorPropDef(false);
	private final static PropertyStringDefinitionMongo NO_FULL_TEXT_ERROR_INHERITED =  createNoFullTextErrorPropDef(true);
	private final static PropertyIntegerDefinitionMongo IDENT =  createIdentPropDef(false);
	private final static PropertyIntegerDefinitionMongo IDENT_INHERITED =  createIdentPropDef(true);
	private final static PropertyBooleanDefinitionMongo CMIS_IS_PRIVATE_WORKING_COPY =  createCmisIsPrivateWorkingCopyPropDef(false);
	private final static PropertyBooleanDefinitionMongo CMIS_IS_PRIVATE_WORKING_COPY_INHERITED =  createCmisIsPrivateWorkingCopyPropDef(true);
	private final static PropertyBooleanDefinitionMongo IS_LATEST_MAJOR_VERSION =  createIsLatestMajorVersionPropDef(false);
	private final static PropertyBooleanDefinitionMongo IS_LATEST_MAJOR_VERSION_INHERITED =  createIsLatestMajorVersionPropDef(true);
	private final static PropertyBooleanDefinitionMongo IS_LATEST_VERSION =  createIsLatestVersionPropDef(false);
	private final static PropertyBooleanDefinitionMongo IS_LATEST_VERSION_INHERITED =  createIsLatestVersionPropDef(true);
	private final static PropertyBooleanDefinitionMongo IS_MAJOR_VERSION =  createIsMajorVersionPropDef(false);
	private final static PropertyBooleanDefinitionMongo IS_MAJOR_VERSION_INHERITED =  createIsMajorVersionPropDef(true);
	private final static PropertyBooleanDefinitionMongo IS_PWC =  createIsPwcPropDef(false);
	private final static PropertyBooleanDefinitionMongo IS_PWC_INHERITED =  createIsPwcPropDef(true);
	private final static PropertyBooleanDefinitionMongo IS_VERSION_SERIES_CHECKED_OUT =  createIsVersionSeriesCheckedOutPropDef(false);
	private final static PropertyBooleanDefinitionMongo IS_VERSION_SERIES_CHECKED_OUT_INHERITED =  createIsVersionSeriesCheckedOutPropDef(true);
	private final static PropertyDateTimeDefinitionMongo LAST_MODIFICATION_DATE =  createLastModificationDatePropDef(false);
	private final static PropertyDateTimeDefinitionMongo LAST_MODIFICATION_DATE_INHERITED =  createLastModificationDatePropDef(true);
	private final static PropertyStringDefinitionMongo LAST_MODIFIED_BY =  createLastModifiedByPropDef(false);
	private final static PropertyStringDefinitionMongo LAST_MODIFIED_BY_INHERITED =  createLastModifiedByPropDef(true);
	private final static PropertyStringDefinitionMongo NAME =  createNamePropDef(false);
	private final static PropertyStringDefinitionMongo NAME_INHERITED =  createNamePropDef(true);
	private final static PropertyIdDefinitionMongo NEXT_VERSION_ID =  createNextVersionIdPropDef(false);
	private final static PropertyIdDefinitionMongo NEXT_VERSION_ID_INHERITED =  createNextVersionIdPropDef(true);
	// OBJECT_TYPE_ID and NAME are the only definitions built with required set to true.
	// OBJECT_TYPE_ID is also the only one with ONCREATE updatability.
	private final static PropertyIdDefinitionMongo OBJECT_TYPE_ID =  createObjectTypeIdPropDef(false);
	private final static PropertyIdDefinitionMongo OBJECT_TYPE_ID_INHERITED =  createObjectTypeIdPropDef(true);
	private final static PropertyIdDefinitionMongo PARENT_ID =  createParentIdPropDef(false);
	private final static PropertyIdDefinitionMongo PARENT_ID_INHERITED =  createParentIdPropDef(true);
	private final static PropertyStringDefinitionMongo OWNER =  createOwnerPropDef(false);
	private final static PropertyStringDefinitionMongo OWNER_INHERITED =  createOwnerPropDef(true);
	private final static PropertyIdDefinitionMongo PARENT_IDS =  createParentIdsPropDef(false);
	private final static PropertyIdDefinitionMongo PARENT_IDS_INHERITED =  createParentIdsPropDef(true);
	private final static PropertyStringDefinitionMongo PATH =  createPathPropDef(false);
	private final static PropertyStringDefinitionMongo PATH_INHERITED =  createPathPropDef(true);
	// TAGS and HOLD_IDS are the multi-valued string definitions that are read-write;
	// CONTENT_STREAM_HASH is multi-valued but read-only.
	private final static PropertyStringDefinitionMongo TAGS =  createTagsPropDef(false);
	private final static PropertyStringDefinitionMongo TAGS_INHERITED =  createTagsPropDef(true);
	private final static PropertyStringDefinitionMongo VERSION_LABEL =  createVersionLabelPropDef(false);
	private final static PropertyStringDefinitionMongo VERSION_LABEL_INHERITED =  createVersionLabelPropDef(true);
	private final static PropertyStringDefinitionMongo VERSION_SERIES_CHECKED_OUT_BY =  createVersionSeriesCheckedOutByPropDef(false);
	private final static PropertyStringDefinitionMongo VERSION_SERIES_CHECKED_OUT_BY_INHERITED =  createVersionSeriesCheckedOutByPropDef(true);
	private final static PropertyIdDefinitionMongo VERSION_SERIES_CHECKED_OUT_ID =  createVersionSeriesCheckedOutIdPropDef(false);
	private final static PropertyIdDefinitionMongo VERSION_SERIES_CHECKED_OUT_ID_INHERITED =  createVersionSeriesCheckedOutIdPropDef(true);
	private final static PropertyIdDefinitionMongo VERSION_SERIES_ID =  createVersionSeriesIdPropDef(false);
	private final static PropertyIdDefinitionMongo VERSION_SERIES_ID_INHERITED =  createVersionSeriesIdPropDef(true);
	// The three retention date pairs below are all read-write DateTime definitions. Only
	// START_OF_RETENTION is built as neither queryable nor orderable.
	private final static PropertyDateTimeDefinitionMongo EXPIRATION_DATE =  createExpirationDatePropDef(false);
	private final static PropertyDateTimeDefinitionMongo EXPIRATION_DATE_INHERITED =  createExpirationDatePropDef(true);
	private final static PropertyDateTimeDefinitionMongo START_OF_RETENTION =  createStartOfRetentionPropDef(false);
	private final static PropertyDateTimeDefinitionMongo START_OF_RETENTION_INHERITED =  createStartOfRetentionPropDef(true);
	private final static PropertyDateTimeDefinitionMongo DESTRUCTION_DATE =  createDestructionDatePropDef(false);
	private final static PropertyDateTimeDefinitionMongo DESTRUCTION_DATE_INHERITED =  createDestructionDatePropDef(true);
	private final static PropertyIdDefinitionMongo SECONDARY_OBJECT_TYPE_IDS =  createSecondaryObjectTypeIdsPropDef(false);
	private final static PropertyIdDefinitionMongo SECONDARY_OBJECT_TYPE_IDS_INHERITED =  createSecondaryObjectTypeIdsPropDef(true);
	private final static PropertyStringDefinitionMongo HOLD_IDS =  createHoldIdsPropDef(false);
	private final static PropertyStringDefinitionMongo HOLD_IDS_INHERITED =  createHoldIdsPropDef(true);


	// Returns the shared definition for the given property id: the _INHERITED instance when
	// inherited is true, the plain one otherwise. Matching uses String.equals, so it is exact and
	// case-sensitive. A null typeId throws NullPointerException at the first comparison. Any id
	// not in the chain returns null, which callers must handle. Example:
	// getPredefinedProperty(PropertyIds.NAME, true) passes the earlier branches, matches NAME and
	// returns NAME_INHERITED, which is inherited, required, single-valued, read-write, queryable
	// and orderable. A second identical call returns that same object rather than a new one.
	public static AbstractPropertyDefinitionMongo<?> getPredefinedProperty(String typeId, boolean inherited) {

		// Branches are tested top to bottom with one equals call each, so ids near the end, such
		// as the retention ids, cost the most comparisons. Every id appears in exactly one branch,
		// so reordering the branches changes only the cost, not which field is returned.
		if (typeId.equals(PropertyIds.ALLOWED_CHILD_OBJECT_TYPE_IDS)) {
			// Each branch makes the same two-way choice: true selects the field built with the
			// create method's true argument, false the one built with false.
			if(inherited){
				return ALLOWED_CHILD_OBJECT_TYPE_IDS_INHERITED;
			}else{
				return ALLOWED_CHILD_OBJECT_TYPE_IDS;
			}
		} else if (typeId.equals(PropertyIds.BASE_TYPE_ID)) {
			if(inherited){
				return BASE_TYPE_ID_INHERITED;
			}else{
				return BASE_TYPE_ID;
			}
		} else if (typeId.equals("sap:blockdate")) {
			if(inherited){
				return BLOCK_DATE_INHERITED;
			}else{
				return BLOCK_DATE;
			}
		} else if (typeId.equals(PropertyIds.CHANGE_TOKEN)) {
			if(inherited){
				return CHANGE_TOKEN_INHERITED;
			}else{
				return CHANGE_TOKEN;
			}
		} else if (typeId.equals(PropertyIds.CHECKIN_COMMENT)) {
			if(inherited){
				return CHECKIN_COMMENT_INHERITED;
			}else{
				return CHECKIN_COMMENT;
			}
		} else if (typeId.equals(PropertyIds.CONTENT_STREAM_FILE_NAME)) {
			if(inherited){
				return CONTENT_STREAM_FILE_NAME_INHERITED;
			}else{
				return CONTENT_STREAM_FILE_NAME;
			}
		} else if (typeId.equals(PropertyIds.CONTENT_STREAM_ID)) {
			if(inherited){
				return CONTENT_STREAM_ID_INHERITED;
			}else{
				return CONTENT_STREAM_ID;
			}
		} else if (typeId.equals(PropertyIds.CONTENT_STREAM_LENGTH)) {
			if(inherited){
				return CONTENT_STREAM_LENGTH_INHERITED;
			}else{
				return CONTENT_STREAM_LENGTH;
			}
		} else if (typeId.equals(PropertyIds.CONTENT_STREAM_MIME_TYPE)) {
			if(inherited){
				return CONTENT_STREAM_MIME_TYPE_INHERITED;
			}else{
				return CONTENT_STREAM_MIME_TYPE;
			}
		} else if (typeId.equals(PropertyIds.CREATED_BY)) {
			if(inherited){
				return CREATED_BY_INHERITED;
			}else{
				return CREATED_BY;
			}
		} else if (typeId.equals(PropertyIds.CREATION_DATE)) {
			if(inherited){
				return CREATION_DATE_INHERITED;
			}else{
				return CREATION_DATE;
			}
		} else if (typeId.equals(PropertyIds.OBJECT_ID)) {
			if(inherited){
				return OBJECT_ID_INHERITED;
			}else{
				return OBJECT_ID;
			}
		} else if (typeId.equals(PropertyIds.IS_IMMUTABLE)) {
			if(inherited){
				return IS_IMMUTABLE_INHERITED;
			}else{
				return IS_IMMUTABLE;
			}
		} else if (typeId.equals(PropertyIds.DESCRIPTION)) {
			if(inherited){
				return DESCRIPTION_INHERITED;
			}else{
				return DESCRIPTION;
			}
		} else if (typeId.equals("sap:versionSeriesContentLength")) {
			if(inherited){
				return VERSION_SERIES_CONTENT_LENGTH_INHERITED;
			}else{
				return VERSION_SERIES_CONTENT_LENGTH;
			}
		} else if (typeId.equals(PropertyIds.CONTENT_STREAM_HASH)) {
			if(inherited){
				return CONTENT_STREAM_HASH_INHERITED;
			}else{
				return CONTENT_STREAM_HASH;
			}
		} else if (typeId.equals("sap:noFullText")) {
			if(inherited){
				return NO_FULL_TEXT_INHERITED;
			}else{
				return NO_FULL_TEXT;
			}
		} else if (typeId.equals("sap:noFullTextErr")) {
			if(inherited){
				return NO_FULL_TEXT_ERROR_INHERITED;
			}else{
				return NO_FULL_TEXT_ERROR;
			}
		} else if (typeId.equals("sap:ident")) {
			if(inherited){
				return IDENT_INHERITED;
			}else{
				return IDENT;
			}
		} else if (typeId.equals(PropertyIds.IS_PRIVATE_WORKING_COPY)) {
			if(inherited){
				return CMIS_IS_PRIVATE_WORKING_COPY_INHERITED;
			}else{
				return CMIS_IS_PRIVATE_WORKING_COPY;
			}
		} else if (typeId.equals(PropertyIds.IS_LATEST_MAJOR_VERSION)) {
			if(inherited){
				return IS_LATEST_MAJOR_VERSION_INHERITED;
			}else{
				return IS_LATEST_MAJOR_VERSION;
			}
		} else if (typeId.equals(PropertyIds.IS_LATEST_VERSION)) {
			if(inherited){
				return IS_LATEST_VERSION_INHERITED;
			}else{
				return IS_LATEST_VERSION;
			}
		} else if (typeId.equals(PropertyIds.IS_MAJOR_VERSION)) {
			if(inherited){
				return IS_MAJOR_VERSION_INHERITED;
			}else{
				return IS_MAJOR_VERSION;
			}
		} else if (typeId.equals("sap:ispwc")) {
			if(inherited){
				return IS_PWC_INHERITED;
			}else{
				return IS_PWC;
			}
		} else if (typeId.equals(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT)) {
			if(inherited){
				return IS_VERSION_SERIES_CHECKED_OUT_INHERITED;
			}else{
				return IS_VERSION_SERIES_CHECKED_OUT;
			}
		} else if (typeId.equals(PropertyIds.LAST_MODIFICATION_DATE)) {
			if(inherited){
				return LAST_MODIFICATION_DATE_INHERITED;
			}else{
				return LAST_MODIFICATION_DATE;
			}
		} else if (typeId.equals(PropertyIds.LAST_MODIFIED_BY)) {
			if(inherited){
				return LAST_MODIFIED_BY_INHERITED;
			}else{
				return LAST_MODIFIED_BY;
			}
		} else if (typeId.equals(PropertyIds.NAME)) {
			if(inherited){
				return NAME_INHERITED;
			}else{
				return NAME;
			}
		} else if (typeId.equals("sap:nextVersionId")) {
			if(inherited){
				return NEXT_VERSION_ID_INHERITED;
			}else{
				return NEXT_VERSION_ID;
			}
		} else if (typeId.equals(PropertyIds.OBJECT_TYPE_ID)) {
			if(inherited){
				return OBJECT_TYPE_ID_INHERITED;
			}else{
				return OBJECT_TYPE_ID;
			}
		} else if (typeId.equals(PropertyIds.PARENT_ID)) {
			if(inherited){
				return PARENT_ID_INHERITED;
			}else{
				return PARENT_ID;
			}
		} else if (typeId.equals("sap:owner")) {
			if(inherited){
				return OWNER_INHERITED;
			}else{
				return OWNER;
			}
		} else if (typeId.equals("sap:parentIds")) {
			if(inherited){
				return PARENT_IDS_INHERITED;
			}else{
				return PARENT_IDS;
			}
		} else if (typeId.equals(PropertyIds.PATH)) {
			if(inherited){
				return PATH_INHERITED;
			}else{
				return PATH;
			}
		} else if (typeId.equals("sap:tags")) {
			if(inherited){
				return TAGS_INHERITED;
			}else{
				return TAGS;
			}
		} else if (typeId.equals(PropertyIds.VERSION_LABEL)) {
			if(inherited){
				return VERSION_LABEL_INHERITED;
			}else{
				return VERSION_LABEL;
			}
		} else if (typeId.equals(PropertyIds.VERSION_SERIES_CHECKED_OUT_BY)) {
			if(inherited){
				return VERSION_SERIES_CHECKED_OUT_BY_INHERITED;
			}else{
				return VERSION_SERIES_CHECKED_OUT_BY;
			}
		} else if (typeId.equals(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID)) {
			if(inherited){
				return VERSION_SERIES_CHECKED_OUT_ID_INHERITED;
			}else{
				return VERSION_SERIES_CHECKED_OUT_ID;
			}
		} else if (typeId.equals(PropertyIds.VERSION_SERIES_ID)) {
			if(inherited){
				return VERSION_SERIES_ID_INHERITED;
			}else{
				return VERSION_SERIES_ID;
			}
		} else if (typeId.equals("cmis:rm_expirationDate")) {
			if(inherited){
				return EXPIRATION_DATE_INHERITED;
			}else{
				return EXPIRATION_DATE;
			}
		} else if (typeId.equals("cmis:rm_startOfRetention")) {
			if(inherited){
				return START_OF_RETENTION_INHERITED;
			}else{
				return START_OF_RETENTION;
			}
		} else if (typeId.equals("cmis:rm_destructionDate")) {
			if(inherited){
				return DESTRUCTION_DATE_INHERITED;
			}else{
				return DESTRUCTION_DATE;
			}
		} else if (typeId.equals("cmis:secondaryObjectTypeIds")) {
			if(inherited){
				return SECONDARY_OBJECT_TYPE_IDS_INHERITED;
			}else{
				return SECONDARY_OBJECT_TYPE_IDS;
			}
		} else if (typeId.equals("cmis:rm_holdIds")) {
			if(inherited){
				return HOLD_IDS_INHERITED;
			}else{
				return HOLD_IDS;
			}
		} else {
			// Reached for any id not listed above. Nothing is created on demand, so supporting a
			// new id takes a new field pair, a create method and a branch here.
			return null;
		}
	}


	// Hold ids are a multi-valued, read-write string definition, queryable and orderable. It is
	// the only multi-valued definition here that sets orderable to true.
	private static PropertyStringDefinitionMongo createHoldIdsPropDef(boolean inherited) {
		PropertyStringDefinitionMongo def = new PropertyStringDefinitionMongo("cmis:rm_holdIds");
		def.setInherited(inherited);
		def.setRequired(false);
		def.setUpdatability(Updatability.READWRITE);
		def.setCardinality(Cardinality.MULTI);
		def.setQueryable(true);
		def.setOrderable(true);
		// Every create method calls setImutable as its final step, after all other setters. Any
		// new setting belongs above this call to keep that order.
		def.setImutable();
		return def;
	}
	// Secondary object type ids are a multi-valued, read-write id definition, queryable but
	// explicitly not orderable.
	private static PropertyIdDefinitionMongo createSecondaryObjectTypeIdsPropDef(boolean inherited) {
		PropertyIdDefinitionMongo def = new PropertyIdDefinitionMongo("cmis:secondaryObjectTypeIds");
		def.setInherited(inherited);
		def.setRequired(false);
		def.setUpdatability(Updatability.READWRITE);
		def.setCardinality(Cardinality.MULTI);
		def.setQueryable(true);
		def.setOrderable(false);
		def.setImutable();
		return def;
	}
	// Destruction date is a single-valued, read-write DateTime definition, queryable and
	// orderable. Its settings match createExpirationDatePropDef except for the id.
	private static PropertyDateTimeDefinitionMongo createDestructionDatePropDef(boolean inherited) {
		PropertyDateTimeDefinitionMongo def = new PropertyDateTimeDefinitionMongo("cmis:rm_destructionDate");
		def.setInherited(inherited);
		def.setRequired(false);
		def.setUpdatability(Updatability.READWRITE);
		def.setCardinality(Cardinality.SINGLE);
		def.setQueryable(true);
		def.setOrderable(true);
		def.setImutable();
		return def;
	}
	// Start of retention has the same settings as destruction date, except that queryable and
	// orderable are both set to false.
	private static PropertyDateTimeDefinitionMongo createStartOfRetentionPropDef(boolean inherited) {
		PropertyDateTimeDefinitionMongo def = new PropertyDateTimeDefinitionMongo("cmis:rm_startOfRetention");
		def.setInherited(inherited);
		def.setRequired(false);
		def.setUpdatability(Updatability.READWRITE);
		def.setCardinality(Cardinality.SINGLE);
		def.setQueryable(false);
		def.setOrderable(false);
		def.setImutable();
		return def;
	}
	// Expiration date is a single-valued, read-write DateTime definition, both queryable and
	// orderable, like destruction date.
	private static PropertyDateTimeDefinitionMongo createExpirationDatePropDef(boolean inherited) {
		PropertyDateTimeDefinitionMongo def = new PropertyDateTimeDefinitionMongo("cmis:rm_expirationDate");
		def.setInherited(inherited);
		def.setRequired(false);
		def.setUpdatability(Updatability.READWRITE);
		def.setCardinality(Cardinality.SINGLE);
		def.setQueryable(true);
		def.setOrderable(true);
		def.setImutable();
		return def;
	}
	// Allowed child object type ids are read-only and multi-valued. Queryable and orderable are
	// never set here, so they keep whatever default PropertyIdDefinitionMongo gives them.
	private static PropertyIdDefinitionMongo createAllowedChildObjectTypeIdsPropDef(boolean inherited) {
		PropertyIdDefinitionMongo acoti = new PropertyIdDefinitionMongo(PropertyIds.ALLOWED_CHILD_OBJECT_TYPE_IDS);
		acoti.setInherited(inherited);
		acoti.setRequired(false);
		acoti.setUpdatability(Updatability.READONLY);
		acoti.setCardinality(Cardinality.MULTI);
		acoti.setImutable();
		return acoti;
	}
	
	// Base type id is read-only and single-valued, with queryable and orderable both set to true.
	private static PropertyIdDefinitionMongo createBaseTypeIdPropDef(boolean inherited) {
		PropertyIdDefinitionMongo btid = new PropertyIdDefinitionMongo(PropertyIds.BASE_TYPE_ID);
		btid.setInherited(inherited);
		btid.setRequired(false);
		btid.setUpdatability(Updatability.READONLY);
		btid.setCardinality(Cardinality.SINGLE);
		btid.setQueryable(true);
		btid.setOrderable(true);
		btid.setImutable();
		return btid;
	}
	
	// Block date is a read-only, single-valued DateTime definition, with queryable and orderable
	// explicitly false.
	private static PropertyDateTimeDefinitionMongo createBlockDatePropDef(boolean inherited) {
		PropertyDateTimeDefinitionMongo def = new PropertyDateTimeDefinitionMongo("sap:blockdate");
		def.setInherited(inherited);
		def.setRequired(false);
		def.setUpdatability(Updatability.READONLY);
		def.setCardinality(Cardinality.SINGLE);
		def.setQueryable(false);
		def.setOrderable(false);
		def.setImutable();
		return def;
	}

	// Change token is a read-only, single-valued string. Like several builders below, it leaves
	// queryable and orderable at the class default.
	private static PropertyStringDefinitionMongo createChangeTokenPropDef(boolean inherited) {
		PropertyStringDefinitionMongo ct = new PropertyStringDefinitionMongo(PropertyIds.CHANGE_TOKEN);
		ct.setInherited(inherited);
		ct.setRequired(false);
		ct.setUpdatability(Updatability.READONLY);
		ct.setCardinality(Cardinality.SINGLE);
		ct.setImutable();
		return ct;
	}
	
	// Check-in comment is built the same way as the change token: read-only, single-valued, with
	// no queryable or orderable setting.
	private static PropertyStringDefinitionMongo createCheckingCommentPropDef(boolean inherited) {
		PropertyStringDefinitionMongo cc = new PropertyStringDefinitionMongo(PropertyIds.CHECKIN_COMMENT);
		cc.setInherited(inherited);
		cc.setRequired(false);
		cc.setUpdatability(Updatability.READONLY);
		cc.setCardinality(Cardinality.SINGLE);
		cc.setImutable();
		return cc;
	}
	
	// Content stream file name is read-only and single-valued. It sets neither queryable nor
	// orderable, unlike the MIME type builder further down.
	private static PropertyStringDefinitionMongo createContentStreamFileNamePropDef(boolean inherited) {
		PropertyStringDefinitionMongo csfn = new PropertyStringDefinitionMongo(PropertyIds.CONTENT_STREAM_FILE_NAME);
		csfn.setInherited(inherited);
		csfn.setRequired(false);
		csfn.setUpdatability(Updatability.READONLY);
		csfn.setCardinality(Cardinality.SINGLE);
		csfn.setImutable();
		return csfn;
	}
	
	// Content stream id is a read-only, single-valued id definition with queryable and orderable
	// left at default.
	private static PropertyIdDefinitionMongo createContentStreamIdPropDef(boolean inherited) {
		PropertyIdDefinitionMongo csid = new PropertyIdDefinitionMongo(PropertyIds.CONTENT_STREAM_ID);
		csid.setInherited(inherited);
		csid.setRequired(false);
		csid.setUpdatability(Updatability.READONLY);
		csid.setCardinality(Cardinality.SINGLE);
		csid.setImutable();
		return csid;
	}
	
	// Content stream length is a read-only, single-valued integer definition, queryable and
	// orderable. The next builder uses identical settings under a different id.
	private static PropertyIntegerDefinitionMongo createContentStreamLengthPropDef(boolean inherited) {
		PropertyIntegerDefinitionMongo csl = new PropertyIntegerDefinitionMongo(PropertyIds.CONTENT_STREAM_LENGTH);
		csl.setInherited(inherited);
		csl.setRequired(false);
		csl.setUpdatability(Updatability.READONLY);
		csl.setCardinality(Cardinality.SINGLE);
		csl.setQueryable(true);
		csl.setOrderable(true);
		csl.setImutable();
		return csl;
	}
	// Version series content length has the same settings as content stream length, including
	// queryable and orderable true. Only the id differs.
	private static PropertyIntegerDefinitionMongo createVersionSeriesContentLengthPropDef(boolean inherited) {
		PropertyIntegerDefinitionMongo csl = new PropertyIntegerDefinitionMongo("sap:versionSeriesContentLength");
		csl.setInherited(inherited);
		csl.setRequired(false);
		csl.setUpdatability(Updatability.READONLY);
		csl.setCardinality(Cardinality.SINGLE);
		csl.setQueryable(true);
		csl.setOrderable(true);
		csl.setImutable();
		return csl;
	}

	// Content stream MIME type is a read-only, single-valued string, queryable and orderable.
	private static PropertyStringDefinitionMongo createContentStreamMimeTypePropDef(boolean inherited) {
		PropertyStringDefinitionMongo csmt = new PropertyStringDefinitionMongo(PropertyIds.CONTENT_STREAM_MIME_TYPE);
		csmt.setInherited(inherited);
		csmt.setRequired(false);
		csmt.setUpdatability(Updatability.READONLY);
		csmt.setCardinality(Cardinality.SINGLE);
		csmt.setQueryable(true);
		csmt.setOrderable(true);
		csmt.setImutable();
		return csmt;
	}
	// Created-by is a read-only, single-valued string, queryable and orderable. Its settings match
	// last-modified-by except for the id.
	private static PropertyStringDefinitionMongo createCreatedByPropDef(boolean inherited) {
		PropertyStringDefinitionMongo cb = new PropertyStringDefinitionMongo(PropertyIds.CREATED_BY);
		cb.setInherited(inherited);
		cb.setRequired(false);
		cb.setUpdatability(Updatability.READONLY);
		cb.setCardinality(Cardinality.SINGLE);
		cb.setQueryable(true);
		cb.setOrderable(true);
		cb.setImutable();
		return cb;
	}
	
	// Creation date is a read-only, single-valued DateTime definition, queryable and orderable,
	// like last modification date.
	private static PropertyDateTimeDefinitionMongo createCreationDatePropDef(boolean inherited) {
		PropertyDateTimeDefinitionMongo cd = new PropertyDateTimeDefinitionMongo(PropertyIds.CREATION_DATE);
		cd.setInherited(inherited);
		cd.setRequired(false);
		cd.setUpdatability(Updatability.READONLY);
		cd.setCardinality(Cardinality.SINGLE);
		cd.setQueryable(true);
		cd.setOrderable(true);
		cd.setImutable();
		return cd;
	}
	
	// Object id is a read-only, single-valued id definition, queryable and orderable.
	private static PropertyIdDefinitionMongo createIdPropDef(boolean inherited) {
		PropertyIdDefinitionMongo oid = new PropertyIdDefinitionMongo(PropertyIds.OBJECT_ID);
		oid.setInherited(inherited);
		oid.setRequired(false);
		oid.setUpdatability(Updatability.READONLY);
		oid.setCardinality(Cardinality.SINGLE);
		oid.setQueryable(true);
		oid.setOrderable(true);
		oid.setImutable();
		return oid;
	}
	
	// Is-immutable is a read-only, single-valued boolean with no queryable or orderable setting.
	private static PropertyBooleanDefinitionMongo createIsImmutablePropDef(boolean inherited) {
		PropertyBooleanDefinitionMongo iim = new PropertyBooleanDefinitionMongo(PropertyIds.IS_IMMUTABLE);
		iim.setInherited(inherited);
		iim.setRequired(false);
		iim.setUpdatability(Updatability.READONLY);
		iim.setCardinality(Cardinality.SINGLE);
		iim.setImutable();
		return iim;
	}

	// Description is read-write and single-valued. Queryable is explicitly false, while orderable
	// is left at the class default.
	private static PropertyStringDefinitionMongo createDescriptionPropDef(boolean inherited) {
		PropertyStringDefinitionMongo def = new PropertyStringDefinitionMongo(PropertyIds.DESCRIPTION);
		def.setInherited(inherited);
		def.setRequired(false);
		def.setUpdatability(Updatability.READWRITE);
		def.setCardinality(Cardinality.SINGLE);
		def.setQueryable(false);
		def.setImutable();
		return def;
	}
	
	// Content stream hash is read-only and multi-valued. Queryable is set to false and orderable
	// is not set.
	private static PropertyStringDefinitionMongo createContentStreamHashPropDef(boolean inherited) {
		PropertyStringDefinitionMongo def = new PropertyStringDefinitionMongo(PropertyIds.CONTENT_STREAM_HASH);
		def.setInherited(inherited);
		def.setRequired(false);
		def.setUpdatability(Updatability.READONLY);
		def.setCardinality(Cardinality.MULTI);
		def.setQueryable(false);
		def.setImutable();
		return def;
	}
	
	// The no-full-text flag is a read-only, single-valued boolean. Queryable is true and orderable
	// is left at default.
	private static PropertyBooleanDefinitionMongo createNoFullTextPropDef(boolean inherited) {
		PropertyBooleanDefinitionMongo def = new PropertyBooleanDefinitionMongo("sap:noFullText");
		def.setInherited(inherited);
		def.setRequired(false);
		def.setUpdatability(Updatability.READONLY);
		def.setCardinality(Cardinality.SINGLE);
		def.setQueryable(true);
		def.setImutable();
		return def;
	}
	
	// The no-full-text error is a read-only, single-valued string, queryable, with orderable at
	// default. It pairs with the boolean built above.
	private static PropertyStringDefinitionMongo createNoFullTextErrorPropDef(boolean inherited) {
		PropertyStringDefinitionMongo propDef = new PropertyStringDefinitionMongo("sap:noFullTextErr");
		propDef.setInherited(inherited);
		propDef.setRequired(false);
		propDef.setUpdatability(Updatability.READONLY);
		propDef.setCardinality(Cardinality.SINGLE);
		propDef.setQueryable(true);
		propDef.setImutable();
		return propDef;
	}
	
	
	// Ident is a read-only, single-valued integer definition. It is queryable, but orderable is
	// not set, unlike the two content length integers.
	private static PropertyIntegerDefinitionMongo createIdentPropDef(boolean inherited) {
		PropertyIntegerDefinitionMongo ident = new PropertyIntegerDefinitionMongo("sap:ident");
		ident.setInherited(inherited);
		ident.setRequired(false);
		ident.setUpdatability(Updatability.READONLY);
		ident.setCardinality(Cardinality.SINGLE);
		ident.setQueryable(true);
		ident.setImutable();
		return ident;
	}
	
	
	// The OpenCMIS private working copy flag is a read-only, single-valued boolean with queryable
	// explicitly false.
	private static PropertyBooleanDefinitionMongo createCmisIsPrivateWorkingCopyPropDef(boolean inherited) {
		PropertyBooleanDefinitionMongo def = new PropertyBooleanDefinitionMongo(PropertyIds.IS_PRIVATE_WORKING_COPY);
		def.setInherited(inherited);
		def.setRequired(false);
		def.setUpdatability(Updatability.READONLY);
		def.setCardinality(Cardinality.SINGLE);
		def.setQueryable(false);
		def.setImutable();
		return def;
	}
	
	// Is-latest-major-version is a read-only, single-valued boolean. It leaves queryable and
	// orderable at default, as do the two version builders after it.
	private static PropertyBooleanDefinitionMongo createIsLatestMajorVersionPropDef(boolean inherited) {
		PropertyBooleanDefinitionMongo imv = new PropertyBooleanDefinitionMongo(PropertyIds.IS_LATEST_MAJOR_VERSION);
		imv.setInherited(inherited);
		imv.setRequired(false);
		imv.setUpdatability(Updatability.READONLY);
		imv.setCardinality(Cardinality.SINGLE);
		imv.setImutable();
		return imv;
	}
	
	// Is-latest-version uses the same settings as the other version flags: read-only,
	// single-valued, with no queryable or orderable setting.
	private static PropertyBooleanDefinitionMongo createIsLatestVersionPropDef(boolean inherited) {
		PropertyBooleanDefinitionMongo ilv = new PropertyBooleanDefinitionMongo(PropertyIds.IS_LATEST_VERSION);
		ilv.setInherited(inherited);
		ilv.setRequired(false);
		ilv.setUpdatability(Updatability.READONLY);
		ilv.setCardinality(Cardinality.SINGLE);
		ilv.setImutable();
		return ilv;
	}
	// Is-major-version is read-only, single-valued, and leaves queryable and orderable at default.
	private static PropertyBooleanDefinitionMongo createIsMajorVersionPropDef(boolean inherited) {
		PropertyBooleanDefinitionMongo imv = new PropertyBooleanDefinitionMongo(PropertyIds.IS_MAJOR_VERSION);
		imv.setInherited(inherited);
		imv.setRequired(false);
		imv.setUpdatability(Updatability.READONLY);
		imv.setCardinality(Cardinality.SINGLE);
		imv.setImutable();
		return imv;
	}

	// The "sap:ispwc" flag is a read-only, single-valued boolean. Unlike the OpenCMIS private
	// working copy builder, it also sets orderable to false explicitly.
	private static PropertyBooleanDefinitionMongo createIsPwcPropDef(boolean inherited) {
		PropertyBooleanDefinitionMongo def = new PropertyBooleanDefinitionMongo("sap:ispwc");
		def.setInherited(inherited);
		def.setRequired(false);
		def.setUpdatability(Updatability.READONLY);
		def.setCardinality(Cardinality.SINGLE);
		def.setQueryable(false);
		def.setOrderable(false);
		def.setImutable();
		return def;
	}

	// Is-version-series-checked-out is a read-only, single-valued boolean with queryable and
	// orderable left at default.
	private static PropertyBooleanDefinitionMongo createIsVersionSeriesCheckedOutPropDef(boolean inherited) {
		PropertyBooleanDefinitionMongo ivsco = new PropertyBooleanDefinitionMongo(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT);
		ivsco.setInherited(inherited);
		ivsco.setRequired(false);
		ivsco.setUpdatability(Updatability.READONLY);
		ivsco.setCardinality(Cardinality.SINGLE);
		ivsco.setImutable();
		return ivsco;
	}
	
	// Last modification date is a read-only, single-valued DateTime definition, queryable and
	// orderable.
	private static PropertyDateTimeDefinitionMongo createLastModificationDatePropDef(boolean inherited) {
		PropertyDateTimeDefinitionMongo lmd = new PropertyDateTimeDefinitionMongo(PropertyIds.LAST_MODIFICATION_DATE);
		lmd.setInherited(inherited);
		lmd.setRequired(false);
		lmd.setUpdatability(Updatability.READONLY);
		lmd.setCardinality(Cardinality.SINGLE);
		lmd.setQueryable(true);
		lmd.setOrderable(true);
		lmd.setImutable();
		return lmd;
	}
	
	// Last-modified-by is a read-only, single-valued string, queryable and orderable.
	private static PropertyStringDefinitionMongo createLastModifiedByPropDef(boolean inherited) {
		PropertyStringDefinitionMongo lmb = new PropertyStringDefinitionMongo(PropertyIds.LAST_MODIFIED_BY);
		lmb.setInherited(inherited);
		lmb.setRequired(false);
		lmb.setUpdatability(Updatability.READONLY);
		lmb.setCardinality(Cardinality.SINGLE);
		lmb.setQueryable(true);
		lmb.setOrderable(true);
		lmb.setImutable();
		return lmb;
	}
	
	// Name is one of the two required definitions and is read-write and single-valued, both
	// queryable and orderable. Here cardinality is set before updatability, the reverse of the
	// other builders.
	private static PropertyStringDefinitionMongo createNamePropDef(boolean inherited) {
		PropertyStringDefinitionMongo name = new PropertyStringDefinitionMongo(PropertyIds.NAME);
		name.setInherited(inherited);
		name.setRequired(true);
		name.setCardinality(Cardinality.SINGLE);
		name.setUpdatability(Updatability.READWRITE);
		name.setQueryable(true);
		name.setOrderable(true);
		name.setImutable();
		return name;
	}
	
	// Next version id is a read-only, single-valued id definition, with queryable and orderable
	// both explicitly false.
	private static PropertyIdDefinitionMongo createNextVersionIdPropDef(boolean inherited) {
		PropertyIdDefinitionMongo def = new PropertyIdDefinitionMongo("sap:nextVersionId");
		def.setInherited(inherited);
		def.setRequired(false);
		def.setUpdatability(Updatability.READONLY);
		def.setCardinality(Cardinality.SINGLE);
		def.setQueryable(false);
		def.setOrderable(false);
		def.setImutable();
		return def;
	}

	// Object type id is required, and its ONCREATE updatability is unique in this class. It is
	// single-valued, queryable and orderable.
	private static PropertyIdDefinitionMongo createObjectTypeIdPropDef(boolean inherited) {
		PropertyIdDefinitionMongo otid = new PropertyIdDefinitionMongo(PropertyIds.OBJECT_TYPE_ID);
		otid.setInherited(inherited);
		otid.setRequired(true);
		otid.setUpdatability(Updatability.ONCREATE);
		otid.setCardinality(Cardinality.SINGLE);
		otid.setQueryable(true);
		otid.setOrderable(true);
		otid.setImutable();
		return otid;
	}

	// Parent id is a read-only, single-valued id definition. It is queryable, with orderable left
	// at default.
	private static PropertyIdDefinitionMongo createParentIdPropDef(boolean inherited) {
		PropertyIdDefinitionMongo pid = new PropertyIdDefinitionMongo(PropertyIds.PARENT_ID);
		pid.setInherited(inherited);
		pid.setRequired(false);
		pid.setUpdatability(Updatability.READONLY);
		pid.setCardinality(Cardinality.SINGLE);
		pid.setQueryable(true);
		pid.setImutable();
		return pid;
	}

	// Owner is a read-write, single-valued string, queryable and orderable. It is the only
	// writable one among the user-name strings here.
	private static PropertyStringDefinitionMongo createOwnerPropDef(boolean inherited) {
		PropertyStringDefinitionMongo def = new PropertyStringDefinitionMongo("sap:owner");
		def.setInherited(inherited);
		def.setRequired(false);
		def.setUpdatability(Updatability.READWRITE);
		def.setCardinality(Cardinality.SINGLE);
		def.setQueryable(true);
		def.setOrderable(true);
		def.setImutable();
		return def;
	}
	// Parent ids are a read-only, multi-valued id definition, queryable but explicitly not
	// orderable.
	private static PropertyIdDefinitionMongo createParentIdsPropDef(boolean inherited) {
		PropertyIdDefinitionMongo def = new PropertyIdDefinitionMongo("sap:parentIds");
		def.setInherited(inherited);
		def.setRequired(false);
		def.setUpdatability(Updatability.READONLY);
		def.setCardinality(Cardinality.MULTI);
		def.setQueryable(true);
		def.setOrderable(false);
		def.setImutable();
		return def;
	}


	// Path is a read-only, single-valued string with queryable false and orderable left at
	// default.
	private static PropertyStringDefinitionMongo createPathPropDef(boolean inherited) {
		PropertyStringDefinitionMongo pth = new PropertyStringDefinitionMongo(PropertyIds.PATH);
		pth.setInherited(inherited);
		pth.setRequired(false);
		pth.setUpdatability(Updatability.READONLY);
		pth.setCardinality(Cardinality.SINGLE);
		pth.setQueryable(false);
		pth.setImutable();
		return pth;
	}
	
	// Tags are a read-write, multi-valued string definition, queryable but explicitly not
	// orderable, unlike hold ids.
	private static PropertyStringDefinitionMongo createTagsPropDef(boolean inherited) {
		PropertyStringDefinitionMongo def = new PropertyStringDefinitionMongo("sap:tags");
		def.setInherited(inherited);
		def.setRequired(false);
		def.setUpdatability(Updatability.READWRITE);
		def.setCardinality(Cardinality.MULTI);
		def.setQueryable(true);
		def.setOrderable(false);
		def.setImutable();
		return def;
	}

	// Version label is a read-only, single-valued string with queryable and orderable left at
	// default.
	private static PropertyStringDefinitionMongo createVersionLabelPropDef(boolean inherited) {
		PropertyStringDefinitionMongo vl = new PropertyStringDefinitionMongo(PropertyIds.VERSION_LABEL);
		vl.setInherited(inherited);
		vl.setRequired(false);
		vl.setUpdatability(Updatability.READONLY);
		vl.setCardinality(Cardinality.SINGLE);
		vl.setImutable();
		return vl;
	}
	
	// Version-series-checked-out-by is a read-only, single-valued string with no queryable or
	// orderable setting.
	private static PropertyStringDefinitionMongo createVersionSeriesCheckedOutByPropDef(boolean inherited) {
		PropertyStringDefinitionMongo vscob = new PropertyStringDefinitionMongo(PropertyIds.VERSION_SERIES_CHECKED_OUT_BY);
		vscob.setInherited(inherited);
		vscob.setRequired(false);
		vscob.setUpdatability(Updatability.READONLY);
		vscob.setCardinality(Cardinality.SINGLE);
		vscob.setImutable();
		return vscob;
	}

	// Version-series-checked-out id is a read-only, single-valued id definition with queryable and
	// orderable left at default.
	private static PropertyIdDefinitionMongo createVersionSeriesCheckedOutIdPropDef(boolean inherited) {
		PropertyIdDefinitionMongo vscoi = new PropertyIdDefinitionMongo(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID);
		vscoi.setInherited(inherited);
		vscoi.setRequired(false);
		vscoi.setUpdatability(Updatability.READONLY);
		vscoi.setCardinality(Cardinality.SINGLE);
		vscoi.setImutable();
		return vscoi;
	}
	
	// Version series id is read-only, single-valued and queryable. Calling toString on the String
	// constant yields the same id text that the lookup compares against.
	private static PropertyIdDefinitionMongo createVersionSeriesIdPropDef(boolean inherited) {
		PropertyIdDefinitionMongo vsi = new PropertyIdDefinitionMongo(PropertyIds.VERSION_SERIES_ID.toString());
		vsi.setInherited(inherited);
		vsi.setRequired(false);
		vsi.setUpdatability(Updatability.READONLY);
		vsi.setCardinality(Cardinality.SINGLE);
		vsi.setQueryable(true);
		vsi.setImutable();
		return vsi;
	}

}
