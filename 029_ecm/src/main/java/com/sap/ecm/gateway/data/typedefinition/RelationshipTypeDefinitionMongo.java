/*
 * Describes a CMIS relationship type by adding lists of allowed source and target type IDs to the
 * state held in AbstractTypeDefinitionMongo. An instance is built either empty or from another
 * RelationshipTypeDefinition, whose ID lists it takes over as returned. Each setter runs the
 * immutability check before assigning, and sameTypeAs extends the shared comparison with
 * null-aware, order-sensitive list checks.
 */
package com.sap.ecm.gateway.data.typedefinition;

import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.RelationshipTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeMutability;

public class RelationshipTypeDefinitionMongo extends
		AbstractTypeDefinitionMongo implements RelationshipTypeDefinition {
	private static final long serialVersionUID = 1L;

	/** The allowed source type IDs. */
	private List<String> allowedSourceTypes;

	/** The allowed target type IDs. */
	private List<String> allowedTargetTypes;

	/**
	 * Constructor.
	 * 
	 * @param typeDef
	 *            the type definition this object is based on
	 * @param includePropertyDefinitions
	 *            true if property definitions should be included
	 */
	public RelationshipTypeDefinitionMongo(
			RelationshipTypeDefinition typeDef,
			boolean includePropertyDefinitions) {
		// The third argument is fixed at false here, whereas SecondaryTypeDefinitionMongo forwards
		// the caller's choice.
		super(typeDef, includePropertyDefinitions, false);

		// The lists are stored as the getters return them; this constructor makes no copy of its
		// own.
		allowedSourceTypes = typeDef.getAllowedSourceTypeIds();
		allowedTargetTypes = typeDef.getAllowedTargetTypeIds();
	}

	/**
	 * Default constructor.
	 */
	public RelationshipTypeDefinitionMongo() {
	}

	// ------------------------------------------------------//
	// ---------------- relationship methods ----------------//
	// ------------------------------------------------------//

	@Override
	public List<String> getAllowedSourceTypeIds() {
		return allowedSourceTypes;
	}

	public void setAllowedSourceTypes(List<String> allowedSourceTypes) {
		checkIfImutable();

		this.allowedSourceTypes = allowedSourceTypes;
	}

	@Override
	public List<String> getAllowedTargetTypeIds() {
		return allowedTargetTypes;
	}

	public void setAllowedTargetTypes(List<String> allowedTargetTypes) {
		checkIfImutable();

		this.allowedTargetTypes = allowedTargetTypes;
	}

	@Override
	public TypeMutability getTypeMutability() {
        // Returns null for every instance, since no field holds a mutability value.
        return null;
	}

	@Override
	public boolean sameTypeAs(AbstractTypeDefinitionMongo otherType) {
		if (!sameAbstractType(otherType)) {
			return false;
		}
		// The cast assumes otherType is a RelationshipTypeDefinitionMongo; any other class
		// reaching this line throws ClassCastException.
		RelationshipTypeDefinitionMongo other = (RelationshipTypeDefinitionMongo) otherType;

		// Two null lists count as equal, while a single null makes the types unequal. List.equals
		// is order-sensitive, so [A, B] and [B, A] differ.
		if (allowedSourceTypes == null) {
			if (other.allowedSourceTypes != null) {
				return false;
			}
		} else if (!allowedSourceTypes.equals(other.allowedSourceTypes)) {
			return false;
		}

		if (allowedTargetTypes == null) {
			if (other.allowedTargetTypes != null) {
				return false;
			}
		} else if (!allowedTargetTypes.equals(other.allowedTargetTypes)) {
			return false;
		}
		return true;
	}
}
