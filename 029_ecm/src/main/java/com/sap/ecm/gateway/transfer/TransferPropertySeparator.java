/*
 * Splits a CMIS property set into two outputs for sending an object to a target repository:
 * URL-encoded HTTP header values and the remaining properties. Only the static factories fill an
 * instance. The create path drops internal properties and routes every other property through
 * addPropertyData. The update path also drops the create-only type id, forwards only properties
 * whose values changed, and adds null-valued entries for properties that were removed. Callers
 * then read the two results through the getters, which return the instance's own mutable map and
 * properties object rather than copies.
 */
package com.sap.ecm.gateway.transfer;

import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.AbstractTracer;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyBoolean;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyDateTime;
import org.apache.chemistry.opencmis.commons.data.PropertyDecimal;
import org.apache.chemistry.opencmis.commons.data.PropertyHtml;
import org.apache.chemistry.opencmis.commons.data.PropertyId;
import org.apache.chemistry.opencmis.commons.data.PropertyInteger;
import org.apache.chemistry.opencmis.commons.data.PropertyString;
import org.apache.chemistry.opencmis.commons.data.PropertyUri;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDateTimeImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDecimalImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyHtmlImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyUriImpl;
import org.apache.log4j.Logger;

/**
 * The TransferPropertySeparator extract all properties from a properties object, which have to be send via an HTTP header to the target repository.
 */
public class TransferPropertySeparator {

    /**
     * Used only to report an encoding failure in encodeUTF8.
     */
    private static Logger LOG = Logger.getLogger(TransferClient.class);

    /**
     * These properties shall not be send to the target repository.
     */
    private static final List<String> INTERNAL_PROPERTIES = Arrays.asList("sap:blockdate",
            "sap:ispwc",
            "cmis:isPrivateWorkingCopy",
            "sap:nextVersionId",
            "sap:ident",
            "sap:versionSeriesContentLength",
            "sap:noFullText",
            "sap:noFullTextErr",
            "cmis:contentStreamHash",
            "cmis:allowedChildObjectTypeIds",
            "cmis:changeToken",
            "cmis:contentStreamId",
            "cmis:contentStreamLength",
            "cmis:isLatestMajorVersion",
            "cmis:isLatestVersion",
            "cmis:isMajorVersion",
            "cmis:isVersionSeriesCheckedOut",
            "cmis:versionSeriesCheckedOutBy",
            "cmis:versionSeriesCheckedOutId",
            "cmis:baseTypeId",
            "cmis:path",
            "cmis:checkinComment",
            "cmis:contentStreamFileName",
            "cmis:contentStreamMimeType",
            "cmis:parentId",
            "sap:parentIds");

    /**
     * These properties are not send to the target repository during an update.
     */
    private static final List<String> EXPLICITE_PROPERTIES_FOR_CREATE = Arrays.asList(
            "cmis:objectTypeId"
            );

    /**
     * Creation filters on the internal list alone, so cmis:objectTypeId still reaches the target
     * when an object is created.
     */
    private static boolean ignoreDuringCreate(final String propertyId) {
        return INTERNAL_PROPERTIES.contains(propertyId);
    }

