/*
 * Checks that a repository's local store and its copy on a remote target agree, printing each
 * difference to a console writer and keeping error and warning counts. The constructor loads the
 * source repository's config, tenant info and Mongo service, connects the transfer client to the
 * target, and fixes a time window from epoch to construction time, so it must finish before
 * validate() runs. validate() first compares the flattened type hierarchies of both sides, then
 * pages through source items by date and sends each to a deleted-object, version-series or
 * single-object check. Those checks end in type, property-definition or property-value
 * comparisons, all of which add to the shared counters.
 */
package com.sap.ecm.gateway.transfer;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.EcmInternalException;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyDateTime;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.definitions.TypeMutability;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.log4j.Logger;

public class TransferValidator {
	/**
	 * Compared with ">" in maxErrorsExceeded(), so aborting starts only once 101 errors are
	 * counted; one object can add several errors at once, so the final count can go well past
	 * this.
	 */
	private static final int MAX_ERRORS = 100;
	private static Logger LOG = Logger.getLogger(TransferValidator.class);

	/**
	 * Lower and upper bounds handed to source.query(); endDate is taken once in the constructor,
	 * so every validate() call scans the same window.
	 */
	private long startDate;
	private long endDate;
	private TransferSource source;
	private TransferClient client;
	private PrintWriter consoleWriter;
	/**
	 * Shared by every check method and reset at the start of validate(); errors also drives the
	 * abort check.
	 */
	private int errors = 0;
	private int warnings = 0;
	private String repositoryId;
	private String remoteRepositoryId;
	private boolean includeContent;
	/**
	 * True when the target reports a repository id other than the local one, in which case
	 * root-folder mismatches are tolerated in validate() and parentIdIsRootFolder().
	 */
	private boolean isDifferentRepositoryId;

	/**
	 * Builds the source side from the source tenant's admin context, then connects the client;
	 * remoteRepositoryId is only known after connect() returns.
	 */
	public TransferValidator(String repositoryId, String sourceUrl, String targetUrl, String targetAccount, String sourceTenantId, String targetTenantId, boolean includeContent,
			PrintWriter writer) throws EcmInternalException {
		this.repositoryId = repositoryId;
		this.consoleWriter = writer;
		this.includeContent = includeContent;

		// This context is shared by the config lookup, the Mongo service, the TransferSource and
		// error logging in validate().
		EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(sourceTenantId);
		RepositoryConfigEntryMongo repository = SystemDao.getInstance().getConfigEntry(repositoryId, tenantContext);
		TenantInfoMongo tenantInfo = repository.getTenantRepositoryInfo(sourceTenantId);
		MongoService mongoService = new MongoService(tenantContext);

		this.source = new TransferSource(repository, tenantInfo, mongoService, tenantContext);
		this.client = TransferClient.getInstance();

		String repoName = this.source.getRepository().getRepositoryUniqueName();
		// The target is located by the source repository's unique name, not by its id, which is
		// why the two ids can differ afterwards.
		this.client.connect(sourceUrl, targetUrl, targetAccount, targetTenantId, repoName);
		this.remoteRepositoryId = this.client.getRepositoryId();
		// Example: local id "A" and remote id "B" give true, enabling the root-folder exceptions.
		this.isDifferentRepositoryId = !repositoryId.equals(remoteRepositoryId);

		// The window runs from epoch 0 to the moment of construction.
		this.startDate = 0l;
		this.endDate = System.currentTimeMillis();
	}

