/*
 * Builds the fixed set of CMIS type definitions this repository exposes and hands them out through
 * static accessors. A static initializer runs extractPredefinedTypes once at class load. It fills
 * nine shared fields: two document variants, two versioned-document variants, the folder type, the
 * cmis:secondary root, and three retention or hold secondary types. Each gets its property map
 * from a private builder and is then sealed with setImutable. The public accessors return those
 * same instances on every call, picking the full-text variant when a non-null Long is passed; only
 * the relationship type is rebuilt per request. getRootTypes, getNotStoredTypes and
 * getPredefinedModel combine the accessors into lists, while isPredefinedType and isNotStoredType
 * classify a type id by string comparison.
 */
package com.sap.ecm.gateway.data.typedefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeMutability;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.server.support.TypeDefinitionFactory;

public class TypeDefinitionFactoryEcm {

	/**
	 * Shared by every predefined type built here. With OpenCMIS createTypeMutability(canCreate,
	 * canUpdate, canDelete), this allows subtypes to be created under these types but does not
	 * allow the types themselves to be updated or deleted. It is declared above the static block
	 * so it is already set when extractPredefinedTypes reads it, because static initializers run
	 * in textual order.
	 */
	private static final TypeMutability TYPE_MUTUBILITY_FOR_PEDEFINED = TypeDefinitionFactory.newInstance()
			.createTypeMutability(true, false, false);

	// predefined types
	private static DocumentTypeDefinitionMongo DOC_TYPE_DEF = null;
	/**
	 * Same id, names and properties as DOC_TYPE_DEF, but with full-text indexing switched on;
	 * createDocumentTypeDefinition picks between the two.
	 */
	private static DocumentTypeDefinitionMongo DOC_TYPE_DEF_FULL_TEXT = null;
	/**
	 * The "sap:versioned" subtype of cmis:document, with versioning enabled.
	 */
	private static DocumentTypeDefinitionMongo VERSION_TYPE_DEF = null;
	/**
	 * Full-text twin of VERSION_TYPE_DEF, returned by createVersionTypeDefinition for any non-null
	 * argument.
	 */
	private static DocumentTypeDefinitionMongo VERSION_TYPE_DEF_FULL_TEXT = null;

	/**
	 * Folder root type. There is a single folder variant, so a full-text request does not change
	 * which folder type is returned.
	 */
	private static FolderTypeDefinitionMongo FOLDER_TYPE_DEF = null;
	/**
	 * Root of the secondary hierarchy, with an empty property map. getRootTypes lists it, and
	 * getNotStoredTypes lists it only when includeRootTypes is true.
	 */
	private static SecondaryTypeDefinitionMongo CMIS_SECONDARY_TYPE_DEF = null;

	/**
	 * The three secondary types returned by getNotStoredTypes(false). The destruction type is
	 * declared as a child of the client-managed retention type, and the hold type as a child of
	 * cmis:secondary.
	 */
	private static SecondaryTypeDefinitionMongo CLIENT_MGMT_RETENTION_TYPE_DEF = null;
	private static SecondaryTypeDefinitionMongo DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF = null;
	private static SecondaryTypeDefinitionMongo HOLD_TYPE_DEF = null;

	static {
		// The fields above keep their "= null" initializers. Static initialization runs top to
		// bottom, so moving this block above those declarations would let the initializers reset
		// the built types to null after the block had run.
		extractPredefinedTypes();
	}

