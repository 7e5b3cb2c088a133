/*
 * Guards the repository's create, delete, move, update, check-in, check-out and read operations on
 * Mongo-backed objects by asking AclEngine whether the current context holds the matching CMIS
 * allowable action. It also manages the "sap:owner" property: it defaults the owner to the current
 * user, validates a requested new owner, and skips that validation in some transport or transfer
 * contexts. The class builds the ACL of a new object from its parent and merges added and removed
 * ACEs into the last version on check-in. The check methods return void, so a refusal can only
 * reach the caller as an exception.
 */
package com.sap.ecm.gateway.data.acls;

import com.sap.ecm.gateway.commons.acl.AclEcm;
import com.sap.ecm.gateway.commons.acl.AclEngine;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;

/**
 * Holds only static methods and no fields, so calls share no state beyond the objects and context
 * passed in.
 */
public class AclHelper {

    /**
     * The create right is checked on the parent folder, not on the new object. The new object then
     * gets an owner and an ACL, which are written into newObject itself.
     */
    public static void createDocOrFolder(ObjectDataMongo parentFolder, ObjectDataMongo newObject, EcmContext context,
            Acl addAces, Acl removeAces) {
        if (newObject.isFolder()) {
            AclEngine.checkAllowableAction(context, Action.CAN_CREATE_FOLDER, parentFolder);
        } else {
            AclEngine.checkAllowableAction(context, Action.CAN_CREATE_DOCUMENT, parentFolder);
        }

        // owner
        String ownerProp = (String) newObject.getFirstValueOrNull("sap:owner");
        // An owner supplied by the caller is kept as given. In transport, simple DR and transfer
        // contexts it skips AclEngine.checkNewOwner, and in all other contexts it must pass that
        // check.
        if (ownerProp != null) {
            // when updating data from a transport one can send in another
            // owner !
            if (context.isTranportContext() || context.isSimpleDrContext() || context.isTransferContext()) {
                // the given owner is taken over unchecked
            } else {
                // check that the given owner may be set
                AclEngine.checkNewOwner(context, ownerProp);
            }
        } else {
            // With no "sap:owner" value, the creating user becomes the owner.
            newObject.setProperty(DefaultPropertyFactory.createOwnerProp(context.getUsername()));
        }

        AclEcm acl = null;
        // In a transport context the object starts from an empty ACL, so it ends up with only the
        // ACEs in addAces. In every other context the parent's ACL is the base, and addAces and
        // removeAces are applied on top of it.
        if (context.isTranportContext()) {
            acl = AclEcm.getEmpty();
        } else {
            acl = parentFolder.getAclEcm();
        }
        // update settings with the aces-add
        acl.addRemoveAces(addAces, removeAces);

        // set the resulting settings to the new object
        newObject.setAcl(acl);
    }

    /**
     * Performs no allowable-action check, only the owner handling. A present "sap:owner" property
     * with a null or empty value list passes a null owner to checkNewOwner.
     */
    public static void createDocumentFromSource(PropertiesMongo properties, EcmContext context) {
        // check the given owner, or set the current user as owner
        PropertyData<?> ownerProp = properties.getProperties().get("sap:owner");
        if (ownerProp != null) {
            String owner = null;
            if (ownerProp.getValues() != null && ownerProp.getValues().size() > 0) {
                owner = (String) ownerProp.getFirstValue();
            }
            AclEngine.checkNewOwner(context, owner);
        } else {
            properties.setProperty(DefaultPropertyFactory.createOwnerProp(context.getUsername()));
        }

    }

    /**
     * Shares its check with deleteContentStreamForVersioning; both need only
     * CAN_DELETE_CONTENT_STREAM on the file.
     */
    public static void deleteContentStreamNoVersioning(ObjectDataMongo file, EcmContext context) {
        AclEngine.checkAllowableAction(context, Action.CAN_DELETE_CONTENT_STREAM, file);
    }

    public static void deleteContentStreamForVersioning(ObjectDataMongo file, EcmContext context) {
        AclEngine.checkAllowableAction(context, Action.CAN_DELETE_CONTENT_STREAM, file);
    }

    public static void deleteObjectNoVersioning(ObjectDataMongo object, EcmContext context) {
        // check allowable actions
        AclEngine.checkAllowableAction(context, Action.CAN_DELETE_OBJECT, object);
    }

    public static void deleteInvalidPrivateWorkingCopy(ObjectDataMongo pwcDataMongo, EcmContext context) {
        // nothing to check
    }

    public static void deleteObjectForVersioning(ObjectDataMongo file, EcmContext context) {
        AclEngine.checkAllowableAction(context, Action.CAN_DELETE_OBJECT, file);
    }

    /**
     * A move involves three objects, so they are passed together under fixed keys. AclEngine can
     * then check the rights for the object itself, the target folder and the source folder in one
     * call.
     */
    public static void moveObject(ObjectDataMongo sourceFolder, ObjectDataMongo targetFolder,
            ObjectDataMongo objectToMove, EcmContext context) {
        // check allowable action
        Map<String, ObjectData> objects = new HashMap<String, ObjectData>();
        objects.put("canMove.Object", objectToMove);
        objects.put("canMove.Target", targetFolder);
        objects.put("canMove.Source", sourceFolder);
        AclEngine.checkAllowableAction(context, objects);
    }

    /**
     * Both setContentStream variants check the same action on the object they receive.
     */
    public static void setContentStreamNoVersioning(ObjectDataMongo object, EcmContext context) {
        AclEngine.checkAllowableAction(context, Action.CAN_SET_CONTENT_STREAM, object);
    }

