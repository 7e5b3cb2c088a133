/*
 * Enforces records-management rules for CMIS objects stored in MongoDB: retention and hold
 * secondary types, hold ids, start of retention, expiration dates and destruction dates. Public
 * static checks run around create, update, delete, private-working-copy and allowed-action
 * handling; they either throw CMIS exceptions or remove entries from an action set. Private
 * helpers decide whether a retention or hold is active and whether date changes are valid. The
 * static enable flag and the context's transport or transfer flags make most checks return early.
 * Other methods collect outdated documents (destruction date passed, no hold ids) from folder
 * listings, descendant trees and object lists, and build a MongoDB query for outdated objects.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.mongodb.BasicDBObject;
import com.sap.ecm.gateway.cmis.services.RemoveOutdatedRetentionsSynchronizer;
import com.sap.ecm.gateway.commons.exceptions.OutdatedRetentionNoHoldException;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.property.AbstractPropertyMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderContainer;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyId;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisVersioningException;

/**
 * All members are static and the only mutable state is the enable flag, so callers use the methods
 * directly and every caller sees the same switch.
 */
public class RetentionsAndHoldsHelper {
    /**
     * The first three prefixes are used by the update checks, with the offending property key or
     * secondary type id appended; the remaining messages are thrown as they stand by the date
     * checks.
     */
    public static final String PROPERTY_COULD_NOT_BE_MODIFIED = "Property could not be modified: ";
    public static final String SECONDARY_VALUES_COULD_NOT_BE_ADDED = "Secondary values could not be added: ";
    public static final String SECONDARY_ID_COULD_NOT_BE_REMOVED = "Secondary ID could not be removed: ";
    public static final String IT_IS_NOT_ALLOWED_TO_SHORTEN_THE_EXPIRATION_TIME = "it is not allowed to shorten the expiration time";
    public static final String IT_IS_NOT_ALLOWED_TO_SET_AN_EXPIRATION_TIME_IN_THE_PAST = "it is not allowed to set an expiration time in the past";
    public static final String DESTRUCTION_DATE_BUT_NO_EXPIRATION_DATE_SET = "destruction date but no expiration date set";
    public static final String EXPIRATION_DATE_IS_LATER_THAN_DESTRUCTION_DATE = "expiration date is later than destruction date";
    public static final String IT_IS_NOT_ALLOWED_TO_DELETE_AN_EXPIRATION_DATE = "it is not allowed to delete an expiration date";
    /**
     * Switch read at the start of most public methods; when false they return at once, or return
     * an empty result set or list. getQueryForOutdated, isOutdatedNoHold and
     * checkForAutomaticRemoval do not read it.
     */
    protected static boolean enable = true;

    /**
     * Rejects folder properties whose secondary type ids include any of the three
     * records-management types. Only cmis:secondaryObjectTypeIds is inspected, so other
     * records-management properties are not checked here; null properties, an absent id property
     * or a null value list are all accepted.
     */
    public static void checkNewPropertiesForFolder(PropertiesMongo properties, EcmContext context) {
        if (!enable) {
            return;
        }
        if (context.isTranportContext() || context.isTransferContext()) {
            return;
        }
        if (properties != null) {
            Map<String, AbstractPropertyMongo<?>> propertiesAsReference = properties.getPropertiesAsReference();
            // The cast requires the stored property to implement PropertyId; any other type raises
            // ClassCastException.
            PropertyId prop = (PropertyId) propertiesAsReference.get("cmis:secondaryObjectTypeIds");
            if (prop != null) {
                List<String> values = prop.getValues();
                if (values != null && (values.contains("cmis:rm_clientMgtRetention")
                        || values.contains("cmis:rm_destructionRetention") || values.contains("cmis:rm_hold"))) {
                    throw new CmisInvalidArgumentException("invalid secondary type for folder: " + values);
                }
            }
        }
    }