	/**
	 * Builds every shared type in one pass. Each block follows the same order: identity (id, query
	 * name, names, namespace, parent), then capability flags, type mutability and the property
	 * map. setImutable comes last, so all setters run before the object is sealed. The property
	 * map for each type comes from a separate builder call, so no two types share one map
	 * instance.
	 */
	private static void extractPredefinedTypes() {
		// id == queryName

		// DocType
		DOC_TYPE_DEF = new DocumentTypeDefinitionMongo();
		// cmis:document is a root, so its parent is null and includedInSupertypeQuery is false. It
		// is not versionable, which is what separates it from sap:versioned.
		DOC_TYPE_DEF.setBaseTypeId(BaseTypeId.CMIS_DOCUMENT);
		DOC_TYPE_DEF.setId(BaseTypeId.CMIS_DOCUMENT.value());
		DOC_TYPE_DEF.setLocalName("CMIS Document");
		DOC_TYPE_DEF.setLocalNamespace("com.sap.ecm");
		DOC_TYPE_DEF.setQueryName(BaseTypeId.CMIS_DOCUMENT.value());
		DOC_TYPE_DEF.setDisplayName("CMIS Document");
		DOC_TYPE_DEF.setParentTypeId(null);
		DOC_TYPE_DEF.setDescription("SAP CMIS Document Base Type");

		DOC_TYPE_DEF.setCreatable(true);
		DOC_TYPE_DEF.setFileable(true);
		DOC_TYPE_DEF.setQueryable(true);
		DOC_TYPE_DEF.setIncludedInSupertypeQuery(false);
		DOC_TYPE_DEF.setVersionable(false);
		DOC_TYPE_DEF.setContentStreamAllowed(ContentStreamAllowed.ALLOWED);
		DOC_TYPE_DEF.setFulltextIndexed(false);

		DOC_TYPE_DEF.setTypeMutability(TYPE_MUTUBILITY_FOR_PEDEFINED);

		// Root properties are requested with inherited=false because this type declares them
		// itself; the versioned subtypes pass true. Each call returns a new HashMap.
		Map<String, PropertyDefinition<?>> propertyDefinitions = createDocumentPropertyDefinitions(false);

		DOC_TYPE_DEF.setPropertyDefinitions(propertyDefinitions);

		// Sealed once fully configured. The same instance is returned to every caller of
		// createDocumentTypeDefinition(null), so anything done to it is seen by all of them.
		DOC_TYPE_DEF.setImutable();

		// DocTypeFullText
		{
			DOC_TYPE_DEF_FULL_TEXT = new DocumentTypeDefinitionMongo();
			DOC_TYPE_DEF_FULL_TEXT.setBaseTypeId(BaseTypeId.CMIS_DOCUMENT);
			DOC_TYPE_DEF_FULL_TEXT.setId(BaseTypeId.CMIS_DOCUMENT.value());
			DOC_TYPE_DEF_FULL_TEXT.setLocalName("CMIS Document");
			DOC_TYPE_DEF_FULL_TEXT.setLocalNamespace("com.sap.ecm");
			DOC_TYPE_DEF_FULL_TEXT.setQueryName(BaseTypeId.CMIS_DOCUMENT.value());
			DOC_TYPE_DEF_FULL_TEXT.setDisplayName("CMIS Document");
			DOC_TYPE_DEF_FULL_TEXT.setParentTypeId(null);
			DOC_TYPE_DEF_FULL_TEXT.setDescription("SAP CMIS Document Base Type");

			DOC_TYPE_DEF_FULL_TEXT.setCreatable(true);
			DOC_TYPE_DEF_FULL_TEXT.setFileable(true);
			DOC_TYPE_DEF_FULL_TEXT.setQueryable(true);
			DOC_TYPE_DEF_FULL_TEXT.setIncludedInSupertypeQuery(false);
			DOC_TYPE_DEF_FULL_TEXT.setVersionable(false);
			DOC_TYPE_DEF_FULL_TEXT.setContentStreamAllowed(ContentStreamAllowed.ALLOWED);
			// The only setting that differs from DOC_TYPE_DEF. Both variants share the id
			// cmis:document, so a collection keyed by type id can hold only one of them at a time.
			DOC_TYPE_DEF_FULL_TEXT.setFulltextIndexed(true);

			DOC_TYPE_DEF_FULL_TEXT.setTypeMutability(TYPE_MUTUBILITY_FOR_PEDEFINED);

			// A fresh map rather than DOC_TYPE_DEF's, so the two document variants keep separate
			// property maps even though the entries requested are the same.
			propertyDefinitions = createDocumentPropertyDefinitions(false);

			DOC_TYPE_DEF_FULL_TEXT.setPropertyDefinitions(propertyDefinitions);

			DOC_TYPE_DEF_FULL_TEXT.setImutable();
		}//DocTypeFullText
		
		
		// FolderType
		FOLDER_TYPE_DEF = new FolderTypeDefinitionMongo();
		FOLDER_TYPE_DEF.setBaseTypeId(BaseTypeId.CMIS_FOLDER);
		FOLDER_TYPE_DEF.setId(BaseTypeId.CMIS_FOLDER.value());
		FOLDER_TYPE_DEF.setLocalName("CMIS Folder");
		FOLDER_TYPE_DEF.setLocalNamespace("com.sap.ecm");
		FOLDER_TYPE_DEF.setQueryName(BaseTypeId.CMIS_FOLDER.value());
		FOLDER_TYPE_DEF.setDisplayName("CMIS Folder");
		FOLDER_TYPE_DEF.setParentTypeId(null);
		FOLDER_TYPE_DEF.setDescription("SAP CMIS Folder Base Type");

		FOLDER_TYPE_DEF.setCreatable(true);
		FOLDER_TYPE_DEF.setFileable(true);
		FOLDER_TYPE_DEF.setQueryable(true);
		FOLDER_TYPE_DEF.setIncludedInSupertypeQuery(false);

		// Folder types get no versionable or content-stream settings, so those two document
		// setters are absent here.
		FOLDER_TYPE_DEF.setFulltextIndexed(false);

		FOLDER_TYPE_DEF.setTypeMutability(TYPE_MUTUBILITY_FOR_PEDEFINED);

		// Folder properties add cmis:parentId, cmis:path and cmis:allowedChildObjectTypeIds. They
		// leave out the version and content-stream properties that documents carry.
		propertyDefinitions = createFolderPropertyDefinitions(false);

		FOLDER_TYPE_DEF.setPropertyDefinitions(propertyDefinitions);

		FOLDER_TYPE_DEF.setImutable();

		// VersionTypeDefinition

		
		//Create VERSION_TYPE_DEF
		{
			// Built in its own block like its full-text twin. Its id and query name are
			// "sap:versioned", the literal that isPredefinedType checks for.
			VERSION_TYPE_DEF = new DocumentTypeDefinitionMongo();
			VERSION_TYPE_DEF.setBaseTypeId(BaseTypeId.CMIS_DOCUMENT);
			VERSION_TYPE_DEF.setId("sap:versioned");
			VERSION_TYPE_DEF.setLocalName("Versioned Document");
			VERSION_TYPE_DEF.setLocalNamespace("com.sap.ecm");
	
			VERSION_TYPE_DEF.setQueryName("sap:versioned");
			VERSION_TYPE_DEF.setDisplayName("Versioned Document");
			
			// Declared as a child of cmis:document, which is why includedInSupertypeQuery is true
			// below and its property map is built with inherited=true.
			VERSION_TYPE_DEF.setParentTypeId(BaseTypeId.CMIS_DOCUMENT.value());
	
			VERSION_TYPE_DEF.setDescription("SAP CMIS Versioned Document Type");
	
			VERSION_TYPE_DEF.setCreatable(true);
			VERSION_TYPE_DEF.setFileable(true);
			VERSION_TYPE_DEF.setQueryable(true);
			VERSION_TYPE_DEF.setIncludedInSupertypeQuery(true);
	
			VERSION_TYPE_DEF.setVersionable(true);
			VERSION_TYPE_DEF.setContentStreamAllowed(ContentStreamAllowed.ALLOWED);
			VERSION_TYPE_DEF.setFulltextIndexed(false);
	
			VERSION_TYPE_DEF.setTypeMutability(TYPE_MUTUBILITY_FOR_PEDEFINED);
	
			// Passes inherited=true for the properties this subtype takes over from cmis:document.
			// The list of property ids is the same one used for the root document type.
			propertyDefinitions = createDocumentPropertyDefinitions(true);
	
			VERSION_TYPE_DEF.setPropertyDefinitions(propertyDefinitions);
	
			VERSION_TYPE_DEF.setImutable();
		}//Create VERSION_TYPE_DEF
		
		//Create VERSION_TYPE_DEF_FULL_TEXT
		{
			VERSION_TYPE_DEF_FULL_TEXT = new DocumentTypeDefinitionMongo();
			VERSION_TYPE_DEF_FULL_TEXT.setBaseTypeId(BaseTypeId.CMIS_DOCUMENT);
			VERSION_TYPE_DEF_FULL_TEXT.setId("sap:versioned");
			VERSION_TYPE_DEF_FULL_TEXT.setLocalName("Versioned Document");
			VERSION_TYPE_DEF_FULL_TEXT.setLocalNamespace("com.sap.ecm");
	
			VERSION_TYPE_DEF_FULL_TEXT.setQueryName("sap:versioned");
			VERSION_TYPE_DEF_FULL_TEXT.setDisplayName("Versioned Document");
			
			VERSION_TYPE_DEF_FULL_TEXT.setParentTypeId(BaseTypeId.CMIS_DOCUMENT.value());
	
			VERSION_TYPE_DEF_FULL_TEXT.setDescription("SAP CMIS Versioned Document Type");
	
			VERSION_TYPE_DEF_FULL_TEXT.setCreatable(true);
			VERSION_TYPE_DEF_FULL_TEXT.setFileable(true);
			VERSION_TYPE_DEF_FULL_TEXT.setQueryable(true);
			VERSION_TYPE_DEF_FULL_TEXT.setIncludedInSupertypeQuery(true);
	
			VERSION_TYPE_DEF_FULL_TEXT.setVersionable(true);
			VERSION_TYPE_DEF_FULL_TEXT.setContentStreamAllowed(ContentStreamAllowed.ALLOWED);
			// As with the document pair, full-text indexing is the one flag that sets this type
			// apart from VERSION_TYPE_DEF.
			VERSION_TYPE_DEF_FULL_TEXT.setFulltextIndexed(true);
	
			VERSION_TYPE_DEF_FULL_TEXT.setTypeMutability(TYPE_MUTUBILITY_FOR_PEDEFINED);
	
			propertyDefinitions = createDocumentPropertyDefinitions(true);
	
			VERSION_TYPE_DEF_FULL_TEXT.setPropertyDefinitions(propertyDefinitions);
	
			VERSION_TYPE_DEF_FULL_TEXT.setImutable();
		}//Create VERSION_TYPE_DEF_FULL_TEXT

		// CMIS secondary type definition
		CMIS_SECONDARY_TYPE_DEF = new SecondaryTypeDefinitionMongo();
		CMIS_SECONDARY_TYPE_DEF.setBaseTypeId(BaseTypeId.CMIS_SECONDARY);
		CMIS_SECONDARY_TYPE_DEF.setId(BaseTypeId.CMIS_SECONDARY.value());
		CMIS_SECONDARY_TYPE_DEF.setLocalName("CMIS Secondary");
		CMIS_SECONDARY_TYPE_DEF.setLocalNamespace("com.sap.ecm");
		CMIS_SECONDARY_TYPE_DEF.setQueryName(BaseTypeId.CMIS_SECONDARY.value());
		CMIS_SECONDARY_TYPE_DEF.setDisplayName("CMIS Secondary");

		CMIS_SECONDARY_TYPE_DEF.setParentTypeId(null);
		CMIS_SECONDARY_TYPE_DEF.setDescription("SAP CMIS Secondary Base Type");
		// Secondary types are applied to objects rather than created or filed on their own, so
		// creatable and fileable are false while the type stays queryable.
		CMIS_SECONDARY_TYPE_DEF.setCreatable(false);
		CMIS_SECONDARY_TYPE_DEF.setFileable(false);
		CMIS_SECONDARY_TYPE_DEF.setQueryable(true);
		CMIS_SECONDARY_TYPE_DEF.setIncludedInSupertypeQuery(false);
		CMIS_SECONDARY_TYPE_DEF.setFulltextIndexed(false);

		CMIS_SECONDARY_TYPE_DEF.setTypeMutability(TYPE_MUTUBILITY_FOR_PEDEFINED);

		// An empty map, because the secondary root defines no properties of its own; its child
		// types add theirs.
		propertyDefinitions = new HashMap<String, PropertyDefinition<?>>();
		CMIS_SECONDARY_TYPE_DEF.setPropertyDefinitions(propertyDefinitions);

		CMIS_SECONDARY_TYPE_DEF.setImutable();

		// Client-Managed Retention Type
		CLIENT_MGMT_RETENTION_TYPE_DEF = new SecondaryTypeDefinitionMongo();
		CLIENT_MGMT_RETENTION_TYPE_DEF.setBaseTypeId(BaseTypeId.CMIS_SECONDARY);
		CLIENT_MGMT_RETENTION_TYPE_DEF.setId("cmis:rm_clientMgtRetention");
		CLIENT_MGMT_RETENTION_TYPE_DEF.setLocalName("CMIS Client Managed Retention");
		CLIENT_MGMT_RETENTION_TYPE_DEF.setLocalNamespace("com.sap.ecm");
		CLIENT_MGMT_RETENTION_TYPE_DEF.setQueryName("cmis:rm_clientMgtRetention");
		CLIENT_MGMT_RETENTION_TYPE_DEF.setDisplayName("CMIS Client Managed Retention");

		// Child of cmis:secondary, hence includedInSupertypeQuery is true, as for the hold type.
		CLIENT_MGMT_RETENTION_TYPE_DEF.setParentTypeId(BaseTypeId.CMIS_SECONDARY.value());
		CLIENT_MGMT_RETENTION_TYPE_DEF.setDescription("CMIS Client Managed Retention");
		CLIENT_MGMT_RETENTION_TYPE_DEF.setCreatable(false);
		CLIENT_MGMT_RETENTION_TYPE_DEF.setFileable(false);
		CLIENT_MGMT_RETENTION_TYPE_DEF.setQueryable(true);
		CLIENT_MGMT_RETENTION_TYPE_DEF.setIncludedInSupertypeQuery(true);
		CLIENT_MGMT_RETENTION_TYPE_DEF.setFulltextIndexed(false);

		CLIENT_MGMT_RETENTION_TYPE_DEF.setTypeMutability(TYPE_MUTUBILITY_FOR_PEDEFINED);

		// Passes inherited=false because expiration date and start of retention are declared by
		// this type. The destruction type reuses the same builder with true.
		propertyDefinitions = createClientManagedRetentionPropertyDefinitions(false);
		CLIENT_MGMT_RETENTION_TYPE_DEF.setPropertyDefinitions(propertyDefinitions);

		CLIENT_MGMT_RETENTION_TYPE_DEF.setImutable();

		// Destruction Client-Managed Retention Type
		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF = new SecondaryTypeDefinitionMongo();
		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF.setBaseTypeId(BaseTypeId.CMIS_SECONDARY);
		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF.setId("cmis:rm_destructionRetention");
		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF
				.setLocalName("CMIS Destruction Client Managed Retention");
		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF.setLocalNamespace("com.sap.ecm");
		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF.setQueryName("cmis:rm_destructionRetention");
		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF
				.setDisplayName("CMIS Destruction Client Managed Retention");

		// The parent is the client-managed retention type rather than cmis:secondary, which puts
		// this type on the third level of its hierarchy. Its property map holds the parent's two
		// retention properties plus its own destruction date.
		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF.setParentTypeId("cmis:rm_clientMgtRetention");
		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF.setDescription("CMIS Destruction Client Managed Retention");
		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF.setCreatable(false);
		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF.setFileable(false);
		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF.setQueryable(true);
		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF.setIncludedInSupertypeQuery(true);
		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF.setFulltextIndexed(false);

		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF.setTypeMutability(TYPE_MUTUBILITY_FOR_PEDEFINED);

		propertyDefinitions = createDestructionClientManagedRetentionPropertyDefinitions();
		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF.setPropertyDefinitions(propertyDefinitions);

		DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF.setImutable();

		// Hold Type
		HOLD_TYPE_DEF = new SecondaryTypeDefinitionMongo();
		// The hold type sits directly under cmis:secondary, beside the client-managed retention
		// type, and carries no retention properties.
		HOLD_TYPE_DEF.setBaseTypeId(BaseTypeId.CMIS_SECONDARY);
		HOLD_TYPE_DEF.setId("cmis:rm_hold");
		HOLD_TYPE_DEF.setLocalName("CMIS Hold");
		HOLD_TYPE_DEF.setLocalNamespace("com.sap.ecm");
		HOLD_TYPE_DEF.setQueryName("cmis:rm_hold");
		HOLD_TYPE_DEF.setDisplayName("CMIS Hold");

		HOLD_TYPE_DEF.setParentTypeId(BaseTypeId.CMIS_SECONDARY.value());
		HOLD_TYPE_DEF.setDescription("CMIS Hold");
		HOLD_TYPE_DEF.setCreatable(false);
		HOLD_TYPE_DEF.setFileable(false);
		HOLD_TYPE_DEF.setQueryable(true);
		HOLD_TYPE_DEF.setIncludedInSupertypeQuery(true);
		HOLD_TYPE_DEF.setFulltextIndexed(false);

		HOLD_TYPE_DEF.setTypeMutability(TYPE_MUTUBILITY_FOR_PEDEFINED);

		// Holds a single property, cmis:rm_holdIds, declared by this type with inherited=false.
		propertyDefinitions = createHoldPropertyDefinitions(false);
		HOLD_TYPE_DEF.setPropertyDefinitions(propertyDefinitions);

		HOLD_TYPE_DEF.setImutable();
	}

