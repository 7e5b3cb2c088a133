/*
 * Builds property objects for fixed CMIS and sap-prefixed property ids, one public static method
 * per id, with a list overload for some ids. Each public method fixes the id and delegates to a
 * private helper for its value type: id, string, date-time, boolean or integer. A single-value
 * helper wraps a non-null value in a one-element list and forwards it to the matching list helper.
 * The list helper creates the subclass with its no-argument constructor and uses the id as id,
 * query name, display name and local name. Because all three names are set, the base class never
 * needs a cached definition to answer name getters for these properties.
 */
package com.sap.ecm.gateway.data.property;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class DefaultPropertyFactory
{
    /**
     * The name is a plain string, so this uses the string helper. A null name yields a property
     * with zero values, not a list holding null.
     */
    public static PropertyStringMongo createNameProp(String value)
    {
        String propId = "cmis:name";
        return createStringProp(propId, value);
    }

    /**
     * Object ids go through the id helper. It returns a PropertyIdMongo even though its values are
     * Strings, as in the string helper.
     */
    public static PropertyIdMongo createObjectIdProp(String value)
    {
        String propId = "cmis:objectId";
        return createIdProp(propId, value);
    }
    
    public static PropertyIdMongo createObjectTypeIdProp(String value)
    {
        String propId = "cmis:objectTypeId";
        return createIdProp(propId, value);
    }

    public static PropertyIdMongo createBaseTypeIdProp(String value)
    {
        String propId = "cmis:baseTypeId";
        return createIdProp(propId, value);
    }
    /**
     * A null token gives a property with no values; the property itself is still created and
     * returned.
     */
    public static PropertyStringMongo createChangeTokenProp(String value)
    {
        String propId = "cmis:changeToken";
        return createStringProp(propId, value);
    }
    
    public static PropertyStringMongo createCheckInComment(String value)
    {
        String propId = "cmis:checkinComment";
        return createStringProp(propId, value);
    }
    
    public static PropertyStringMongo createVersionLabelProp(String value)
    {
        String propId = "cmis:versionLabel";
        return createStringProp(propId, value);
    }

    public static PropertyStringMongo createCreatedByProp(String value)
    {
        String propId = "cmis:createdBy";
        return createStringProp(propId, value);
    }
    
    /**
     * The calendar object itself becomes the single value and is not copied, because the helper
     * only wraps it in a new list.
     */
    public static PropertyDateTimeMongo createCreationDateProp(GregorianCalendar value)
    {
        String propId = "cmis:creationDate";
        return createDateTimeProp(propId, value);
    }


    public static PropertyDateTimeMongo createLastModificationDateProp(GregorianCalendar value)
    {
        String propId = "cmis:lastModificationDate";
        return createDateTimeProp(propId, value);
    }

    public static PropertyStringMongo createLastModifiedByProp(String value)
    {
        String propId = "cmis:lastModifiedBy";
        return createStringProp(propId, value);
    }
    
    public static PropertyIdMongo createParentIdProp(String value)
    {
        String propId = "cmis:parentId";
        return createIdProp(propId, value);
    }

    public static PropertyStringMongo createPathProp(String value)
    {
        String propId = "cmis:path";
        return createStringProp(propId, value);
    }

    /**
     * A null Boolean means no value rather than false; only a non-null Boolean becomes the single
     * element.
     */
    public static PropertyBooleanMongo createIsImmutableProp(Boolean value)
    {
        String propId = "cmis:isImmutable";
        return createBooleanProp(propId, value);
    }
    
    public static PropertyStringMongo createDescriptionProp(String value)
    {
        String propId = "cmis:description";
        return createStringProp(propId, value);
    }

    /**
     * Single-hash form; it shares its id with the list overload below.
     */
    public static PropertyStringMongo createContentStreamHashProp(String value)
    {
        String propId = "cmis:contentStreamHash";
        return createStringProp(propId, value);
    }
    
    /**
     * A non-empty list becomes the property's own value list through setValues, so later changes
     * to it by the caller change the property. A null or empty list gives no values.
     */
    public static PropertyStringMongo createContentStreamHashProp(List<String> values)
    {
        String propId = "cmis:contentStreamHash";
        return createStringProp(propId, values);
    }

    /**
     * Integer properties take BigInteger values, matching the element type of
     * PropertyIntegerMongo.
     */
    public static PropertyIntegerMongo createIdentProp(BigInteger value)
    {
        String propId = "sap:ident";
        return createIntegerProp(propId, value);
    }
    
    public static PropertyBooleanMongo createNoFullTextProp(Boolean value)
    {
        String propId = "sap:noFullText";
        return createBooleanProp(propId, value);
    }

    public static PropertyStringMongo createNoFullTextErrorProp(String value)
    {
        String propId = "sap:noFullTextErr";
        return createStringProp(propId, value);
    }
    
    public static PropertyBooleanMongo createCmisIsPrivateWorkingCopy(Boolean value)
    {
        String propId = "cmis:isPrivateWorkingCopy";
        return createBooleanProp(propId, value);
    }

    /**
     * Single-value shortcut that gives a one-element list under the same id as the list overload.
     */
    public static PropertyIdMongo createAllowedChildTypeIdsProp(String value)
    {
        String propId = "cmis:allowedChildObjectTypeIds";
        return createIdProp(propId, value);
    }

    /**
     * The caller's list is stored by reference when non-empty, as in the other list overloads.
     */
    public static PropertyIdMongo createAllowedChildTypeIdsProp(List<String> values)
    {
        String propId = "cmis:allowedChildObjectTypeIds";
        return createIdProp(propId, values);
    }

    public static PropertyStringMongo createContentStreamFileNameProp(String value)
    {
        String propId = "cmis:contentStreamFileName";
        return createStringProp(propId, value);
    }

    public static PropertyStringMongo createContentStreamMimeTypeProp(String value)
    {
        String propId = "cmis:contentStreamMimeType";
        return createStringProp(propId, value);
    }
    
    /**
     * A null length leaves the property without values instead of storing zero.
     */
    public static PropertyIntegerMongo createContentStreamLengthProp(BigInteger value)
    {
        String propId = "cmis:contentStreamLength";
        return createIntegerProp(propId, value);
    }

    public static PropertyIntegerMongo createVersionSeriesContentLengthProp(BigInteger value)
    {
        String propId = "sap:versionSeriesContentLength";
        return createIntegerProp(propId, value);
    }
    
    public static PropertyIdMongo createContentStreamIdProp(String value)
    {
        String propId = "cmis:contentStreamId";
        return createIdProp(propId, value);
    }

    public static PropertyIdMongo createVersionSeriesIdProp(String value)
    {
        String propId = "cmis:versionSeriesId";
        return createIdProp(propId, value);
    }
    
    public static PropertyBooleanMongo createIsLatestVersionProp(Boolean value)
    {
        String propId = "cmis:isLatestVersion";
        return createBooleanProp(propId, value);
    }
    
    public static PropertyBooleanMongo createIsMajorVersionProp(Boolean value)
    {
        String propId = "cmis:isMajorVersion";
        return createBooleanProp(propId, value);
    }

    public static PropertyBooleanMongo createIsLatestMajorVersionProp(Boolean value)
    {
        String propId = "cmis:isLatestMajorVersion";
        return createBooleanProp(propId, value);
    }
    
    public static PropertyBooleanMongo createIsVersionSeriesCheckedOutProp(Boolean value)
    {
        String propId = "cmis:isVersionSeriesCheckedOut";
        return createBooleanProp(propId, value);
    }
    
    public static PropertyDateTimeMongo createBlockDateProp(GregorianCalendar value)
    {
        String propId = "sap:blockdate";
        return createDateTimeProp(propId, value);
    }

    public static PropertyBooleanMongo createIsPwcProp(Boolean value)
    {
        String propId = "sap:ispwc";
        return createBooleanProp(propId, value);
    }
    
    public static PropertyIdMongo createNextVersionIdProp(String value)
    {
        String propId = "sap:nextVersionId";
        return createIdProp(propId, value);
    }
    
    /**
     * Same id as the list overload; one parent id becomes a one-element list.
     */
    public static PropertyIdMongo createParentIdsProp(String value)
    {
        String propId = "sap:parentIds";
        return createIdProp(propId, value);
    }

    public static PropertyIdMongo createParentIdsProp(List<String> values)
    {
        String propId = "sap:parentIds";
        return createIdProp(propId, values);
    }
    
    public static PropertyIdMongo createVersionSeriesCheckedOutIdProp(String value)
    {
        String propId = "cmis:versionSeriesCheckedOutId";
        return createIdProp(propId, value);
    }

    /**
     * The declared return type is the base class, so although the object is a PropertyStringMongo,
     * callers must cast to use it as one.
     */
    public static AbstractPropertyMongo<?> createVersionSeriesCheckedOutBy(String value)
    {
        String propId = "cmis:versionSeriesCheckedOutBy";
        return createStringProp(propId, value);
    }

    public static PropertyStringMongo createOwnerProp(String value)
    {
        String propId = "sap:owner";
        return createStringProp(propId, value);
    }

    public static PropertyIdMongo createSecondaryObjectTypeIdsProp(String value)
    {
        String propId = "cmis:secondaryObjectTypeIds";
        return createIdProp(propId, value);
    }

    public static PropertyIdMongo createSecondaryObjectTypeIdsProp(List<String> value)
    {
        String propId = "cmis:secondaryObjectTypeIds";
        return createIdProp(propId, value);
    }

    /**
     * Hold ids are built as string properties, not id properties, in both overloads.
     */
    public static PropertyStringMongo createHoldIdsProp(String value)
    {
        String propId = "cmis:rm_holdIds";
        return createStringProp(propId, value);
    }

    public static PropertyStringMongo createHoldIdsProp(List<String> value)
    {
        String propId = "cmis:rm_holdIds";
        return createStringProp(propId, value);
    }

    /**
     * The three retention dates use the date-time helper; each null argument gives an empty
     * property.
     */
    public static PropertyDateTimeMongo createStartOfRetentionDateProp(GregorianCalendar value)
    {
        String propId = "cmis:rm_startOfRetention";
        return createDateTimeProp(propId, value);
    }
    
    public static PropertyDateTimeMongo createExpirationDateDateProp(GregorianCalendar value)
    {
        String propId = "cmis:rm_expirationDate";
        return createDateTimeProp(propId, value);
    }
    
    public static PropertyDateTimeMongo createDestructionDateDateProp(GregorianCalendar value)
    {
        String propId = "cmis:rm_destructionDate";
        return createDateTimeProp(propId, value);
    }
    
    /**
     * Wraps only a non-null value. A null value passes a null list, which setValues turns into an
     * empty list.
     */
    private static PropertyIdMongo createIdProp(String propId, String value)
    {
        List<String> values = null;
        if (value != null)
        {
            values = new ArrayList<>();
            values.add(value);
        }
        return createIdProp(propId, values);
    }

    /**
     * Each setter only assigns a field, so their order does not matter. Values go last through
     * setValues, which keeps a non-empty list as given.
     */
    private static PropertyIdMongo createIdProp(String propId, List<String> values)
    {
        PropertyIdMongo pd = new PropertyIdMongo();
        pd.setId(propId);
        pd.setQueryName(propId);
        pd.setDisplayName(propId);
        pd.setLocalName(propId);
        pd.setValues(values);
        return pd;
    }

    private static PropertyStringMongo createStringProp(String propId, String value)
    {
        List<String> values = null;
        if (value != null)
        {
            values = new ArrayList<>();
            values.add(value);
        }
        return createStringProp(propId, values);
    }
    
    /**
     * Same steps as the id helper, differing only in the subclass it creates.
     */
    private static PropertyStringMongo createStringProp(String propId, List<String> values)
    {
        PropertyStringMongo pd = new PropertyStringMongo();
        pd.setId(propId);
        pd.setQueryName(propId);
        pd.setDisplayName(propId);
        pd.setLocalName(propId);
        pd.setValues(values);
        return pd;
    }

    private static PropertyDateTimeMongo createDateTimeProp(String propId, GregorianCalendar value)
    {
        List<GregorianCalendar> values = null;
        if (value != null)
        {
            values = new ArrayList<>();
            values.add(value);
        }
        return createDateTimeProp(propId, values);
    }
    
    /**
     * The calendars are stored as given; the list is not copied when it is non-empty.
     */
    private static PropertyDateTimeMongo createDateTimeProp(String propId, List<GregorianCalendar> values)
    {
        PropertyDateTimeMongo pd= new PropertyDateTimeMongo();
        pd.setId(propId);
        pd.setQueryName(propId);
        pd.setDisplayName(propId);
        pd.setLocalName(propId);
        pd.setValues(values);
        return pd;
    }

    /**
     * Forwards the wrapped value, or null, to createBooleanTimeProp.
     */
    private static PropertyBooleanMongo createBooleanProp(String propId, Boolean value)
    {
        List<Boolean> values = null;
        if (value != null)
        {
            values = new ArrayList<>();
            values.add(value);
        }
        return createBooleanTimeProp(propId, values);
    }
    
    /**
     * Builds the boolean property with the shared id-for-every-name pattern.
     */
    private static PropertyBooleanMongo createBooleanTimeProp(String propId, List<Boolean> values)
    {
        PropertyBooleanMongo pd= new PropertyBooleanMongo();
        pd.setId(propId);
        pd.setQueryName(propId);
        pd.setDisplayName(propId);
        pd.setLocalName(propId);
        pd.setValues(values);
        return pd;
    }

    /**
     * Wraps a non-null BigInteger in a one-element list before forwarding it.
     */
    private static PropertyIntegerMongo createIntegerProp(String propId, BigInteger value)
    {
        List<BigInteger> values = null;
        if (value != null)
        {
            values = new ArrayList<>();
            values.add(value);
        }
        return createIntegerProp(propId, values);
    }
    
    /**
     * Same field-setting steps as the other list helpers, producing a PropertyIntegerMongo.
     */
    private static PropertyIntegerMongo createIntegerProp(String propId, List<BigInteger> values)
    {
        PropertyIntegerMongo pd = new PropertyIntegerMongo();
        pd.setId(propId);
        pd.setQueryName(propId);
        pd.setDisplayName(propId);
        pd.setLocalName(propId);
        pd.setValues(values);
        return pd;
    }


}