    /**
     * @return always true
     */
    public static boolean checkUpdatePropertiesNoVersions(ObjectDataMongo objectDataMongo, PropertiesMongo newProperties, EcmContext context) {
        // Validation for an update of a non-versioned object. Folders only get the secondary-type
        // check. Documents are rejected first if outdated. If a retention or hold is already
        // active, only records-management properties may change. The date checks then depend on
        // whether the stored object already carries a retention type.
        if (!enable) {
            return true;
        }
        if (context.isTranportContext() || context.isTransferContext()) {
            return true;
        }
        if (newProperties == null) {
            return true;
        }
        if (objectDataMongo.isFolder()) {
            checkNewPropertiesForFolder(newProperties, context);
        } else {
            PropertiesMongo oldProperties = objectDataMongo.getPropertiesAsReference();
            // Runs before any other document check, so a document whose destruction date has been
            // reached cannot be updated at all, even when the change would otherwise be valid.
            throwExceptionIfOutdated(oldProperties);
            Map<String, AbstractPropertyMongo<?>> oldPropMap = oldProperties.getPropertiesAsReference();
            PropertyId oldSecondaryPropIds = (PropertyId) oldPropMap.get("cmis:secondaryObjectTypeIds");
            List<String> oldSecondaryIdValues = null;
            if (oldSecondaryPropIds != null) {
                oldSecondaryIdValues = oldSecondaryPropIds.getValues();
            }

            // The active state is computed from the stored properties, so a retention added by
            // this very update does not yet restrict the update.
            if (isActiveRetentionOrHold(oldProperties)) {
                checkIfOnlyRetentionsAndHoldsAreChanged(oldProperties, newProperties, false);
            }

            // The branch is chosen from the old secondary ids, not the new ones. For example,
            // adding cmis:rm_clientMgtRetention together with an expiration date to a plain
            // document goes to checkIfValuesAreConsistent, which validates the new dates on their
            // own.
            if (oldSecondaryIdValues != null
                    && (oldSecondaryIdValues.contains("cmis:rm_clientMgtRetention") || oldSecondaryIdValues
                            .contains("cmis:rm_destructionRetention"))) {
                checkIfValidChanges(newProperties, oldProperties);
            } else {
                checkIfValuesAreConsistent(newProperties);
            }
        }
        return true;
    }

    /**
     * @return false if retentions and holds are disabled, otherwise true
     */
    public static boolean checkUpdatePropsLastVersion(ObjectDataMongo objectDataMongo, PropertiesMongo newProperties, EcmContext context) {
        // Validation for an update of the latest version. Unlike the non-versioned path, there is
        // no folder branch and no null check on newProperties. Also, the rule that only
        // records-management properties may change is applied whether or not a retention is
        // active.
        if (!enable) {
            return false;
        }
        if (context.isTranportContext() || context.isTransferContext()) {
            return true;
        }
        PropertiesMongo oldProperties = objectDataMongo.getPropertiesAsReference();
        throwExceptionIfOutdated(oldProperties);
        Map<String, AbstractPropertyMongo<?>> oldPropMap = oldProperties.getPropertiesAsReference();
        PropertyId oldSecondaryPropIds = (PropertyId) oldPropMap.get("cmis:secondaryObjectTypeIds");
        List<String> oldSecondaryIdValues = null;
        if (oldSecondaryPropIds != null) {
            oldSecondaryIdValues = oldSecondaryPropIds.getValues();
        }
        // With isLastVersion true, changes outside the records-management properties are reported
        // as CmisVersioningException instead of CmisConstraintException.
        checkIfOnlyRetentionsAndHoldsAreChanged(oldProperties, newProperties, true);
        if (oldSecondaryIdValues != null
                && (oldSecondaryIdValues.contains("cmis:rm_clientMgtRetention") || oldSecondaryIdValues
                        .contains("cmis:rm_destructionRetention"))) {
            checkIfValidChanges(newProperties, oldProperties);
        } else {
            checkIfValuesAreConsistent(newProperties);
        }
        return true;
    }