    /**
     * Updates also skip the create-only ids, so an object's type is never sent again after
     * creation.
     */
    private static boolean ignoreDuringUpdate(final String propertyId) {
        if (INTERNAL_PROPERTIES.contains(propertyId) || EXPLICITE_PROPERTIES_FOR_CREATE.contains(propertyId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the remaining properties which cannot be transfered via an HTTP header.
     *
     * @return the normal properties.
     */
    public Properties getNormalProperties() {
        return this.normalProperties;
    }

    /**
     * Returns a map of the HTTP headers.
     *
     * @return a map of HTTP headers.
     */
    public Map<String, List<String>> getHeaders() {
        return this.headers;
    }

    /**
     * Receives every forwarded property that has no dedicated header, plus the null-valued entries
     * that clear removed properties during an update.
     */
    private PropertiesImpl normalProperties = new PropertiesImpl();
    /**
     * Holds one value per header name; putting a name that is already present replaces its earlier
     * value.
     */
    private Map<String, List<String>> headers = new HashMap<String, List<String>>();

    /**
     * Returns a new TransferPropertySeparator for a given input properties object.
     *
     * @param properties the input properties.
     * @return a TransferPropertySeparator.
     */
    public static TransferPropertySeparator findPropertiesForCreate(final Properties properties) {
        TransferPropertySeparator result = new TransferPropertySeparator();

        Map<String, PropertyData<?>> propertyMap = properties.getProperties();

        // Each property that is not internal is routed, so it becomes a header, a normal property,
        // or both.
        for (final String propertyId : propertyMap.keySet()) {
            if (ignoreDuringCreate(propertyId)) {
                continue;
            }
            final PropertyData<?> property = propertyMap.get(propertyId);

            result.addPropertyData(property);
        }

        return result;
    }

    /**
     * Returns a new TransferPropertySeparator for a given input properties object. In addition, an old properties object is compared to the input object.
     *
     * @param oldProperties the old properties.
     * @param newProperties the new properties.
     * @return the TransferPropertySeparator.
     */
    public static TransferPropertySeparator findPropertiesForUpdate(final Properties oldProperties, final Properties newProperties) {
        TransferPropertySeparator result = new TransferPropertySeparator();

        Map<String, PropertyData<?>> oldPropertyMap = oldProperties.getProperties();
        Map<String, PropertyData<?>> newPropertyMap = newProperties.getProperties();

        // A property missing from the old set makes hasPropertyChanged see a null old value and
        // return true, so newly added properties are always forwarded.
        for (final String propertyId : newPropertyMap.keySet()) {
            if (ignoreDuringUpdate(propertyId)) {
                continue;
            }
            final PropertyData<?> oldProperty = oldPropertyMap.get(propertyId);
            final PropertyData<?> newProperty = newPropertyMap.get(propertyId);

            // For example, old values [a, b] and new values [a, c] count as changed, so the whole
            // new property is forwarded, not just the differing element.
            if (hasPropertyChanged(oldProperty, newProperty)) {
                result.addPropertyData(newProperty);
            }

        }

        // Properties present in the old set but absent from the new set are sent as explicit null
        // values so the target repository clears them. Internal and create-only properties are
        // excluded so they are never cleared this way, and the null entries bypass addPropertyData,
        // so they never become headers.
        Set<String> removedPropertyIds = new HashSet<String>(oldPropertyMap.keySet());
        // Example: old ids {x, y, cmis:path} and new ids {x} leave {y, cmis:path}; removing the
        // internal ids then leaves {y}, which is sent as a null-valued property.
        removedPropertyIds.removeAll(newPropertyMap.keySet());
        removedPropertyIds.removeAll(INTERNAL_PROPERTIES);
        removedPropertyIds.removeAll(EXPLICITE_PROPERTIES_FOR_CREATE);

        for (final String removedPropertyId : removedPropertyIds) {
            final PropertyData<?> removedProperty = oldPropertyMap.get(removedPropertyId);

            final PropertyData<?> nullValueProperty = createPropertyWithValueNull(removedProperty);
            // Added directly rather than through addPropertyData, so a cleared property never
            // turns into a header.
            result.normalProperties.addProperty(nullValueProperty);
        }

        return result;
    }

    /**
     * Computes headers for a versioned object
     */
    public static Map<String, List<String>> findHeadersForVersioning(String versionSeriesId) {
        Map<String, List<String>> headerMap = new HashMap<String, List<String>>();

        // Built without an instance, for callers that need only the version series header. A null
        // id fails inside the URL encoder.
        headerMap.put("X-EcmTrVersionSeriesId", Collections.singletonList(encodeUTF8(versionSeriesId)));

        return headerMap;
    }

    /**
     * Picks the implementation class that matches the removed property's CMIS type and gives it
     * the same id and a null value list. Any property type outside these eight throws
     * CmisRuntimeException, which aborts the update.
     */
    private static PropertyData<?> createPropertyWithValueNull(final PropertyData<?> removedProperty) {

        if (removedProperty instanceof PropertyBoolean) {
            return new PropertyBooleanImpl(removedProperty.getId(), (List<Boolean>) null);
        } else if (removedProperty instanceof PropertyDateTime) {
            return new PropertyDateTimeImpl(removedProperty.getId(), (List<GregorianCalendar>) null);
        } else if (removedProperty instanceof PropertyDecimal) {
            return new PropertyDecimalImpl(removedProperty.getId(), (List<BigDecimal>) null);
        } else if (removedProperty instanceof PropertyHtml) {
            return new PropertyHtmlImpl(removedProperty.getId(), (List<String>) null);
        } else if (removedProperty instanceof PropertyId) {
            return new PropertyIdImpl(removedProperty.getId(), (List<String>) null);
        } else if (removedProperty instanceof PropertyInteger) {
            return new PropertyIntegerImpl(removedProperty.getId(), (List<BigInteger>) null);
        } else if (removedProperty instanceof PropertyString) {
            return new PropertyStringImpl(removedProperty.getId(), (List<String>) null);
        } else if (removedProperty instanceof PropertyUri) {
            return new PropertyUriImpl(removedProperty.getId(), (List<String>) null);
        } else {
            throw new CmisRuntimeException("Unsupported property type " + removedProperty.getClass());
        }
    }

    private static boolean hasPropertyChanged(final PropertyData<?> oldData, final PropertyData<?> newData) {

        if ((oldData == null && newData != null)
                || (oldData != null && newData == null)) {
            return true;
        } else {
            // Values are compared position by position, so the same values in a different order
            // count as a change.
            List<?> oldValues = oldData.getValues();
            List<?> newValues = newData.getValues();

            // Example: [a] against [a, b] is a change without comparing any elements.
            if (oldValues.size() != newValues.size()) {
                return true;
            } else {
                for (int i = 0; i < newValues.size(); i++) {

                    Object oldValue = oldValues.get(i);
                    Object newValue = newValues.get(i);

                    if (oldValue == null && newValue == null) {
                        // all okay
                    } else if ((oldValue == null && newValue != null)
                            || (oldValue != null && newValue == null)) {
                        return true;
                    } else {
                        // Calendars are compared by instant only, so the same moment in two time
                        // zones is unchanged. GregorianCalendar.equals would also compare time
                        // zone and calendar settings.
                        if (oldValue instanceof GregorianCalendar
                            && newValue instanceof GregorianCalendar) {

                            long lOldValue = ((GregorianCalendar) oldValue).getTimeInMillis();
                            long lNewValue = ((GregorianCalendar) newValue).getTimeInMillis();

                            if (lOldValue != lNewValue) {
                                return true;
                            }
                        } else if (!oldValue.equals(newValue)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Routing has two stages: the first two checks add a header but do not stop processing, and
     * the chain after them decides whether the property also goes to the normal properties.
     */
    private void addPropertyData(final PropertyData<?> property) {
        String id = property.getId();
        // Certain property values are mapped to specific headers.

        if (id.equals("cmis:versionSeriesId")) {
            // Because this check sits outside the chain below, the version series id reaches the
            // else branch too, so it is sent both as a header and as a normal property; the
            // version label behaves the same way.
            addStringPropertyToHeaders("X-EcmTrVersionSeriesId", property);
        }
        if (id.equals("cmis:versionLabel")) {
            addStringPropertyToHeaders("X-EcmTrVersionLabel", property);
        }

        // The five ids in this chain travel only as headers and are left out of the normal
        // properties.
        if (id.equals("cmis:objectId")) {
            addStringPropertyToHeaders("X-EcmTrObjectId", property);
        } else if (id.equals("cmis:createdBy")) {
            addStringPropertyToHeaders("X-EcmTrCreatedBy", property);
        } else if (id.equals("cmis:creationDate")) {
            addDatePropertyToHeaders("X-EcmTrCreationDate", property);
        } else if (id.equals("cmis:lastModifiedBy")) {
            addStringPropertyToHeaders("X-EcmTrLastModifier", property);
        } else if (id.equals("cmis:lastModificationDate")) {
            addDatePropertyToHeaders("X-EcmTrLastModDate", property);
        } else {
            this.normalProperties.addProperty(property);
        }
    }

    private void addStringPropertyToHeaders(final String name, final PropertyData<?> property) {
        // Only the first value is sent, so any further values of a multi-valued property are
        // dropped.
        String value = (String) property.getFirstValue();
        // A missing first value adds no header, which keeps null away from the URL encoder.
        if (value == null) {
            return;
        }

        this.headers.put(name, Collections.singletonList(encodeUTF8(value)));
    }

    private void addDatePropertyToHeaders(final String name, final PropertyData<?> property) {
        GregorianCalendar cal = (GregorianCalendar) property.getFirstValue();
        if (cal == null) {
            return;
        }

        // Dates are sent as epoch milliseconds, so a calendar one second after the epoch gives
        // "1000" in any time zone.
        String value = String.valueOf(cal.getTimeInMillis());

        this.headers.put(name, Collections.singletonList(encodeUTF8(value)));
    }

    /**
     * Uses form encoding, so "a b/c" becomes "a+b%2Fc"; header values therefore stay within the
     * characters that are allowed in a header.
     */
    private static String encodeUTF8(final String message) {
        try {
            // A null message makes URLEncoder throw NullPointerException, so callers skip a
            // string or date property whose first value is null.
            return URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch should not run
            // in practice; if it does, the error is logged and then rethrown as a CMIS runtime
            // exception.
            AbstractTracer.logError(LOG, "Could not encode input" + message, e, null, null);
            throw Tracer.createCmisRuntimeException("Could not encode input" + message, null, null, e, LOG);
        }
    }
}
