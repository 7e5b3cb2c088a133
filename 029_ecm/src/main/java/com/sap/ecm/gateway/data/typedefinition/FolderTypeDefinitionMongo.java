/*
 * Folder variant of the type definition with no fields beyond the shared ones, so copying,
 * comparison and output all rest on the base class.
 */
package com.sap.ecm.gateway.data.typedefinition;

import org.apache.chemistry.opencmis.commons.definitions.FolderTypeDefinition;

public class FolderTypeDefinitionMongo extends AbstractTypeDefinitionMongo implements
        FolderTypeDefinition
{

    private static final long serialVersionUID = 1L;

    /**
     * Passes straight to the base copying constructor; copyToMutable calls it with property
     * definitions included.
     */
    public FolderTypeDefinitionMongo(final FolderTypeDefinition typeDef,
            final boolean includePropertyDefinitions, final boolean copyProperties)
    {
        super(typeDef, includePropertyDefinitions, copyProperties);
    }

    public FolderTypeDefinitionMongo()
    {
    }

    /**
     * Folders add no fields, so equality here is exactly the shared comparison.
     */
    @Override
    public boolean sameTypeAs(final AbstractTypeDefinitionMongo otherType)
    {
        if (!sameAbstractType(otherType))
        {
            return false;
        }

        return true;
    }

    @Override
    public String toExtendedString()
    {

        // Dumps every shared getter and the immutable flag, then appends the block for each
        // property definition.
        return "FolderTypeDefinitionMongo" + " [getId()=" + getId() + ", getLocalName()="
                + getLocalName() + ", getLocalNamespace()=" + getLocalNamespace()
                + ", getQueryName()=" + getQueryName() + ", getDisplayName()=" + getDisplayName()
                + ", getDescription()=" + getDescription() + ", getBaseTypeId()="
                + getBaseTypeId() + ", getParentTypeId()=" + getParentTypeId() + ", isCreatable()="
                + isCreatable() + ", isFileable()=" + isFileable() + ", isQueryable()="
                + isQueryable() + ", isImutable=" + isImutable + ", isIncludedInSupertypeQuery()="
                + isIncludedInSupertypeQuery() + ", isFulltextIndexed()=" + isFulltextIndexed()
                + ", isControllableAcl()=" + isControllableAcl() + ", isControllablePolicy()="
                + isControllablePolicy() + ", getTypeMutability()=" + getTypeMutability()
                + ", getMarkedForDeletionDate()=" + getMarkedForDeletionDate() + "]"
                + propDefsToString();
    }
}