    public static void setContentStreamForVersioning(ObjectDataMongo object, EcmContext context) {
        AclEngine.checkAllowableAction(context, Action.CAN_SET_CONTENT_STREAM, object);
    }

    public static void updatePropertiesNoVersioning(ObjectDataMongo object, PropertiesMongo properties,
            EcmContext context) {
        AclEngine.checkAllowableAction(context, Action.CAN_UPDATE_PROPERTIES, object);
        checkOwnerPropertyForUpdateProperties(object, properties, context);
    }

    public static void updatePropertiesForVersioning(ObjectDataMongo pwcDataMongo, PropertiesMongo properties,
            EcmContext context) {
        AclEngine.checkAllowableAction(context, Action.CAN_UPDATE_PROPERTIES, pwcDataMongo);
        checkOwnerPropertyForUpdateProperties(pwcDataMongo, properties, context);
    }

    /**
     * The owner is only checked when the update actually carries "sap:owner". Null properties, or
     * a properties map without that key, skip the check entirely.
     */
    private static void checkOwnerPropertyForUpdateProperties(ObjectDataMongo object, Properties properties,
            EcmContext context) {
        if (properties != null && properties.getProperties() != null) {
            // only when the property is set change the owner
            PropertyData<?> ownerProp = properties.getProperties().get("sap:owner");
            if (ownerProp != null) {
                String owner = null;
                if (ownerProp.getValues() != null && ownerProp.getValues().size() > 0) {
                    owner = (String) ownerProp.getFirstValue();
                }
                checkOwnerForUpdateProperties(object, owner, context);
            }
        }
    }

    /**
     * Changing the owner needs CAN_APPLY_ACL on the object in every context. The new-owner
     * validation is skipped only in a transfer context, which is narrower than in
     * createDocOrFolder.
     */
    private static void checkOwnerForUpdateProperties(ObjectDataMongo object, String owner, EcmContext context) {
        // one has to have the right to change the acl...
        AclEngine.checkAllowableAction(context, Action.CAN_APPLY_ACL, object);
        if (!context.isTransferContext()) {
            AclEngine.checkNewOwner(context, owner);
        }
    }

    public static void cancelCheckOut(ObjectDataMongo pwcDataMongo, EcmContext context) {
        AclEngine.checkAllowableAction(context, Action.CAN_CANCEL_CHECK_OUT, pwcDataMongo);
    }

    /**
     * CAN_CHECK_IN is checked on the working copy. The ACL and owner rights are checked against
     * lastVersion, since that object's ACL is changed by checkInInternalUpdateAcl. CAN_APPLY_ACL
     * is needed only when addAces or removeAces is non-null.
     */
    public static void checkInAllowed(ObjectDataMongo lastVersion, ObjectDataMongo pwcDataMongo, Acl addAces,
            Acl removeAces, PropertiesMongo properties, EcmContext context) {
        AclEngine.checkAllowableAction(context, Action.CAN_CHECK_IN, pwcDataMongo);
        // one has to have the right to change the acl...
        if (addAces != null || removeAces != null) {
            AclEngine.checkAllowableAction(context, Action.CAN_APPLY_ACL, lastVersion);
        }

        checkOwnerPropertyForUpdateProperties(lastVersion, properties, context);
    }

    public static void checkInRecheck(ObjectDataMongo pwcDataMongo, EcmContext context) {
        AclEngine.checkAllowableAction(context, Action.CAN_CHECK_IN, pwcDataMongo);
    }

    /**
     * Performs no permission check of its own. A null owner leaves the existing "sap:owner"
     * unchanged, while a non-null owner replaces it.
     */
    public static void checkInInternalUpdateAcl(ObjectDataMongo lastVersion, Acl addAces, Acl removeAces, String owner, EcmContext context) {
        AclEcm objectAcl = lastVersion.getAclEcm();
        objectAcl.addRemoveAces(addAces, removeAces);
        lastVersion.setAcl(objectAcl);
        if (owner != null) {
            lastVersion.setProperty(DefaultPropertyFactory.createOwnerProp(owner));
        }
    }

    public static void checkOutAllowed(ObjectDataMongo lastVersion, EcmContext context) {
        AclEngine.checkAllowableAction(context, Action.CAN_CHECK_OUT, lastVersion);
    }

    /**
     * The private working copy is always owned by the user checking out, whatever owner the last
     * version has.
     */
    public static void checkOutAddAclSettings(ObjectDataMongo pwc, EcmContext context) {
        pwc.setProperty(DefaultPropertyFactory.createOwnerProp(context.getUsername()));
    }

    /**
     * Only CmisPermissionDeniedException is rewritten, as not-found, so a denied caller cannot
     * tell whether the object exists. Any other exception passes through unchanged.
     */
    public static void getObjectAllowed(ObjectDataMongo object, EcmContext context) {
        try {
            AclEngine.checkAllowableAction(context, Action.CAN_GET_PROPERTIES, object);
        } catch (CmisPermissionDeniedException e) {
            throw new CmisObjectNotFoundException("Object not found");
        }
    }

    /**
     * A null ACL or a null ACE list is accepted. The first ACE with a null principal id rejects
     * the whole ACL.
     */
    public static void checkAcl(Acl acl) {
        if (acl != null) {
            List<Ace> aces = acl.getAces();
            if (aces != null) {
                for (Ace ace : aces) {
                    if (ace.getPrincipalId() == null) {
                        throw new CmisInvalidArgumentException("ace with null as principal id");
                    }
                }
            }
        }

    }

}