	/**
	 * Called only when the stored object already has a client-managed or destruction retention.
	 * The new expiration date may not be removed, may not lie in the past, and must be strictly
	 * later than the old one. A destruction date needs some expiration date. The effective
	 * destruction date must not precede the effective expiration date.
	 */
	private static void checkIfValidChanges(PropertiesMongo newProperties, PropertiesMongo oldProperties) {
		Map<String, AbstractPropertyMongo<?>> newPropMap = newProperties.getPropertiesAsReference();
        // containsKey separates a key sent with a null value, which counts as deleting the date,
        // from a key not sent at all, which keeps the old date.
        boolean newExpirationDateSet = newPropMap.containsKey("cmis:rm_expirationDate");
        GregorianCalendar newExpirationDate = (GregorianCalendar)newProperties.getFirstValueOrNull("cmis:rm_expirationDate");
        GregorianCalendar oldExpirationDate = (GregorianCalendar)oldProperties.getFirstValueOrNull("cmis:rm_expirationDate");
        if (newExpirationDateSet && newExpirationDate == null) {
            throw new CmisConstraintException(IT_IS_NOT_ALLOWED_TO_DELETE_AN_EXPIRATION_DATE);
        }
        long currentTime = System.currentTimeMillis();
        // Only the new value is compared with the current time; an old expiration date already in
        // the past is not itself an error.
        if ((newExpirationDate != null) && (newExpirationDate.getTimeInMillis() < currentTime)) {
            throw new CmisConstraintException(IT_IS_NOT_ALLOWED_TO_SET_AN_EXPIRATION_TIME_IN_THE_PAST);
        }
        if (newExpirationDate != null && oldExpirationDate != null) {
            // The comparison is inclusive. With an old expiration of 5000 ms, a new value of 5000
            // is rejected as shortening, while 5001 passes if it is still in the future.
            if (newExpirationDate.getTimeInMillis() <= oldExpirationDate.getTimeInMillis()) {
                throw new CmisConstraintException(IT_IS_NOT_ALLOWED_TO_SHORTEN_THE_EXPIRATION_TIME);
            }
        }
        GregorianCalendar oldDestructionDate = (GregorianCalendar)oldProperties.getFirstValueOrNull("cmis:rm_destructionDate");
        GregorianCalendar newDestructionDate = (GregorianCalendar)newProperties.getFirstValueOrNull("cmis:rm_destructionDate");
        boolean newDestructionDateSet = newPropMap.containsKey("cmis:rm_destructionDate");
        // This only fires when neither the stored nor the sent properties hold an expiration date;
        // a stored expiration date is enough to allow a new destruction date.
        if (newDestructionDate != null && oldExpirationDate == null && newExpirationDate == null) {
            throw new CmisConstraintException(DESTRUCTION_DATE_BUT_NO_EXPIRATION_DATE_SET);
        }
        // The effective values take the sent value whenever its key is present, even if null.
        // Sending a null destruction date therefore clears it, and the ordering check below is
        // skipped.
        GregorianCalendar destructionDate = oldDestructionDate;
        if (newDestructionDateSet) {
            destructionDate = newDestructionDate;
        }
        GregorianCalendar expirationDate = oldExpirationDate;
        if (newExpirationDateSet) {
            expirationDate = newExpirationDate;
        }
        if (expirationDate != null && destructionDate != null) {
            // Equal times pass. With expiration 5000 and destruction 4000 the update is rejected;
            // with destruction 5000 it is accepted.
            if (destructionDate.getTimeInMillis() < expirationDate.getTimeInMillis()) {
                throw new CmisConstraintException(EXPIRATION_DATE_IS_LATER_THAN_DESTRUCTION_DATE);
            }
        }
	}