	/**
	 * Type definitions are checked first, so their errors count toward the cap before any object
	 * is checked.
	 */
	public void validate() {
		long nextStartDate = startDate;
		// Only the counters are reset; nextStartDate restarts at startDate, so a second call
		// re-scans the whole window.
		errors = 0;
		warnings = 0;

		List<TypeDefinitionContainer> sourceTypes = source.getMongoService().getTypeDescendants(repositoryId, null, null, true, null);
		List<TypeDefinitionContainer> targetTypes = client.getTypeDescendants(remoteRepositoryId, null);
		validateTypeDefinitions(sourceTypes, targetTypes);

		// Each query returns a batch plus the start date for the next batch; paging stops once
		// that date reaches endDate.
		while (nextStartDate < endDate) {
			EcmPair<List<TransferItem>, Long> pair;
			pair = this.source.query(nextStartDate, endDate);
			List<TransferItem> items = pair.getFirst();
			nextStartDate = pair.getSecond();

			for (TransferItem item : items) {
				// Checked before each item; returning here skips the summary line printed at the
				// end.
				if (maxErrorsExceeded()) {
					return;
				}

				// Any RuntimeException from one item counts as a single error and the scan moves
				// on to the next item.
				try {
					validateObject(item.getVersionSeriesId(), item.getObjectId());
				} catch (RuntimeException e) {
					// The root folder's object id equals the repository id, which is how the root
					// item is recognised here.
					if (repositoryId.equals(item.getObjectId()) && this.isDifferentRepositoryId) {
						// skip error if source and target Id are
						// different and the repository root is checked
						continue;
					}
					String message = new StringBuilder().append("Error during validation of object: ").append(item).toString();
					Tracer.logError(LOG, message, e, repositoryId, source.getTenantContext());
					consoleWriter.println(message);
					errors++;
				}
			}
		}

		// Printed only when the full window was scanned without hitting the error cap.
		consoleWriter.println(new StringBuilder().append("Validation terminated with: ").append(errors).append(" errors, ").append(warnings).append(" warnings").toString());
	}

	/**
	 * Prints the abort message on every call made while over the cap, so it can appear once from a
	 * version-series loop and again from the item loop.
	 */
	private boolean maxErrorsExceeded() {
		if (errors > MAX_ERRORS) {
			consoleWriter.println("Max. number of errors exceeded. Aborting.");
		}

		return errors > MAX_ERRORS;
	}

	/**
	 * A size difference is reported as one error and stops the type comparison, so no per-type
	 * detail is printed in that case; example: 12 source types against 11 target types gives
	 * "(12/11)".
	 */
	private void validateTypeDefinitions(List<TypeDefinitionContainer> sourceTypes, List<TypeDefinitionContainer> targetTypes) {
		Map<String, TypeDefinition> sourceTypeDefs = flattenTypes(sourceTypes);
		Map<String, TypeDefinition> targetTypeDefs = flattenTypes(targetTypes);

		if (sourceTypeDefs.size() != targetTypeDefs.size()) {
			consoleWriter.println(new StringBuilder().append("Error: Type definitions differ in size (").append(sourceTypeDefs.size()).append("/").append(targetTypeDefs.size())
					.append(")").toString());
			errors++;
			return;
		}

		// With equal sizes, each id present only in the target means some source id is absent
		// there, so it shows up here as missing.
		for (TypeDefinition sourceDef : sourceTypeDefs.values()) {
			TypeDefinition targetDef = targetTypeDefs.get(sourceDef.getId());
			if (targetDef == null) {
				consoleWriter.println(new StringBuilder().append("Error: Type definitions ").append(sourceDef.getId()).append(" is missing in target").toString());
				errors++;
				continue;
			}
			validateTypeDefinition(sourceDef, targetDef);
		}

	}

	/**
	 * Keys the map by type id; a duplicate id overwrites the earlier entry and is counted once in
	 * the size check.
	 */
	private Map<String, TypeDefinition> flattenTypes(List<TypeDefinitionContainer> types) {
		Map<String, TypeDefinition> result = new HashMap<String, TypeDefinition>();
		for (TypeDefinitionContainer tdc : types) {
			flattenTypes(result, tdc);
		}
		return result;
	}

	/**
	 * Depth-first walk that adds the container's own type before its children; null children are
	 * treated as a leaf.
	 */
	private void flattenTypes(Map<String, TypeDefinition> typeMap, TypeDefinitionContainer tdc) {
		typeMap.put(tdc.getTypeDefinition().getId(), tdc.getTypeDefinition());
		if (tdc.getChildren() != null) {
			for (TypeDefinitionContainer tdcChild : tdc.getChildren()) {
				flattenTypes(typeMap, tdcChild);
			}
		}
	}

