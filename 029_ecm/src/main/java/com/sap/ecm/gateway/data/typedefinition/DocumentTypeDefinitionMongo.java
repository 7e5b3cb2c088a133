/*
 * Document variant of the type definition that adds the content-stream rule and the versioning
 * flag. The copying constructor keeps the defaults of NOTALLOWED and FALSE when the source leaves
 * them null. sameTypeAs extends the shared comparison with these two fields, and toExtendedString
 * dumps every field followed by the property definitions.
 */
package com.sap.ecm.gateway.data.typedefinition;

import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;

public class DocumentTypeDefinitionMongo extends AbstractTypeDefinitionMongo implements
        DocumentTypeDefinition
{

    private static final long serialVersionUID = 1L;

    /**
     * Default kept by the no-arg constructor and whenever the source reports null.
     */
    private ContentStreamAllowed contentStreamAllowed = ContentStreamAllowed.NOTALLOWED;
    private Boolean isVersionable = Boolean.FALSE;

    /**
     * The superclass copies the shared fields and, if asked, the property definitions; a source
     * value replaces one of the two defaults here only when it is not null.
     */
    public DocumentTypeDefinitionMongo(final DocumentTypeDefinition typeDef,
            final boolean includePropertyDefinitions, final boolean copyProperties)
    {
        super(typeDef, includePropertyDefinitions, copyProperties);
        if (typeDef.getContentStreamAllowed() != null)
        {
            this.contentStreamAllowed = typeDef.getContentStreamAllowed();
        }
        if (typeDef.isVersionable() != null)
        {
            this.isVersionable = typeDef.isVersionable();
        }
    }

    public DocumentTypeDefinitionMongo()
    {
    }

    @Override
    public ContentStreamAllowed getContentStreamAllowed()
    {
        return contentStreamAllowed;
    }

    public void setContentStreamAllowed(final ContentStreamAllowed contentStreamAllowed)
    {
        checkIfImutable();
        this.contentStreamAllowed = contentStreamAllowed;
    }

    @Override
    public Boolean isVersionable()
    {
        return isVersionable;
    }

    public void setVersionable(final Boolean isVersionable)
    {
        checkIfImutable();
        this.isVersionable = isVersionable;
    }

    @Override
    public boolean sameTypeAs(final AbstractTypeDefinitionMongo otherType)
    {
        if (!sameAbstractType(otherType))
        {
            return false;
        }

        // The cast cannot fail: sameAbstractType has already returned false unless both objects
        // are of exactly the same class.
        final DocumentTypeDefinitionMongo other = (DocumentTypeDefinitionMongo) otherType;

        // Enum constants compare by identity, and two nulls also match.
        if (contentStreamAllowed != other.contentStreamAllowed)
        {
            return false;
        }

        if (isVersionable == null)
        {
            if (other.isVersionable != null)
            {
                return false;
            }
        }
        else if (!isVersionable.equals(other.isVersionable))
        {
            return false;
        }

        return true;
    }

    /**
     * Lists the getter values together with the two document fields and the immutable flag, then
     * appends propDefsToString's block for each definition.
     */
    @Override
    public String toExtendedString()
    {
        return "DocumentTypeDefinitionMongo [getId()=" + getId() + ", getLocalName()="
                + getLocalName() + ", getLocalNamespace()=" + getLocalNamespace()
                + ", getQueryName()=" + getQueryName() + ", getDisplayName()=" + getDisplayName()
                + ", getDescription()=" + getDescription() + ", getBaseTypeId()="
                + getBaseTypeId() + ", getParentTypeId()=" + getParentTypeId()
                + ", contentStreamAllowed=" + contentStreamAllowed + ", isVersionable="
                + isVersionable + ", isImutable=" + isImutable + ", isCreatable()="
                + isCreatable() + ", isFileable()=" + isFileable() + ", isQueryable()="
                + isQueryable() + ", isIncludedInSupertypeQuery()=" + isIncludedInSupertypeQuery()
                + ", isFulltextIndexed()=" + isFulltextIndexed() + ", isControllableAcl()="
                + isControllableAcl() + ", isControllablePolicy()=" + isControllablePolicy()
                + ", getTypeMutability()=" + getTypeMutability()
                + ", getMarkedForDeletionDate()=" + getMarkedForDeletionDate() + "]"
                + propDefsToString();
    }

}