	/**
	 * Returns a new single-entry map keyed by the property's own id, with the given inherited flag
	 * passed through.
	 */
	private static Map<String, PropertyDefinition<?>> createHoldPropertyDefinitions(boolean inherited) {
		Map<String, PropertyDefinition<?>> map = new HashMap<String, PropertyDefinition<?>>();
		AbstractPropertyDefinitionMongo<?> prop = PropertyDefinitionFactory.getPredefinedProperty("cmis:rm_holdIds",
				inherited);
		map.put(prop.getId(), prop);
		return map;
	}

	/**
	 * Takes the parent's map built with inherited=true, then adds cmis:rm_destructionDate with
	 * inherited=false. The helper returns a new map on each call, so adding to it leaves
	 * CLIENT_MGMT_RETENTION_TYPE_DEF's properties untouched. The result has three entries as long
	 * as the three property ids differ.
	 */
	private static Map<String, PropertyDefinition<?>> createDestructionClientManagedRetentionPropertyDefinitions() {
		Map<String, PropertyDefinition<?>> map = createClientManagedRetentionPropertyDefinitions(true);
		// Added after the inherited entries. map.put overwrites on an equal key, so a property
		// with the same id as an inherited one would replace it.
		AbstractPropertyDefinitionMongo<?> prop = PropertyDefinitionFactory.getPredefinedProperty("cmis:rm_destructionDate", false);
		map.put(prop.getId(), prop);

		return map;
	}

