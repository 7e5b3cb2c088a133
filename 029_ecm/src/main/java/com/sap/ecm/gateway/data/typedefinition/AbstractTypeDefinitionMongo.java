/*
 * Holds a CMIS type definition in a changeable form that also carries a MongoDB ObjectId, and
 * converts library type definitions into it. The copying constructor and copyToMutable turn a
 * document, folder or secondary definition into the matching subclass, while toInternal hands back
 * objects that already are of this kind unchanged. Most setters call checkIfImutable first, so
 * once setImutable has run, which also freezes each property definition, those setters throw
 * CmisRuntimeException. Property definitions sit in an insertion-ordered map keyed by property id.
 * Subclasses build sameTypeAs on sameAbstractType, which compares the CMIS fields and property
 * definitions but not the Mongo id, the mutability or the deletion mark.
 */
package com.sap.ecm.gateway.data.typedefinition;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.FolderTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.SecondaryTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeMutability;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.server.support.TypeDefinitionFactory;
import org.bson.types.ObjectId;

public abstract class AbstractTypeDefinitionMongo extends AbstractExtensionMongo implements
        TypeDefinition, Cloneable
{

    private static final long serialVersionUID = 1L;

    /**
     * Sentinel stored in parentId when the type has no parent; getParentTypeId turns it back into
     * null, and because that check ignores case, a stored "-NULL-" also reads as no parent.
     */
    private static final String NULL = "-null-";

    /**
     * Mutability built with create, update and delete all allowed; the copying constructor
     * overwrites it with the source's value, even when that is null.
     */
    public static final TypeMutability TYPE_MUTUBILITY_DEFAULT = TypeDefinitionFactory
            .newInstance().createTypeMutability(true, true, true);

    /**
     * BSON ObjectId of the stored record; sameAbstractType ignores it, and only toString shows it.
     */
    private ObjectId mongoId;

    private String id;

    private String localName;
    private String localNamespace;
    private String queryName;
    private String displayName;
    private String description;
    /**
     * Base type kept as its CMIS string value; getBaseTypeId converts it back to the enum.
     */
    private String baseId;
    /**
     * Starts as the sentinel, so a type without a parent does not hold a Java null here unless
     * another subclass or caller writes one directly.
     */
    private String parentId = NULL;
    private Boolean isCreatable;
    private Boolean isFileable;
    private Boolean isQueryable;
    private Boolean isIncludedInSupertypeQuery;
    private Boolean isFulltextIndexed;
    private TypeMutability typeMutability = AbstractTypeDefinitionMongo.TYPE_MUTUBILITY_DEFAULT;

    /**
     * Insertion-ordered map from property id to definition; it stays null until definitions are
     * set or added, and getPropertyDefinitions passes that null on.
     */
    private LinkedHashMap<String, AbstractPropertyDefinitionMongo<?>> propertyDefinitions;

    /**
     * Stays null while the type is not marked for deletion.
     */
    private Long markedForDeletionDate = null;

    /**
     * Set only by setImutable and never reset in this class; protected so the subclasses'
     * toExtendedString can print it.
     */
    protected boolean isImutable = false;

    public AbstractTypeDefinitionMongo()
    {
    }

    /**
     * Copies every field of another type definition. includePropertyDefinitions decides whether
     * property definitions are converted at all, leaving the map null otherwise, and
     * copyProperties is passed on to that conversion. The source must have a base type id, since
     * value() is called on it directly.
     */
    public AbstractTypeDefinitionMongo(final TypeDefinition typeDef,
            final boolean includePropertyDefinitions, final boolean copyProperties)
    {
        super(typeDef.getExtensions());
        id = typeDef.getId();
        localName = typeDef.getLocalName();
        localNamespace = typeDef.getLocalNamespace();
        queryName = typeDef.getQueryName();
        displayName = typeDef.getDisplayName();
        description = typeDef.getDescription();
        baseId = typeDef.getBaseTypeId().value();
        // A null, empty or blank parent id such as "  " leaves the sentinel in place, so
        // getParentTypeId later returns null.
        if (typeDef.getParentTypeId() != null && !typeDef.getParentTypeId().trim().isEmpty())
        {
            this.parentId = typeDef.getParentTypeId();
        }
        isCreatable = typeDef.isCreatable();
        isFileable = typeDef.isFileable();
        isQueryable = typeDef.isQueryable();
        isIncludedInSupertypeQuery = typeDef.isIncludedInSupertypeQuery();
        isFulltextIndexed = typeDef.isFulltextIndexed();
        this.typeMutability = typeDef.getTypeMutability();

        if (includePropertyDefinitions)
        {

            propertyDefinitions = AbstractPropertyDefinitionMongo.toInternalDefinitions(
                    typeDef.getPropertyDefinitions(), copyProperties);
        }

    }

    @Override
    public String getId()
    {
        return id;
    }

    public void setId(final String id)
    {
        checkIfImutable();
        this.id = id;
    }

    @Override
    public String getLocalName()
    {
        return localName;
    }

    public void setLocalName(final String localName)
    {
        this.localName = localName;
    }

    @Override
    public String getLocalNamespace()
    {
        return localNamespace;
    }

    public void setLocalNamespace(final String localNamespace)
    {
        checkIfImutable();
        this.localNamespace = localNamespace;
    }

    @Override
    public String getQueryName()
    {
        return queryName;
    }

    public void setQueryName(final String queryName)
    {
        checkIfImutable();
        this.queryName = queryName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(final String displayName)
    {
        checkIfImutable();
        this.displayName = displayName;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    public void setDescription(final String description)
    {
        checkIfImutable();
        this.description = description;
    }

    @Override
    public BaseTypeId getBaseTypeId()
    {
        // The enum is rebuilt from the stored string on every call.
        return BaseTypeId.fromValue(baseId);
    }

    public void setBaseTypeId(final BaseTypeId baseId)
    {
        checkIfImutable();
        // A null argument throws NullPointerException here, because value() is called on it.
        this.baseId = baseId.value();
    }

    @Override
    public String getParentTypeId()
    {
        String id;

        // Only the sentinel maps to null; any other stored value comes back unchanged.
        if (NULL.equalsIgnoreCase(parentId))
        {
            id = null;
        }
        else
        {
            id = parentId;
        }

        return id;
    }

    public void setParentTypeId(final String parentId)
    {
        checkIfImutable();
        // null is stored as the sentinel, so the getter and the stored form stay in step.
        if (parentId == null)
        {
            this.parentId = NULL;
        }
        else
        {
            this.parentId = parentId;
        }
    }

    @Override
    public Boolean isCreatable()
    {
        return isCreatable;
    }

    public void setCreatable(final Boolean isCreatable)
    {
        checkIfImutable();
        this.isCreatable = isCreatable;
    }

    @Override
    public Boolean isFileable()
    {
        return isFileable;
    }

    public void setFileable(final Boolean isFileable)
    {
        checkIfImutable();
        this.isFileable = isFileable;
    }

    @Override
    public Boolean isQueryable()
    {
        return isQueryable;
    }

    public void setQueryable(final Boolean isQueryable)
    {
        checkIfImutable();
        this.isQueryable = isQueryable;
    }

    @Override
    public Boolean isIncludedInSupertypeQuery()
    {
        return isIncludedInSupertypeQuery;
    }

    public void setIncludedInSupertypeQuery(final Boolean isIncludedInSupertypeQuery)
    {
        checkIfImutable();
        this.isIncludedInSupertypeQuery = isIncludedInSupertypeQuery;
    }

    @Override
    public Boolean isFulltextIndexed()
    {
        return isFulltextIndexed;
    }

    public void setFulltextIndexed(final Boolean isFulltextIndexed)
    {
        checkIfImutable();
        this.isFulltextIndexed = isFulltextIndexed;
    }

    @Override
    public Boolean isControllableAcl()
    {
        // Reports ACLs as controllable whatever the source definition said.
        return true;
    }

    @Override
    public Boolean isControllablePolicy()
    {
        // Policies are reported as not controllable for every type built from this class.
        return Boolean.FALSE;
    }

    @Override
    public Map<String, PropertyDefinition<?>> getPropertyDefinitions()
    {
        // Builds a new HashMap on each call, so insertion order is lost and entries with null
        // values are dropped. For example {a→A, b→null} yields {a→A}. When no definitions were
        // ever set the result is null rather than an empty map.
        HashMap<String, PropertyDefinition<?>> map;

        if (propertyDefinitions != null)
        {
            map = new HashMap<String, PropertyDefinition<?>>();
            for (String key : propertyDefinitions.keySet())
            {
                PropertyDefinition<?> value = propertyDefinitions.get(key);
                if (value != null)
                {
                    map.put(key, value);
                }
            }
            return map;
        }
        else
        {
            map = null;
        }
        return map;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it reach this type; null
     * when no definitions were set.
     */
    public Map<String, AbstractPropertyDefinitionMongo<?>> getPropertyDefinitionsAsReference()
    {
        return propertyDefinitions;
    }

    public void setPropertyDefinitions(
            final Map<String, PropertyDefinition<?>> propertyDefinitions)
    {
        checkIfImutable();
        // Keys come from each definition's getId, not from the argument's keys, so two definitions
        // with the same id leave only the later one. A null argument throws NullPointerException
        // after the immutability check.
        LinkedHashMap<String, AbstractPropertyDefinitionMongo<?>> map = new LinkedHashMap<String, AbstractPropertyDefinitionMongo<?>>();

        for (final PropertyDefinition<?> pd : propertyDefinitions.values())
        {
            map.put(pd.getId(), AbstractPropertyDefinitionMongo.fromInterface(pd));
        }
        this.propertyDefinitions = map;
    }

    /**
     * Adds the converted definition under its id, or replaces one already stored under that id,
     * creating the map on first use; the stored copy carries the given inherited flag.
     */
    public void addPropertyDefinition(final PropertyDefinition<?> propertyDefinition,
            final boolean inherited)
    {
        checkIfImutable();
        if (this.propertyDefinitions == null)
        {
            this.propertyDefinitions = new LinkedHashMap<String, AbstractPropertyDefinitionMongo<?>>();
        }
        final AbstractPropertyDefinitionMongo<?> internalPropDef = AbstractPropertyDefinitionMongo.fromInterface(propertyDefinition);
        internalPropDef.setInherited(inherited);
        this.propertyDefinitions.put(propertyDefinition.getId(), internalPropDef);
    }

    /**
     * Guard at the start of most setters; throws CmisRuntimeException once setImutable has run.
     */
    protected void checkIfImutable()
    {
        if (isImutable)
        {
            throw new CmisRuntimeException("type is immutable");
        }
    }

    @Override
    public String toString()
    {
        // With id "doc", no Mongo id and no definitions this gives "Type Definition ( id=doc,
        // mongoId=null, [null]"; with definitions each one is followed by ", ".
        String s = "Type Definition ( id=" + id + ", mongoId=" + mongoId + ", [";
        if (propertyDefinitions != null)
        {
            for (final AbstractPropertyDefinitionMongo<?> pd : propertyDefinitions.values())
            {
                s += pd + ", ";
            }
        }
        else
        {
            s += "null";
        }

        s += "]";
        return s;
    }

    /**
     * Falls back to toString here; the document and folder subclasses override it with a dump of
     * every field.
     */
    public String toExtendedString()
    {
        return toString();
    }

    public void setMongoId(final ObjectId mongoId)
    {
        // Guarded like the CMIS setters, so the Mongo id cannot change once the type is frozen.
        checkIfImutable();
        this.mongoId = mongoId;
    }

    public ObjectId getMongoId()
    {
        return mongoId;
    }

    @Override
    public TypeMutability getTypeMutability()
    {
        return typeMutability;
    }

    public static List<TypeDefinition> asTypeDefinitionList(
            final List<AbstractTypeDefinitionMongo> typeList)
    {
        // Returns the same objects in the same order, only typed by the interface; a null list
        // gives an empty list, not null.
        List<TypeDefinition> result = new ArrayList<TypeDefinition>();
        if (typeList != null)
        {
            for (final AbstractTypeDefinitionMongo typeDefinition : typeList)
            {
                result.add(typeDefinition);
            }
            return result;

        }
        return result;
    }

    /**
     * Joins the ids with single spaces; types "a" and "b" give "a b", and a null or empty list
     * gives "". counter keeps a space from leading the result.
     */
    public static String abstractTypeListToString(final List<AbstractTypeDefinitionMongo> typeList)
    {
        StringBuffer buffer = new StringBuffer("");
        if (typeList != null)
        {
            int counter = 0;
            for (final AbstractTypeDefinitionMongo nextType : typeList)
            {
                if (counter > 0)
                {
                    buffer.append(" ");
                }

                buffer.append(nextType.getId());
                counter++;
            }
        }
        return buffer.toString();
    }

    /**
     * Same joining as abstractTypeListToString, for lists typed by the interface.
     */
    public static String typeListToString(final List<TypeDefinition> typeList)
    {
        StringBuffer buffer = new StringBuffer("");
        if (typeList != null)
        {
            int counter = 0;
            for (final TypeDefinition nextType : typeList)
            {
                if (counter > 0)
                {
                    buffer.append(" ");
                }

                buffer.append(nextType.getId());
                counter++;
            }
        }
        return buffer.toString();
    }

    /**
     * Returns the live entry for the property id, or null for an unknown id; the map must already
     * exist, as a null map throws NullPointerException.
     */
    public AbstractPropertyDefinitionMongo<?> getPropertyDefinition(final String nextPropId)
    {
        return propertyDefinitions.get(nextPropId);
    }

    /**
     * Converts each element with the single-item toInternal, keeping order; null input gives an
     * empty list.
     */
    public static List<TypeDefinition> toInternal(final List<TypeDefinition> typeDefs)
    {
        List<TypeDefinition> result = new ArrayList<TypeDefinition>();
        if (typeDefs == null)
        {
            return result;
        }
        for (TypeDefinition nextTypeDef : typeDefs)
        {
            TypeDefinition internalTypeDef = toInternal(nextTypeDef);
            result.add(internalTypeDef);
        }
        return result;
    }

    /**
     * An object that is already of this kind comes back as the same instance, so it may still be
     * immutable; anything else is copied with copyProperties false.
     */
    public static AbstractTypeDefinitionMongo toInternal(final TypeDefinition typeDef)
    {
        if (typeDef instanceof AbstractTypeDefinitionMongo)
        {
            return (AbstractTypeDefinitionMongo) typeDef;
        }

        return copyToMutable(typeDef, false);
    }

    /**
     * Picks the subclass from the interface the source implements, testing document, folder and
     * secondary in that order, and always includes property definitions. A source that implements
     * none of them, such as a plain policy type definition, ends in CmisInvalidArgumentException
     * naming its class.
     */
    public static AbstractTypeDefinitionMongo copyToMutable(final TypeDefinition typeDef,
            final boolean copyProperties)
    {
        if (typeDef instanceof DocumentTypeDefinition)
        {
            return new DocumentTypeDefinitionMongo((DocumentTypeDefinition) typeDef, true,
                    copyProperties);
        }

        if (typeDef instanceof FolderTypeDefinition)
        {
            return new FolderTypeDefinitionMongo((FolderTypeDefinition) typeDef, true,
                    copyProperties);
        }

        if (typeDef instanceof SecondaryTypeDefinition)
        {
            return new SecondaryTypeDefinitionMongo((SecondaryTypeDefinition) typeDef, true,
                    copyProperties);
        }

        throw new CmisInvalidArgumentException("invalid type: " + typeDef.getClass());
    }

    /**
     * Deep comparison hook; the shown subclasses begin with sameAbstractType and then check their
     * own fields.
     */
    public abstract boolean sameTypeAs(AbstractTypeDefinitionMongo nextType);

    /**
     * Null-safe, field-by-field comparison behind sameTypeAs. Both objects must be of exactly the
     * same class; mongoId, typeMutability, markedForDeletionDate and the immutable flag are not
     * compared.
     */
    protected boolean sameAbstractType(final AbstractTypeDefinitionMongo obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final AbstractTypeDefinitionMongo other = obj;
        if (id == null)
        {
            if (other.id != null)
            {
                return false;
            }
        }
        else if (!id.equals(other.id))
        {
            return false;
        }
        if (baseId == null)
        {
            if (other.baseId != null)
            {
                return false;
            }
        }
        else if (!baseId.equals(other.baseId))
        {
            return false;
        }
        if (description == null)
        {
            if (other.description != null)
            {
                return false;
            }
        }
        else if (!description.equals(other.description))
        {
            return false;
        }
        if (displayName == null)
        {
            if (other.displayName != null)
            {
                return false;
            }
        }
        else if (!displayName.equals(other.displayName))
        {
            return false;
        }
        if (isCreatable == null)
        {
            if (other.isCreatable != null)
            {
                return false;
            }
        }
        else if (!isCreatable.equals(other.isCreatable))
        {
            return false;
        }
        if (isFileable == null)
        {
            if (other.isFileable != null)
            {
                return false;
            }
        }
        else if (!isFileable.equals(other.isFileable))
        {
            return false;
        }
        if (isFulltextIndexed == null)
        {
            if (other.isFulltextIndexed != null)
            {
                return false;
            }
        }
        else if (!isFulltextIndexed.equals(other.isFulltextIndexed))
        {
            return false;
        }
        if (isIncludedInSupertypeQuery == null)
        {
            if (other.isIncludedInSupertypeQuery != null)
            {
                return false;
            }
        }
        else if (!isIncludedInSupertypeQuery.equals(other.isIncludedInSupertypeQuery))
        {
            return false;
        }
        if (isQueryable == null)
        {
            if (other.isQueryable != null)
            {
                return false;
            }
        }
        else if (!isQueryable.equals(other.isQueryable))
        {
            return false;
        }
        if (localName == null)
        {
            if (other.localName != null)
            {
                return false;
            }
        }
        else if (!localName.equals(other.localName))
        {
            return false;
        }
        if (localNamespace == null)
        {
            if (other.localNamespace != null)
            {
                return false;
            }
        }
        else if (!localNamespace.equals(other.localNamespace))
        {
            return false;
        }
        // parentId is compared in its stored form, so two root types that both hold the sentinel
        // match.
        if (parentId == null)
        {
            if (other.parentId != null)
            {
                return false;
            }
        }
        else if (!parentId.equals(other.parentId))
        {
            return false;
        }

        // Both maps null match and one null fails. Otherwise the sizes must agree and each
        // definition here must find one with the same id in the other, in any order, that passes
        // samePropertyDef. For example {a, b} against {b, a} with equal definitions matches, while
        // {a, b} against {a, c} fails when b finds no partner.
        if (propertyDefinitions == null && other.propertyDefinitions != null)
        {
            return false;
        }
        else if (propertyDefinitions != null && other.propertyDefinitions == null)
        {
            return false;
        }
        else if (propertyDefinitions != null && other.propertyDefinitions != null)
        {
            if (propertyDefinitions.size() != other.propertyDefinitions.size())
            {
                return false;
            }
            else
            {
                for (Map.Entry<String, AbstractPropertyDefinitionMongo<?>> nextPropDef : propertyDefinitions.entrySet())
                {
                    boolean found = false;
                    for (Map.Entry<String, AbstractPropertyDefinitionMongo<?>> nextOtherPropDef : other.propertyDefinitions.entrySet())
                    {
                        // Matching uses the definitions' own ids rather than the map keys.
                        if (!nextPropDef.getValue().getId().equals(nextOtherPropDef.getValue().getId()))
                        {
                            continue;
                        }
                        else
                        {
                            found = true;
                            if (!nextPropDef.getValue().samePropertyDef(nextOtherPropDef.getValue()))
                            {
                                return false;
                            }
                            break;
                        }

                    }
                    if (!found)
                    {
                        return false;
                    }
                }
            }

        }

        if (queryName == null)
        {
            if (other.queryName != null)
            {
                return false;
            }
        }
        else if (!queryName.equals(other.queryName))
        {
            return false;
        }

        return true;
    }

    public Long getMarkedForDeletionDate()
    {
        return markedForDeletionDate;
    }

    public void setMarkedForDeletionDate(final Long markedForDeletionDate)
    {
        checkIfImutable();
        this.markedForDeletionDate = markedForDeletionDate;
    }

    /**
     * Freezes this type and then each stored property definition; a second call does nothing.
     */
    public void setImutable()
    {
        if (!isImutable)
        {
            isImutable = true;
            if (propertyDefinitions != null)
            {
                for (final Map.Entry<String, AbstractPropertyDefinitionMongo<?>> nextEntry : propertyDefinitions.entrySet())
                {
                    nextEntry.getValue().setImutable();
                }
            }
        }
    }

    public void setTypeMutability(final TypeMutability typeMutability)
    {
        this.typeMutability = typeMutability;
    }

    /**
     * Puts the header before every definition, so two definitions give header, first, header,
     * second; with none, only the header is returned.
     */
    protected String propDefsToString()
    {
        String message = "\n+++++ PropDef ++++\n ";

        if ((propertyDefinitions == null) || propertyDefinitions.isEmpty())
        {
            return message;
        }
        else
        {
            final StringBuffer buffer = new StringBuffer();
            for (final AbstractPropertyDefinitionMongo<?> next : propertyDefinitions.values())
            {
                buffer.append(message + next.toString());
            }
            return buffer.toString();
        }
    }

}