	/**
	 * Picks a check from two facts: whether the object still exists locally and whether its type
	 * is versionable.
	 */
	private void validateObject(String versionSeriesId, String objectId) {
		// Set on the context shared with the source before each local lookup, so every lookup
		// starts with the same setting.
		source.getMongoService().getContext().setHintNoPath(false);
		TransferObject transferObject = source.getLocalObject(objectId);

		// With no local object and no series id the object is taken as deleted; with a series id
		// only, the whole series is compared instead.
		if (transferObject == null && versionSeriesId == null) {
			validateDeleted(objectId);
		} else if (transferObject == null) {
			validateVersionSeries(versionSeriesId);
		} else if (source.isVersionable(transferObject.getObjectTypeId())) {
			validateVersionSeries(transferObject.getVersionSeriesId());
		} else {
			validate(transferObject);
		}
	}

	/**
	 * A target object that still exists is only a warning; a not-found exception or a null result
	 * both count as correctly deleted.
	 */
	private void validateDeleted(String objectId) {
		try {
			ObjectData objectData = client.getObject(objectId);
			if (objectData != null) {
				consoleWriter.println(new StringBuilder().append("Warning: Object ").append(objectId).append(" should be deleted").toString());
				warnings++;
			}
		} catch (CmisObjectNotFoundException e) {
			// ignore, expected
		}
	}

	/**
	 * Versions are matched by object id rather than by list position, so the two sides may return
	 * them in different orders.
	 */
	private void validateVersionSeries(String versionSeriesId) {
		List<ObjectData> sourceVersions = source.getAllVersions(versionSeriesId);
		// The target series is fetched by version series id alone; the first argument is passed as
		// null.
		List<ObjectData> targetVersions = client.getAllVersions(null, versionSeriesId);

		// On a count mismatch the message is printed and no per-version comparison follows.
		if (sourceVersions.size() != targetVersions.size()) {
			consoleWriter.println(new StringBuilder().append("Error: Version Series ").append(versionSeriesId).append(" differ in size (").append(sourceVersions.size()).append("/")
					.append(targetVersions.size()).append(")").toString());
			return;
		}

		for (ObjectData obj : sourceVersions) {
			// The cap is checked per version because one long series can produce many errors.
			if (maxErrorsExceeded()) {
				return;
			}

			ObjectData obj2 = getElementWithId(targetVersions, obj.getId());

			if (obj2 == null) {
				consoleWriter.println(new StringBuilder().append("Error: Version with id ").append(obj.getId()).append(" of series ").append(versionSeriesId)
						.append(" not present in target").toString());
				errors++;
				continue;
			}
			checkIdentical(obj, obj2);
		}
	}