	/**
	 * Returns a new map with two entries keyed by id, cmis:rm_expirationDate and
	 * cmis:rm_startOfRetention, both carrying the given inherited flag. The retention type passes
	 * false; the destruction type passes true.
	 */
	private static Map<String, PropertyDefinition<?>> createClientManagedRetentionPropertyDefinitions(boolean inherited) {
		Map<String, PropertyDefinition<?>> map = new HashMap<String, PropertyDefinition<?>>();
		// expiration_date
		AbstractPropertyDefinitionMongo<?> prop = PropertyDefinitionFactory.getPredefinedProperty("cmis:rm_expirationDate",
				inherited);
		map.put(prop.getId(), prop);

		// startOfRetention
		prop = PropertyDefinitionFactory.getPredefinedProperty("cmis:rm_startOfRetention", inherited);
		map.put(prop.getId(), prop);

		return map;
	}

	/**
	 * Collects every document property into a new map keyed by each definition's getId(), passing
	 * the same inherited flag to each lookup. Equal ids would overwrite earlier entries, so the
	 * map holds one definition per id. The root document types pass false and sap:versioned passes
	 * true; the full-text and plain variants get the same set.
	 */
	private static Map<String, PropertyDefinition<?>> createDocumentPropertyDefinitions(boolean inherited) {
		Map<String, PropertyDefinition<?>> map = new HashMap<String, PropertyDefinition<?>>();

		// name
		AbstractPropertyDefinitionMongo<?> name = PropertyDefinitionFactory.getPredefinedProperty("cmis:name",
				inherited);
		// Keyed by the returned definition's id rather than the lookup string, so the key follows
		// whatever id PropertyDefinitionFactory gives the definition.
		map.put(name.getId(), name);

		// objectId
		AbstractPropertyDefinitionMongo<?> oid = PropertyDefinitionFactory.getPredefinedProperty("cmis:objectId",
				inherited);
		map.put(oid.getId(), oid);

		// baseTypeId
		PropertyDefinition<?> bti = PropertyDefinitionFactory.getPredefinedProperty("cmis:baseTypeId",
				inherited);
		map.put(bti.getId(), bti);

		// objectTypeId
		AbstractPropertyDefinitionMongo<?> otid = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:objectTypeId", inherited);
		map.put(otid.getId(), otid);

		// createdBy
		AbstractPropertyDefinitionMongo<?> cb = PropertyDefinitionFactory.getPredefinedProperty("cmis:createdBy",
				inherited);
		map.put(cb.getId(), cb);

		// creationDate
		AbstractPropertyDefinitionMongo<?> cd = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:creationDate", inherited);
		map.put(cd.getId(), cd);

		// lastModifiedBy
		AbstractPropertyDefinitionMongo<?> lmb = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:lastModifiedBy", inherited);
		map.put(lmb.getId(), lmb);

		// lastModificationDate
		AbstractPropertyDefinitionMongo<?> lmd = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:lastModificationDate", inherited);
		map.put(lmd.getId(), lmd);

		// changeToken
		AbstractPropertyDefinitionMongo<?> ct = PropertyDefinitionFactory.getPredefinedProperty("cmis:changeToken",
				inherited);
		map.put(ct.getId(), ct);

		// isImmutable
		AbstractPropertyDefinitionMongo<?> iim = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:isImmutable", inherited);
		map.put(iim.getId(), iim);

		// description
		AbstractPropertyDefinitionMongo<?> des = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:description", inherited);
		map.put(des.getId(), des);

		// versionSeriesContentLength
		AbstractPropertyDefinitionMongo<?> vscl = PropertyDefinitionFactory.getPredefinedProperty(
				"sap:versionSeriesContentLength", inherited);
		map.put(vscl.getId(), vscl);

		// contentStreamHash
		AbstractPropertyDefinitionMongo<?> csh = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:contentStreamHash", inherited);
		map.put(csh.getId(), csh);

		// ident
		AbstractPropertyDefinitionMongo<?> ident = PropertyDefinitionFactory.getPredefinedProperty("sap:ident", inherited);
		map.put(ident.getId(), ident);

		// no full text
		AbstractPropertyDefinitionMongo<?> noFullText = PropertyDefinitionFactory.getPredefinedProperty(
				"sap:noFullText", inherited);
		map.put(noFullText.getId(), noFullText);

		// Paired with sap:noFullText above. Both are put into every document type's map, whether
		// or not that type is full-text indexed.
		AbstractPropertyDefinitionMongo<?> noFullTextErros = PropertyDefinitionFactory.getPredefinedProperty(
				"sap:noFullTextErr", inherited);
		map.put(noFullTextErros.getId(), noFullTextErros);

		// is private working copy
		AbstractPropertyDefinitionMongo<?> pvc = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:isPrivateWorkingCopy", inherited);
		map.put(pvc.getId(), pvc);

		// is latest version
		AbstractPropertyDefinitionMongo<?> ilv = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:isLatestVersion", inherited);
		map.put(ilv.getId(), ilv);

		// is latest major version
		AbstractPropertyDefinitionMongo<?> ilmv = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:isLatestMajorVersion", inherited);
		map.put(ilmv.getId(), ilmv);

		// is major version
		AbstractPropertyDefinitionMongo<?> imv = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:isMajorVersion", inherited);
		map.put(imv.getId(), imv);

		// version label
		AbstractPropertyDefinitionMongo<?> vl = PropertyDefinitionFactory.getPredefinedProperty("cmis:versionLabel",
				inherited);
		map.put(vl.getId(), vl);

		// version series id
		AbstractPropertyDefinitionMongo<?> vsi = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:versionSeriesId", inherited);
		map.put(vsi.getId(), vsi);

		// is version series checked out
		AbstractPropertyDefinitionMongo<?> ivsco = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:isVersionSeriesCheckedOut", inherited);
		map.put(ivsco.getId(), ivsco);

		// version series checked out by
		AbstractPropertyDefinitionMongo<?> vscob = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:versionSeriesCheckedOutBy", inherited);
		map.put(vscob.getId(), vscob);

		// version series checked out id
		AbstractPropertyDefinitionMongo<?> vscoi = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:versionSeriesCheckedOutId", inherited);
		map.put(vscoi.getId(), vscoi);

		// check in comment
		AbstractPropertyDefinitionMongo<?> cc = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:checkinComment", inherited);
		map.put(cc.getId(), cc);

		// content stream length
		AbstractPropertyDefinitionMongo<?> csl = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:contentStreamLength", inherited);
		map.put(csl.getId(), csl);

		// content stream mime type
		AbstractPropertyDefinitionMongo<?> csmt = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:contentStreamMimeType", inherited);
		map.put(csmt.getId(), csmt);

		// content stream file name
		AbstractPropertyDefinitionMongo<?> csfn = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:contentStreamFileName", inherited);
		map.put(csfn.getId(), csfn);

		// content stream id
		AbstractPropertyDefinitionMongo<?> csid = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:contentStreamId", inherited);
		map.put(csid.getId(), csid);

		// block date
		PropertyDefinition<?> bd = PropertyDefinitionFactory.getPredefinedProperty("sap:blockdate", inherited);
		map.put(bd.getId(), bd);

		AbstractPropertyDefinitionMongo<?> isPwc = PropertyDefinitionFactory.getPredefinedProperty("sap:ispwc",
				inherited);
		map.put(isPwc.getId(), isPwc);

		AbstractPropertyDefinitionMongo<?> nextVersionId = PropertyDefinitionFactory.getPredefinedProperty(
				"sap:nextVersionId", inherited);
		map.put(nextVersionId.getId(), nextVersionId);

		AbstractPropertyDefinitionMongo<?> parentIds = PropertyDefinitionFactory.getPredefinedProperty(
				"sap:parentIds", inherited);
		map.put(parentIds.getId(), parentIds);

		AbstractPropertyDefinitionMongo<?> tags = PropertyDefinitionFactory.getPredefinedProperty("sap:tags",
				inherited);
		map.put(tags.getId(), tags);

		AbstractPropertyDefinitionMongo<?> owner = PropertyDefinitionFactory.getPredefinedProperty("sap:owner",
				inherited);
		map.put(owner.getId(), owner);

		// cmis:secondaryObjectTypeIds multivalued string but different usage
		AbstractPropertyDefinitionMongo<?> secondaryObjectTypeIds = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:secondaryObjectTypeIds", inherited);
		map.put(secondaryObjectTypeIds.getId(), secondaryObjectTypeIds);

		return map;
	}

