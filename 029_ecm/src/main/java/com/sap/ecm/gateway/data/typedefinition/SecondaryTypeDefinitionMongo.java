/*
 * Describes a CMIS secondary type on top of AbstractTypeDefinitionMongo and adds no fields of its
 * own. The copy constructor forwards both flags to the superclass, while the creatable, fileable
 * and controllable-ACL flags are hard-wired to false for every instance. sameTypeAs reduces to the
 * shared abstract comparison. toExtendedString renders the type's attributes followed by its
 * property definitions.
 */
package com.sap.ecm.gateway.data.typedefinition;

import org.apache.chemistry.opencmis.commons.definitions.SecondaryTypeDefinition;

/**
 * SecondaryTypeDefinition implementation.
 */
public class SecondaryTypeDefinitionMongo extends AbstractTypeDefinitionMongo
		implements SecondaryTypeDefinition {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * 
	 * @param typeDef
	 *            the type definition this object is based on
	 * @param includePropertyDefinitions
	 *            true if property definitions should be included
	 * @param copyProperties
	 *            true if property definitions be copied
	 */
	public SecondaryTypeDefinitionMongo(SecondaryTypeDefinition typeDef,
			boolean includePropertyDefinitions, boolean copyProperties) {
		super(typeDef, includePropertyDefinitions, copyProperties);
	}

	/**
	 * Default constructor.
	 */
	public SecondaryTypeDefinitionMongo() {
	}

	/**
	 * Only the shared fields are compared, because this class has no fields of its own.
	 */
	@Override
	public boolean sameTypeAs(AbstractTypeDefinitionMongo otherType) {
		if (!sameAbstractType(otherType)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns Boolean.FALSE through autoboxing; this override replaces whatever value the copied
	 * source definition carried.
	 */
	@Override
	public Boolean isCreatable() {
		return false;
	}

	@Override
	public Boolean isFileable() {
		return false;
	}

	@Override
	public Boolean isControllableAcl() {
		return false;
	}

	/**
	 * Builds one bracketed line of attributes, reading isImutable as the inherited field rather
	 * than through a getter, and then appends propDefsToString after the closing bracket. The
	 * three overridden flags always print false.
	 */
	@Override
	public String toExtendedString() {
		return new StringBuilder("SecondaryTypeDefinitionMongo [getId()=")
				.append(getId()).append(", getLocalName()=")
				.append(getLocalName()).append(", getLocalNamespace()=")
				.append(getLocalNamespace()).append(", getQueryName()=")
				.append(getQueryName()).append(", getDisplayName()=")
				.append(getDisplayName()).append(", getDescription()=")
				.append(getDescription()).append(", getBaseTypeId()=")
				.append(getBaseTypeId()).append(", getParentTypeId()=")
				.append(getParentTypeId()).append(", isQueryable()=")
				.append(isQueryable()).append(", isImutable=").append(isImutable)
				.append(", isCreatable()=").append(isCreatable())
				.append(", isFileable()=").append(isFileable())
				.append(", isControllableAcl()=").append(isControllableAcl())
				.append(", isIncludedInSupertypeQuery()=")
				.append(isIncludedInSupertypeQuery())
				.append(", isFulltextIndexed()=").append(isFulltextIndexed())
				.append(", isControllablePolicy()=").append(isControllablePolicy())
				.append(", getTypeMutability()=").append(getTypeMutability())
				.append(", getMarkedForDeletionDate()=").append(getMarkedForDeletionDate())
				.append("]").append(propDefsToString()).toString();
	}
}