	/**
	 * Limits an update to records-management changes. If secondary ids are sent, every old id
	 * except cmis:rm_hold must remain, and any id that is not a records-management type must
	 * already be present. Every sent property key must be one of five records-management keys.
	 * isLastVersion selects CmisVersioningException for non-records-management violations.
	 */
	private static void checkIfOnlyRetentionsAndHoldsAreChanged(PropertiesMongo oldProperties, PropertiesMongo newProperties, boolean isLastVersion) {
		Map<String, AbstractPropertyMongo<?>> newPropMap = newProperties.getPropertiesAsReference();
        PropertyId newSecondaryPropIds = (PropertyId) newPropMap.get("cmis:secondaryObjectTypeIds");
        List<String> newSecondaryIdValues = null;
        if (newSecondaryPropIds != null) {
            newSecondaryIdValues = newSecondaryPropIds.getValues();
        }
        // A sent secondary-id property with no values becomes an empty list, so it counts as
        // removing every old id and fails on the first old id that is not cmis:rm_hold.
        if (newSecondaryIdValues == null) {
            newSecondaryIdValues = new ArrayList<String>();
        }

        // When the secondary-id property is not sent, the ids are treated as unchanged and only
        // the key check below applies.
        if (newSecondaryPropIds != null) {
            Map<String, AbstractPropertyMongo<?>> oldPropMap = oldProperties.getPropertiesAsReference();
            PropertyId oldSecondaryPropIds = (PropertyId) oldPropMap.get("cmis:secondaryObjectTypeIds");
            List<String> oldSecondaryIdValues = null;
            if (oldSecondaryPropIds != null) {
                oldSecondaryIdValues = oldSecondaryPropIds.getValues();
            }
            if (oldSecondaryIdValues == null) {
                oldSecondaryIdValues = new ArrayList<String>();
            }
            for (String nextOld : oldSecondaryIdValues) {
                // Only holds may be removed; removing a retention type id is always refused.
                if (!nextOld.equals("cmis:rm_hold")) {
                    if (!newSecondaryIdValues.contains(nextOld)) {
                        // Removing a retention type id yields CmisConstraintException even on the
                        // latest version; other ids yield CmisVersioningException there.
                        if (isLastVersion && !isRetentionOrHoldSecondaryTypeId(nextOld)) {
                            throw new CmisVersioningException(SECONDARY_ID_COULD_NOT_BE_REMOVED + nextOld);
                        }
                        throw new CmisConstraintException(SECONDARY_ID_COULD_NOT_BE_REMOVED + nextOld);
                    }
                }
            }
            for (String nextNew : newSecondaryIdValues) {
                // Records-management ids may be added freely. With old ids [A], the new list [A,
                // cmis:rm_hold] passes, while [A, B] fails naming B.
                if (!isRetentionOrHoldSecondaryTypeId(nextNew)) {
                    if (!oldSecondaryIdValues.contains(nextNew)) {
                        if (isLastVersion) {
                            throw new CmisVersioningException(SECONDARY_VALUES_COULD_NOT_BE_ADDED + nextNew);
                        }
                        throw new CmisConstraintException(SECONDARY_VALUES_COULD_NOT_BE_ADDED + nextNew);
                    }
                }
            }
        }
        // Every sent key is checked, whether or not its value differs from the stored one, so
        // resending an unchanged cmis:name is still refused.
        if (!newPropMap.isEmpty()) {
            Set<String> newKeySet = newPropMap.keySet();
            for (String nextNewKey : newKeySet) {
                if (!nextNewKey.equals("cmis:rm_holdIds") && 
                !nextNewKey.equals("cmis:rm_startOfRetention") && 
                !nextNewKey.equals("cmis:rm_expirationDate") &&
                !nextNewKey.equals("cmis:rm_destructionDate")
                && !nextNewKey.equals("cmis:secondaryObjectTypeIds")) {
                    if (isLastVersion) {
                        throw new CmisVersioningException(PROPERTY_COULD_NOT_BE_MODIFIED + nextNewKey);
                    }
                    throw new CmisConstraintException(PROPERTY_COULD_NOT_BE_MODIFIED + nextNewKey);
                }
            }
        }
	}

    /**
     * The same three ids are also listed inline in several other methods, so a change to this set
     * has to be repeated there.
     */
    private static boolean isRetentionOrHoldSecondaryTypeId(String typeId) {
        if ("cmis:rm_clientMgtRetention".equals(typeId)
                || "cmis:rm_destructionRetention".equals(typeId) || "cmis:rm_hold".equals(typeId)) {
            return true;
        }
        return false;
    }