	/**
	 * 
	 * @param fullTextIndexed
	 *            Was fulltext indexed requested
	 * @return descriptor for the document types - filled with correct value for full text index
	 */
	public static DocumentTypeDefinitionMongo createDocumentTypeDefinition(Long fullTextIndexed) {
		// Only null selects the plain type; any non-null value returns DOC_TYPE_DEF_FULL_TEXT. For
		// example, createDocumentTypeDefinition(0L) yields the instance whose fulltextIndexed flag
		// was set to true, because the value itself is never examined.
		if (fullTextIndexed != null) {
			return DOC_TYPE_DEF_FULL_TEXT;
		}
		return DOC_TYPE_DEF;
	}

	/**
	 * Returns the shared secondary root built at class load, not a new object.
	 */
	public static SecondaryTypeDefinitionMongo createCmisSecondaryTypeDefinition() {
		return CMIS_SECONDARY_TYPE_DEF;
	}

	/**
	 * Private accessors used by getNotStoredTypes; each returns its shared, sealed instance.
	 */
	private static SecondaryTypeDefinitionMongo createClientManagedRetentionTypeDefinition() {
		return CLIENT_MGMT_RETENTION_TYPE_DEF;
	}

	private static SecondaryTypeDefinitionMongo createHoldypeDefinition() {
		return HOLD_TYPE_DEF;
	}

