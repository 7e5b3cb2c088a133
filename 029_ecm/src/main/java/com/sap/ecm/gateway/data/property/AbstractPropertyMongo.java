/*
 * Holds one CMIS property in a form that can be moved to and from MongoDB-ready values. The
 * property has an id, display, local and query names, an optional cached property definition and
 * an ordered value list. Subclasses supply the per-type conversion in getMongoValue and
 * getValueFromMongoValue, and getMongoValues and setValuesFromMongoValues apply it one element at
 * a time. fromInterface turns OpenCMIS property objects into the matching subclass. A name left
 * null is filled from the definition cached by setTypeCacheInformation, so on a property built
 * without names that call must come before any name getter, or the getter throws.
 */
package com.sap.ecm.gateway.data.property;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDateTimeImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDecimalImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyHtmlImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyUriImpl;
import org.apache.log4j.Logger;

public abstract class AbstractPropertyMongo<T> extends AbstractExtensionMongo implements PropertyData<T>
{
    private static Logger logger = Logger.getLogger(AbstractPropertyMongo.class);
    private String id = null;

    private String displayName;

    private String localName;

    private String queryName;

    /**
     * Used to fill missing names and compared in similarValue; stays null until
     * setTypeCacheInformation is called.
     */
    private PropertyDefinition<?> propDef = null;

    /**
     * Never null: it starts as an empty list, and setValues only ever installs a list.
     */
    private List<T> propValues = new ArrayList<T>();

    /**
     * Copies the id and the three names from any PropertyData and adopts the values as setValues
     * does. Names that are null in the source are later loaded from the cached definition.
     */
    public AbstractPropertyMongo(PropertyData<?> property, List<T> values)
    {
        this.id = property.getId();
        this.displayName = property.getDisplayName();
        this.localName = property.getLocalName();
        this.queryName = property.getQueryName();
        this.setValues(values);
    }

    /**
     * Leaves the id and names null and the value list empty, so callers set each field afterwards,
     * as DefaultPropertyFactory does.
     */
    public AbstractPropertyMongo()
    {
    }