	/**
	 * Linear search returning the first object whose id equals the given id, or null if none does.
	 */
	private ObjectData getElementWithId(List<ObjectData> objects, String id) {
		for (ObjectData obj : objects) {
			if (id.equals(obj.getId())) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * The source object is read with the "*" property filter, so all its properties take part in
	 * checkIdentical().
	 */
	private void validate(TransferObject transferObject) {
		ObjectData targetObject = client.getObject(transferObject.getObjectId());
		ObjectData sourceObject = source.getMongoService().getObject(repositoryId, transferObject.getObjectId(), "*", null, null, null, null, true, null);
		checkIdentical(sourceObject, targetObject);
	}

	/**
	 * Null property-definition maps end the check at once; otherwise every type-level attribute is
	 * compared and each mismatch adds one error without stopping, before the property definitions
	 * are compared one by one.
	 */
	private void validateTypeDefinition(TypeDefinition sourceDef, TypeDefinition targetDef) {
		Map<String, PropertyDefinition<?>> srcPropDefs = sourceDef.getPropertyDefinitions();
		Map<String, PropertyDefinition<?>> targetPropDefs = targetDef.getPropertyDefinitions();

		if (srcPropDefs == null) {
			consoleWriter.println(new StringBuilder().append("Error: Could not get source property definition for ").append(sourceDef.getId()).toString());
			errors++;
			return;
		}

		if (targetPropDefs == null) {
			consoleWriter.println(new StringBuilder().append("Error: Could not get target property definition for ").append(targetDef.getId()).toString());
			errors++;
			return;
		}

		if (sourceDef.isControllableAcl() != targetDef.isControllableAcl()) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in isControllableAcl()").toString());
			errors++;
		}
		if (sourceDef.isControllablePolicy() != targetDef.isControllablePolicy()) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in isControllablePolicy()").toString());
			errors++;
		}
		if (sourceDef.isCreatable() != targetDef.isCreatable()) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in isCreatable()").toString());
			errors++;
		}
		if (sourceDef.isFileable() != targetDef.isFileable()) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in isFileable()").toString());
			errors++;
		}
		if (sourceDef.isFulltextIndexed() != targetDef.isFulltextIndexed()) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in isFulltextIndexed()").toString());
			errors++;
		}
		if (sourceDef.isIncludedInSupertypeQuery() != targetDef.isIncludedInSupertypeQuery()) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in isIncludedInSupertypeQuery()").toString());
			errors++;
		}
		if (sourceDef.isQueryable() != targetDef.isQueryable()) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in isQueryable()").toString());
			errors++;
		}

		// Objects.equals treats two nulls as equal, so a value missing on both sides is not
		// reported.
		if (!Objects.equals(sourceDef.getBaseTypeId(), targetDef.getBaseTypeId())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in baseTypeId (").append(sourceDef.getBaseTypeId())
					.append("/").append(targetDef.getBaseTypeId()).toString());
			errors++;
		}
		if (!Objects.equals(sourceDef.getDisplayName(), targetDef.getDisplayName())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in displayName (").append(sourceDef.getDisplayName())
					.append("/").append(targetDef.getDisplayName()).toString());
			errors++;
		}
		if (!Objects.equals(sourceDef.getDescription(), targetDef.getDescription())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in description (").append(sourceDef.getDescription())
					.append("/").append(targetDef.getDescription()).toString());
			errors++;
		}
		if (!Objects.equals(sourceDef.getLocalName(), targetDef.getLocalName())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in localName (").append(sourceDef.getLocalName())
					.append("/").append(targetDef.getLocalName()).toString());
			errors++;
		}
		if (!Objects.equals(sourceDef.getLocalNamespace(), targetDef.getLocalNamespace())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in localNamespace (").append(sourceDef.getLocalNamespace())
					.append("/").append(targetDef.getLocalNamespace()).toString());
			errors++;
		}
		if (!Objects.equals(sourceDef.getParentTypeId(), targetDef.getParentTypeId())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in parentId (").append(sourceDef.getParentTypeId())
					.append("/").append(targetDef.getParentTypeId()).toString());
			errors++;
		}
		if (!Objects.equals(sourceDef.getQueryName(), targetDef.getQueryName())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in queryName (").append(sourceDef.getQueryName())
					.append("/").append(targetDef.getQueryName()).toString());
			errors++;
		}

		// A mutability present on only one side is one error; present on both, the create, delete
		// and update flags are compared together as one check.
		TypeMutability srcTypeMutability = sourceDef.getTypeMutability();
		TypeMutability destTypeMutability = targetDef.getTypeMutability();
		if ((srcTypeMutability == null && destTypeMutability != null) || (srcTypeMutability != null && destTypeMutability == null)) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in typeMutability (").append(srcTypeMutability)
					.append("/").append(destTypeMutability).toString());
			errors++;
		}

		// This dereferences destTypeMutability, so it only runs when both values are set; a
		// one-sided value is reported by the null check above.
		if (srcTypeMutability != null && destTypeMutability != null) {
			if ((srcTypeMutability.canCreate() != destTypeMutability.canCreate()) || (srcTypeMutability.canDelete() != destTypeMutability.canDelete())
					|| (srcTypeMutability.canUpdate() != destTypeMutability.canUpdate())) {
				consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(sourceDef.getId()).append(" differ in typeMutability (").append(srcTypeMutability)
						.append("/").append(destTypeMutability).toString());
				errors++;
			}
		}

		// A count mismatch ends the method, so no single property definition is compared for this
		// type.
		if (srcPropDefs.size() != targetPropDefs.size()) {
			consoleWriter.println(new StringBuilder().append("Error: Property definitions of type ").append(sourceDef.getId()).append(" differ in size (").append(srcPropDefs.size()).append("/")
					.append(targetPropDefs.size()).append(")").toString());
			errors++;
			return;
		}

		for (PropertyDefinition<?> srcPropDef : srcPropDefs.values()) {
			PropertyDefinition<?> targetPropDef = targetPropDefs.get(srcPropDef.getId());
			// The target map is looked up by the source id, so a differently keyed but equally
			// sized map yields a missing target definition, which is counted as an error.
			if (targetPropDef == null) {
				consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getId()).append(" of type ").append(sourceDef.getId())
						.append(" is missing in target").toString());
				errors++;
				continue;
			}
			checkIdentical(srcPropDef, targetPropDef);
		}
	}

	/**
	 * isInherited is compared first and always; a mismatch there is reported, yet the remaining
	 * checks still depend only on the source's value.
	 */
	private void checkIdentical(PropertyDefinition<?> srcPropDef, PropertyDefinition<?> targetPropDef) {
		if (!Objects.equals(srcPropDef.isInherited(), targetPropDef.isInherited())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getId()).append(" differ in isInherited (").append(srcPropDef.isInherited())
					.append("/").append(targetPropDef.isInherited()).toString());
			errors++;
		}

		// the remaining checks only apply to non-inherited
		// property definitions
		if (srcPropDef.isInherited()) {
			return;
		}

		// Each attribute below is compared with Objects.equals, and each mismatch adds one error
		// without stopping the later checks.
		if (!Objects.equals(srcPropDef.isOpenChoice(), targetPropDef.isOpenChoice())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getId()).append(" differ in isOpenChoice (").append(srcPropDef.isOpenChoice())
					.append("/").append(targetPropDef.isOpenChoice()).toString());
			errors++;
		}
		if (!Objects.equals(srcPropDef.isOrderable(), targetPropDef.isOrderable())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getId()).append(" differ in isOrderable (").append(srcPropDef.isOrderable())
					.append("/").append(targetPropDef.isOrderable()).toString());
			errors++;
		}
		if (!Objects.equals(srcPropDef.isQueryable(), targetPropDef.isQueryable())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getId()).append(" differ in isQueryable (").append(srcPropDef.isQueryable())
					.append("/").append(targetPropDef.isQueryable()).toString());
			errors++;
		}
		if (!Objects.equals(srcPropDef.isRequired(), targetPropDef.isRequired())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getId()).append(" differ in isRequired (").append(srcPropDef.isRequired())
					.append("/").append(targetPropDef.isRequired()).toString());
			errors++;
		}
		if (!Objects.equals(srcPropDef.getCardinality(), targetPropDef.getCardinality())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getId()).append(" differ in cardinality (").append(srcPropDef.getCardinality())
					.append("/").append(targetPropDef.getCardinality()).toString());
			errors++;
		}
		if (!Objects.equals(srcPropDef.getPropertyType(), targetPropDef.getPropertyType())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getPropertyType()).append(" differ in propertyType (")
					.append(srcPropDef.getCardinality()).append("/").append(targetPropDef.getCardinality()).toString());
			errors++;
		}
		if (!Objects.equals(srcPropDef.getChoices(), targetPropDef.getChoices())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getPropertyType()).append(" differ in choices (").append(srcPropDef.getChoices())
					.append("/").append(targetPropDef.getChoices()).toString());
			errors++;
		}
		if (!Objects.equals(srcPropDef.getDefaultValue(), targetPropDef.getDefaultValue())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getPropertyType()).append(" differ in defaultValue (")
					.append(srcPropDef.getDefaultValue()).append("/").append(targetPropDef.getDefaultValue()).toString());
			errors++;
		}
		if (!Objects.equals(srcPropDef.getDisplayName(), targetPropDef.getDisplayName())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getId()).append(" differ in displayName (").append(srcPropDef.getDisplayName())
					.append("/").append(targetPropDef.getDisplayName()).toString());
			errors++;
		}
		if (!Objects.equals(srcPropDef.getDescription(), targetPropDef.getDescription())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getId()).append(" differ in description (").append(srcPropDef.getDescription())
					.append("/").append(targetPropDef.getDescription()).toString());
			errors++;
		}
		if (!Objects.equals(srcPropDef.getLocalName(), targetPropDef.getLocalName())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getId()).append(" differ in localName (").append(srcPropDef.getLocalName())
					.append("/").append(targetPropDef.getLocalName()).toString());
			errors++;
		}
		if (!Objects.equals(srcPropDef.getLocalNamespace(), targetPropDef.getLocalNamespace())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getId()).append(" differ in localNamespace (").append(srcPropDef.getLocalNamespace())
					.append("/").append(targetPropDef.getLocalNamespace()).toString());
			errors++;
		}
		if (!Objects.equals(srcPropDef.getQueryName(), targetPropDef.getQueryName())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getId()).append(" differ in queryName (").append(srcPropDef.getQueryName())
					.append("/").append(targetPropDef.getQueryName()).toString());
			errors++;
		}
		if (!Objects.equals(srcPropDef.getUpdatability(), targetPropDef.getUpdatability())) {
			consoleWriter.println(new StringBuilder().append("Error: Property definition ").append(srcPropDef.getId()).append(" differ in updatability (").append(srcPropDef.getUpdatability())
					.append("/").append(targetPropDef.getUpdatability()).toString());
			errors++;
		}
	}

	/**
	 * Compares every source property against the target property with the same id; properties only
	 * present in the target are caught only by the list-size check.
	 */
	private void checkIdentical(ObjectData sourceObject, ObjectData targetObject) {

		Properties srcProps = sourceObject.getProperties();
		Properties targetProps = targetObject.getProperties();
		Map<String, PropertyData<?>> srcMap = srcProps.getProperties();
		Map<String, PropertyData<?>> targetMap = targetProps.getProperties();

		// Objects whose parent id value is unset, such as a root folder, are returned from without
		// any check.
		if (srcMap.get(PropertyIds.PARENT_ID) == null || srcMap.get(PropertyIds.PARENT_ID).getFirstValue() == null) {
			return;
		}

		// The type id is compared with the literal "sap:versioned"; versioned objects skip both
		// the size check and the properties listed in isUnavalaibleVersionProperty().
		boolean isVersioned = srcMap.get(PropertyIds.OBJECT_TYPE_ID).getFirstValue().equals("sap:versioned");

		// For versioned objects the two lists may differ in length because some properties are
		// skipped below, so the size check is left out.
		if (srcProps.getPropertyList().size() != targetProps.getPropertyList().size() && !isVersioned) {
			consoleWriter.println(new StringBuilder().append("Error: Property list size differ (").append(srcProps.getPropertyList().size()).append("/")
					.append(targetProps.getPropertyList().size()).append(")").toString());
			errors++;
		}
		for (PropertyData<?> srcPropData : srcMap.values()) {
			PropertyData<?> targetPropData = targetMap.get(srcPropData.getId());

			// ignore unavailable properties for version
			// objects
			if (isVersioned && isUnavalaibleVersionProperty(srcPropData.getId())) {
				continue;
			}

			checkIdentical(srcPropData.getId(), srcPropData, targetPropData);
		}
	}

	/**
	 * Exact, case-sensitive membership test against a fixed list that is rebuilt on every call.
	 */
	private boolean isUnavalaibleVersionProperty(String id) {
		List<String> propList = Arrays.asList("sap:noFullTextErr", "sap:blockdate", PropertyIds.IS_IMMUTABLE,
				PropertyIds.DESCRIPTION, "sap:tags", "sap:ident", PropertyIds.SECONDARY_OBJECT_TYPE_IDS,
				"sap:noFullText", PropertyIds.IS_PRIVATE_WORKING_COPY, PropertyIds.VERSION_SERIES_CHECKED_OUT_BY, "sap:ispwc",
				PropertyIds.VERSION_SERIES_CHECKED_OUT_ID, PropertyIds.CHECKIN_COMMENT, PropertyIds.CHANGE_TOKEN, "sap:versionSeriesContentLength",
				"sap:nextVersionId");
		return propList.contains(id);
	}

	/**
	 * Excluded properties are skipped first, before any null check, so they never count even when
	 * missing on one side.
	 */
	private void checkIdentical(String propId, PropertyData<?> srcPropData, PropertyData<?> targetPropData) {
		if (isExcludedProperty(propId)) {
			return;
		}

		// A property absent from the target map arrives here as null and is reported as one error.
		if (srcPropData == null || targetPropData == null) {
			consoleWriter.println(
					new StringBuilder().append("Error: Invalid null value in propertyData for property ").append(propId).append(" (").append(srcPropData).append(" / ").append(targetPropData)
							.toString());
			errors++;
			return;
		}

		// Values are compared by position, so a reordered multi-value property counts as
		// different.
		List<?> srcValues = srcPropData.getValues();
		List<?> targetValues = targetPropData.getValues();
		// A length difference is counted, and comparison still continues over the source values.
		if (srcValues.size() != targetValues.size()) {
			consoleWriter.println(new StringBuilder().append("Error: Property values list size differs for id ").append(propId).append(" (").append(srcValues.size()).append("/")
					.append(targetValues.size()).append(")").toString());
			errors++;
		}
		for (int i = 0; i < srcValues.size(); i++) {
			Object srcVal = srcValues.get(i);
			Object targetVal = targetValues.get(i);

			if (this.isDifferentRepositoryId && parentIdIsRootFolder(propId, srcVal, targetVal)) {
				// skip value check if source and target Id are
				// different and the parentId is the root folder Id
				continue;
			}

			// this is required for date times to exclude time
			// zone
			if (targetPropData instanceof PropertyDateTime) {
				// Calendar.equals also compares time zones, so moving the target calendars to UTC
				// lets equal instants match when the source calendars are in UTC; this changes the
				// target property data in place.
				PropertyDateTime pd = (PropertyDateTime) targetPropData;
				for (GregorianCalendar date : pd.getValues()) {
					date.setTimeZone(TimeZone.getTimeZone("UTC"));
				}
			}

			// Only the first differing value of a property is reported, because the method returns
			// at the first mismatch.
			if ((srcVal == null && targetVal != null) || (srcVal != null && targetVal == null)) {
				consoleWriter.println(new StringBuilder().append("Error: Property values differ for ").append(propId).append(" (").append(srcVal).append("/").append(targetVal).append(")")
						.toString());
				errors++;
				return;
			}

			if (srcVal != null && !srcVal.equals(targetVal)) {
				consoleWriter.println(new StringBuilder().append("Error: Property values differ for ").append(propId).append(" (").append(srcVal).append("/").append(targetVal).append(")")
						.toString());
				errors++;
				return;
			}
		}
	}

	/**
	 * Example: a source value "A" equal to repositoryId and a target value "B" equal to
	 * remoteRepositoryId in a parent-id property returns true, so that value is skipped.
	 */
	private boolean parentIdIsRootFolder(String propId, Object srcVal, Object targetVal) {
		return ((propId.equals(PropertyIds.PARENT_ID) || propId.equals("sap:parentIds")) && srcVal.equals(this.repositoryId) && targetVal.equals(this.remoteRepositoryId));
	}

	/**
	 * The content stream id, the "sap:blockdate" property and the change token are never compared,
	 * whatever the object type.
	 */
	private boolean isExcludedProperty(String propId) {
		return (propId.equals(PropertyIds.CONTENT_STREAM_ID) || propId.equals("sap:blockdate") || propId.equals(PropertyIds.CHANGE_TOKEN));
	}

}