	/**
	 * Unlike the other two secondary accessors, this one is public. It returns the same shared
	 * instance on each call.
	 */
	public static SecondaryTypeDefinitionMongo createDestructionClientManagedRetentionTypeDefinition() {
		return DESTRUCTION_CLIENT_MANAGED_RETENTION_TYPE_DEF;
	}

	/**
	 * Folder counterpart of createDocumentPropertyDefinitions, with the same keying by getId() and
	 * one inherited flag for all entries. Only the folder root calls it, passing false.
	 */
	private static Map<String, PropertyDefinition<?>> createFolderPropertyDefinitions(boolean inherited) {
		Map<String, PropertyDefinition<?>> map = new HashMap<String, PropertyDefinition<?>>();

		// name
		AbstractPropertyDefinitionMongo<?> name = PropertyDefinitionFactory.getPredefinedProperty("cmis:name",
				inherited);
		map.put(name.getId(), name);

		// objectId
		AbstractPropertyDefinitionMongo<?> oid = PropertyDefinitionFactory.getPredefinedProperty("cmis:objectId",
				inherited);
		map.put(oid.getId(), oid);

		// baseTypeId
		PropertyDefinition<?> bti = PropertyDefinitionFactory.getPredefinedProperty("cmis:baseTypeId",
				inherited);
		map.put(bti.getId(), bti);

		// objectTypeId
		AbstractPropertyDefinitionMongo<?> otid = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:objectTypeId", inherited);
		map.put(otid.getId(), otid);

		// isImmutable
		AbstractPropertyDefinitionMongo<?> iim = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:isImmutable", inherited);
		map.put(iim.getId(), iim);

		// createdBy
		AbstractPropertyDefinitionMongo<?> cb = PropertyDefinitionFactory.getPredefinedProperty("cmis:createdBy",
				inherited);
		map.put(cb.getId(), cb);

		// creationDate
		AbstractPropertyDefinitionMongo<?> cd = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:creationDate", inherited);
		map.put(cd.getId(), cd);

		// lastModifiedBy
		AbstractPropertyDefinitionMongo<?> lmb = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:lastModifiedBy", inherited);
		map.put(lmb.getId(), lmb);

		// lastModificationDate
		AbstractPropertyDefinitionMongo<?> lmd = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:lastModificationDate", inherited);
		map.put(lmd.getId(), lmd);

		// changeToken
		AbstractPropertyDefinitionMongo<?> ct = PropertyDefinitionFactory.getPredefinedProperty("cmis:changeToken",
				inherited);
		map.put(ct.getId(), ct);

		// description
		AbstractPropertyDefinitionMongo<?> des = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:description", inherited);
		map.put(des.getId(), des);

		// ident
		AbstractPropertyDefinitionMongo<?> ident = PropertyDefinitionFactory.getPredefinedProperty("sap:ident", inherited);
		map.put(ident.getId(), ident);

		// parent_id
		AbstractPropertyDefinitionMongo<?> pid = PropertyDefinitionFactory.getPredefinedProperty("cmis:parentId",
				inherited);
		map.put(pid.getId(), pid);

		// path
		AbstractPropertyDefinitionMongo<?> pth = PropertyDefinitionFactory.getPredefinedProperty("cmis:path",
				inherited);
		map.put(pth.getId(), pth);

		// allowedChildObjectTypeIds
		PropertyDefinition<?> act = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:allowedChildObjectTypeIds", inherited);
		map.put(act.getId(), act);

		// blockdate
		PropertyDefinition<?> bd = PropertyDefinitionFactory.getPredefinedProperty("sap:blockdate", inherited);
		map.put(bd.getId(), bd);

		AbstractPropertyDefinitionMongo<?> parentIds = PropertyDefinitionFactory.getPredefinedProperty(
				"sap:parentIds", inherited);
		map.put(parentIds.getId(), parentIds);

		// sap:tags
		AbstractPropertyDefinitionMongo<?> tags = PropertyDefinitionFactory.getPredefinedProperty("sap:tags",
				inherited);
		map.put(tags.getId(), tags);

		// sap:owner
		AbstractPropertyDefinitionMongo<?> owner = PropertyDefinitionFactory.getPredefinedProperty("sap:owner",
				inherited);
		map.put(owner.getId(), owner);

		// cmis:secondaryObjectTypeIds multivalued string but different usage
		AbstractPropertyDefinitionMongo<?> secondaryObjectTypeIds = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:secondaryObjectTypeIds", inherited);
		map.put(secondaryObjectTypeIds.getId(), secondaryObjectTypeIds);

		return map;
	}