    @Override
    public String getId()
    {
        return this.id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    @Override
    public String getDisplayName()
    {
        // A null name triggers initModelValues, which loads all three names at once. That also
        // overwrites localName and queryName even if they were already set.
        if (displayName == null)
        {
            initModelValues();
        }
        return this.displayName;
    }

    /**
     * With no cached definition this throws a CMIS runtime exception built by Tracer that names
     * the property id.
     */
    private void initModelValues()
    {
        if (this.propDef == null)
        {
            throw Tracer.createCmisRuntimeException(
                    new StringBuilder("Property definition with ID ").append(this.id).append(" does not exist").toString(), null, null, null, logger);
            
        }
        else
        {
            this.displayName = this.propDef.getDisplayName();
            this.localName = this.propDef.getLocalName();
            this.queryName = this.propDef.getQueryName();
        }
        
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    @Override
    public String getLocalName()
    {
        if (this.localName == null)
        {
            initModelValues();
        }
        return this.localName;
    }

    public void setLocalName(String localName)
    {
        this.localName = localName;
    }

    @Override
    public String getQueryName()
    {
        if (this.queryName == null)
        {
            initModelValues();
        }
        return this.queryName;
    }

    public void setQueryName(String queryName)
    {
        this.queryName = queryName;
    }

    @Override
    public List<T> getValues()
    {
        // Shallow copy: callers may add to or remove from the returned list without touching this
        // property, but the elements are the same objects.
        ArrayList<T> copy = new ArrayList<T>();

        for (T v : propValues)
        {
            copy.add(v);
        }
        return copy;
    }
    
    /**
     * Returns the live list, so changes made through it change this property's values without a
     * copy.
     */
    protected List<T> getValuesAsReference()
    {
        if (this.propValues == null)
        {
            return new ArrayList<T>();
        }
        return this.propValues;
    }
    

    /**
     * Null or empty input installs a fresh empty list. A non-empty list is stored as is, not
     * copied, so later changes by the caller show up in this property.
     */
    public void setValues(List<T> values)
    {
        if (values == null || values.size() == 0)
        {
            this.propValues = new ArrayList<T>();
        }
        else
        {
            this.propValues      = values;
        }
    }

    /**
     * Null clears the values instead of storing a null element. For example, setValue(null) leaves
     * getNumberOfValues at 0, and setValue(x) leaves exactly [x].
     */
    public void setValue(T value)
    {
        ArrayList<T> values = null;
        if (value != null)
        {
            values = new ArrayList<T>();
            values.add(value);
        }
        this.setValues(values);
    }

    @Override
    public T getFirstValue()
    {
        // An empty list yields null here instead of an index exception.
        if (this.propValues.size() == 0)
        {
            return null;
        }
        else
        {
            return this.propValues.get(0);
        }
    }

    @Override
    public String toString()
    {
        // Reads the fields directly, so it never triggers the definition lookup. For example, id
        // cmis:name, display name n and values [a, b] give "Property [id=cmis:name, display Name=n
        // values=a b ]".
        StringBuffer buffer = new StringBuffer(
                new StringBuilder("Property [id=").append(this.id).append(", display Name=").append(this.displayName).append(" values=").toString());

        if (propValues.size() != 0)
        {
            for (int i = 0; i < propValues.size(); i++)
            {
                buffer.append(this.propValues.get(i)).append(" ");
            }
        }
        else
        {
            buffer.append("null");
        }

        buffer.append("]");
        return buffer.toString();
    }

    public static AbstractPropertyMongo<?> fromInterface(PropertyData<?> property)
    {
        AbstractPropertyMongo<?> pd;
        // An object already of this type is returned unchanged, as the same object. An OpenCMIS
        // implementation is wrapped in a new subclass instance built from its id, names and
        // getValues() result.
        if (property instanceof AbstractPropertyMongo)
        {
            pd = (AbstractPropertyMongo<?>) property;
        }
        else
        {
            if (property instanceof PropertyStringImpl)
            {
                pd = new PropertyStringMongo(property, ((PropertyStringImpl) property).getValues());
            }
            else if (property instanceof PropertyBooleanImpl)
            {
                pd = new PropertyBooleanMongo(property, ((PropertyBooleanImpl) property).getValues());
            }
            else if (property instanceof PropertyIntegerImpl)
            {
                pd = new PropertyIntegerMongo(property, ((PropertyIntegerImpl) property).getValues());
            }
            else if (property instanceof PropertyDecimalImpl)
            {
                pd = new PropertyDecimalMongo(property, ((PropertyDecimalImpl) property).getValues());
            }
            else if (property instanceof PropertyIdImpl)
            {
                pd = new PropertyIdMongo(property, ((PropertyIdImpl) property).getValues());
            }
            else if (property instanceof PropertyDateTimeImpl)
            {
                pd = new PropertyDateTimeMongo(property, ((PropertyDateTimeImpl) property).getValues());
            }
            else if (property instanceof PropertyHtmlImpl)
            {
                pd = new PropertyHtmlMongo(property, ((PropertyHtmlImpl) property).getValues());
            }
            else if (property instanceof PropertyUriImpl)
            {
                pd = new PropertyUriMongo(property, ((PropertyUriImpl) property).getValues());
            }
            else
            {
                // Any other implementation class is rejected with a CMIS runtime exception naming
                // the class.
                throw Tracer.createCmisRuntimeException(
                        new StringBuilder("property type class not supported: ").append(property.getClass()).toString(), null, null, null, logger);
                
            }
        }
        return pd;
    }

    /**
     * Yields one converted element per value, in value order, so a property with no values gives
     * an empty list.
     */
    public ArrayList<Object> getMongoValues()
    {
        ArrayList<Object> mongoValues = new ArrayList<Object>();

        for (T value : propValues)
        {
            mongoValues.add(getMongoValue(value));
        }

        return mongoValues;
    }

    public abstract Object getMongoValue(T value);

    public abstract String getType();

    /**
     * Inverse of getMongoValues: the subclass converts each stored element, and the result
     * replaces the values through setValues. An empty input leaves no values. The argument is
     * iterated directly, so it must not be null.
     */
    public void setValuesFromMongoValues(ArrayList<Object> mongoValues)
    {
        List<T> values = new ArrayList<T>();

        for (Object value : mongoValues)
        {
            values.add(getValueFromMongoValue(value));
        }
        setValues(values);
    }

    abstract T getValueFromMongoValue(Object mongoValue);

    /**
     * Null is rejected with the same exception initModelValues throws, so a cached definition is
     * never replaced by null.
     */
    public void setTypeCacheInformation(PropertyDefinition<?> propDef)
    {
        if (propDef == null)
        {
            throw Tracer.createCmisRuntimeException(
                    new StringBuilder("Property definition with ID ").append(this.id).append(" does not exist").toString(), null, null, null, logger);
            
        }
        this.propDef = propDef;
    }

    /**
     * Reads index 0 directly, so the property must hold at least one value; unlike getFirstValue,
     * this method does not handle an empty list.
     */
    public Object getFirstMongoValue()
    {
        return getMongoValue(propValues.get(0));
    }

    public abstract int getValueSize();

    public abstract int getMaxValueSize();

    /**
     * Final, so every subtype reports the size of the same list that getValues copies.
     */
    public final int getNumberOfValues()
    {
        return this.propValues.size();
    }
    
    /**
     * Compares fields directly, not through the lazy getters, so names not yet loaded count as
     * null and a missing definition causes no exception here. Identical references return true at
     * once. Every mismatch passes false and throwException to EcmUtils.returnOrThrowExcpetion and
     * returns its result.
     */
    public boolean similarValue(AbstractPropertyMongo<?> other, boolean throwException)
    {
        if (this == other)
        {
            return true;
        }
        if (other == null)
        {
            return EcmUtils.returnOrThrowExcpetion(false, throwException);
        }
        // The exact runtime class must match, so a string property never matches an id property
        // even when their values are equal.
        if (getClass() != other.getClass())
        {
            return EcmUtils.returnOrThrowExcpetion(false, throwException);
        }
        if (this.id == null)
        {
            if (other.id != null)
            {
                return EcmUtils.returnOrThrowExcpetion(false, throwException);
            }
        }
        else if (!this.id.equals(other.id))
        {
            return EcmUtils.returnOrThrowExcpetion(false, throwException);
        }

        if (this.displayName == null)
        {
            if (other.displayName != null)
            {
                return EcmUtils.returnOrThrowExcpetion(false, throwException);
            }
        }
        else if (!this.displayName.equals(other.displayName))
        {
            return EcmUtils.returnOrThrowExcpetion(false, throwException);
        }

        if (this.localName == null)
        {
            if (other.localName != null)
            {
                return EcmUtils.returnOrThrowExcpetion(false, throwException);
            }
        }
        else if (!this.localName.equals(other.localName))
        {
            return EcmUtils.returnOrThrowExcpetion(false, throwException);
        }

        if (this.propDef == null)
        {
            if (other.propDef != null)
            {
                return EcmUtils.returnOrThrowExcpetion(false, throwException);
            }
        }
        else if (!this.propDef.equals(other.propDef))
        {
            return EcmUtils.returnOrThrowExcpetion(false, throwException);
        }

        if (this.propValues == null && other.propValues != null)
        {
            return EcmUtils.returnOrThrowExcpetion(false, throwException);
        }

        if (this.propValues != null && other.propValues == null)
        {
            return EcmUtils.returnOrThrowExcpetion(false, throwException);
        }

        // Values match in any order: the sizes must be equal, and each value here must equal some
        // value in the other list. For example, [a, b] matches [b, a].
        if (this.propValues != null && other.propValues != null)
        {
            if (this.propValues.size() != other.propValues.size())
            {
                return EcmUtils.returnOrThrowExcpetion(false, throwException);
            }

            for (T nextValue : this.propValues)
            {
                boolean found = false;
                for (Object otherValue : other.propValues)
                {
                    if (nextValue.equals(otherValue))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    return EcmUtils.returnOrThrowExcpetion(false, throwException);
                }
            }
        }

        // The query name is checked last; reaching the end means every field matched.
        if (this.queryName == null)
        {
            if (other.queryName != null)
            {
                return EcmUtils.returnOrThrowExcpetion(false, throwException);
            }
        }
        else if (!this.queryName.equals(other.queryName))
        {
            return EcmUtils.returnOrThrowExcpetion(false, throwException);
        }

        return true;
    }
}