    /**
     * Reads the map from getOriginalPropertiesAsReference and the date values that include
     * original data. A hold is active when the hold-id list is non-empty. A retention type is
     * active while there is no expiration date, the expiration date is not yet past, or the
     * destruction date is not yet past.
     */
    private static boolean isActiveRetentionOrHold(PropertiesMongo oldPropsMongo) {
        Map<String, AbstractPropertyMongo<?>> oldPropMap = oldPropsMongo.getOriginalPropertiesAsReference();
        AbstractPropertyMongo<?> holdIdsProp = oldPropMap.get("cmis:rm_holdIds");
        if (holdIdsProp != null) {
            List<?> holdIdsValues = holdIdsProp.getValues();
            // A present but empty hold-id list counts as no hold.
            if (holdIdsValues != null && holdIdsValues.size() > 0) {
                return true;
            }
        }

        PropertyId secondaryPropIds = (PropertyId) oldPropMap.get("cmis:secondaryObjectTypeIds");
        if (secondaryPropIds != null) {
            List<String> values = secondaryPropIds.getValues();
            if (values != null
                    && (values.contains("cmis:rm_clientMgtRetention") || 
                            values.contains("cmis:rm_destructionRetention"))) {
                GregorianCalendar expirationDate = 
                                (GregorianCalendar) oldPropsMongo.getFirstValueOrNullIncludeOriginalData("cmis:rm_expirationDate");
                long currentTime = System.currentTimeMillis();
                // Both comparisons are inclusive. At now = 1000, an expiration date of 1000 is
                // still active. With an expiration of 900 and a destruction date of 1200 the
                // object is active; with a destruction date of 950 it is not.
                if (expirationDate == null || currentTime <= expirationDate.getTimeInMillis()) {
                    return true;
                } else {
                    //then the retention is expired
                    //check if destruction date is still later than current time
                    GregorianCalendar destructionDate = (GregorianCalendar)
                                    oldPropsMongo.getFirstValueOrNullIncludeOriginalData("cmis:rm_destructionDate");
                    if (destructionDate != null) {
                        if (currentTime <= destructionDate.getTimeInMillis()) {
                            //then the destruction date is not yet reached
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the date consistency of the new properties is checked here; secondary type ids are not
     * examined on create.
     */
    public static void checkPropsForCreateDocument(PropertiesMongo propertiesMongo, EcmContext context) {
        if (!enable) {
            return;
        }
        if (context.isTranportContext() || context.isTransferContext()) {
            return;
        }
        checkIfValuesAreConsistent(propertiesMongo);
    }

    /**
     * Checks a single property set with no reference to stored values. A null set passes. The
     * expiration date must not be earlier than now, the destruction date must not be earlier than
     * the expiration date, and a destruction date without an expiration date is rejected. Equal
     * times pass because all comparisons are strict.
     */
    private static void checkIfValuesAreConsistent(PropertiesMongo propertiesMongo) {
        if (propertiesMongo != null) {
            GregorianCalendar expirationDate = (GregorianCalendar) propertiesMongo.getFirstValueOrNull("cmis:rm_expirationDate");
            GregorianCalendar destructionDate = (GregorianCalendar) propertiesMongo.getFirstValueOrNull("cmis:rm_destructionDate");
            if (expirationDate != null) {
                long expirationInMillis = expirationDate.getTimeInMillis();
                if (expirationInMillis < System.currentTimeMillis()) {
                    throw new CmisConstraintException("expiration date is to old: " + expirationDate.toString());
                }
                if (destructionDate != null) {
                    long destructionInMillis = destructionDate.getTimeInMillis();
                    if (destructionInMillis < expirationInMillis) {
                        throw new CmisConstraintException("destruction date is older than expiration date");
                    }
                }
            } else {
                if (destructionDate != null) {
                    throw new CmisConstraintException(DESTRUCTION_DATE_BUT_NO_EXPIRATION_DATE_SET);
                }
            }
        }
    }

    /**
     * Moves the records-management data out of the given properties and returns it as a separate
     * set. The argument is changed in place: its secondary ids lose the three records-management
     * ids and the four date and hold properties are removed. When disabled or given null, it
     * returns an empty set and changes nothing.
     */
    public static PropertiesMongo removeRetentionsAndHolds(PropertiesMongo properties, EcmContext context) {
        PropertiesMongo resultProps = new PropertiesMongo();
        if (!enable) {
            return resultProps;
        }
        if (properties == null) {
            return resultProps;
        }
        Map<String, AbstractPropertyMongo<?>> propertiesAsReference = properties.getPropertiesAsReference();
        PropertyId secondaryPropIds = (PropertyId) propertiesAsReference.get("cmis:secondaryObjectTypeIds");
        if (secondaryPropIds != null) {
            List<String> values = secondaryPropIds.getValues();
            if (values != null
                    && (values.contains("cmis:rm_clientMgtRetention") || values.contains("cmis:rm_destructionRetention") || (values
                            .contains("cmis:rm_hold")))) {
                resultProps.setProperty((PropertyData<?>) secondaryPropIds);
                // The ids are removed from a copy, so the value list of the property placed in the
                // result is not altered.
                List<String> copyOfValues = new ArrayList<String>(values);
                copyOfValues.remove("cmis:rm_clientMgtRetention");
                copyOfValues.remove("cmis:rm_destructionRetention");
                copyOfValues.remove("cmis:rm_hold");
                // For ids [A, cmis:rm_hold], the properties keep [A] and the returned set holds
                // the property with [A, cmis:rm_hold].
                properties.setProperty(DefaultPropertyFactory.createSecondaryObjectTypeIdsProp(copyOfValues));
            }
        }
        // Each entry is read into the result before it is removed from the properties, so the
        // result keeps the value.
        if (propertiesAsReference.containsKey("cmis:rm_startOfRetention")) {
            resultProps.setProperty(propertiesAsReference.get("cmis:rm_startOfRetention"));
            properties.removeProperty("cmis:rm_startOfRetention");
        }
        if (propertiesAsReference.containsKey("cmis:rm_expirationDate")) {
            resultProps.setProperty(propertiesAsReference.get("cmis:rm_expirationDate"));
            properties.removeProperty("cmis:rm_expirationDate");
        }
        if (propertiesAsReference.containsKey("cmis:rm_destructionDate")) {
            resultProps.setProperty(propertiesAsReference.get("cmis:rm_destructionDate"));
            properties.removeProperty("cmis:rm_destructionDate");
        }
        if (propertiesAsReference.containsKey("cmis:rm_holdIds")) {
            resultProps.setProperty(propertiesAsReference.get("cmis:rm_holdIds"));
            properties.removeProperty("cmis:rm_holdIds");
        }
        return resultProps;
    }

    /**
     * Refuses an operation while a retention or hold is active. When checkIfOutdated is true, it
     * also refuses any object with a destruction date, past or future. For example, a retention
     * whose expiration and destruction dates have both passed is no longer active, but it is still
     * blocked by the second check.
     */
    public static void throwExceptionIfActiveRetentionHoldOrDestructionDate(ObjectDataMongo objectDataMongo, boolean checkIfOutdated,
            EcmContext context) {
        if (!enable) {
            return;
        }
        if (context.isTranportContext() || context.isTransferContext()) {
            return;
        }

        if (isActiveRetentionOrHold(objectDataMongo.getPropertiesAsReference())) {
            throw new CmisConstraintException("Operation not allowed because of an active retention or hold for object: "
                    + objectDataMongo.getId());
        }

        if (checkIfOutdated) {
            // Unlike isActiveRetentionOrHold, this reads getFirstValueOrNull rather than the
            // variant that includes original data.
            Object destructionDate = objectDataMongo.getFirstValueOrNull("cmis:rm_destructionDate");
            if (destructionDate != null) {
                throw new CmisConstraintException("Operation not allowed because of an active destruction date: "
                        + objectDataMongo.getId());
            }
        }
    }

    /**
     * Rejects any records-management secondary type id, or any of the four records-management
     * property keys, in properties sent for a pwc. Key presence is enough, so a key sent with a
     * null value is refused too.
     */
    public static void checkIfNoRetentionOrHoldForPwcModified(PropertiesMongo newProperties, EcmContext context) {
        if (!enable) {
            return;
        }
        if (context.isTranportContext() || context.isTransferContext()) {
            return;
        }

        if (newProperties == null) {
            return;
        }
        Map<String, AbstractPropertyMongo<?>> newPropMap = newProperties.getPropertiesAsReference();
        PropertyId secondaryPropIds = null;
        if (newPropMap != null) {
            secondaryPropIds = (PropertyId) newPropMap.get("cmis:secondaryObjectTypeIds");
        }
        if (secondaryPropIds != null) {
            List<String> values = secondaryPropIds.getValues();
            if (values != null
                    && (values.contains("cmis:rm_hold") || values.contains("cmis:rm_clientMgtRetention") 
                            || values.contains("cmis:rm_destructionRetention"))) {
                throw new CmisConstraintException("not allowed to add retention or hold secondary id");
            }
        }

        if (newPropMap != null && !newPropMap.isEmpty()) {
            Set<String> newKeySet = newPropMap.keySet();
            for (String nextNewKey : newKeySet) {
                if (nextNewKey.equals("cmis:rm_holdIds") || 
                                nextNewKey.equals("cmis:rm_startOfRetention")
                        || nextNewKey.equals("cmis:rm_expirationDate") || nextNewKey.equals("cmis:rm_destructionDate")) {
                    throw new CmisConstraintException("for pwc retention or hold property could not be added:" + nextNewKey);
                }
            }
        }
    }

    /**
     * Removes the delete-content, delete-object and set-content actions from the caller's set in
     * place while a retention or hold is active; other actions are left untouched.
     */
    public static void filterAllowedActions(Set<Action> actions, PropertiesMongo properties, EcmContext context) {
        if (!enable) {
            return;
        }
        if (context.isTranportContext() || context.isTransferContext()) {
            return;
        }

        if (isActiveRetentionOrHold(properties)) {
            actions.remove(Action.CAN_DELETE_CONTENT_STREAM);
            actions.remove(Action.CAN_DELETE_OBJECT);
            actions.remove(Action.CAN_SET_CONTENT_STREAM);
        }
    }

    /**
     * Same activity test as filterAllowedActions, but it removes check-out and delete-object
     * instead.
     */
    public static void filterAllowedActionsLatestVersionNotCheckedOut(Set<Action> actions, PropertiesMongo properties,
            EcmContext context) {
        if (!enable) {
            return;
        }
        if (context.isTranportContext() || context.isTransferContext()) {
            return;
        }

        if (isActiveRetentionOrHold(properties)) {
            actions.remove(Action.CAN_CHECK_OUT);
            actions.remove(Action.CAN_DELETE_OBJECT);
        }
    }

    private static void throwExceptionIfOutdated(PropertiesMongo oldProperties) {
        if (checkIfOutdated(oldProperties)) {
            throw new CmisConstraintException("object outdated");
        }

    }

    /**
     * Outdated here means a destruction date at or before now. isOutdatedNoHold,
     * getQueryForOutdated and throwExceptionIfOutdatedAndNoHold use a strict comparison, so a
     * destruction date exactly equal to now counts as outdated only here.
     */
    private static boolean checkIfOutdated(PropertiesMongo oldProperties) {
        GregorianCalendar destructionDate = (GregorianCalendar) oldProperties
                .getFirstValueOrNullIncludeOriginalData("cmis:rm_destructionDate");
        if (destructionDate != null) {
            if (destructionDate.getTimeInMillis() <= System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a filter of the form {path: {$lt: now}}, with the field path taken from
     * Const.getPropSearchString and now in epoch milliseconds. The query does not look at hold
     * ids.
     */
    public static BasicDBObject getQueryForOutdated() {
        BasicDBObject query = new BasicDBObject();
        long currentTime = System.currentTimeMillis();
        query.put(Const.getPropSearchString("cmis:rm_destructionDate"), new BasicDBObject("$lt", currentTime));
        return query;
    }

    /**
     * Acts only on documents, and only when the additional context info asks for it. When the
     * object knows the id of its last version, that version's destruction date and hold decide and
     * the exception carries the last version's id; otherwise the object's own values and id are
     * used.
     */
    public static void throwExceptionIfOutdatedAndNoHold(ObjectDataMongo objectDataMongo, EcmContext ecmContext) {
        if (!enable) {
            return;
        }
        if (ecmContext.isTranportContext() || ecmContext.isTransferContext()) {
            return;
        }

        if (objectDataMongo.isDocument()) {
            if (ecmContext.getAdditionalContextInfo().isThrowExceptionIfOutdatedNoHolds()) {
                if (objectDataMongo.getIdOfLastVersion() != null) {
                    GregorianCalendar destructionDate = objectDataMongo.getDestructionDateOfLastVersion();
                    if (destructionDate != null) {
                        if (destructionDate.getTimeInMillis() < System.currentTimeMillis()) {
                            Object hold = objectDataMongo.getHoldFromLastVersion();
                            if (hold == null) {
                                throw new OutdatedRetentionNoHoldException(objectDataMongo.getIdOfLastVersion());
                            }
                        }
                    }
                } else {
                    GregorianCalendar destructionDate = (GregorianCalendar) objectDataMongo
                            .getFirstValueOrNullIncludeOriginalData("cmis:rm_destructionDate");
                    if (destructionDate != null) {
                        if (destructionDate.getTimeInMillis() < System.currentTimeMillis()) {
                            Object hold = objectDataMongo.getFirstValueOrNullIncludeOriginalData("cmis:rm_holdIds");
                            if (hold == null) {
                                throw new OutdatedRetentionNoHoldException(objectDataMongo.getId());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans one level of folder children. The current time is read once, so every child is
     * compared with the same instant. Each child object must be an ObjectDataMongo, or the cast
     * raises ClassCastException.
     */
    public static List<ObjectDataMongo> returnOutdatedWithNoHolds(ObjectInFolderList children, EcmContext ecmContext) {
        List<ObjectDataMongo> outdated = new ArrayList<ObjectDataMongo>();
        if (!enable) {
            return outdated;
        }
        if (ecmContext.isTranportContext() || ecmContext.isTransferContext()) {
            return outdated;
        }
        if (children != null) {
            List<ObjectInFolderData> objects = children.getObjects();
            if (objects != null) {
                long currentTime = System.currentTimeMillis();
                for (ObjectInFolderData objectInFolderData : objects) {
                    ObjectDataMongo objectDataMongo = (ObjectDataMongo) objectInFolderData.getObject();
                    if (objectDataMongo != null) {
                        if (objectDataMongo.isDocument()) {
                            if (isOutdatedNoHold(objectDataMongo, currentTime)) {
                                outdated.add(objectDataMongo);
                            }
                        }
                    }
                }
            }
        }
        return outdated;
    }

    /**
     * Walks the descendant tree depth-first. Each node's own document is checked before the
     * results of its subtree are appended, so parents precede their descendants in the list. Each
     * recursive call reads the clock again, and a null child list ends that branch with an empty
     * list.
     */
    public static List<ObjectDataMongo> returnOutdatedWithNoHolds(List<ObjectInFolderContainer> descendants, EcmContext ecmContext) {
        List<ObjectDataMongo> outdated = new ArrayList<ObjectDataMongo>();
        if (!enable) {
            return outdated;
        }
        if (ecmContext.isTranportContext()) {
            return outdated;
        }
        if (descendants != null) {
            long currentTime = System.currentTimeMillis();
            for (ObjectInFolderContainer objectInFolderContainer : descendants) {
                ObjectInFolderData objectInFolderData = objectInFolderContainer.getObject();
                if (objectInFolderData != null) {
                    ObjectDataMongo objectDataMongo = (ObjectDataMongo) objectInFolderData.getObject();
                    if (objectDataMongo != null) {
                        if (objectDataMongo.isDocument()) {
                            if (isOutdatedNoHold(objectDataMongo, currentTime)) {
                                outdated.add(objectDataMongo);
                            }
                        }
                    }
                }
                // The recursion runs for every container, including one whose own object is null
                // or not a document.
                List<ObjectDataMongo> nextLevel = returnOutdatedWithNoHolds(objectInFolderContainer.getChildren(), ecmContext);
                outdated.addAll(nextLevel);
            }
        }
        return outdated;
    }

    /**
     * Same per-document test as the folder-children variant, applied to a flat object list whose
     * entries are cast to ObjectDataMongo.
     */
    public static List<ObjectDataMongo> returnOutdatedWithNoHolds(ObjectList objectList, EcmContext ecmContext) {
        List<ObjectDataMongo> outdated = new ArrayList<ObjectDataMongo>();
        if (!enable) {
            return outdated;
        }
        if (ecmContext.isTranportContext() || ecmContext.isTransferContext()) {
            return outdated;
        }
        if (objectList != null) {
            List<ObjectData> objects = objectList.getObjects();
            if (objects != null) {
                long currentTime = System.currentTimeMillis();
                for (ObjectData objectData : objects) {
                    ObjectDataMongo objectDataMongo = (ObjectDataMongo) objectData;
                    if (objectDataMongo != null) {
                        if (objectDataMongo.isDocument()) {
                            if (isOutdatedNoHold(objectDataMongo, currentTime)) {
                                outdated.add(objectDataMongo);
                            }
                        }
                    }
                }
            }
        }
        return outdated;
    }

    /**
     * Does not consult the enable flag or the context. It returns true only if a destruction date
     * exists, no hold value is present, and the date is strictly before timeborder. With
     * timeborder 1000, a destruction date of 999 is outdated, while 1000 is not.
     */
    public static boolean isOutdatedNoHold(ObjectDataMongo objectDataMongo, long timeborder) {
        GregorianCalendar destructionDate = (GregorianCalendar) objectDataMongo
                .getFirstValueOrNullIncludeOriginalData("cmis:rm_destructionDate");
        Object hold = objectDataMongo.getFirstValueOrNullIncludeOriginalData("cmis:rm_holdIds");
        if (destructionDate != null) {
            if (hold == null) {
                if (destructionDate.getTimeInMillis() < timeborder) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isEnable() {
        return enable;
    }

    /**
     * Does not consult the enable flag. A non-null destruction date in the given properties
     * registers the repository id with RemoveOutdatedRetentionsSynchronizer, but only when the
     * repository's isRemoveOutdatedRetentions setting is false.
     */
    public static void checkForAutomaticRemoval(RepositoryDao repDao, PropertiesMongo properties) {
        Object destructionDate = properties.getFirstValueOrNull("cmis:rm_destructionDate");
        if (destructionDate != null) {
            if (!repDao.getCacheInfo().getRepInfo().getAdditionalSettings().isRemoveOutdatedRetentions()) {
                RemoveOutdatedRetentionsSynchronizer.addRepoIdForAutomaticRetentionRemoval(repDao.getRepositoryId());
            }
        }
    }
}