	/**
	 * Returns the single shared folder type; no full-text variant exists for folders.
	 */
	public static FolderTypeDefinitionMongo createFolderTypeDefinition() {
		return FOLDER_TYPE_DEF;
	}

	/**
	 * Builds relationship properties with inherited=false throughout. Most come from
	 * PropertyDefinitionFactory, but cmis:sourceId and cmis:targetId are constructed here as
	 * required, read-only, single-valued id properties.
	 */
	private static Map<String, PropertyDefinition<?>> createRelationshipPropertyDefinitions() {
		Map<String, PropertyDefinition<?>> map = new HashMap<String, PropertyDefinition<?>>();

		// name
		AbstractPropertyDefinitionMongo<?> name = PropertyDefinitionFactory.getPredefinedProperty("cmis:name",
				false);
		map.put(name.getId(), name);

		// objectId
		AbstractPropertyDefinitionMongo<?> oid = PropertyDefinitionFactory.getPredefinedProperty("cmis:objectId",
				false);
		map.put(oid.getId(), oid);

		// baseTypeId
		PropertyDefinition<?> bti = PropertyDefinitionFactory.getPredefinedProperty("cmis:baseTypeId", false);
		map.put(bti.getId(), bti);

		// objectTypeId
		AbstractPropertyDefinitionMongo<?> otid = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:objectTypeId", false);
		map.put(otid.getId(), otid);

		// createdBy
		AbstractPropertyDefinitionMongo<?> cb = PropertyDefinitionFactory.getPredefinedProperty("cmis:createdBy",
				false);
		map.put(cb.getId(), cb);

		// creationDate
		AbstractPropertyDefinitionMongo<?> cd = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:creationDate", false);
		map.put(cd.getId(), cd);

		// lastModifiedBy
		AbstractPropertyDefinitionMongo<?> lmb = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:lastModifiedBy", false);
		map.put(lmb.getId(), lmb);

		// lastModificationDate
		AbstractPropertyDefinitionMongo<?> lmd = PropertyDefinitionFactory.getPredefinedProperty(
				"cmis:lastModificationDate", false);
		map.put(lmd.getId(), lmd);

		// changeToken
		AbstractPropertyDefinitionMongo<?> ct = PropertyDefinitionFactory.getPredefinedProperty("cmis:changeToken",
				false);
		map.put(ct.getId(), ct);

		// sourceId
		PropertyIdDefinitionMongo sid = new PropertyIdDefinitionMongo("cmis:sourceId");
		// These flags are set explicitly because this definition is built directly rather than
		// obtained through getPredefinedProperty.
		sid.setInherited(false);
		sid.setRequired(true);
		sid.setUpdatability(Updatability.READONLY);
		sid.setCardinality(Cardinality.SINGLE);

		map.put(sid.getId(), sid);

		// targetId
		PropertyIdDefinitionMongo tid = new PropertyIdDefinitionMongo("cmis:targetId");
		tid.setInherited(false);
		tid.setRequired(true);
		tid.setUpdatability(Updatability.READONLY);
		tid.setCardinality(Cardinality.SINGLE);

		map.put(tid.getId(), tid);

		// sap:owner
		AbstractPropertyDefinitionMongo<?> owner = PropertyDefinitionFactory.getPredefinedProperty("sap:owner",
				false);
		map.put(owner.getId(), owner);

		return map;
	}

	/**
	 * Unlike the other accessors, builds a new relationship type on every call, so each caller
	 * gets its own object. It neither calls setImutable nor sets a type mutability. Both
	 * relationship ends accept cmis:document and cmis:folder.
	 */
	public static RelationshipTypeDefinitionMongo createRelationshipTypeDefinition() {

		RelationshipTypeDefinitionMongo type = new RelationshipTypeDefinitionMongo();
		type.setBaseTypeId(BaseTypeId.CMIS_RELATIONSHIP);

		type.setId(BaseTypeId.CMIS_RELATIONSHIP.value());
		type.setLocalName("SAP ECMDEV CMIS Relationship");
		type.setLocalNamespace("com.sap.ecm");
		type.setQueryName(BaseTypeId.CMIS_RELATIONSHIP.value());
		type.setDisplayName("CMIS Relationship");

		type.setParentTypeId(null);
		type.setDescription("Mongo DB CMIS Relationship Type");

		type.setCreatable(true);
		type.setFileable(false);
		type.setQueryable(false);
		type.setIncludedInSupertypeQuery(false);
		type.setFulltextIndexed(false);

		// One list instance serves as both allowed source types and allowed target types, so the
		// two settings refer to the same object.
		List<String> allowedTypes = new ArrayList<String>();
		allowedTypes.add(BaseTypeId.CMIS_DOCUMENT.value());
		allowedTypes.add(BaseTypeId.CMIS_FOLDER.value());

		type.setAllowedSourceTypes(allowedTypes);
		type.setAllowedTargetTypes(allowedTypes);

		Map<String, PropertyDefinition<?>> propertyDefinitions = createRelationshipPropertyDefinitions();

		type.setPropertyDefinitions(propertyDefinitions);

		return type;
	}

	/**
	 * 
	 * @param fullTextIndexed
	 *            Was fulltext indexed requested
	 * @return descriptor for the versioned document type - filled with correct value for full text index
	 */
	public static DocumentTypeDefinitionMongo createVersionTypeDefinition(Long fullTextIndexed) {
		// Same rule as createDocumentTypeDefinition: null picks the plain versioned type, and any
		// other value, including 0L, picks the full-text one.
		if (fullTextIndexed != null) {
			return VERSION_TYPE_DEF_FULL_TEXT;
		}
		return VERSION_TYPE_DEF;
	}

	/**
	 * @return All predefined types i.e.: the root types cmis:document, cmis:folder, cmis:secondary, the type
	 *         sap:versioned and the predefined secondary types that are not stored
	 */
	public static List<AbstractTypeDefinitionMongo> getPredefinedModel(Long fullTextIndexed) {
		// getRootTypes returns a new ArrayList, so it can be extended here. The result has seven
		// entries in this order: document, folder, secondary, sap:versioned, client-managed
		// retention, destruction retention and hold. The argument picks the full-text or plain
		// variant of both document types together.
		List<AbstractTypeDefinitionMongo> result = getRootTypes(fullTextIndexed);
		result.add(createVersionTypeDefinition(fullTextIndexed));
		// Passes false because cmis:secondary is already in the list from getRootTypes; passing
		// true would add it a second time.
		result.addAll(getNotStoredTypes(false));
		return result;
	}

	/**
	 * Returns a new list of three shared instances in the order document, folder, secondary. The
	 * argument affects only the document entry.
	 */
	public static List<AbstractTypeDefinitionMongo> getRootTypes(Long fullTextIndexed) {
		List<AbstractTypeDefinitionMongo> result = new ArrayList<AbstractTypeDefinitionMongo>();
		// Create doc type
		DocumentTypeDefinitionMongo docType = createDocumentTypeDefinition(fullTextIndexed);
		result.add(docType);

		// Create folder type
		FolderTypeDefinitionMongo folderType = createFolderTypeDefinition();
		result.add(folderType);

		// secondary type def
		SecondaryTypeDefinitionMongo secondaryType = createCmisSecondaryTypeDefinition();
		result.add(secondaryType);

		return result;
	}

	/**
	 * @param typeId
	 *            Id of the type
	 * @return true for predefined types, false elsewhere
	 */
	public static boolean isPredefinedType(String typeId) {
		// equals is called on typeId, so a null id throws NullPointerException. Accepted ids are
		// cmis:folder, cmis:document, sap:versioned and the four ids of isNotStoredType.
		// cmis:relationship is not among them and returns false; the full-text variants share ids
		// with their plain twins.
		if (typeId.equals(BaseTypeId.CMIS_FOLDER.value()) || typeId.equals(BaseTypeId.CMIS_DOCUMENT.value())
				|| typeId.equals("sap:versioned") || isNotStoredType(typeId)) {
			return true;
		}
		return false;
	}

	/**
	 * @param typeId
	 *            Id of the type
	 * @return true for the predefined secondary types, false elsewhere
	 */
	public static boolean isNotStoredType(String typeId) {
		// Matches the four secondary type ids built in extractPredefinedTypes, compared exactly
		// and case-sensitively. A null typeId throws NullPointerException.
		if (typeId.equals(BaseTypeId.CMIS_SECONDARY.value()) || typeId.equals("cmis:rm_clientMgtRetention")
				|| typeId.equals("cmis:rm_destructionRetention") || typeId.equals("cmis:rm_hold")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a new list of the shared secondary types. With includeRootTypes true it has four
	 * entries, cmis:secondary first; with false it has three: client-managed retention,
	 * destruction retention and hold.
	 */
	public static List<AbstractTypeDefinitionMongo> getNotStoredTypes(boolean includeRootTypes) {
		List<AbstractTypeDefinitionMongo> result = new ArrayList<>();
		if (includeRootTypes) {
			result.add(createCmisSecondaryTypeDefinition());
		}
		result.add(createClientManagedRetentionTypeDefinition());
		result.add(createDestructionClientManagedRetentionTypeDefinition());
		result.add(createHoldypeDefinition());
		return result;
	}
}
